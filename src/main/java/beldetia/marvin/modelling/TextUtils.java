package beldetia.marvin.modelling;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Text helpers for the debug and verbose output. */
public class TextUtils {

    private TextUtils() {
    }

    /** The number with four decimals, with a dot as separator whatever the locale. */
    public static String formatNumber(double d) {
        // Locale.ROOT keeps the dot in every locale. A new formatter per call avoids sharing
        // DecimalFormat between threads.
        return new DecimalFormat("0.0000", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(d);
    }
}
