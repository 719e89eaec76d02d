package beldetia.core.calculations;

import beldetia.core.util.GeomUtil;
import beldetia.struc.MolAtom;

/** Directions for new branches on an atom laid out in 2D. */
public class AtomBranchCoords {
    private AtomBranchCoords() {
    }

    /**
     * Directions for n new branches of atom a in the xy plane, spread evenly over the widest free
     * angle between its ligands (a lone ligand leaves room for trigonal angles, 120 degrees; no
     * ligand leaves the full circle).
     *
     * @return {start, step}: branch k (k = 1..n) goes in the direction start + k * step (radians)
     */
    public static double[] branchAngles2d(MolAtom a, int n) {
        int lc = a.getBondCount();
        if (lc == 0) {
            // No ligands: the circle is split into n steps, and starting at -step puts branch 1 at
            // 0. For n = 3 this gives 0, 120 and 240 degrees. n = 0 is treated as 1.
            double step = 2 * Math.PI / Math.max(n, 1);
            return new double[] {-step, step};
        }
        int[] ligPos = new int[lc];
        for (int i = 0; i < lc; i++) {
            ligPos[i] = i;
        }
        double[] angles = GeomUtil.bondAngles(a, ligPos);
        // Sorts angles together with ligPos, so that gaps[i] is the gap from angles[i] to the next
        // ligand.
        double[] gaps = GeomUtil.calcAngleDiffs(angles, ligPos, null);
        if (lc == 1) {
            // For n = 1 the step is 120 degrees. For n = 3 it is 90 degrees, since n + 1 then
            // exceeds 3.
            return new double[] {angles[0], 2 * Math.PI / Math.max(n + 1, 3)};
        }
        int widest = 0;
        for (int i = 1; i < lc; i++) {
            // The strict > keeps the first of several equally wide gaps.
            if (gaps[i] > gaps[widest]) {
                widest = i;
            }
        }
        // The n branches split the gap into n + 1 parts. A 240-degree gap with n = 1 puts the
        // branch 120 degrees from angles[widest].
        return new double[] {angles[widest], gaps[widest] / (n + 1)};
    }
}
