/*
 * Checks ring enumeration on one molecule that holds Kekule naphthalene and a separate
 * cyclohexane. Each startRingSearch call takes a largest ring size plus optional flags and limits,
 * and getRings or getAromaticAndAliphaticRings read the result of the latest call. One instance is
 * reused across searches, so the tests also check that each call starts afresh. A ring count cap,
 * an exact-size option and a static memory limit are each checked through the flags they raise.
 */
package beldetia.core.calculations;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class FindAllRingsTest {

    /** Kekule naphthalene (atoms 0-9) plus a separate cyclohexane (atoms 10-15). */
    private static Molecule naphthaleneAndCyclohexane() {
        Molecule m = new Molecule();
        // Indices matter: atoms 0-9 form the naphthalene and atoms 10-15 the cyclohexane, and the
        // bond list below refers to them by these positions.
        for (int i = 0; i < 16; i++) {
            m.add(new MolAtom(6));
        }
        // Each row is {atom1, atom2, bond type}. Bond indices follow row order, so bond 4 is the
        // 4-9 fusion bond shared by both naphthalene rings and bond 11 is the first cyclohexane
        // bond, which the checks after aromatize rely on.
        int[][] bonds = {{0, 1, 2}, {1, 2, 1}, {2, 3, 2}, {3, 4, 1}, {4, 9, 2}, {9, 0, 1},
            {4, 5, 1}, {5, 6, 2}, {6, 7, 1}, {7, 8, 2}, {8, 9, 1},
            {10, 11, 1}, {11, 12, 1}, {12, 13, 1}, {13, 14, 1}, {14, 15, 1}, {15, 10, 1}};
        for (int[] b : bonds) {
            m.add(new MolBond(m.getAtom(b[0]), m.getAtom(b[1]), b[2]));
        }
        return m;
    }

    private static int[] sizes(int[][] rings) {
        int[] s = new int[rings.length];
        for (int i = 0; i < s.length; i++) {
            s[i] = rings[i].length;
        }
        // Sorting the sizes lets the assertions ignore the order in which the search returns
        // rings.
        Arrays.sort(s);
        return s;
    }

    @Test
    void findsAllRingsOfNaphthalene() {
        Molecule m = naphthaleneAndCyclohexane();
        FindAllRings far = new FindAllRings(m);
        // With the flag true only the naphthalene rings come back: its two 6-rings and its 10-atom
        // perimeter.
        far.startRingSearch(10, true);
        assertArrayEquals(new int[] {6, 6, 10}, sizes(far.getRings()));
        assertFalse(far.timeoutReached());
        far.startRingSearch(10, false);
        // With the flag false the cyclohexane ring is added, giving four rings.
        assertArrayEquals(new int[] {6, 6, 6, 10}, sizes(far.getRings()));
        far.startRingSearch(9, false);
        // A limit of 9 drops the 10-atom perimeter and keeps the three 6-rings.
        assertArrayEquals(new int[] {6, 6, 6}, sizes(far.getRings()));
        // after aromatize the naphthalene rings are the aromatic ones
        m.aromatize();
        assertEquals(MolBond.AROMATIC, m.getBond(4).getType());
        assertEquals(1, m.getBond(11).getType());
        // The aromatized molecule is handed to the same instance before the next search.
        far.setGraph(m);
        far.startRingSearch(10, false);
        // Index 0 holds the aromatic rings (the two naphthalene 6-rings and the perimeter) and
        // index 1 holds the rest (the cyclohexane).
        int[][][] aa = far.getAromaticAndAliphaticRings();
        assertArrayEquals(new int[] {6, 6, 10}, sizes(aa[0]));
        assertArrayEquals(new int[] {6}, sizes(aa[1]));
    }

    @Test
    void ringCountLimitIsReported() {
        FindAllRings far = new FindAllRings(naphthaleneAndCyclohexane());
        // The third argument caps the ring count at 2. Hitting that cap raises both the ring-count
        // flag and the timeout flag, but not the step-count flag.
        far.startRingSearch(10, true, 2);
        assertEquals(2, far.getRingsize());
        assertTrue(far.ringCountLimitReached());
        assertTrue(far.timeoutReached());
        assertFalse(far.stepCountLimitReached());
        // a later search on the same instance starts afresh
        far.startRingSearch(10, false);
        assertArrayEquals(new int[] {6, 6, 6, 10}, sizes(far.getRings()));
        // With the fifth argument true, only rings of exactly the given size are kept: size 10
        // leaves the perimeter, and size 6 leaves the three 6-rings.
        far.startRingSearch(10, false, 0, 0, true);
        assertArrayEquals(new int[] {10}, sizes(far.getRings()));
        far.startRingSearch(6, false, 0, 0, true);
        assertArrayEquals(new int[] {6, 6, 6}, sizes(far.getRings()));
    }

    /** The memory limit counts the fragments in use: a 3x5 grid needs far more than 1000 bytes. */
    @Test
    void memoryLimitIsReported() {
        Molecule m = new Molecule();
        // The 15 atoms form a grid of 3 rows of 5, where atom i sits in row i / 5 and column i %
        // 5.
        for (int i = 0; i < 15; i++) {
            m.add(new MolAtom(6));
        }
        for (int i = 0; i < 15; i++) {
            // Every atom except those in the last column bonds to its right neighbour (12 bonds).
            // Every atom in the first two rows bonds to the atom below it (10 bonds). That makes
            // 22 bonds on 15 atoms, so 22 - 15 + 1 = 8 independent rings.
            if (i % 5 < 4) {
                m.add(new MolBond(m.getAtom(i), m.getAtom(i + 1), 1));
            }
            if (i < 10) {
                m.add(new MolBond(m.getAtom(i), m.getAtom(i + 5), 1));
            }
        }
        // The limit is static and shared by every instance, so the finally block restores
        // Integer.MAX_VALUE and later tests run without the cap.
        FindAllRings.setMemoryLimit(1000);
        try {
            FindAllRings far = new FindAllRings(m);
            far.startRingSearch(0, false, 0);
            // Running out of the memory budget is reported through the step-count flag.
            assertTrue(far.stepCountLimitReached());
        } finally {
            FindAllRings.setMemoryLimit(Integer.MAX_VALUE);
        }
    }
}
