/*
 * Empty ViewModel that RootFragmentSearch obtains through ViewModelProvider; it holds no state.
 */
package com.dalmevex.flashcard;

import androidx.lifecycle.ViewModel;

public class RootViewModel extends ViewModel {
}
