// Small replacement for the Guillotine menu library, which is not served here.
package com.yalantis.guillotine.interfaces;

public interface GuillotineListener {
    void onGuillotineOpened();

    void onGuillotineClosed();
}
