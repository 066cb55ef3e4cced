/*
 * Draws the decorations of a plotted graph onto an Android Canvas: tick marks, tick labels, italic
 * axis names, a colour legend, an optional rectangular or polar grid and an optional "Newton"
 * watermark. setDpi must run before any drawing, because it sizes fonts, spacing and line width
 * from the screen density and loads the two typefaces. draw then takes the projected Label lists
 * for each axis and picks a path. An empty Z list leads to draw2D or draw2DGrid, which may hand
 * off to draw2DPolar. Otherwise all three axes are drawn, with ticks rotated by getRotationAngle
 * and placed on a side chosen by isAlignRight. Every step shares mPaint, and many of them change
 * its colour, stroke, style or typeface and then set it back to opaque black.
 */
package com.syrodex.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import com.syrodex.math.Label;
import com.syrodex.math.Log;
import com.syrodex.math.UMath;

import java.util.ArrayList;
import java.util.Collections;

public class Labeler
{	
	/**
	 * Stroke width in pixels for legend swatches and the watermark outline. It is 5 until setDpi
	 * replaces it with a quarter millimetre at the screen density, truncated to int (254 dpi gives
	 * 10 px per mm, so 2).
	 */
	int lineWidth = 5;
	
	/**
	 * When true, isAlignRight flips its answer and the Z axis skips its last label instead of its
	 * first.
	 */
	boolean mViewingFromBottom;
	/**
	 * Kept apart from mPaint so the watermark's large text size and orange colours never leak into
	 * axis text.
	 */
	Paint mDemoPaint = new Paint();
	Paint mPaint = new Paint();
	/**
	 * Pixel sizes filled by setDpi; mSpaceX is the unit that every tick length and text gap is
	 * built from.
	 */
	float mFontHeight, mFontHeightSmall, mSpaceX, mSpaceY, mSignX;
	/**
	 * Both faces are null until setDpi loads them; drawAxisLabel switches mPaint to the italic
	 * face and back to the normal one.
	 */
	Typeface fontItalic;
	Typeface fontNormal; 

	
	public void setViewingFromBottom(boolean viewingFromBottom) {
		
		mViewingFromBottom = viewingFromBottom;
		
	}
	
	/**
	 * Converts densityDpi to pixels per millimetre and makes the font 2 mm high. Example:
	 * densityDpi 254 gives dpmm 10, mFontHeight 20 px, mFontHeightSmall 14, mSpaceX and mSpaceY 4,
	 * and lineWidth 2.
	 */
	public void setDpi(Context context) {
		
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float dpmm = (float)metrics.densityDpi / 25.4f;
        
        mFontHeight = 2.0f * dpmm;
        mFontHeightSmall = 0.7f * mFontHeight;       
        mSpaceX = mFontHeight / 5.0f;
        mSpaceY = mFontHeight / 5.0f;
        mSignX = mPaint.measureText("+");       
        
        lineWidth =  (int) (0.25f * dpmm);    
        
        // Both TTF files must be present in the app's assets, because createFromAsset fails
        // without them.
        AssetManager mgr = context.getAssets();
	    fontNormal = Typeface.createFromAsset(mgr, "Georgia-Regular.ttf");
	    fontItalic = Typeface.createFromAsset(mgr, "Georgia-Italic.ttf");	
	    mPaint.setTypeface(fontNormal);	    
	    mPaint.setStyle(Style.FILL);
	    mPaint.setColor(0xff000000);
	    mPaint.setTextSize(mFontHeight);
	    mPaint.setAntiAlias(true);
 
        // The demo paint gets its stroke width and typeface here; drawDemo overrides its size,
        // style and colour on every call.
        mDemoPaint.setStyle(Style.STROKE);
        mDemoPaint.setColor(0xffffffff);
        mDemoPaint.setTypeface(Typeface.create("sans", Typeface.NORMAL));     
        mDemoPaint.setStrokeWidth(lineWidth);
        mDemoPaint.setAntiAlias(true);
        
	}
	/**
	 * Stacks one row per colour from the bottom up, so the last row's baseline sits 4*mSpaceX
	 * above max_height. Each row is a coloured swatch 4*mSpaceX long, then the function text in
	 * italics. functions must hold at least as many entries as colors. When align_left is true the
	 * block is shifted right so the widest text ends half a gap before max_width; otherwise rows
	 * start at x 0.
	 */
	void drawLegend(String[] functions,int[] colors,int max_width,int max_height,boolean align_left,Canvas canvas){
		
		int nf = colors.length;
        float start_x = 4.0f * mSpaceX;
        float space_x = 2.0f * mSpaceX;
        float space_y = 4.0f * mSpaceX;
        float fontH = mPaint.getTextSize();
        float x0 = 0.0f;
        // Top row baseline. With 3 entries, font 20 and mSpaceX 4, y = max_height - 16 - 28*2 =
        // max_height - 72, and each later row steps down 28.
        float y = max_height - space_y - (fontH + space_x) * (nf - 1);
        
        if(align_left){
        	float max_w = 0.0f;
        	for(int ix = 0; ix < nf; ix++){
        		max_w = Math.max(max_w, mPaint.measureText(functions[ix])); 
        	}
        	
        	// Solving x0 + start_x + space_x + max_w = max_width - space_x/2 puts the right edge
        	// of the widest text half a gap inside the canvas.
        	x0 = max_width - (start_x + space_x +  max_w) - space_x / 2;

        }
        
        for(int ix = 0; ix < nf; ix++){
        	float x = x0;
        	// The swatch uses the entry colour at the legend line width. Colour and stroke are set
        	// back to black and 1 before the text, so later drawing with mPaint is not tinted.
        	mPaint.setColor(colors[ix]);
        	mPaint.setStrokeWidth(lineWidth);
        	canvas.drawLine(x, y, x + start_x, y, mPaint); 
        	x += start_x + space_x;
        	mPaint.setStrokeWidth(1.0f);
            mPaint.setColor(0xff000000);
        	drawAxisLabel(canvas, functions[ix], x, y, mPaint);
        	y += fontH + space_x; 
        }

	}
	/**
	 * Uses italics only for this text and restores the normal face afterwards, so the tick labels
	 * drawn next stay upright.
	 */
	private void drawAxisLabel(Canvas canvas,String text,float x,float y,Paint paint){
		
		paint.setTypeface(fontItalic);
		canvas.drawText(text, x, y, paint);
		paint.setTypeface(fontNormal);
		
	}

	
	
    /**
     * Returns early when the X or Y list is missing or empty. An empty Z list selects the 2D path.
     * labelText holds the axis names in X, Y, Z order; in grid mode its third entry also chooses
     * polar drawing. The legend is drawn only when there are two or more colours.
     */
    public void draw(ArrayList<Label> labelX, ArrayList<Label> labelY, ArrayList<Label> labelZ, String[] labelText, String[] functionText, int[] colors, int maxWidth, int maxHeight, Canvas canvas, boolean DEMO, boolean isDrawGrid) {
    	
    	if (labelX == null || labelY == null || labelZ == null || labelX.size() < 1 || labelY.size() < 1) {
    		
    		Log.i("Canvas3D  draw axis -- no data");
    		return;
    		
    	}
    	
		Log.i("Canvas3D  draw axis");
        
        if(colors.length > 1){
   		
        	Label lx0,lx1,ly0,ly1;
        	lx0 = labelX.get(0);
        	lx1 = labelX.get(labelX.size() - 1);
        	ly0 = labelY.get(0);
        	ly1 = labelY.get(labelY.size() - 1);
        	
        	// The legend side comes from the second-smallest x among the X and Y end labels.
        	// Example with width 800 and end x values 50, 50, 400, 700: the second sorted value is
        	// 50, which is below 400, so align_left is true and the legend goes to the right edge.
        	ArrayList<Float> l = new ArrayList<Float>();
        	l.add(lx0.x);
        	l.add(lx1.x);
        	l.add(ly0.x);
        	l.add(ly1.x);

        	Collections.sort(l);

        	boolean align_left = (l.get(1) < maxWidth / 2) ? true : false;

    		drawLegend(functionText, colors, maxWidth, maxHeight, align_left, canvas);

        }

        

        // No Z labels means a flat plot: draw the 2D axes or grid, then the watermark, and return
        // before the 3D code.
        if (labelZ.size() < 1) {
        	
        	if(isDrawGrid){
        		draw2DGrid(labelX, labelY, labelText, maxWidth, maxHeight, canvas, DEMO);
        	}
        	else{
        		draw2D(labelX, labelY, labelText, maxWidth, maxHeight, canvas, DEMO);
        	}
        	
            if (DEMO) {
                drawDemo(maxWidth, maxHeight, canvas, mFontHeight * 3, lineWidth * 0.5f);
        	}
            return;
        	
        }

        // 3D path. An axis is skipped when getLabelGap finds its first five labels closer than 10
        // px on screen. Every fifth label is a major tick, twice as long as a minor one and
        // carrying its text.
        float space = mSpaceX;
        float fontHeight = mFontHeight;
        // Baselines are lowered by a third of the font height so the text sits roughly centred on
        // the tick line.
        float fontHeightThird = fontHeight / 3.0f;
        float rotationAngle;
        int i;

        
        //axis x
        if (getLabelGap(labelX) > 100.0f) {
            // X ticks point along the Y axis's screen direction. isAlignRight decides between a
            // tick on the negative local side with text on the positive side, or the reverse.
            rotationAngle = getRotationAngle(labelY);
            boolean align = isAlignRight(labelX);
            String axisLabel = labelText[0];
            float axisLabelWidth = mPaint.measureText(axisLabel);
            
            for(i = 0; i < labelX.size(); i++){
            	
            	Label lx = labelX.get(i);
                // save and restore bracket each tick so translate and rotate never pile up across
                // labels.
                canvas.save();
                canvas.translate(lx.x, lx.y);
                canvas.rotate(rotationAngle);
            	
            	if(align){
            		if(i % 5 == 0){
    	            	
            			canvas.drawLine(0.0f, 0.0f, -space - space, 0, mPaint);
                    	
    	            	canvas.drawText(lx.text, space + space, fontHeightThird, mPaint);
                    	
    	            	// The axis name goes beside the middle label only, and only when that
    	            	// index is also a multiple of five. For example, 11 labels give index 5
    	            	// and the name is drawn; 12 labels give index 6 and it never is.
    	            	if(i == labelX.size() / 2){
            			drawAxisLabel(canvas, axisLabel, space + space + mPaint.measureText(lx.text) + axisLabelWidth, fontHeightThird, mPaint);
            			}
            			
                	
                	
            		}
            		else{
            	   
            			canvas.drawLine(0.0f, 0.0f, -space, 0, mPaint);
            		
            		}
            	}
            	else{

                	if(i % 5 == 0){
                        float labelWidth = mPaint.measureText(lx.text);
                		canvas.drawLine(0.0f, 0.0f, space + space, 0, mPaint);
                		// Right-aligns the text so it ends two spaces left of the tick origin,
                		// mirroring the other branch.
                		canvas.drawText(lx.text, -space - space - labelWidth, fontHeightThird, mPaint);
                        
                		if(i == labelX.size() / 2){
                			drawAxisLabel(canvas, axisLabel, -space - space - labelWidth - space - axisLabelWidth, fontHeightThird, mPaint);
                			mPaint.setTypeface(fontNormal);
                		}
                	}
                	else{
                		canvas.drawLine(0.0f, 0.0f, space, 0, mPaint);
                	}

            	}
                canvas.restore();            
            }


        }
        //axis y

        if (getLabelGap(labelY) > 100.0f) {
            // Y ticks follow the X axis direction, with the same two-sided layout as the X axis.
            rotationAngle = getRotationAngle(labelX);
            boolean align = isAlignRight(labelY);
	        String axisLabel = labelText[1];
	        float axisLabelWidth = mPaint.measureText(axisLabel);
	        
	        for(i = 0; i < labelY.size(); i++){
	        	Label ly = labelY.get(i);
	        	canvas.save();
	            canvas.translate(ly.x, ly.y);
	            canvas.rotate(rotationAngle);

	        	if(align){
	        		
	        		if(i % 5 == 0){
	        			
	        			canvas.drawLine(0.0f, 0.0f, -space - space, 0, mPaint);
	                	
	                	canvas.drawText(ly.text, space + space, fontHeightThird, mPaint);
	                	
	                	if(i == labelY.size() / 2){
	                		drawAxisLabel(canvas, axisLabel, space + space + mPaint.measureText(ly.text) + axisLabelWidth, fontHeightThird, mPaint);
	                	}
	        		}
	        		else{
	        			
	        			canvas.drawLine(0,0, -space, 0, mPaint);
	        			
	        		}

	        	}
	        	else{
	        		
	        		if(i % 5 == 0){
	                    
	        			float labelWidth = mPaint.measureText(ly.text);
	        			
	        			canvas.drawLine(0, 0, space + space, 0, mPaint);
	        			
	        			canvas.drawText(ly.text, -space - space - labelWidth, fontHeightThird, mPaint);
	        			
	        			if(i == labelY.size() / 2){
	        				drawAxisLabel(canvas, axisLabel, -space - space - labelWidth - space - axisLabelWidth, fontHeightThird, mPaint);
	        			}	        			
	        		}
	        		else{
	        	
	        			canvas.drawLine(0, 0, space, 0, mPaint);
	        			
	        		}

	        	}
	            canvas.restore();
	        }

	    }
  
        //axis z
        if (getLabelGap(labelZ) > 100.0f) {
            String axisLabel = labelText[2];
            float axisLabelWidth = mPaint.measureText(axisLabel);
            Label labelZLast;
            Label lx0 = labelX.get(0);
            Label lx1 = labelX.get(labelX.size() - 1);
            
            // labelZLast is the last Z label when viewing from below and the first otherwise.
            if (mViewingFromBottom) {
            	
                labelZLast = labelZ.get(labelZ.size() - 1);
                
            } 
            else {
            	
                labelZLast = labelZ.get(0);
                
            }
            // Z ticks follow the Y direction when labelZLast matches either X end label, and the X
            // direction otherwise.
            rotationAngle = getRotationAngle(labelZLast.equals(lx0) || labelZLast.equals(lx1) ? labelY : labelX);
            
            int begin,end;
            // The loop range leaves out exactly labelZLast: index 0 when viewing from above, the
            // last index when viewing from below. With 6 labels it runs over 1..5 or 0..4.
            if(mViewingFromBottom){
            	begin = 0;
            }
            else{
            	begin = 1;
            }
            if(mViewingFromBottom){
            	end = labelZ.size() - 1;
            }
            else{
            	end = labelZ.size();
            }
            
            for(i = begin; i < end; i++){
            	Label lz = labelZ.get(i);
            	canvas.save();
            	canvas.translate(lz.x, lz.y);
            	canvas.rotate(rotationAngle);
            	// Only the tick is rotated. After restore, the Z text is drawn in unrotated canvas
            	// coordinates, right-aligned two spaces left of the point, so it stays horizontal.
            	if(i % 5 == 0){
            		canvas.drawLine(0.0f, 0.0f, space + space, 0, mPaint);
            	}
            	else{
                    canvas.drawLine(0, 0, space, 0, mPaint);
            	}
                canvas.restore();

            	if(i % 5 == 0){
                    float labelWidth = mPaint.measureText(lz.text);
                    
                    canvas.drawText(lz.text, lz.x - space - space - labelWidth, lz.y + fontHeightThird, mPaint);

                    // The axis name sits left of the middle label's text, again only when that
                    // middle index is a multiple of five.
                    if(i == labelZ.size() / 2){
                    	drawAxisLabel(canvas, axisLabel, lz.x - space - space - labelWidth - space - axisLabelWidth, lz.y + fontHeightThird, mPaint);

                    }
                }
            	
            	
            }

        }

        // The watermark is drawn last so it lies over all axis decoration.
        if (DEMO) {
            drawDemo(maxWidth, maxHeight, canvas, mFontHeight * 3, lineWidth * 0.5f);
        }

    }

    /**
     * Draws the word twice at the canvas centre, turned 30 degrees counter-clockwise: first a
     * faint orange fill, then a stronger orange outline of width textWidth. Shifting by half the
     * measured width centres it horizontally; the baseline, not the middle of the text, passes
     * through the centre.
     */
    private void drawDemo(int width, int height, Canvas canvas, float fontHeight, float textWidth) {
        Paint paint = mDemoPaint;
        paint.setTextSize(fontHeight);
        float demoWidth = paint.measureText("Newton");
        float halfDemoWidth = 0.5f * demoWidth;
        canvas.save();
        canvas.translate(width * 0.5f, height * 0.5f);
        canvas.rotate(-30.0f);
        paint.setStyle(Style.FILL);
        paint.setColor(0x33ff6633);
        canvas.drawText("Newton", -halfDemoWidth, 0, paint);
        paint.setStyle(Style.STROKE);
        paint.setColor(0x99ff6633);
        paint.setStrokeWidth(textWidth);
        canvas.drawText("Newton", -halfDemoWidth, 0, paint);
        canvas.restore();
    }

    /**
     * Plain 2D axes. X ticks rise upward from each label point (screen y grows downward) and Y
     * ticks extend rightward; every fifth tick is twice as long. Each axis is drawn only when its
     * first five labels span more than 10 px, and it ends with a line from its first to its last
     * label.
     */
    void draw2D(ArrayList<Label> labelX, ArrayList<Label> labelY, String[] labelText, int maxWidth, int maxHeight, Canvas canvas, boolean DEMO) {
    	
    	
        Label lx, ly;
    
        float space = mSpaceX;
        float fontHeight = mFontHeight;
        float fontHeightThird = fontHeight / 3.0f;

        //axis x
        if (getLabelGap(labelX) > 100.0f) {        	
        	
            String axisLabel = labelText[0];
            float axisLabelWidth = mPaint.measureText(axisLabel);
           
            for(int i = 0; i < labelX.size(); i++){
            	
            	lx = labelX.get(i);

            	if(i % 5 == 0){
            		
                    // A major X label reading "0" is hidden unless it is not the first label and
                    // the first Y label also reads "0". Any other text is always shown.
                    if(!lx.text.equals("0") || (i != 0 && labelY.get(0).text.equals("0"))){
        
                        float labelWidth = mPaint.measureText(lx.text);       		

                        canvas.drawLine(lx.x, lx.y, lx.x , lx.y - space - space, mPaint);
                        
                        // Both branches draw the same text, centred, one font height below the
                        // point.
                        if(labelX.size() > 30 && i % 10 == 0){
                    	       canvas.drawText(lx.text, lx.x - labelWidth / 2.0f, lx.y + fontHeight, mPaint);
                        }
                        else {
     
                        	canvas.drawText(lx.text, lx.x - labelWidth/ 2.0f, lx.y + fontHeight, mPaint);
     
                        }
                        // The axis name follows the last label, but only when the last index is a
                        // multiple of five: 21 labels (index 20) get it, 22 do not.
                        if(i == labelX.size() - 1){
                      
                        	drawAxisLabel(canvas,axisLabel, lx.x + labelWidth / 2.0f + axisLabelWidth / 2.0f, lx.y + fontHeight, mPaint);
                        }
                    }
            		
            	}
            	else{
                   
            		canvas.drawLine(lx.x, lx.y, lx.x, lx.y - space, mPaint);

            	}
            	
            }
            
            // x axis
            Label lxFrom = labelX.get(0);
            Label lxTo = labelX.get(labelX.size() - 1);
            canvas.drawLine(lxFrom.x, lxFrom.y, lxTo.x, lxTo.y, mPaint);
 

        }

        
        //axis y

        if (getLabelGap(labelY) > 100.0f) {
        	
            String axisLabel = labelText[1];
            float axisLabelWidth = mPaint.measureText(axisLabel);
            
            for(int i = 0; i < labelY.size(); i++){
           
            	ly = labelY.get(i);

                if(i % 5 == 0){
                	// A Y label reading "0" is hidden unless the first X label reads "0".
                	if(!ly.text.equals("0") || labelX.get(0).text.equals("0")){
                         
	            	    float labelWidth = mPaint.measureText(ly.text);
  
	            	    canvas.drawLine(ly.x, ly.y, ly.x + space + space, ly.y, mPaint);

	            	    if(labelY.size() > 30 && i % 10 == 0){
                            canvas.drawText(ly.text, ly.x - space - space - labelWidth, ly.y + fontHeightThird, mPaint);

	            	    }
	            	    else{
	            	    	
    	           	    	canvas.drawText(ly.text, ly.x - space - space - labelWidth, ly.y + fontHeightThird, mPaint);            	    	
	            	    	
	            	    }
	           	    	
	            	    if(i == labelY.size() - 1){
	            	    	// The axis name is placed left of the top label's text, one space
	            	    	// apart.
	            	    	drawAxisLabel(canvas, axisLabel,ly.x - space - space - labelWidth - space - axisLabelWidth, ly.y + fontHeightThird, mPaint);
	               	    }

                	}
                }
                else{
                  
                	canvas.drawLine(ly.x, ly.y, ly.x + space, ly.y, mPaint);

                }
            }
            //y axis
            Label lyFrom = labelY.get(0);
            Label lyTo = labelY.get(labelY.size() - 1);
            canvas.drawLine(lyFrom.x, lyFrom.y, lyTo.x, lyTo.y,mPaint);
        }
  
    }

    /**
     * Cartesian grid in which every line spans from the first to the last label of the other axis.
     * Minor lines are painted first in faint gray so the major lines drawn after them lie on top.
     * The major line whose text is "0" is opaque black and the others are translucent. A third
     * axis name starting with "r" switches to polar drawing, so labelText needs three entries.
     */
    void draw2DGrid(ArrayList<Label> labelX, ArrayList<Label> labelY, String[] labelText, int maxWidth, int maxHeight, Canvas canvas, boolean DEMO) {
    	
        if (labelText[2].startsWith("r")) { // polar diagram

            draw2DPolar(labelX, labelY, labelText, maxWidth, maxHeight, canvas, DEMO);
            
            return;

        }
        	
        float space = mSpaceX;
        float fontHeight = mFontHeight;
        float fontHeightThird = fontHeight / 3.0f;
        float lxFromX = labelX.get(0).x;
        float lxToX = labelX.get(labelX.size() - 1).x;
        float lyFromY = labelY.get(0).y;
        float lyToY = labelY.get(labelY.size() - 1).y;       
        String axisLabelX = labelText[0];
        String axisLabelY = labelText[1];

        // Faint gray for the minor lines. Each major line below sets its own colour and then sets
        // opaque black again for its text.
        mPaint.setColor(0x77cccccc);

        // x axis
        if (getLabelGap(labelX) > 100.0f) {

            for(int i = 0; i < labelX.size(); i++){
            	
                if(i % 5 != 0){
                	Label lx = labelX.get(i);
                    float x = lx.x;

                	canvas.drawLine(x, lyFromY, x, lyToY, mPaint);

                }

            }
            
        }

        // y axis
        if (getLabelGap(labelY) > 100.0f) {

            for(int i = 0; i < labelY.size(); i++){
            	
                if(i % 5 != 0){
                	Label ly = labelY.get(i);
                    float y = ly.y;
                	canvas.drawLine(lxFromX, y, lxToX, y, mPaint);
                	
                }
            }
        }
        
        

        // x axis
        if (getLabelGap(labelX) > 100.0f) {

        
            for(int i = 0; i < labelX.size(); i++){
            	
            	if(i % 5 == 0){
	        		
            	    Label lx = labelX.get(i);
                	float x = lx.x;            		
                	
                    String text = lx.text;
            	    float labelWidth = mPaint.measureText(text);
            	    mPaint.setColor(text.equals("0") ? 0xff000000 : 0x77000000);
                    canvas.drawLine(x, lyFromY, x, lyToY, mPaint);
                    mPaint.setColor(0xff000000);
                    // With more than 25 Y labels, only every tenth X label gets text, placed below
                    // its own point. Otherwise every fifth label gets text one font height below
                    // the first Y label's y. The size test uses the Y list for both axes.
                    if(labelY.size() > 25){
    
                    	if(i % 10 == 0){
                    		
                    		canvas.drawText(text, 
                    				x - labelWidth / 2.0f
                    				, lx.y + fontHeight, mPaint);
                    		
                    	}
                    }
                    else{

                		canvas.drawText(text, 
                				x - labelWidth / 2.0f
                				, lyFromY + fontHeight, mPaint);
                		
                    }
                    
                    if(i == labelX.size() - 1){
                    	
                    	drawAxisLabel(canvas, axisLabelX, x 
                    			+ labelWidth / 2.0f + mPaint.measureText(axisLabelX) / 2.0f
                    			, lyFromY + fontHeight, mPaint);
                    	
                    }
            	}
            }
        }
        
        //y axis
        
        if (getLabelGap(labelY) > 100.0f) {
        	
        	
        	for(int i = 0; i < labelY.size(); i++){
        		
        		if(i % 5 == 0){
        			Label ly = labelY.get(i);
        			float y = ly.y;
        			
        		    String text = ly.text;
        		    float labelWidth = mPaint.measureText(text);
            	    mPaint.setColor(text.equals("0") ? 0xff000000 : 0x77000000);
    
                    canvas.drawLine(lxFromX, y, lxToX, y, mPaint);
                    mPaint.setColor(0xff000000);
                    // Same thinning rule for Y: with more than 25 labels, only every tenth keeps
                    // its text. Texts are right-aligned two spaces left of the grid's left edge.
                    if(labelY.size() > 25){

                    	if(i % 10 == 0){
                    		canvas.drawText(text, lxFromX - space - space - labelWidth, y + fontHeightThird, mPaint);

                    	}
                    }
                    else{
                		canvas.drawText(text, lxFromX - space - space - labelWidth, y + fontHeightThird, mPaint);
                		
                    }

                    // The axis name is drawn at the last label even when thinning has hidden that
                    // label's own text.
                    if(i == labelY.size() - 1){
                    	drawAxisLabel(canvas, axisLabelY, lxFromX - space - space - labelWidth - space - mPaint.measureText(axisLabelY), y + fontHeightThird, mPaint);

                    }
        		}
        	}
        	
        }
        
    }

    
    /**
     * Polar grid. The centre is the first Y label's x and the first X label's y, and the outer
     * radius R is the largest distance from the centre to any axis end. R is split into 15 rings:
     * the 5th, 10th and 15th are darker and carry values, and the rest are faint. Six diameters 30
     * degrees apart carry angle labels at both ends.
     */
    void draw2DPolar(ArrayList<Label> labelX, ArrayList<Label> labelY, String[] labelText, int maxWidth, int maxHeight, Canvas canvas, boolean DEMO){
    	
        float space = mSpaceX;
        float fontHeight = mFontHeight;
        float fontHeightThird = fontHeight / 3.0f;

        float cx,cy,RX,RY;
        cx = labelY.get(0).x;
        cy = labelX.get(0).y;
        // Example: centre x 200 with X ends at 50 and 380 gives RX 180. With RY 120, R is 180 and
        // dr is 12.
        RX = Math.max(
        		Math.abs(labelX.get(0).x- cx)
        		,Math.abs(labelX.get(labelX.size()-1).x- cx));
        RY = Math.max(
        		Math.abs(labelY.get(0).y - cy)
        		,Math.abs(labelY.get(labelY.size()-1).y - cy));
        
        float R = Math.max(RX, RY);    	
 
            
    	int br = 15;//背景半径的个数    
        float dr = R / br;

        float r = dr;
       
        mPaint.setColor(0x33cccccc);
        mPaint.setStyle(Style.STROKE);
        
        // This pass skips every fifth ring and leaves those radii to the labelled pass below.
        for(int i = 1; i <= br; i++){
        	if(i % 5 !=0){
            canvas.drawCircle(cx, cy, r, mPaint);    		
        	}
        	r += dr;
        }
        
        
        //前景的圆标记数字

        float labelX_ = Math.max(Math.abs(Float.parseFloat(labelX.get(0).text)), Float.parseFloat(labelX.get(labelX.size()-1).text));
        // Each axis's first and last label texts must parse as floats, because Float.parseFloat
        // throws NumberFormatException otherwise.
        float labelY_ = Math.max(Math.abs(Float.parseFloat(labelY.get(0).text)), Float.parseFloat(labelY.get(labelY.size()-1).text));
        float labelMax = Math.max(labelX_, labelY_);
        
        // The outer ring is labelled labelMax and the inner two a third and two thirds of it. For
        // example, labelMax 6 gives 2, 4 and 6 at radii 5*dr, 10*dr and 15*dr = R.
        float step = labelMax / 3;        
        float text = step;        
        
        r = dr;
      	        
        mPaint.setColor(0x33333333);
        mPaint.setStyle(Style.STROKE);
        
        for(int i = 1; i <= br; i++){
        	
        	if(i % 5 == 0){

                mPaint.setColor(0x33333333);
                mPaint.setStyle(Style.STROKE);
                canvas.drawCircle(cx, cy, r, mPaint);    			
        		
                mPaint.setColor(0xff000000);
                mPaint.setStyle(Style.FILL);                
                // Each value is written just right of where its ring crosses the horizontal
                // through the centre, one font height below that line.
                canvas.drawText(UMath.format(text, 2, false), cx + r,cy + fontHeight, mPaint);                
                text += step;

        	}
        	r += dr;
        }
        
        //角度的标记
        float theta;
        float sina,cosa;       
        
        int angle = 0;
        int angle_space = 30;
        theta = 0.0f;
        // theta drops by 30 degrees per spoke. Because screen y grows downward, each step turns
        // the spoke's positive end counter-clockwise on screen, matching angle += 30.
        double theta0 = - Math.PI / 6.0d;
        for(int i = 0; i < 6; i++){
        	
        	r = R;
        	sina = (float)(r * Math.sin(theta));
        	cosa = (float)(r * Math.cos(theta));

        	
        	mPaint.setColor(0x33333333);
        	// One line through the centre covers both the angle and the angle plus 180. Example
        	// with R 100 and theta -30 degrees: cosa is 86.6 and sina is -50, so "30°" sits near
        	// (cx+86.6, cy-50) and "210°" near (cx-86.6, cy+50).
        	canvas.drawLine(cx - cosa, cy - sina, cx + cosa, cy + sina, mPaint);

        	mPaint.setColor(0xff000000);
	        mPaint.setStyle(Style.FILL);
	        
	        String angle1 = angle + "°";
	        String angle2 = (angle + 180) + "°";
        	
        	// For 0 to 90 degrees the positive end lies right of the centre, so its text starts
        	// there and the opposite text is right-aligned to end at the other end. For 120 and
        	// 150 degrees the sides swap.
        	if(angle <= 90 ){
                canvas.drawText(angle1, cx + cosa + space, cy + sina, mPaint);
                canvas.drawText(angle2 , cx - cosa - mPaint.measureText(angle2), cy - sina + fontHeight, mPaint);
        	}
        	else{

                canvas.drawText(angle1 , cx + cosa - mPaint.measureText(angle1), cy + sina, mPaint);
                canvas.drawText(angle2 , cx - cosa, cy - sina + fontHeight, mPaint);
        	}
        	theta += theta0;
        	angle += angle_space;
        }
               
        
        // Leaves mPaint as opaque black fill, since the rings were drawn in stroke style.
        mPaint.setStyle(Style.FILL);
        mPaint.setColor(0xff000000);
    	
    }
    
    /**
     * Returns the squared screen distance between the first and fifth labels, so the callers'
     * threshold of 100 means more than 10 px. For example, (0,0) to (6,8) gives exactly 100 and
     * the axis is skipped. The list needs at least five labels, or get(4) throws
     * IndexOutOfBoundsException.
     */
    float getLabelGap(ArrayList<Label> labelX) {
    	
        float labelGapX = labelX.get(4).x - labelX.get(0).x;
        float labelGapY = labelX.get(4).y - labelX.get(0).y;
        float labelGap = labelGapX * labelGapX + labelGapY * labelGapY;
        
        return labelGap;
        
    }
    
    /**
     * Gives the screen direction in degrees from the first label to the fifth, via atan2.
     * Directions pointing left get 180 degrees added so rotated text is never upside down. For
     * example, 135 becomes 315, the same rotation as -45, and -135 becomes 45.
     */
    float getRotationAngle(ArrayList<Label> labelY) {
    	
        float labelGapX = labelY.get(4).x - labelY.get(0).x;
        float labelGapY = labelY.get(4).y - labelY.get(0).y;
        
        
        float angle = (float)Math.toDegrees(Math.atan2(labelGapY, labelGapX));
        if (angle > 90.0f) {
        	
            angle += 180.0f;
            
        }
        if (angle < -90.0f) {
        	
            angle += 180.0f;
            
        }
        
        return angle;
        
    }
    
    /**
     * Decides which side of a tick its text goes on. It returns false for an axis that UMath.equal
     * finds horizontal or vertical on screen. Otherwise the ends are ordered so l1 is the lower
     * one (larger y), which makes v point upward. The result is true when v leans right, meaning
     * the axis rises toward the right, and it is inverted when viewing from the bottom. Example:
     * ends (0,100) and (50,0) give v = (50,-100), so true.
     */
    boolean isAlignRight(ArrayList<Label> labelX) {
    	
        boolean ret = false;
        Label l1 = labelX.get(0);
        Label l2 = labelX.get(labelX.size() - 1);
        
        
        if (UMath.equal(l2.y, l1.y) || UMath.equal(l2.x, l1.x)) {
        	
            return ret;
            
        }
        if (l2.y > l1.y) {
            Label exch = l1;
            l1 = l2;
            l2 = exch;
            
        }
        float[] v = new float[3];
        v[0] = l2.x - l1.x;
        v[1] = l2.y - l1.y;
        v[2] = 0.0f;
        
        ret = UMath.vectorDot(v, horizontal) >= 0.0f; // angle between the two vectors is at most 90 degrees
        if (mViewingFromBottom) {
        	
            ret = !ret;
            
        }
        
        return ret;
        
    }
    
    /**
     * Screen x direction, used as the reference vector in isAlignRight.
     */
    static final float[] horizontal = {1.0f, 0.0f, 0.0f};

}
