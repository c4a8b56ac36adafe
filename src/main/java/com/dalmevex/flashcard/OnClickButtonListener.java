package com.dalmevex.flashcard;

/**
 * Callbacks for the three buttons of a dialog opened for requestCode. The negative button
 * passes no value.
 */
public interface OnClickButtonListener {
    void onPositiveClick(int requestCode, String value);
    void onNegativeClick(int requestCode);
    void onNeutralClick(int requestCode, String value);

}
