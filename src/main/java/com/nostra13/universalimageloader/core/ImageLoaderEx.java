/*
 * Subclasses ImageLoader without adding or overriding any member.
 */
package com.nostra13.universalimageloader.core;

public class ImageLoaderEx extends ImageLoader {

}
