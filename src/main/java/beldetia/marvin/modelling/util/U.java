package beldetia.marvin.modelling.util;

/** Small numeric helpers. */
public class U {

    private U() {
    }

    /** True when d is neither NaN nor infinite. */
    public static boolean isDoubleOK(double d) {
        // Gives the same result as Double.isFinite(d).
        return !Double.isNaN(d) && !Double.isInfinite(d);
    }
}
