/*
 * Tests of three-dimensional cleaning, both through Cleaner.clean and by calling
 * Clean3D.optimization3D directly with bracketed option strings. The helpers build carbon chains
 * and rings, turn chosen positions into oxygen, and can append explicit hydrogens. Each result is
 * checked against force-field bond lengths, a minimum atom spacing and dimension 3. Other tests
 * check the energy and status properties, messages captured from stderr, stored conformers, and
 * the geometry of an optimizer's coordinate store.
 */
package beldetia.calculations.clean;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.modelling.build.fafuse.FragmentStore;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.interfacing.CxnMoleculeAdapter;
import beldetia.marvin.modelling.interfacing.CxnMoleculeInput;
import beldetia.marvin.modelling.interfacing.MultipleConformerResult;
import beldetia.marvin.modelling.interfacing.OptimizerCalculation;
import beldetia.marvin.modelling.linalg.multiDim;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class Clean3DTest {

    /** A chain (or ring) of n carbons; the atoms listed in oxygens are O. */
    private static Molecule chain(int n, boolean ring, int... oxygens) {
        Molecule m = new Molecule();
        for (int i = 0; i < n; i++) {
            m.add(new MolAtom(6));
        }
        // Oxygen indices name chain positions, so chain(3, false, 2) is C0-C1-O2, the heavy-atom
        // skeleton of ethanol.
        for (int o : oxygens) {
            m.getAtom(o).setAtno(8);
        }
        // The i + 1 < n bound gives n - 1 bonds, and none for n of 0 or 1.
        for (int i = 0; i + 1 < n; i++) {
            m.add(new MolBond(m.getAtom(i), m.getAtom(i + 1), 1));
        }
        // The closing bond joins the last atom to the first, so a six-atom ring has six bonds.
        if (ring) {
            m.add(new MolBond(m.getAtom(n - 1), m.getAtom(0), 1));
        }
        return m;
    }

    /** m with its implicit H made explicit by the caller: all new atoms at the origin. */
    private static Molecule withH(Molecule m) {
        // n is read before the loop, so the appended hydrogens are never visited themselves.
        for (int i = 0, n = m.getAtomCount(); i < n; i++) {
            // For ethanol this adds 3 H on C0, 2 on C1 and 1 on O2, which is six in all and nine
            // atoms in total.
            for (int k = m.getAtom(i).getImplicitHcount(); k > 0; k--) {
                MolAtom h = new MolAtom(1);
                m.add(h);
                m.add(new MolBond(m.getAtom(i), h, 1));
            }
        }
        return m;
    }

    private static double dist(MolAtom a, MolAtom b) {
        return Math.sqrt(Math.pow(a.getX() - b.getX(), 2) + Math.pow(a.getY() - b.getY(), 2)
            + Math.pow(a.getZ() - b.getZ(), 2));
    }

    private static String prop(Molecule m, String key) {
        return MPropHandler.convertToString(m.properties(), key);
    }

    /** Dreiding bond lengths of the bonds in these tests. */
    private static double target(MolBond b) {
        // The product of the two atomic numbers picks the pair: C-C gives 36, C-O gives 48 and C-H
        // gives 6. Any other pair, which in these molecules can only be O-H with product 8, falls
        // to 0.98.
        int z = b.getAtom1().getAtno() * b.getAtom2().getAtno();
        return z == 36 ? 1.53 : z == 48 ? 1.42 : z == 6 ? 1.09 : 0.98;
    }

    /** Bonds near their Dreiding lengths, no two atoms closer than 0.9 Å, dim 3. */
    private static void assertSensible(String name, Molecule m) {
        assertEquals(3, m.getDim(), name);
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            assertEquals(target(b), dist(b.getAtom1(), b.getAtom2()), 0.05, name + " bond " + i);
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            for (int j = i + 1; j < m.getAtomCount(); j++) {
                // Bonded pairs are included, which still holds because the shortest target length,
                // 0.98, lies above 0.9.
                assertTrue(dist(m.getAtom(i), m.getAtom(j)) > 0.9, name + " atoms " + i + "," + j);
            }
        }
    }

    /** Runs the call and returns what it printed to stderr. */
    static String stderrOf(Runnable r) {
        PrintStream old = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush pushes every print into buf before run() returns.
        System.setErr(new PrintStream(buf, true));
        try {
            r.run();
        } finally {
            // Restoring stderr in finally keeps later tests printing normally even when an
            // assertion inside r throws.
            System.setErr(old);
        }
        return buf.toString();
    }

    /**
     * A non-null monitor with only default behaviour; passing it rather than null decides how many
     * conformers survive in conformers().
     */
    private static final MProgressMonitor MONITOR = new MProgressMonitor() { };

    /** Through Cleaner: ethanol and cyclohexane, with implicit and explicit H, built in 3D and optimized; [E] stores the energy. */
    @Test
    void cleansEthanolAndCyclohexaneIn3D() throws Exception {
        // Each row holds a name, the molecule and its expected energy.
        Object[][] cases = {
            {"ethanol", chain(3, false, 2), 0.0},
            {"ethanol+H", withH(chain(3, false, 2)), 1.11},
            {"cyclohexane", chain(6, true), 16.90},
            {"cyclohexane+H", withH(chain(6, true)), 10.95},
        };
        for (Object[] c : cases) {
            Molecule m = (Molecule) c[1];
            int n = m.getAtomCount();
            assertTrue(Cleaner.clean(m, 3, "[E]"), (String) c[0]);
            // The clean keeps the atom count, so implicit-H inputs come back without appended
            // hydrogens.
            assertEquals(n, m.getAtomCount());
            assertSensible((String) c[0], m);
            // the energies of the force field minima (cyclohexane: the chair)
            double e = Double.parseDouble(prop(m, "CLEAN3D_ENERGY"));
            assertEquals((double) c[2], e, 0.1, (String) c[0]);
            assertEquals("1", prop(m, "CLEAN3D_STATUS"));
            // the energy-only calculation on the written-back coordinates gives the same energy
            OptimizerCalculation energy = new OptimizerCalculation(1);
            energy.setCleanSettings(new CleanSettings(m, null));
            MultipleConformerResult r = (MultipleConformerResult) new CxnMoleculeAdapter(energy)
                .invoke(new CxnMoleculeInput(m));
            assertEquals(e, r.getEnergy(0), 1e-6, (String) c[0]);
        }
    }

    /** [prehydrogenize] appends the H atoms; Hydrogenize never puts an H on its parent. */
    @Test
    void prehydrogenizeAddsHydrogens() {
        Molecule m = chain(3, false, 2);
        // Success returns 0; the time-limit case below returns 1.
        assertEquals(0, new Clean3D().optimization3D(m, "[prehydrogenize]", null));
        assertEquals(9, m.getAtomCount());
        // The original atoms keep indices 0 to 2, and every appended atom, 3 to 8, is hydrogen.
        for (int i = 3; i < 9; i++) {
            assertEquals(1, m.getAtom(i).getAtno());
        }
        assertSensible("ethanol prehydrogenized", m);

        // Atom 0 stays at its default place; atoms 1 and 2 are put in the plane so that addHAtoms
        // works from real geometry.
        Molecule flat = chain(3, false, 2);
        flat.getAtom(1).setXYZ(1.5, 0, 0);
        flat.getAtom(2).setXYZ(2.25, 1.3, 0);
        Hydrogenize.addHAtoms(flat);
        assertEquals(9, flat.getAtomCount());
        for (int i = 3; i < 9; i++) {
            MolAtom h = flat.getAtom(i);
            // Each new H has a single bond, so ligand 0 is its parent, and the H sits exactly 1.0
            // from it.
            assertEquals(1.0, dist(h, h.getLigand(0)), 1e-9);
            for (int j = 0; j < i; j++) {
                assertTrue(dist(h, flat.getAtom(j)) > 0.9, "H " + i + " near atom " + j);
            }
        }
    }

    /** An empty molecule, an unknown option, a bad [fragsequence] argument, a bad [fm] argument. */
    @Test
    void emptyMoleculeAndOptionErrors() {
        Molecule empty = new Molecule();
        // Even with no atoms the call returns 0 and marks the molecule as three-dimensional.
        assertEquals(0, new Clean3D().optimization3D(empty, "", null));
        assertEquals(3, empty.getDim());

        Molecule m = chain(2, false);
        // An unknown option is only reported; the clean still returns 0 and the geometry passes
        // the checks.
        String err = stderrOf(() -> assertEquals(0, new Clean3D().optimization3D(m, "[nosuch 1]", null)));
        assertTrue(err.contains("Unknown Clean3D option: nosuch"), err);
        assertSensible("ethane", m);

        // An invalid [fragsequence] argument prints a message and then throws, rather than
        // returning a code.
        err = stderrOf(() -> assertThrows(UnsupportedOperationException.class,
            () -> new Clean3D().optimization3D(chain(2, false), "[fragsequence 3]", null)));
        assertTrue(err.contains("[fragsequence]"), err);

        Molecule e = chain(2, false);
        // An invalid [fm] argument is reported under the name [CPfragmulti], and the clean still
        // completes.
        err = stderrOf(() -> assertEquals(0, new Clean3D().optimization3D(e, "[fm x]", null)));
        assertTrue(err.contains("Bad [CPfragmulti]"), err);
        assertSensible("ethane, bad [fm]", e);
    }

    /** A time limit that runs out aborts: status 3, energy "aborted", the added H removed again. */
    @Test
    void timeLimitAborts() {
        Molecule m = chain(5, false);
        // On abort the return code is 1, not 0, and the stored status becomes 3.
        String err = stderrOf(() -> assertEquals(1,
            new Clean3D().optimization3D(m, "[prehydrogenize][E][timelimit 0.05]", null)));
        assertTrue(err.contains("Timelimit exceeded"), err);
        assertEquals("3", prop(m, "CLEAN3D_STATUS"));
        assertEquals("aborted", prop(m, "CLEAN3D_ENERGY"));
        // The hydrogens added by [prehydrogenize] are removed again, leaving the five carbons.
        assertEquals(5, m.getAtomCount());
    }

    /** [CA 3] stores up to three conformers; without a monitor the licence cut leaves one. */
    @Test
    void conformers() {
        Clean3D c = new Clean3D();
        Molecule hexane = chain(6, false);
        // Before any [CA] run there is no descriptor and calcConformers returns an empty array.
        assertFalse(c.checkDescriptorPresence(hexane));
        assertFalse(c.checkStructure(hexane));
        assertEquals(0, c.calcConformers(hexane).length);

        assertEquals(0, c.optimization3D(hexane, "[CA 3]", MONITOR));
        assertTrue(c.checkDescriptorPresence(hexane));
        assertTrue(c.checkStructure(hexane));
        Molecule[] conf = c.calcConformers(hexane);
        // With a monitor, [CA 3] keeps between two and three conformers.
        assertTrue(conf.length > 1 && conf.length <= 3, "conformers: " + conf.length);
        for (int i = 0; i < conf.length; i++) {
            assertSensible("conformer " + i, conf[i]);
            for (int j = 0; j < i; j++) {
                double moved = 0;
                // Conformers count as different when the summed displacement of the six carbons
                // exceeds 0.1.
                for (int a = 0; a < 6; a++) {
                    moved += dist(conf[i].getAtom(a), conf[j].getAtom(a));
                }
                assertTrue(moved > 0.1, "conformers " + j + " and " + i + " differ");
            }
        }
        assertEquals(conf.length, c.retrieveConformers(hexane).length);

        // a clean without [CA] drops the stale descriptor
        assertEquals(0, c.optimization3D(hexane, "", null));
        assertFalse(c.checkDescriptorPresence(hexane));

        Molecule other = chain(6, false);
        // Without a monitor a message containing "License" is printed and only one conformer is
        // kept.
        String err = stderrOf(() -> assertEquals(0, c.optimization3D(other, "[CA 3]", null)));
        assertTrue(err.contains("License"), err);
        assertEquals(1, c.calcConformers(other).length);
    }

    /** A force field over a carbon chain whose store holds these coordinates, a row per atom. */
    private static Clean3D.FragmentOptimizer storeOf(double[][] xyz) {
        // The dimension is taken from the first row, so every row must have the same length.
        int dim = xyz[0].length;
        Clean3D.FragmentOptimizer fo = new Clean3D.FragmentOptimizer(
            new FragmentStore(new myMolecule(chain(xyz.length, false))), 0, null, null);
        multiDim store = new multiDim(xyz.length, dim);
        for (int a = 0; a < xyz.length; a++) {
            for (int k = 0; k < dim; k++) {
                store.putV(a, k, xyz[a][k]);
            }
        }
        fo.setStoreMultiDim(store, true, dim);
        return fo;
    }

    /** Dreiding reads a 60 degree butane dihedral; a 4D store gives true local 3D coordinates. */
    @Test
    void dihedralAndLocalCoordinatesOfAStore() {
        Opt3D.Dreiding dr = new Opt3D.Dreiding(
            storeOf(new double[][] {{0, 1, 0}, {0, 0, 0}, {1, 0, 0}, {1, 0.5, Math.sqrt(0.75)}}), null);
        dr.getEnergy();
        assertEquals(60, Math.toDegrees(dr.getDihed(0, 1, 2, false, false, true)), 1e-9);

        // Atom 1 is 1 along x from atom 0, atom 2 is 2 along y, and atom 3 is 3 along the fourth
        // axis.
        Clean3D.FragmentOptimizer fo = storeOf(new double[][] {{5, 0, 0, 0}, {6, 0, 0, 0}, {5, 2, 0, 0}, {5, 0, 0, 3}});
        // Both arrays are the optimizer's own scratch: atom numbers are written into one, and
        // results are read back from the other array obtained before the call.
        double[][] local = fo.getAtomLocalCoordinateScratch();
        int[] atoms = fo.getAtomNumberScratch();
        for (int a = 0; a < 4; a++) {
            atoms[a] = a;
        }
        fo.askLocalCoordinates(4);
        // The frame puts atom 0 at the origin, atom 1 on x and atom 2 in the xy plane. The offset
        // along the fourth axis therefore becomes z = 3.
        assertArrayEquals(new double[][] {{0, 0, 0}, {1, 0, 0}, {0, 2, 0}, {0, 0, 3}}, local);
    }
}
