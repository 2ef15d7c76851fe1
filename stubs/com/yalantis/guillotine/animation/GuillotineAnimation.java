// Small replacement for the Guillotine menu library, which is not served here.
package com.yalantis.guillotine.animation;

import android.view.View;

import com.yalantis.guillotine.interfaces.GuillotineListener;

/** A menu view that the opening view swings in (rotating about its top-left corner) and the closing view hides. */
public class GuillotineAnimation {
    private final View menu;
    private final GuillotineListener listener;

    private GuillotineAnimation(GuillotineBuilder b) {
        menu = b.menu;
        listener = b.listener;
        menu.setPivotX(0);
        menu.setPivotY(0);
        b.openingView.setOnClickListener(v -> open());
        b.closingView.setOnClickListener(v -> close());
        menu.setVisibility(b.closedOnStart ? View.GONE : View.VISIBLE);
    }

    public void open() {
        menu.setVisibility(View.VISIBLE);
        menu.setRotation(-90);
        menu.animate().rotation(0).setDuration(400).start();
        if (listener != null) listener.onGuillotineOpened();
    }

    public void close() {
        menu.animate().cancel();
        menu.setRotation(-90);
        menu.setVisibility(View.GONE);
        if (listener != null) listener.onGuillotineClosed();
    }

    public static class GuillotineBuilder {
        private final View menu, closingView, openingView;
        private boolean closedOnStart;
        private GuillotineListener listener;

        public GuillotineBuilder(View guillotineView, View closingView, View openingView) {
            this.menu = guillotineView;
            this.closingView = closingView;
            this.openingView = openingView;
        }

        /** Only the menu view is animated here; the bar is left as it is. */
        public GuillotineBuilder setActionBarViewForAnimation(View actionBarView) {
            return this;
        }

        public GuillotineBuilder setClosedOnStart(boolean closedOnStart) {
            this.closedOnStart = closedOnStart;
            return this;
        }

        public GuillotineBuilder setGuillotineListener(GuillotineListener listener) {
            this.listener = listener;
            return this;
        }

        public GuillotineAnimation build() {
            return new GuillotineAnimation(this);
        }
    }
}
