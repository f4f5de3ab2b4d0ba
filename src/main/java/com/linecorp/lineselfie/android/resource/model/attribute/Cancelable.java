/*
 * Contract for work that can be stopped and asked whether it was cancelled.
 */
package com.linecorp.lineselfie.android.resource.model.attribute;

public interface Cancelable {
	public void cancel();
	public boolean isCancelled();
}
