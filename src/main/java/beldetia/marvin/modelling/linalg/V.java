package beldetia.marvin.modelling.linalg;

/** Vector helpers on double arrays of any length. */
public class V {

    private V() {
    }

    /** a - b */
    public static double[] minus(double[] a, double[] b) {
        // The length is taken from a, so b must be at least as long.
        double[] r = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = a[i] - b[i];
        }
        return r;
    }

    /** a -= b, in place. */
    public static void minusWriteBackToa(double[] a, double[] b) {
        for (int i = 0; i < a.length; i++) {
            a[i] -= b[i];
        }
    }

    /** s times v, as a new array. */
    public static double[] dot(double s, double[] v) {
        double[] r = new double[v.length];
        for (int i = 0; i < v.length; i++) {
            r[i] = s * v[i];
        }
        return r;
    }

    /** Sum of a[k]*b[k]*m[k]: the scalar product under the per-axis metric m. */
    public static double dotUsingMetric(double[] a, double[] b, double[] m) {
        double s = 0;
        for (int i = 0; i < a.length; i++) {
            // The length is taken from a; e.g. a=b={1,2} and m={1,4} give 1+16 = 17.
            s += a[i] * b[i] * m[i];
        }
        return s;
    }

    /** Sum of a[k]^2*m[k]: the squared norm under the per-axis metric m. */
    public static double dotUsingMetric(double[] a, double[] m) {
        return dotUsingMetric(a, a, m);
    }

    /** v /= norm, in place. */
    public static void normalize(double[] v, double norm) {
        for (int i = 0; i < v.length; i++) {
            // No guard for a zero norm: the entries become infinite or NaN.
            v[i] /= norm;
        }
    }
}
