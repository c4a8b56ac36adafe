// Stand-in for ML Kit language identification: the client interface the app calls.
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;

public interface LanguageIdentifier {
    // Gives a BCP-47 language code such as "en", "ja" or "zh", or "und" when unsure.
    Task<String> identifyLanguage(String text);
}
