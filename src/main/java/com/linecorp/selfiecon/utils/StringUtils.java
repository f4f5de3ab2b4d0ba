/*
 * Compares two strings for equality, treating two nulls as equal.
 */
package com.linecorp.selfiecon.utils;

public class StringUtils {
	public static boolean equals(String s1, String s2) {
		return (s1 == null) ? (s2 == null) : (s1.equals(s2));
	}
}
