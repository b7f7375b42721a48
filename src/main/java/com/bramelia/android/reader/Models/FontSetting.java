/*
 * Holds one user's reader font choices as small integer codes and turns them into colors and
 * CSS-style values. Code 0 for face, align and theme means no override, and the string getters
 * return null for it, as they do for a line spacing below 1. Theme 1 pairs white text with a black
 * background, theme 2 sepia text with light sepia, and any other theme black text on white.
 */
package com.bramelia.android.reader.Models;

import android.content.Context;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.bramelia.android.ColorIds;

public class FontSetting {
    public int fontFace, align;
    public int size;
    public int theme;
    public float lineSpacing;

    public FontSetting(int fontFace, int align, int size, int theme, float lineSpacing) {
        this.fontFace = fontFace;
        this.align = align;
        this.size = size;
        this.theme = theme;
        this.lineSpacing = lineSpacing;
    }

    /**
     * Any theme other than 1 or 2, including 0, keeps black text.
     */
    public int getThemeFontColor(Context context) {
        int color = ColorIds.Black;

        switch (theme) {
            case 1:
                color = ColorIds.White;
                Log.d("FontSetting", "getThemeFont: " + ContextCompat.getColor(context, ColorIds.White));
                break;
            case 2:
                color = ColorIds.Sepia;
                break;
        }

        return ContextCompat.getColor(context, color);
    }

    /**
     * Cuts the alpha byte off the ARGB hex string: 0xFF336699 gives "ff336699", then "#336699".
     */
    public String getThemeFontColorHex(Context context) {
        if (theme == 0) {
            return null;
        }
        Log.d("FontSettings", "getThemeFontJS: #" + Integer.toHexString(getThemeFontColor(context)).substring(2));
        return "#" + Integer.toHexString(getThemeFontColor(context)).substring(2);
    }

    public int getThemeColor(Context context) {
        int color = ColorIds.White;

        switch (theme) {
            case 1:
                color = ColorIds.Black;
                break;
            case 2:
                color = ColorIds.LightSepia;
                break;

        }

        return ContextCompat.getColor(context, color);
    }

    /**
     * Strips alpha the same way as getThemeFontColorHex; theme 0 returns null rather than a color.
     */
    public String getThemeColorHex(Context context) {
        if (theme == 0) {
            return null;
        }
        return "#" + Integer.toHexString(getThemeColor(context)).substring(2);
    }

    /**
     * Codes 1 to 4 map to justify, left, right and center; 0 or any other code gives null.
     */
    public String getTextAlign() {
        String textAlign = null;
        switch (align) {
            case 0:
                break;
            case 1:
                textAlign = "justify";
                break;
            case 2:
                textAlign = "left";
                break;
            case 3:
                textAlign = "right";
                break;
            case 4:
                textAlign = "center";
                break;
        }

        return textAlign;
    }

    /**
     * Codes 1 to 3 map to serif, sans-serif and monospace; any other code gives null.
     */
    public String getFontFamily() {
        String fontFamily = null;
        switch (fontFace) {
            case 0:
                break;
            case 1:
                fontFamily = "serif";
                break;
            case 2:
                fontFamily = "sans-serif";
                break;
            case 3:
                fontFamily = "monospace";
                break;
        }

        return fontFamily;
    }

    /**
     * Values below 1, such as EpubBook's default of 0.5, give null; 1.5 gives "1.5".
     */
    public String getLineSpacingValue() {
        if (lineSpacing < 1) {
            return null;
        }

        return "" + lineSpacing;
    }
}
