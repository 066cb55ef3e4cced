/*
 * Renders a Node expression tree back to infix text by recursing over the children and choosing
 * the form from the node kind. The kinds are equals chains, function calls, ranges, sums,
 * products, quotients, powers, factorials, named functions and leaves. Children for which
 * isCompound is true get parentheses as factors, divisors, bases, exponents and arguments of named
 * functions. Leaves print as numbers formatted to precision digits plus any unit, or else as their
 * name.
 */
package com.syrodex.math;

/**
 * convert node model into string
 */
public class Texter {
    final static int precision = 6; // digits used when formatting numbers

    public String toText(Node model)
    {
        String text = null;
        String name = model.name;
        Node[] nodes = model.nodes;

        if (model.isEqual()) {
            text = toText(nodes[0]);
            for (int i = 1; i < nodes.length; i++) {
                text += "=" + toText(nodes[i]);
            }
        }
        else if (model.isFunction()) {
            // A function node with one child prints only that child. Otherwise nodes[0] is the
            // name and the rest are arguments, so f, a, b gives f(a,b).
            if (nodes.length == 1) {
                text = toText(nodes[0]);
            }
            else { // paren function
                String args = toText(nodes[1]);
                for (int i = 2; i < nodes.length; i++) {
                    String param = toText(nodes[i]);
                    args += "," + param;
                }
                text = toText(nodes[0]) + "(" + args + ")";
            }
        }
        else if (model.isRange()) {
            text = toText(nodes[0]) + ".." + toText(nodes[1]);
        }
        else if (model.isAdd()) {
            text = toText(nodes[0]);
            for (int i = 1; i < nodes.length; i++) {
                String node = toText(nodes[i]);
                // A term that already starts with '-' joins without '+', so a and -b give a-b.
                text += (node.charAt(0) == '-' ? "" : "+") + node;
            }
        }
        else if (model.isMul()) {
            String cmd = "";
            for (int i = 0; i < nodes.length; i++) {
                String node = toText(nodes[i]);
                // A leading factor -1 becomes a unary minus: -1, x gives -x.
                if (i == 0 && node.equals("-1")) {
                    cmd += "-";
                }
                else {
                    if (nodes[i].isCompound())
                        node = "(" + node + ")";
                    node += "*";
                    cmd += node;
                }
            }
            // Drops the trailing '*'; a product whose only factor is -1 leaves just "-", which
            // prints as -1.
            text = cmd.equals("-") ? "-1" : cmd.substring(0, cmd.length() - 1); // without last '*'
        }
        else if (model.isDiv()) {
            text = toText(nodes[0]);
            if (nodes[0].isCompound())
                text = "(" + text + ")";
            // Divisions chain left to right: a, b, c gives a/b/c.
            for (int i = 1; i < nodes.length; i++) {
                String node = toText(nodes[i]);
                text += "/";
                if (nodes[i].isCompound())
                    node = "(" + node + ")";
                text += node;
            }
        }
        else if (model.isPow()) {
            String base = toText(nodes[0]);
            String power = toText(nodes[1]);
            if (nodes[0].isCompound())
                base = "(" + base + ")";
            if (nodes[1].isCompound())
                power = "(" + power + ")";
            text = base + "^" + power;
        }
        else if (model.isFac()) {
            String cmd = toText(nodes[0]);
            if (nodes[0].isCompound())
                cmd = "(" + cmd + ")";
            text = cmd + "!";
        }
        else {
            // test function "sin|cos|..."
            boolean isFnc = false;
            // A name found in Knowledge.functions prints as a prefix: sin with x gives sinx, and
            // with a compound argument sin(...).
            for (String fnc : Knowledge.functions) {
                if (name.equals(fnc)) {
                    isFnc = true;
                    String cmd = toText(nodes[0]);
                    text = fnc + (nodes[0].isCompound() ? "(" + cmd + ")" : cmd);
                    break;
                }
            }
            if (!isFnc) {
                try {
                    // Names that parse as numbers are reformatted; any other name, such as a
                    // variable, lands in the catch and prints as is.
                    double value = Double.parseDouble(name);
                    text = UMath.format(value, precision, false) + (model.unit != null ? model.unit : "");
                }
                catch (Exception e) {
                    text = name;
                }
            }
        }

        return text;
    }
}
