/*
 * Turns a text formula into a tree of Node objects and records definitions in the attached
 * Evaluator. collapse first cuts out each parenthesized group, parses it recursively and replaces
 * it with a "$" token whose tree is kept in mCompound. The flat text then descends from
 * parseSimple through parseSum, parseDiv, parseMul and parseFunction to parsePolynom, lowest
 * precedence first. expandRoot and expand then put the group trees back. Text containing "=" goes
 * through parsePriv, which stores a number, a plot range or a function in the Evaluator. mCompound
 * and its letter counter are shared by all nested calls and are reset only at the start of parse.
 */
package com.syrodex.math;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings({"rawtypes", "unchecked"})
public class Parser {

    Evaluator mEvaluator;
    // Maps each "$" token made by collapse to the parsed tree of its group; expand inserts these
    // same Node objects into the tree.
    HashMap<String, Node> mCompound = new HashMap();
    // Letter for the next "$" token: 65 is 'A', so the first group of a parse becomes "$A", the
    // next "$B", and so on.
    char mCompoundIndex = 65;

    // Links both ways: the Evaluator receives this parser through setParser, and parsePriv later
    // writes definitions into the Evaluator.
    public Parser(Evaluator evaluator) {
        mEvaluator = evaluator;
        mEvaluator.setParser(this);
    }

    public Evaluator getEvaluator() {
        return mEvaluator;
    }

    // Splits a line holding several assignments into separate equations and parses each one; a
    // line with at most one "=" is parsed whole into a one-element list.
    public ArrayList<Node> parse(String input) throws Exception {
        // Token letters restart at "$A" for every top-level call, so stored groups never carry
        // over from one input to the next.
        mCompoundIndex = 65;
        mCompound.clear();
        // These two words come back as a single leaf without any parsing.
        if (input.equals("undefined") || input.equals("indeterminate")) {
            ArrayList<Node> nodes = new ArrayList<>();
            nodes.add(new Node(input));
            return nodes;
        }

        String[] split = input.split("="); // 1 + x = y = y^3 - 1
        // divide counts the "=" signs; more than one means a chain of assignments such as "x = 1 y
        // = 2".
        int divide = split.length - 1;
        if (divide > 1) {
            String[] group = new String[divide];

            int prev = input.indexOf('=') + 1;
            int index = 0;
            int size = input.length();
            int start = 0;
            // For each cut, walk forward to the next "=", back over any spaces before it, then
            // back to the space before its left-hand side; the text up to that space is one
            // equation. This relies on a space directly before each chained left-hand side, or
            // charAt runs out of range.
            for (int i = 0; i < divide - 1; i++) {
                do {
                    prev++;
                } while (input.charAt(prev) != '=');
                while (input.charAt(prev - 1) == ' ') {
                    prev--;
                }
                do {
                    prev--;
                } while (input.charAt(prev) != ' ');

                // Traced for "x = 1 y = 2": prev starts at 2, walks to the second "=" at 8, steps
                // back to 7 and then back to the space at 5, so group[0] is "x = 1". start then
                // moves to 6, and the last equation, "y = 2", runs to the end of the input.
                group[index++] = input.substring(start, prev).trim();

                start = prev + 1;
                prev = input.indexOf('=', start) + 1;
            }
            group[index++] = input.substring(start, size);

            ArrayList<Node> out = new ArrayList();
            for (int i = 0; i < divide; i++) {
                Node node = parsePriv(group[i]);
                // Only results that are still "=" nodes are kept. parsePriv returns a plot range
                // as its ".." node, so a range is left out of the list, although it is already
                // stored in the Evaluator.
                if (node.name.equals("=") && !node.nodes[0].name.equals("..")) {
                    out.add(node);
                }
            }
            return out;
        }

        ArrayList<Node> out = new ArrayList();
        Node node = parsePriv(input);
        out.add(node);
        return out;
    }

    // Runs the same pipeline as the branch of parsePriv without "=". It then gives each powered
    // function among the root's direct children its exponent as a second operand, whatever the
    // root's type, as in the form without parentheses shown below.
    Node parseExpression(String input) throws Exception {
        input = collapse(input);
        // collapse has already replaced groups with "$" tokens. expandRoot handles an input that
        // was one whole group, which expand cannot replace because it only swaps children.
        Node node = expandRoot(parseSimple(input));
        expand(node);
        afterExpand(node);

        // special form. no parentheses. ln sin^2 abs 2f$x
        if (node.nodes != null) {
            for (Node comp : node.nodes) {
                if (comp.isPow() && Knowledge.isFunction(comp.first().name) && !comp.first().isPow()) {
                    comp.first().nodes = new Node[]{comp.first().nodes[0], comp.second()};
                }
            }
        }

        return node;
    }

    // Parses plain text into a tree, or, for "name = value" text, stores a definition in the
    // Evaluator and returns the "=" node, or the ".." node for a range. Traced through the
    // branches: "a = 3" calls putFloat("a", 3.0); "f(x) = x^2" stores a function under "f" with
    // the tag fx(f, x); "x = 0..10" stores a plot range under "x".
    Node parsePriv(String input) throws Exception {
        Node node;
        String name = "";
        if (input.indexOf("=") < 0) {
            input = collapse(input);
            node = expandRoot(parseSimple(input));
            expand(node);
            afterExpand(node);
        } else {
            // Only the text before the first "=" and the text between the first and second "=" are
            // used.
            String[] split = input.split("=");
            input = split[0].trim();
            name = input;
            String value = split[1].trim();

            // parse function parameter, if any. like f(a, b)
            int index = input.indexOf("(");
            String[] arg = null;
            if (index >= 0) {
                name = input.substring(0, index); // return the name

                // get arguments string
                int last = Math.min(input.lastIndexOf(')'), input.length());
                // For "f(a, b)" argStr is "a, b", and the split below removes the spaces around
                // the commas, giving [a, b].
                String argStr = input.substring(index + 1, last); // without parentheses

                // get arguments as a list. [a, b]
                arg = argStr.trim().split("\\s*,\\s*");
            }

            // parse function maybe with parameter or simple variable itself
            Node tag = parseExpression(input);
            // An expression on the left, not a plain name or a header such as f(x, y), keeps its
            // whole text as the name and is stored nowhere.
            boolean isHeader = index > 0 && (name + "," + String.join(",", arg)).matches("\\p{L}[\\p{L}\\d]*(,\\p{L}[\\p{L}\\d]*)*");
            boolean isExpression = !isHeader && tag.isExpression();
            if (isExpression) {
                name = input;
            }

            // set saved variable or plot range
            Node valueNode = parseExpression(value);
            try {
                // if variable with parameter, do not treat as a number
                if (index >= 0) {
                    // Any left side containing a parenthesis goes to the catch block, so "f(x) =
                    // 2" becomes a constant function rather than a stored number.
                    throw new Exception();
                }

                // A value that is not a plain number makes parseDouble throw
                // NumberFormatException, which also leads to the catch block.
                double n = Double.parseDouble(valueNode.name);
                if (isExpression) {
                    node = new Node("=", tag, valueNode);
                } else {
                    // A plain name with a numeric value is stored as a variable.
                    mEvaluator.putFloat(name, n);
                    node = new Node("=", new Node(name), valueNode);
                }
            } catch (Exception e) {
                // set plot range
                if (valueNode.name.equals("..")) {
                    // The range is stored under the left-hand name, and the ".." node itself is
                    // returned instead of an "=" node.
                    mEvaluator.putPlotRange(name, valueNode);
                    node = valueNode;
                } else {
                    if (isExpression) {
                        return new Node("=", tag, valueNode);
                    }

                    String[] args = arg; // user input
                    if (args == null) {
                        // Without a written parameter list, as in "g = x + y", the Evaluator
                        // derives the argument names from the value tree.
                        args = mEvaluator.getFunctionArgs(valueNode, true, name);
                    }
                    // The tag is an "fx" node whose first child is the function name and whose
                    // other children are the argument names, e.g. fx(f, a, b) for "f(a, b)".
                    Node[] nodes = new Node[args.length + 1];
                    nodes[0] = new Node(name);

                    int i = 1;
                    for (String s : args) {
                        nodes[i++] = new Node(s);
                    }

                    tag = new Node("fx", nodes);
                    node = new Node("=", tag, valueNode);
                    mEvaluator.putFunction(name, node);
                }
            }
        }

        return node;
    }

    // parse expression without parentheses
    Node parseSimple(String input) throws Exception {
        Node node;

        // The choice is made by presence anywhere in the text, so "2^-1" still goes to parseSum.
        // parseSum finds only one term there and hands the whole text on to parseDiv.
        int index = input.indexOf("..");
        if (index >= 0) {
            // "0..10" gives a ".." node over the numbers 0 and 10.
            String[] split = input.split("[.][.]");
            Node n1 = parseSimple(split[0]);
            Node n2 = parseSimple(split[1]);
            node = new Node("..", n1, n2);
        } else if (input.indexOf("+") >= 0 || input.indexOf("-") >= 0) {
            node = parseSum(input);
        } else if (input.indexOf("/") >= 0) {
            node = parseDiv(input);
        } else if (input.indexOf("*") >= 0 || input.indexOf(" ") >= 0) {
            node = parseMul(input);
        } else {
            node = parseFunction(input);
        }

        return node;
    }

    // Splits the text at + and - into terms, parses each term with parseDiv and joins them under
    // one "+" node; "a - b + c" gives the terms "a", "-b" and "c".
    Node parseSum(String input) throws Exception {
        ArrayList<String> list = new ArrayList();

        String buf = "";
        int count = input.length();

        for (int i = 0; i < count; i++) {
            char ch = input.charAt(i);

            // A minus starts the next term's text, so subtraction becomes addition of a negated
            // term: "a - b" gives terms "a" and "-b". A sign right after "^" belongs to the exponent.
            if ((ch == '+' || ch == '-') && !buf.trim().endsWith("^")) {
                if (buf.length() > 0) {
                    list.add(buf.trim());
                }

                if (ch == '-') {
                    buf = "-";
                } else {
                    buf = "";
                }

                if (ch == '-') {
                    while (true) {
                        // Spaces after a minus are skipped, so "- b" becomes the term "-b".
                        ch = input.charAt(i + 1);
                        if (ch == ' ') {
                            i++;
                        } else {
                            break;
                        }
                    }
                }
            } else {
                buf += ch;
            }
        }
        if (buf.length() > 0) {
            list.add(buf.trim());
        }

        int size = list.size();
        // A single term, such as "-x" or "2^-1", is parsed from the original text without a "+"
        // node.
        if (size == 1) {
            return parseDiv(input);
        }
        Node[] nodes = new Node[size];

        for (int i = 0; i < size; i++) {
            nodes[i] = parseDiv(list.get(i));
        }
        return new Node("+", nodes);
    }

    // Allows one slash per fraction block. "a/b/c" splits into three parts and "a/" into one, and
    // both throw too_many_division.
    Node parseDiv(String input) throws Exception {
        int index = input.indexOf("/");

        if (index >= 0) {
            Node top, bottom;
            // A fraction ends at the first space after its slash and the spaces right behind it;
            // what follows multiplies it, e.g. "a/b c" becomes (a/b)*c.
            int next = index + 1;
            while (next < input.length() && input.charAt(next) == ' ') {
                next++;
            }
            next = input.indexOf(" ", next);
            String[] split;
            if (next < 0) {
                // "a / b" reaches this branch: the spaces after the slash are skipped and no later
                // space exists, so the parts "a " and " b" go to parseMul.
                split = input.split("/");
                if (split.length == 2) {
                    top = parseMul(split[0]);
                    bottom = parseMul(split[1]);
                    return Node.newDiv(top, bottom);
                }
            } else {
                String block = input.substring(0, next);
                String remain = input.substring(next + 1, input.length());
                split = block.split("/");

                if (split.length == 2) {
                    top = parseMul(split[0]);
                    bottom = parseMul(split[1]);
                    // The text after the fraction goes back through parseDiv, so "a/b c/d" becomes
                    // (a/b)*(c/d).
                    return Node.newMul(Node.newDiv(top, bottom), parseDiv(remain));
                }
            }

            throw new Exception("too_many_division");
        }

        return parseMul(input);
    }

    // Treats spaces and "*" alike as multiplication and parses each factor with parseFunction.
    Node parseMul(String input) throws Exception {
        String valid = input.replace(" ", "*"); // x y

        // Runs of spaces or stars shrink to one "*", so "2  x" gives the factors 2 and x. A
        // leading space still leaves an empty first factor, which parsePolynom turns into the
        // number 1.
        while (valid.indexOf("**") >= 0) {
            valid = valid.replace("**", "*");
        }

        String[] split = valid.split("[*]");
        Node[] nodes = new Node[split.length];

        for (int i = 0; i < split.length; i++) {
            nodes[i] = parseFunction(split[i]);
        }
        return Node.newMul(nodes);
    }

    // Looks for the first entry of Knowledge.functions that occurs anywhere in the text. The text
    // before the match becomes a coefficient factor and the text after it becomes the argument;
    // with no match, the text is a polynomial term.
    Node parseFunction(String input) throws Exception {
        Node node;

        int prev, next;
        for (String s : Knowledge.functions) {
            prev = input.indexOf(s);
            if (prev >= 0) {
                next = prev + s.length();
                String before = input.substring(0, prev);
                String str = input.substring(next);

                // A single digit followed by "$" marks a powered function applied to a group. For
                // "sin2$A" the exponent is "2" and the base is "$A", which gives pow(sin($A, 2),
                // 2), so the function node already carries its exponent. Only one digit is taken
                // as the exponent.
                if (next + 1 < input.length() && Character.isDigit(input.charAt(next)) && input.charAt(next + 1) == '$') {
                    String realExpo = input.substring(next, next + 1);
                    String realBase = input.substring(next + 1);

                    Node expo = new Node(realExpo);
                    Node exp1 = new Node(s, parseSimple(realBase), expo);
                    node = Node.newPow(exp1, expo);

                    if (before.length() > 0) {
                        node = Node.newMul(parsePolynom(before), node);
                    }

                } else {
                    node = new Node(s, parseSimple(str));
                    if (before.length() > 0) {
                        node = Node.newMul(parsePolynom(before), node);
                    }
                }
                return node;
            }
        }

        return parsePolynom(input);
    }

    // Reads a term made of a coefficient, letters and an exponent. Leading digits, dots and minus
    // signs form the coefficient, and the characters up to the next digit, dot, minus or "^" form
    // the base. Everything after that is the exponent, so "2x3" gives 2*x^3 even without "^".
    Node parsePolynom(String input) throws Exception {
        int index = 0;
        int size = input.length();
        String coeff = "";
        String base = "";
        String expo = "";

        char ch = 0;
        while (index < size) {
            ch = input.charAt(index);
            if (Character.isDigit(ch) || ch == '.' || ch == '-') {
                coeff += ch;
                index++;
            } else {
                break;
            }
        }
        // A bare minus, as in "-x", means a coefficient of -1.
        if (coeff.equals("-")) {
            coeff = "-1";
        }

        // A number directly before "^" is the base, not a coefficient: "2^x" gives base "2" and
        // coefficient "1".
        if (ch == '^') {
            base = coeff;
            coeff = "1";
            index++;
        } else {
            while (index < size) {
                ch = input.charAt(index);

                if (Character.isDigit(ch) || ch == '.' || ch == '-') {
                    break;
                } else if (ch == '^') {
                    index++;
                    break;
                }
                base += ch;
                index++;
            }

            if (coeff.length() < 1) {
                coeff = "1";
            }
        }

        while (index < size) {
            ch = input.charAt(index);
            expo += ch;
            index++;
        }

        base = Knowledge.replaceGreeks(base);
        expo = Knowledge.replaceGreeks(expo);

        int count = base.length();
        // A term without letters is just its coefficient, e.g. "4", or "1" for empty text.
        if (count < 1) {
            return new Node(coeff);
        }

        Node nodeCoeff = new Node(coeff);
        Node nodeBase = new Node(base);
        Node nodeExpo;
        if (expo.length() > 0) {
            nodeExpo = parseSimple(expo);
        } else {
            nodeExpo = new Node("1");
        }

        // number exception condition
        try {
            double n = Double.parseDouble(base);

            // number^expo
            // if number was negative, convert (-num)^expo to (coeff*-1(num))*[-num]^expo
            double f = nodeCoeff.getf();
            // Only the "^" branch can produce a negative base. "-2^x" has base -2 and coefficient
            // 1, so the result is -1*(2^x): the sign is taken out of the power.
            if (n < 0) {
                return Node.newMul(new Node(-f), Node.newPow(new Node(-n), nodeExpo));
            }

            // number^expo
            // number was positive
            return Node.newMul(nodeCoeff, Node.newPow(nodeBase, nodeExpo));
        } catch (Exception e) {

            // variable^expo
            // only one variable
            if (count == 1) {
                return Node.newMul(nodeCoeff, Node.newPow(nodeBase, nodeExpo));
            }

            // split base to mulitple node. abcx -> {1, a, b, c, x}
            int j = 0;
            count = base.length();
            // Each "$X" token is two characters but a single factor, so the factor count is the
            // base length without "$" signs; one more slot holds the coefficient.
            int extra = base.replace("$", "").length();

            Node[] nodes = new Node[extra + 1];
            nodes[j++] = nodeCoeff;

            for (int i = 0; i < count; i++) {
                if (base.charAt(i) == '$') {
                    nodes[j++] = new Node(base.substring(i, i + 2));
                    i++;
                } else {
                    nodes[j++] = new Node(base.substring(i, i + 1));
                }
            }

            // The exponent binds only to the last factor: "3xy^2" gives [3, x, y^2].
            if (expo.length() > 0) {
                nodes[nodes.length - 1] = Node.newPow(nodes[nodes.length - 1], nodeExpo);
            }

            return Node.newMul(nodes);
        }
    }

    // extract parentheses groups
    String collapse(String input) throws Exception {
        // Replaces each outermost parenthesized group with a "$" token, parses the group's inner
        // text through parsePriv and stores the tree in mCompound. For "2(x+1)" the output is
        // "2$A", and $A holds the tree of "x+1". Nested groups are handled inside that recursive
        // parse.
        if (input.indexOf("(") < 0) {
            return input;
        }

        int size = input.length();
        int closeCount = 0;
        ArrayList<String> list = new ArrayList();
        String buf = "";

        for (int i = 0; i < size; i++) {
            char ch = input.charAt(i);

            if (ch == '(') {
                if (buf.length() > 0) {
                    list.add(buf);
                    buf = "";
                }

                int mark = i;
                closeCount++;

                for (int j = i + 1; j < size; j++) {
                    ch = input.charAt(j);
                    if (ch == '(') {
                        closeCount++;
                    }

                    if (ch != ')') {
                        continue;
                    }

                    if (--closeCount == 0) {
                        // The token is taken before the recursive parse, so an outer group gets
                        // its letter before the groups nested in it.
                        String index = "$" + (mCompoundIndex++);
                        String compound = input.substring(mark + 1, j);

                        list.add(index);
                        mCompound.put(index, parsePriv(compound));
                        // continue after the closing parenthesis
                        i = j;
                        break;
                    }
                }

                // A "(" without a matching ")" leaves the count above zero.
                if (closeCount > 0) {
                    throw new Exception("bracket_not_match");
                }
            } else {
                buf += ch;
            }
        }

        if (buf.length() > 0) {
            list.add(buf);
        }

        String output = "";
        for (String str : list) {
            output += str;
        }

        return output;
    }

    // a whole input that is one parentheses group is that group's value
    Node expandRoot(Node node) {
        return (node.nodes == null && mCompound.containsKey(node.name)) ? mCompound.get(node.name) : node;
    }

    // replace variable compound ($index) with parentheses group value
    void expand(Node node) {
        Node[] nodes = node.nodes;
        if (nodes != null) {
            for (int i = 0; i < nodes.length; i++) {
                Node current = nodes[i];

                if (current.name.startsWith("$")) {
                    // The stored Node object itself goes into the tree, not a copy, and it is then
                    // expanded in turn.
                    nodes[i] = mCompound.get(current.name);
                }
                expand(nodes[i]);
            }
        }
    }

    void afterExpand(Node node) {
        if (node.nodes == null) {
            return;
        }

        // The exponent of a powered function (a power itself is none) is copied into the function
        // node as a second operand; only the top level and direct factors of a product are
        // checked, with deeper recursion only through other node types.
        if (node.isPow() && Knowledge.isFunction(node.first().name) && !node.first().isPow()) {
            node.first().nodes = new Node[]{node.first().nodes[0], node.second()};
        } else if (node.isMul()) {
            for (Node comp : node.nodes) {
                if (comp.isPow() && Knowledge.isFunction(comp.first().name) && !comp.first().isPow()) {
                    comp.first().nodes = new Node[]{comp.first().nodes[0], comp.second()};
                }
            }
        } else {
            for (Node comp : node.nodes) {
                afterExpand(comp);
            }
        }
    }
}
