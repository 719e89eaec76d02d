/*
 * Tests of cleaning molecules that contain s-groups. A contracted superatom group in 2D must stay
 * contracted while its interior atoms are still laid out. A multicenter group's central atom must
 * stay at the ligand centre in 2D and in 3D. A metal bonded to every atom of two rings must end up
 * between them. The ring helper adds alternating bond orders, and metalWithCp builds iron joined
 * to the central atom of a five-ring group.
 */
package beldetia.calculations.clean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import org.junit.jupiter.api.Test;

class CleanerSgroupTest {

    private static MolAtom[] ring(Molecule m, int n) {
        MolAtom[] r = new MolAtom[n];
        for (int i = 0; i < n; i++) {
            r[i] = new MolAtom(6);
            m.add(r[i]);
            if (i > 0) {
                // Bond order 1 + i % 2 alternates 2, 1, 2, and so on. With the single closing
                // bond, n = 6 gives alternating benzene bonds, and n = 5 gives two double bonds
                // and three single ones.
                m.add(new MolBond(r[i - 1], r[i], 1 + i % 2));
            }
        }
        m.add(new MolBond(r[n - 1], r[0], 1));
        return r;
    }

    @Test
    void chainWithContractedPhenylKeepsItContractedAndLaysOutItsInterior() {
        Molecule m = new Molecule();
        MolAtom[] c = new MolAtom[4];
        for (int i = 0; i < 4; i++) {
            c[i] = new MolAtom(6);
            m.add(c[i]);
            if (i > 0) {
                m.add(new MolBond(c[i - 1], c[i]));
            }
        }
        MolAtom[] r = ring(m, 6);
        // The chain end c[3] bonds to ring atom r[0]; that bond is checked for length 1.54 later.
        m.add(new MolBond(c[3], r[0]));
        SuperatomSgroup ph = new SuperatomSgroup(m);
        for (MolAtom a : r) {
            m.setSgroupParent(a, ph, true);
        }
        ph.contract(0);

        // The ring stays contracted, yet all ten atoms get distinct 2D places at least 1.0 apart.
        assertTrue(Cleaner.clean(m, 2, null));
        assertTrue(ph.isContracted());
        // The molecule as a whole is not flagged as GUI-contracted; only the group is contracted.
        assertFalse(m.isGUIContracted());
        assertEquals(10, m.getAtomCount());
        for (int i = 0; i < 10; i++) {
            for (int j = i + 1; j < 10; j++) {
                double d = m.getAtom(i).getLocation().distance2D(m.getAtom(j).getLocation());
                assertTrue(d > 1.0, i + "-" + j + " " + d);
            }
        }
        assertEquals(1.54, c[3].getLocation().distance2D(r[0].getLocation()), 0.01);
    }

    /** Fe bonded to the central atom of a multicenter group of a 5-ring. */
    private static Molecule metalWithCp() {
        Molecule m = new Molecule();
        MolAtom fe = new MolAtom(26);
        // Fe is atom 0 and the ring atoms are 1 to 5. addCentralAtom appends atom 6, giving five
        // ring bonds plus the Fe bond, six in all.
        m.add(fe);
        MulticenterSgroup cp = new MulticenterSgroup(m);
        for (MolAtom a : ring(m, 5)) {
            m.setSgroupParent(a, cp, true);
        }
        cp.addCentralAtom();
        m.add(new MolBond(fe, cp.getCentralAtom(), 9));
        return m;
    }

    private static double dist(MolAtom a, MolAtom b) {
        double dx = a.getX() - b.getX(), dy = a.getY() - b.getY(), dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** The final fragment arrangement must not pull the ligand off its central atom. */
    @Test
    void metalWithMulticenterLigandKeepsItsCentralAtomAtTheLigandCentre() {
        Molecule m = metalWithCp();
        MolAtom fe = m.getAtom(0);

        assertTrue(Cleaner.clean(m, 2, null));
        // Index 6 is the central atom appended by addCentralAtom, and its atomic number is checked
        // here.
        assertEquals(137, m.getAtom(6).getAtno());
        DPoint3 c = ((MulticenterSgroup) m.getSgroup(0)).getSgroupGraph().calcCenter();
        // In 2D the central atom must coincide, to 0.01, with the centre computed from the group's
        // graph.
        assertEquals(0, c.distance2D(m.getAtom(6).getLocation()), 0.01);
        assertTrue(dist(fe, m.getAtom(6)) > 2, "metal next to the ring");
    }

    /** A metal bonded to every atom of two rings goes through temporary multicenter groups. */
    @Test
    void metalBondedToTwoRingsLiesBetweenThem() {
        Molecule m = new Molecule();
        MolAtom fe = new MolAtom(26);
        m.add(fe);
        // One metal and two five-rings make 11 atoms, with a bond from Fe to each of the ten ring
        // atoms.
        MolAtom[][] rings = {ring(m, 5), ring(m, 5)};
        for (MolAtom[] r : rings) {
            for (MolAtom a : r) {
                m.add(new MolBond(fe, a, 1));
            }
        }

        assertTrue(Cleaner.clean(m, 2, null));
        // The atom count is still 11 after the clean, so any temporary group atoms are gone again.
        assertEquals(11, m.getAtomCount());
        double[] d = new double[2];
        for (int k = 0; k < 2; k++) {
            for (MolAtom a : rings[k]) {
                // d[k] is the mean Fe distance over ring k; the nested loop also keeps the atoms
                // of the two rings at least 1.0 apart.
                d[k] += dist(fe, a) / 5;
                for (MolAtom b : rings[1 - k]) {
                    assertTrue(dist(a, b) > 1.0);
                }
            }
        }
        // Equal mean distances within 0.1 place the metal between the rings.
        assertEquals(d[0], d[1], 0.1);
        assertTrue(d[0] < 3.5, "metal far from its rings: " + d[0]);
    }

    /** In 3D the metal is bonded to each ligand atom during the build, then the bonds go again. */
    @Test
    void multicenterLigandIsBuiltAroundTheMetalIn3D() {
        Molecule m = metalWithCp();
        MolAtom fe = m.getAtom(0);

        assertTrue(Cleaner.clean(m, 3, null));
        // The clean leaves the six original bonds, so the Fe bonds to the ring atoms exist only
        // during the build.
        assertEquals(6, m.getBondCount());
        for (int i = 1; i <= 5; i++) {
            assertEquals(2.0, dist(fe, m.getAtom(i)), 0.3);
        }
        DPoint3 c = ((MulticenterSgroup) m.getSgroup(0)).getSgroupGraph().calcCenter();
        // The centre is wrapped in an atom only to reuse the 3D dist helper.
        assertEquals(0, dist(new MolAtom(6, c.x, c.y, c.z), m.getAtom(6)), 0.01);

        // an option error ends the clean, and the build bonds go all the same
        assertThrows(UnsupportedOperationException.class,
            () -> new Clean3D().optimization3D(m, "[fragsequence 3]", null));
        // Even when the option error throws, the bond count is back to six.
        assertEquals(6, m.getBondCount());
    }
}
