/*
 * Holds name tables for the expression language: function names, and Greek letter names whose
 * lowercase and capital symbols sit at matching positions. Helpers test a name against the
 * function list and swap sqrt and pi for their symbols.
 */
package com.syrodex.math;

public class Knowledge {
	public static final String[] functions = "asin acos atan acot sinh cosh tanh coth sin cos tan cot abs pow exp log ln sqrt √ cbrt root3 qdrt root4 round ceil floor fac".split(" ");
	public static final String[] greekNames = "pi alpha beta gamma delta epsilon zeta eta theta iota kappa lambda mu nu xi rho sigma tau upsilon phi chi psi omega omicron sqrt".split(" ");
	public static final String[] greekSymbols = "π α β γ δ ε ζ η θ ι κ λ μ ν ξ ρ σ τ υ φ χ ψ ω ο √".split(" ");
	public static final String[] greekSymbolCapitals = "Π Α Β Γ Δ Ε Ζ Η Θ Ι Κ Λ Μ Ν Ξ Ρ Σ Τ Υ Φ Χ Ψ Ω Ο √".split(" ");

	public static String replaceGreeks(String base) {
		return base.replaceAll("sqrt", "√").replaceAll("pi", "π");
	}

	/**
	 * Exact, case-sensitive match against the functions table; any other name returns false.
	 */
	public static boolean isFunction(String function) {
		boolean found = false;
		for (String f : functions) {
			if (f.equals(function)) {
				found = true;
				break;
			}
		}

		return found;
	}
}
