package com.dalmevex.flashcard;

/**
 * Callbacks for a three-button choice on the item at position. The negative button passes no
 * title.
 */
public interface OnClickButtonListener {
    void onPositiveClick(int position, String title);
    void onNegativeClick(int position);
    void onNeutralClick(int position, String title);

}
