/*
 * Tests of the amino-acid sequence layout. peptide(n) builds H, then n residues of N-C-C, then O,
 * with each residue in its own amino-acid group. isSequence must hold only when every residue
 * group is contracted. SequenceClean.clean must then lay the superatoms out in rows of fifteen,
 * zigzagging back and forth, with the terminal H and O one step beyond the ends.
 */
package beldetia.calculations.clean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import org.junit.jupiter.api.Test;

class SequenceCleanTest {

    /** H-(N-CA-C)x16-O, each residue an amino-acid group with N- and C-terminal points. */
    private static Molecule peptide(int n) {
        Molecule m = new Molecule();
        // The terminal H sits at x = -1, one unit before the first residue.
        MolAtom h = new MolAtom(1, -1, 0, 0);
        m.add(h);
        MolAtom prev = h;
        MolAtom[][] res = new MolAtom[n][3];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < 3; j++) {
                // Residue i, atom j is placed at x = 3i + j and y = 0.5j; j = 0 is the nitrogen
                // and the other two are carbons.
                res[i][j] = new MolAtom(j == 0 ? 7 : 6, 3 * i + j, 0.5 * j, 0);
                m.add(res[i][j]);
                // A residue's first atom bonds to prev, which is the H or the previous residue's
                // last carbon; the others bond to the atom before them.
                m.add(new MolBond(j == 0 ? prev : res[i][j - 1], res[i][j]));
            }
            prev = res[i][2];
        }
        MolAtom o = new MolAtom(8, 3 * n, 0, 0);
        m.add(o);
        m.add(new MolBond(prev, o));
        for (int i = 0; i < n; i++) {
            AminoAcidSgroup sg = new AminoAcidSgroup(m);
            for (MolAtom a : res[i]) {
                m.setSgroupParent(a, sg, true);
            }
            // Attachment point 1 is the N and point 2 is the last C. The outside atom is given
            // only at the ends: H for the first residue and O for the last, with null in between.
            sg.addAttachmentPoint(res[i][0], 1, i == 0 ? h : null);
            sg.addAttachmentPoint(res[i][2], 2, i == n - 1 ? o : null);
        }
        return m;
    }

    @Test
    void sequenceNeedsEveryResidueContracted() {
        Molecule m = peptide(4);
        for (int i = 0; i < 4; i++) {
            if (i != 2) {
                ((AminoAcidSgroup) m.getSgroup(i)).contract(0);
            }
        }
        // Three of the four groups are contracted, so this is not yet a sequence; contracting the
        // third makes it one. An empty molecule is never a sequence.
        assertFalse(SequenceClean.isSequence(m));
        ((AminoAcidSgroup) m.getSgroup(2)).contract(0);
        assertTrue(SequenceClean.isSequence(m));
        assertFalse(SequenceClean.isSequence(new Molecule()));
    }

    @Test
    void cleanSnakesSixteenResiduesInRowsOfFifteen() {
        Molecule m = peptide(16);
        for (int i = 0; i < 16; i++) {
            ((AminoAcidSgroup) m.getSgroup(i)).contract(0);
        }
        m.setGUIContracted(true);
        SgroupAtom first = ((AminoAcidSgroup) m.getSgroup(0)).getSuperAtom();
        double x0 = first.getX();
        double y0 = first.getY();
        SequenceClean.clean(m);

        for (int i = 0; i < 15; i++) {
            SgroupAtom sa = ((AminoAcidSgroup) m.getSgroup(i)).getSuperAtom();
            // The first row holds fifteen superatoms, 1.54 apart, starting at the first
            // superatom's old x and 2.1 below its old y.
            assertEquals(x0 + 1.54 * i, sa.getX(), 1e-9);
            assertEquals(y0 - 2.1, sa.getY(), 1e-9);
        }
        SgroupAtom last = ((AminoAcidSgroup) m.getSgroup(15)).getSuperAtom();
        assertEquals(x0 + 1.54 * 14, last.getX(), 1e-9); // second row starts at the right end
        // The sixteenth starts row two, 2.1 lower again, under the last of row one at x0 + 21.56.
        assertEquals(y0 - 4.2, last.getY(), 1e-9);
        MolAtom h = m.getAtom(0);
        MolAtom o = m.getAtom(m.getAtomCount() - 1);
        assertEquals(x0 - 1.54, h.getX(), 1e-9);
        // The H is one step left of the first superatom. The O is one step left of the last, since
        // row two runs leftwards.
        assertEquals(last.getX() - 1.54, o.getX(), 1e-9); // and runs leftwards
    }
}
