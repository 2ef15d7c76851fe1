// Small replacement for the Colorful theme library (io.multimoon.colorful), which is not served here.
package io.multimoon.colorful;

import android.content.Context;

/** Holds the chosen primary colour that every CAppCompatActivity applies. */
public class ColorfulKt {

    static ThemeColor primary;

    public static void initColorful(ThemeColor primaryColor) {
        primary = primaryColor;
    }

    public static ColorfulKt Colorful() {
        return new ColorfulKt();
    }

    public Editor edit() {
        return new Editor();
    }

    public interface Callback {
        Object invoke();
    }

    /** Only the primary colour is applied; accent and translucency are taken and not used. */
    public static class Editor {
        private ThemeColor next = primary;

        public Editor setPrimaryColor(ThemeColor color) {
            next = color;
            return this;
        }

        public Editor setAccentColor(ThemeColor color) {
            return this;
        }

        public Editor setTranslucent(boolean translucent) {
            return this;
        }

        /** Activities created from now on take the new colour; then the callback runs. */
        public void apply(Context context, Callback done) {
            primary = next;
            done.invoke();
        }
    }
}
