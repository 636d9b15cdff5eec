/*
 * An InputFilter that builds the text an edit would produce and accepts the edit only if that text
 * still matches the digit pattern; otherwise the edit is cancelled.
 */
package com.rensatra.tick.Util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets an input hold at most maxIntegerDigits digits before the decimal point and
 * maxFractionDigits after it.
 */
public class DecimalInputFilter implements InputFilter {

    private final int maxIntegerDigits;
    private final int maxFractionDigits;

    public DecimalInputFilter(int maxIntegerDigits, int maxFractionDigits) {
        this.maxIntegerDigits = maxIntegerDigits;
        this.maxFractionDigits = maxFractionDigits;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The text before the edit, the inserted part and the text after it make up the full
        // result, so deletions and pastes are checked the same way.
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        // With 5 and 2, the values "12345.67", "12." and "" pass, while "123456", "1.234" and "-1"
        // fail. A lone "." also passes, since both digit counts may be zero.
        if (result.matches("\\d{0," + maxIntegerDigits + "}(\\.\\d{0," + maxFractionDigits + "})?"))
            return null;
        // Returning the replaced range of dest keeps the old text, so a rejected edit changes
        // nothing; returning null accepts the source as typed.
        return dest.subSequence(dstart, dend);
    }
}
