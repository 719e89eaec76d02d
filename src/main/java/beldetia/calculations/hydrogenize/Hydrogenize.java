package beldetia.calculations.hydrogenize;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/** Makes implicit hydrogens explicit. */
public class Hydrogenize {

    /** Distance of a new H atom from its parent, in Å. */
    static final double H_DISTANCE = 1.0;

    /** Unit directions tried for a new H: the axes and the cube diagonals. */
    private static final double[][] DIRECTIONS;

    static {
        // 6 axis directions plus 8 cube diagonals.
        DIRECTIONS = new double[14][];
        int k = 0;
        for (int axis = 0; axis < 3; axis++) {
            // sign takes 1 and then -1, giving the order +x, -x, +y, -y, +z, -z.
            for (int sign = 1; sign >= -1; sign -= 2) {
                double[] d = new double[3];
                d[axis] = sign;
                DIRECTIONS[k++] = d;
            }
        }
        double c = 1 / Math.sqrt(3);
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i choose the signs of x, y and z. Since c = 1/sqrt(3), each
            // vector has length 1: i = 0 gives (c, c, c) and i = 7 gives (-c, -c, -c).
            DIRECTIONS[k++] = new double[] {(i & 1) == 0 ? c : -c, (i & 2) == 0 ? c : -c, (i & 4) == 0 ? c : -c};
        }
    }

    private Hydrogenize() {
    }

    /**
     * Adds each atom's implicit hydrogens as explicit H atoms, appended at the end of the atom
     * list and bonded by single bonds. Each H is put H_DISTANCE from its parent, in the free
     * direction farthest from the parent's other neighbours, so it never lies on its parent.
     */
    public static void addHAtoms(Molecule m) {
        int n = m.getAtomCount();
        // Counts are read before any H is added, and only the first n atoms are visited, so new H
        // atoms never receive hydrogens of their own.
        int[] counts = new int[n];
        for (int i = 0; i < n; i++) {
            counts[i] = m.getAtom(i).getImplicitHcount();
        }
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            for (int k = 0; k < counts[i]; k++) {
                double[] d = freeDirection(a);
                MolAtom h = new MolAtom(1);
                h.setXYZ(a.getX() + H_DISTANCE * d[0], a.getY() + H_DISTANCE * d[1], a.getZ() + H_DISTANCE * d[2]);
                m.add(h);
                m.add(new MolBond(a, h, 1));
            }
        }
    }

    /**
     * The unit direction, among the opposite of the neighbours' mean direction and the fixed
     * DIRECTIONS, whose smallest angle to the directions of a's neighbours is largest.
     */
    private static double[] freeDirection(MolAtom a) {
        int nb = a.getBondCount();
        double[][] used = new double[nb][];
        double[] sum = new double[3];
        int count = 0;
        for (int j = 0; j < nb; j++) {
            MolAtom o = a.getBond(j).getOtherAtom(a);
            double[] u = {o.getX() - a.getX(), o.getY() - a.getY(), o.getZ() - a.getZ()};
            double len = Math.sqrt(u[0] * u[0] + u[1] * u[1] + u[2] * u[2]);
            // A neighbour lying on a itself has no direction and is ignored, so count can be
            // smaller than nb.
            if (len > 1e-6) {
                for (int c = 0; c < 3; c++) {
                    u[c] /= len;
                    sum[c] += u[c];
                }
                used[count++] = u;
            }
        }
        double sumLen = Math.sqrt(sum[0] * sum[0] + sum[1] * sum[1] + sum[2] * sum[2]);
        double[] best = DIRECTIONS[0];
        // A smaller largest cosine means a larger smallest angle. Starting at infinity guarantees
        // that the first candidate is accepted.
        double bestDot = Double.POSITIVE_INFINITY;
        for (int c = -1; c < DIRECTIONS.length; c++) {
            double[] d;
            if (c < 0) {
                // The opposite of the mean is skipped when there are no neighbours or when their
                // directions cancel, as with two opposite neighbours.
                if (sumLen < 1e-6) {
                    continue;
                }
                d = new double[] {-sum[0] / sumLen, -sum[1] / sumLen, -sum[2] / sumLen};
            } else {
                d = DIRECTIONS[c];
            }
            // Without neighbours every candidate scores -1, so the first one wins, which is +x.
            // With one neighbour along +x, the opposite direction -x scores -1 and is chosen.
            double maxDot = -1;
            for (int j = 0; j < count; j++) {
                maxDot = Math.max(maxDot, d[0] * used[j][0] + d[1] * used[j][1] + d[2] * used[j][2]);
            }
            // A later candidate must be better by more than 1e-9. Ties therefore keep the earlier
            // candidate, and the opposite of the mean is tried first.
            if (maxDot < bestDot - 1e-9) {
                bestDot = maxDot;
                best = d;
            }
        }
        return best;
    }
}
