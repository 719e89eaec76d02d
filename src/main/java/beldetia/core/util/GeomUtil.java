package beldetia.core.util;

import beldetia.struc.MolAtom;

/** Plane geometry around an atom. */
public class GeomUtil {
    private GeomUtil() {
    }

    /**
     * @return for each k, the direction angle (radians) from a to a.getLigand(ligPos[k])
     */
    public static double[] bondAngles(MolAtom a, int[] ligPos) {
        double[] angles = new double[ligPos.length];
        for (int k = 0; k < ligPos.length; k++) {
            MolAtom b = a.getLigand(ligPos[k]);
            // atan2 takes y first and returns angles in (-pi, pi].
            angles[k] = Math.atan2(b.getY() - a.getY(), b.getX() - a.getX());
        }
        return angles;
    }

    /**
     * Sorts ligPos (and angles with it) counter-clockwise by angle, in place, and returns the
     * angular gap from each ligand to the next one, cyclically; the gaps add up to 2 pi.
     */
    public static double[] calcAngleDiffs(double[] angles, int[] ligPos, Object aux) {
        int n = angles.length;
        // Insertion sort. Because > is strict, equal angles keep their order.
        for (int i = 1; i < n; i++) {
            double a = angles[i];
            int p = ligPos[i];
            int j = i - 1;
            while (j >= 0 && angles[j] > a) {
                angles[j + 1] = angles[j];
                ligPos[j + 1] = ligPos[j];
                j--;
            }
            angles[j + 1] = a;
            ligPos[j + 1] = p;
        }
        double[] diffs = new double[n];
        for (int i = 0; i < n; i++) {
            // The last gap wraps around through 2 pi. Angles of -90, 0 and 90 degrees give gaps of
            // 90, 90 and 180 degrees.
            double d = i + 1 < n ? angles[i + 1] - angles[i] : angles[0] + 2 * Math.PI - angles[i];
            // A single ligand gets the full circle, which matches what the wrap formula gives.
            diffs[i] = n == 1 ? 2 * Math.PI : d;
        }
        return diffs;
    }
}
