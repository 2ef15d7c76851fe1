/*
 * Lists the selectable ThemeColor values, maps stored theme names back to them, and applies a
 * choice. Applying a choice goes through the Colorful editor and then saves the name and clears
 * the original-theme flag in AppSetting, which ThemeSelector reads when binding.
 */
package quasanix.security.views.activity.setting.themes;

import android.content.Context;

import io.multimoon.colorful.ColorfulKt;
import io.multimoon.colorful.ThemeColor;

import quasanix.security.application.AppSetting;

public class ThemeUtils {

    /**
     * Returned as the same static array on each call, so a caller writing into it changes it for
     * every later caller. getProThemes builds a new array each time, and its first five entries
     * match this list in order.
     */
    private static ThemeColor[] themeColor = {ThemeColor.AMBER,ThemeColor.GREEN,ThemeColor.BLUE,ThemeColor.BLUE_GREY,ThemeColor.BROWN};


    public static ThemeColor[] getDefaultThemes() {
        return themeColor;
    }

    public static ThemeColor[] getProThemes() {
        return new ThemeColor[]{ThemeColor.AMBER, ThemeColor.GREEN,
                ThemeColor.BLUE, ThemeColor.BLUE_GREY, ThemeColor.BROWN,
                ThemeColor.BLACK, ThemeColor.CYAN, ThemeColor.DEEP_ORANGE,
                ThemeColor.DEEP_PURPLE, ThemeColor.GREY, ThemeColor.INDIGO,
                ThemeColor.LIGHT_BLUE, ThemeColor.LIGHT_GREEN, ThemeColor.LIME,
                ThemeColor.ORANGE, ThemeColor.PINK, ThemeColor.PURPLE,
                ThemeColor.RED, ThemeColor.TEAL, ThemeColor.YELLOW
        };
    }

    /**
     * Maps only the twenty listed names; any other name falls back to GREEN, for example "MAGENTA"
     * gives GREEN. A null name throws NullPointerException, because a switch on a null String does
     * so.
     */
    public static ThemeColor getThemeByName(String themeName) {
        switch (themeName) {
            case "AMBER":
                return ThemeColor.AMBER;
            case "GREEN":
                return ThemeColor.GREEN;
            case "BLUE":
                return ThemeColor.BLUE;
            case "BLUE_GREY":
                return ThemeColor.BLUE_GREY;
            case "BROWN":
                return ThemeColor.BROWN;
            case "BLACK":
                return ThemeColor.BLACK;
            case "CYAN":
                return ThemeColor.CYAN;
            case "DEEP_ORANGE":
                return ThemeColor.DEEP_ORANGE;
            case "DEEP_PURPLE":
                return ThemeColor.DEEP_PURPLE;
            case "GREY":
                return ThemeColor.GREY;
            case "INDIGO":
                return ThemeColor.INDIGO;
            case "LIGHT_BLUE":
                return ThemeColor.LIGHT_BLUE;
            case "LIGHT_GREEN":
                return ThemeColor.LIGHT_GREEN;
            case "LIME":
                return ThemeColor.LIME;
            case "ORANGE":
                return ThemeColor.ORANGE;
            case "PINK":
                return ThemeColor.PINK;
            case "PURPLE":
                return ThemeColor.PURPLE;
            case "RED":
                return ThemeColor.RED;
            case "TEAL":
                return ThemeColor.TEAL;
            case "YELLOW":
                return ThemeColor.YELLOW;
        }
        return ThemeColor.GREEN;
    }

    /**
     * The primary colour is the chosen theme, the accent is always RED, and translucency is off.
     * The lambda is the completion callback handed to apply.
     */
    public static void setMainTheme(Context context,ThemeColor themeColor) {
        ColorfulKt.Colorful().edit()
                .setPrimaryColor(themeColor)
                .setAccentColor(ThemeColor.RED)
                .setTranslucent(false)
                .apply(context, ()->null);

        // Saving the name and clearing the original-theme flag is what lets ThemeSelector mark
        // this theme as selected on its next bind.
        AppSetting.setMainTheme(context,themeColor.getThemeName());
        AppSetting.setIsOriginalTheme(context,false);
    }

    /**
     * Reads the saved name and returns that theme's normal shade, or GREEN's shade if
     * getThemeByName does not recognise the name.
     */
    public static int getPrimaryColor(Context context) {
        String theme = AppSetting.getMainTheme(context);
        return getThemeByName(theme).getColorPack().normal().asInt();
    }
}
