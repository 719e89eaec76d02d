package beldetia.core.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** Lookup from an atom pair to the index of the bond joining them. */
public class BondTable implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int atomCount;
    private final Map<Long, Integer> index = new HashMap<>();

    /**
     * @param atomCount number of atoms the table covers
     * @param pairs pairs[k] = {a1, a2}, the atom indices of bond k
     */
    public BondTable(int atomCount, int[][] pairs) {
        this.atomCount = atomCount;
        for (int k = 0; k < pairs.length; k++) {
            // If a pair appears more than once, it keeps the index of its first bond.
            index.putIfAbsent(key(pairs[k][0], pairs[k][1]), k);
        }
    }

    /** An empty table for the given number of atoms. */
    public static BondTable createBondTable(int atomCount) {
        return new BondTable(atomCount, new int[0][]);
    }

    private static long key(int a, int b) {
        // The smaller index goes in the high half, so (a, b) and (b, a) share a key. For example,
        // key(3, 1) is (1 << 32) | 3.
        return a < b ? ((long) a << 32) | b : ((long) b << 32) | a;
    }

    public int getAtomCount() {
        return atomCount;
    }

    /** The index of the bond joining atoms a and b, or -1 when they are not bonded. */
    public int getBondIndex(int a, int b) {
        Integer k = index.get(key(a, b));
        return k == null ? -1 : k;
    }
}
