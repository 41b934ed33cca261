/*
 * A checked exception with no message or fields of its own.
 */
package cn.garvevex.android.main.bean;

/**
 * A query site answered with something other than a page to parse (for example a non-200 status).
 */
public class QueryException extends Exception {
	private static final long serialVersionUID = 1L;
}
