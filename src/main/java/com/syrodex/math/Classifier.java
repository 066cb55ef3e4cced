/*
 * Sorts formulas and plot equations into kinds (numeric, symbolic, linear, quadratic, curve or
 * surface) so callers can pick how to evaluate or draw them. String checks parse with the shared
 * Parser and inspect only the last statement, reading its free variables through the Evaluator's
 * getFunctionArgs. They catch every exception and return a fixed default. List checks take parsed
 * equations whose first child is a definition like f(x, y): child 0 of the definition is the name
 * and the rest are parameters.
 */
package com.syrodex.math;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class Classifier {
	private Parser mParser;

	public Classifier(Parser parser) {
		mParser = parser;
	}

	public void setParser(Parser parser) {
		mParser = parser;
	}

	public Parser getParser() {
		return mParser;
	}

	/**
	 * True when the last statement has no free variables, or only "i", and is not an "="
	 * statement: "2+3" gives true, "x+1" gives false. An empty parse makes get(-1) throw, which is
	 * caught and gives false.
	 */
	public boolean isNumericEval(String formula) {
		boolean result = false;
		try {
			ArrayList<Node> results = mParser.parse(formula);
			Node lastStatement = results.get(results.size() - 1);
			String[] variables = mParser.getEvaluator().getFunctionArgs(lastStatement, false);

			boolean complex = variables.length == 1 && variables[0].equals("i");
			if ((variables.length == 0 || complex) && !lastStatement.name.equals("=")) {
				result = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * True for one or two free variables, unless the only one is "i" or the statement uses "=":
	 * "x^2+y" gives true, "x+y+z" gives false. Parse failures give false.
	 */
	public boolean isSymbolicEval(String formula) {
		boolean result = true;
		try {
			ArrayList<Node> results = mParser.parse(formula);
			Node lastStatement = results.get(results.size() - 1);
			String[] variables = mParser.getEvaluator().getFunctionArgs(lastStatement, false);

			boolean complex = variables.length == 1 && variables[0].equals("i");
			if (!(variables.length > 0 && variables.length <= 2) || complex || lastStatement.name.equals("=")) {
				result = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * parts needs room for three nodes; it is filled whenever exactly one variable is found, even
	 * if the result is false. Both sides are linear when their derivatives are numbers: for 2x+1 =
	 * 5 they are 2 and 0, so the result is true; for x^2 = 4 the derivative 2x fails.
	 */
	public boolean isLinearEquation(String formula, Node[] parts) {
		boolean result = false;
		try {
			ArrayList<Node> results = mParser.parse(formula);
			Node lastStatement = results.get(results.size() - 1);
			if (lastStatement.isEqual()) {

				Evaluator e = mParser.getEvaluator();
				Node left = lastStatement.first();
				Node right = lastStatement.second();
				// Variables are taken from left + right together, so a variable on either side
				// counts.
				String[] variables = e.getFunctionArgs(Node.newAdd(left, right), false);

				if (variables.length == 1) {
					Node var = new Node(variables[0]);
					parts[0] = left;
					parts[1] = right;
					parts[2] = var;
					if (e.deriv(left, var).isNumeric() && e.deriv(right, var).isNumeric()) {
						result = true;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	private String getFunctionName(Node node) {
		Node definition = node.nodes[0];
		return definition.nodes[0].name.toLowerCase();
	}

	public boolean is3DCurve(ArrayList<Node> plotFunctions) {
		// Only the first three entries are name-checked, e.g. x(t), y(t), z(t). An empty list
		// fails in isCurve first, so the get calls are never reached.
		return isCurve(plotFunctions) && (plotFunctions.size() % 3) == 0 && getFunctionName(plotFunctions.get(0)).startsWith("x")
		        && getFunctionName(plotFunctions.get(1)).startsWith("y") && getFunctionName(plotFunctions.get(2)).startsWith("z");
	}

	/**
	 * Collects the first parameter name of every function definition and is true only when exactly
	 * one name results: x(t), y(t) gives {t}, so true, while x(t), y(s) gives false. Any
	 * definition with two or more parameters ends the check with false, and non-function
	 * definitions are skipped.
	 */
	public boolean isCurve(ArrayList<Node> plotFunctions) {
		boolean result = false;
		HashSet<String> variables = new HashSet<String>();

		for (Node function : plotFunctions) {
			Node definition = function.first();

			if (definition.isFunction() && definition.nodes != null) {
				if (definition.nodes.length > 2) {
					return result;
				}

				if (definition.nodes.length >= 2) {
					variables.add(definition.nodes[1].name);
				}
			}
		}

		if (variables.size() == 1) {
			result = true;
		}

		return result;
	}

	/**
	 * Returns true at the first entry whose left side is an expression and whose left − right has
	 * exactly two free variables, such as x^2+y^2 = 1. Entries that fail, or throw, are skipped;
	 * with none matching, including an empty list, the result is false.
	 */
	public boolean isImplicitCurve(ArrayList<Node> plotFunctions) {
		boolean result = true;
		Evaluator evaluator = mParser.getEvaluator();

		for (Node function : plotFunctions) {
			try {
				Node alternateForm = Node.newAdd(function.first(), Node.newMul(new Node("-1"), function.second()));
				String[] args = evaluator.getFunctionArgs(alternateForm, false);

				if (args.length != 2 || !function.first().isExpression()) {
					continue;
				}

				Log.i("Canvas3D  alternateForm %s", alternateForm);
			} catch (Exception ex) {
				continue;
			}

			return result;
		}
		result = false;
		return result;
	}

	/**
	 * Any entry that is not an expression with exactly three free variables, or that throws, ends
	 * the check with false. The result is true only when all entries qualify, so an empty list
	 * gives true.
	 */
	public boolean isImplicitSurface(ArrayList<Node> plotFunctions) {
		boolean result = false;
		Evaluator evaluator = mParser.getEvaluator();

		for (Node function : plotFunctions) {
			try {
				if (function.first().isExpression()) {
					Node alternateForm = Node.newAdd(function.first(), Node.newNeg(function.second()));
					String[] args = evaluator.getFunctionArgs(alternateForm, false);

					if (args.length == 3) {
						continue;
					}
				}
			} catch (Exception ex) {
				return result;
			}

			return result;
		}
		result = true;
		return result;
	}

	public boolean isExplicitSurface(ArrayList<Node> functions) {
		// Needs a non-empty list: get(0) throws otherwise, and nothing here catches it.
		if (functions.get(0).size() >= 1) {
			for (int i = 0; i < functions.size(); i++) {
				Node equation = functions.get(i);
				// Each entry must define a two-parameter function not named x…, so z(x, y) passes
				// and x(u, v) fails.
				if (isFunctionOf2Var(equation)) {
					if (equation.first().first().name.toLowerCase().startsWith("x")) {
						return false;
					}
				} else {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public boolean isExplicitCurve(ArrayList<Node> functions) {
		if (functions.get(0).size() >= 1) {
			for (int i = 0; i < functions.size(); i++) {
				Node equation = functions.get(i);
				if (isFunctionOf1Var(equation)) {
					// One-parameter functions of θ are rejected, as are names starting with x, so
					// y(x) passes while r(θ) and x(t) fail.
					if (isFunctionOfTheta(equation)) {
						return false;
					} else if (equation.first().first().name.toLowerCase().startsWith("x")) {
						return false;
					}
				} else {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public boolean isParametricSurface(ArrayList<Node> plotFunctions) {
		boolean result = false;
		// Sizes are never negative, so this accepts multiples of three, zero included; an empty
		// list therefore gives true.
		if (plotFunctions.size() % 3 <= 0) {
			Iterator<Node> iterator = plotFunctions.iterator();
			while (iterator.hasNext()) {
				Node function = iterator.next();
				if (!isFunctionOf1Or2Var(function)) {
					return result;
				}
			}
			return true;
		}
		return result;
	}

	public boolean isParametric3DCurve(ArrayList<Node> plotFunctions) {
		boolean result = false;
		if (plotFunctions.size() % 3 <= 0) {
			Iterator<Node> iterator = plotFunctions.iterator();
			while (iterator.hasNext()) {
				Node function = iterator.next();
				if (!isFunctionOf1Var(function)) {
					return result;
				}
			}
			return true;
		}
		return result;
	}

	private boolean isFunctionOf1Var(Node node) {
		Node definition = node.first();
		// size() − 1 counts the parameters because child 0 is the function name.
		return definition.isFunction() && (definition.size() - 1) == 1;
	}

	private boolean isFunctionOfTheta(Node node) {
		Node definition = node.first();
		return definition.isFunction() && (definition.size() - 1) == 1 && definition.second().name.equals("\u03b8");
	}

	private boolean isFunctionOf2Var(Node node) {
		Node definition = node.first();
		return definition.isFunction() && (definition.size() - 1) == 2;
	}

	private boolean isFunctionOf1Or2Var(Node node) {
		Node definition = node.first();
		// Accepts zero, one or two parameters.
		return definition.isFunction() && ((definition.size() - 1) < 3);
	}

	/**
	 * Accepts only the form f(x) = a·x^2 + b·x + c with terms in that order, and fills coeff with
	 * a, b, c. For x^2 + 5 the result is {1, 0, 5}; for 3x^2 + 2x it is {3, 2, 0}. With more than
	 * three terms it is false.
	 */
	public boolean isQuadraticEquation(String formula, double[] coeff) {
		try {
			ArrayList<Node> results = mParser.parse(formula);
			Node lastStatement = results.get(results.size() - 1);

			boolean result;
			if (!lastStatement.isEqual()) {
				result = false;
			} else {
				Node definition = lastStatement.first();
				Node model = lastStatement.second();
				if (!definition.isFunction() || !model.isAdd()) {
					result = false;
				} else {

					String[] variables = mParser.getEvaluator().getFunctionArgs(model, false);
					if (variables.length != 1 || variables[0].equals("i")) {
						result = false;
					} else {
						Node first = model.first();
						Node second = model.second();

						// The first term must be p^2 or k·p^2, with k read as the coefficient, so
						// 3x^2 gives coeff[0] = 3. coeff[0] is written before the term count is
						// checked, so coeff may hold partial values when false is returned.
						boolean powerOf2 = isPowerOf2(first) || (first.isMul() && isPowerOf2(first.second()));

						if (!powerOf2) {
							result = false;
						} else {
							coeff[0] = isPowerOf2(first) ? 1.0 : first.first().getf();
							if (model.size() == 2) {
								boolean linearSecond = isLinear(second) || (second.isMul() && isLinear(second.second()));
								if (!linearSecond && !second.isNumeric()) {
									return false;
								} else {
									// Numbers are tested first because a numeric leaf would also
									// pass isLinear.
									if (second.isNumeric()) {
										coeff[1] = 0.0;
										coeff[2] = mParser.getEvaluator().evalf(second);
									} else {
										coeff[1] = isLinear(second) ? 1.0 : second.first().getf();
										coeff[2] = 0.0;
									}
								}
							} else if (model.size() == 3) {
								Node third = model.at(2);
								boolean linearSecond = isLinear(second) || (second.isMul() && isLinear(second.second()));
								if (!linearSecond) {
									return false;
								}

								if (!third.isNumeric()) {
									return false;
								} else {
									coeff[1] = isLinear(second) ? 1.0 : second.first().getf();
									coeff[2] = mParser.getEvaluator().evalf(third);
								}
							}
							result = model.size() < 4;
						}
					}
				}
			}
			return result;

		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	private boolean isPowerOf2(Node node) {
		return node.isPow() && node.first().isValue() && node.second().getf() == 2.0;
	}

	/**
	 * Any leaf node counts, such as a bare symbol x; for 2·x, the caller passes the x factor.
	 */
	private boolean isLinear(Node node) {
		return node.nodes == null;
	}

	/**
	 * Gathers the free variables of every statement, then keeps as plot functions only those
	 * statements whose function name is not among them. The result is true if any of the three
	 * surface checks accepts that list, and any exception also gives true.
	 */
	public boolean is3DFunction(String input) {
		try {
			Evaluator evaluator = mParser.getEvaluator();
			ArrayList<Node> results = mParser.parse(input);

			Log.i("");
			HashSet<String> tempVar = new HashSet<String>();
			for (Node function : results) {
				String[] args = evaluator.getFunctionArgs(function, false );
				for (String arg : args) {
					tempVar.add(arg);
				}
			}

			ArrayList<Node> plotFunctions = new ArrayList<Node>();
			for (Node function : results) {
				Node definition = function.nodes[0];
				if (definition.nodes != null) {
					if (!tempVar.contains(definition.nodes[0].name)) {
						plotFunctions.add(function);
						Log.i("Canvas3D  function  %s", function);
					}
				}
			}

			Log.i("isExplicitSurface " + isExplicitSurface(plotFunctions));
			Log.i("isImplicitSurface " + isImplicitSurface(plotFunctions));
			Log.i("isParametricSurface " + isParametricSurface(plotFunctions));

			return (isExplicitSurface(plotFunctions) || isImplicitSurface(plotFunctions) || isParametricSurface(plotFunctions));
		} catch (Exception ex) {
			ex.printStackTrace();
			return true;
		}
	}
}
