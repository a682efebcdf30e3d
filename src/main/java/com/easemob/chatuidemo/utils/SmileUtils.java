/*
 * Rewrites every smiley code in a text into its replacement string, going through the codes in
 * table order.
 */
package com.easemob.chatuidemo.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

/**
 * Turns the smiley codes of chat texts, such as "[):]", into emoji characters.
 */
public class SmileUtils {
    /**
     * Each pair is a smiley code and the text put in its place.
     */
    private static final String[][] SMILES = {
            {"[):]", "\uD83D\uDE0A"}, {"[:D]", "\uD83D\uDE03"}, {"[;)]", "\uD83D\uDE09"},
            {"[:-o]", "\uD83D\uDE2E"}, {"[:p]", "\uD83D\uDE1B"}, {"[(H)]", "\uD83D\uDE0E"},
            {"[:@]", "\uD83D\uDE20"}, {"[:s]", "\uD83D\uDE15"}, {"[:$]", "\uD83D\uDE33"},
            {"[:(]", "\uD83D\uDE1E"}, {"[:'(]", "\uD83D\uDE22"}, {"[(Y)]", "\uD83D\uDC4D"},
            {"[(N)]", "\uD83D\uDC4E"}, {"[(L)]", "\u2764"},
    };

    public static Spannable getSmiledText(Context context, CharSequence text) {
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        for (String[] smile : SMILES) {
            // Each code is searched in the current text, so replacements from earlier pairs are
            // already in place.
            int start = spannable.toString().indexOf(smile[0]);
            while (start >= 0) {
                spannable.replace(start, start + smile[0].length(), smile[1]);
                // The search restarts after the inserted text, so a replacement is never scanned
                // again. For "a[):]b", the code at index 1 is replaced, and the next search begins
                // just past the replacement.
                start = spannable.toString().indexOf(smile[0], start + smile[1].length());
            }
        }
        // Text without codes comes back unchanged, in a new builder.
        return spannable;
    }
}
