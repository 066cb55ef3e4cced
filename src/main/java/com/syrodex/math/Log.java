/*
 * Minimal logger: only i prints, formatting its arguments and adding a newline; d and e discard
 * everything.
 */
package com.syrodex.math;

public class Log {
	  public static void d(String format, Object ... args) {
	  }
	  public static void i(String format, Object ... args) {
		  System.out.printf(format + "\n", args);
	  }
	  public static void e(String format, Object ... args) {
	  }
}
