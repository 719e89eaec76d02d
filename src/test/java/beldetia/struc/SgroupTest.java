/*
 * Builds a six-carbon chain whose atoms 2-4 form a superatom Sgroup and checks how the molecule
 * behaves around it. Contracting the group and switching the molecule to its GUI-contracted view
 * replaces the members with one superatom. Expanding restores the original atoms and bonds and
 * carries over moves and bond flags. Clones, serialized copies, the group's member graph,
 * ungrouping by index, nested groups and multicenter groups are each checked.
 */
package beldetia.struc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import org.junit.jupiter.api.Test;

class SgroupTest {

    /** C0-C1-[G0-G1-G2]-C3 along x, the bracket a superatom group. */
    private static Molecule chain(MolAtom[] a) {
        Molecule m = new Molecule();
        for (int i = 0; i < a.length; i++) {
            // Atoms are spaced 1.54 apart along x, and bond k joins a[k] and a[k + 1], giving five
            // bonds.
            a[i] = new MolAtom(6, 1.54 * i, 0, 0);
            m.add(a[i]);
            if (i > 0) {
                m.add(new MolBond(a[i - 1], a[i]));
            }
        }
        SuperatomSgroup sg = new SuperatomSgroup(m);
        for (int i = 2; i <= 4; i++) {
            m.setSgroupParent(a[i], sg, true);
        }
        return m;
    }

    @Test
    void contractedViewHidesMembersAndExpandingMovesThemWithTheSuperatom() {
        MolAtom[] a = new MolAtom[6];
        Molecule m = chain(a);
        SuperatomSgroup sg = (SuperatomSgroup) m.getSgroup(0);
        MolBond[] bonds = m.getBondArray();
        sg.contract(0);
        m.setGUIContracted(true);

        SgroupAtom sa = sg.getSuperAtom();
        // The three members are replaced by the superatom at position 2, and a[5] moves to index
        // 3.
        assertArrayEquals(new MolAtom[] {a[0], a[1], sa, a[5]}, m.getAtomArray());
        assertEquals(-1, m.indexOf(a[3]));
        // Three bonds remain: a0-a1, a1-superatom and superatom-a5.
        assertEquals(3, m.getBondCount());
        assertArrayEquals(new int[] {1, 3}, m.getCtab()[2]);
        assertSame(sa, a[1].getLigand(1));
        assertEquals(a[2].getX(), sa.getX()); // sits on the attachment atom
        assertTrue(sg.isContracted());

        // Moving the superatom by (5, 2) should move every member by the same offset once the view
        // is expanded.
        sa.setXYZ(sa.getX() + 5, 2, 0);
        // The flags are set on bond 1 of the contracted view, which joins a[1] to the superatom.
        m.getBond(1).setFlags(StereoConstants.UP, StereoConstants.WAVY); // a wedge on the stand-in bond
        m.setGUIContracted(false);

        assertArrayEquals(a, m.getAtomArray());
        assertArrayEquals(bonds, m.getBondArray());
        assertSame(a[2], a[1].getLigand(1));
        assertEquals(1.54 * 3 + 5, a[3].getX(), 1e-12);
        assertEquals(2, a[3].getY());
        // After expanding, the UP flag sits on the original a1-a2 bond.
        assertEquals(StereoConstants.UP, bonds[1].getFlags() & StereoConstants.WAVY);
        // Turning the GUI view off leaves the group itself marked as contracted.
        assertTrue(sg.isContracted());
    }

    @Test
    void cloneAndSerializationCopySgroupsAndTheContractedView() throws Exception {
        MolAtom[] a = new MolAtom[6];
        Molecule m = chain(a);
        ((SuperatomSgroup) m.getSgroup(0)).contract(0);
        m.setGUIContracted(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(m);
        Molecule read = (Molecule) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();

        // The clone and the deserialized copy are checked the same way. Each has its own Sgroup,
        // whose superatom is atom 2 and links back to it. Expanding a copy gives 6 atoms and 5
        // bonds, with the first member back at index 2.
        for (Molecule c : new Molecule[] {(Molecule) m.clone(), read}) {
            SuperatomSgroup cg = (SuperatomSgroup) c.getSgroup(0);
            assertNotSame(m.getSgroup(0), cg);
            assertSame(cg.getSuperAtom(), c.getAtom(2));
            assertSame(cg, cg.getSuperAtom().getSgroup());
            c.setGUIContracted(false);
            assertEquals(6, c.getAtomCount());
            assertEquals(5, c.getBondCount());
            assertSame(c.getAtom(2), cg.getAtom(0));
        }
        // Expanding the copies leaves the original in its contracted 4-atom view.
        assertEquals(4, m.getAtomCount());
    }

    @Test
    void memberGraphSeesBondsAddedToTheMolecule() {
        MolAtom[] a = new MolAtom[6];
        Molecule m = chain(a);
        SuperatomSgroup sg = (SuperatomSgroup) m.getSgroup(0);
        sg.contract(0);
        m.setGUIContracted(true);
        // The attach atoms are the members bonded to atoms outside the group.
        assertArrayEquals(new MolAtom[] {a[2], a[4]}, sg.getAttachAtoms());

        SelectionMolecule g = sg.getParentSgroupGraph();
        MolAtom x = new MolAtom(136);
        MolBond b = new MolBond(a[2], x);
        g.add(x);
        sg.getParentMolecule().add(b);
        // In the member graph a[2] is index 0 and x is index 3, so a bond added to the molecule
        // shows up in the graph's connection table.
        assertArrayEquals(new int[] {1, 3}, g.getCtab()[0]);
        sg.getParentMolecule().removeBond(b);
        g.removeAtom(x);
        assertEquals(2, g.getBondCount());
        // After undoing the edit, the member graph is back to 2 bonds and the contracted molecule
        // to 3.
        assertEquals(3, m.getBondCount());
    }

    @Test
    void ungroupByIndexIgnoresMissingGroups() {
        Molecule m = chain(new MolAtom[6]);
        // There is no group at index 1, so nothing changes and no exception is expected.
        m.ungroupSgroup(1);
        assertEquals(1, m.getSgroupCount());
        m.ungroupSgroup(0);
        assertEquals(0, m.getSgroupCount());
        // Ungrouping keeps all six atoms.
        assertEquals(6, m.getAtomCount());
    }

    @Test
    void nestingAndMulticenterGroups() {
        MolAtom[] a = new MolAtom[6];
        Molecule m = chain(a);
        SuperatomSgroup inner = (SuperatomSgroup) m.getSgroup(0);
        SuperatomSgroup outer = new SuperatomSgroup(m);
        for (int i = 1; i <= 4; i++) {
            // The outer group holds a[1] to a[4], a superset of the inner group, so it becomes the
            // inner group's parent and sorts ahead of it.
            m.setSgroupParent(a[i], outer, true);
        }
        assertSame(outer, inner.getParentSgroup());
        assertArrayEquals(new Sgroup[] {outer, inner}, m.getSortedSgroups());

        MulticenterSgroup mc = new MulticenterSgroup(m);
        m.setSgroupParent(a[0], mc, true);
        m.setSgroupParent(a[1], mc, true);
        // The central atom is appended to the molecule at index 6 but is not a member of the
        // group. It sits at x = 0.77, midway between a[0] and a[1].
        mc.addCentralAtom();
        MolAtom c = mc.getCentralAtom();
        assertEquals(137, c.getAtno());
        assertEquals(6, m.indexOf(c));
        assertEquals(-1, mc.indexOf(c));
        assertEquals(0.77, c.getX(), 1e-12);
        assertSame(mc, m.findContainingMulticenterSgroup(c));
        // Removing the central atom through the group clears it and also drops it from the
        // molecule, so the count returns to 6.
        mc.removeAtom(c);
        assertNull(mc.getCentralAtom());
        assertEquals(6, m.getAtomCount());
    }
}
