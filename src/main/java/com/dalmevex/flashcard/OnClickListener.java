/*
 * Callback that receives the position and title of a clicked item.
 */
package com.dalmevex.flashcard;

public interface OnClickListener {
    void onClick(int position, String title);
}
