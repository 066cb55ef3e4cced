/*
 * Holds app-wide UI state in static fields: fixed theme colors, fonts, the sample input lines, and
 * user preferences kept in SharedPreferences. init must run before anything else, because it loads
 * the fonts and sample lines and reads each stored value into its field. After that, each setter
 * updates its field and commits the same key, so the field and the stored value stay in step.
 * Checks on the package name tell the pro and demo builds apart, and earnProTime stores an expiry
 * time in epoch milliseconds.
 */
package com.syrodex.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import com.syrodex.math.Log;
import com.syrodex.newton.R;

public class Setting {

	public static final int COLOR_MALE     = 0xff64b5f6;
	public static final int COLOR_FEMALE   = 0xfff48fb1;
	/**
	 * Indexed by gender, so 0 picks the male color and 1 the female color. getColor uses getGender
	 * as the index, so any other stored gender throws ArrayIndexOutOfBoundsException.
	 */
	final static int        colors[]       = { COLOR_MALE, COLOR_FEMALE };
	
	public static final int COLOR_THEME    = 0xff607d8b;
	
	static Typeface headerFont;
	static Typeface normalFont;
	static Typeface boldFont;
	
	static String sampleInputs[];
	
	static SharedPreferences settings;
	
	static int     gender = 0;
	static int     hand = 0;
	static int     runCount = 0;
	static int     wantRating = 1;
	
	static String  input;
	
	/**
	 * Not persisted, so it is false again each time the process starts.
	 */
	static boolean showingDemo3D = false;
	
	/**
	 * Epoch milliseconds until which pro time lasts; 0 means none has been earned.
	 */
	static long    proTimeUntilMsec = 0;
	
	public static void init(Context context) {
		headerFont = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
		normalFont = Typeface.create("Dialog", Typeface.NORMAL);
		boldFont   = Typeface.create("Dialog", Typeface.BOLD);
		
		// loadFile ends every line with '\n', so split gives one entry per resource line.
		// String.split drops trailing empty strings, so the final newline adds no empty sample.
		sampleInputs  = Util.loadFile( context, R.raw.sample ).split("\n");
		
		// The preferences file is named after the package, so the pro and demo installs keep
		// separate settings. Each getter below supplies the default used on a first run.
		settings      = context.getSharedPreferences(context.getPackageName() + ".settings", Context.MODE_PRIVATE);
		gender        = settings.getInt("gender", 0);
		hand          = settings.getInt("hand", 0);
		runCount      = settings.getInt("runCount", 0);
		wantRating    = settings.getInt("wantRating", 1);
		input         = settings.getString("input", "");
		proTimeUntilMsec = settings.getLong("proTimeUntilMsec", 0);
	}
	
	public static int getThemeColor() {
		return COLOR_THEME;
	}
	
	public static int getThemeColorDark() {
		return 0xff37474f;
	}
	
	public static Typeface getHeaderFont() { return headerFont; }
	public static Typeface getNormalFont() { return normalFont; }
	public static Typeface getBoldFont()   { return boldFont;   }

	/**
	 * Each setter calls commit(), which writes to disk before returning. These setters need
	 * settings, so they only work after init.
	 */
	public static void setHand(int hand)                { Setting.hand = hand;     settings.edit().putInt("hand", hand).commit();}
	public static void setGender(int gender)            { Setting.gender = gender; settings.edit().putInt("gender", gender).commit();}
	public static void setInput(String input)           { Setting.input = input;   settings.edit().putString("input", input).commit();}
	/**
	 * Cycles through 1..max: with max 3 it returns 1, 2, 3, then 4 exceeds 3 and resets to 1. The
	 * new value is persisted before it is returned.
	 */
	public static int  incRunCount(int max)             { runCount++;              if (runCount > max) runCount = 1; settings.edit().putInt("runCount", runCount).commit(); return runCount;}
	public static void setWantRating(int wantRating)    { Setting.wantRating = wantRating; settings.edit().putInt("wantRating", wantRating).commit();}
	public static int getWantRating() { return wantRating; }
	
	public static String getInput()    { return input;   }
	public static int    getHand()     { return hand;    }
	public static int    getGender()   { return gender;  }
	public static int    getColor()    { return colors[getGender()]; }
	
	/**
	 * true if running as the pro package
	 */
	public static boolean isPro(Context context) {
		return context.getPackageName().equals("com.syrodex.newton.pro");
	}
	
	public static boolean isDemo(Context context) {
		return context.getPackageName().equals("com.syrodex.newton.demo");
	}

	/**
	 * Exact, case-sensitive match against each sample line; the lines hold no '\n' because they
	 * came from split.
	 */
	public static boolean isSample(String txt) {
		boolean ret = false;
		for (String s : getSampleInputs())
			if (txt.equals(s) ) {
				ret = true;
				break;
			}
		return ret;
	}
	
	public static String[] getSampleInputs() {
		return sampleInputs;
	}

	/**
	 * Sets the expiry to now plus the duration, replacing any earlier expiry rather than adding to
	 * it. 24*3600000 is 86,400,000 ms (one day), which still fits in an int. The duration is
	 * 15,000 ms when isProduction is false.
	 */
	public static void earnProTime() {
		Log.i("Earn proTime 1 day");
		long dur = (isProduction()) ? 24*3600000 : 15000;
		proTimeUntilMsec = System.currentTimeMillis() + dur;
		settings.edit().putLong("proTimeUntilMsec", proTimeUntilMsec).commit();
	}
	
	public static boolean isProduction() {
		return true;
	}

	public static boolean isShowingDemo3D() {
		return showingDemo3D;
	}

	public static void setShowingDemo3D(boolean showingDemo3D) {
		Setting.showingDemo3D = showingDemo3D;
	}
	
}
