// Small replacement for the Colorful theme library (io.multimoon.colorful), which is not served here.
package io.multimoon.colorful;

/** The theme colours, each with its Material 500 shade. */
public enum ThemeColor {
    AMBER(0xFFFFC107), GREEN(0xFF4CAF50), BLUE(0xFF2196F3), BLUE_GREY(0xFF607D8B), BROWN(0xFF795548),
    BLACK(0xFF000000), CYAN(0xFF00BCD4), DEEP_ORANGE(0xFFFF5722), DEEP_PURPLE(0xFF673AB7), GREY(0xFF9E9E9E),
    INDIGO(0xFF3F51B5), LIGHT_BLUE(0xFF03A9F4), LIGHT_GREEN(0xFF8BC34A), LIME(0xFFCDDC39), ORANGE(0xFFFF9800),
    PINK(0xFFE91E63), PURPLE(0xFF9C27B0), RED(0xFFF44336), TEAL(0xFF009688), YELLOW(0xFFFFEB3B);

    private final ColorPack colorPack;

    ThemeColor(int color) {
        colorPack = new ColorPack(color);
    }

    public String getThemeName() {
        return name();
    }

    public ColorPack getColorPack() {
        return colorPack;
    }

    public static class ColorPack {
        private final int color;

        ColorPack(int color) {
            this.color = color;
        }

        /**
         * Returns this same pack, so the stub holds only one shade, while the library's pack also
         * keeps a separate dark shade.
         */
        public ColorPack normal() {
            return this;
        }

        public int asInt() {
            return color;
        }
    }
}
