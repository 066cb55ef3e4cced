/*
 * Evaluates and rewrites expression trees of Node in two ways. evalf computes a double by
 * recursing over node kinds and resolving leaf names through the constant map and the cached user
 * functions. simplify applies one rewrite step to a node in place, and evals repeats that step on
 * clones until the form stops changing, recording each form. Rewrites change a node through copy,
 * setf or setValue, or by formatting text that assign hands to the parser from setParser, so the
 * parser must be set before any rewrite built from text. The same maps feed deriv, integral,
 * solve, approximate and the free-name scan in getFunctionArgs, while beginDocument, beginSession
 * and beginEval reset progressively smaller parts of that state.
 */
package com.syrodex.math;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

public class Evaluator {
    /**
     * Tolerance of zero(): any value with magnitude up to 1e-6 counts as zero, e.g. 5e-7 is zero
     * but 2e-6 is not.
     */
    public static final double EPS = 1E-6;
    public static final double MAX = Double.MAX_VALUE;
    public static final double PI_FULL = 2 * Math.PI;
    public static final double PI = Math.PI;
    public static final double E = Math.E;
    public static final double DEG_TO_RAD = Math.PI / 180;
    public static final double NAN = Double.NaN;
    public static final double INF = Double.POSITIVE_INFINITY;
    public static final double INF_NEG = Double.NEGATIVE_INFINITY;

    /**
     * evalf uses this to short-circuit products, to treat near-zero divisors as infinite and to
     * guard cot and coth against a vanishing tangent.
     */
    public boolean zero(double x) {
        return Math.abs(x) <= EPS;
    }

    public boolean inf(double x) {
        return Math.abs((Math.abs(x) - Double.POSITIVE_INFINITY)) <= EPS;
    }

    /**
     * Digit count passed to UMath.format when trigonometric and hyperbolic results that are not in
     * the exact-value tables are turned into text for assign.
     */
    int precision = 12;

    /**
     * Function results computed during one evaluation, keyed by function name; evalf(String) fills
     * it, and beginEval and beginDocument empty it so a later evaluation with other variable
     * values recomputes.
     */
    HashMap<String, Double> mCache = new HashMap<String, Double>();
    /**
     * Numeric names, seeded by initDouble and extended by putFloat. evalf(String) looks here
     * before anything else, so a name stored here hides a user function of the same name, and
     * simplify turns such leaves into their numbers.
     */
    HashMap<String, Double> mDouble = new HashMap<String, Double>();
    /**
     * Names bound to expression text; in this class they are only listed by debug and skipped by
     * getArgs, so they never appear among a function's free names.
     */
    HashMap<String, String> mVariable = new HashMap<String, String>();
    /**
     * User functions by name: evalf evaluates them through the cache, deriv expands them, and
     * getArgs either reports the name or, for plots, descends into the definition.
     */
    HashMap<String, Node> mFunction = new HashMap<String, Node>();
    /**
     * Named plot ranges, stored and returned unchanged; clearPlotRange and beginDocument empty it.
     */
    HashMap<String, Node> mPlotRange = new HashMap<String, Node>();

    public Evaluator() {
        initDouble();
    }

    /**
     * Clears mDouble before seeding, so every call also discards values stored with putFloat; "pi"
     * and the Greek letter pi map to the same value.
     */
    void initDouble() {
        mDouble.clear();
        mDouble.put("e", E);
        mDouble.put("\u03c0", PI);
        mDouble.put("pi", PI);
        mDouble.put("inf", Double.POSITIVE_INFINITY);

    }

    /**
     * True for any key of mDouble, so values added by putFloat or by a running integralf count as
     * constants too, not only the four seeded names.
     */
    public boolean isConstant(String name) {
        return mDouble.containsKey(name);
    }

    /**
     * Full reset: cache, functions, variables, numbers and plot ranges are emptied, then the
     * built-in constants are put back.
     */
    public void beginDocument() {
        mCache.clear();
        mFunction.clear();
        mVariable.clear();
        mDouble.clear();
        clearPlotRange();
        initDouble();
    }

    /**
     * Restores the built-in constants and drops putFloat values, but keeps functions, variables
     * and plot ranges.
     */
    public void endDocument() {
        initDouble();
    }

    /**
     * Must run before an evaluation whose variable values differ from the last one, otherwise
     * evalf(String) returns function results cached under the old values; integralf calls it once
     * per sample.
     */
    public void beginEval() {
        mCache.clear();
    }

    public void endEval() {
    }

    /**
     * Drops functions and variables but keeps numbers, plot ranges and the value cache, which only
     * beginEval or beginDocument empty.
     */
    public void beginSession() {
        mFunction.clear();
        mVariable.clear();
    }

    public void endSession() {
    }

    /**
     * Overwrites any existing entry, including the seeded e, pi and inf, until mDouble is
     * reseeded.
     */
    public void putFloat(String variable, double value) {
        mDouble.put(variable, value);
    }

    public void putVariable(String variable, String expression) {
        mVariable.put(variable, expression);
    }

    public void putFunction(String variable, Node expression) {
        mFunction.put(variable, expression);
    }

    public Node getFunction(String identifier) {
        return mFunction.get(identifier);
    }

    public void putPlotRange(String variable, Node expression) {
        mPlotRange.put(variable, expression);
    }

    public Node getPlotRange(String name) {
        return mPlotRange.get(name);
    }

    public void clearPlotRange() {
        mPlotRange.clear();
    }

    /**
     * The parser that assign uses to turn rewritten text back into a node; assign is its only
     * reader.
     */
    Parser mParser;

    public void setParser(Parser parser) {
        mParser = parser;
    }

    /**
     * Dumps each map to the log; numbers use three decimals, other values their toString.
     */
    public void debug() {
        Log.i("Evaluator  mDouble");
        for (String key : mDouble.keySet()) {
            Log.i("Evaluator  %s %.3f", key, mDouble.get(key));
        }

        Log.i("Evaluator  mVariable");
        for (String key : mVariable.keySet()) {
            Log.i("Evaluator  %s %s", key, mVariable.get(key));
        }

        Log.i("Evaluator  mFunction");
        for (String key : mFunction.keySet()) {
            Log.i("Evaluator  %s %s", key, mFunction.get(key));
        }

        Log.i("Evaluator  mPlotRange");
        for (String key : mPlotRange.keySet()) {
            Log.i("Evaluator  %s %s", key, mPlotRange.get(key));
        }

    }

    /**
     * Numeric value of a tree. Each operator kind evaluates its children recursively; a node of
     * any other kind is resolved by its name through evalf(String), so unknown names evaluate to
     * 0. Domain errors give NaN for log, ln, sqrt, asin and acos, and several poles are mapped to
     * signed infinity by explicit tests instead of by Math.
     */
    public double evalf(Node model) {
        String body = model.name;
        Node[] children = model.nodes;

        double result = 0.0f;
        if (model.isEqual()) {
            // Only the last child counts, so for a definition such as f(x)=x+1 the value is that
            // of x+1, and a chain a=b=c gives the value of c.
            result = evalf(children[children.length - 1]);
        } else if (model.isAdd()) {
            // A sum with no children stays 0.
            for (Node child : children) {
                result += evalf(child);
            }

        } else if (model.isMul()) {
            // Stops at the first factor within EPS of zero and returns exactly 0 without
            // evaluating the rest; e.g. 0*(1/0) gives 0 because the infinite factor is never
            // reached.
            result = evalf(children[0]);
            if (zero(result)) {
                result = 0.0f;
            } else {
                for (int i = 1; i < children.length; i++) {
                    double x = evalf(children[i]);
                    if (zero(x)) {
                        result = 0.0f;
                        break;
                    }
                    result *= x;
                }
            }

        } else if (model.isDiv()) {
            // Two operands that are both within EPS of zero give 1, before the numerator test
            // below would give 0; both children are evaluated here and again below.
            if (children.length == 2 && zero(evalf(children[0])) && zero(evalf(children[1]))) {
                return 1.0f;
            }
            result = evalf(children[0]);
            // A near-zero numerator gives 0 without evaluating divisors; otherwise divisors apply
            // left to right and the first near-zero one makes the result +∞ whatever the sign,
            // e.g. -3/0 gives +∞.
            if (zero(result)) {
                result = 0.0f;
            } else {
                for (int i = 1; i < children.length; i++) {
                    double x = evalf(children[i]);
                    if (zero(x)) {
                        result = Double.POSITIVE_INFINITY;
                        break;
                    }
                    result /= x;
                }
            }

        } else if (model.isAbs()) {
            result = Math.abs(evalf(children[0]));

        } else if (model.isRound()) {
            // Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2.
            result = Math.round(evalf(children[0]));

        } else if (model.isCeil()) {
            result = Math.ceil(evalf(children[0]));

        } else if (model.isFloor()) {
            result = Math.floor(evalf(children[0]));

        } else if (model.isLog()) {
            double x = evalf(children[0]);
            // Negative input gives NaN explicitly; 0 reaches Math.log10 and gives -∞.
            result = (x < 0) ? Double.NaN : Math.log10(x);

        } else if (model.isLn()) {
            double x = evalf(children[0]);
            result = (x < 0) ? Double.NaN : Math.log(x);

        } else if (model.isExp()) {
            result = Math.exp(evalf(children[0]));

        } else if (model.isPow()) {
            double x = evalf(children[0]);
            double y = evalf(children[1]);
            result = Math.pow(x, y);

        } else if (model.isSqrt()) {
            double x = evalf(children[0]);
            result = (x < 0) ? Double.NaN : Math.sqrt(x);

        } else if (model.isCbrt()) {
            double x = evalf(children[0]);
            // Math.cbrt keeps the sign, e.g. -8 gives -2, while the fourth root on the next branch
            // goes through Math.pow and gives NaN for negative input.
            result = Math.cbrt(x);

        } else if (model.isQdrt()) {
            double x = evalf(children[0]);
            result = Math.pow(x, 0.25);

        } else if (model.isSin()) {
            result = Math.sin(evalf(children[0]));

        } else if (model.isCos()) {
            result = Math.cos(evalf(children[0]));
        } else if (model.isTan()) {
            // Java's % keeps the sign of the dividend, so x lies in (-2π, 2π); the four angles
            // tested are the poles in that range, e.g. 5π/2 reduces to π/2 and gives +∞, while
            // -π/2 gives -∞.
            double x = evalf(children[0]) % PI_FULL;
            if (UMath.equal(x, Math.PI / 2) || UMath.equal(x, -(3 * Math.PI) / 2)) {
                result = Double.POSITIVE_INFINITY;
            } else if (UMath.equal(x, -Math.PI / 2) || UMath.equal(x, (3 * Math.PI) / 2)) {
                result = Double.NEGATIVE_INFINITY;
            } else
                result = Math.tan(x);

        } else if (model.isCot()) {
            // After reduction, 0 gives +∞ and ±π give -∞; any other angle whose tangent is within
            // EPS of zero also gives +∞ instead of dividing by it.
            double x = evalf(children[0]) % PI_FULL;
            if (UMath.zero(x)) {
                result = Double.POSITIVE_INFINITY;
            } else if (UMath.equal(x, Math.PI) || UMath.equal(x, -Math.PI)) {
                result = Double.NEGATIVE_INFINITY;
            } else {
                double val = Math.tan(x);
                result = zero(val) ? Double.POSITIVE_INFINITY : 1 / val;
            }
        } else if (model.isSinh()) {
            result = Math.sinh(evalf(children[0]));

        } else if (model.isCosh()) {
            result = Math.cosh(evalf(children[0]));

        } else if (model.isTanh()) {
            result = Math.tanh(evalf(children[0]));

        } else if (model.isCoth()) {
            // coth is taken as 1/tanh, with a near-zero tanh, i.e. an argument near 0, giving +∞.
            double val = Math.tanh(evalf(children[0]));
            result = zero(val) ? Double.POSITIVE_INFINITY : 1 / val;

        } else if (model.isAsin()) {
            double x = evalf(children[0]);
            result = (x < -1 || x > 1) ? Double.NaN : Math.asin(x);

        } else if (model.isAcos()) {
            double x = evalf(children[0]);
            result = (x < -1 || x > 1) ? Double.NaN : Math.acos(x);

        } else if (model.isAtan()) {
            double x = evalf(children[0]);
            result = (inf(x)) ? Math.PI / 2 : Math.atan(x);

        } else if (model.isAcot()) {
            double x = evalf(children[0]);
            // Tested in order: UMath.inf gives 0, UMath.infNeg gives π, a near-zero x gives π/2,
            // and otherwise atan(1/x), which is negative for negative x, e.g. -1 gives -π/4.
            result = (UMath.inf(x)) ? 0 : (UMath.infNeg(x)) ? PI : (zero(x)) ? PI / 2 : Math.atan(1 / x);

        } else {
            // Leaves and unrecognised kinds are resolved by their name only; children, if any, are
            // not evaluated here.
            result = evalf(body);
        }
        return result;
    }

    /**
     * Resolves a name to a number in a fixed order: mDouble, the two infinity symbols, a numeric
     * literal, then a user function. Anything else, including names present only in mVariable,
     * gives 0.
     */
    public double evalf(String identifier) {
        double result = 0.0;

        if (mDouble.containsKey(identifier)) {
            result = mDouble.get(identifier);
        } else if (identifier.equals("\u221e")) {
            result = Double.POSITIVE_INFINITY;
        } else if (identifier.equals("-\u221e")) {
            result = Double.NEGATIVE_INFINITY;
        } else {
            // parseDouble also accepts forms such as "1e3"; only when it throws is the name looked
            // up as a function.
            try {
                result = Double.parseDouble(identifier);
            } catch (Exception ignored) {
                if (mFunction.containsKey(identifier)) {
                    // Within one evaluation each function is evaluated once; a second reference to
                    // the same name reads the stored value until beginEval clears the cache.
                    if (mCache.containsKey(identifier)) {
                        result = mCache.get(identifier);
                    } else {
                        Node function = mFunction.get(identifier);
                        result = evalf(function);
                        mCache.put(identifier, result);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Appends, in preorder, one list per node that has children, holding that node's direct
     * children; e.g. (a+b)*c yields [[a+b, c], [a, b]]. Leaves add no list.
     */
    void groupLevel(Node model, ArrayList<ArrayList<Node>> levelGroup) {
        if (model.nodes == null) return;
        ArrayList<Node> levelChilds = new ArrayList<Node>();
        levelGroup.add(levelChilds);
        for (Node child : model.nodes) {
            levelChilds.add(child);
        }
        for (Node child : model.nodes) {
            groupLevel(child, levelGroup);
        }
    }

    /**
     * Builds the chain of forms that repeated simplify produces from args and returns them as one
     * Equal node, so last() gives the final form and the other children are the intermediate
     * steps. The input node itself is not simplified; each round works on a clone.
     */
    public Node evals(Node args) {
        ArrayList<Node> chains = new ArrayList<>();
        chains.add(args);
        Node result = null;

        // A leaf is listed twice so the Equal node has at least two children, e.g. x becomes x=x.
        if (args.nodes == null) {
            chains.add(args);
            result = Node.newEqual(chains);
        } else {
            Node begin = args;
            // simplify mutates its argument, so each round simplifies a clone and keeps begin
            // unchanged for the comparison.
            Node end = begin.clone();
            simplify(end);

            int sum = 0;
            // Stops when a round changes nothing or produces a form already in the chain, which
            // ends rewrites that cycle between forms.
            while (!end.equals(begin) && !chains.contains(end)) {
                // Hard limit: the round that brings sum to 30 breaks before adding, so this loop
                // appends at most 29 forms.
                if (++sum >= 30) { break;}

                chains.add(end);
                begin = end;
                end = begin.clone();
                simplify(end);
            }

            // Starts from the last accepted form and may append further steps in which only the
            // numerator or denominator of a fraction still changes.
            afterSimplify(begin, chains);

            Node last = chains.get(chains.size() - 1);

            // If the last form also occurs earlier, the chain is cut right after the latest
            // earlier occurrence, e.g. [A, B, C, B] becomes [A, B].
            if(chains.size() > 2) {
                for(int index = chains.size() - 2; index >= 0; index--) {
                    if(chains.get(index).equals(last)) {
                        ArrayList<Node> shortList = new ArrayList<>();
                        for(int i = 0; i <= index; i++) {
                            shortList.add(chains.get(i));
                        }
                        chains = shortList;
                        break;
                    }
                }
            }

            result = Node.newEqual(chains);
        }

        return result;
    }

    /**
     * For a fraction or a negated fraction at the top, simplifies numerator and denominator on
     * their own and appends one combined step per round until neither part changes; this loop has
     * no round limit of its own.
     */
    void afterSimplify(Node node, ArrayList<Node> chains) {
        if (node.isDiv()) {
                Node top = node.first();
                Node bottom = node.second();

                Node top_term = node.first().clone();
                Node bottom_term = node.second().clone();
                simplify(top_term);
                simplify(bottom_term);

                while (!top_term.equals(top) || !bottom_term.equals(bottom)) {
                    chains.add(Node.newDiv(top_term, bottom_term));
                    top = top_term;
                    bottom = bottom_term;
                    top_term = top.clone();
                    bottom_term = bottom.clone();
                    simplify(top_term);
                    simplify(bottom_term);
                }
        } else if (node.isDivNeg()) {
                // For -(a/b) the fraction is the second child; each step is wrapped back in
                // Node.newNeg so the chain keeps the sign.
                Node right = node.second();
                Node top = right.first();
                Node bottom = right.second();
                Node top_term = top.clone();
                Node bottom_term = bottom.clone();
                simplify(top_term);
                simplify(bottom_term);
                while (!top_term.equals(top) || !bottom_term.equals(bottom)) {
                    chains.add(Node.newNeg(Node.newDiv(top_term, bottom_term)));
                    top = top_term;
                    bottom = bottom_term;
                    top_term = top.clone();
                    bottom_term = bottom.clone();
                    simplify(top_term);
                    simplify(bottom_term);
                }
        }
    }

    /**
     * Prime factorisation by trial division, returning one base^count node per prime in increasing
     * order, e.g. 12 gives [2^2, 3^1] and 7 gives [7^1]. 0, 1 and -1 come back as a single plain
     * number, and any other value below 2, such as -6, gives an empty list.
     */
    ArrayList<Node> decompose(double value) {
        ArrayList<Node> factor = new ArrayList<>();
        if (UMath.zero(value) || UMath.one(value) || UMath.equal(value, -1)) {
            factor.add(new Node(value));
            return factor;
        }
        TreeMap<Double, Integer> treeMap = new TreeMap<>();
        // The loop bound follows the shrinking value, so it ends once the remaining cofactor is
        // below the next candidate; a large prime still runs the candidate up to itself. Only
        // exact remainders count, so a non-integer such as 7.5 gives no factors.
        for (double index = 2; value >= index; index++) {
            while (value >= index && value % index == 0) {
                value /= index;
                if (treeMap.containsKey(index)) {
                    treeMap.put(index, treeMap.get(index) + 1);
                } else {
                    treeMap.put(index, 1);
                }
            }
        }
        for (Double base : treeMap.keySet()) {
            int expo = treeMap.get(base);
            factor.add(Node.newPow(new Node(base.doubleValue()), new Node(expo)));
        }
        return factor;
    }

    /**
     * Node version of the factorisation above. Symbolic arguments are not factored: a product
     * returns its own factors and anything else returns itself. Numeric arguments give base^count
     * powers collected in a TreeMap, which relies on Node's natural ordering.
     */
    ArrayList<Node> decompose(Node arg) {
        ArrayList<Node> factor = new ArrayList<>();
        if (arg.isZero() || arg.isOne() || arg.isMinusOne()) {
            factor.add(arg);
            return factor;
        }
        TreeMap<Node, Integer> treeMap = new TreeMap<>();
        // getf decides the path: a value that UMath.number accepts is factored numerically.
        double value = arg.getf();
        if (!UMath.number(value)) {
            if (arg.isMul()) {
                for (Node e : arg.nodes) {
                    factor.add(e);
                }
            } else {
                factor.add(arg);
            }
        } else {
            for (double index = 2; index <= value; index++) {
                Node e = new Node(index);
                while (value >= index && value % index == 0) {
                    value /= index;
                    if (treeMap.containsKey(e)) {
                        treeMap.put(e, treeMap.get(e) + 1);
                    } else {
                        treeMap.put(e, 1);
                    }
                }
            }
        }

        // Empty on the symbolic paths, so only numeric factorisations add powers here.
        for (Node e : treeMap.keySet()) {
            int expo = treeMap.get(e);
            factor.add(Node.newPow(e, new Node(expo)));
        }

        return factor;
    }

    /**
     * True when a value split into several factors or into a single power; e.g. [2^1, 3^1] and
     * [7^1] are true, [1] and an empty list are false.
     */
    boolean wasDecomposed(ArrayList<Node> factors) {
        return factors.size() > 1 || (factors.size() > 0 && factors.get(0).isPow());
    }

    /** Maps each base of a product or power to its summed exponent. */
    TreeMap<Node, Double> groupFactor(Node first) {
        TreeMap<Node, Double> treeMap = new TreeMap<>();
        // A leaf counts as itself with exponent 1.
        if(first.nodes == null) {
            treeMap.put(first, 1.0);
        } else if (first.isPow()) {
            // The exponent is read with Integer.parseInt from the exponent's name, so it must be
            // an integer literal; otherwise the NumberFormatException reaches the caller and ends
            // in simplify's catch.
            Node e = first.nodes[0];
            double value = treeMap.containsKey(e) ? treeMap.get(e) : 0;
            treeMap.put(e, value +
                    Integer.parseInt(first.nodes[1].name));
        } else if (first.isExp()) {
            // exp(k) is counted as base e with exponent k.
            Node e = new Node("e");
            double value = treeMap.containsKey(e) ? treeMap.get(e) : 0;
            treeMap.put(e, value +
                    Integer.parseInt(first.nodes[0].name));
        } else if (first.isMul()) {
            for (Node e : first.nodes) {
                if (e.nodes == null) {
                    double value = treeMap.containsKey(e) ? treeMap.get(e) : 0;
                    treeMap.put(e, value + 1);
                } else if (e.isPow()) {
                    Node id = e.nodes[0];
                    double value = treeMap.containsKey(id) ? treeMap.get(id) : 0;
                    // Inside a product the exponent is added to what the base already has through
                    // evals and read back with evalf, so x*x^2 gives x:3; a symbolic exponent ends
                    // up as its numeric value, with unknown names counting 0.
                    value = evalf(evals(Node.newAdd(new Node(value), e.nodes[1])).last());
                    treeMap.put(id, value);
                } else if (e.isExp()) {
                    Node id = new Node("e");
                    double value = treeMap.containsKey(id) ? treeMap.get(id) : 0;
                    treeMap.put(id, value +
                            Integer.parseInt(e.nodes[0].name));
                } else {
                    double value = treeMap.containsKey(e) ? treeMap.get(e) : 0;
                    treeMap.put(e, value + 1);
                }
            }
        }
        return treeMap;
    }

    /**
     * Compares bases only: a node with children contributes its first child, the base of a power,
     * and a leaf contributes itself. E.g. [2^2, 3^1] and [3^1, 5^1] share 3.
     */
    boolean hasSharedFactor(ArrayList<Node> factorTop, ArrayList<Node> factorBottom) {
        HashSet<Node> topFactor = new HashSet<>();
        HashSet<Node> bottomFactor = new HashSet<>();
        for (Node e : factorTop) {
            topFactor.add(e.nodes != null ? e.nodes[0] : e);
        }
        for (Node e : factorBottom) {
            bottomFactor.add(e.nodes != null ? e.nodes[0] : e);
        }
        boolean hasShare = false;
        for (Node e : topFactor) {
            if (bottomFactor.contains(e)) {
                hasShare = true;
                break;
            }
        }
        return hasShare;
    }

    /**
     * Same base sets as hasSharedFactor, but returns every base found on both sides; the order
     * follows HashSet iteration and is not fixed.
     */
    ArrayList<Node> getSharedFactor(ArrayList<Node> factorTop, ArrayList<Node> factorBottom) {
        HashSet<Node> topFactor = new HashSet<>();
        HashSet<Node> bottomFactor = new HashSet<>();
        for (Node e : factorTop) {
            topFactor.add(e.nodes != null ? e.nodes[0] : e);
        }
        for (Node e : factorBottom) {
            bottomFactor.add(e.nodes != null ? e.nodes[0] : e);
        }
        ArrayList<Node> sharedList = new ArrayList<>();
        for (Node e : topFactor) {
            if (bottomFactor.contains(e)) {
                sharedList.add(e);
            }
        }

        return sharedList;
    }

    /**
     * Simplifies each child of model in place and reports whether any child now differs from a
     * clone taken first. Callers return as soon as this is true, so one simplify call changes only
     * one level and evals repeats until nothing moves.
     */
    private boolean evolve(Node model) {
        if (model.nodes == null) return false;
        boolean isEvolved = false;
        Node copy = model.clone();
        for (int i = 0; i < model.nodes.length; i++) {
            simplify(model.nodes[i]);
            if (!model.nodes[i].equals(copy.nodes[i])) {
                isEvolved = true;
            }
        }
        return isEvolved;
    }

    /**
     * Wraps a single term so its own factorisation comes back in the same base^exponent form as
     * for a list.
     */
    private ArrayList<Node> getCommonDivisor(Node arg) {
        ArrayList<Node> nodes = new ArrayList<>();
        nodes.add(arg);
        return getCommonDivisor(nodes);
    }

    /**
     * Builds a least-common-multiple style set of factors: each base keeps the largest exponent
     * seen in any term, and plain factors count once. E.g. terms 4 and 6 decompose to [2^2] and
     * [2^1, 3^1], giving 2^2 and 3^1, whose product 12 is their least common multiple. The result
     * order follows HashMap iteration.
     */
    private ArrayList<Node> getCommonDivisor(ArrayList<Node> terms) {
        HashMap<Node, Integer> commonDivisorMap = new HashMap<>();
        for (Node e : terms) {
            ArrayList<Node> factors = decompose(e);

            for (Node f : factors) {
                if (f.isMul()) {
                    for (Node g : f.nodes) {
                        if (!commonDivisorMap.containsKey(g)) {
                            commonDivisorMap.put(g, 1);
                        }
                    }
                } else if (f.isPow()) {
                    Node b = f.first();
                    // The exponent is truncated to int, e.g. 2.7 counts as 2.
                    int expo = (int) f.second().getf();
                    if (commonDivisorMap.containsKey(b)) {
                        commonDivisorMap.put(b, Math.max(commonDivisorMap.get(b), expo));
                    } else {
                        commonDivisorMap.put(b, expo);
                    }
                } else {
                    if (!commonDivisorMap.containsKey(f)) {
                        commonDivisorMap.put(f, 1);
                    }
                }
            }

        }

        ArrayList<Node> res = new ArrayList<>();
        for (Node b : commonDivisorMap.keySet()) {
            Node n = Node.newPow(b, new Node(commonDivisorMap.get(b).intValue()));
            res.add(n);
        }

        return res;
    }

    /**
     * Applies one rewrite step to model in place, chosen by its kind; evals calls this repeatedly
     * until the form settles. Any exception is printed and swallowed, leaving the node in whatever
     * state it had reached, so evals sees a failed rule as no change or as a partial change.
     */
    public void simplify(Node model) {
        try {
            // Only the right-hand side of an equation is simplified.
            if (model.isEqual()) {
                Node last = model.last();
                simplify(last);

            } else if (model.isAdd()) {
                evalAdd(model);

            } else if (model.isMul()) {
                evalMul(model);

            } else if (model.isDiv()) {
                evalDiv(model);

            } else if (model.isDivNeg()) {
                // The inner fraction is simplified, then the node is rebuilt as its negation so
                // the sign is kept.
                Node right = model.second();
                evalDiv(right);
                model.copy(Node.newNeg(right));

            } else if (model.isFac()) {
                evalFac(model);

            } else if (model.isPow()) {
                evalPow(model);

            } else if (model.isExp()) {
                evalExp(model);

            } else if (model.isLog() || model.isLn()) {
                evalLog(model);

            } else if (model.isSqrt() || model.isCbrt() || model.isQdrt()) {
                evalRoot(model);

            } else if (model.isAbs()) {
                evalAbs(model);

            } else if (model.isSin() || model.isCos() || model.isTan() || model.isCot()) {
                evalTrigo(model);

            } else if (model.isAsin() || model.isAcos() || model.isAtan() || model.isAcot()) {
                evalArcTrigo(model);

            } else if (model.isSinh() || model.isCosh() || model.isTanh() || model.isCoth()) {
                evalHyperbolic(model);

            } else {
                // A leaf naming a known number is replaced by that number, e.g. pi becomes its
                // double value.
                if (mDouble.containsKey(model.name)) {
                    model.setf(mDouble.get(model.name));
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One simplification step for a sum, tried in this order and stopping after the first stage
     * that changes anything: infinities, dropping zero terms, joining fractions over the same
     * denominator, simplifying each term, bringing fractions to a common denominator, evolving
     * children, then folding numbers, collecting like terms and factoring. Because each stage
     * returns, several calls through evals are usually needed.
     */
    private void evalAdd(Node model) {
        Node[] children = model.nodes;

        // The test runs on the printed form, so it fires only when the text contains ∞-∞
        // literally.
        if (model.toString().contains("\u221e-\u221e")) {
            model.name = "indeterminate";
            model.nodes = null;
            return;
        }

        // The first infinite term decides: a +∞ term is caught by isInf, and a term printed with a
        // leading -∞ gives -∞.
        for (Node child : children) {
            if (child.isInf()) {
                model.name = "\u221e";
                model.nodes = null;
                return;
            }
            if (child.toString().startsWith("-\u221e")) {
                model.name = "-\u221e";
                model.nodes = null;
                return;
            }
        }

        // Drops 0, powers whose base is 0 and products with a zero factor; the surviving terms
        // replace model.nodes, so children and model.nodes are the same array from here on.
        ArrayList<Node> goodTerms = new ArrayList<>();
        for (Node child : children) {
            if (!child.isZero()) {
                if (child.isPow() && child.first().isZero()) {
                    // zero base: term is dropped
                } else if (child.isMul() && child.hasZeroChild()) {
                    // zero factor: term is dropped
                } else {
                    goodTerms.add(child);
                }
            }
        }

        children = goodTerms.toArray(new Node[goodTerms.size()]);
        model.nodes = children;

        // Applies when every term is a fraction or negated fraction and i is not the sole free
        // name. Denominators are compared by printed text, e.g. 1/x + 2/x becomes (1+2)/x, with
        // the new numerator and denominator each simplified.
        if (model.hasDivAll() && !hasImagine(model)) {
            boolean allDivTermsHasSameDivisor = true;

            Node bottom;
            if (children[0].isDiv()) {
                bottom = children[0].second();
            } else {
                // For a negated fraction -(a/b) the fraction is second(), so second().second() is
                // b.
                bottom = children[0].second().second();
            }
            String firstBottom = bottom.toString();

            for (int index = 1; index < children.length; index++) {
                Node myBottom;
                if (children[index].isDiv()) {
                    myBottom = children[index].second();
                } else {
                    myBottom = children[index].second().second();
                }

                if (!myBottom.toString().equals(firstBottom)) {
                    allDivTermsHasSameDivisor = false;
                    break;
                }
            }

            if (allDivTermsHasSameDivisor) {
                ArrayList<Node> tops = new ArrayList<>();
                for (Node child : children) {
                    if (child.isDiv()) {
                        tops.add(child.first());
                    } else if (child.isDivNeg()) {
                        // A negated fraction contributes the negation of its numerator, e.g. 3/x -
                        // 1/x gives (3 + -1)/x.
                        tops.add(Node.newNeg(child.second().first()));
                    }
                }

                Node top = Node.newAdd(tops);
                simplify(top);
                simplify(bottom);
                Node temp = Node.newDiv(top, bottom);
                model.copy(temp);
                return;

            } else {
                // Writes through children, which is model.nodes, so changed terms replace the
                // originals in place.
                boolean hasChanges = false;
                for (int index = 0; index < children.length; index++) {
                    Node eval = evals(children[index]).last();
                    if (!eval.equals(children[index])) {
                        hasChanges = true;
                        children[index] = eval;
                    }
                }
                if (hasChanges) {
                    return;
                }
            }

        } else {
            boolean hasChanges = false;
            for (int index = 0; index < children.length; index++) {
                Node eval = evals(children[index]).last();
                if (!eval.equals(children[index])) {
                    hasChanges = true;
                    children[index] = eval;
                }
            }

            if (hasChanges) {
                return;
            }
        }

        // Brings all terms over one denominator: getCommonDivisor builds the least-common-multiple
        // product of every denominator, each fraction's numerator is multiplied by the part of
        // that product missing from its own denominator, and other terms are written over the
        // product. E.g. 1/2 + 1/3 gives a bottom of 2^1 times 3^1, and 1/2 becomes
        // 1*((1*3^1)/bottom); a later round joins the equal denominators.
        if (model.hasDiv() && !hasImagine(model)) {
            ArrayList<Node> divisors = new ArrayList<>();
            for (Node e : children) {
                if (e.isDiv()) {
                    divisors.add(e.second());
                }
                if (e.isDivNeg()) {
                    divisors.add(e.second().second());
                }
            }

            ArrayList<Node> commonDivisors = getCommonDivisor(divisors);
            Node bottom = Node.newMul(commonDivisors);

            for (int index = 0; index < children.length; index++) {
                Node term = children[index];
                if (term.isDiv() || term.isDivNeg()) {
                    // Sign factor for the rebuilt term: one for a fraction, the negative node for
                    // a negated fraction, whose inner fraction is then used.
                    Node sign = Node.newOne();
                    if (term.isDivNeg()) {
                        sign = Node.newNeg();
                        term = term.second();
                    }


                    ArrayList<Node> termBottoms = getCommonDivisor(term.second());
                    ArrayList<Node> termTops = new ArrayList<>();
                    termTops.add(term.first());

                    // For each base^k in the common product: if the term's denominator holds the
                    // base as a plain factor, base^(k-1) goes to the numerator; if it holds
                    // base^m, base^(k-m) goes up unless that exponent is zero; if it lacks the
                    // base, the whole base^k goes up. A non-power common factor goes up unless the
                    // denominator already has it.
                    for (Node div : commonDivisors) {
                        if (div.isPow()) {
                            Node b1 = div.first();
                            boolean isDivisorIdentified = false;
                            for (Node div2 : termBottoms) {
                                if (div2.nodes == null) {
                                    if (div2.equals(b1)) {
                                        termTops.add(Node.newPow(b1, new Node(div.second().getf() - 1)));
                                        isDivisorIdentified = true;
                                        break;
                                    }
                                } else if (div2.isPow()) {
                                    Node b2 = div2.first();
                                    if (b2.equals(b1)) {
                                        double target = div.second().getf();
                                        double myTarget = div2.second().getf();
                                        double remain = target - myTarget;
                                        if (!UMath.zero(remain)) {
                                            termTops.add(Node.newPow(b1,
                                                    new Node(remain)));
                                        }
                                        isDivisorIdentified = true;
                                        break;
                                    }
                                }
                            }

                            if (!isDivisorIdentified) {
                                termTops.add(div);
                            }
                        } else {
                            if (!termBottoms.contains(div)) {
                                termTops.add(div);
                            }
                        }
                    }

                    Node top = Node.newMul(termTops);
                    children[index] = Node.newMul(sign, Node.newDiv(top, bottom));
                } else {
                    // A term without a denominator is rewritten over the common one, e.g. x
                    // becomes (x*bottom)/bottom.
                    children[index] = Node.newDiv(Node.newMul(term, bottom), bottom);
                }
            }
            return;
        }

        if (evolve(model)) {
            return;
        }

        // Numeric terms are summed into value; every term UMath.number rejects is kept for
        // like-term collection.
        double value = 0f;
        ArrayList<Node> theOthers = new ArrayList<>();

        for (Node child : children) {
            double e = child.getf();
            if (UMath.number(e)) {
                value += e;
            } else {
                theOthers.add(child);
            }
        }

        // All terms were numeric, so the sum collapses to one number.
        if (theOthers.size() == 0) {
            model.setf(value);
            return;
        }

        // Keyed by the symbolic part, summing coefficients; the TreeMap also fixes the output
        // order through Node's natural ordering. A term that is not a product counts with
        // coefficient 1, e.g. x + x gives x:2.
        TreeMap<Node, Double> treeMap = new TreeMap<>();

        for (Node e : theOthers) {
            if (e.isMul()) {
                try {
                    // A product whose first factor parses as a number is read as coefficient*rest,
                    // and coefficients of equal rests are added, e.g. 2x + 3x gives 5x. If the
                    // first factor is not numeric, parseDouble throws and the whole product is
                    // counted with coefficient 1.
                    double f = Double.parseDouble(e.nodes[0].name);
                    Node arg = Node.newMul(Arrays.copyOfRange(e.nodes, 1, e.size()));
                    double a = treeMap.containsKey(arg) ? treeMap.get(arg) : 0;
                    treeMap.put(arg, a + f);
                } catch (Exception ignored) {
                    treeMap.put(e, treeMap.getOrDefault(e, 0.0) + 1);
                }
            } else {
                double x = 0;
                if (treeMap.containsKey(e)) {
                    x = treeMap.get(e);
                }
                treeMap.put(e, x + 1);
            }
        }

        ArrayList<Node> result = new ArrayList<>();
        for (Node e : treeMap.keySet()) {
            // Terms whose coefficients cancel, e.g. 2*x + -2*x, are dropped; every kept term is
            // written as coefficient*term even when the coefficient is 1, leaving that to later
            // rounds, and the numeric constant goes last.
            if (!UMath.zero(treeMap.get(e))) {
                result.add(Node.newMul(new Node(treeMap.get(e).doubleValue()), e));
            }
        }

        if (!UMath.zero(value)) {
            result.add(new Node(value));
        }

        if (result.size() > 0) {
            Node temp = Node.newAdd(result);

            int len = temp.size();
            // When i is the only free name, a trailing number moves to the front, e.g. 2*i + 3 is
            // reordered as 3 + 2*i.
            if (hasImagine(temp) && len > 1 && temp.last().isNumeric()) {
                Node[] nodes = new Node[len];
                nodes[0] = temp.last();
                for (int index = 1; index < len; index++) {
                    nodes[index] = temp.at(index - 1);
                }
                temp.nodes = nodes;
            }

            model.copy(factorize(temp));
        } else {
            model.setf(value);
        }
    }

    /** Pulls the factors shared by every term of a sum in front of it. */
    private Node factorize(Node node) {
        // Sums of fewer than two terms and sums whose only free name is i are returned unchanged.
        if (node.nodes == null || node.nodes.length < 2 || hasImagine(node)) {
            return node;
        }
        Node[] terms = node.nodes;
        HashMap<Node, Integer> counter = new HashMap<>();

        // Counts occurrences, not terms: each factor of a product counts once per appearance, and
        // a non-product term counts as one factor. A factor is common when its count equals the
        // number of terms, so x*x + x, with count 3 over two terms, has none.
        for (Node e : terms) {
            if (e.isMul()) {
                for (Node g : e.nodes) {
                    int c;
                    if (counter.containsKey(g)) {
                        c = counter.get(g);
                    } else {
                        c = 0;
                    }
                    counter.put(g, c + 1);
                }
            } else {
                int c;
                if (counter.containsKey(e)) {
                    c = counter.get(e);
                } else {
                    c = 0;
                }
                counter.put(e, c + 1);
            }
        }

        ArrayList<Node> factors = new ArrayList<>();
        for (Node e : counter.keySet()) {
            if (counter.get(e) == terms.length) {
                factors.add(e);
            }
        }

        if (factors.size() < 1) {
            return node;
        }

        // Each term loses the common factors, and a term that is itself a common factor becomes 1.
        // E.g. x + 2*x has common factor x and remainders 1 and 2, so the result is x*(1 + 2).
        ArrayList<Node> newTerms = new ArrayList<>();
        for (Node e : terms) {
            ArrayList<Node> terms2 = new ArrayList<>();
            if (e.isMul()) {
                for (Node g : e.nodes) {
                    if (!factors.contains(g)) {
                        terms2.add(g);
                    }
                }
            } else {
                if (!factors.contains(e)) {
                    terms2.add(e);

                } else {
                    terms2.add(Node.newOne());
                }
            }

            newTerms.add(Node.newMul(terms2));
        }

        factors.add(Node.newAdd(newTerms));
        return Node.newMul(factors);
    }

    /**
     * One simplification step for a product, tried in order: infinities and indeterminate factors,
     * identical factors as a power, 2*sin(u)*cos(u) as sin(2u), merging fractions, evolving
     * children, distributing over sums when i is a free name, and finally folding numbers and
     * collecting powers and square roots. Each successful stage returns at once.
     */
    private void evalMul(Node model) {
        Node[] children = model.nodes;
        String body = model.toString();

        // The sign of an infinite result comes from whether the printed product starts with a
        // minus, e.g. a product printed as -∞*∞ gives -∞.
        if (body.contains("\u221e*\u221e")) {
            String value = body.startsWith("-") ? "-\u221e" : "\u221e";
            model.setValue(value);
            return;
        }
        // 0*∞ or ∞*0 anywhere in the text makes the product indeterminate.
        if (body.contains("0*\u221e") || body.contains("\u221e*0")) {
            model.setValue("indeterminate");
            return;
        }


        for (Node e : children) {
            if (e.isInf()) {
                String value = body.startsWith("-") ? "-\u221e" : "\u221e";
                model.setValue(value);
                return;
            }

            // An indeterminate factor makes the whole product indeterminate.
            if (e.name.equals("indeterminate")) {
                model.setValue(e.name);
                return;
            }
        }

        /** x*x*x*x*.. */
        boolean areSameBase = true;
        // Every factor equal to the first turns the product into a power, e.g. x*x*x becomes x^3;
        // a one-factor product becomes x^1.
        for (int index = 1; index < children.length; index++) {
            if (!children[index].equals(children[0])) {
                areSameBase = false;
                break;
            }
        }
        if (areSameBase && !hasImagine(children[0])) {
            model.copy(Node.newPow(children[0], children.length));
            return;
        }

        /** 2*sin*cos */
        Node[] elements = new Node[3];
        ArrayList<Node> values = new ArrayList<>();

        for (Node e : children) {
            // The first even numeric factor is split into 2 and its half, so 6*sin(x)*cos(x)
            // becomes 3*sin(2*x); the rewrite happens only when a sine and a cosine with equal
            // arguments are also present, otherwise these lists are discarded.
            if (elements[0] == null && e.isNumber() && e.getf() % 2 == 0) {
                elements[0] = new Node(2.0);
                values.add(new Node(e.getf() / 2));
            } else if (elements[1] == null && e.isSin()) {
                elements[1] = e;
            } else if (elements[2] == null && e.isCos()) {
                elements[2] = e;
            } else {
                values.add(e);
            }
        }

        if (elements[0] != null && elements[1] != null && elements[2] != null &&
                elements[1].first().equals(elements[2].first())) {
            values.add(Node.newSin(Node.newMul(new Node(2.0), elements[1].first())));
            model.copy(Node.newMul(values));
            return;
        }

        // Merges fractions into one: numerators and plain factors go on top, denominators below.
        // Products led by -1 skip this stage.
        if (model.hasDiv() && !model.first().isMinusOne()) {
            ArrayList<Node> tops = new ArrayList<>();
            ArrayList<Node> bottoms = new ArrayList<>();

            for (Node e : children) {
                if (e.isDiv()) {
                    tops.add(e.first());
                    bottoms.add(e.second());
                } else {
                    tops.add(e);
                }
            }


            boolean deleteSameTerm = false;

            // A denominator that also appears among the tops is removed once from both lists, e.g.
            // 2*(y/2) leaves y on top and no denominator factors.
            for (int index = 0; index < bottoms.size(); index++) {
                Node remove = bottoms.get(index);
                if(tops.contains(remove)) {
                    tops.remove(remove);
                    bottoms.remove(remove);
                    deleteSameTerm = true;
                }
            }


            Node top = Node.newMul(tops);
            Node bottom = Node.newMul(bottoms);

            simplify(top);
            simplify(bottom);

            // Only numeric values of the simplified top and bottom can yield prime factors here.
            ArrayList<Node> factorsTop = decompose(top.getf());
            ArrayList<Node> factorsBottom = decompose(bottom.getf());

            boolean hasSharedFactor = hasSharedFactor(factorsTop, factorsBottom);
            // With nothing shared or cancelled the simplified top and bottom are used; otherwise
            // the fraction is rebuilt from the lists so the next round shows the reduction as its
            // own step.
            if(!hasSharedFactor && !deleteSameTerm) {
                model.copy(Node.newDiv(top, bottom));
            } else {
                model.copy(Node.newDiv(Node.newMul(tops),
                        Node.newMul(bottoms)));
            }


            return;
        }

        // After children change, the product is rebuilt with Node.newMul; one- and two-factor
        // results are simplified again right away.
        if (evolve(model)) {
            Node temp = Node.newMul(model.nodes);
            if(temp.size() <= 2) {
                simplify(temp);
            }

            model.copy(temp);
            return;
        }
        
        // A product containing a sum is distributed only when i is among its free names; otherwise
        // it is left as is and the numeric folding below is skipped.
        if(model.hasAdd()) {
            boolean isComplex = false;
            try {
                String[] args = getFunctionArgs(model, false);
                for(String a : args) {
                    if(a.equals("i")) {
                        isComplex = true;
                        break;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            if(isComplex) {
                ArrayList<Node> common = new ArrayList<>();
                ArrayList<Node> adds = new ArrayList<>();
                for(Node e : children) {
                    if(e.isAdd()) {
                        adds.add(e);
                    } else {
                        common.add(e);
                    }
                }

                ArrayList<Node> mainBody = new ArrayList<>();
                // One sum: each of its terms is multiplied by the other factors and simplified,
                // e.g. 2*(1+i) becomes the sum of 2*1 and 2*i, each simplified.
                if(adds.size() == 1) {
                    for(Node next : adds.get(0).nodes ) {
                        ArrayList<Node> copy = (ArrayList<Node>) common.clone();
                        copy.add(next);
                        Node one = Node.newMul(copy);
                        simplify(one);
                        mainBody.add(one);
                    }

                    model.copy(Node.newAdd(mainBody));
                    return;
                } else {
                    // Several sums: the first two are multiplied term by term with the common
                    // factors, and any further sums stay as factors for a later round.
                    Node[] first = adds.get(0).nodes;
                    Node[] second = adds.get(1).nodes;

                    for(Node a : first) {
                        for(Node b : second) {
                            ArrayList<Node> copy = (ArrayList<Node>) common.clone();
                            copy.add(a);
                            copy.add(b);
                            Node one = Node.newMul(copy);
                            simplify(one);
                            mainBody.add(one);
                        }
                    }

                    ArrayList<Node> join = new ArrayList<>();
                    join.add(Node.newAdd(mainBody));

                    if(adds.size() > 2) {
                        for(int index = 2; index < adds.size(); index++) {
                            join.add(adds.get(index));
                        }
                    }

                    model.copy(Node.newMul(join));
                    return;
                }
            } else {
                return;
            }
        }

        // Numeric factors are multiplied into value, and any zero factor makes the whole product
        // 0.
        double value = 1;
        ArrayList<Node> theOthers = new ArrayList<>();

        for (Node child : children) {
            double e = child.getf();
            if (UMath.number(e)) {
                if (UMath.zero(e)) {
                    model.setf(0.0);
                    return;
                } else {
                    value *= e;
                }
            } else {
                theOthers.add(child);
            }
        }

        if (theOthers.size() == 0) {
            model.setf(value);
            return;
        }

        // One symbolic factor: the result is value*factor, with the coefficient kept even when it
        // is 1.
        if (theOthers.size() == 1) {
            model.copy(Node.newMul(new Node(value), theOthers.get(0)));
            return;
        }

        // Collects the rest: square roots keep their radicands for one merged root, powers with a
        // numeric exponent add exponents per base (x^2*x^3 gives x:5), and other factors count 1
        // each.
        ArrayList<Node> roots = new ArrayList<>();
        HashMap<Node, Double> treeMap = new HashMap<>();

        for (Node e : theOthers) {
            if (e.name.equals("\u221a")) {
                roots.add(e.first());
            } else if (e.isPow()) {
                try {
                    double f = Double.parseDouble(e.nodes[1].name);
                    Node arg = e.first();
                    double a = treeMap.containsKey(arg) ? treeMap.get(arg) : 0;
                    treeMap.put(arg, a + f);
                } catch (Exception ignored) {
                    // If the exponent is not numeric, the whole power is counted once.
                    treeMap.put(e, treeMap.getOrDefault(e, 0.0) + 1);
                }
            } else {
                double f = 0;
                if (treeMap.containsKey(e)) {
                    f = treeMap.get(e);
                }

                treeMap.put(e, f + 1);
            }
        }

        ArrayList<Node> result = new ArrayList<>();
        // A coefficient of 1 is left out; bases are emitted in sortOrder's category order, with
        // exponent 1 written as the bare base.
        if (!UMath.one(value)) {
            result.add(new Node(value));
        }

        for (Node e : sortOrder(treeMap)) {
            double expo = treeMap.get(e);
            if (UMath.one(expo)) {
                result.add(e);
            } else {
                result.add(Node.newPow(e, new Node(expo)));
            }
        }


        // √a*√b becomes √(a*b), with the product simplified first.
        if (roots.size() > 0) {
            Node temp = Node.newMul(roots);
            simplify(temp);
            result.add(new Node("\u221a", temp));
        }

        if (result.size() > 0) {
            model.copy(Node.newMul(result));

        } else {
            model.setf(value);
        }
    }

    /**
     * Only the keys are used; within each category they keep HashMap iteration order.
     */
    private ArrayList<Node> sortOrder(HashMap<Node, Double> treeMap) {
        Node[] nodes = new Node[treeMap.size()];
        int index = 0;
        for (Node j : treeMap.keySet()) {
            nodes[index++] = j;
        }
        return sortOrder(nodes);
    }

    /**
     * Groups factors in a fixed category order: imaginary unit, numbers, variables, products,
     * powers and roots, fractions, sums, then everything else such as function calls. Order inside
     * a category is the input order, e.g. sin(x), x, 3 becomes 3, x, sin(x).
     */
    private ArrayList<Node> sortOrder(Node... array) {
        ArrayList<Node> i = new ArrayList<>();
        ArrayList<Node> n = new ArrayList<>();
        ArrayList<Node> v = new ArrayList<>(); //x y
        ArrayList<Node> m = new ArrayList<>();
        ArrayList<Node> d = new ArrayList<>(); // a/b x/y
        ArrayList<Node> a = new ArrayList<>(); // a + b
        ArrayList<Node> f = new ArrayList<>(); // trigo hyper
        for (Node e : array) {
            if (e.isImagine()) {
                i.add(e);
            } else if (e.isNumber()) {
                n.add(e);
            } else if (e.isVar()) {
                v.add(e);
            } else if (e.isMul() || e.isPow() || e.isExp() || e.isRoot()) {
                m.add(e);
            } else if (e.isDiv()) {
                d.add(e);
            } else if (e.isAdd()) {
                a.add(e);
            } else {
                f.add(e);
            }
        }

        ArrayList<Node> res = new ArrayList<>();
        res.addAll(i);
        res.addAll(n);
        res.addAll(v);
        res.addAll(m);
        res.addAll(d);
        res.addAll(a);
        res.addAll(f);
        return res;
    }

    /**
     * One simplification step for a binary fraction, tried in order: indeterminate forms and
     * trivial ratios, sin/cos and cos/sin, splitting numbers from symbols in a nested fraction,
     * removing i from the denominator, reducing exact numeric sub-fractions, simplifying sums and
     * children, signs and infinities, numeric reduction by prime factors, flattening fractions of
     * fractions, and finally cancelling shared bases by their exponents.
     */
    private void evalDiv(Node model) {
        // Indeterminate forms are found in the printed text.
        if (model.toString().contains("\u221e/\u221e") || model.toString().contains("0/0")) {
            model.setValue("indeterminate");
            return;
        }

        Node[] children = model.nodes;
        final Node top = children[0];
        final Node bottom = children[1];

        // Equal parts give 1 before any zero test; 0/0 was already caught above.
        if (top.equals(bottom)) {
            model.setValue("1");
            return;
        }

        if (top.isZero()) {
            model.setValue("0");
            return;
        }

        // sin(u)/cos(u) becomes tan(u) and cos(u)/sin(u) becomes cot(u) only when both arguments
        // are equal nodes.
        if (top.isSin() && bottom.isCos() && top.first().equals(bottom.first())
        ) {
            model.copy(Node.newTan(top.first()));
            return;
        }

        if (top.isCos() && bottom.isSin() && top.first().equals(bottom.first())) {
            model.copy(Node.newCot(top.first()));
            return;
        }

        // For (product/denominator)/bottom, numeric and symbolic parts are split and, when both
        // sides have numbers, regrouped as (numbers/numbers)*((symbols/symbols)/bottom).
        // separateNumberAndSymbol also runs approximate on each symbolic child in place.
        if (top.isDiv() && top.first().isMul()) {
            ArrayList<Node> x_top = new ArrayList<>();
            ArrayList<Node> y_top = new ArrayList<>();
            separateNumberAndSymbol(top.first(), x_top, y_top);

            ArrayList<Node> x_bottom = new ArrayList<>();
            ArrayList<Node> y_bottom = new ArrayList<>();
            separateNumberAndSymbol(top.second(), x_bottom, y_bottom);


            if (x_top.size() > 0 && x_bottom.size() > 0) {
                Node x = Node.newDiv(Node.newMul(x_top),
                        Node.newMul(x_bottom));
                Node y = Node.newDiv(Node.newMul(y_top),
                        Node.newMul(y_bottom));
                Node left = Node.newDiv(y, bottom);
                Node rest = Node.newMul(x,
                        left);
                model.copy(rest);
                return;
            }
        }

        if (hasImagine(bottom)) {
            // Uses 1/i = -i: top/i becomes -1*top*i.
            if (bottom.isImagine()) {
                Node left = Node.newNeg();
                model.copy(Node.newMul(left, top, Node.newImagine()));
                return;
            }
            if (bottom.isMul()) {
                // A denominator made of two sums is multiplied out through evalMul, as is a
                // numerator of the same shape; both are the model's own children, so the expansion
                // changes model directly.
                if (bottom.size() == 2 &&
                        bottom.first().isAdd() && bottom.second().isAdd()) {
                    evalMul(bottom);

                    if (top.size() == 2 && top.first().isAdd() && top.second().isAdd()) {
                        evalMul(top);
                    }
                    return;
                }

                // A factor i is removed from a product denominator and reappears as -i on top,
                // e.g. x/(2*i) becomes (-1*x*i)/2.
                ArrayList<Node> next = new ArrayList<>();
                for (Node e : bottom.nodes) {
                    if (!e.isImagine()) {
                        next.add(e);
                    }
                }
                if (next.size() < bottom.nodes.length) {
                    model.copy(Node.newDiv(Node.newMul(Node.newNeg(), top, Node.newImagine()),
                            Node.newMul(next)));
                    return;
                }
            }

            // Multiplies top and bottom by the conjugate, formed on a clone by negating the second
            // term, e.g. 1/(1+i) becomes (1*(1+(-i)))/((1+i)*(1+(-i))).
            if (bottom.isAdd() && bottom.size() == 2) {
                Node copy = bottom.clone();
                copy.nodes[1] = Node.newNeg(copy.nodes[1]);
                model.copy(
                        Node.newDiv(
                                Node.newMul(top, copy)
                                ,
                                Node.newMul(bottom, copy))
                );
                return;
            }
        }

        boolean eval = false;
        // A numeric sub-fraction that divides exactly is replaced by its quotient, e.g. (6/3)/x
        // becomes 2/x, while 5/3 stays; either change ends the step.
        if (top.isDiv() && top.isNumeric()) {
            double x = top.first().getf();
            double y = top.second().getf();
            if (x % y == 0) {
                top.setf(x / y);
                eval = true;
            }
        }

        if (bottom.isDiv() && bottom.isNumeric()) {
            double x = bottom.first().getf();
            double y = bottom.second().getf();
            if (x % y == 0) {
                bottom.setf(x / y);
                eval = true;
            }
        }

        if (eval)
            return;

        // Sums on either side are simplified in place before the remaining rules look at them.
        if (top.isAdd()) {
            simplify(top);
        }

        if (bottom.isAdd()) {
            simplify(bottom);
        }

        // Sides that are neither products nor fractions have their children simplified.
        boolean didEvolved = false;
        if (!top.isMul() && !top.isDiv())
            didEvolved = evolve(top);
        if (!bottom.isMul() && !bottom.isDiv())
            didEvolved = evolve(bottom);
        // A negative denominator has its sign moved out, a/(-b) becoming -(a/b).
        if (bottom.isNeg()) {
            model.copy(Node.newNeg(Node.newDiv(top, Node.newNeg(bottom))));

        }
        if (didEvolved)
            return;
        // Division by ±∞ gives 0; division by 0 gives ∞, or -∞ when the printed numerator starts
        // with a minus.
        if (bottom.isInf() || bottom.name.equals("-\u221e")) {
            model.setValue("0");
            return;
        }

        if (bottom.isZero()) {
            model.setValue(top.toString().startsWith("-") ? "-\u221e" : "\u221e");
            return;
        }

        String topText = top.toString();
        String bottomText = bottom.toString();

        // Sides equal up to a leading minus in their text give -1, e.g. -x/x.
        if (top.equals(bottom)) {
            model.setf(1.0);
            return;
        } else if (topText.charAt(0) == '-' && topText.substring(1).equals(bottomText)
                || bottomText.charAt(0) == '-' && bottomText.substring(1).equals(topText)) {
            model.setf(-1.0);
            return;
        }

        // Two numeric leaves: an exact quotient is computed, e.g. 12/4 gives 3. Otherwise both are
        // factored; with one shared prime the fraction is rebuilt from the factors and reduced
        // again at once, e.g. 12/8 becomes (2^2*3^1)/(2^3); with several shared primes the
        // factored fraction waits for the next round; with none, e.g. 7/5, the node stays as it
        // is.
        double x = top.getf();
        double y = bottom.getf();
        if (top.nodes == null && bottom.nodes == null
                && UMath.number(x) && UMath.number(y)) {
            if (x % y == 0) {
                model.setf(x / y);
            } else {
                ArrayList<Node> topFactor = decompose(x);
                ArrayList<Node> bottomFactor = decompose(y);
                ArrayList<Node> commonFactor = getSharedFactor(topFactor, bottomFactor);
                boolean topDecomposed = (topFactor.size() > 1 || (topFactor.size() > 0 && topFactor.get(0).isPow()));
                boolean bottomDecomposed = (bottomFactor.size() > 1 || (bottomFactor.size() > 0 && bottomFactor.get(0).isPow()));


                if (topDecomposed || bottomDecomposed) {
                    if(commonFactor.size() == 1) {
                        Node consider = Node.newDiv(
                                Node.newMul(topFactor),
                                Node.newMul(bottomFactor)
                        );
                        model.copy(consider);
                        evalDiv(model);
                    } else if(commonFactor.size() > 1) {
                        model.copy(
                                Node.newDiv(
                                        Node.newMul(topFactor),
                                        Node.newMul(bottomFactor)
                                )
                        );
                    }
                } else {
                    model.copy(Node.newDiv(top, bottom));
                }
            }

            return;
        }

        // Nested fractions are flattened: (a/b)/(c/d) becomes (a/b)*(d/c), (a/b)/c becomes a/(b*c)
        // and a/(c/d) becomes a*(d/c).
        if (top.isDiv()) {
            if (bottom.isDiv()) {
                model.copy(Node.newMul(top, Node.newDiv(bottom.second(), bottom.first())));
            } else {
                model.copy(Node.newDiv(top.first(), Node.newMul(top.second(), bottom)));
            }
        } else if (bottom.isDiv()) {
            model.copy(Node.newMul(top, Node.newDiv(bottom.second(), bottom.first())));

        } else if((top.nodes != null && !top.isMul() && !top.isPow()) ||
                (bottom.nodes != null && !bottom.isMul() && !bottom.isPow())
                ) {
            // If either side is a compound other than a product or power, such as a sum or a
            // function call, only the two sides are simplified.
            simplify(top);
            simplify(bottom);
            return;
        }


        else
        {
            // Both sides are now leaves, products or powers. Numeric factors are expanded into
            // prime powers, and if that exposes a prime on both sides the factored fraction is
            // returned so the next step can cancel it, e.g. (6*x)/(4*y) becomes
            // (2^1*3^1*x)/(2^2*y).
            ArrayList<Node> topTerms = new ArrayList<>();
            boolean topDecomposed = false;
            ArrayList<Node> topFactors = new ArrayList<>();
            if (top.nodes == null || top.isMul()) {
                Node[] nodes = top.nodes == null ? new Node[]{top} : top.nodes;

                for (Node e : nodes) {
                    double f = e.getf();
                    if (e.nodes == null && UMath.number(f)) {
                        ArrayList<Node> factors = decompose(f);
                        if (wasDecomposed(factors)) {
                            topDecomposed = true;
                        }
                        topFactors.addAll(factors);
                        topTerms.add(Node.newMul(factors));
                    } else {
                        topTerms.add(e);
                    }
                }
            } else {
                topTerms.add(top);
            }


            boolean bottomDecomposed = false;

            ArrayList<Node> bottomTerms = new ArrayList<>();
            ArrayList<Node> bottomFactors = new ArrayList<>();
            if (bottom.nodes == null || bottom.isMul()) {
                Node[] nodes = bottom.nodes == null ? new Node[]{bottom} : bottom.nodes;
                for (Node e : nodes) {
                    double f = e.getf();
                    if (e.nodes == null && UMath.number(f)) {
                        ArrayList<Node> factors = decompose(f);
                        if (wasDecomposed(factors)) {
                            bottomDecomposed = true;
                        }
                        bottomFactors.addAll(factors);
                        bottomTerms.add(Node.newMul(factors));
                    } else {
                        bottomTerms.add(e);
                    }
                }
            } else {
                bottomTerms.add(bottom);
            }

            if ((topDecomposed || bottomDecomposed) && hasSharedFactor(topFactors, bottomFactors)) {
                model.copy(Node.newDiv(Node.newMul(topTerms),
                        Node.newMul(bottomTerms)));
                return;
            }


            // Cancels by exponent per base: the bottom exponent is subtracted from the top one, a
            // positive rest stays on top, a negative rest moves below and zero removes the base.
            // E.g. x^3/x^5 gives -2, so the result is 1/x^2; with every base cancelled the value
            // is 1.
            TreeMap<Node, Double> topMap = groupFactor(top);
            TreeMap<Node, Double> bottomMap = groupFactor(bottom);


            ArrayList<Node> topB = new ArrayList<>();
            ArrayList<Node> bottomB = new ArrayList<>();
            for (Node e : bottomMap.keySet()) {
                if (topMap.containsKey(e)) {
                    double power = topMap.get(e) - bottomMap.get(e);
                    if(power == 0) {
                        topMap.remove(e);
                    }
                    if(power > 0) {
                        topMap.put(e, power);
                    } else if(power < 0) {
                        topMap.remove(e);
                        bottomB.add(Node.newPow(e, new Node(-power)));
                    }
                } else {
                    bottomB.add(Node.newPow(e, new Node(bottomMap.get(e).doubleValue())));
                }
            }

            for (Node e : topMap.keySet()) {
                double num = topMap.get(e);
                topB.add(Node.newPow(e, new Node(num)));
            }

            if (bottomB.size() > 0 && topB.size() > 0) {
                Node temp = Node.newDiv(Node.newMul(topB), Node.newMul(bottomB));
                model.name = temp.name;
                model.nodes = temp.nodes;
            }
            else if (bottomB.size() > 0) {

                Node temp = Node.newDiv(new Node("1"), Node.newMul(bottomB));
                model.name = temp.name;
                model.nodes = temp.nodes;
            } else if (topB.size() > 0) {
                Node temp =Node.newMul(topB);
                model.name = temp.name;
                model.nodes = temp.nodes;
            }
            else {
                model.setf(1.0);
            }


        }
    }

    /**
     * Simplifies the argument first; a numeric argument then gives "undefined" when negative and
     * its factorial otherwise, while a symbolic one is left alone.
     */
    private void evalFac(Node model) {
        if (evolve(model)) {
            return;
        }

        Node first = model.first();
        double value = first.getf();
        if (UMath.number(value)) {
            if (value < 0)
                model.setValue("undefined");
            else {
                model.setf(fac(value));
            }
        }
    }

    /**
     * Multiplies 2 up to x in doubles, so a non-integer acts as if truncated, e.g. 4.5 gives 2*3*4
     * = 24; anything below 2 gives 1, and 171 or more overflows to Infinity.
     */
    private double fac(double x) {
        double y = 1f;
        if (x < 2f)
            return y;
        double i = 1f;
        while (++i <= x) {
            y *= i;
        }
        return y;
    }

    /**
     * One simplification step for a power: children first, then zero base, zero exponent, powers
     * of i, numeric base and exponent, fraction and negated-fraction bases, powers of square, cube
     * and other roots, and finally a product base distributed over its factors.
     */
    private void evalPow(Node model) {

        if (evolve(model)) {
            return;
        }

        Node[] children = model.nodes;
        Node base = children[0];
        Node expo = children[1];

        // The zero base is tested first, so 0^0 gives 0.
        if (base.isZero()) {
            model.setf(0.0);
            return;
        }

        // Exact comparison: only an exponent whose getf is exactly 0 gives 1.
        if (expo.getf() == 0f) {
            model.setf(1.0);
            return;
        }

        if (base.isImagine()) {
            double n = expo.getf();
            // i^n: the remainder mod 2 (0 or 1, also for a negative n) decides between i and 1,
            // and the half quotient decides the sign. For example, n=3 gives remain 1, (3-1)/2 =
            // 1, which is odd, so the result is -i; n=-1 gives -i too. n=4 gives 1. The exponent
            // is truncated to int first.
            int remain = Math.floorMod((int) n, 2);
            double value = ((n - remain) * 0.5) % 2 == 0 ? 1 : -1;
            Node append = remain == 1 ? Node.newImagine() : new Node("1");
            model.copy(Node.newMul(new Node(value), append));
            return;
        }

        double b = base.getf();
        double e = expo.getf();


        // Both numeric: a negative exponent is rewritten as a reciprocal base raised to the
        // absolute exponent, e.g. 2^-3 becomes (1/2)^3, for the next round; otherwise Math.pow
        // gives the value.
        if (UMath.number(b) && UMath.number(e)) {
            if (UMath.zero(b)) {
                model.setf(0.0);
                return;
            }


            if (e < 0) {
                if (b < 0) {
                    // -2^-3 -> (-(1/(2^3)))
                    children[0] = Node.newNeg(Node.newDiv(new Node("1") , new Node(Math.abs(b))));
                } else {
                    children[0] = Node.newDiv(new Node("1"), base);
                }
                children[1] = new Node(Math.abs(e));
            } else {
                model.setf(Math.pow(b, e));
            }

            return;
        }

        // Fraction base with numeric exponent: a negative exponent flips the fraction, e.g.
        // (2/3)^-2 becomes (3/2)^2; otherwise the exponent goes onto each part, numerically where
        // possible, e.g. (2/x)^3 becomes 8/x^3.
        if (base.isDiv() && UMath.number(e)) {
            Node top = base.first();
            Node bottom = base.second();

            if (e < 0) {
                children[0] = Node.newDiv(bottom, top);
                children[1] = new Node(Math.abs(e));
            } else {
                double myTop = top.getf();
                double myBottom = bottom.getf();
                if (UMath.number(myTop)) {
                    top = new Node(Math.pow(myTop, e));
                } else {
                    top = Node.newPow(top, expo);
                }

                if (UMath.number(myBottom)) {
                    bottom = new Node(Math.pow(myBottom, e));
                } else {
                    bottom = Node.newPow(bottom, expo);
                }

                model.copy(Node.newDiv(top, bottom));
            }
            return;
        }

        // Same for a negated fraction, with the sign restored as a factor: an even exponent gives
        // "1" and any other "-1", e.g. (-(2/3))^3 becomes -1*(8/27).
        if (base.isDivNeg() && UMath.number(e)) {
            Node top = base.second().first();
            Node bottom = base.second().second();

            if (e < 0) {
                children[0] = Node.newNeg(Node.newDiv(bottom, top));
                children[1] = new Node(Math.abs(e));
            } else {
                double myTop = top.getf();
                double myBottom = bottom.getf();
                if (UMath.number(myTop)) {
                    top = new Node(Math.pow(myTop, e));
                } else {
                    top = Node.newPow(top, expo);
                }

                if (UMath.number(myBottom)) {
                    bottom = new Node(Math.pow(myBottom, e));
                } else {
                    bottom = Node.newPow(bottom, expo);
                }
                Node neg = new Node(e % 2 == 0 ? "1" : "-1");
                model.copy(Node.newMul(neg, Node.newDiv(top, bottom)));
            }
            return;
        }

        // A square root raised to 2 or more: an even exponent gives the radicand's value to the
        // half power, and an odd one leaves one root, e.g. (√2)^3 becomes 2*√2. The radicand is
        // read as a number through getf.
        if (base.isSqrt() && e >= 2) {
            Node left;
            Node right;
            double remain = e % 2;
            if (remain == 0) {
                model.setf(Math.pow(base.first().getf(), e / 2));
            } else {
                left = new Node(Math.pow(base.first().getf(), (e - remain) / 2));
                right = new Node(base.name, new Node(Math.pow(base.first().getf(), remain)));
                model.copy(Node.newMul(left, right));
            }
            return;
        }

        // Same rule for cube roots with degree 3, e.g. cbrt(2)^4 becomes 2*cbrt(2).
        if (base.isCbrt() && e >= 3) {
            Node left;
            Node right;
            double remain = e % 3;
            if (remain == 0) {
                model.setf(Math.pow(base.first().getf(), e / 3));
            } else {
                left = new Node(Math.pow(base.first().getf(), (e - remain) / 3));
                right = new Node(base.name, new Node(Math.pow(base.first().getf(), remain)));
                model.copy(Node.newMul(left, right));
            }
            return;

        }

        if (base.isGenericRoot()) {
            // The root degree is parsed from the node name starting at its fifth character.
            int root = Integer.parseInt(base.name.substring(4));
            Node left;
            Node right;
            double remain = e % root;
            if (remain == 0) {
                model.setf(Math.pow(base.first().getf(), e / root));
            } else {
                left = new Node(Math.pow(base.first().getf(), (e - remain) / root));
                right = new Node(base.name, new Node(Math.pow(base.first().getf(), remain)));
                model.copy(Node.newMul(left, right));
            }
            return;
        }

        // (x*y)^n becomes x^n*y^n.
        if (base.isMul()) {
            ArrayList<Node> pows = new ArrayList<>();
            for (Node j : base.nodes) {
                pows.add(Node.newPow(j, expo));
            }
            model.copy(Node.newMul(pows));
            return;
        }
    }

    /**
     * Builds a product whose factors are first put in sortOrder's category order.
     */
    public Node newMul(ArrayList<Node> nodes) {
        Node[] nodeList = new Node[nodes.size()];
        nodeList = nodes.toArray(nodeList);
        return Node.newMul(sortOrder(nodeList));
    }

    public Node newMul(Node... nodes) {
        return Node.newMul(sortOrder(nodes));
    }

    /**
     * One step for exp: children first, then exp(0)=1 and exp(1)=e, then Euler-style rewrites when
     * i is the only free name in the exponent, and finally exp(-x) as 1/exp(x). Rewrites are built
     * as text and parsed back through assign.
     */
    private void evalExp(Node model) {
        if (evolve(model)) {
            return;
        }

        Node expo = model.nodes[0];

        if (expo.getf() == 0) {
            model.setf(1.0);
        } else if (expo.getf() == 1f) {
            model.setValue("e");
        } else if (hasImagine(expo)){
            // A single-value exponent here is i itself, rewritten as cos1+isin1.
            if (expo.isValue()) {
                assign(model, "cos1+isin1");
            } else if (expo.isAdd()) {
                // For a+b the second term is divided by i through evals to get its coefficient, so
                // exp(a+b) becomes exp(a) times exp of that coefficient times i.
                Node a = expo.first();
                Node b = evals(Node.newDiv(expo.second(), Node.newImagine())).last();
                assign(model, "exp(%s) exp((%s)i)", a, b);
            } else if (expo.isMul()) {
                ArrayList<Node> list = new ArrayList<>();
                for (Node e : expo.nodes) {
                    if (!e.isImagine()) {
                        list.add(e);
                    }
                }
                // Only a product that really had an i factor is rewritten: the remaining factors k
                // give cos(k)+isin(k), and a negative k is negated first and written as
                // cos(k)-isin(k).
                if(list.size() < expo.nodes.length) {
                    expo = Node.newMul(list);
                    if(expo.isNeg()) {
                        expo = Node.newNeg(expo);
                        assign(model, "cos(%s)-isin(%s)", expo, expo);
                    } else {
                        assign(model, "cos(%s)+isin(%s)", expo, expo);
                    }
                    return;
                }
            }
            else if(expo.isDiv() || expo.isDivNeg()) {
                Log.i("HERE  %s", expo);
                Node neg = Node.newOne();
                if(expo.isDivNeg()) {
                    neg = Node.newNeg();
                    expo = expo.second();
                }

                Log.i("eval  %s", Node.newDiv(expo, Node.newImagine()));
                // A fraction exponent is divided by i to get its real coefficient, the sign of a
                // negated fraction is multiplied back in, and the same cos/sin form is built.
                Node remain = evals(Node.newDiv(expo, Node.newImagine())).last();
                Log.i("remain  %s", remain);

                expo = Node.newMul(neg, remain);
                if(expo.isNeg()) {
                    expo = Node.newNeg(expo);
                    assign(model, "cos(%s)-isin(%s)", expo, expo);
                } else {
                    assign(model, "cos(%s)+isin(%s)", expo, expo);
                }
            }
        }
        else if (expo.isNeg()) {
            // exp(-x) becomes 1/exp(x), with x simplified before formatting.
            expo = Node.newNeg(expo);
            simplify(expo);
            assign(model, "1/exp(%s)", expo);
        }
    }

    /**
     * One step for log (base 10) and ln, tried in order: log of 0, children, forms with i as the
     * only free name, negative arguments, numeric arguments, powers, exp, products and fractions.
     * Numeric arguments are mostly not evaluated; their base is rewritten into powers so the power
     * rule can pull exponents out.
     */
    private void evalLog(Node model) {
        String body = model.name;
        Node base = model.nodes[0];

        // log(0) and ln(0) give -∞ before any other rule.
        if (base.isZero()) {
            model.setValue("-\u221e");
            return;
        }

        boolean isLog = model.isLog();
        boolean isLn = model.isLn();
        // The base name matching this logarithm: "10" for log and "e" for ln.
        String radial = isLog ? "10" : "e";

        // Children are simplified first except for powers, exp, products and roots, whose
        // structure the later rules need.
        if (!base.isPow() && !base.isExp() && !base.isMul() && !base.isRoot() && evolve(model)) {
            return;
        }

        if (hasImagine(base)) {
            // i becomes the logarithm, under the same name, of e^(iπ/2).
            if (base.isImagine()) {
                assign(model, body + "(e^(i\u03c0/2))");
            } else if (base.isAdd()) {
                Node a = base.first();
                Node b = base.second();
                Node b2 = evals(Node.newDiv(b, Node.newImagine())).last();
                Node c = evals(Node.newSqrt(Node.newAdd(Node.newPow(a, 2), Node.newPow(b2, 2)))).last();
                assign(model, body + "((%s) e^(i atan(%s)))",
                        c, b2.equals(a) ? new Node("1") : Node.newDiv(b2, a));
            }
            else if (base.isMul()) {
                // A product holding a sum is multiplied out first; the expanded form replaces base
                // and ends this step.
                if (base.first().isAdd() || base.second().isAdd()) {
                    Node target = base.clone();
                    evalMul(target);
                    if (!target.equals(base)) {
                        base.copy(target);
                        return;
                    }
                }
                // k*i becomes the logarithm of k e^(iπ/2), or of -k e^(-iπ/2) when k is negative.
                if(base.size() == 2 && base.second().isImagine()) {
                    Node a = base.first();
                    if(a.isNeg()) {
                        assign(model, body + "(%s e^(-i\u03c0/2))",
                                Node.newNeg(a));
                        return;
                    } else {
                        assign(model, body + "(%s e^(i\u03c0/2))",
                                a);
                        return;
                    }
                }
            }
        }

        // With the i forms handled, a negative argument makes the logarithm undefined.
        if (base.isNeg()) {
            model.setValue("undefined");
            return;
        }

        if (base.isValue()) {
            double value = base.getf();
            if (UMath.number(value)) {
                // ln(1) and log(1) give 0, and log(10) gives 1.
                if (UMath.one(value)) {
                    model.setf(0.0);
                    return;
                } else if (isLog && UMath.equal(value, 10)) {
                    model.setf(1.0);
                    return;
                } else if ((isLog && value % 10 == 0)) {
                    // A multiple of ten is split into a coefficient and a power of 10 by repeated
                    // division, e.g. 300 gives 30 then 3, so the base becomes 3*10^2; the
                    // logarithm itself stays for the next round.
                    double remain = 1;
                    int expo = 0;
                    while (value >= 10) {
                        value /= 10;
                        remain = value % 10;
                        expo++;
                    }

                    Node temp = Node.newMul(new Node(remain),
                            Node.newPow(new Node(10.0), new Node(expo)));
                    base.name = temp.name;
                    base.nodes = temp.nodes;
                    return;
                } else {
                    // Other numbers are replaced by their prime-power product, e.g. log(8) gets
                    // base 2^3 and ln(6) gets 2^1*3^1, which the power and product rules then
                    // expand.
                    ArrayList<Node> factor = decompose(value);
                    boolean hasPow = false;
                    for(Node e : factor) {
                        if(e.isPow()) {
                            hasPow = true;
                            break;
                        }
                    }
                    if (wasDecomposed(factor) && hasPow) {
                        Node temp = Node.newMul(factor);
                        base.name = temp.name;
                        base.nodes = temp.nodes;
                    }
                    return;
                }
            } else {
                // For a non-numeric leaf, ln(e) gives 1.
                if (isLn && base.name.equals("e")) {
                    model.setf(1.0);
                    return;
                }
            }
        }


        if (base.isPow()) {
            Node b = base.first();
            Node e = base.last();
            Node left = null;
            // log(b^e) becomes e*log(b), and e*1 when b is 10 for log or e for ln, e.g. ln(e^3)
            // gives 3*1.
            if (isLog && b.name.equals("10") || isLn && b.name.equals("e")) {
                left = new Node("1");
            } else {
                left = new Node(body, b);
            }
            Node temp = Node.newMul(e, left);
            model.name = temp.name;
            model.nodes = temp.nodes;
            return;
        }

        // log(exp(x)) becomes x*log(e), while ln(exp(x)) becomes x.
        if (base.isExp()) {
            Node e = base.first();
            if (isLog) {
                Node temp = Node.newMul(e, new Node(body, new Node("e")));
                model.name = temp.name;
                model.nodes = temp.nodes;
            } else {
                model.name = e.name;
                model.nodes = e.nodes;
            }
            return;
        }

        // Products: numeric factors are expanded, for log multiples of ten into f*10^k (300 gives
        // 3*10^2) and otherwise into prime powers; if that produced a power the logarithm keeps
        // the expanded product. Otherwise factors that are powers, exp or the matching base are
        // split into separate logarithms, e.g. ln(x*e^2) becomes ln(x) + ln(e^2).
        if (base.isMul()) {
            boolean hasDecomposed = false;
            ArrayList<Node> nodes = new ArrayList<>();
            ArrayList<Node> factors = new ArrayList<>();
            if (base.nodes == null || base.isMul()) {
                Node[] eachNode = base.nodes == null ? new Node[]{base} : base.nodes;

                for (Node e : eachNode) {
                    double f = e.getf();
                    if (e.nodes == null && UMath.number(f)) {
                        if (isLog && f % 10 == 0) {
                            int expo = 0;
                            while (f % 10 == 0) {
                                f /= 10;
                                expo++;
                            }
                            Node temp;
                            hasDecomposed = true;
                            temp = Node.newPow(new Node(10.0), new Node(expo));
                            factors.add(temp);
                            nodes.add(f == 1 ? temp : Node.newMul(new Node(f), temp));
                        } else {
                            ArrayList<Node> factor = decompose(f);
                            if (wasDecomposed(factor)) {
                                hasDecomposed = true;
                            }
                            factors.addAll(factor);
                            nodes.add(Node.newMul(factor));
                        }
                    } else {
                        nodes.add(e);
                    }
                }
            } else {
                nodes.add(base);
            }
            boolean hasPow = false;
            for(Node e : factors) {
                if(e.isPow()) {
                    hasPow = true;
                    break;
                }
            }
            if (hasDecomposed && hasPow) {
                Node temp = new Node(body,
                        Node.newMul(nodes));
                model.name = temp.name;
                model.nodes = temp.nodes;
                return;
            }
            hasPow = false;
            for (Node e : base.nodes) {
                if (e.isPow() || e.isExp() || e.name.equals(radial)) {
                    hasPow = true;
                    break;
                }
            }
            if (hasPow) {
                ArrayList<Node> others = new ArrayList<>();
                ArrayList<Node> pows = new ArrayList<>();
                for (Node e : base.nodes) {
                    if (e.isPow() || e.isExp() || e.name.equals(radial)) {
                        pows.add(new Node(body, e));
                    } else {
                        others.add(e);
                    }
                }

                ArrayList<Node> merge = new ArrayList<>();

                if (others.size() > 0) {
                    merge.add(new Node(body, Node.newMul(others)));
                }
                merge.addAll(pows);

                Node sum = Node.newAdd(merge);
                model.copy(sum);
            } else {
                model.copy(new Node(body, base));
            }

            return;
        }

        // log(a/b) becomes log(a) + -log(b).
        if (base.isDiv()) {
            Node top = base.first();
            Node bottom = base.second();

            ArrayList<Node> next = new ArrayList<>();
            next.add(new Node(body, top));
            next.add(Node.newNeg(new Node(body, bottom)));
            Node sum = Node.newAdd(next);
            model.copy(sum);
            return;
        }

    }

    /**
     * One step for square, cube and fourth roots. Numeric radicands are taken exactly when the
     * formatted root has no decimal point and are otherwise kept under the root, factored when a
     * prime power reaches the degree. Powers and products move whole multiples of the degree
     * outside.
     */
    private void evalRoot(Node model) {
        String body = model.name;
        Node base = model.nodes[0];

        // Children are simplified first unless the radicand is a power, exp or product, whose
        // structure the rules below use.
        if (!base.isPow() && !base.isExp() && !base.isMul()) {
            if (evolve(model)) {
                return;
            }
        }

        String label = "\u221a";
        int radial = 2;
        if (model.isCbrt()) {
            label = "cbrt";
            radial = 3;
        }

        if (model.isQdrt()) {
            label = "root4";
            radial = 4;
        }

        final boolean negative = base.isNeg();
        Node imagine = new Node("1");

        // A negative square root contributes a factor i and a negative cube root a factor -1.
        if (radial == 2 && negative) {
            imagine = Node.newImagine();
        }

        if (radial == 3 && negative) {
            imagine = new Node("-1");
        }

        // A negative radicand under the fourth root is undefined.
        if (radial > 2 && radial % 2 == 0 && negative) {
            model.setValue("undefined");
            return;
        }

        double value = base.getf();
        if (base.nodes == null && UMath.number(value)) {
            // Below degree 4 the sign is already carried by the imagine factor, so the magnitude
            // is used, e.g. √(-4) works on 4 with a factor i.
            if (radial < 4) {
                value = Math.abs(value);
            }

            if (UMath.zero(value) || UMath.one(value)) {
                model.copy(Node.newMul(imagine, new Node(value)));
                return;
            }


            // The root is formatted to 12 digits; text without a decimal point is taken as the
            // exact result.
            String valueStr = UMath.format(Math.pow(value, 1 / (double) radial), 12, true);

            if (valueStr.contains(".")) {
                // Inexact roots stay under the root; the radicand is factored only when some prime
                // power reaches the degree, e.g. √8 becomes √(2^3) while √6 stays √6.
                ArrayList<Node> factors = decompose(value);
                boolean hasPow = false;
                for (Node e : factors) {
                    if (e.isPow() || e.isExp()) {
                        double expo = e.last().getf();
                        if (UMath.number(expo) && expo >= radial) {
                            hasPow = true;
                            break;
                        }
                    }
                }
                if (hasPow) {
                    model.copy(Node.newMul(imagine, new Node(label, Node.newMul(factors))));
                    return;
                } else {
                    model.copy(Node.newMul(imagine, new Node(label, new Node(value))));
                    return;
                }
            } else {
                model.copy(Node.newMul(imagine, new Node(valueStr)));
            }

            return;
        }

        // Power radicand with a numeric exponent: a multiple of the degree comes out whole, e.g.
        // √(x^4) becomes x^2; a larger exponent splits, e.g. √(x^5) becomes x^2*√(x^1); a smaller
        // one with a numeric base is evaluated under the root.
        if (base.isPow()) {
            Node b = base.first();
            Node e = base.last();
            double expo = e.getf();
            if (e.nodes == null && UMath.number(expo)) {
                if (expo % radial == 0) {
                    Node copy = Node.newPow(b, new Node(expo / radial));
                    model.copy(copy);
                } else if ((expo / radial) > 1) {
                    Node a = Node.newPow(b, new Node(Math.floor(expo / radial)));
                    Node c = new Node(label, Node.newPow(b, new Node(expo % radial)));
                    Node copy = Node.newMul(a, c);
                    model.copy(copy);
                } else {
                    double bf = b.getf();
                    if (b.nodes == null && UMath.number(bf)) {
                        Node copy = new Node(label, new Node(Math.pow(bf, expo)));
                        model.copy(copy);
                    }
                }
                return;
            }
        }

        // Product radicand: numeric factors are factored, and factors whose exponents all stay
        // below the degree are multiplied into mulValue.
        if (base.isMul()) {
            boolean hasPow = false;
            ArrayList<Node> nodes = new ArrayList<>();
            ArrayList<Node> symbols = new ArrayList<>();
            double mulValue = 1;
            for (Node e : base.nodes) {
                double f = e.getf();
                if (e.nodes == null && UMath.number(f)) {
                    if (radial < 4) {
                        f = Math.abs(f);
                    }
                    boolean stop = false;
                    ArrayList<Node> factors = decompose(f);
                    for (Node g : factors) {
                        if (g.isPow() || g.isExp()) {
                            double rootExpo = g.last().getf();
                            if (UMath.number(rootExpo) && rootExpo >= radial) {
                                stop = true;
                                hasPow = true;
                                break;
                            }
                        }
                    }

                    nodes.add(Node.newMul(factors));
                    if (!stop) {
                        mulValue *= f;
                    }
                } else if (e.isPow()) {
                    if (e.isNumeric()) {

                        Node b = e.first();
                        Node expo = e.last();
                        boolean stop = false;
                        double eNum = expo.getf();
                        if (eNum >= radial) {
                            stop = true;
                        }

                        if (!stop) {
                            mulValue *= Math.pow(b.getf(), eNum);
                        }

                        nodes.add(e);
                    } else {
                        nodes.add(e);
                        symbols.add(e);
                    }
                } else {
                    nodes.add(e);
                    symbols.add(e);
                }
            }

            // (2^5*x)^1/5
            if (hasPow) {
                // A numeric factor with a prime power at or above the degree makes the radicand
                // the factored product, e.g. √(8*x) becomes √(2^3*x), for extraction on the next
                // round.
                model.copy(Node.newMul(imagine, new Node(body, Node.newMul(nodes))));
                return;
            }
            boolean hasPower = false;
            for (Node node : nodes) {
                if (node.isPow()) {
                    double rootExpo = node.last().getf();
                    if (node.last().nodes == null && UMath.number(rootExpo) && rootExpo >= radial) {
                        hasPower = true;
                        break;
                    }
                }
            }

            // No power reaches the degree, so the radicand is rewritten as mulValue times the
            // symbolic factors.
            if (!hasPower) {
                ArrayList<Node> finalNodes = new ArrayList<>();
                finalNodes.add(new Node(mulValue));
                finalNodes.addAll(symbols);
                Node copy = Node.newMul(imagine, new Node(body, Node.newMul(finalNodes)));
                model.copy(copy);
                return;
            } else {
                // Powers with a numeric exponent are split per base into an outside part and a
                // remainder that stays under the root, e.g. √(2^3*x) becomes 2^1*√(2^1*x).
                ArrayList<Node> outsides = new ArrayList<>();
                ArrayList<Node> others = new ArrayList<>();

                for (Node e : base.nodes) {
                    if (e.isPow()) {
                        Node b = e.first();
                        Node expo = e.last();
                        double expoVal = expo.getf();
                        if (expo.nodes == null && UMath.number(expoVal)) {
                            Node outside = null;
                            if (expoVal % radial == 0) {
                                outside = Node.newPow(b, new Node(expoVal / radial));
                                outsides.add(outside);
                            } else if (expoVal / radial > 1) {
                                outside = Node.newPow(b, new Node(Math.floor(expoVal / radial)));
                                outsides.add(outside);
                                others.add(Node.newPow(b, new Node(expoVal % radial)));
                            } else {
                                others.add(e);
                            }
                        }
                    } else {
                        others.add(e);
                    }
                }

                Node left = outsides.size() > 0 ? Node.newMul(outsides) : new Node("1");
                Node right = others.size() > 0 ? new Node(label, Node.newMul(others)) : new Node("1");
                Node realRoot = Node.newMul(left, right);

                Node copy = Node.newMul(imagine, realRoot);
                model.copy(copy);
            }
            return;
        }
    }


    /**
     * One step for absolute value: children first, then ±∞ gives ∞. Unless i is the only free
     * name, a number gives its magnitude, a product has its leading numeric coefficient made
     * positive, and any other argument replaces the node as it is; imaginary forms give their
     * modulus.
     */
    private void evalAbs(Node model) {
        if (evolve(model)) {
            return;
        }
        Node first = model.first();
        if (first.isInf() || first.isInfNeg()) {
            model.setValue("\u221e");
            return;
        }

        if (!hasImagine(first)) {
            if (first.nodes == null) {
                double value = first.getf();
                if (UMath.number(value)) {
                    Node temp = new Node(Math.abs(value));
                    model.name = temp.name;
                    model.nodes = temp.nodes;
                } else {
                    model.name = first.name;
                    model.nodes = first.nodes;
                }
            } else if (first.isMul()) {
                // e.g. |-3*x| becomes 3*x after the product is simplified.
                double value = first.first().getf();
                if (UMath.number(value)) {
                    first.nodes[0] = new Node(Math.abs(value));
                    simplify(first);
                    model.name = first.name;
                    model.nodes = first.nodes;
                } else {
                    model.name = first.name;
                    model.nodes = first.nodes;
                }
            } else {
                model.name = first.name;
                model.nodes = first.nodes;
            }

            return;
        }
        if (first.isImagine()) {
            model.setf(1.0);
        } else if (first.isAdd()) {
            // |a+bi| becomes √(a²+b²), with b divided by i first.
            Node a = first.first();
            Node b = first.second();
            Node b2 = evals(Node.newDiv(b, Node.newImagine())).last();
            Node c = evals(Node.newSqrt(Node.newAdd(Node.newPow(a, 2), Node.newPow(b2, 2)))).last();
            model.copy(c);

        } else if (first.isMul() && first.size() == 2 && first.second().isImagine()) {
            // |k*i| becomes |k|.
            double value = UMath.abs(first.first().getf());
            model.setf(value);
        }
    }

    /**
     * Formats the pattern with each node's toString and parses the result.
     */
    private void assign(Node model, String pattern, Node... nodes) {
        String convert = String.format(pattern, nodes);
        assign(model, convert);
    }

    /**
     * Replaces model with the first node parsed from target; "undefined" is set directly without
     * parsing, and a null target, as the exact-value tables return on no match, leaves model
     * unchanged. Parse errors are printed and also leave it unchanged.
     */
    private void assign(Node model, String target) {
        if (target != null) {
            try {
                if (target.equals("undefined")) {
                    model.name = target;
                    model.nodes = null;
                } else {
                    ArrayList<Node> targetList = mParser.parse(target);
                    model.copy(targetList.get(0));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns body from index on, without a leading '+' and, when it then starts with '(', without
     * its first and last characters, e.g. "(x+1)" gives "x+1".
     */
    private String getBodyRemain(String body, int index) {
        String remain = body.substring(index);
        if (remain.startsWith("+")) {
            remain = remain.substring(1);
        }
        if (remain.startsWith("(")) {
            remain = remain.substring(1, remain.length() - 1);
        }
        return remain;
    }

    /**
     * True only when the sorted free names are exactly [i]; e.g. 2+3*i and π*i count, while x+i,
     * with names i and x, does not. A failing scan counts as false.
     */
    public boolean hasImagine(Node model) {
        try {
            String[] args = getFunctionArgs(model, false);
            return args.length == 1 && args[0].equals("i");
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * One step for sin, cos, tan and cot. Multiples of π are reduced on the printed argument, then
     * the π±x identities, then symbolic rewrites such as odd or even symmetry, imaginary arguments
     * and angle sums. Only numeric arguments reach the exact-value tables, after converting a
     * degree unit and reducing into [0, 2π).
     */
    private void evalTrigo(Node model) {
        final Node base = model.first();
        String body = base.toString();

        String anchor = "\u03c0";
        // k*π+x and k*π-x: reduce by the parity of k
        int indexSeek = body.indexOf("*" + anchor + "+");
        // The prefix before *π must parse as an int. Even k drops the multiple, e.g. 4*π+x gives
        // sin(x); odd k keeps one π, e.g. 3*π+x gives sin(π+x). A non-integer prefix throws and
        // falls through to the next pattern.
        if (indexSeek >= 0) {
            try {
                String coeff = body.substring(0, indexSeek);
                int value = Integer.parseInt(coeff);
                int remain = value % 2;
                if (remain == 0) {
                    String next = getBodyRemain(body, indexSeek + anchor.length() + 2);
                    String append = model.name + "(" + next + ")";
                    assign(model, append);
                } else {
                    String next = getBodyRemain(body, indexSeek + anchor.length() + 2);
                    String append = model.name + "(" + anchor + "+" + next + ")";
                    assign(model, append);
                }
                return;
            } catch (Exception ignored) {
            }
        }

        indexSeek = body.indexOf("*" + anchor + "-");
        if (indexSeek >= 0) {
            try {
                String coeff = body.substring(0, indexSeek);
                int value = Integer.parseInt(coeff);
                int remain = value % 2;
                if (remain == 0) {
                    // The even case starts one character earlier so the minus stays, e.g. 2*π-x
                    // gives sin(-x); the odd case gives sin(π-x).
                    String next = getBodyRemain(body, indexSeek + anchor.length() + 1);
                    String append = model.name + "(" + next + ")";
                    assign(model, append);
                } else {
                    String next = getBodyRemain(body, indexSeek + anchor.length() + 2);
                    String append = model.name + "(" + anchor + "-" + next + ")";
                    assign(model, append);
                }
                return;
            } catch (Exception ignored) {
            }
        }

        if (model.isSin()) {
            // sin(π+x) = -sin(x) and sin(π-x) = sin(x).
            if (body.startsWith(anchor + "+")) {
                assign(model, "-sin(" + getBodyRemain(body, anchor.length() + 1) + ")");
                return;
            } else if (body.startsWith(anchor + "-")) {
                assign(model, "sin(" + getBodyRemain(body, anchor.length() + 1) + ")");
                return;
            } else if (!base.isNumeric()) {
                // A non-numeric argument returns here even when no rule matched, so evolve and the
                // tables only see numeric arguments: sin(-x) = -sin(x), sin(i) = i sinh(1),
                // sin(k*i) = i sinh(k), and a sum with i as only free name uses the angle-sum
                // rule.
                if (base.isNeg()) {
                    assign(model, "-sin(%s)", Node.newNeg(base));
                } else if (base.isImagine()) {
                    assign(model, "isinh(1)");
                } else if (base.isAdd() && hasImagine(base)) {
                    Node a = base.first();
                    Node b = base.second();
                    assign(model, "sin(%s) cos(%s) + cos(%s) sin(%s)", a, b, a, b);
                }  else if(base.isMul() && base.size() == 2 && base.second().isImagine()) {
                    assign(model, "isinh(%s)", base.first());
                }
                return;
            }
        } else if (model.isCos()) {
            // Both cos(π+x) and cos(π-x) become -cos(x).
            if (body.startsWith(anchor + "+")) {
                assign(model, "-cos(" + getBodyRemain(body, anchor.length() + 1) + ")");
                return;
            } else if (body.startsWith(anchor + "-")) {
                assign(model, "-cos(" + getBodyRemain(body, anchor.length() + 1) + ")");
                return;
            } else if (!base.isNumeric()) {

                if (base.isNeg()) {
                    assign(model, "cos(%s)", Node.newNeg(base));
                } else if (base.isImagine()) {
                    assign(model, "cosh(1)");
                } else if (base.isAdd() && hasImagine(base)) {
                    Node a = base.first();
                    Node b = base.second();
                    assign(model, "cos(%s) cos(%s) - sin(%s) sin(%s)", a, b, a, b);
                }  else if(base.isMul() && base.size() == 2 && base.second().isImagine()) {
                    assign(model, "cosh(%s)", base.first());
                }
                return;
            }
        } else if (model.isTan()) {
            // tan(π+x) = tan(x) and tan(π-x) = -tan(x), except when the rest is π/2, which is left
            // to the later rules.
            if (body.startsWith(anchor + "+") &&
                    !body.startsWith(anchor + "+" + anchor + "/2")) {
                assign(model, "tan(" + getBodyRemain(body, anchor.length() + 1) + ")");
                return;
            } else if (body.startsWith(anchor + "-") &&
                    !body.startsWith(anchor + "-(" + anchor + "/2)")) {
                assign(model, "-tan(" + getBodyRemain(body, anchor.length() + 1) + ")");
                return;
            } else if (!base.isNumeric()) {
                if (base.isNeg()) {
                    assign(model, "-tan(%s)", Node.newNeg(base));
                } else if (base.isImagine()) {
                    assign(model, "itanh(1)");
                } else if (base.isAdd()) {
                    // tan of a sum becomes sin/cos of that sum.
                    assign(model, "sin(%s)/cos(%s)", base, base);
                } else if(base.isMul() && base.size() == 2 && base.second().isImagine()) {
                    assign(model, "itanh(%s)", base.first());
                }
                return;
            }
        } else if (model.isCot()) {
            // cot follows tan's rules, with cot(i) = -i coth(1) and cot of a sum as cos/sin.
            if (body.startsWith(anchor + "+")) {
                assign(model, "cot(" + getBodyRemain(body, anchor.length() + 1) + ")");
                return;
            } else if (body.startsWith(anchor + "-")) {
                assign(model, "-cot(" + getBodyRemain(body, anchor.length() + 1) + ")");
                return;
            } else if (!base.isNumeric()) {
                if (base.isNeg()) {
                    assign(model, "-cot(%s)", Node.newNeg(base));
                } else if (base.isImagine()) {
                    assign(model, "-icoth(1)");
                } else if (base.isAdd()) {
                    assign(model, "cos(%s)/sin(%s)", base, base);
                } else if(base.isMul() && base.size() == 2 && base.second().isImagine()) {
                    assign(model, "-icoth(%s)", base.first());
                }
                return;
            }
        }

        if (evolve(model)) {
            return;
        }

        try {
            // The whole argument is evaluated numerically; a degree unit converts it to radians,
            // and the remainder is shifted into [0, 2π), e.g. -π/2 becomes 3π/2, so sin gives
            // "-1".
            double value = evalf(base);

            final String DEGREE = "\u00b0";
            if (DEGREE.equals(base.unit)) {
                value *= DEG_TO_RAD;
            }

            value %= PI_FULL;

            if (value < 0)
                value += PI_FULL;

            String target = null;
            if (model.isSin()) {
                target = evalSin(value);
            } else if (model.isCos()) {
                target = evalCos(value);
            } else if (model.isTan()) {
                target = evalTan(value);
            } else if (model.isCot()) {
                target = evalCot(value);
            }
            // The table's text replaces the node, so exact values stay symbolic, e.g. "√2/2".
            assign(model, target);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Exact values at multiples of π/6 and π/4 in [0, 2π), compared with UMath.equal; other angles
     * give the value formatted to precision digits.
     */
    private String evalSin(double value) {
        return
                UMath.equal(value, 0) ? "0" :
                        UMath.equal(value, Math.PI / 6) ? "1/2" :
                                UMath.equal(value, Math.PI / 4) ? "\u221a2/2" :
                                        UMath.equal(value, Math.PI / 3) ? "\u221a3/2" :
                                                UMath.equal(value, Math.PI / 2) ? "1" :
                                                        UMath.equal(value, 5 * Math.PI / 6) ? "1/2" :
                                                                UMath.equal(value, 3 * Math.PI / 4) ? "\u221a2/2" :
                                                                        UMath.equal(value, 2 * Math.PI / 3) ? "\u221a3/2" :
                                                                                UMath.equal(value, Math.PI) ? "0" :
                                                                                        UMath.equal(value, 7 * Math.PI / 6) ? "-1/2" :
                                                                                                UMath.equal(value, 5 * Math.PI / 4) ? "-\u221a2/2" :
                                                                                                        UMath.equal(value, 4 * Math.PI / 3) ? "-\u221a3/2" :
                                                                                                                UMath.equal(value, 3 * Math.PI / 2) ? "-1" :
                                                                                                                        UMath.equal(value, 11 * Math.PI / 6) ? "-1/2" :
                                                                                                                                UMath.equal(value, 7 * Math.PI / 4) ? "-\u221a2/2" :
                                                                                                                                        UMath.equal(value, 5 * Math.PI / 3) ? "-\u221a3/2" :
                                                                                                                                                UMath.format(Math.sin(value), precision, false);

    }

    /**
     * Exact cosine values at the same angles as evalSin, plus 2π; anything else is formatted to
     * precision digits.
     */
    private String evalCos(double value) {
        return
                UMath.equal(value, 0) ? "1" :
                        UMath.equal(value, Math.PI / 6) ? "\u221a3/2" :
                                UMath.equal(value, Math.PI / 4) ? "\u221a2/2" :
                                        UMath.equal(value, Math.PI / 3) ? "1/2" :
                                                UMath.equal(value, Math.PI / 2) ? "0" :
                                                        UMath.equal(value, 5 * Math.PI / 6) ? "-\u221a3/2" :
                                                                UMath.equal(value, 3 * Math.PI / 4) ? "-\u221a2/2" :
                                                                        UMath.equal(value, 2 * Math.PI / 3) ? "-1/2" :
                                                                                UMath.equal(value, Math.PI / 2) ? "0" :
                                                                                        UMath.equal(value, Math.PI) ? "-1" :
                                                                                                UMath.equal(value, 7 * Math.PI / 6) ? "-\u221a3/2" :
                                                                                                        UMath.equal(value, 5 * Math.PI / 4) ? "-\u221a2/2" :
                                                                                                                UMath.equal(value, 4 * Math.PI / 3) ? "-1/2" :
                                                                                                                        UMath.equal(value, 3 * Math.PI / 2) ? "0" :
                                                                                                                                UMath.equal(value, 2 * Math.PI) ? "1" :
                                                                                                                                        UMath.equal(value, 11 * Math.PI / 6) ? "\u221a3/2" :
                                                                                                                                                UMath.equal(value, 7 * Math.PI / 4) ? "\u221a2/2" :
                                                                                                                                                        UMath.equal(value, 5 * Math.PI / 3) ? "1/2" :
                                                                                                                                                                UMath.format(Math.cos(value), precision, false);

    }

    /**
     * Same lookup for tangent; π/2 and 3π/2 give the signed infinity text.
     */
    private String evalTan(double value) {
        return
                UMath.equal(value, 0) ? "0" :
                        UMath.equal(value, Math.PI / 6) ? "\u221a3/3" :
                                UMath.equal(value, Math.PI / 4) ? "1" :
                                        UMath.equal(value, Math.PI / 3) ? "\u221a3" :
                                                UMath.equal(value, Math.PI / 2) ? "\u221e" :
                                                        UMath.equal(value, 5 * Math.PI / 6) ? "-\u221a3/3" :
                                                                UMath.equal(value, 3 * Math.PI / 4) ? "-1" :
                                                                        UMath.equal(value, 2 * Math.PI / 3) ? "-\u221a3" :
                                                                                UMath.equal(value, Math.PI) ? "0" :
                                                                                        UMath.equal(value, 7 * Math.PI / 6) ? "\u221a3/3" :
                                                                                                UMath.equal(value, 5 * Math.PI / 4) ? "1" :
                                                                                                        UMath.equal(value, 4 * Math.PI / 3) ? "\u221a3" :
                                                                                                                UMath.equal(value, 3 * Math.PI / 2) ? "-\u221e" :
                                                                                                                        UMath.equal(value, 11 * Math.PI / 6) ? "-\u221a3/3" :
                                                                                                                                UMath.equal(value, 7 * Math.PI / 4) ? "-1" :
                                                                                                                                        UMath.equal(value, 5 * Math.PI / 3) ? "-\u221a3" :
                                                                                                                                                UMath.format(Math.tan(value), precision, false);

    }

    /**
     * Same lookup for cotangent; 0 and π give signed infinity text, and any other angle with a
     * near-zero tangent gives ∞.
     */
    private String evalCot(double value) {
        return
                UMath.equal(value, 0) ? "\u221e" :
                        UMath.equal(value, Math.PI / 6) ? "\u221a3" :
                                UMath.equal(value, Math.PI / 4) ? "1" :
                                        UMath.equal(value, Math.PI / 3) ? "\u221a3/3" :
                                                UMath.equal(value, Math.PI / 2) ? "0" :
                                                        UMath.equal(value, 5 * Math.PI / 6) ? "-\u221a3" :
                                                                UMath.equal(value, 3 * Math.PI / 4) ? "-1" :
                                                                        UMath.equal(value, 2 * Math.PI / 3) ? "-\u221a3/3" :
                                                                                UMath.equal(value, Math.PI) ? "-\u221e" :
                                                                                        UMath.equal(value, 7 * Math.PI / 6) ? "\u221a3" :
                                                                                                UMath.equal(value, 5 * Math.PI / 4) ? "1" :
                                                                                                        UMath.equal(value, 4 * Math.PI / 3) ? "\u221a3/3" :
                                                                                                                UMath.equal(value, 3 * Math.PI / 2) ? "0" :
                                                                                                                        UMath.equal(value, 11 * Math.PI / 6) ? "-\u221a3" :
                                                                                                                                UMath.equal(value, 7 * Math.PI / 4) ? "-1" :
                                                                                                                                        UMath.equal(value, 5 * Math.PI / 3) ? "-\u221a3/3" :
                                                                                                                                                UMath.zero(Math.tan(value)) ? "\u221e" :
                                                                                                                                                        UMath.format(1 / Math.tan(value), precision, false);

    }

    /**
     * One step for asin, acos, atan and acot: children first, then numeric arguments go to the
     * exact tables (asin and acos outside [-1, 1] become undefined), negative arguments use
     * symmetry, and an argument whose only free name is i, other than a sum, is replaced by the
     * fixed text pattern with the argument put in each slot. Numbers without a table entry are
     * left unchanged.
     */
    private void evalArcTrigo(Node model) {
        if (evolve(model))
            return;

        final Node base = model.first();

        if (model.isAsin()) {
            if (base.isNumeric()) {
                double f = evalf(base);
                if ((f < -1 || f > 1))
                    model.setValue("undefined");
                else
                    assign(model, evalAsin(f));
            } else {
                if (base.isNeg()) {
                    assign(model, "-asin(%s)", Node.newNeg(base));
                } else if (hasImagine(base) && !base.isAdd()) {
                    Node e = base;
                    assign(model, "(%s) + (%s)3/6 +3(%s)5/40 + 5(%s)7/112 + 35(%s)9/1152", e, e, e, e, e);
                }
            }
        } else if (model.isAcos()) {
            if (base.isNumeric()) {
                double f = evalf(base);
                if ((f < -1 || f > 1))
                    model.setValue("undefined");

                else
                    assign(model, evalAcos(f));
            } else {
                if (base.isNeg()) {
                    // acos(-x) = π - acos(x) and acot(-x) = π - acot(x), while asin and atan are
                    // treated as odd.
                    assign(model, "\u03c0-acos(%s)", Node.newNeg(base));
                } else if (hasImagine(base) && !base.isAdd()) {
                    Node e = base;
                    assign(model, "\u03c0/2 - (%s) - (%s)3/6 - 3(%s)5/40 - 5(%s)7/112", e, e, e, e, e);
                }
            }
        } else if (model.isAtan()) {
            // atan of ±∞ gives ±π/2 and acot of ±∞ gives 0 or π, before any numeric evaluation.
            if (model.first().isInf()) {
                assign(model, "\u03c0/2");
            } else if (model.first().isInfNeg()) {
                assign(model, "-\u03c0/2");
            } else if (base.isNumeric()) {
                double f = evalf(base);
                assign(model, evalAtan(f));
            } else {
                if (base.isNeg()) {
                    assign(model, "-atan(%s)", Node.newNeg(base));
                } else if (hasImagine(base) && !base.isAdd()) {
                    Node e = base;
                    assign(model, "(%s) - (%s)3/3 + (%s)5/5 - (%s)7/7", e, e, e, e, e);
                }
            }
        } else if (model.isAcot()) {
            if (model.first().isInf()) {
                assign(model, "0");
            } else if (model.first().isInfNeg()) {
                assign(model, "\u03c0");
            } else if (base.isNumeric()) {
                double f = evalf(base);
                assign(model, evalAcot(f));
            } else {
                if (base.isNeg()) {
                    assign(model, "\u03c0-acot(%s)", Node.newNeg(base));
                } else if (hasImagine(base) && !base.isAdd()) {
                    Node e = base;
                    assign(model, "\u03c0/2 - (%s) + (%s)3/3 - (%s)5/5 + (%s)7/7 - (%s)9/9", e, e, e, e, e);
                }
            }
        }
    }

    /**
     * Exact angles for the standard sine values; no match returns null, which assign ignores.
     */
    private String evalAsin(double value) {
        return
                UMath.equal(value, 0) ? "0" :
                        UMath.equal(value, 0.5) ? "\u03c0/6" :
                                UMath.equal(value, Math.sqrt(2) / 2) ? "\u03c0/4" :
                                        UMath.equal(value, Math.sqrt(3) / 2) ? "\u03c0/3" :
                                                UMath.equal(value, 1) ? "\u03c0/2" :
                                                        UMath.equal(value, -0.5) ? "-\u03c0/6" :
                                                                UMath.equal(value, -Math.sqrt(2) / 2) ? "-\u03c0/4" :
                                                                        UMath.equal(value, -Math.sqrt(3) / 2) ? "-\u03c0/3" :
                                                                                UMath.equal(value, -1) ? "-\u03c0/2" :
                                                                                        null;
    }

    /**
     * Exact angles for cosine values, all in [0, π].
     */
    private String evalAcos(double value) {
        return
                UMath.equal(value, 0) ? "\u03c0/2" :
                        UMath.equal(value, 0.5) ? "\u03c0/3" :
                                UMath.equal(value, Math.sqrt(2) / 2) ? "\u03c0/4" :
                                        UMath.equal(value, Math.sqrt(3) / 2) ? "\u03c0/6" :
                                                UMath.equal(value, 1) ? "0" :
                                                        UMath.equal(value, -0.5) ? "2\u03c0/3" :
                                                                UMath.equal(value, -Math.sqrt(2) / 2) ? "3\u03c0/4" :
                                                                        UMath.equal(value, -Math.sqrt(3) / 2) ? "5\u03c0/6" :
                                                                                UMath.equal(value, -1) ? "\u03c0" :
                                                                                        null;
    }

    /**
     * Exact angles for tangent values, with UMath.inf and UMath.infNeg giving ±π/2.
     */
    private String evalAtan(double value) {
        return
                UMath.equal(value, 0) ? "0" :
                        UMath.equal(value, Math.sqrt(3) / 3) ? "\u03c0/6" :
                                UMath.equal(value, 1) ? "\u03c0/4" :
                                        UMath.equal(value, Math.sqrt(3)) ? "\u03c0/3" :
                                                UMath.inf(value) ? "\u03c0/2" :
                                                        UMath.equal(value, -Math.sqrt(3) / 3) ? "-\u03c0/6" :
                                                                UMath.equal(value, -1) ? "-\u03c0/4" :
                                                                        UMath.equal(value, -Math.sqrt(3)) ? "-\u03c0/3" :
                                                                                UMath.infNeg(value) ? "-\u03c0/2" :
                                                                                        null;
    }

    /**
     * Exact angles for cotangent values; negative inputs give negative angles, e.g. -1 gives -π/4,
     * matching evalf's atan(1/x).
     */
    private String evalAcot(double value) {
        return
                UMath.zero(value) ? "\u03c0/2" :
                        UMath.equal(value, Math.sqrt(3) / 3) ? "\u03c0/3" :
                                UMath.equal(value, 1) ? "\u03c0/4" :
                                        UMath.equal(value, Math.sqrt(3)) ? "\u03c0/6" :
                                                UMath.inf(value) ? "0" :
                                                        UMath.equal(value, -Math.sqrt(3) / 3) ? "-\u03c0/3" :
                                                                UMath.equal(value, -1) ? "-\u03c0/4" :
                                                                        UMath.equal(value, -Math.sqrt(3)) ? "-\u03c0/6" :
                                                                                UMath.infNeg(value) ? "\u03c0" :
                                                                                        null;
    }

    /**
     * One step for sinh, cosh, tanh and coth: numeric arguments are evaluated and formatted to
     * precision digits; negatives use odd symmetry or, for cosh, even symmetry; i and k*i become
     * circular functions, e.g. sinh(k*i) = i sin(k); sums under tanh and coth become ratios;
     * remaining i-only arguments of sinh and cosh get the fixed text pattern.
     */
    private void evalHyperbolic(Node model) {
        if (evolve(model))
            return;

        final Node base = model.first();

        if (model.isSinh()) {
            if (base.isNumeric()) {
                double f = evalf(base);
                assign(model, UMath.format(Math.sinh(f), precision, false));
            } else {
                if (base.isNeg()) {
                    assign(model, "-sinh(%s)", Node.newNeg(base));
                } else if (base.isImagine()) {
                    assign(model, "isin(1)");
                }
                else if(base.isMul() && base.size() == 2 && base.second().isImagine()) {
                    assign(model, "isin(%s)", base.first());
                    return;
                }
                else if (hasImagine(base) && !base.isAdd()) {
                    Node e = base;
                    assign(model, "(%s) + (%s)3/6 + (%s)5/120 + (%s)7/5040 + (%s)9/362880", e, e, e, e, e);
                }
            }
        } else if (model.isCosh()) {
            if (base.isNumeric()) {
                double f = evalf(base);
                assign(model, UMath.format(Math.cosh(f), precision, false));
            } else {
                if (base.isNeg()) {
                    assign(model, "cosh(%s)", Node.newNeg(base));
                } else if (base.isImagine()) {
                    assign(model, "cos(1)");
                }
                else if(base.isMul() && base.size() == 2 && base.second().isImagine()) {
                    assign(model, "cos(%s)", base.first());
                    return;
                }
                else if (hasImagine(base) && !base.isAdd()) {
                    Node e = base;
                    assign(model, "1 + (%s)2/2 + (%s)4/24 + (%s)6/720 + (%s)8/40320", e, e, e, e, e);
                }
            }
        } else if (model.isTanh()) {
            if (base.isNumeric()) {
                double f = evalf(base);
                assign(model, UMath.format(Math.tanh(f), precision, false));
            } else {
                if (base.isNeg()) {
                    assign(model, "-tanh(%s)", Node.newNeg(base));
                } else if (base.isImagine()) {
                    assign(model, "itan(1)");
                }
                else if (base.isAdd()) {
                    assign(model, "sinh(%s)/cosh(%s)", base, base);
                }
                else if(base.isMul() && base.size() == 2 && base.second().isImagine()) {
                    assign(model, "itan(%s)", base.first());
                    return;
                }
            }
        } else if (model.isCoth()) {
            if (base.isNumeric()) {
                double f = evalf(base);
                double tan = Math.tanh(f);
                // A near-zero tanh gives ∞ instead of a division by zero.
                assign(model, UMath.zero(tan) ? "\u221e" : UMath.format(1 / tan, precision, false));
            } else {
                if (base.isNeg()) {
                    assign(model, "-coth(%s)", Node.newNeg(base));
                    return;
                } else if (base.isImagine()) {
                    assign(model, "-icot(1)");
                }
                else if (base.isAdd()) {
                    assign(model, "cosh(%s)/sinh(%s)", base, base);
                }
                else if(base.isMul() && base.size() == 2 && base.second().isImagine()) {
                    assign(model, "-icot(%s)", base.first());
                    return;
                }
            }
        }
    }

    /**
     * Free names of main in sorted order, without a circular-name check.
     */
    public String[] getFunctionArgs(Node main, boolean forPlot) throws Exception {
        return getFunctionArgs(main, forPlot, null);
    }

    /**
     * Collects the free names of main in sorted order. With forPlot, references to user functions
     * are replaced by their own free names; without it, the function name itself is listed.
     * myName, when given, makes any node with that name throw as a circular definition.
     */
    public String[] getFunctionArgs(Node main, boolean forPlot, String myName) throws Exception {
        ArrayList<String> arg = new ArrayList<String>();

        // One-element array so the count is shared by every recursive call.
        int[] sum = new int[1];
        getArgs(main, arg, forPlot, sum, myName);
        Collections.sort(arg);
        String[] data = new String[arg.size()];
        return arg.toArray(data);
    }

    private void getArgs(Node main, ArrayList<String> arg, boolean forPlot, int[] sum, String myName) throws Exception {
        // Counts visited nodes, not depth, so any tree with more than 100 nodes, as well as a
        // self-referencing definition, throws.
        if (++sum[0] > 100) {
            throw new Exception("Stack Overflow");
        }

        String body = main.name;
        Node[] children = main.nodes;

        if (body.equals(myName)) {
            throw new Exception("argument has function name (circular definition)");
        }

        if (main.isEqual()) {
            // In an equation the left side is scanned unless isFunction holds for it; the right
            // side is always scanned.
            if (!children[0].isFunction()) {
                getArgs(children[0], arg, forPlot, sum, myName);
            }
            getArgs(children[1], arg, forPlot, sum, myName);
        } else if (main.isAdd() || main.isMul() || main.isDiv() || body.equals("..")) {
            for (Node child : children) {
                getArgs(child, arg, forPlot, sum, myName);
            }
        } else if (main.isPow()) {
            getArgs(children[0], arg, forPlot, sum, myName);
            getArgs(children[1], arg, forPlot, sum, myName);
        } else if (Knowledge.isFunction(body)) {
            // For a known function only the first argument is scanned.
            getArgs(children[0], arg, forPlot, sum, myName);
        } else {
            try {
                // Leaves: user functions follow forPlot, mVariable names are ignored, mDouble
                // names are listed except π and e and except for plots, numbers are skipped
                // because parseDouble succeeds, and any other name is listed when parseDouble
                // throws into the catch below.
                if (mFunction.containsKey(body)) {
                    Node function = mFunction.get(body);
                    if (forPlot) {
                        getArgs(function, arg, forPlot, sum, myName);
                    } else if (!arg.contains(body)) {
                        arg.add(body);
                    }
                } else if (mVariable.containsKey(body)) {
                    // do nothing
                } else if (mDouble.containsKey(body)) {
                    if (!forPlot && !arg.contains(body) && !body.equals("\u03c0") && !body.equals("e"))
                        arg.add(body);
                } else {
                    // throws for names that are not numbers
                    Double.parseDouble(body);
                }


            } catch (Exception ex) {
                if (!arg.contains(body))
                    arg.add(body);
            }
        }
    }

    /**
     * Symbolic derivative of model with respect to variable, built with Node factories and mostly
     * left unsimplified. User-function names and equations are expanded first, then sum, product,
     * quotient, power, root, exp, circular, inverse, hyperbolic and logarithm rules apply with the
     * chain rule through deriv of the inner argument. Numeric nodes give 0, and a leaf gives 1
     * only when its name is the variable.
     */
    public Node deriv(Node model, Node variable) {
        if (mFunction.containsKey(model.name)) {
            return deriv(mFunction.get(model.name), variable);
        }

        if (model.isEqual()) {
            return deriv(model.second(), variable);
        }

        // Zero derivatives are dropped; if all vanish the result is 0.
        if (model.isAdd()) {
            ArrayList<Node> diffs = new ArrayList<>();
            for (int index = 0; index < model.nodes.length; index++) {
                Node diff = deriv(model.nodes[index], variable);
                if (!diff.isZero()) {
                    diffs.add(diff);
                }
            }

            return diffs.size() > 0 ? Node.newAdd(diffs) : Node.newZero();
        }

        if (model.isMul()) {
            ArrayList<Node> constVal = new ArrayList<>();
            ArrayList<Node> symbols = new ArrayList<>();
            for (Node e : model.nodes) {
                try {
                    ArrayList<String> argsList = new ArrayList<>();
                    // Dependence is tested with forPlot on, so a user function whose definition
                    // uses the variable counts as dependent; a failing scan treats the factor as
                    // constant.
                    String[] args = getFunctionArgs(e, true);
                    for (String arg : args) {
                        argsList.add(arg);
                    }
                    if (argsList.contains(variable.name)) {
                        symbols.add(e);
                    } else {
                        constVal.add(e);
                    }

                } catch (Exception ex) {
                    constVal.add(e);
                }
            }

            if (symbols.size() == 0) {
                return Node.newZero();
            }


            // One dependent factor: constants times its derivative. More: product rule on the
            // first factor u and the product v of the rest, u'v + uv', which recurses into v.
            if (symbols.size() == 1) {
                constVal.add(deriv(symbols.get(0), variable));
            } else {
                Node u = symbols.get(0);
                Node v = Node.newMul(symbols.subList(1, symbols.size()));
                Node U = deriv(u, variable);
                Node V = deriv(v, variable);
                constVal.add(Node.newAdd(Node.newMul(U, v), Node.newMul(u, V)));
            }
            return Node.newMul(constVal);
        }

        if (model.isDiv()) {
            Node u = model.first();
            Node v = model.second();

            try {
                ArrayList<String> argsList = new ArrayList<>();
                // Here the scan runs with forPlot off, so a user function name in the denominator
                // counts only under its own name.
                String[] args = getFunctionArgs(v, false);
                for(String arg : args) {
                    argsList.add(arg);
                }
                if (argsList.contains(variable.name)) {
                    Node U = deriv(u, variable);
                    Node V = deriv(v, variable);
                    // Quotient rule (u'v - uv')/v², skipping zero parts; e.g. for 1/x, u' is 0, so
                    // the numerator is the product of the negative sign node, 1 and 1, over x^2. A
                    // denominator free of the variable gives u'/v, or 0.
                    Node a = U.isZero() ? Node.newZero() : newMul(U,v);
                    Node b = V.isZero() ? Node.newZero() :newMul(Node.newNeg(), u, V);
                    if(a.isZero() && b.isZero()) {
                        return Node.newZero();
                    } else {
                        Node ab = a.isZero() ? b : Node.newAdd(a, b);

                        Node bot = Node.newPow(v, new Node(2.0));
                        return Node.newDiv(ab, bot);
                    }
                } else {
                    Node U = deriv(u, variable);
                    return U.isZero() ? Node.newZero() : Node.newDiv(U, v);
                }
            }catch (Exception e) {
                // Same quotient rule when the scan throws, with factors in the given order instead
                // of sortOrder's.
                Node U = deriv(u, variable);
                Node V = deriv(v, variable);
                Node a = U.isZero() ? Node.newZero() : Node.newMul(U,v);
                Node b = V.isZero() ? Node.newZero() :Node.newMul(new Node(-1.0), u, V);
                if(a.isZero() && b.isZero()) {
                    return  Node.newZero();
                } else {
                    Node ab = a.isZero() ? b : Node.newAdd(a, b);

                    Node bot = Node.newPow(v, new Node(2.0));
                    return Node.newDiv(ab, bot);
                }
            }

        }

        if (model.isPow()) {
            Node base = model.first();
            Node expo = model.second();

            ArrayList<Node> exponConstant = new ArrayList<>();
            ArrayList<Node> exponVariables = new ArrayList<>();
            separateConstantAndVariable(expo, variable.name, exponConstant, exponVariables);

            // Variable in the exponent: d(b^g) = b^g * d(g*ln(b)).
            if (exponVariables.size() > 0) {
                return Node.newMul(model,
                        deriv(Node.newMul(expo, Node.newLn(base)),
                                variable));
            } else if (Knowledge.isFunction(base.name)) {
                // Base is a named function, e.g. sin(x)^3: the exponent less one is simplified,
                // and the result is expo times the rebuilt function raised to it times the
                // derivative of the base.
                Node remain = Node.newAdd(expo, Node.newNeg());
                Node left = null;
                simplify(remain);
                if (remain.getf() == 1) {
                    left = (new Node(base.name, base.first()));
                } else {
                    left = (new Node(base.name, base.first(), remain));
                }
                return Node.newMul(expo,
                        Node.newPow(left, remain),
                        deriv(base, variable));
            } else {
                // Otherwise the base is split into constant and dependent factors: with no
                // dependent factor the result is 0; else constants^expo times expo*v^(expo-1)*v',
                // e.g. (3*x)^2 gives 3^2 times 2*x^1*1 once the exponent is simplified.
                ArrayList<Node> baseConstant = new ArrayList<>();
                ArrayList<Node> baseVariables = new ArrayList<>();
                separateConstantAndVariable(base, variable.name, baseConstant, baseVariables);

                if (baseVariables.size() < 1) {
                    return Node.newZero();
                } else {
                    ArrayList<Node> mul = new ArrayList<>();
                    if (baseConstant.size() > 0) {
                        mul.add(Node.newPow(Node.newMul(baseConstant), expo));
                    }
                    if (baseVariables.size() > 0) {
                        Node next = Node.newMul(baseVariables);
                        Node remain = Node.newAdd(expo, Node.newNeg());
                        simplify(remain);
                        mul.add(Node.newMul(expo,
                                Node.newPow(next, remain),
                                deriv(next, variable)));
                    }

                    return Node.newMul(mul);
                }
            }
        }

        if (model.isRoot()) {
            Node base = model.first();

            // Degree 2 for √ and 3, 4 or the parsed name suffix for the other roots; d(root_n(u))
            // = u'/(n*root_n(u^(n-1))), e.g. √x gives 1/(2*√(x^1)).
            int root = 2;
            if (model.isCbrt()) {
                root = 3;
            } else if (model.isQdrt()) {
                root = 4;
            } else if (model.isGenericRoot()) {
                root = Integer.parseInt(model.name.substring(4));
            }

            return Node.newDiv(deriv(base, variable), Node.newMul(
                    new Node(root),
                    new Node(model.name, Node.newPow(base, root - 1))
            ));
        }

        if (model.isExp()) {
            Node expo = model.first();
            // d(exp(u)) = u'*exp(u).
            return Node.newMul(deriv(expo, variable), model);
        }

        if (model.isTrigo()) {
            Node base = model.first();

            Node ux = deriv(base, variable);
            // sin gives u'cos(u) and cos gives -u'sin(u); tan and cot use Node.newInv over the
            // two-argument cosine and sine nodes, negated for cot.
            return model.isSin() ? Node.newMul(ux, Node.newCos(base)) :
                    model.isCos() ? Node.newMul(Node.newNeg(), ux, Node.newSin(base)) :
                            model.isTan() ? Node.newMul(ux, Node.newInv(Node.newCos(base, 2))) :

                                    Node.newMul(Node.newNeg(),
                                            ux,
                                            Node.newInv(Node.newSin(base, 2)));
        }

        if (model.isArcTrigo()) {
            Node base = model.first();

            Node dudx = deriv(base, variable);
            // asin gives u'/√(1-u²), acos its negation, atan u'/(u²+1) and acot its negation.
            return model.isAsin() ? Node.newDiv(dudx, Node.newSqrt(Node.newAdd(Node.newOne(), Node.newNeg(Node.newPow(base, 2))))) :
                    model.isAcos() ? Node.newNeg(Node.newDiv(
                            dudx, Node.newSqrt(Node.newAdd(Node.newOne(), Node.newNeg(Node.newPow(base, 2)))))) :
                            model.isAtan() ? Node.newDiv(dudx, Node.newAdd(Node.newPow(base, 2), Node.newOne())) :
                                    Node.newNeg(Node.newDiv(dudx, Node.newAdd(Node.newPow(base, 2), Node.newOne())));
        }

        if (model.isHyperbolic()) {
            Node base = model.first();

            Node dudx = deriv(base, variable);
            // cosh gives u'sinh(u) and sinh gives u'cosh(u); tanh and coth use Node.newInv over
            // the two-argument cosh and sinh nodes, negated for coth.
            return model.isCosh() ? Node.newMul(dudx, Node.newSinh(base)) :
                    model.isSinh() ? Node.newMul(dudx, Node.newCosh(base)) :
                            model.isTanh() ? Node.newMul(dudx, Node.newInv(Node.newCosh(base, 2))) :

                                    Node.newMul(Node.newNeg(),
                                            dudx,
                                            Node.newInv(Node.newSinh(base, 2)));
        }

        if (model.isLog()) {
            Node base = model.first();

            // d(log u) = (1/ln 10)*(u'/u) with u'/u simplified once; ln gives u'/u unsimplified.
            Node dudx = deriv(base, variable);
            Node expression = Node.newDiv(dudx, base);
            simplify(expression);
            return Node.newMul(Node.newDiv(new Node("1"), Node.newLn(new Node("10"))), expression);
        }

        if (model.isLn()) {
            Node base = model.first();

            Node dudx = deriv(base, variable);
            return Node.newDiv(dudx, base);
        }

        if (model.isNumeric()) {
            return Node.newZero();
        }

        // A leaf other than the variable, including any unknown name, gives 0.
        return new Node(model.name.equals(variable.name) ? "1" : "0");
    }


    /**
     * Sorts arg into factors that depend on the variable and factors that do not. A leaf goes by
     * its free names, a product is split factor by factor, and any other compound counts as
     * dependent as a whole. The scan runs with forPlot off, so user-function names count only
     * under their own names; a failing scan counts as constant.
     */
    private void separateConstantAndVariable(Node arg, String variable, ArrayList<Node> constant, ArrayList<Node> symbol) {
        if (arg.nodes == null) {
            try {
                ArrayList<String> argsList = new ArrayList<>();
                String[] args = getFunctionArgs(arg, false);
                for (String arg1 : args) {
                    argsList.add(arg1);
                }
                if (argsList.contains(variable)) {
                    symbol.add(arg);
                } else {
                    constant.add(arg);
                }

            } catch (Exception ex) {
                constant.add(arg);
            }
        } else if (arg.isMul()) {
            for (Node e : arg.nodes) {
                try {
                    ArrayList<String> argsList = new ArrayList<>();
                    String[] args = getFunctionArgs(e, false);
                    for (String arg1 : args) {
                        argsList.add(arg1);
                    }
                    if (argsList.contains(variable)) {
                        symbol.add(e);
                    } else {
                        constant.add(e);
                    }

                } catch (Exception ex) {
                    constant.add(e);
                }
            }
        } else {
            symbol.add(arg);
        }
    }


    /**
     * Replaces exact forms with decimal numbers in place while keeping symbols: numeric subtrees
     * are evaluated, sums and products have their numeric parts folded into one number, and
     * fractions with a numeric denominator are divided through. Single values are left alone.
     */
    public void approximate(Node main) {
        if(main.isValue()) return;

        if (main.isNumeric()) {
            main.setf(evalf(main));

        } else if (main.isAdd()) {
            ArrayList<Node> numbers = new ArrayList<>();
            ArrayList<Node> symbols = new ArrayList<>();
            separateNumberAndSymbol(main, numbers, symbols);

            double num = 0;
            if (numbers.size() > 0) {
                num = evalf(Node.newAdd(numbers));
            }

            Node number = new Node(num);
            Node symbol = Node.newAdd(symbols);
            // Numbers are folded into one term placed after the symbols, e.g. x + 2 + 3 gives x +
            // 5, or before them when i is the only free name; with no numbers that term is 0.
            main.copy(hasImagine(symbol) ? Node.newAdd(number, symbol) : Node.newAdd(symbol, number));

        } else if (main.isMul()) {
            Node first = main.first();
            // A leading -1 negates the approximated rest: a number directly, a sum term by term,
            // and a product through its first factor.
            if (first.getf() == -1) {
                Node right = main.second();
                approximate(right);

                if (right.isNumber()) {
                    main.setf(-right.getf());
                } else if (right.isAdd()) {
                    for (int index = 0; index < right.size(); index++) {
                        right.nodes[index] = Node.newNeg(right.nodes[index]);
                    }
                    main.copy(right);
                } else if (right.isMul()) {
                    right.nodes[0] = Node.newNeg(right.nodes[0]);
                    main.copy(right);
                }

            } else {
                // The numeric factors are multiplied into one leading coefficient, e.g. 2*3*x
                // gives 6*x.
                ArrayList<Node> numbers = new ArrayList<>();
                ArrayList<Node> symbols = new ArrayList<>();
                separateNumberAndSymbol(main, numbers, symbols);

                double num = 1;
                if (numbers.size() > 0) {
                    num = evalf(Node.newMul(numbers));
                }

                main.copy(Node.newMul(new Node(num), Node.newMul(symbols)));
            }

        } else if (main.isDiv()) {
            // Fractions, and the fraction inside a negated fraction, go through approxDiv.
            approxDiv(main);

        } else if (main.isDivNeg()) {
            approxDiv(main.second());
            approximate(main);
        }
    }

    /**
     * Splits main's children into numeric and symbolic lists, emptying both first. Non-numeric
     * children are approximated in place before being listed, so callers see their symbolic parts
     * already rewritten; a leaf goes by isNumber.
     */
    private void separateNumberAndSymbol(Node main, ArrayList<Node> numbers, ArrayList<Node> symbols) {
        numbers.clear();
        symbols.clear();

        if (main.nodes == null) {
            if (main.isNumber()) {
                numbers.add(main);
            } else {
                symbols.add(main);
            }
        } else {
            // recursion
            for (Node c : main.nodes) {
                if (c.isNumeric()) {
                    numbers.add(c);
                } else {
                    approximate(c);
                    symbols.add(c);
                }
            }
        }
    }

    /**
     * Works only when the denominator is numeric; otherwise the fraction stays as it is. Numeric
     * over numeric gives the quotient, i/b gives (1/b)*i, a sum divides its numeric part and keeps
     * the symbolic part over the denominator, and a product divides its numeric coefficient, e.g.
     * (x+4)/2 gives 2 + x/2 and (6*x)/3 gives 2*x.
     */
    private void approxDiv(Node main) {
        Node mTop = main.first();
        Node mBottom = main.second();

        if (mBottom.isNumeric()) {
            double bottom = evalf(mBottom);
            if (mTop.isNumeric()) {
                double top = evalf(mTop);
                main.setf(top / bottom);

            } else if (mTop.isImagine()) {
                main.copy(Node.newMul(new Node((1 / bottom)), Node.newImagine()));

            } else if (mTop.isAdd()) {
                ArrayList<Node> numbers = new ArrayList<>();
                ArrayList<Node> symbols = new ArrayList<>();
                separateNumberAndSymbol(mTop, numbers, symbols);

                Node sym = Node.newAdd(symbols);
                sym = Node.newDiv(evals(sym).last(), mBottom);
                // A product numerator in the symbolic part is divided through again.
                if (sym.first().isMul()) {
                    approxDiv(sym);
                }

                double num = 0;
                if (numbers.size() > 0) {
                    num = evalf(Node.newAdd(numbers));
                }

                main.copy(Node.newAdd(new Node(num / bottom), sym));

            } else if (mTop.isMul()) {
                ArrayList<Node> numbers = new ArrayList<>();
                ArrayList<Node> symbols = new ArrayList<>();
                separateNumberAndSymbol(mTop, numbers, symbols);

                double num = 1;
                if (numbers.size() > 0) {
                    num = evalf(Node.newMul(numbers));
                }

                main.copy(Node.newMul(new Node(num / bottom), Node.newMul(symbols)));
            }
        }
    }

    /**
     * A left Riemann sum with 500 steps. The step size is h = (to-from)/500, e.g. from 0 to 1
     * gives h = 0.002. The variable is written into mDouble as a constant while it runs and
     * removed after the call. The cache is cleared every step so function values are recomputed.
     */
    public double integralf(Node y, Node x, double from, double to) {
        double h = (to - from) / 500;
        double area = 0;

        Log.i("integral %s  %s", y, x);

        for (int i = 0; i < 500; i++) {
            putFloat(x.name, from);
            beginEval();
            area += evalf(y);
            endEval();
            from += h;
        }
        // Removing the name also drops any value it had in mDouble before the call, e.g.
        // integrating over e removes the constant until initDouble runs again.
        mDouble.remove(x.name);
        return UMath.eval(area * h);
    }

    /**
     * Symbolic antiderivative of model with respect to variable, without a constant term; null
     * means no rule applied, and null from any part is passed up. Expressions free of the variable
     * integrate to model*variable.
     */
    public Node integral(Node model, Node variable) {
        if (model.isEqual()) {
            return integral(model.second(), variable);
        }

        if(!isFunctionOf(model, variable)) {
            return Node.newMul(model, variable);
        }

        // Term by term; any term without a rule makes the whole sum null.
        if (model.isAdd()) {
            ArrayList<Node> diffs = new ArrayList<>();
            for (int index = 0; index < model.nodes.length; index++) {
                Node diff = integral(model.nodes[index], variable);
                if(diff == null) return null;
                if (!diff.isZero()) {
                    diffs.add(diff);
                }
            }

            return diffs.size() > 0 ? Node.newAdd(diffs) : Node.newZero();
        }

        // Only one dependent factor is handled, as constants times its integral; two or more give
        // null.
        if (model.isMul()) {
            ArrayList<Node> constVal = new ArrayList<>();
            ArrayList<Node> symbols = new ArrayList<>();
            for (Node e : model.nodes) {
                try {
                    ArrayList<String> argsList = new ArrayList<>();
                    String[] args = getFunctionArgs(e, true);
                    for (String arg : args) {
                        argsList.add(arg);
                    }
                    if (argsList.contains(variable.name)) {
                        symbols.add(e);
                    } else {
                        constVal.add(e);
                    }

                } catch (Exception ex) {
                    constVal.add(e);
                }
            }

            if (symbols.size() == 0) {
                return Node.newMul(model, variable);
            }
            if (symbols.size() == 1) {
                Node diff = integral(symbols.get(0), variable);
                if(diff == null) return null;
                constVal.add(diff);
            } else {
                return null;
            }
            return Node.newMul(constVal);
        }

        // Constant factors from both sides form the coefficient. A denominator that still depends
        // on the variable is handled only when the numerator is constant and the denominator is
        // the variable itself, giving coefficient*ln(variable); a constant denominator gives
        // coefficient times the integral of u, over v.
        if (model.isDiv()) {
            Node u = model.first();
            Node v = model.second();

            ArrayList<Node> uConst = new ArrayList<>();
            ArrayList<Node> uSym = new ArrayList<>();
            ArrayList<Node> vConst = new ArrayList<>();
            ArrayList<Node> vSym = new ArrayList<>();
            separateConstantAndVariable(u, variable.name, uConst, uSym);
            separateConstantAndVariable(v, variable.name, vConst, vSym);

            Node coeffT = Node.newDiv(Node.newMul(uConst), Node.newMul(vConst));
            u = Node.newMul(uSym);
            v = Node.newMul(vSym);

            if(isFunctionOf(v, variable)) {
                if(isFunctionOf(u, variable)) {
                    // would need integration by parts
                    return null;
                }
                else {
                    return v.isVar() ? Node.newMul(coeffT, Node.newLn(variable)) : null;
                }
            }
            else {
                return Node.newMul(coeffT, Node.newDiv(integral(u, variable), v));
            }
        }

        if(model.isPow()) {
            Node base = model.first();
            Node expo = model.second();

            // constant exponent
            if(!isFunctionOf(expo, variable)) {
                // Power rule with a constant exponent: constant factors of the base stay raised to
                // the exponent and the dependent part goes to exponent+1. E.g. (3*x)^2 gives
                // 3^2*(x^3/3); a fractional new exponent such as 3/2 is written as
                // (2*coeff*x^(3/2))/3.
                if(base.isMul() || base.isVar()) {
                    ArrayList<Node> uConst = new ArrayList<>();
                    ArrayList<Node> uSym = new ArrayList<>();
                    separateConstantAndVariable(base, variable.name, uConst, uSym);
                    Node coeff = Node.newPow(Node.newMul(uConst), expo);

                    Node newExpo = evals(Node.newAdd(expo, Node.newOne())).last();
                    Node var = Node.newPow(Node.newMul(uSym), newExpo);
                    return newExpo.isDiv() ? Node.newDiv(Node.newMul(newExpo.second(), coeff, var), newExpo.first()) :
                            Node.newMul(coeff, Node.newDiv(var, newExpo)) ;
                } else if(base.isDiv() && !isFunctionOf(base.second(), variable)) {
                    // A fraction base with a constant denominator is split as the integral of
                    // top^n over bottom^n.
                    Node top = Node.newPow(base.first(), expo);
                    Node bottom = Node.newPow(base.second(), expo);
                    return Node.newDiv(integral(top, variable), bottom);
                } else if(base.isAdd()) {
                    // A sum with a constant derivative is integrated by substitution, e.g.
                    // (2*x+1)^3 gives ((2*x+1)^4/4) divided by the derivative node of 2*x+1.
                    Node derivBase = deriv(base, variable);
                    if(!isFunctionOf(derivBase, variable)) {
                        Node newExpo = evals(Node.newAdd(expo, Node.newOne())).last();
                        Node uExpo = Node.newPow(base, newExpo);
                        return Node.newDiv(Node.newDiv(uExpo, newExpo), derivBase);
                    } else if(expo.name.equals("2") && base.size() == 2) {
                        // (u+v)^2 = u^2 + 2uv + v^2
                        Node u = base.first();
                        // Other two-term sums squared or cubed are expanded by the binomial
                        // formulas in the comments, simplified, then integrated term by term.
                        Node v = base.second();
                        Node newBase = Node.newAdd(Node.newPow(u, 2), Node.newMul(new Node(2.0), u, v), Node.newPow(v, 2));
                        newBase = evals(newBase).last();
                        return integral(newBase, variable);
                    } else if(expo.name.equals("3") && base.size() == 2) {
                        // (u+v)^3 = u^3 + 3*u^2*v + 3*u*v^2 + v^3
                        Node u = base.first();
                        Node v = base.second();
                        Node newBase = Node.newAdd(
                                Node.newPow(u, 3),
                                Node.newMul(new Node(3.0), Node.newPow(u, 2), v),
                                Node.newMul(new Node(3.0), u, Node.newPow(v, 2)),
                                Node.newPow(v, 3)
                        );
                        newBase = evals(newBase).last();
                        return integral(newBase, variable);
                    } else
                        return null;
                } else
                    return null;
            } else {
                // constant base, variable exponent
                if(!isFunctionOf(base, variable) && isFunctionOf(expo, variable)) {
                    // Constant base with an exponent g whose derivative g' is constant: the
                    // integral of b^g is b^g / ln(b^g'), e.g. 2^x gives 2^x/ln(2^1).
                    Node derivEx = deriv(expo, variable);
                    if(!isFunctionOf(derivEx, variable)) {
                        return Node.newDiv(model, Node.newLn(Node.newPow(base, derivEx)));
                    }
                }
                return null;
            }

        }

        if(model.isRoot()) {
            Node base = model.first();

            int root = 2;
            if (model.isCbrt()) {
                root = 3;
            } else if (model.isQdrt()) {
                root = 4;
            } else if (model.isGenericRoot()) {
                root = Integer.parseInt(model.name.substring(4));
            }
            // A root is integrated as the power 1/n of its radicand, with n found as in deriv.
            return integral(Node.newPow(base, Node.newDiv(1.0, root)), variable);
        }

        if(model.isExp()) {
            Node base = model.first();
            Node derivBase = deriv(base, variable);

            // exp(u) with constant u' gives exp(u)/u'; any other argument gives null.
            return !isFunctionOf(derivBase, variable) ? Node.newDiv(model, derivBase) : null;
        }

        if(model.isTrigo()) {
            Node base = model.first();
            Node derivBase = deriv(base, variable);

            // With constant u': sin gives -cos(u)/u', cos gives sin(u)/u', tan gives
            // -ln(cos(u))/u' and cot gives ln(sin(u))/u'.
            return !isFunctionOf(derivBase, variable) ?
                    model.isSin() ? Node.newNeg(Node.newDiv(Node.newCos(base), derivBase)):
                            model.isCos() ? Node.newDiv(Node.newSin(base), derivBase):
                                    model.isTan() ? Node.newNeg(Node.newDiv(Node.newLn(Node.newCos(base)), derivBase)):
                                            Node.newDiv(Node.newLn(Node.newSin(base)), derivBase)
                    : null;
        }

        if(model.isArcTrigo()) {
            Node base = model.first();
            Node derivBase = deriv(base, variable);

            // Integration by parts with constant u': asin gives x*asin(u) + √(1-u²)/u', acos
            // subtracts that root, atan gives x*atan(u) - ln(1+u²)/(2u') and acot adds that term;
            // negative arguments of asin, atan and acot are reflected first.
            if(!isFunctionOf(derivBase, variable)) {
                if(model.isAsin()) {
                    if(base.isNeg()) {
                        return Node.newNeg(integral(Node.newAsin(Node.newNeg(base)), variable));
                    } else {
                        Node c = Node.newSqrt(Node.newAdd(Node.newOne(), Node.newNeg(Node.newPow(base, 2))));
                        return Node.newAdd(Node.newMul(variable, model) , Node.newDiv(c, derivBase));
                    }
                } else if(model.isAcos()) {
                    Node c = Node.newSqrt(Node.newAdd(Node.newOne(), Node.newNeg(Node.newPow(base, 2))));
                    return Node.newAdd(Node.newMul(variable, model) , Node.newNeg(Node.newDiv(c, derivBase)));
                }  else if(model.isAtan()) {
                    if(base.isNeg()) {
                        return Node.newNeg(integral(Node.newAtan(Node.newNeg(base)), variable));
                    } else {
                        Node c = Node.newLn(Node.newAdd(Node.newOne(), Node.newPow(base, 2)));
                        Node d = Node.newMul(new Node(2.0), derivBase);
                        return Node.newAdd(Node.newMul(variable, model) , Node.newNeg(Node.newDiv(c, d)));
                    }
                } else {
                    if(base.isNeg()) {
                        return Node.newNeg(integral(Node.newAcot(Node.newNeg(base)), variable));
                    } else {
                        Node c = Node.newLn(Node.newAdd(Node.newOne(), Node.newPow(base, 2)));
                        Node d = Node.newMul(new Node(2.0), derivBase);
                        return Node.newAdd(Node.newMul(variable, model) , Node.newDiv(c, d));
                    }
                }
            }
            return null;
        }

        if(model.isHyperbolic()) {
            Node base = model.first();
            Node derivBase = deriv(base, variable);

            // With constant u': sinh gives cosh(u)/u', cosh gives sinh(u)/u', tanh gives
            // ln(cosh(u))/u' and coth gives ln(sinh(u))/u'; negative arguments are reflected
            // first, with a sign change except for cosh.
            return !isFunctionOf(derivBase, variable) ?
                     model.isSinh() ? base.isNeg() ? Node.newNeg(integral(Node.newSinh(Node.newNeg(base)), variable)) : Node.newDiv(Node.newCosh(base), derivBase):
                             model.isCosh() ? base.isNeg() ? integral(Node.newCosh(Node.newNeg(base)), variable) : Node.newDiv(Node.newSinh(base), derivBase):
                                     model.isTanh() ? base.isNeg() ? Node.newNeg(integral(Node.newTanh(Node.newNeg(base)), variable)) :
                                             Node.newDiv(Node.newLn(Node.newCosh(base)), derivBase):
                                     base.isNeg() ? Node.newNeg(integral(Node.newCoth(Node.newNeg(base)), variable)) :
                                             Node.newDiv(Node.newLn(Node.newSinh(base)), derivBase)
                     :
                    null;


        }

        if(model.isLn()) {
            Node base = model.first();
            // integral of ln(x) is x*ln(x) - x
            Node derivBase = deriv(base, variable);
            // Written as u*(ln(u) - 1)/u', used only when u' is constant; otherwise null.
            return !isFunctionOf(derivBase, variable) ?
                    Node.newDiv(Node.newMul(base, Node.newAdd(model, Node.newNeg())), derivBase) :
                    null;
        }

        if(model.isLog()) {
            Node base = model.first();
            // log10(x) = ln(x) / ln(10)
            return Node.newDiv(integral(Node.newLn(base), variable), Node.newLn(new Node(10.0)));
        }

        // Remaining dependent nodes, such as the variable itself, give model²/2, e.g. x gives
        // x^2/2.
        return isFunctionOf(model, variable) ? Node.newDiv(Node.newPow(model, 2), new Node(2.0)) : Node.newMul(model, variable) ;
    }

    /**
     * True when variable's name is among model's free names, scanned with forPlot off; a failing
     * scan gives false.
     */
    private boolean isFunctionOf(Node model, Node variable) {
        boolean res = false;
        try {
            String[] args = getFunctionArgs(model, false);
            for(String a : args) {
                if(a.equals(variable.name)) {
                    res = true;
                    break;
                }
            }

        } catch (Exception ignored) {

        }
        return res;
    }

    /**
     * Solves a linear equation in variable and returns the steps as equations, starting with the
     * input. Each side is simplified and expanded once, variable terms move left and numbers
     * right, the sides are simplified again, and the result is the empty set, "undefined", or
     * variable = rhs/coefficient with its simplified and numeric forms. Intermediate steps are
     * added only when they differ from the previous one.
     */
    public ArrayList<Node> solve(Node model1, Node model2, Node variable) {
        ArrayList<Node> res = new ArrayList<>();
        res.add(Node.newEqual(model1,model2));
        Log.i("solve %s=%s for %s", model1, model2, variable);

        // A number on the left and the bare variable on the right is answered directly, e.g. 5=x
        // gives x=5.
        if(model1.isNumeric() && model2.equals(variable)) {
            res.add(Node.newEqual(variable, model1));
            return res;
        }

        model1 = expand(evals(model1).last());
        model2 = expand(evals(model2).last());
        if(!model1.equals(res.get(0).first()) || !model2.equals(res.get(0).second())) {
            res.add(Node.newEqual(model1, model2));
        }
        // Each side is split into a variable part, its first term, and a numeric part, its second
        // term, so only two-term sums split fully; e.g. for 2*x+3=7 the variable side is 2*x and
        // the number side holds 7 and -3.
        Node[] one = separateAddition(model1);
        Node[] two = separateAddition(model2);
        ArrayList<Node> vars = new ArrayList<>();
        if(one[0] != null) {
            vars.add(one[0]);
        }
        if(two[0] != null) {
            vars.add(Node.newNeg(two[0]));
        }
        ArrayList<Node> nums = new ArrayList<>();
        if(two[1] != null) {
            nums.add(two[1]);
        }
        if(one[1] != null) {
            nums.add(Node.newNeg(one[1]));
        }

        Node var = Node.newAdd(vars);
        Node num = Node.newAdd(nums);

        if(!var.equals(model1) || ! num.equals(model2)) {
            res.add(Node.newEqual(var, num));
        }
        model1 = evals(var).last();
        model2 = evals(num).last();
        if(!model1.equals(var) || !model2.equals(num)) {
            // A zero coefficient is shown as 0*variable.
            if(model1.isZero()) {
                res.add(Node.newEqual(Node.newMul(Node.newZero(), variable), model2));
            } else {
                res.add(Node.newEqual(model1, model2));
            }
        }

        // 0 = 0 holds for every value and is written "undefined"; 0 = c with c nonzero has no
        // solution and is written as the empty set.
        if(model1.isZero()) {
            if(model2.isZero()) {
                res.add(Node.newEqual(variable, new Node("undefined")));
            } else {
                res.add(Node.newEqual(variable, new Node("\u00d8")));
            }
            return res;
        } else if (model1.isMul()) {
            // Divides by the first factor only, relying on the coefficient coming first as
            // sortOrder places numbers before variables; e.g. 2*x = 4 gives x = 4/2 followed by
            // its simplified and numeric forms. A bare variable on the left adds no final step.
            Node div = Node.newDiv(model2, model1.first());
            ArrayList<Node> eqDiv = new ArrayList<>();
            eqDiv.add(variable);
            eqDiv.add(div);
            Node evals = evals(div).last();
            if(!evals.equals(div)) {
                eqDiv.add(evals);
            }
            Node val = new Node(evalf(evals));
            if(!val.equals(evals)) {
                eqDiv.add(val);
            }
            res.add(Node.newEqual(eqDiv));
        }

        return res;
    }

    /**
     * Returns [variable part, numeric part]: a sum gives its first and second terms only, a
     * numeric node fills slot 1 and anything else slot 0; unused slots stay null.
     */
    private Node[] separateAddition(Node n) {
        Node[] res = new Node[2];
        if(n.isAdd()) {
            res[0] = n.first();
            res[1] = n.second();
        } else if(n.isNumeric()) {
            res[1] = n;
        } else {
            res[0] = n;
        }
        return res;
    }

    /**
     * c*(a+b) becomes c*a + c*b, using only the first factor and the first two terms of the sum;
     * other shapes are returned unchanged.
     */
    private Node expand(Node n) {
        if(n.isMul() && n.second().isAdd()) {
            Node c = n.first();
            Node a = n.second();
            Node arg1 = a.first();
            Node arg2 = a.second();
            n = Node.newAdd(Node.newMul(c, arg1),
                    Node.newMul(c, arg2));
        }
        return n;
    }
}
