package com.linecorp.lineselfie.android.imageloader.impl;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Declares no members of its own and behaves exactly like ImageLoader.
 */
public class ImageLoaderEx extends ImageLoader {

}
