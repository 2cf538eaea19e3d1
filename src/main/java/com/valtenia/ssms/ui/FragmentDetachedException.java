/*
 * Unchecked exception type with no fields or messages of its own.
 */
package com.valtenia.ssms.ui;

public class FragmentDetachedException extends RuntimeException {}
