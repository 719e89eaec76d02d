/*
 * Tests 2D layout through Cleaner.clean, Cleaner.partialClean and Clean2D by building carbon
 * graphs from a short bond string and checking the result by geometry: bond lengths near BOND,
 * angles, minimum spacing of atoms and regular hexagons. It also checks that cis/trans bonds and
 * atom parities survive a clean, that fixed or unselected atoms stay put, and that the helpers
 * isCompact, traceRingAtoms and coincidingAtoms behave as expected. Each test builds its own
 * molecules; the only global state touched is System.err, which one test redirects and restores.
 */
package beldetia.calculations.clean;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.BitSet;
import org.junit.jupiter.api.Test;

/** 2D clean through Cleaner and Clean2D: whole molecules, fixed atoms and selections. */
class Clean2DTest {

    /**
     * The bond length every check expects after a clean; each assertion gives its own tolerance.
     */
    private static final double BOND = 1.54;

    /** n carbons at the origin; bonds "i-j" (single) or "i=j" (double), comma separated. */
    private static <M extends MoleculeGraph> M mol(M m, int n, String bonds) {
        // Atoms get indices 0 to n-1 in add order, and the bond string refers to those indices.
        for (int i = 0; i < n; i++) {
            m.add(new MolAtom(6));
        }
        for (String b : bonds.split(",")) {
            // Splitting on either sign leaves the two indices, and the order comes from whether
            // the token holds "=", so "4=9" gives a double bond between atoms 4 and 9.
            String[] p = b.split("[-=]");
            m.add(new MolBond(m.getAtom(Integer.parseInt(p[0])), m.getAtom(Integer.parseInt(p[1])),
                    b.contains("=") ? 2 : 1));
        }
        return m;
    }

    private static Molecule mol(int n, String bonds) {
        return mol(new Molecule(), n, bonds);
    }

    private static double dist(MoleculeGraph m, int i, int j) {
        return m.getAtom(i).getLocation().distance2D(m.getAtom(j).getLocation());
    }

    private static void assertBondsNear(MoleculeGraph m, double tol) {
        for (int k = 0; k < m.getBondCount(); k++) {
            MolBond b = m.getBond(k);
            // The tolerance is absolute, in the same units as BOND; the message names the failing
            // bond index.
            assertEquals(BOND, b.getAtom1().getLocation().distance2D(b.getAtom2().getLocation()), tol, "bond " + k);
        }
    }

    /** No two atoms closer than min. */
    private static void assertApart(MoleculeGraph m, double min) {
        // Each unordered pair is checked once, since j starts at i + 1, and the distance must be
        // strictly greater than min.
        for (int i = 0; i < m.getAtomCount(); i++) {
            for (int j = i + 1; j < m.getAtomCount(); j++) {
                assertTrue(dist(m, i, j) > min, i + "-" + j + " " + dist(m, i, j));
            }
        }
    }

    /** The ring's atoms all lie BOND from their centroid and from their ring neighbours. */
    private static DPoint3 assertRegularHexagon(MoleculeGraph m, int... ring) {
        DPoint3 c = new DPoint3();
        for (int a : ring) {
            // Adding each coordinate divided by the ring size sums to the centroid.
            c.x += m.getAtom(a).getX() / ring.length;
            c.y += m.getAtom(a).getY() / ring.length;
        }
        for (int k = 0; k < ring.length; k++) {
            // In a regular hexagon the circumradius equals the side, so both checks compare
            // against BOND.
            assertEquals(BOND, m.getAtom(ring[k]).getLocation().distance2D(c), 0.01, "radius at " + ring[k]);
            assertEquals(BOND, dist(m, ring[k], ring[(k + 1) % ring.length]), 0.01);
        }
        // The centroid is returned so callers can compare the centres of fused rings.
        return c;
    }

    @Test
    void hexaneIsAZigzagOfIdealBonds() {
        Molecule m = mol(6, "0-1,1-2,2-3,3-4,4-5");
        assertTrue(Cleaner.clean(m, 2, null));
        assertEquals(2, m.getDim());
        assertBondsNear(m, 0.05);
        for (int i = 1; i < 5; i++) {
            double a = dist(m, i - 1, i), b = dist(m, i, i + 1), c = dist(m, i - 1, i + 1);
            // Law of cosines at atom i: with a = b = 1.54 and c = 1.54·√3 ≈ 2.667 the cosine is
            // -0.5, giving 120 degrees.
            double angle = Math.toDegrees(Math.acos((a * a + b * b - c * c) / (2 * a * b)));
            assertEquals(120, angle, 5, "angle at " + i);
        }
        // the same through Clean2D on a plain graph
        MoleculeGraph g = mol(new MoleculeGraph(), 6, "0-1,1-2,2-3,3-4,4-5");
        // Clean2D.clean returns an int; 0 is what this test and the empty-graph test expect.
        assertEquals(0, new Clean2D().clean(g, ""));
        assertBondsNear(g, 0.05);
        assertApart(g, 1.5);
    }

    @Test
    void ringsAreRegularHexagonsAndFusedOnesShareABond() {
        Molecule cy = mol(6, "0-1,1-2,2-3,3-4,4-5,5-0");
        assertTrue(Cleaner.clean(cy, 2, ""));
        assertRegularHexagon(cy, 0, 1, 2, 3, 4, 5);

        // Two six-rings sharing the bond 4-9, with alternating double bonds.
        Molecule na = mol(10, "0=1,1-2,2=3,3-4,4=9,9-0,4-5,5=6,6-7,7=8,8-9");
        assertTrue(Cleaner.clean(na, 2, ""));
        DPoint3 c1 = assertRegularHexagon(na, 0, 1, 2, 3, 4, 9);
        DPoint3 c2 = assertRegularHexagon(na, 4, 5, 6, 7, 8, 9);
        // Two regular hexagons of side BOND sharing an edge have centres two apothems apart: 2 ·
        // BOND · √3/2 = BOND · √3 ≈ 2.667.
        assertEquals(BOND * Math.sqrt(3), c1.distance2D(c2), 0.01);
        assertApart(na, 1.5);
    }

    @Test
    void oddRingsAndCagesAreLaidOut() {
        // an 11-ring with two 5-ring bridges, and an 11-ring with trans, cis, trans double bonds
        Molecule br = mol(15, "0-1,1-2,2-3,3-4,4-5,5-6,6-7,7-8,8-9,9-10,10-0,0-11,11-12,12-2,5-13,13-14,14-7");
        assertTrue(Cleaner.clean(br, 2, ""));
        assertApart(br, 1.2);
        Molecule db = mol(11, "0=1,1-2,2-3,3=4,4-5,5-6,6=7,7-8,8-9,9-10,10-0");
        int[] ct = {StereoConstants.TRANS, StereoConstants.CIS, StereoConstants.TRANS};
        for (int k = 0; k < 3; k++) {
            // Bonds 0, 3 and 6 are 0=1, 3=4 and 6=7; for k = 0 the reference atoms are 10 and 2,
            // the outer neighbours of atoms 0 and 1.
            db.getBond(3 * k).setStereo2Flags(db.getAtom((3 * k + 10) % 11), db.getAtom(3 * k + 2), ct[k]);
        }
        assertTrue(Cleaner.clean(db, 2, "2"));
        assertBondsNear(db, 0.05);
        // a P in three rings: its two methyls go outside the cage
        Molecule p = mol(9, "0-1,1-2,2-3,3-4,4-0,0-5,5-2,1-6,6-3,1-7,1-8");
        // Atno 15 makes atom 1, which carries both methyls 7 and 8, the P.
        p.getAtom(1).setAtno(15);
        assertTrue(Cleaner.clean(p, 2, ""));
        for (int i = 0; i < 9; i++) {
            // && binds tighter than ||, so atom 1 and atoms 7 and 8 are skipped and every other
            // atom must lie more than 1.5 from both methyls.
            assertTrue(i == 1 || i > 6 || dist(p, i, 7) > 1.5 && dist(p, i, 8) > 1.5, "methyl near " + i);
        }
        // a tube of nine 4-rings, each joined to the next: the largest ring search stops at its step limit
        StringBuilder tube = new StringBuilder();
        for (int i = 0; i < 36; i++) {
            // Atom i bonds to i + 1 except when i % 4 == 3, where it bonds back to i - 3 to close
            // a 4-ring; for i < 32 it also bonds to i + 4, joining each ring to the next. split
            // drops the trailing empty token left by the final comma.
            tube.append(i).append('-').append(i % 4 == 3 ? i - 3 : i + 1).append(i < 32 ? "," + i + "-" + (i + 4) + "," : ",");
        }
        Molecule t = mol(36, tube.toString());
        // The clean runs under a 10 s preemptive timeout, and its boolean result is passed on to
        // assertTrue.
        assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> Cleaner.clean(t, 2, "")));
    }

    @Test
    void chainHelpers() {
        // x rising from the first atom: the box is 3 wide and 2 high, not elongated
        assertFalse(Clean2D.isCompact(new double[] {0, 0, 1, 1, 2, -1, 3, 0}, 4, 0.5));
        // the lowest bond 1-2 lies in the middle of the chain 0-1-2-3
        Molecule c = mol(4, "1-2,0-1,2-3");
        // The end index is exclusive, so bits 0, 1 and 2 are set, one for each bond of c.
        BitSet all = new BitSet();
        all.set(0, 3);
        // The trace follows the chain from atom 0 even though bond 0 is the middle bond 1-2.
        assertEquals("[0, 1, 2, 3]", Arrays.toString(Clean2D.traceRingAtoms(all, c)));
    }

    @Test
    void fragmentsDoNotOverlap() {
        Molecule m = mol(10, "0-1,1-2,2-3,3-4,4-5,5-0,6-7,7-8,8-9");
        assertTrue(Cleaner.clean(m, 2, null));
        assertBondsNear(m, 0.05);
        for (int i = 0; i < 6; i++) {
            for (int j = 6; j < 10; j++) {
                // Every atom of the ring must lie more than one bond length from every atom of the
                // chain.
                assertTrue(dist(m, i, j) > BOND, i + "-" + j);
            }
        }
    }

    @Test
    void everyOptionIsAcceptedAndAnUnknownLetterIsReportedWhileTheCleanGoesOn() {
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The autoflushing stream collects stderr in buf; the finally block restores the old
        // stream even when an assertion fails.
        System.setErr(new PrintStream(buf, true));
        try {
            // buf accumulates across the loop, so "x" must stay last: any option after it would
            // also see the message.
            for (String o : new String[] {"b300", "d1", "e", "f", "l5", "p", "t8000", "ts500", "t", "w", "2", "H",
                    "E", "T{/nonexistent/x.t}", "Tf", "W", "x"}) {
                Molecule m = mol(7, "0-1,1-2,2-3,3-4,4-5,5-0,0-6");
                assertTrue(Cleaner.clean(m, 2, o), o);
                assertBondsNear(m, 0.05);
                assertEquals(o.equals("x"), buf.toString().contains("bad Clean2D option"), o);
            }
        } finally {
            System.setErr(err);
        }
        // The report names the rejected letter before the text.
        assertTrue(buf.toString().contains("x: bad Clean2D option"));
    }

    @Test
    void aFixedAtomIsNotReportedAsCoincidingWithItself() {
        MoleculeGraph g = mol(new MoleculeGraph(), 3, "0-1,1-2");
        // Atoms 0 and 1 are given FIXED_Z, BOND apart; atom 2 is not, and no coinciding pair is
        // reported.
        g.getAtom(0).setXYZ(0, 0, Clean2D.FIXED_Z);
        g.getAtom(1).setXYZ(BOND, 0, Clean2D.FIXED_Z);
        int[] args = new int[2];
        assertFalse(Clean2D.coincidingAtoms(-1, g, null, 0.01, args));
        g.getAtom(2).setXYZ(0, 0.05, Clean2D.FIXED_Z);
        // Once atom 2 is also given FIXED_Z, 0.05 from atom 0, the pair is reported and args holds
        // its indices, here 0 and 2.
        assertTrue(Clean2D.coincidingAtoms(-1, g, null, 0.01, args));
        assertArrayEquals(new int[] {0, 2}, args);
    }

    @Test
    void saveIntoAMissingDirectoryReportsTheErrorAndDoesNotThrow() {
        // The test passes only if no exception escapes and the captured stderr names the path.
        String err = Clean3DTest.stderrOf(() -> Clean2D.saveToFile(mol(3, "0-1,1-2"), "/nonexistent/dir/x.mol"));
        assertTrue(err.contains("/nonexistent/dir/x.mol"), err);
    }

    @Test
    void emptyMoleculeIsACleanWithNothingToDo() {
        Molecule m = new Molecule();
        // An empty molecule still reports success and gets dim 2.
        assertTrue(Cleaner.clean(m, 2, null));
        assertEquals(2, m.getDim());
        assertEquals(0, new Clean2D().clean(new MoleculeGraph(), null));
    }

    @Test
    void partialCleanKeepsTheGivenAtomsWhereTheyAre() {
        Molecule m = mol(8, "0-1,1-2,2-3,3-4,4-5,5-6,6-7");
        // Atoms 3 and 4, and atoms 6 and 7, start only 0.1 apart, so the clean must move them.
        double[][] xy = {{0, 0}, {1.2, 0.9}, {2.5, 0.1}, {3, 3}, {3.1, 3}, {-2, 5}, {7, 7}, {7, 7.1}};
        for (int i = 0; i < 8; i++) {
            m.getAtom(i).setXYZ(xy[i][0], xy[i][1], 0);
        }
        assertTrue(Cleaner.partialClean(m, 2, new int[] {0, 1, 2}, null));
        for (int i = 0; i < 3; i++) {
            // The comparison is exact, with no tolerance, because the given atoms must not move at
            // all.
            assertEquals(xy[i][0], m.getAtom(i).getX());
            assertEquals(xy[i][1], m.getAtom(i).getY());
        }
        // Only bonds from atom 2 onward are checked, because 0-1 and 1-2 keep their input lengths,
        // for example √(1.2² + 0.9²) = 1.5 for 0-1.
        for (int k = 2; k < 7; k++) {
            assertEquals(BOND, dist(m, k, k + 1), 0.05, "bond " + k);
        }
        assertApart(m, 1.2);

        // one fixed atom: the whole layout is moved back onto it
        m.getAtom(5).setXYZ(-2, 5, 0);
        assertTrue(Cleaner.partialClean(m, 2, new int[] {5}, ""));
        // A tolerance of 1e-9 is used because the layout is moved back onto atom 5 instead of
        // being left untouched.
        assertEquals(-2, m.getAtom(5).getX(), 1e-9);
        assertEquals(5, m.getAtom(5).getY(), 1e-9);
        assertBondsNear(m, 0.05);

        // two fixed atoms on one spot fail their fragment, also when a later fragment cleans
        assertFalse(Cleaner.partialClean(mol(5, "0-1,1-2,3-4"), 2, new int[] {0, 1}, ""));
    }

    @Test
    void selectionIsLaidOutAndTheAtomsOutsideItStay() {
        Molecule m = mol(6, "0-1,1-2,2-3,3-4,4-5");
        // Atoms 3 to 5 start crowded within 0.3 of atom 2 and must be spread out.
        double[][] xy = {{0, 0}, {1.3, 0.8}, {2.6, 0}, {2.7, 0.1}, {2.8, 0.2}, {2.9, 0.1}};
        for (int i = 0; i < 6; i++) {
            m.getAtom(i).setXYZ(xy[i][0], xy[i][1], 0);
        }
        m.setDim(2);
        SelectionMolecule s = new SelectionMolecule();
        // Only atoms are selected, not bonds, and atoms 0 to 2 stay outside the selection.
        for (int i = 3; i < 6; i++) {
            s.add(m.getAtom(i));
        }
        assertTrue(Cleaner.clean(s, 2, null));
        for (int i = 0; i < 3; i++) {
            assertEquals(xy[i][0], m.getAtom(i).getX());
            assertEquals(xy[i][1], m.getAtom(i).getY());
        }
        // Bonds of the whole molecule are checked, including 2-3, which crosses the edge of the
        // selection.
        assertBondsNear(m, 0.05);
        assertApart(m, 1.5);
    }

    @Test
    void cisAndTransDoubleBondsStayWithOption2() {
        for (String o : new String[] {"", "2"}) {
            for (int cis = 0; cis < 2; cis++) {
                Molecule m = mol(6, "0-1,1=2,2-3,3-4,0-5");
                // With cis == 1, atoms 0 and 3 both sit at y = 1.2 on one side of bond 1=2;
                // otherwise atom 3 drops to -1.2.
                double[][] xy = {{0.3, 1.2}, {1, 0}, {2.5, 0}, {3.2, cis == 1 ? 1.2 : -1.2}, {4.5, 0}, {-1, 1.5}};
                for (int i = 0; i < 6; i++) {
                    m.getAtom(i).setXYZ(xy[i][0], xy[i][1], 0);
                }
                m.setDim(2);
                MolBond db = m.getBond(1);
                // The stereo is read relative to atoms 0 and 3 both before and after the clean.
                int before = m.getStereo2(db, m.getAtom(0), m.getAtom(3));
                assertEquals(cis == 1 ? StereoConstants.CIS : StereoConstants.TRANS, before);
                assertTrue(Cleaner.clean(m, 2, o));
                assertEquals(before, m.getStereo2(db, m.getAtom(0), m.getAtom(3)), "option '" + o + "' cis " + cis);
                assertBondsNear(m, 0.05);
            }
        }
    }

    /**
     * A centre whose bond list (O, ethyl, methyl) is an odd permutation of its index order, so its
     * local and index-frame parities differ: 2D input with a wedge, and 3D input.
     */
    @Test
    void stereoCentreKeepsItsParity() {
        for (String o : new String[] {"", "w", "H"}) {
            for (int dim = 2; dim <= 3; dim += 1) {
                Molecule m = new Molecule();
                int[] el = {6, 8, 6, 6, 6};
                // In 2D the O is above the centre, methyl carbon 2 is to the lower left and ethyl
                // carbon 3 to the lower right; the 3D set places the ligands around atom 0 in
                // space.
                double[][] p = dim == 2 ? new double[][] {{0, 0, 0}, {0, 1.5, 0}, {-1.3, -0.75, 0}, {1.3, -0.75, 0}, {2.6, 0, 0}}
                        : new double[][] {{0, 0, 0}, {0, 0, 1.5}, {1.4, 0, -0.5}, {-0.7, 1.2, -0.5}, {-0.7, 2.6, 0}};
                for (int i = 0; i < 5; i++) {
                    m.add(new MolAtom(el[i], p[i][0], p[i][1], p[i][2]));
                }
                MolBond wedge = new MolBond(m.getAtom(0), m.getAtom(1));
                m.add(wedge);
                m.add(new MolBond(m.getAtom(0), m.getAtom(3)));
                m.add(new MolBond(m.getAtom(0), m.getAtom(2)));
                m.add(new MolBond(m.getAtom(3), m.getAtom(4)));
                if (dim == 2) {
                    // Only 2D input gets the wedge on bond 0-1; 3D coordinates fix the centre
                    // without it.
                    wedge.setFlags(StereoConstants.UP, StereoConstants.WAVY);
                }
                m.setDim(dim);
                int before = m.getParity(0);
                // The parity must be ODD or EVEN, not none or EITHER, for the comparison after the
                // clean to mean anything.
                assertTrue(before == 1 || before == 2);
                // This guards the premise that the bond order makes the local and index-frame
                // parities differ.
                assertFalse(before == m.getLocalParity(0));
                assertTrue(Cleaner.clean(m, 2, o));
                assertEquals(before, m.getParity(0), "option '" + o + "' dim " + dim);
                if (dim == 2 && o.isEmpty()) {
                    // cleaning a selection keeps the parities of the whole molecule
                    SelectionMolecule s = new SelectionMolecule();
                    // Only atom 4 is selected, after the molecule has already been cleaned once.
                    s.add(m.getAtom(4));
                    assertTrue(Cleaner.clean(s, 2, o));
                    assertEquals(before, m.getParity(0), "selection, option '" + o + "'");
                }
            }
        }
    }
}
