/*
 * Declares a single callback through which an implementer is handed an Exception.
 */
package com.linecorp.selfiecon.utils;

public interface ExceptionAware {
	void setException(Exception e);
}
