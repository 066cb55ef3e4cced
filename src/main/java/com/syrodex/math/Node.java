/*
 * Represents a symbolic math expression as a tree where each node holds a name (an operator or
 * function label such as "+", "*", "/", "pow", "sin", or the literal text of a leaf) and a child
 * array that is null for leaves. The static factories newAdd, newMul, newDiv and newPow build
 * nodes while simplifying on the way: they flatten nested sums and products, drop zero or one
 * terms, move minus signs to the front and turn fractional exponents into root nodes. Most
 * predicates only compare the name string, while hashCode, equals, compareTo, isNeg and isInfNeg
 * go through the text rendered by the shared Texter, so two trees that print alike count as the
 * same.
 */
package com.syrodex.math;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class Node implements Comparable<Node> {
    /**
     * One Texter shared by every node produces all rendered text, so identity, ordering and sign
     * checks depend on its output.
     */
    static Texter texter = new Texter();

    /**
     * Operator or function label for inner nodes, or the literal text of a leaf such as a number,
     * "e", "π", "i" or a variable.
     */
    public String name;
    /**
     * Optional unit label that newMul sets to "°" for a number times a degree-sign node; clone
     * carries it over.
     */
    public String unit;
    public float width;
    public float height;
    /**
     * Null marks a leaf, which isValue, size, getf and the number checks rely on; an empty array
     * still counts as an inner node.
     */
    public Node[] nodes;

    public Node(double value) {
        setf(value);
    }

    public Node(double value, String unit) {
        setf(value);
        this.unit = unit;
    }


    public Node(String name) {
        this.name = name;
    }

    /**
     * The varargs array is stored as given, so later writes to the caller's array show up in this
     * node.
     */
    public Node(String name, Node ... nodes) {
        this.name = name;
        this.nodes = nodes;
    }

    public Node(String name, Node node) {
        this.name = name;
        this.nodes = new Node[] { node };
    }

    /**
     * Unlike the varargs constructor, this copies the list into a fresh array.
     */
    public Node(String name, List<Node> node) {
        this.name = name;
        this.nodes = new Node[node.size()];
        node.toArray(nodes);
    }

    /**
     * Clearing nodes is what turns an inner node into a leaf; unit is left as it was.
     */
    public void setf(double value) {
        this.name = UMath.format(value, 12, true);
        this.nodes = null;
    }

    public void setValue(String value) {
        this.name = value;
        this.nodes = null;
    }

    /**
     * Shares the source's child array instead of copying it, so in-place edits to either array
     * affect both nodes.
     */
    public void copy(Node source) {
        this.name = source.name;
        this.nodes = source.nodes;
    }

    @Override
    public String toString() {
        return texter.toText(this);
    }

    @Override
    public int hashCode() {
        // Hashing the rendered text keeps hashCode consistent with equals and compareTo.
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object other) {
        // Equality is decided by comparing hash codes only, so any object whose hashCode matches
        // this node's text hash counts as equal.
        return other != null && other.hashCode() == hashCode();
    }

    @Override
    public int compareTo(Node other) {
        // Orders nodes by their rendered text; a null argument compares as 0.
        return other == null ? 0 : toString().compareTo(other.toString());
    }

    @Override
    public Node clone() {
        // Children are cloned recursively, giving a deep copy; leaves become a new Node with the
        // same name and unit.
        if (nodes != null) {
            Node[] nodes = new Node[this.nodes.length];
            for (int i = 0; i < this.nodes.length; i++)
                nodes[i] = this.nodes[i].clone();

            Node node = new Node(name, nodes);
            node.unit = this.unit;
            return node;
        }
        Node node = new Node(name);
        node.unit = this.unit;
        return node;
    }


    /**
     * These accessors throw NullPointerException on a leaf and ArrayIndexOutOfBoundsException when
     * the index is past the children.
     */
    public Node first() {
        return nodes[0];
    }

    public Node second() {
        return nodes[1];
    }

    public Node third() {
        return nodes[2];
    }

    public Node last() {
        return nodes[nodes.length - 1];
    }

    public Node at(int index) {
        return nodes[index];
    }

    public int size() {
        return nodes == null ? 0 : nodes.length;
    }

    public boolean isValue() {
        return nodes == null;
    }

    public boolean isZero() {
        // Matches only the exact texts "0" and "0.0", so other spellings of zero are not
        // recognised.
        return name.equals("0") || name.equals("0.0");
    }

    public boolean isOne() {
        return name.equals("1") || name.equals("1.0");
    }

    public boolean isMinusOne() {
        return name.equals("-1") || name.equals("-1.0");
    }

    public boolean isImagine() {
        return name.equals("i");
    }

    public boolean isInf() {
        return  name.equals("\u221E");
    }

    public boolean isInfNeg() {
        // Unlike isInf, this tests the whole rendered text, so it matches any tree structure that
        // the Texter prints as minus infinity.
        return  toString().equals("-\u221E");
    }

    public boolean isYield() {
        return name.equals("=>");
    }

    public boolean isEqual() {
        return name.equals("=");
    }

    public boolean isFunction() {
        return name.equals("fx");
    }

    public boolean isRange() {
        return name.equals("..");
    }

    public boolean isExpression() {
        // True for inner nodes other than function wrappers and powers, and for any fully numeric
        // tree: pow(x,2) gives false, pow(2,3) gives true, leaf "x" gives false.
        return (!isFunction() && !isValue() && !isPow()) || isNumeric();
    }

    public boolean isKnownFunction() {
        boolean result = false;
        // A prefix test, so a name counts when it starts with any listed entry, not only on an
        // exact match.
        for(String function : Knowledge.functions) {
            if(name.startsWith(function)) {
                result = true;
                break;
            }
        }
        return  result;
    }

    public boolean hasZeroChild() {
        boolean result = false;
        // Scans only direct children for a zero or a power with zero base; a leaf has null nodes
        // and throws here.
        for(Node n : nodes) {
            if(n.isZero() || (n.isPow() && n.first().isZero())) {
                result = true;
                break;
            }
        }
        return  result;
    }

    public boolean isAdd() {
        return name.equals("+");
    }

    public boolean isMul() {
        return name.equals("*");
    }

    public boolean isDiv() {
        return name.equals("/");
    }

    public boolean isDivNeg() {
        // Recognises the shape newDiv builds for negative fractions, -1 times a quotient, checking
        // only the first two children.
        return name.equals("*") && first().isMinusOne() && second().isDiv();
    }

    public boolean isDivGeneric() {
        return isDiv() || isDivNeg();
    }

    public boolean isFac() {
        return name.equals("fac");
    }

    public boolean isPow() {
        return name.equals("pow");
    }

    public boolean isExp() {
        return name.equals("exp");
    }

    public boolean isLog() {
        return name.equals("log");
    }

    public boolean isLn() {
        return name.equals("ln");
    }

    public boolean isSqrt() {
        return name.equals("\u221A") || name.equals("sqrt");
    }

    public boolean isCbrt() {
        return name.equals("\u221B") || name.equals("cbrt") || name.equals("root3");
    }

    public boolean isQdrt() {
        return name.equals("qdrt") || name.equals("root4");
    }

    public boolean isGenericRoot() {
        // Any name starting with "root" matches, including "root3" and "root4", which isCbrt and
        // isQdrt also accept.
        return name.startsWith("root");
    }

    public boolean isRoot() {
        return isSqrt() || isCbrt() || isQdrt() || isGenericRoot();
    }

    public boolean isAbs() {
        return name.equals("abs");
    }

    public boolean isRound() {
        return name.equals("round");
    }

    public boolean isFloor() {
        return name.equals("floor");
    }

    public boolean isCeil() {
        return name.equals("ceil");
    }

    public boolean isTrigo() {
        return isSin() || isCos() || isTan() || isCot();
    }

    public boolean isSin() {
        return name.equals("sin");
    }

    public boolean isCos() {
        return name.equals("cos");
    }

    public boolean isTan() {
        return name.equals("tan");
    }

    public boolean isCot() {
        return name.equals("cot");
    }

    public boolean isArcTrigo() {
        return isAsin() || isAcos() || isAtan() || isAcot();
    }

    public boolean isAsin() {
        return name.equals("asin");
    }

    public boolean isAcos() {
        return name.equals("acos");
    }

    public boolean isAtan() {
        return name.equals("atan");
    }

    public boolean isAcot() {
        return name.equals("acot");
    }

    public boolean isHyperbolic() {
        return isSinh() || isCosh() || isTanh() || isCoth();
    }

    public boolean isSinh() {
        return name.equals("sinh");
    }

    public boolean isCosh() {
        return name.equals("cosh");
    }

    public boolean isTanh() {
        return name.equals("tanh");
    }

    public boolean isCoth() {
        return name.equals("coth");
    }

    public boolean isCompound() {
        return isAdd() || isDiv() || isMul();
    }

    public boolean needBracket() {
        // Sums always need brackets; products and quotients need them when one of the first two
        // children is a sum or their text starts with "-"; all else does not. Missing children end
        // up in the catch, which prints the trace and returns false.
        boolean result = true;
        try {
            if (isAdd()) return result;
            if (isDiv() || isMul())
                result = first().isAdd() || second().isAdd() || toString().startsWith("-");
            else
                result = false;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = false;
        }

        return result;
    }

    public boolean hasAdd() {
        boolean result = false;
        // Looks one level deep only; a sum nested inside a product child is not found.
        for (Node child : nodes) {
            if (child.isAdd()) {
                result = true;
                break;
            }
        }

        return result;
    }

    public boolean hasDiscontinuous() {
        // Recurses through sums and products only, so x + tan(x) is true via the child, while
        // sin(1/x) is false because the search stops at sin.
        boolean result = true;
        if (isAdd() || isMul()) {
            for (Node child : nodes) {
                if (child.hasDiscontinuous()) return result;
            }
        }
        if (isDiv() || isDivNeg() || isTan() || isCot() || isAcot() || isCoth()) return result;

        result = false;

        return result;
    }

    public boolean hasDiv() {
        boolean result = true;
        // Checks the node itself and direct children of a sum or product: (1/x)+1 is true,
        // ((1/x)+1)*2 is false.
        if (isDiv() || isDivNeg()) return result;
        if (isAdd() || isMul()) {
            for (Node child : nodes) {
                if (child.isDiv() || child.isDivNeg()) return result;
            }
        }

        result = false;

        return result;
    }

    public boolean hasDivAll() {
        boolean result = false;
        // Requires every direct child of a sum or product to be a quotient; a sum or product with
        // no children therefore returns true.
        if (isDiv() || isDivNeg()) return true;
        if (isAdd() || isMul()) {
            for (Node child : nodes) {
                if (child.isDiv() || child.isDivNeg())
                    continue;
                else
                    return result;
            }
            return true;
        }

        return result;
    }

    public boolean isPi() {
        return name.equals("\u03C0");
    }

    public boolean isNumber() {
        boolean result;
        // Only leaves qualify; "π" and "e" are accepted by name, and otherwise Double.parseDouble
        // decides, which also accepts texts like "NaN" and "Infinity".
        try {
            result =  true;
            if (nodes == null) {
                if (name.equals("\u03C0") || name.equals("e")) return result;
                Double.parseDouble(name);
            } else {
                result = false;
            }
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    public boolean isVar() {
        // True only for leaves whose text is not "π", "e" or parseable, for example "x" or "i";
        // inner nodes return false.
        boolean result;
        try {
            result = false;
            if (nodes == null) {
                if (name.equals("\u03C0") || name.equals("e")) return result;
                Double.parseDouble(name);
                return result;
            }
        } catch (Exception e) {
            result = true;
        }

        return result;
    }

    public boolean isNumeric() {
        boolean result;
        try {
            result = true;
            // Recursive: a tree is numeric when every leaf is a number, so sin(2) is true and 2*i
            // is false.
            if(nodes != null) {
                for(Node child : nodes) {
                    if(!child.isNumeric()) return false;
                }

                return result;
            }
            if(name.equals("\u03C0") || name.equals("e")) return result;
            Double.parseDouble(name);
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    public double getf() {
        // Leaves are parsed directly; a pow whose two children are parseable leaves is evaluated,
        // so pow(2,3) gives 8.0. Everything else, including "e" and "π", yields NaN.
        double result = Double.NaN;
        try {
            if(nodes == null) {
                result = Double.parseDouble(name);
            } else if(isPow()) {
                double base = Double.parseDouble(nodes[0].name);
                double expo = Double.parseDouble(nodes[1].name);
                result = Math.pow(base, expo);
            }
        } catch (Exception e) {}

        return result;
    }

    static public Node[] toArray(List<Node> nodes) {
        Node[] children = new Node[nodes.size()];
        nodes.toArray(children);
        return children;
    }

    static public Node newZero() {
        return new Node("0");
    }

    static public Node newOne() {
        return new Node("1");
    }

    static public Node newNeg() {
        return new Node("-1");
    }

    static public Node newNeg(Node base) {
        // A value that evaluates is negated as a new leaf; a product with a numeric first factor
        // gets that factor negated, so 3*x becomes -3*x; otherwise the result is -1 times base.
        // Remaining factors are reused, not cloned.
        Node node;
        double value = base.getf();
        if(UMath.number(value)) {
            node = new Node(-value);
        } else {
            if (base.isMul()) {
                double first = base.first().getf();
                if (UMath.number(first)) {
                    ArrayList<Node> list = new ArrayList<>();
                    list.add(new Node(-first));
                    for (int i = 1; i < base.size(); i++)
                        list.add(base.at(i));
                    node = newMul(list);
                } else {
                    node = newMul(new Node("-1"), base);
                }
            } else {
                node = newMul(new Node("-1"), base);
            }
        }

        return node;
    }

    static public Node newImagine() {
        return new Node("i");
    }

    static public Node newFunction(String name, String ... args) {
        // The function name becomes the first child of an "fx" node, followed by one leaf per
        // argument; null args yields a name-only call.
        ArrayList<Node> child = new ArrayList<>();
        child.add(new Node(name));
        if (args != null) {
            for(String arg : args)
                child.add(new Node(arg));
        }
        return new Node("fx", child);
    }

    static public Node newAdd(List<Node> nodes) {
        return newAdd(toArray(nodes));
    }

    static public Node newAdd(Node a, Node b) {
        return newAdd(new Node[] {a, b});
    }

    static public Node newAdd(Node ... nodes) {
        Node node;
        // A single argument is returned unchanged, even a zero. Otherwise nested sums are
        // flattened one level and zero terms and products whose second factor is zero are dropped,
        // so newAdd(0, x) yields "+" with x as its only child.
        if (nodes.length != 1) {
            ArrayList<Node> children = new ArrayList<Node>();
            for (Node child : nodes) {
                if (child.isAdd()) {
                    // Terms pulled from a nested sum are added without the zero filter.
                    for (Node grand : child.nodes)
                        children.add(grand);
                } else {
                    if (!child.isZero() && !(child.isMul() && child.second().isZero()))
                        children.add(child);
                }
            }
            node = new Node("+", children);
        } else {
            node = nodes[0];
        }

        return node;
    }

    static public Node newMul(List<Node> nodes) {
        return newMul(toArray(nodes));
    }

    static public Node newMul(Node ... nodes) {
        Node node;
        // No factors yields 1 and a single factor is returned unchanged; otherwise nested products
        // are flattened one level first.
        if (nodes.length == 0) {
            node = new Node("1");
        } else if (nodes.length != 1) {
            ArrayList<Node> children = new ArrayList<Node>();
            for (Node child : nodes) {
                if (child.isMul()) {
                    for (Node grand : child.nodes)
                        children.add(grand);
                } else {
                    children.add(child);
                }
            }
            nodes = children.toArray(new Node[children.size()]);

            if (nodes.length > 1) {
                // The first factor is cloned because folding negative numbers overwrites it with
                // setf, which must not change the caller's node.
                Node first = nodes[0].clone();
                LinkedList<Node> terms = new LinkedList<>();
                terms.add(first);
                // Factors equal to 1 are dropped. A negative number is multiplied into a numeric
                // first factor, or else moved to the front. For example newMul(2, x, -3) gives -6
                // * x, and newMul(x, -2) gives -2 * x.
                for (int i = 1; i < nodes.length; i++) {
                    Node term = nodes[i];
                    if (!term.isOne()) {
                        if (term.isNumber() && term.isNeg()) {
                            if (first.isNumber() && UMath.number(first.getf()))
                                first.setf(first.getf() * term.getf());
                            else
                                terms.addFirst(term);
                        } else {
                            terms.add(term);
                        }
                    }
                }

                nodes = terms.toArray(new Node[terms.size()]);
                if (nodes.length == 1)
                    return nodes[0];
            }

            // The loop never drops the first factor, so a leading 1 is removed here: newMul(1, x)
            // returns x.
            if (nodes[0].isOne()) {
                nodes = Arrays.copyOfRange(nodes, 1, nodes.length);
            }
            if (nodes.length == 1) {
                return nodes[0];
            } else if(nodes.length == 2 && nodes[0].isNumber() && nodes[1].name.equals("\u00B0")) {
                nodes[0].unit = nodes[1].name;
                return nodes[0];
            }

            node = new Node("*", nodes);
        } else {
            node = nodes[0];
        }

        return node;
    }

    public boolean isNeg() {
        // Sums are excluded so a sum whose rendering begins with a negative term is not treated as
        // negative.
        return toString().startsWith("-") && !isAdd();
    }

    static public Node newInv(Node node) {
        return newDiv(newOne(), node);
    }

    static public Node newDiv(List<Node> nodes) {
        return newDiv(toArray(nodes));
    }

    static public Node newDiv(double a, double b) {
        return newDiv(new Node[] {new Node(a), new Node(b)});
    }

    static public Node newDiv(Node a, Node b) {
        return newDiv(new Node[] {a, b});
    }

    static public Node newDiv(Node[] nodes) {
        Node node;
        // Needs exactly two operands, otherwise an "Undefined" leaf is returned. A denominator of
        // 1 returns the numerator and -1 returns it negated. A negative denominator negates both
        // operands.
        if (nodes.length == 2) {
            node = nodes[0];
            Node bot = nodes[1];
            if (!bot.isOne()) {
                if (bot.isMinusOne()) {
                    node = newNeg(node);
                } else {
                    if (bot.isNeg()) {
                        node = newNeg(node);
                        bot = newNeg(bot);
                    }
                    if (node.isDiv()) {
                        // Dividing a quotient multiplies into its existing denominator by writing
                        // into that node's child array, so the caller's numerator is changed.
                        node.nodes[1] = Node.newMul(node.nodes[1], bot);
                    } else {
                        double top = node.getf();
                        // A negative numeric numerator moves its sign outside: newDiv(-6, x)
                        // becomes -1 * (6 / x).
                        if (UMath.number(top) && top < 0.0) {
                            Node div = new Node("/", new Node(-top), bot);
                            node = Node.newMul(new Node("-1"), div);
                        } else if (node.isMul()) {
                            try {
                                // A non-numeric leading factor fails to parse and falls into the
                                // catch, which builds a plain quotient.
                                double value = Double.parseDouble(node.nodes[0].name);
                                if (value < 0.0) {
                                    // For -2*y over 3, the leading factor is overwritten with 2 in
                                    // the numerator's own array, giving -1 * ((2*y) / 3); a
                                    // leading -1 is dropped instead.
                                    if (value == -1.0)
                                        node = Node.newMul(Arrays.copyOfRange(node.nodes, 1, node.size()));
                                    else
                                        node.nodes[0] = new Node(-value);
                                    Node div = new Node("/", node, bot);
                                    node = Node.newMul(new Node("-1"), div);
                                } else node = new Node("/", node, bot);
                            } catch (Exception e) {
                                node = new Node("/", node, bot);
                            }
                        } else node = new Node("/", node, bot);
                    }
                }
            }
        } else {
            node = new Node("Undefined");
        }

        return node;
    }

    static public Node newSquare(Node base) {
        return newPow(base, 2);
    }

    static public Node newPow(Node base, int expo) {
        // Exponent 1 returns base untouched and -1 gives the reciprocal. A numeric base of 0 gives
        // 0 (even with exponent 0, since that test comes first), exponent 0 gives 1, base 1 gives
        // 1, and base -1 gives 1 or -1 by parity.
        if (expo != 1) {
            if (expo == -1) {
                base = newInv(base);
            } else {
                if (base.isNumber()) {
                    double value = base.getf();
                    if (value == 0.0) {
                        return Node.newZero();
                    } else if (value != 0 && expo == 0) {
                        return Node.newOne();
                    } else if (value == 1.0) {
                        return Node.newOne();
                    } else if (value == -1.0) {
                        return expo % 2 == 0 ? Node.newOne() : Node.newNeg();
                    } else if(base.isImagine()) {
                        switch (expo % 4) {
                            case 0:
                                return Node.newOne();
                            case 1:
                                return Node.newImagine();
                            case 2:
                                return Node.newNeg();
                            case 3:
                                return Node.newNeg(Node.newImagine());
                        }
                    }
                }

                // Nested powers multiply exponents: (x^3)^2 becomes x^6 when the inner exponent
                // evaluates, otherwise the exponent becomes 2 times the inner exponent node.
                if (base.isPow())
                    base = newPow(base.first(), UMath.number(base.second().getf()) ? new Node(base.second().getf() * expo) : newMul(new Node(expo), base.second()));
                else
                    base = newPow(base, new Node(expo));
            }
        }

        return base;
    }

    static public Node newPow(Node a, Node b) {
        // Exponent 1 returns a. A base "e" becomes exp(b) and a base evaluating to 1 becomes 1.
        // When UMath.equal matches b to 1/2, 1/3 or 1/4 the result is a root node, and for 3/2,
        // 4/3 or 5/4 it is a times that root.
        if (!b.isOne()) {
            if (a.name.equals("e"))
                a = new Node("exp", b);
            else if (a.getf() == 1.0)
                a = new Node("1");
            else if (UMath.equal(b.getf(), 1.0 / 2.0))
                a = Node.newSqrt(a);
            else if (UMath.equal(b.getf(), 1.0 / 3.0))
                a = Node.newCbrt(a);
            else if (UMath.equal(b.getf(), 1.0 / 4.0))
                a = Node.newQdrt(a);
            else if (UMath.equal(b.getf(), 3.0 / 2.0))
                a = Node.newMul(a, Node.newSqrt(a));
            else if (UMath.equal(b.getf(), 4.0 / 3.0))
                a = Node.newMul(a, Node.newCbrt(a));
            else if (UMath.equal(b.getf(), 5.0 / 4.0))
                a = Node.newMul(a, Node.newQdrt(a));
            else {
                double value = b.getf();
                // Exact equality on the exponent: (√x)^2 unwraps to x, while another root such as
                // cbrt(x)^5 becomes cbrt(x^5), and anything else becomes a pow node.
                if (a.isSqrt() && value == 2)
                    a = a.first();
                else if (a.isCbrt() && value == 3)
                    a = a.first();
                else if (a.isQdrt() && value == 4)
                    a = a.first();
                else if (a.isRoot()) {
                    a = new Node(a.name, new Node("pow", a.first(), b));
                } else
                    a = new Node("pow", a, b);
            }
        }

        return a;
    }

    static public Node newFac(double base) {
        return newFac(new Node(base));
    }

    static public Node newFac(Node base) {
        return new Node("fac", base);
    }

    static public Node newSin(Node base) {
        return new Node("sin", base);
    }

    static public Node newCos(Node base) {
        return new Node("cos", base);
    }

    static public Node newTan(Node base) {
        return new Node("tan", base);
    }

    static public Node newCot(Node base) {
        return new Node("cot", base);
    }

    static public Node newKnownFunction(String name, Node base, int expo) {
        // The function node gets two children, base and a leaf holding expo, and the whole node is
        // then raised to expo, so newSin(x, 2) yields that two-child sin node squared.
        return newPow(new Node(name, new Node[]{ base, new Node(expo) }), expo);
    }

    static public Node newSin(Node base, int expo) {
        return newKnownFunction("sin", base, expo);
    }

    static public Node newCos(Node base, int expo) {
        return newKnownFunction("cos", base, expo);
    }

    static public Node newTan(Node base, int expo) {
        return newKnownFunction("tan", base, expo);
    }

    static public Node newCot(Node base, int expo) {
        return newKnownFunction("cot", base, expo);
    }

    static public Node newAsin(Node base) {
        return new Node("asin", base);
    }

    static public Node newAcos(Node base) {
        return new Node("acos", base);
    }

    static public Node newAtan(Node base) {
        return new Node("atan", base);
    }

    static public Node newAcot(Node base) {
        return new Node("acot", base);
    }

    static public Node newSinh(Node base) {
        return new Node("sinh", base);
    }

    static public Node newCosh(Node base) {
        return new Node("cosh", base);
    }

    static public Node newTanh(Node base) {
        return new Node("tanh", base);
    }

    static public Node newCoth(Node base) {
        return new Node("coth", base);
    }

    static public Node newSinh(Node base, int expo) {
        return newKnownFunction("sinh", base, expo);
    }

    static public Node newCosh(Node base, int expo) {
        return newKnownFunction("cosh", base, expo);
    }

    static public Node newTanh(Node base, int expo) {
        return newKnownFunction("tanh", base, expo);
    }

    static public Node newCoth(Node base, int expo) {
        return newKnownFunction("coth", base, expo);
    }

    static public Node newLog(Node base) {
        return new Node("log", base);
    }

    static public Node newLn(Node base) {
        return new Node("ln", base);
    }

    static public Node newSqrt(Node base) {
        return new Node("\u221A", base);
    }

    static public Node newCbrt(Node base) {
        return new Node("cbrt", base);
    }

    static public Node newQdrt(Node base) {
        return new Node("qdrt", base);
    }

    static public Node newYield(ArrayList<Node> chains) {
        // Each element of chains becomes a child in list order; the equality builders below do the
        // same with "=".
        return new Node("=>", chains);
    }

    static public Node newEqual(ArrayList<Node> chains) {
        return new Node("=", chains);
    }

    static public Node newEqual(Node ... items) {
        // The varargs are copied into a new list before the node is built.
        ArrayList<Node> chains = new ArrayList<>();
        for(Node item : items) {
            chains.add(item);
        }

        return newEqual(chains);
    }
}
