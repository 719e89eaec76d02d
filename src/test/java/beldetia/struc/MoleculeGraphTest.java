/*
 * Tests MoleculeGraph ring perception (SSSR and CSSR) on fused, bridged and caged systems. It also
 * covers how the SSSR bond set is packed into longs, how fragments share atoms with their parent,
 * how connection-table order changes under edits, and that clones are independent. Further tests
 * cover the live R-group union graph and how CTransform3D combines its setters and mul.
 */
package beldetia.struc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.core.util.BondTable;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class MoleculeGraphTest {

    /** Ring atom sets, each checked to be in cyclic order (consecutive atoms bonded). */
    private static String rings(MoleculeGraph g, int[][] rings) {
        // The bond table checks that every consecutive pair in a ring, including the last-to-first
        // pair, is bonded.
        BondTable bt = g.getBondTable();
        String[] s = new String[rings.length];
        for (int r = 0; r < rings.length; r++) {
            int[] ring = rings[r];
            for (int k = 0; k < ring.length; k++) {
                assertTrue(bt.getBondIndex(ring[k], ring[(k + 1) % ring.length]) >= 0,
                        "not cyclic: " + Arrays.toString(ring));
            }
            // Each ring is cloned and sorted, and the ring strings are sorted too, so the text
            // ignores start atom, direction and ring order.
            int[] sorted = ring.clone();
            Arrays.sort(sorted);
            s[r] = Arrays.toString(sorted);
        }
        Arrays.sort(s);
        return String.join(" ", s);
    }

    @Test
    void ringsOfFusedBridgedAndCagedSystems() {
        Molecule naph = Mols.naphthalene();
        // The 10-atom naphthalene perimeter is not in the SSSR.
        assertEquals("[0, 1, 2, 3, 4, 9] [4, 5, 6, 7, 8, 9]", rings(naph, naph.getSSSR()));
        // norbornane: the 6-ring is the sum of the two 5-rings, so it is in neither set
        Molecule norb = Mols.build(new Molecule(), 7, new int[] {0, 1}, new int[] {1, 2},
                new int[] {2, 3}, new int[] {3, 4}, new int[] {4, 5}, new int[] {5, 0},
                new int[] {0, 6}, new int[] {6, 3});
        assertEquals("[0, 1, 2, 3, 6] [0, 3, 4, 5, 6]", rings(norb, norb.getSSSR()));
        // The CSSR of norbornane also holds just the two 5-rings.
        assertEquals(2, norb.getCSSR().length);
        // bicyclo[2.2.2]octane: any two of the three 6-rings form the SSSR; the CSSR has all three
        Molecule bco = Mols.build(new Molecule(), 8, new int[] {0, 1}, new int[] {1, 2},
                new int[] {2, 3}, new int[] {3, 4}, new int[] {4, 5}, new int[] {5, 0},
                new int[] {0, 6}, new int[] {6, 7}, new int[] {7, 3});
        assertEquals(2, bco.getSSSR().length);
        // The CSSR lists all three 6-rings because they all have the same size.
        assertEquals("[0, 1, 2, 3, 4, 5] [0, 1, 2, 3, 6, 7] [0, 3, 4, 5, 6, 7]",
                rings(bco, bco.getCSSR()));
        // a chain has no rings; rings follow edits
        norb.removeBond(norb.getBond(7));
        assertEquals("[0, 1, 2, 3, 4, 5]", rings(norb, norb.getSSSR()));
        // Bond 0 is the 0-1 bond, so removing it opens the last ring.
        norb.removeBond(norb.getBond(0));
        assertEquals(0, norb.getSSSR().length);
    }

    @Test
    void sssrBondSetIsPackedMostSignificantBitFirst() {
        // 68 chain bonds, then a 3-ring whose bonds are 68, 69 and 70
        int[][] bonds = new int[71][];
        for (int i = 0; i < 68; i++) {
            bonds[i] = new int[] {i, i + 1};
        }
        bonds[68] = new int[] {68, 69};
        bonds[69] = new int[] {69, 70};
        bonds[70] = new int[] {70, 68};
        // Bond k goes to long k / 64 at bit 63 - k % 64. So bonds 68, 69 and 70 land on bits 59,
        // 58 and 57 of the second long, and the first long stays 0 because no chain bond is in a
        // ring.
        long[] bits = Mols.build(new Molecule(), 71, bonds).getSSSRBondSetInLong();
        assertArrayEquals(new long[] {0, (1L << 59) | (1L << 58) | (1L << 57)}, bits);
    }

    @Test
    void fragmentsShareAtomsAndHaveTheRequestedArrayClass() {
        // The bonds split the atoms into two components, {0, 1, 2} and {3, 4}.
        Molecule m = Mols.build(new Molecule(), 5, new int[] {0, 1}, new int[] {3, 4},
                new int[] {1, 2});
        MoleculeGraph[] sel = m.findFrags(SelectionMolecule.class, 1);
        // The returned array has the runtime class requested, not just MoleculeGraph[].
        assertEquals(SelectionMolecule[].class, sel.getClass());
        Molecule[] mols = (Molecule[]) m.findBasicFrags(Molecule.class);
        assertEquals(2, mols.length);
        assertEquals(2, m.getFragCount(1));
        // The fragments hold the parent's own atom and bond objects. Atom 3 becomes index 0 of the
        // second fragment, and bond 2 (1-2) is the second bond of the first fragment.
        assertSame(m.getAtom(2), mols[0].getAtom(2));
        assertSame(m.getAtom(3), mols[1].getAtom(0));
        assertSame(m.getBond(2), mols[0].getBond(1));
        // An atom's parent stays the original molecule even after fragments are built.
        assertSame(m, mols[1].getAtom(1).getParent());
        // Atom 4 lies in component 1 and atom 0 in component 0.
        assertArrayEquals(new int[] {1, 0}, m.findComponentIds(new int[] {4, 0}));
    }

    @Test
    void editsKeepOrderAndCopiesAreIndependent() throws Exception {
        Molecule m = Mols.build(new Molecule(), 4, new int[] {0, 1}, new int[] {1, 2},
                new int[] {2, 3}, new int[] {3, 1});
        // Atom 1's neighbours are listed in bond order: 0, then 2, then 3.
        assertArrayEquals(new int[] {0, 2, 3}, m.getCtab()[1]);
        MolBond b = m.getBond(0);
        m.removeBond(b);
        // A bond that is removed and added again moves to the end of both atoms' bond lists.
        m.add(b);
        // the re-added bond is last in atom 1's bond list, and its neighbour too
        assertArrayEquals(new int[] {2, 3, 0}, m.getCtab()[1]);
        MolAtom a3 = m.getAtom(3);
        // Removing atom 2 also drops bond 1-2, and atom 3 shifts down to index 2. Atom 1's row
        // then reads [2, 0].
        m.removeAtom(2);
        assertEquals(2, m.indexOf(a3));
        assertArrayEquals(new int[] {2, 0}, m.getCtab()[1]);
        // the dimension lives in the DIM_MASK bits of the superclass field read by reflection
        java.lang.reflect.Field f = m.getClass().getSuperclass().getDeclaredField("flags");
        f.setAccessible(true);
        // The flags field is set directly to 2, and the clone is expected to report dimension 2
        // from it.
        f.setInt(m, 2);
        Molecule c = (Molecule) m.clone();
        assertEquals(Molecule.class, c.getClass());
        assertEquals(2, c.getDim());
        // The clone has its own atoms with the same connection table, so changing the clone's z
        // leaves the original at 0.
        assertNotSame(m.getAtom(1), c.getAtom(1));
        assertArrayEquals(m.getCtab()[1], c.getCtab()[1]);
        c.getAtom(0).setZ(10.0);
        assertEquals(0.0, m.getAtom(0).getZ());
    }

    @Test
    void rgroupUnionIsRootFirstAndLive() {
        RgMolecule rg = new RgMolecule();
        Mols.build(rg, 2, new int[] {0, 1});
        Molecule member = Mols.build(new Molecule(), 1);
        rg.addRgroupMember(1, member);
        // The union lists the root's two atoms first and then the member's atom at index 2.
        MoleculeGraph u = rg.getGraphUnion();
        assertEquals(3, u.getAtomCount());
        assertSame(member.getAtom(0), u.getAtom(2));
        MolAtom a = new MolAtom(8);
        rg.add(a);
        // An atom added to the root after the union was taken shows up in the union at index 2,
        // ahead of the member, and raises the count to 4.
        assertEquals(2, u.indexOf(a));
        assertSame(rg.getRoot().getAtom(2), a);
        assertEquals(4, u.getAtomCount());
    }

    @Test
    void transformCallOrders() {
        DPoint3 c = new DPoint3(1, 1, 0);
        CTransform3D t1 = new CTransform3D();
        t1.setTranslation(5, 5, 5);
        t1.setRotationCenter(c);
        // Both setup orders map (2, 1, 3) to (1, 2, 3): a 90-degree turn about z around (1, 1).
        // The test expects t1's earlier translation not to carry through, and the axis (0, 0, 2)
        // to act like (0, 0, 1).
        t1.setRotation(0, 0, 2, Math.PI / 2);
        CTransform3D t2 = new CTransform3D();
        t2.setRotation(0, 0, 1, Math.PI / 2);
        t2.setRotationCenter(c);
        for (CTransform3D t : new CTransform3D[] {t1, t2}) {
            DPoint3 p = new DPoint3(2, 1, 3);
            t.transform(p);
            assertEquals(1, p.x, 1e-12);
            assertEquals(2, p.y, 1e-12);
            assertEquals(3, p.z, 1e-12);
        }
        // mul applies its argument first: translate then rotate about the origin
        CTransform3D rot = new CTransform3D();
        rot.setRotation(0, 0, 1, Math.PI / 2);
        CTransform3D tr = new CTransform3D();
        tr.setTranslation(1, 0, 0);
        // The origin first moves to (1, 0, 0) and is then rotated to (0, 1, 0).
        rot.mul(tr);
        DPoint3 p = new DPoint3();
        rot.transform(p);
        assertEquals(0, p.x, 1e-12);
        assertEquals(1, p.y, 1e-12);
    }
}
