// Stand-in for ML Kit language identification (not served): hands the text to the
// optimaize language-detector library and answers like ML Kit, through a completed Task:
// a language code ("en", "ja", "zh", ...) or "und" when unsure.
package com.google.mlkit.nl.languageid;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.common.base.Optional;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;
import com.optimaize.langdetect.text.TextObjectFactory;
import com.optimaize.langdetect.text.UrlTextFilter;

import java.io.IOException;

public class LanguageIdentification {
    private static final String TAG = "LanguageIdentification";
    private static final String UNDETERMINED = "und";
    // ML Kit's default confidence threshold.
    private static final double MIN_CONFIDENCE = 0.5;

    private static LanguageDetector sDetector;
    private static TextObjectFactory sTextObjectFactory;

    private LanguageIdentification() {
    }

    public static LanguageIdentifier getClient() {
        return new LanguageIdentifier() {
            @Override
            public Task<String> identifyLanguage(String text) {
                // The task is already complete; listeners added without an executor still run
                // later on the main thread, as with ML Kit.
                return Tasks.forResult(identify(text));
            }
        };
    }

    static String identify(String text) {
        if (text == null || text.trim().isEmpty()) {
            return UNDETERMINED;
        }
        try {
            LanguageDetector detector = getDetector();
            Optional<LdLocale> locale = detector.detect(sTextObjectFactory.forText(text));
            // The library's text cleaning turns some Chinese (Han only) text into Korean. Korean
            // needs Hangul, so without it the raw text (URLs removed) is asked instead, which reads
            // Chinese well.
            if (locale.isPresent() && "ko".equals(locale.get().getLanguage()) && !hasHangul(text)) {
                locale = detector.detect(UrlTextFilter.getInstance().filter(text));
            }
            if (locale.isPresent()) {
                return locale.get().getLanguage();
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "identify: " + e);
        }
        return UNDETERMINED;
    }

    private static boolean hasHangul(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.UnicodeBlock.of(text.charAt(i)) == Character.UnicodeBlock.HANGUL_SYLLABLES) {
                return true;
            }
        }
        return false;
    }

    // Loading the built-in profiles is slow, so the detector is built once, on first use.
    private static synchronized LanguageDetector getDetector() throws IOException {
        if (sDetector == null) {
            sTextObjectFactory = CommonTextObjectFactories.forDetectingOnLargeText();
            sDetector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                    .withProfiles(new LanguageProfileReader().readAllBuiltIn())
                    .minimalConfidence(MIN_CONFIDENCE)
                    .seed(0L)
                    .build();
        }
        return sDetector;
    }
}
