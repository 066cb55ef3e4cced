/*
 * Renders a list of expression trees into one bitmap in two passes. The measure method walks a
 * node recursively and returns {baseline offset, width, height}, caching width and height on each
 * node. The draw method then walks the same tree and reads those cached sizes to place text,
 * fraction bars, radicals and brackets on a Canvas. toImage measures every model to size the
 * bitmap, then draws the models as rows from top to bottom, and can add a translucent rotated
 * stamp. setDpi must run first, because it sets every font size, spacing and stroke width and
 * loads the typefaces; measure and draw both change the shared mPaint and path, and restore the
 * text size after each recursive call.
 */
package com.syrodex.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import com.syrodex.math.Knowledge;
import com.syrodex.math.Node;
import com.syrodex.math.UMath;

import java.util.ArrayList;

/**
 * Holds the paints, typefaces, spacing and path reused by every measure and draw call, so one
 * instance's state changes while it renders.
 */
public class Imager {
    /**
     * Ratio for exponents, subscripts and root indices; for example, a 40 px font gives 30 px
     * exponents.
     */
    final static float scaleFactor = 0.75f;

    /**
     * Digit count passed to UMath.format when a terminal node holds a number.
     */
    final static int precision = 6;

    /**
     * Used only by drawDemo for the stamp text.
     */
    Paint mDemoPaint = new Paint();

    /**
     * Shared by all measuring and drawing; code that changes its text size, typeface or style sets
     * it back afterwards, because the next sibling is measured or drawn with the same object.
     */
    Paint mPaint = new Paint();

    Typeface fontNormal, fontItalic;

    /**
     * Stroke width for bars, radicals and brackets; setDpi replaces this default.
     */
    float lineWidth = 5f;

    /**
     * Base text size, vertical and horizontal padding units, and the width of "+", which serves as
     * the width of every operator sign ("=", "+", "×").
     */
    float mFontHeight, mFontHeightSmall, mSpaceY, mSpaceX, mSignX;

    /**
     * Reused for bracket and polyline strokes; reset before and after each use so no earlier
     * segments remain.
     */
    Path path = new Path();

    /**
     * Must be called before toImage, measure or draw: until then the sizes and spacings are zero
     * and the typefaces are null.
     */
    public void setDpi(Context context)
    {
        // Pixels per millimetre; for example, densityDpi 320 gives 12.6, so the font height is
        // about 30.2 px.
        float dpi = context.getResources().getDisplayMetrics().densityDpi / 25.4f;

        // set the default font size from the screen density
        mFontHeight = 2.4f * dpi;
        mFontHeightSmall = scaleFactor * mFontHeight;
        // With a 30.2 px font, mSpaceX is about 3.8 px and mSpaceY about 6.0 px; every gap,
        // bracket allowance and padding below is a multiple of these.
        mSpaceX = mFontHeight / 8f;
        mSpaceY = mFontHeight / 5f;

        // 0.15 mm, truncated to whole pixels: at 12.6 px/mm, 1.89 becomes 1.
        lineWidth = (int)(0.15f * dpi);

        AssetManager am = context.getAssets();
        fontNormal = Typeface.createFromAsset(am, "Georgia-Regular.ttf");
        fontItalic = Typeface.createFromAsset(am, "Georgia-Italic.ttf");

        mPaint.setTypeface(fontNormal);
        mPaint.setTextSize(mFontHeight);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(lineWidth);
        mPaint.setAntiAlias(true);

        // Measured only after the typeface and size are set, so the sign width matches the base
        // font used for rows.
        mSignX = mPaint.measureText("+");

        mDemoPaint.setStyle(Paint.Style.STROKE);
        mDemoPaint.setColor(Color.WHITE);
        mDemoPaint.setTypeface(Typeface.create(
                "sans", Typeface.NORMAL));
        mDemoPaint.setStrokeWidth(lineWidth);
        mDemoPaint.setAntiAlias(true);
    }

    /**
     * Builds one bitmap holding each model as a row; wantStep adds the remaining right-hand sides
     * of long equalities as extra rows, and wantDemoStamp overlays the stamp. The first loop only
     * sizes the rows, and the second loop draws them at the offsets it recorded.
     */
    public Bitmap toImage(ArrayList<Node> models, boolean wantStep, boolean wantDemoStamp)
    {
        // px is the left and right margin of a row; py is the padding above and below each row.
        float px = 2*mSpaceX, py = 0.75f * mSpaceY;
        float signx = mSignX, sx = mSpaceX;

        int width = 0, height = 0;
        // Per-model layout indexed by model position; skipped models keep zeros here.
        int baseLines[] = new int[models.size()];
        int widths[] = new int[models.size()];
        int heights[] = new int[models.size()];

        // for steps
        int subHeights[][] = new int[models.size()][];
        int subWidths[][] = new int[models.size()][];
        int subBaseLines[][] = new int[models.size()][];

        for (int i = 0 ; i < models.size(); ++i)
        {
            Node model = models.get(i);
            // Models whose second child isRange are skipped in both loops; the two checks must
            // stay the same, or the bitmap height will not match what is drawn.
            if (model.second().isRange()) continue;

            if (model.isEqual())
            {
                // Small equalities are measured as a whole and drawn in one row.
                if (model.size()<=3)
                {
                    float[] dim = measure(model, mFontHeight);
                    baseLines[i] = (int)dim[0];
                    // A row's height and width include padding on both sides: a measured height of
                    // 30 with py 4.5 gives a 39 px row.
                    heights[i] = (int)(dim[2] + 2*py);
                    width = Math.max(width, (int)(dim[1] + 2*px));
                    height += heights[i];
                } else {
                    // Longer equalities show LHS = second child on the first row; each later child
                    // goes on its own row, after an "=" aligned just past the LHS.
                    Node LHS = model.first();
                    float[] dim = measure(LHS, mFontHeight);
                    int widthLHS = (int) dim[1];

                    Node firstModel = model.second();
                    dim = measure(firstModel, mFontHeight);
                    // Width of the first right-hand side plus both margins; the loop below widens
                    // it to the widest later step.
                    int widthFirst = (int)(2*px + dim[1]);
                    widthFirst = Math.max(widthFirst, 0);  //TODO: why is it needed?

                    // draw the first step
                    Node step = Node.newEqual(LHS, firstModel);
                    // The first row is measured as a new two-child equality built from the LHS and
                    // the second child.
                    dim = measure(step, mFontHeight);
                    baseLines[i] = (int)dim[0];
                    widths[i] = (int)(dim[1] + 2*px);
                    heights[i] = (int)(dim[2] + 2*py);
                    height += (int)(dim[2] + 2*py);

                    // other steps
                    if (wantStep && model.size() > 2) {
                        // Sized to the full child count so that j can index them directly; entries
                        // 0 and 1 stay zero.
                        subBaseLines[i] = new int[model.size()];
                        subWidths[i] = new int[model.size()];
                        subHeights[i] = new int[model.size()];

                        for (int j = 2; j < model.size(); ++j)
                        {
                            dim = measure(model.at(j), mFontHeight);
                            subBaseLines[i][j] = (int)dim[0];
                            subWidths[i][j] = (int)(dim[1] + 2*px);
                            subHeights[i][j] = (int)(dim[2] + 2*py);

                            // set the width
                            widthFirst = Math.max(subWidths[i][j], widthFirst);
                            // update the height
                            height += subHeights[i][j];
                        }
                    }

                    // Total width of a stepped block: LHS, space, sign, space, widest right-hand
                    // side with its margins, and one more px. For example, 50 + 4 + 20 + 4 + 116 +
                    // 8 = 202.
                    widthFirst += widthLHS + sx + signx + sx + px;
                    width = Math.max(widthFirst, width);
                    // Reserves an extra 2*py of height for each stepped block.
                    height += py + py;
                }
            } else {
                // display the step
                float[] dim = measure(model, mFontHeight);
                // Rows that are not equalities are laid out like the small-equality case.
                baseLines[i] = (int)dim[0];
                heights[i] = (int)(dim[2] + 2*py);
                width = Math.max(width, (int) (dim[1] + 2 * px));
                height += heights[i];
            }
        }
        // If every model is skipped, width and height stay 0, and Bitmap.createBitmap rejects them
        // with an IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // draw the background rectangle
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, width, height, mPaint);
        mPaint.setColor(Color.BLACK);

        // y is the top of the current row; each row's text baseline is y + its baseline offset +
        // py.
        int y = 0;
        for (int i = 0 ; i < models.size(); ++i)
        {
            Node model = models.get(i);
            if (model.second().isRange()) continue;

            if (model.isEqual())
            {
                if (model.size()<=3)
                {
                    // The baseline offset from measure puts the tallest part of the row just below
                    // the top padding.
                    draw(model, canvas,  px, y+baseLines[i] + py, mFontHeight);
                    y += heights[i];
                } else {
                    Node LHS = model.first();
                    float[] dim = measure(LHS, mFontHeight);
                    int widthLHS = (int)dim[1];

                    // draw the first step
                    float cx = px;
                    Node first = model.second();
                    Node step = Node.newEqual(LHS, first);
                    // The first row starts at the left margin; draw lays out the LHS, the sign and
                    // the first right-hand side itself.
                    draw(step, canvas, cx, y+baseLines[i] + py, mFontHeight);

                    // Column for every later "=": just past the LHS, the left margin and one
                    // space, so the signs line up under the first one.
                    cx = widthLHS + px + sx;
                    // Steps start below the first row.
                    y += heights[i];

                    if (wantStep && model.size() > 2) {
                        //draw the other steps
                        for (int j = 2; j < model.size(); ++j)
                        {
                            // draw the equal sign
                            canvas.drawText("=", cx, y+subBaseLines[i][j]+py+py, mPaint);
                            // Each later right-hand side starts one sign width and one space past
                            // the "=", at the baseline its own measure returned.
                            draw(model.at(j), canvas, cx + signx + sx, y+subBaseLines[i][j]+py, mFontHeight);
                            y += subHeights[i][j];
                        }
                    }
                }
            } else {
                // display the step
                draw(model, canvas, px, y+baseLines[i] + py, mFontHeight);
                y += heights[i];
            }
        }

        //draw the demo string
        if (wantDemoStamp)
            drawDemo(width, height, canvas, mFontHeight, 0.75f*lineWidth);

        return bitmap;
    }

    /**
     * Draws the word centred on the bitmap and rotated 30 degrees counter-clockwise, first as a
     * faint fill and then as a stronger outline in the same hue.
     */
    public void drawDemo(int width, int height, Canvas canvas, float font, float line)
    {
        Paint paint = mDemoPaint;

        // save/restore keeps the translate and rotate out of any later drawing on this canvas.
        canvas.save();
        canvas.translate(0.5f*width, 0.5f*height);
        canvas.rotate(-30);

        paint.setTextSize(font);
        // The text is measured at the size passed in, so it is centred.
        float textWidth = paint.measureText("Newton");
        paint.setStyle(Paint.Style.FILL);
        // The fill uses a low alpha byte and the outline a higher one, with the same RGB, so the
        // text stays see-through.
        paint.setColor(0x33FF6633);
        // x of minus half the width centres the text on the translated origin; y 0 is the
        // baseline, so the glyphs sit just above centre.
        canvas.drawText("Newton", -0.5f*textWidth, 0, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0x99FF6633);
        // This stroke width stays on mDemoPaint after the call.
        paint.setStrokeWidth(line);
        canvas.drawText("Newton", -0.5f*textWidth, 0, paint);

        canvas.restore();
    }

    /**
     * Returns {baseline offset from the top, width, height} for a subtree at fontSize, and stores
     * width and height on each node it visits. draw and getDivHeight read those cached values, so
     * a tree must be measured before it is drawn.
     */
    public float[] measure(Node model, float fontSize)
    {
        float[] result;
        float signx = mSignX;
        float sx = mSpaceX, sy = mSpaceY;

        String func = model.name;
        Node[] nodes = model.nodes;
        Paint paint = mPaint;

        paint.setTextSize(fontSize);

        // isYield children are stacked: width is the widest child, height is the sum, and the
        // baseline is the largest child baseline.
        if (model.isYield())
        {
            result = new float[]{0, 0, 0};
            for(Node node : nodes)
            {
                float[] val = measure(node, fontSize);

                // return to current font size
                paint.setTextSize(fontSize);

                result[0] = Math.max(result[0], val[0]);
                result[1] = Math.max(result[1], val[1]);
                result[2] += val[2];
            }
            model.width = result[1];
            model.height = result[2];
            return result;
        }

        if(model.isEqual())
        {
            result = new float[] { 0, 0, 0};

            if (nodes.length <=4) {
                // measure and draw LHS on the first line
                for (Node node : nodes) {
                    float[] val = measure(node, fontSize);

                    // return to current font size
                    paint.setTextSize(fontSize);

                    result[0] = Math.max(result[0], val[0]);
                    result[1] += val[1] + signx + 2*sx;
                    float[] h = getDivHeight(node);
                    // getDivHeight reads the child heights that measure has just cached, so this
                    // call must follow the child's measure.
                    result[2] = Math.max(result[2], h[0] + h[1] + sy+sy);
                }
                result[1] -= 2 * sx + signx;
            } else {
                // More than four children: each right-hand side gets its own line, width takes the
                // widest and heights add up; the LHS is measured last and supplies the baseline.
                for (int i=1; i<nodes.length; ++i) {
                    Node node = nodes[i];
                    float[] val = measure(node, fontSize);

                    // return to current font size
                    paint.setTextSize(fontSize);

                    result[1] = Math.max(result[1], val[1] + signx + 2*sx);
                    float[] h = getDivHeight(node);
                    result[2] += h[0] + h[1] + sy+sy;
                }

                Node LHS = nodes[0];
                float[] val = measure(LHS, fontSize);

                // return to current font size
                paint.setTextSize(fontSize);

                result[0] = val[0];
                result[1] += val[1] + signx + 2*sx;
            }
            model.width = result[1];
            model.height = result[2];

        } else if (model.isFunction()) {
            // The first child's name is the symbol being applied, for example the integral sign.
            String f = model.first().name;

            if (f.equals("∫")) {
                Node body = model.second();
                float[] dimBody = measure(body, fontSize);
                String dx = "d"+model.third();

                // The integral sign and the "d" term are measured at 1.5 times the size; the text
                // size is left there, and callers reset it after the recursive call.
                paint.setTextSize(1.5f * fontSize);
                float integralWidth = (paint.measureText(f) + dimBody[1])
                        + paint.measureText(dx);

                // The extra sign width is counted only when the body is a sum.
                if (!body.isAdd()) signx = 0;
                model.width = integralWidth + signx;
                model.height = dimBody[2];

                result = new float[] {dimBody[0], model.width, model.height};

            } else {
                // Other function nodes are measured as their whole text at the current size.
                String data = model.toString();

                model.width = paint.measureText(data);
                model.height = paint.getTextSize();

                // Baseline equal to height means the text sits on the bottom of its box.
                result = new float[]{model.height, model.width, model.height};
            }

        } else if(model.isAdd()) {
            result = new float[]{0, 0, 0};
            int count=0;
            // After the first term, "+" plus two spaces is counted unless the term's text starts
            // with '-', because that term then shows its own minus. This keeps the same rule as
            // draw.
            for(Node node : nodes) {
                ++count;
                if (count > 1) {
                    String t = node.toString();
                    String op = t.charAt(0) == '-' ? "" : "+";
                    if (op.length()>0) result[1] += signx + 2 * sx;
                }

                float[] val;
                if (node.isMinusOne()) {
                    // A minus-one term is measured as the literal text " - 1", the same text draw
                    // writes.
                    val = new float[]{paint.getTextSize(), paint.measureText(" - 1"), paint.getTextSize()};
                } else {
                    val = measure(node, fontSize);

                    // return to current font size
                    paint.setTextSize(fontSize);
                }
                result[0] = Math.max(result[0], val[0]);
                result[1] += val[1];
                result[2] = Math.max(result[2], val[2]);
            }
            model.width = result[1];
            model.height = result[2];

        } else if(model.isDiv()) {
            result = new float[]{0, 0, 0};

            float[] numer = measure(nodes[0], fontSize);
            paint.setTextSize(fontSize);
            float[] denom = measure(nodes[1], fontSize);
            paint.setTextSize(fontSize);

            // Baseline is just under the numerator, where the bar goes. The width adds 2*sx on
            // each side. With numerator and denominator heights of 30 and sy 6, the baseline is 36
            // and the height is 30 + 6 + 30 + 6 + 3 = 75.
            result[0] = numer[2] + sy;
            result[1] = Math.max(numer[1], denom[1]) + 4*sx;
            result[2] = numer[2] + sy + denom[2] + sy + 0.5f * sy;
            model.width = result[1];
            model.height = result[2];

        } else if (model.isMul()) {

            // special formatting of -1 on LHS
            if (nodes.length == 2 && nodes[0].isMinusOne() && nodes[1].isOne()) {
                // Measured as the terminal "-1", which the terminal branch turns into " - ".
                result = measure(new Node("-1"), fontSize);
            } else {
                // general case
                result = new float[]{0, 0, 0};
                int count = 0;

                // A compound factor gets 2*(2*sx + signx/2) of extra width, the same distance draw
                // moves for its open and close brackets.
                for (Node n : nodes) {
                    float[] val = measure(n, fontSize);

                    // return to current font size
                    paint.setTextSize(fontSize);

                    // width points to the next term
                    val[1] += isCompound(n) ? 2 * (2 * sx + signx / 2) : 0;

                    // between number and various other types do not show multiplication sign,
                    // between number and negative numbers show multiplication sign
                    if (count > 0 && nodes[count - 1].isNumeric() && nodes[count - 1].getf() != -1 &&
                            nodes[count].isNumeric() && !nodes[count].isPi() && !nodes[count].isRoot())
                        val[1] += signx;

                    result[0] = Math.max(result[0], val[0]);
                    result[1] += val[1];
                    result[2] = Math.max(result[2], val[2]);

                    ++count;
                }

                model.width = result[1];
                model.height = result[2];
            }

        } else if(model.isPow()) {
            result = new float[]{0, 0, 0};

            // The exponent is measured at the smaller size; the text size is reset after each
            // call, because the exponent leaves it reduced.
            float[] base = measure(nodes[0], fontSize);
            paint.setTextSize(fontSize);
            float[] expnt = measure(nodes[1], scaleFactor * fontSize);
            paint.setTextSize(fontSize);

            // compound is a divide, a subtraction or a unary minus
            boolean needBaseBracket = isCompound(nodes[0]) || nodes[0].isDiv() || nodes[0].isNeg();

            // calculate the actual result
            expnt[0] -= sy;
            // Base {30, 20, 30} and exponent {22.5, 15, 22.5} with sy 6 give baseline 30 + 16.5 =
            // 46.5, width 20 + 12.75 = 32.75 and height 30 + 22.5 - 18 = 34.5.
            result[0] = base[0] + expnt[0];
            result[1] = (needBaseBracket ? 2 * (2 * sx + signx / 2) : 0) + (0.85f * expnt[1] + base[1]);
            result[2] = base[2] + expnt[2] - 2 * sy - sy;

            model.width = result[1];
            model.height = result[2];

        } else if(model.isExp()) {
            result = new float[]{0, 0, 0};

            // e^x is measured as a terminal "e" with a reduced-size exponent, and only half the
            // exponent's height is counted.
            float[] base = measure(new Node("e"), fontSize);
            paint.setTextSize(fontSize);
            float[] expnt = measure(nodes[0], scaleFactor * fontSize);
            paint.setTextSize(fontSize);

            // calculate the actual result
            expnt[0] -= sy;
            result[0] = base[0] + expnt[0];
            result[1] = base[1] + expnt[1];
            result[2] = base[2] + expnt[2]*0.5f - sy;

            model.width = result[1];
            model.height = result[2];

        } else if(model.isSqrt() || model.isCbrt() || model.isQdrt()) {
            result = new float[]{0, 0, 0};

            float[] param = measure(nodes[0], fontSize);
            paint.setTextSize(fontSize);

            // The argument's cached height, set by the measure call just above, sets the radical's
            // proportions.
            float h = nodes[0].height;
            float w =  0.1f * h;
            float x = 0.3f * h;

            result[0] = param[0] + sy;
            // Five tenths of the argument height makes room for the radical sign; with height 30
            // that is 15 px, the same offset draw uses for the argument.
            result[1] = param[1] + 5 * w;
            result[2] = param[2] + sy + sy;

            model.width = result[1];
            model.height = result[2];
        } else if (model.isAbs()) {
            result = new float[]{0, 0, 0};

            // measure base
            float[] base = measure(nodes[0], fontSize);
            paint.setTextSize(fontSize);

            result[0] = base[0];
            // 2*sx on each side for the bars: draw moves right by 2*sx before and after the
            // argument.
            result[1] = base[1] + 4*sx;
            result[2] = base[2];

            model.width = result[1];
            model.height = result[2];

        } else if (model.isFac()) {
            result = new float[]{0, 0, 0};

            // measure base
            float[] base = measure(nodes[0], fontSize);
            paint.setTextSize(fontSize);

            float factWidth = paint.measureText("!");

            result[0] = base[0];
            // Width adds the "!" glyph and, for compound arguments, the same bracket allowance
            // draw uses.
            result[1] = factWidth + base[1] + (isCompound(nodes[0])
                    ? 2 * (2 * sx + signx / 2) : 0);
            result[2] = Math.max(factWidth, base[2]);

            model.width = result[1];
            model.height = result[2];

        } else if (Knowledge.isFunction(func)) {
            result = new float[]{0, 0, 0};

            // measure base
            float[] base = measure(nodes[0], fontSize);
            paint.setTextSize(fontSize);

            float funcWidth = paint.measureText(func);

            result[0] = base[0];
            // The name's width is followed by the argument, plus bracket room when the argument is
            // compound or negative, matching draw's needBracket.
            result[1] = funcWidth + base[1] +
                    ((isCompound(nodes[0]) || nodes[0].isNeg())
                    ? 2 * (2 * sx + signx / 2) : 0);
            result[2] = base[2];

            model.width = result[1];
            model.height = result[2];

        } else {
            // for terminal types return appropriate width
            double x = model.getf();
            if (UMath.number(x)) {
                // Numeric values are shown formatted to precision digits instead of by their name;
                // a unit, if present, is appended.
                func = UMath.format(x, precision, false);
            }

            func += model.unit != null ? model.unit : "";

            // honor the sign of -1 print it as minus one
            func = func.equals("-1") ? " - " : (func.startsWith("-") ? " - " + func.substring(1) : func);
            model.width = paint.measureText(func);
            model.height = paint.getTextSize();

            result = new float[] { model.height, model.width, model.height };
        }

        return result;
    }

    boolean isFunction(Node model)
    {
        boolean isFunction = false;
        String func = model.name;
        // Exact name match against Knowledge.functions; false when nothing matches.
        for(String knownFunction : Knowledge.functions) {
            if (func.equals(knownFunction)) {
                isFunction = true;
                break;
            }
        }
        return isFunction;
    }

    /**
     * (cx, cy) is the left end of the baseline. Every offset comes from the width and height that
     * measure cached for the same nodes at the same fontSize.
     */
    public void draw(Node model, Canvas canvas, float cx, float cy, float fontSize)
    {
        float signx = mSignX;
        float sx = mSpaceX, sy = mSpaceY;
        String func = model.name;
        Node[] nodes = model.nodes;

        Paint paint = mPaint;
        paint.setTextSize(fontSize);

        if (model.isYield())
        {
            paint.setTextSize(fontSize);
            // Each child's baseline moves down by that child's cached height.
            for(Node node : nodes)
            {
                draw(node, canvas, cx, cy, fontSize);
                cy += node.height;
            }
            return;
        }

        if(model.isEqual())
        {
            if (nodes.length <= 4) {
                // draw LHS on the first line
                draw(nodes[0], canvas, cx, cy, fontSize);
                cx += nodes[0].width;

                for (int i = 1; i < nodes.length; ++i) {
                    paint.setTextSize(fontSize);
                    // The "=" is drawn one space past the previous term and sy below the baseline,
                    // then the pen moves one sign width plus two spaces, as measure counted.
                    canvas.drawText("=", cx + sx, cy + sy, paint);
                    cx += signx + 2 * sx;

                    if (nodes[i].isNumber() && nodes[i].getf() == -1) {
                        canvas.drawText("-1", cx, cy, paint);
                    } else {
                        draw(nodes[i], canvas, cx, cy, fontSize);
                        cx += nodes[i].width;
                    }
                    paint.setTextSize(fontSize);
                }
            } else {
                draw(nodes[0], canvas, cx, cy, fontSize);
                cx += nodes[0].width;

                // Every right-hand side row restarts at this column, just past the LHS, and cy
                // moves down by each row's cached height.
                float initCx = cx;

                for (int i=1; i<nodes.length; ++i) {
                    cx = initCx;
                    paint.setTextSize(fontSize);
                    canvas.drawText("=", cx + sx, cy + sy, paint);
                    cx += signx + 2 * sx;
                    if (nodes[i].isNumber() && nodes[i].getf() == -1) {
                        canvas.drawText("-1", cx, cy, paint);
                    } else {
                        draw(nodes[i], canvas, cx, cy, fontSize);
                        cx += nodes[i].width;
                    }
                    paint.setTextSize(fontSize);
                    cy += nodes[i].height;
                }
            }

        } else if (model.isFunction()) {
            String f = model.first().name;

            if (f.equals("∫")) {
                // The integral sign is drawn at 1.5 times the size, as measure assumed.
                paint.setTextSize(1.5f * fontSize);
                canvas.drawText(f, cx, cy, paint);
                cx += paint.measureText(f);

                Node body = model.second();
                float[] h = getDivHeight(body);
                // Depth below the baseline: the deepest denominator height from getDivHeight, or
                // sy when there is no fraction. Bracket bottoms are drawn there.
                float divH = h[1] != 0 ? h[1] : sy;

                float cy1 = cy + divH;

                // draw parentheses if needed
                if (body.isAdd()) {
                    drawOpenBracket(canvas, cx + sx, cy1, signx / 2, body.height, paint);
                    cx += 2 * sx + signx / 2;
                }
                draw(model.second(), canvas, cx, cy, fontSize);
                cx += model.second().width;
                if (body.isAdd()) {
                    drawCloseBracket(canvas, cx + sx, cy1, signx / 2, body.height, paint);
                    cx += 2 * sx + signx / 2;
                }

                // The "d" term is drawn in italic and the normal typeface is restored afterwards.
                paint.setTypeface(fontItalic);
                String dx = "d"+model.third();
                canvas.drawText(dx, cx, cy, paint);
                cx += paint.measureText(dx);
                paint.setTypeface(fontNormal);

            } else {
                // check whether the name ends with a digit and draw it as a subscript
                int len = f.length();
                int iDigit = -1;
                try
                {
                    // "f2" gives 2, so the name becomes "f" with subscript "2". A non-digit last
                    // character, or an empty name (substring(-1)), throws; the catch then leaves
                    // iDigit at -1 and the whole text is drawn.
                    iDigit = Integer.parseInt(f.substring(len - 1));
                } catch (Exception e) {}

                paint.setTypeface(fontItalic);

                if (iDigit >= 0) {
                    // write the function name
                    String fname = f.substring(0, len-1);
                    String digit = f.substring(len-1);

                    canvas.drawText(fname, cx, cy, paint);
                    cx += paint.measureText(fname);

                    // draw the number as a subscript
                    paint.setTextSize(scaleFactor * fontSize);
                    // The subscript baseline sits below the main baseline by 0.75 of the reduced
                    // size.
                    canvas.drawText(digit, cx, cy + scaleFactor * fontSize * 0.75f, paint);
                    cx += paint.measureText(digit);

                    paint.setTextSize(fontSize);

                    // draw the arguments if any
                    if (model.size()>1) {
                        String v = "(";
                        for (int i = 1; i < model.size(); ++i) {
                            // Arguments after the first child are joined with commas, giving for
                            // example "(x,y)".
                            v = (i>1 ? v+"," : v) + model.at(i);
                        }
                        v += ")";
                        canvas.drawText(v, cx, cy, paint);
                        cx += paint.measureText(v);
                    }
                } else {
                    String data = model.toString();
                    canvas.drawText(data, cx, cy, paint);
                    cx += paint.measureText(data);
                }
                paint.setTypeface(fontNormal);
            }

        } else if (model.isAdd()) {
            int count=0;
            for(Node node : nodes) {
                ++count;
                if (count > 1) {
                    String t = node.toString();
                    // Same sign rule as in measure, so the drawn width matches the cached width.
                    String op = t.charAt(0) == '-' ? "" : "+";
                    if (op.length()>0) {
                        canvas.drawText(op, cx + sx, cy + sy, paint);
                        cx += signx + 2 * sx;
                    }
                }

                if (node.isMinusOne()) {
                    canvas.drawText(" - 1", cx, cy, paint);
                    cx += paint.measureText(" - 1");
                } else {
                    draw(node, canvas, cx, cy, fontSize);
                    cx += node.width;
                    paint.setTextSize(fontSize);
                }
            }

        } else if(model.isDiv()) {
            Node numer = nodes[0];
            Node denom = nodes[1];

            // The bar sits 0.5*sy above the given baseline and spans the cached width. The
            // numerator's baseline is above the bar by its own fraction depth plus 1.5*sy, and the
            // denominator's baseline is below the bar by its height. Both are centred: a width of
            // 60 with a numerator of 40 shifts the numerator by 10.
            cy -= 0.5f * sy;
            canvas.drawLine(cx, cy, cx + model.width, cy, paint);

            // draw in the direction bottom-up
            draw(numer, canvas, cx + (model.width - numer.width)/2, cy-getDivHeight(numer)[1] -sy-0.5f*sy, fontSize);
            paint.setTextSize(fontSize);
            draw(denom, canvas, cx + (model.width - denom.width)/2, cy + denom.height, fontSize);
            paint.setTextSize(fontSize);

        } else if (model.isMul()) {

            // special formatting of -1 on LHS
            if (nodes.length == 2 && nodes[0].isMinusOne() && nodes[1].isOne()) {
                canvas.drawText("-1", cx, cy, paint);
            } else {
                // general case
                int count = 0;
                for (Node node : nodes) {

                    float[] h = getDivHeight(node);
                    // Bracket bottoms go to the deepest denominator, or sy below the baseline when
                    // there is none.
                    float divH = h[1] != 0 ? h[1] : sy;

                    float cy1 = cy + divH;

                    // draw parentheses if needed
                    if (isCompound(node)) {
                        drawOpenBracket(canvas, cx + sx, cy1, signx / 2, node.height, paint);
                        cx += 2 * sx + signx / 2;
                    }

                    // between number and various other types do not show multiplication sign,
                    // between number and negative numbers show multiplication sign
                    if ((count > 0 && nodes[count - 1].isNumeric() && nodes[count - 1].getf() != -1 &&
                            nodes[count].isNumeric() && !nodes[count].isPi() && !nodes[count].isRoot()))
                    {
                        // The "×" glyph takes one sign width, the same width measure added for
                        // this condition.
                        canvas.drawText("×", cx, cy, paint);
                        cx += signx;
                    }
                    draw(node, canvas, cx, cy, fontSize);
                    cx += node.width;
                    paint.setTextSize(fontSize);

                    if (isCompound(node)) {
                        drawCloseBracket(canvas, cx + sx, cy1, signx / 2, node.height, paint);
                        cx += 2 * sx + signx / 2;
                    }
                    ++count;
                }
            }

        } else if(model.isPow()) {
            Node base = nodes[0];
            Node expnt = nodes[1];

            float[] h = getDivHeight(base);
            float divH = h[1] != 0 ? h[1] : sy;

            float cy1 = cy + divH;

            boolean needBaseBracket = isCompound(base) || base.isDiv() || base.isNeg();

            // draw base
            if (needBaseBracket) {
                // Base brackets are shortened by sy so they do not reach the exponent.
                drawOpenBracket(canvas, cx + sx, cy1, signx / 2, base.height - sy, paint);
                cx += 2 * sx + signx / 2;
            }
            draw(base, canvas, cx, cy, fontSize);
            cx += base.width;
            paint.setTextSize(fontSize);
            if (needBaseBracket) {
                drawCloseBracket(canvas, cx + sx, cy1, signx / 2, base.height - sy, paint);
                cx += 2 * sx + signx / 2;
            }

            // exponents of function bases (other than roots) are not drawn after the base
            if (!Knowledge.isFunction(base.name) || base.isSqrt() || base.isCbrt() || base.isGenericRoot()) {
                if (needBaseBracket) {
                    // With brackets the exponent's baseline is at the top of the brackets;
                    // otherwise it is raised by the base's above-baseline height less 2*sy.
                    float ch = cy1 - base.height + sy;
                    draw(expnt, canvas, cx, ch, scaleFactor * fontSize);
                } else {
                    draw(expnt, canvas, cx, cy - h[0] + 2 * sy, scaleFactor * fontSize);
                }
                paint.setTextSize(fontSize);
            }

        } else if(model.isExp()) {
            Node base = new Node("e");   // temp
            Node expnt = nodes[0];

            // draw base
            draw(base, canvas, cx, cy, fontSize);
            cx += paint.measureText("e");
            paint.setTextSize(fontSize);

            // draw exponent
            draw(expnt, canvas, cx, cy-fontSize + sy, scaleFactor * fontSize);
            paint.setTextSize(fontSize);

        } else if(model.isSqrt() || model.isCbrt() || model.isQdrt()) {

            Node param = nodes[0];

            float[] h = getDivHeight(param);
            // Unlike the other branches, roots add no depth when there is no fraction, and only
            // 0.5*sy beyond the denominator when there is one.
            float divH = h[1] != 0 ? h[1]+0.5f*sy : 0;

            float sh = param.height;
            float sw =  0.1f * sh;
            float sqrtHeight = 0.3f * sh;
            float cy0 = cy + divH;

            draw(param, canvas, cx + 5 * sw, cy, fontSize);
            paint.setTextSize(fontSize);

            // Five points trace the radical: a short tick at 0.3 of the height, down to the
            // bottom, up to the top, then across to the right edge. With height 30 (sw 3), the
            // tick runs from cx+3 to cx+6, falls to cx+9 at the bottom, rises to cx+15 at the top,
            // then runs to cx+width.
            float[] coords = {cx + sw, cy0 - sqrtHeight,
                              cx + 2 * sw, cy0 - sqrtHeight,
                              cx + 3 * sw, cy0,
                              cx + 5 * sw, cy0 - sh,
                              cx + model.width, cy0 - sh};

            canvas.drawLine(coords[0], coords[1], coords[2], coords[3], paint);
            canvas.drawLine(coords[2], coords[3], coords[4], coords[5], paint);
            canvas.drawLine(coords[4], coords[5], coords[6], coords[7], paint);
            canvas.drawLine(coords[6], coords[7], coords[8], coords[9], paint);

            // write the index for cube roots and generic roots
            if (model.isCbrt() || model.isQdrt()) {
                // The index is "3" for cube roots; otherwise it is the last character of the name.
                // It is drawn small, ending where the tick ends, and sy above it.
                String subscr = model.isCbrt() ? "3" : func.substring(func.length()-1);

                paint.setTextSize(scaleFactor * fontSize);
                float subscrX = coords[2] - paint.measureText(subscr);
                float subscrY = coords[3] - sy;
                canvas.drawText(subscr, subscrX, subscrY, paint);
                paint.setTextSize(fontSize);
            }

        } else if (model.isAbs()) {

            Node base = nodes[0];

            // get div height
            float[] h = getDivHeight(base);
            float divH = h[1] != 0 ? h[1] : sy;

            float cy1 = cy + divH;
            // The bars are drawn from the depth line up by the argument's height, one space
            // outside the 2*sx padding on each side.
            canvas.drawLine(cx+sx, cy1, cx+sx, cy1-base.height, paint);

            cx += sx + sx;
            draw(base, canvas, cx, cy, fontSize);
            cx += base.width + sx + sx;
            paint.setTextSize(fontSize);

            canvas.drawLine(cx, cy1, cx, cy1-base.height, paint);

        } else if (model.isFac()) {
            Node base = nodes[0];

            // get div height
            float[] h = getDivHeight(base);
            float divH = h[1] != 0 ? h[1]: sy;

            float cy0 = cy + divH;

            // draw parentheses if needed
            boolean needBaseBracket = isCompound(base);
            if (needBaseBracket) {
                drawOpenBracket(canvas, cx + sx, cy0, signx / 2, base.height, paint);
                cx += 2 * sx + signx / 2;
            }

            // draw base
            draw(base, canvas, cx, cy, fontSize);
            cx += base.width;
            paint.setTextSize(fontSize);
            if (needBaseBracket) {
                drawCloseBracket(canvas, cx + sx, cy0, signx / 2, base.height, paint);
                cx += 2 * sx + signx / 2;
            }

            // draw sign
            canvas.drawText("!", cx, cy, paint);
            cx += paint.measureText("!");

        } else if (Knowledge.isFunction(func)) {
            Node base = nodes[0];

            // get div height
            float[] h = getDivHeight(base);
            float divH = h[1] != 0 ? h[1] : sy;

            float cy0 = cy + divH;

            // Brackets are drawn around compound or negative arguments, matching the width measure
            // counted.
            boolean needBracket = isCompound(base) || base.isNeg();
            canvas.drawText(func, cx, cy, paint);
            cx += paint.measureText(func);

            // draw log base subscript
            if (model.nodes.length == 2) {
                paint.setTextSize(scaleFactor * fontSize);
                // The second child's name is drawn at the reduced size, raised above the baseline
                // by a font height minus 2*sy.
                canvas.drawText(model.nodes[1].name, cx, cy -fontSize + sy + sy, paint);
                cx += paint.measureText(model.nodes[1].name);
                paint.setTextSize(fontSize);
            }

            // draw parentheses if needed
            if (needBracket) {
                drawOpenBracket(canvas, cx + sx, cy0, signx / 2, base.height, paint);
                cx += 2 * sx + signx / 2;
            }

            // draw base
            draw(base, canvas, cx, cy, fontSize);
            cx += base.width;
            paint.setTextSize(fontSize);

            // close parentheses
            if (needBracket) {
                drawCloseBracket(canvas, cx + sx, cy0, signx / 2, base.height, paint);
                cx += 2 * sx + signx / 2;
            }

        } else {
            // terminal node
            double x = model.getf();
            if (UMath.number(x)) {
                // Same text rules as measure's terminal branch, so the drawn text fills the cached
                // width.
                func = UMath.format(x, precision, false);
            }

            func += (model.unit != null) ? model.unit : "";

            // honor the sign of -1 print it as minus one
            func = func.equals("-1") ? " - " : (func.startsWith("-") ? " - " + func.substring(1) : func);

            // set the font for constants
            paint.setTypeface(model.isNumber() ? fontNormal : fontItalic);
            canvas.drawText(func, cx, cy, paint);
            paint.setTypeface(fontNormal);
        }
    }

    /**
     * Returns {height above, depth below} contributed by fractions: a fraction gives its numerator
     * and denominator heights; sums and products take the maximum over their children; powers add
     * the exponent height above; roots add mSpaceY above; known functions pass their first child
     * through; any other node gives its own height and no depth. It reads cached heights, so it is
     * only meaningful after measure.
     */
    float[] getDivHeight(Node model)
    {
        float[] result = new float[]{0, 0};

        String func = model.name;
        Node[] nodes = model.nodes;

        if (model.isDiv())
        {
            result = new float[]{nodes[0].height, nodes[1].height};
        } else if (model.isAdd() || model.isMul()) {

            float h0 = 0, h1 = 0;
            for(Node node : nodes)
            {
                float[] val = getDivHeight(node);
                h0 = Math.max(h0, val[0]);
                h1 = Math.max(h1, val[1]);
            }
            result = new float[]{h0, h1};
        } else if (model.isPow()) {
            Node base = nodes[0];
            Node expnt = nodes[1];

            // Every path returns a newly allocated array, so adding to result here changes no
            // value held elsewhere.
            result = getDivHeight(base);
            result[0] += expnt.height;

        } else if (model.isExp()) {
            result = new float[]{model.height, 0};

        } else if (model.isSqrt() || model.isCbrt() || model.isQdrt()) {

            Node param =  nodes[0];

            // get div height
            result = getDivHeight(param);
            result[0] += mSpaceY;

        } else {
            // level check for function
            for(String knownFunction : Knowledge.functions) {
                if (func.equals(knownFunction)) {
                    return getDivHeight(nodes[0]);
                }
            }
            result = new float[]{model.height, 0};
        }
        return result;
    }

    /**
     * Decides bracket drawing in products, powers, factorials and functions, and the matching
     * bracket width in measure.
     */
    boolean isCompound(Node model) {
        return model.needBracket();
    }

    boolean hasDiv(Node model)
    {
        return model.hasDiv();
    }

    /**
     * (x, y) is the bottom-left point and height extends upward. A bracket no taller than the base
     * font uses a "(" glyph raised by mSpaceY; a taller one is stroked as a curve, a vertical line
     * and a curve. With mFontHeight 30 (gap 7.5, r 15), a height of 60 gives a straight segment
     * from y-15 to y-45.
     */
    void drawOpenBracket(Canvas canvas, float x, float y, float width, float height, Paint paint)
    {
        if (height <= mFontHeight) {
            canvas.drawText("(", x, y - mSpaceY, paint);
        } else {
            float gap = 2 * mSpaceX;
            float r = gap + gap;

            path.reset();
            path.moveTo(x + gap, y);
            path.cubicTo(x + gap, y, x, y, x, y - r);
            path.lineTo(x, y - height + r);
            path.cubicTo(x, y - height + r, x, y - height, x + gap, y - height);

            // Switches to STROKE only for the path and restores FILL, which text drawing with this
            // shared paint needs.
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            path.reset();
        }
    }

    /**
     * Mirror of drawOpenBracket about the right edge x + width, so the curves bend the other way.
     */
    void drawCloseBracket(Canvas canvas, float x, float y, float width, float height, Paint paint)
    {
        if (height <= mFontHeight) {
            canvas.drawText(")", x, y - mSpaceY, paint);
        } else {
            float gap = 2 * mSpaceX;
            float r = gap + gap;

            path.reset();
            path.moveTo(x + width - gap, y);
            path.cubicTo(x + width - gap, y, x + width, y, x + width, y - r);
            path.lineTo(x + width, y - height + r);
            path.cubicTo(x + width, y - height + r, x + width, y - height, x + width - gap, y - height);

            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            path.reset();
        }
    }

    /**
     * coords holds x,y pairs joined as one polyline. It needs an even length of at least 2; an odd
     * length makes coords[i+1] go out of bounds.
     */
    void drawLines(Canvas canvas, float[] coords, Paint paint)
    {
        path.reset();
        path.moveTo(coords[0], coords[1]);
        for(int i=2; i<coords.length; i+=2)
        {
            path.lineTo(coords[i], coords[i+1]);
        }
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        path.reset();
    }
}
