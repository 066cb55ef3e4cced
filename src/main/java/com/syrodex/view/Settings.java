package com.syrodex.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

/**
 * Static fonts and preference store shared by the views. init must run before any getter is used.
 */
public class Settings {
    /**
     * The header font.
     */
    public static Typeface headerFont;

    /**
     * The normal font.
     */
    public static Typeface normalFont;

    /**
     * The bold font.
     */
    public static Typeface boldFont;

    static SharedPreferences settings;

    /**
     * Loads the fonts and opens the settings store.
     *
     * @param context the context
     */
    public static void init(Context context) {
        headerFont = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
        normalFont = Typeface.create("Dialog", Typeface.NORMAL);
        boldFont = Typeface.create("Dialog", Typeface.BOLD);
        // Preferences are stored in a private file named after the package.
        settings = context.getSharedPreferences(context.getPackageName() + ".settings", Context.MODE_PRIVATE);
    }

    public static String getHolding() {
        // Returns an empty string until a value is saved.
        return settings.getString("holding", "");
    }

    public static void setHolding(String holding) {
        // commit writes synchronously and blocks until the value is stored.
        settings.edit().putString("holding", holding).commit();
    }

    /**
     * Gets the header font.
     *
     * @return the header font
     */
    public static Typeface getHeaderFont() {
        return headerFont;
    }

    /**
     * Gets the normal font.
     *
     * @return the normal font
     */
    public static Typeface getNormalFont() {
        return normalFont;
    }

    /**
     * Gets the bold font.
     *
     * @return the bold font
     */
    public static Typeface getBoldFont() {
        return boldFont;
    }

    /**
     * Gets the color.
     *
     * @return the color
     */
    public static int getColor() {
        return 0xFF5DBCF6;
    }

    public static int getUpColor() {
        return 0xFF65B045;
    }

    public static int getDownColor() {
        return 0xFFC64C44;
    }

    /**
     * Always day, so the colour getters without arguments always return the day colours.
     */
    public static boolean isDay() {
        return true;
    }

    public static int getBackColor() {
        return getBackColor(isDay());
    }

    public static int getTextColor() {
        return getTextColor(isDay());
    }

    public static int getLineColor() {
        return getLineColor(isDay());
    }

    public static int getContainerColor() {
        return getContainerColor(isDay());
    }

    public static int getBackColor(boolean day) {
        return day ? 0xFFFFFFFF : 0xFF303030;
    }

    public static int getTextColor(boolean day) {
        return day ? 0xFF222222 : 0xFFC1C1C1;
    }

    public static int getLineColor(boolean day) {
        return day ? 0xFF111111 : 0xFFB1B1B1;
    }

    public static int getContainerColor(boolean day) {
        return day ? 0xFFF3F3F3 : 0xFF232323;
    }
}
