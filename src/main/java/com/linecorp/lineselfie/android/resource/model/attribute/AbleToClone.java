/*
 * Lets callers invoke a public clone() through this interface type.
 */
package com.linecorp.lineselfie.android.resource.model.attribute;

public interface AbleToClone extends Cloneable {
	public Object clone() throws CloneNotSupportedException;
}
