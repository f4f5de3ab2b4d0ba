/*
 * Stand-in for the maker's common image library (not served by any registry): work that can tell
 * whether it has been cancelled.
 */
package jp.quatenex.common.android.image;

public interface CancelledAware {

    boolean cancelled();
}
