package beldetia.struc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Tetrahedral parity from wedges, cis/trans of double bonds, and re-wedging. */
class StereoTest {

    /**
     * CHFClBr in 2D: C 0 at the origin, F 1 up, Cl 2 lower right, Br 3 lower left, implicit H.
     * The bonds are added Br, Cl, F so that the ligand order is the reverse of the index order.
     */
    private static MoleculeGraph centre(int wedge) {
        MoleculeGraph g = new MoleculeGraph();
        MolAtom c = new MolAtom(6, 0, 0, 0);
        g.add(c);
        g.add(new MolAtom(9, 0, 1.54, 0));
        g.add(new MolAtom(17, 1.33, -0.77, 0));
        g.add(new MolAtom(35, -1.33, -0.77, 0));
        for (int k = 3; k >= 1; k--) {
            g.add(new MolBond(c, g.getAtom(k)));
        }
        // WAVY serves as the mask over both wedge bits, so a wedge of 0 leaves a plain bond and
        // WAVY itself marks an "either" bond.
        c.getBondTo(g.getAtom(1)).setFlags(wedge, StereoConstants.WAVY);
        // Parity is read from the drawing only while the dimension is 2; setDim(0) below switches
        // to the stored flags.
        g.setDim(2);
        return g;
    }

    @Test
    void parityOfWedgedCentre() {
        // F towards the viewer, H away: F, Cl, Br run clockwise
        assertEquals(StereoConstants.PARITY_ODD, centre(StereoConstants.UP).getParity(0));
        assertEquals(StereoConstants.PARITY_EVEN, centre(StereoConstants.DOWN).getParity(0));
        // ligand order Br, Cl, F is an odd permutation of the index order
        assertEquals(StereoConstants.PARITY_EVEN, centre(StereoConstants.UP).getLocalParity(0));
        assertEquals(StereoConstants.PARITY_EITHER, centre(StereoConstants.WAVY).getParity(0));
        // A plain bond gives 0 (no centre), not PARITY_EITHER.
        assertEquals(0, centre(0).getParity(0));
        // a wedge read from atom1 only: the same bond turned round marks F, not C
        MoleculeGraph g = centre(StereoConstants.UP);
        // swap exchanges the bond ends, so the narrow end now sits on F.
        g.getAtom(0).getBondTo(g.getAtom(1)).swap();
        assertEquals(0, g.getParity(0));
        // two equivalent ligands: no centre
        g = centre(StereoConstants.UP);
        // Turning Br into Cl leaves two equal ligands.
        g.getAtom(3).setAtno(17);
        assertEquals(0, g.getParity(0));
        // without coordinates the stored local parity is read and turned into the index frame
        g = centre(0);
        g.setDim(0);
        assertTrue(g.setParity(new int[] {StereoConstants.PARITY_ODD, 0, 0, 0}));
        // The flags keep the ligand frame, where index-frame ODD becomes EVEN.
        assertEquals(StereoConstants.PARITY_EVEN, g.getAtom(0).getFlags() & StereoConstants.PARITY_MASK);
        assertEquals(StereoConstants.PARITY_ODD, g.getParity(0));
    }

    @Test
    void setParityRewedges() {
        MoleculeGraph g = centre(0);
        // The extra entry beyond the atom count is ignored and does not make the call fail.
        int[] p = {StereoConstants.PARITY_EVEN, 0, 0, 0, 7};   // longer than the atom count
        assertTrue(g.setParity(p));
        assertEquals(StereoConstants.PARITY_EVEN, g.getParity(0));
        int wedged = 0;
        for (int k = 0; k < g.getBondCount(); k++) {
            MolBond b = g.getBond(k);
            if ((b.getFlags() & StereoConstants.WAVY) != 0) {
                wedged++;
                // The new wedge always starts at the centre.
                assertEquals(g.getAtom(0), b.getAtom1());
            }
        }
        assertEquals(1, wedged);
        // the other parity flips the wedge; a local request is taken in the ligand frame
        assertTrue(g.setParity(new int[] {StereoConstants.PARITY_EVEN}, false));
        assertEquals(StereoConstants.PARITY_ODD, g.getParity(0));
        // 0 removes the wedges, and an atom that cannot be a centre is reported as partial
        assertFalse(g.setParity(new int[] {0, StereoConstants.PARITY_ODD}));
        assertEquals(0, g.getParity(0));
        for (int k = 0; k < g.getBondCount(); k++) {
            assertEquals(0, g.getBond(k).getFlags() & StereoConstants.WAVY);
        }
    }

    /** 2-butene C0-C1=C2-C3 with an explicit H 4 on C1; C3 on the side given by y3. */
    private static MoleculeGraph butene(double y3) {
        MoleculeGraph g = new MoleculeGraph();
        g.add(new MolAtom(6, -0.77, 1.33, 0));
        g.add(new MolAtom(6, 0, 0, 0));
        g.add(new MolAtom(6, 1.54, 0, 0));
        g.add(new MolAtom(6, 2.31, y3, 0));
        g.add(new MolAtom(1, -0.77, -1.33, 0));
        g.add(new MolBond(g.getAtom(0), g.getAtom(1)));
        g.add(new MolBond(g.getAtom(1), g.getAtom(2), 2));
        g.add(new MolBond(g.getAtom(2), g.getAtom(3)));
        g.add(new MolBond(g.getAtom(1), g.getAtom(4)));
        g.setDim(2);
        return g;
    }

    @Test
    void cisTransFromCoordinatesAndStoredBits() {
        MoleculeGraph cis = butene(1.33);
        MolBond db = cis.getBond(1);
        MolAtom c0 = cis.getAtom(0);
        MolAtom c3 = cis.getAtom(3);
        MolAtom h = cis.getAtom(4);
        // Stored cis/trans bits on the double bond are kept relative to this atom.
        assertEquals(c0, db.getCTAtom1());
        assertEquals(StereoConstants.CIS, cis.getStereo2(db, c0, c3));
        assertEquals(StereoConstants.CIS, cis.getStereo2(db, c3, c0));     // either order
        assertEquals(StereoConstants.TRANS, cis.getStereo2(db, h, c3));
        MoleculeGraph trans = butene(-1.33);
        assertEquals(StereoConstants.TRANS, trans.getStereo2(trans.getBond(1), trans.getAtom(0), trans.getAtom(3)));
        assertEquals(0, cis.getStereo2(db, null, c3));
        assertEquals(0, cis.getStereo2(cis.getBond(0), c0, c3));          // not a double bond
        MoleculeGraph linear = butene(0);
        // With C3 collinear (y3 = 0) no side can be told, so 192, the "either" value, comes back.
        assertEquals(192, linear.getBond(1).calcStereo2(linear.getAtom(0), linear.getAtom(3)));
        // a stored "either" wins over the drawing
        db.setFlags(192, StereoConstants.CTUMASK);
        assertEquals(192, cis.getStereo2(db, c0, c3));
        // without coordinates the stored bits are read, stored relative to the CT atoms
        db.setStereo2Flags(h, c3, StereoConstants.TRANS);
        // TRANS relative to H is stored as CIS relative to the CT atoms C0 and C3.
        assertEquals(StereoConstants.CIS, db.getFlags() & StereoConstants.CTUMASK);
        cis.setDim(0);
        assertEquals(StereoConstants.TRANS, cis.getStereo2(db, h, c3));
        assertEquals(StereoConstants.CIS, cis.getStereo2(db, c0, c3));
        assertTrue(cis.canBeCT(1, 2));
    }

    @Test
    void transformCTSwapsWhenOneReferenceDiffers() {
        MoleculeGraph g = butene(1.33);
        MolBond db = g.getBond(1);
        MolAtom c0 = g.getAtom(0);
        MolAtom c3 = g.getAtom(3);
        MolAtom h = g.getAtom(4);
        int f = 2 | StereoConstants.UP | StereoConstants.CIS | StereoConstants.CTUNSPEC;
        assertEquals(f, db.transformCT(c0, c3, f));
        // Exactly one reference differs from the CT atoms, so XOR with 192 exchanges cis and trans
        // and keeps the other bits.
        assertEquals(f ^ 192, db.transformCT(h, c3, f));
        assertEquals(f ^ 192, db.transformCT(c3, h, f));
        int either = 2 | 192;
        // The "either" value stays the same under the exchange.
        assertEquals(either, db.transformCT(h, c3, either));
        // a second H on C2: both references differ, nothing changes
        MolAtom h2 = new MolAtom(1, 2.31, -1.33, 0);
        g.add(h2);
        g.add(new MolBond(g.getAtom(2), h2));
        assertEquals(f, db.transformCT(h, h2, f));
    }

    @Test
    void canBeCTOnlyOutsideSmallRings() {
        MoleculeGraph g = new MoleculeGraph();
        for (int k = 0; k < 6; k++) {
            double t = Math.PI / 3 * k;
            g.add(new MolAtom(6, 1.54 * Math.cos(t), 1.54 * Math.sin(t), 0));
        }
        for (int k = 0; k < 6; k++) {
            g.add(new MolBond(g.getAtom(k), g.getAtom((k + 1) % 6), k == 0 ? 2 : 1));
        }
        g.setDim(2);
        // The double bond lies in a six-membered ring, so it is not taken as cis/trans.
        assertFalse(g.canBeCT(0, 1));
        // the plain form has no equivalence check, the checked one sees C2 and C6 alike
        MoleculeGraph b = butene(1.33);
        // C1 now carries two carbon ends, which the checked form counts as alike.
        b.getAtom(4).setAtno(6);
        assertTrue(b.canBeCT(1, 2));
        assertFalse(b.canBeCT(1, 2, true));
        assertEquals(0, b.getStereo2(b.getBond(1), b.getAtom(0), b.getAtom(3), true));
    }
}
