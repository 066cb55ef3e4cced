/*
 * Samples a one- or two-statement definition through the parser's evaluator and turns it into
 * drawable line pieces, a plot box, axis labels, a y scale and x-axis crossings. create clears the
 * pieces and picks one of four paths (parametric, implicit, polar or explicit); each path sets
 * mLabels and writes mBox, and getPlotRange supplies the sampled interval to all of them. The
 * explicit, polar and parametric paths step the parameter at fixed intervals, closing a piece when
 * a value jumps and skipping ahead until values settle. The implicit path evaluates lhs minus rhs
 * on a grid and traces its zero contour with MarchingSquare. Only the explicit path rescales y
 * into mScale and refines sign changes into mCross with Newton steps in calcOthers.
 */
package com.syrodex.math;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * 2D function curve and box .
 */
public class Curve {
    /**
     * Minimum width getPlotRange gives a range whose end is not above its start, so a range of
     * 5..5 becomes 5..5.1 and later spans are never zero or negative.
     */
    static final float rangeDelta = 0.1f;

    /**
     * Line pieces from the last create call; create clears the list first, destroy empties it, and
     * the index-based getters read it.
     */
    ArrayList<Piece> mPieces;
    /**
     * Plot box as {minX, maxX, minY, maxY, 0, 0}; null until a create path writes it and again
     * after destroy. On the explicit path the y entries are already multiplied by mScale.
     */
    float[] mBox;
    float[] mMaxima;
    /**
     * Axis labels: {variable, function, function} for explicit curves, {x key, y key, y key} for
     * parametric and implicit ones, and {"x", "y", r name} for polar ones.
     */
    String[] mLabels;
    /**
     * Crossing points as flat (x, 0) pairs; replaced by calcOthers after an explicit create and
     * extended by addCross.
     */
    float[] mCross;
    /**
     * Factor applied to y so that the explicit box keeps a reasonable aspect; create resets it to
     * 1, so the other paths leave it at 1.
     */
    float mScale;
    /**
     * One of the IGraph.TYPE_* values, set by create to match the path it took.
     */
    int mType;

    /**
     * mCross starts empty so getCross and addCross work before create; mBox and mLabels stay null
     * until then.
     */
    public Curve() {
        mPieces = new ArrayList<Piece>();

        mCross = new float[0];
        mScale = 1;
        mType = IGraph.TYPE_EXPLICIT;
    }

    public int getPieceCount() {
        return mPieces.size();
    }

    /**
     * Index runs from 0 to getPieceCount() - 1; the same holds for getColors and getIndices.
     */
    public float[] getVertices(int index) {
        return mPieces.get(index).vertices;
    }

    public float[] getColors(int index) {
        return mPieces.get(index).colors;
    }

    public short[] getIndices(int index) {
        return mPieces.get(index).indices;
    }

    public float[] getBox() {
        return mBox;
    }

    public String[] getLabels() {
        return mLabels;
    }

    public float getScale() {
        return mScale;
    }

    public int getType() {
        return mType;
    }

    public float[] getCross() {
        return mCross;
    }

    /**
     * Appends after the existing values: Arrays.copyOf zero-pads to m + n and the loop fills the
     * tail, so 2 existing values plus 4 new ones give 6. Input should be pairs to keep the (x, y)
     * layout.
     */
    public void addCross(float[] cross) {
        int m = mCross.length;
        int n = cross.length;

        float[] a = Arrays.copyOf(mCross, m + n);
        for (int i = 0; i < n; i++) {
            a[m + i] = cross[i];
        }

        mCross = a;
    }

    /**
     * Each piece is destroyed before the list is cleared. mCross, mScale and mType keep their
     * values, while getBox and getLabels return null until the next create.
     */
    public void destroy() {
        for (Piece piece : mPieces) {
            piece.destroy();
        }
        mPieces.clear();

        mBox = null;
        mLabels = null;
    }

    /**
     * Chooses the kind of curve from the statements. Two statements give parametric. A difference
     * with two free variables gives implicit. An r of θ or φ gives polar. Anything else is a plain
     * y(x), explicit.
     */
    public void create(Parser parser, ArrayList<Node> statements, int resolution, int color) {
        long t = System.currentTimeMillis();

        Evaluator evaluator = parser.getEvaluator();

        // This clear is what empties mPieces for every path, because createParametric and
        // createImplicit only append.
        mPieces.clear();
        mScale = 1;

        /**
         * Function Definition.
         */
        if (statements.size() == 2) {
            // The two statements are read as x(t) and y(t).
            mType = IGraph.TYPE_PARAMETRIC;

            createParametric(parser, statements, resolution, color);
        } else {
            Node statement1 = statements.get(0);
            Node lhs1 = statement1.first();
            Node rhs1 = statement1.second();

            // Break handling in the sample loop runs only when the right-hand side reports
            // discontinuous parts.
            boolean brk = rhs1.hasDiscontinuous();

            /**
             * Force check for implicit curve.
             */
            try {
                // Builds lhs + (-1) * rhs, that is lhs - rhs, and asks for its free variables.
                // Exactly two, with an expression on the left, routes the equation to the contour
                // tracer. Any exception here falls through to the polar and explicit checks.
                Node subtract = Node.newAdd(statement1.first(), Node.newMul(new Node("-1"), statement1.second()));
                String[] v = evaluator.getFunctionArgs(subtract, false);

                if (v.length == 2 && statement1.first().isExpression()) {
                    Log.i("Curve  isImplicitCurve %s  %s  %s", statement1, v[0], v[1]);

                    mType = IGraph.TYPE_IMPLICIT;
                    createImplicit(parser, statements, resolution, color, v);

                    return;
                }
            } catch (Exception e) {
                // do nothing
            }

            // The left side is read as a call such as f(x): child 0 names the function, child 1
            // the variable.
            String keyY = lhs1.nodes[0].name;
            String key = lhs1.nodes[1].name;

            mLabels = new String[]{key, keyY, keyY};
            Log.i("Curve  %s(%s)  %s", keyY, key, statement1);

            /**
             * Is Polar Curve.
             */
            if (keyY.startsWith("r") && ( key.equals("θ") || key.equals("φ") )) {
                // Reached only when the function name starts with "r" and the variable is θ or φ,
                // as in r(θ); createPolar then replaces mLabels.
                mType = IGraph.TYPE_POLAR;
                createPolar(parser, statements, resolution, color);

                return;
            }

            float[] range = getPlotRange(parser, statement1, key, false);
            float start = range[0];
            float end = range[1];

            Log.i("Curve  range  %.2f..%.2f \n", start, end);

            /**
             * Probe steps.
             */
            int segment = resolution;
            Log.i("Curve  segment  %d \n", segment);
            // segment + 1 samples cover both ends. For example, resolution 100 over -1..1 gives
            // step 0.02 and 101 samples.
            int count = segment + 1;
            double step = (end - start) / segment;

            // 75% of the x span (1.5 for -1..1). It is passed to every piece and caps the y range
            // once the curve splits.
            float vLimit = (float) (0.75 * UMath.abs(end - start));

            /**
             * Calculate points.
             */
            double y = 0;
            // last keeps the previous sample so jump can compare consecutive values.
            double last = 0;
            double minY = Double.MAX_VALUE;
            double maxY = -minY;
            boolean isMulti = false;
            // Sign of the previous sample. Because it starts at 0, the first sample is also
            // recorded as a guess unless UMath.sign gives 0 for it.
            int sign = 0;
            // guesses holds x values near possible roots; calcOthers uses them as Newton starting
            // points.
            ArrayList<Double> guesses = new ArrayList<Double>();
            ArrayList<Float> samples = new ArrayList<Float>();

            {
                double x = start;

                // i and x advance together at the loop end and also inside the skip loop below, so
                // the for header has no update.
                for (int i = 0; i < count; ) {
                    evaluator.putFloat(key, x);
                    evaluator.beginEval();

                    last = y;
                    y = evaluator.evalf(keyY);

                    /**
                     * Guesses of cross zero.
                     */
                    if (UMath.zero(y) && (i == 0 || i == segment)) {
                        // A zero at either end cannot show up as a sign change, so it is recorded
                        // directly. y and sign are then taken from x + step, so the next
                        // comparison is made against that value instead of 0.
                        guesses.add(x);

                        evaluator.putFloat(key, x + step);
                        evaluator.beginEval();

                        last = y;
                        y = evaluator.evalf(keyY);

                        sign = UMath.sign(y);            // correct sign
                    }

                    // A sign differing from the previous sample marks a root between them; the
                    // later x is stored.
                    if (UMath.sign(y) != sign) {
                        guesses.add(x);

                        // update
                        sign = UMath.sign(y);
                    }

                    /**
                     * Discontinuous nodes.
                     */
                    if (brk && jump(y, last)) {
                        // Near x = ±1 (within 0.1), the function is evaluated at exactly ±1. If
                        // that value does not jump from last, it is kept at the current x as an
                        // end vertex for the piece being closed.
                        if (UMath.abs(UMath.abs(x) - 1) < 0.1) {
                            evaluator.putFloat(key, UMath.sign(x));
                            evaluator.beginEval();

                            y = evaluator.evalf(keyY);

                            if (!jump(y, last)) {
                                samples.add((float) x);
                                samples.add((float) y);
                                samples.add(0f);
                            }
                        }

                        // More than one float means at least one vertex, since each vertex is 3
                        // floats. The flags depend on whether this is the first sample and whether
                        // pieces already exist.
                        if (samples.size() > 1) {
                            mPieces.add(new Piece(samples, vLimit, i == 0 || (mPieces.size() > 0), i > 0));
                        }

                        // Marks the curve as split, so the y range is later capped to ±vLimit;
                        // samples near a break may reach ±80 before jump fires.
                        isMulti = true;
                        samples = new ArrayList<Float>();

                        /**
                         * Handle discontinuous segments.
                         */
                        while (i < count && jump(y, last)) {
                            // The first pass re-evaluates the current x. Each pass advances i and
                            // x, so the outer loop resumes past the break, and the values skipped
                            // here are never stored.
                            evaluator.putFloat(key, x);
                            evaluator.beginEval();

                            last = y;
                            y = evaluator.evalf(keyY);

                            i++;
                            x += step;
                        }

                        // The same ±1 probe runs at the resume point, seeding the new piece.
                        if (UMath.abs(UMath.abs(x) - 1) < 0.1) {
                            evaluator.putFloat(key, UMath.sign(x));
                            evaluator.beginEval();

                            y = evaluator.evalf(keyY);

                            if (!jump(y, last)) {
                                samples.add((float) x);
                                samples.add((float) y);
                                samples.add(0f);
                            }
                        }

                    } else {
                        // Regular sample: a vertex with z = 0. Only these samples widen minY and
                        // maxY.
                        samples.add((float) x);
                        samples.add((float) y);
                        samples.add(0f);

                        minY = Math.min(minY, y);
                        maxY = Math.max(maxY, y);
                    }

                    i++;
                    x += step;
                }
            }

            /**
             * End of Calculate points.
             */
            if (samples.size() > 1) {
                // Keeps the trailing piece; with no breaks, this is the only piece.
                mPieces.add(new Piece(samples, vLimit, mPieces.size() > 0, false));
            }

            /**
             * No pieces.
             */
            if (mPieces.size() < 1) {
                // Nothing was kept, for example because every value jumped, so a default -1..1
                // range is used.
                minY = -1;
                maxY = 1;
            }

            /**
             * Multi pieces.
             */
            if (isMulti) {
                // Caps the y range to ±vLimit when the curve split; -1..1 gives ±1.5.
                if (minY < -vLimit) {
                    minY = -vLimit;
                }
                if (maxY > vLimit) {
                    maxY = vLimit;
                }
            }

            /**
             * Correct values.
             */
            minY = UMath.near(minY);
            // Both ends are snapped with UMath.near before the shaping rules below.
            maxY = UMath.near(maxY);

            // A range that straddles zero, with ends differing in size by under about half a unit,
            // becomes symmetric about the larger side. For example, -2..2.4 gives |2 - 2.4| = 0.4,
            // so the range becomes -2.4..2.4.
            if (minY < 0 && maxY > 0 && UMath.abs(-minY - maxY) < 0.501f) {
                maxY = Math.max(-minY, maxY);
                minY = -maxY;
            }

            // A positive range whose bottom is below 0.501 is extended down to 0, so 0.3..5
            // becomes 0..5.
            if (minY > 0  && maxY > 0 && UMath.abs(minY) < 0.501f) {
                minY = 0;
            }

            /**
             * Prevent zero-range.
             */
            if (UMath.equal(minY, maxY)) {
                // A flat curve such as y = 3 gets the range 2..4.
                minY -= 1;
                maxY += 1;
            }

            /**
             * Normalize to box.
             */
            float scale = (float) ((end - start) / (maxY - minY));
            // scale is the x span over the y span, and y is rescaled only when one span exceeds
            // three times the other. x -1..1 with y -10..10 gives 0.1, so the box y becomes -1..1
            // and mScale 0.1; a ratio of 0.5 leaves mScale at 1.
            if (scale < 1.f / 3 || scale >= 3.f) {
                mScale = scale;

                minY *= scale;
                maxY *= scale;
            }

            /**
             * Update range.
             */
            mBox = new float[]{start, end, (float) minY, (float) maxY, 0, 0};

            /**
             * Prevent mBox zero-range.
             */
            if (UMath.equal(mBox[2], mBox[3])) {
                // Checked again after scaling, so the box always has some height.
                mBox[2] -= 1;
                mBox[3] += 1;
            }

            Log.i("Curve  box  %.2f %.2f %.2f %.2f", mBox[0], mBox[1], mBox[2], mBox[3]);
            Log.i("Curve  scale  %.2f", mScale);

            /**
             * Upload buffers.
             */
            for (Piece piece : mPieces) {
                // Dividing by mScale passes the unscaled y range, e.g. -10..10 in the example
                // above.
                piece.update((float) minY / mScale, (float) maxY / mScale, color, true);
            }

            Log.i("Curve  pieces %d \n", mPieces.size());
            Log.i("Curve  took %d ms \n", System.currentTimeMillis() - t);

            /**
             * Calculate others info.
             */
            calcOthers(key, keyY, step, evaluator, guesses);
        }
    }

    /**
     * Runs Newton iterations from each guess toward f = 0 and rebuilds mCross from the roots
     * found. Duplicate roots collapse in the HashSet, and the order of the pairs follows the set,
     * not x.
     */
    void calcOthers(String key, String keyY, double step, Evaluator evaluator, ArrayList<Double> guesses) {
        /**
         * Find cross points.
         */
        HashSet<Float> xs = new HashSet<Float>();
        for (double guess : guesses) {
            Log.i("Curve  GUESS %.6f \n", guess);

            double x = guess;

            // At most 50 iterations per guess; a NaN value ends that guess without a root.
            for (int k = 0; k < 50; k++) {
                evaluator.putFloat(key, x);
                evaluator.beginEval();

                double y = evaluator.evalf(keyY);

                if (UMath.nan(y)) {
                    break;
                }

                // On reaching zero, a rounded x is stored if it also evaluates to zero, otherwise
                // the raw x.
                if (UMath.zero(y)) {
                    // Within 0.02 of the origin, exactly 0 is tried; elsewhere UMath.near(x) is
                    // tried.
                    if (UMath.abs(x) < 0.02) {
                        evaluator.putFloat(key, 0);
                        evaluator.beginEval();

                        if (UMath.zero(evaluator.evalf(keyY))) {
                            xs.add(0f);
                        } else  {
                            xs.add((float) x);
                        }
                    } else {
                        evaluator.putFloat(key, UMath.near(x));
                        evaluator.beginEval();

                        if (UMath.zero(evaluator.evalf(keyY))) {
                            xs.add((float) UMath.near(x));
                        } else  {
                            xs.add((float) x);
                        }
                    }

                    break;
                }

                // p = f(x)
                // p' = (f(x) - f(x - step)) / step
                evaluator.putFloat(key, x - step);
                // The slope is a backward difference over one sample step, so no derivative
                // expression is needed.
                evaluator.beginEval();

                double last = evaluator.evalf(keyY);
                if (UMath.nan(last)) {
                    break;
                }

                // Newton update x -= f / f'. For f = x² - 2 at x = 1.5 with step 0.02: f = 0.25,
                // f(1.48) = 0.1904, slope 2.98, so the next x is 1.4161.
                double diff = (y - last) / step;
                x -= y / diff;
            }
        }

        /**
         * Cross points.
         */
        int i = 0;

        // Two floats per root, (x, 0), matching the layout addCross extends.
        mCross = new float[xs.size() * 2];
        for (float x : xs) {
            mCross[i++] = x;
            mCross[i++] = 0;

            Log.i("Curve  cross %.6f \n", x);
        }
    }

    /**
     * Samples r over the angle, converts each sample to Cartesian points and splits at breaks. The
     * box keeps x and y separately, with no y scaling and no crossings.
     */
    void createPolar(Parser parser, ArrayList<Node> statements, int resolution, int color) {
        long t = System.currentTimeMillis();

        mPieces.clear();

        Node statement1 = statements.get(0);
        Node lhs1 = statement1.nodes[0];

        String keyR = lhs1.nodes[0].name;
        String key = lhs1.nodes[1].name;

        mLabels = new String[]{"x", "y", keyR};
        Log.i("CurvePolar  %s(%s) \n", keyR, key);

        /**
         * Create Mesh.
         */
        float[] range = getPlotRange(parser, statement1, key, true);
        float start = range[0];
        float end = range[1];

        Log.i("CurvePolar  range  %.2f..%.2f \n", start, end);

        /**
         * Probe steps.
         */
        int segment = (int) (30 * (end - start));
        // 30 segments per unit of angle; resolution is not used here, so 0..2 gives 60 segments.
        Log.i("CurvePolar  segment  %d \n", segment);
        int count = segment + 1;
        double step = (end - start) / segment;

        float vLimit = (float) (0.75 * UMath.abs(end - start));

        /**
         * Calculate points.
         */
        double minX = Double.MAX_VALUE;
        double maxX = -minX;
        double minY = minX;
        double maxY = -minY;
        boolean isMulti = false;
        ArrayList<Float> vertices = new ArrayList<Float>();

        Evaluator evaluator = parser.getEvaluator();

        {
            double x = start;

            for (int i = 0; i < count; ) {
                evaluator.putFloat(key, x);
                evaluator.beginEval();

                double r = evaluator.evalf(keyR);

                // x = r cos θ, y = r sin θ, rounded to float before the jump tests.
                double xr = (float) (r * Math.cos(x));
                double yr = (float) (r * Math.sin(x));
                // Only the absolute test is used here: non-finite values or magnitudes above 80 in
                // either coordinate.
                if (jump(xr) || jump(yr)) {
                    if (vertices.size() > 1) {
                        mPieces.add(new Piece(vertices, vLimit, true));
                    }

                    isMulti = true;
                    vertices = new ArrayList<Float>();

                    while (i < count && (jump(xr) || jump(yr))) {
                        // Re-evaluates until both coordinates settle, advancing i and x each pass.
                        evaluator.putFloat(key, x);
                        evaluator.beginEval();

                        r = evaluator.evalf(keyR);
                        xr = (float) (r * Math.cos(x));
                        yr = (float) (r * Math.sin(x));

                        i++;
                        x += step;
                    }
                } else {
                    vertices.add((float) xr);
                    vertices.add((float) yr);
                    vertices.add(0f);

                    minX = Math.min(minX, xr);
                    maxX = Math.max(maxX, xr);

                    minY = Math.min(minY, yr);
                    maxY = Math.max(maxY, yr);
                }

                i++;
                x += step;
            }
        }

        /**
         * End of Calculate points.
         */
        if (vertices.size() > 1) {
            // Keeps the trailing piece.
            mPieces.add(new Piece(vertices, vLimit, false));
        }

        /**
         * No pieces.
         */
        if (mPieces.size() < 1) {
            // Nothing kept, so a unit square is used.
            minX = -1;
            maxX = 1;
            minY = -1;
            maxY = 1;
        }

        /**
         * Multi pieces.
         */
        if (isMulti) {
            // Only y is capped on a split curve; x keeps its full extent.
            if (minY < -vLimit) {
                minY = -vLimit;
            }
            if (maxY > vLimit) {
                maxY = vLimit;
            }
        }

        /**
         * Correct values.
         */
        minX = UMath.near(minX);
        maxX = UMath.near(maxX);
        minY = UMath.near(minY);
        maxY = UMath.near(maxY);

        // Same half-unit symmetry rule as the explicit path, applied to x and then y.
        if (minX < 0 && maxX > 0 && UMath.abs(-minX - maxX) < 0.501f) {
            maxX = Math.max(-minX, maxX);
            minX = -maxX;
        }
        if (minY < 0 && maxY > 0 && UMath.abs(-minY - maxY) < 0.501f) {
            maxY = Math.max(-minY, maxY);
            minY = -maxY;
        }

        /**
         * Update range.
         */
        mBox = new float[]{(float) minX, (float) maxX, (float) minY, (float) maxY, 0, 0};

        /**
         * Upload buffers.
         */
        for (Piece piece : mPieces) {
            // Raw y bounds are passed, since mScale is 1 here.
            piece.update((float) minY, (float) maxY, color, true);
        }

        Log.i("CurvePolar  pieces %d \n", mPieces.size());
        Log.i("CurvePolar  took %d ms \n", System.currentTimeMillis() - t);
    }

    /**
     * True for NaN, ±infinity, or any value beyond ±80.
     */
    boolean jump(double x) {
        return UMath.nan(x) || UMath.inf(x) || UMath.infNeg(x) || x > 80 || x < -80;
    }

    /**
     * Also true when consecutive values change sign with a difference above 3: 2 to -2 jumps
     * (difference 4), 1 to -1 does not.
     */
    boolean jump(double y, double last) {
        return jump(y) || (y * last < 0 && Math.abs(y - last) > 3);
    }

    /**
     * True when y lies within 0.001 of any listed value; an empty array gives false.
     */
    boolean jump(double y, double[] singulars) {
        boolean jump = false;
        for (double i : singulars) {
            if (UMath.abs(y - i) < 0.001) {
                jump = true;
                break;
            }
        }

        return jump;
    }

    /**
     * Steps one shared parameter through two functions and joins the (x, y) results into pieces,
     * splitting where either coordinate breaks.
     */
    void createParametric(Parser parser, ArrayList<Node> statements, int resolution, int color) {
        long t = System.currentTimeMillis();

        Node statement1 = statements.get(0);

        // Each left side is read as a call such as x(t). The parameter name and range come from
        // the first statement alone.
        Node varX = statements.get(0).nodes[0];
        Node varY = statements.get(1).nodes[0];

        String keyX = varX.nodes[0].name;
        String key = varX.nodes[1].name;

        String keyY = varY.nodes[0].name;

        mLabels = new String[]{keyX, keyY, keyY};
        Log.i("CurveParam  %s(%s)  %s(%s) \n", keyX, key, keyY, key);

        /**
         * Create Mesh.
         */
        float[] range = getPlotRange(parser, statement1, key, false);
        float start = range[0];
        float end = range[1];

        Log.i("CurveParam  range  %.2f..%.2f \n", start, end);

        /**
         * Probe steps.
         */
        int segment = resolution;
        Log.i("CurveParam  segment  %d \n", segment);
        int count = segment + 1;
        double step = (end - start) / segment;

        float vLimit = (float) (0.75 * UMath.abs(end - start));

        /**
         * Calculate points.
         */
        double minX = Double.MAX_VALUE;
        double maxX = -minX;
        double minY = minX;
        double maxY = -minY;
        boolean isMulti = false;
        ArrayList<Float> vertices = new ArrayList<Float>();

        Evaluator evaluator = parser.getEvaluator();

        {
            double x = start;

            for (int i = 0; i < count; ) {
                evaluator.putFloat(key, x);
                evaluator.beginEval();

                // One beginEval serves both evaluations at the same parameter value.
                double xr = evaluator.evalf(keyX);
                double yr = evaluator.evalf(keyY);

                // A break in either coordinate closes the current piece.
                if (jump(xr) || jump(yr)) {
                    /**
                     * Continuous points.
                     */
                    if (vertices.size() > 1) {
                        mPieces.add(new Piece(vertices, vLimit, true));
                    }

                    isMulti = true;
                    vertices = new ArrayList<Float>();

                    /**
                     * Discontinuous Segment.
                     */
                    while (i < count && (jump(xr) || jump(yr))) {
                        evaluator.putFloat(key, x);
                        evaluator.beginEval();

                        xr = evaluator.evalf(keyX);
                        yr = evaluator.evalf(keyY);

                        i++;
                        x += step;
                    }
                } else {
                    vertices.add((float) xr);
                    vertices.add((float) yr);
                    vertices.add(0f);

                    minX = Math.min(minX, xr);
                    maxX = Math.max(maxX, xr);

                    minY = Math.min(minY, yr);
                    maxY = Math.max(maxY, yr);
                }

                i++;
                x += step;
            }
        }

        /**
         * End of Calculate points.
         */
        if (vertices.size() > 1) {
            mPieces.add(new Piece(vertices, vLimit, false));
        }

        /**
         * No pieces.
         */
        if (mPieces.size() < 1) {
            minX = -1;
            maxX = 1;
            minY = -1;
            maxY = 1;
        }

        /**
         * Multi pieces.
         */
        if (isMulti) {
            // As with polar curves, only y is capped.
            if (minY < -vLimit) {
                minY = -vLimit;
            }
            if (maxY > vLimit) {
                maxY = vLimit;
            }
        }

        /**
         * Correct values.
         */
        minX = UMath.near(minX);
        maxX = UMath.near(maxX);

        minY = UMath.near(minY);
        maxY = UMath.near(maxY);

        if (minX < 0 && maxX > 0 && UMath.abs(-minX - maxX) < 0.501f) {
            maxX = Math.max(-minX, maxX);
            minX = -maxX;
        }

        if (minY < 0 && maxY > 0 && UMath.abs(-minY - maxY) < 0.501f) {
            maxY = Math.max(-minY, maxY);
            minY = -maxY;
        }

        /**
         * Update range.
         */
        mBox = new float[]{(float) minX, (float) maxX, (float) minY, (float) maxY, 0, 0};

        /**
         * Upload buffers.
         */
        for (Piece piece : mPieces) {
            // mScale stays 1 here, so raw y bounds go to the pieces.
            piece.update((float) minY, (float) maxY, color, true);
        }

        Log.i("Curve  pieces %d \n", mPieces.size());
        Log.i("Curve  took %d ms \n", System.currentTimeMillis() - t);
    }

    /***
     * Implicit Curves.
     */
    void createImplicit(Parser parser, ArrayList<Node> statements, int resolution, int color, String[] variables) {
        long t = System.currentTimeMillis();

        Node statement1 = statements.get(0);

        Node lhs1 = statement1.first();
        // The curve is where lhs - rhs is zero; the grid below samples this difference.
        Node subtract = Node.newAdd(statement1.first(), Node.newMul(new Node("-1"), statement1.second()));

        Log.i("alternateForm  %s", subtract);

        // The first variable from getFunctionArgs goes on the horizontal axis.
        String keyX = variables[0];
        String keyY = variables[1];

        mLabels = new String[]{keyX, keyY, keyY};
        Log.i("CurveImplicit  %s", statement1);

        /**
         * Create Mesh.
         */
        float[] rangeX = getPlotRange(parser, statement1, keyX, false);
        // Both variables take ranges from the same statement, so a trig function gives both the ±π
        // default.
        float[] rangeY = getPlotRange(parser, statement1, keyY, false);
        float x1 = rangeX[0];
        float x2 = rangeX[1];
        float y1 = rangeY[0];
        float y2 = rangeY[1];

        Log.i("CurveImplicit  range  %.2f..%.2f  %.2f..%.2f", x1, x2, y1, y2);

        /**
         * Probe Grid.
         */
        int segment = resolution / 4;
        int nx, ny;

        {
            // The shorter side gets segment cells and the other grows with the aspect ratio. With
            // resolution 200, x -π..π and y -1..1: d = 0.318, so ny = 50 and nx = 157.
            float d = (y2 - y1) / (x2 - x1);
            if (d < 1) {
                ny = segment;
                nx = (int) (segment / d);
            } else {
                nx = segment;
                ny = (int) (segment * d);
            }
        }
        Log.i("CurveImplicit  segment  %d \n", segment);

        // A 5% margin on each side lets contours run past the box, so clipping can find where they
        // cross its edges.
        float mx = (x2 - x1) * 0.05f;
        float my = (y2 - y1) * 0.05f;

        float X1 = x1 - mx;
        float X2 = x2 + mx;
        float Y1 = y1 - my;
        float Y2 = y2 + my;

        /**
         * Probe steps.
         */
        double dx = (X2 - X1) / nx;
        // grid[i][j] holds the value at X1 + j·dx, Y1 + i·dy.
        double dy = (Y2 - Y1) / ny;

        double minZ = Double.MAX_VALUE;
        double maxZ = -minZ;

        ArrayList<ArrayList<Piece>> pieces;
        Evaluator evaluator = parser.getEvaluator();

        /**
         * Collect grid.
         */
        double[][] grid = new double[ny][nx];

        double y = Y1;
        for (int i = 0; i < ny; i++) {
            evaluator.putFloat(keyY, y);

            double x = X1;
            for (int j = 0; j < nx; j++) {
                evaluator.putFloat(keyX, x);
                evaluator.beginEval();

                double z = evaluator.evalf(subtract);
                minZ = Math.min(minZ, z);
                maxZ = Math.max(maxZ, z);

                grid[i][j] = z;
                // endEval follows each beginEval, pairing the calls per sample.
                evaluator.endEval();

                x += dx;
            }

            y += dy;
        }

        /**
         * Marching square.
         */
        try {
            // The levels array {0} asks for the zero contour only, which pieces.get(0) returns.
            MarchingSquare marchingSquare = new MarchingSquare(X1, X2, Y1, Y2, minZ, maxZ);

            pieces = marchingSquare.buildContours(grid, new double[]{0});

            /**
             * Arrange pieces.
             */
            ArrayList<Piece> list = pieces.get(0);
            // Each traced contour is cut to the unpadded box, and every inside run becomes its own
            // piece.
            for (Piece piece : list) {
                /**
                 * Clipped by x1..x2.
                 */
                ArrayList<Float> clip = new ArrayList<Float>();

                // Vertices are stored 3 floats each: i counts vertices, j is the float offset of
                // vertex i.
                ArrayList<Float> raw = piece.getRawVertices();
                int count = raw.size() / 3;
                int j = 0;

                for (int i = 0; i < count; ) {
                    float xp = raw.get(j);
                    float yp = raw.get(j + 1);

                    /**
                     * Vertex outside.
                     */
                    if (outside(xp, yp, x1, y1, x2, y2)) {
                        // An outside vertex ends the current run, which is uploaded as a piece.
                        if (clip.size() > 0) {
                            Piece clipped = new Piece(clip, y2 + y2, false);
                            clipped.update(y1, y2, color, true);
                            mPieces.add(clipped);

                            clip = new ArrayList<Float>();
                        }

                        j += 3;
                        i++;

                        while (i < count) {
                            xp = raw.get(j);
                            yp = raw.get(j + 1);

                            /**
                             * Ignore outside points.
                             */
                            if (outside(xp, yp, x1, y1, x2, y2)) {
                                j += 3;
                                i++;
                                continue;
                            }

                            /**
                             * Pre-clipped point.
                             */
                            if (i > 0) {
                                // At re-entry, the previous outside vertex is clamped onto the box
                                // with UMath.clip, so the new run starts at the edge.
                                xp = raw.get(j - 3);
                                yp = raw.get(j + 1 - 3);

                                clip.add((float) UMath.clip(xp, x1, x2));
                                clip.add((float) UMath.clip(yp, y1, y2));
                                clip.add(0f);
                            }

                            break;
                        }
                    } else {
                        /**
                         * Vertex inside.
                         */
                        clip.add(xp);
                        clip.add(yp);
                        clip.add(0f);
                    }

                    i++;
                    j += 3;
                }

                /**
                 * Left points.
                 */
                if (clip.size() > 0) {
                    // Uploads the run left at the end of the contour.
                    Piece clipped = new Piece(clip, y2 + y2, false);
                    clipped.update(y1, y2, color, true);
                    mPieces.add(clipped);
                }
            }
        } catch (Exception e) {
            // A failure is only printed. Pieces added before it stay, and the box is still set.
            e.printStackTrace();
        }

        /**
         * Update range.
         */
        mBox = new float[]{x1, x2, y1, y2, 0, 0};

        Log.i("Curve  pieces %d \n", mPieces.size());
        Log.i("Curve  took %d ms \n", System.currentTimeMillis() - t);
    }

    /**
     * True when either coordinate falls outside its interval, as judged by UMath.inside.
     */
    private boolean outside(double x, double y, double x1, double y1, double x2, double y2) {
        return !UMath.inside(x, x1, x2) || !UMath.inside(y, y1, y2);
    }

    /**
     * Curve Range.
     */
    static float[] getPlotRange(Parser parser, Node statement, String key, boolean polar) {
        // Trig detection is a plain substring test on the statement text, so names such as cosh
        // also count.
        boolean trigo = false;

        String test = statement.toString();
        if (test.contains("cos") || test.contains("sin") || test.contains("tan") || test.contains("cot")) {
            trigo = true;
        }

        // Default ranges are 0..PI_FULL for polar curves, -π..π when trig names appear, and -1..1
        // otherwise.
        float defaultStart = polar ? 0 : (trigo ? (float) -Math.PI : -1);
        float defaultEnd = polar ? (float) Evaluator.PI_FULL : (trigo ? (float) Math.PI : 1);

        Evaluator evaluator = parser.getEvaluator();
        // A range node set for this variable has two children, evaluated as start and end; with
        // none set, the defaults apply.
        Node range = evaluator.getPlotRange(key);

        float start = range == null ? defaultStart: (float) (evaluator.evalf(range.nodes[0]));
        float end = range == null ? defaultEnd: (float) (evaluator.evalf(range.nodes[1]));

        /**
         * Correct variable range.
         */
        if (end <= start) {
            // Empty or reversed ranges become start..start + rangeDelta.
            end = start + rangeDelta;
        }

        return new float[]{start, end};
    }
}
