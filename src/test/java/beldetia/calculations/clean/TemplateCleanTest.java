/*
 * Tests of template-guided cleaning. Some tests pass template molecules to partialClean; others
 * let Cleaner.clean pick up templates from a built-in resource, a file named with the T{...}
 * option, or a file under the home directory. Layouts are compared by the sorted list of all
 * pairwise distances. This compares shapes regardless of rigid motion or atom numbering. Templates
 * are written as V2000 SD records. Each test points user.home at a fresh temporary directory, so
 * only the files written there can be found.
 */
package beldetia.calculations.clean;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Clean guided by template molecules, and ring systems laid out from template files. */
class TemplateCleanTest {
    /**
     * Atoms 0 to 5 form a six-ring, and atom 6 bridges atoms 0 and 3.
     */
    private static final int[][] NORBORNANE = {{0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 0}, {0, 6}, {6, 3}};
    /** Bridgeheads 0-3; CH2 4-9 each joins one pair of bridgeheads. */
    private static final int[][] ADAMANTANE = {{0, 4}, {4, 1}, {0, 5}, {5, 2}, {0, 6}, {6, 3}, {1, 7}, {7, 2},
            {1, 8}, {8, 3}, {2, 9}, {9, 3}};

    @TempDir
    Path dir;
    private String home;

    /** Clean2D reads ~/.beldetia/cleantemplates.t from user.home: point it at an empty directory. */
    @BeforeEach
    void isolateHome() {
        home = System.getProperty("user.home");
        // The original home is saved so that restoreHome can put it back after each test.
        System.setProperty("user.home", dir.toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", home);
    }

    /** Atoms of the given elements at scattered places, joined by single bonds. */
    private static Molecule mol(int[] elements, int[][] bonds) {
        Molecule m = new Molecule();
        // The fixed seed 7 gives the same scattered start positions on every run.
        Random r = new Random(7);
        for (int e : elements) {
            m.add(new MolAtom(e, 4 * r.nextDouble(), 4 * r.nextDouble(), 0));
        }
        for (int[] b : bonds) {
            m.add(new MolBond(m.getAtom(b[0]), m.getAtom(b[1]), 1));
        }
        return m;
    }

    private static Molecule carbons(int n, int[][] bonds) {
        int[] c = new int[n];
        Arrays.fill(c, 6);
        return mol(c, bonds);
    }

    private static double dist(Molecule m, int i, int j) {
        return m.getAtom(i).getLocation().distance2D(m.getAtom(j).getLocation());
    }

    /** All pairwise distances, sorted: equal for two layouts that differ by a rigid motion. */
    private static double[] shape(Molecule m) {
        int n = m.getAtomCount();
        // There are n(n-1)/2 pairs, for example 21 for norbornane's 7 atoms.
        double[] d = new double[n * (n - 1) / 2];
        for (int i = 0, k = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                d[k++] = dist(m, i, j);
            }
        }
        // Sorting drops which atoms each distance belongs to. Layouts that differ only by a rigid
        // motion or by renumbering therefore give the same array.
        Arrays.sort(d);
        return d;
    }

    /** Bonds about 1.54 and no two atoms closer than 1. */
    private static void assertSane(Molecule m) {
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            assertEquals(1.54, b.getAtom1().getLocation().distance2D(b.getAtom2().getLocation()), 0.1, "bond " + i);
        }
        // After sorting, element 0 is the smallest distance of any pair.
        assertTrue(shape(m)[0] > 1.0, "atoms too close");
    }

    /** A V2000 SD record of carbons. */
    private static String record(String name, double[][] xy, int[][] bonds) {
        StringBuilder s = new StringBuilder(name + "\n  test              2D\n\n");
        // This counts line holds the atom and bond counts. Locale.ROOT keeps dots as decimal
        // points whatever the default locale.
        s.append(String.format(Locale.ROOT, "%3d%3d  0  0  0  0  0  0  0  0999 V2000%n", xy.length, bonds.length));
        for (double[] p : xy) {
            s.append(String.format(Locale.ROOT, "%10.4f%10.4f%10.4f C   0  0  0  0  0  0  0  0  0  0  0  0%n", p[0], p[1], 0.0));
        }
        for (int[] b : bonds) {
            // SD atom numbers start at 1, hence the + 1.
            s.append(String.format(Locale.ROOT, "%3d%3d  1  0  0  0  0%n", b[0] + 1, b[1] + 1));
        }
        // M  END closes the molecule block, and $$$$ ends the record.
        return s.append("M  END\n$$$$\n").toString();
    }

    /** Norbornane as a hexagon with the bridge 0.6 off its centre (the clean alone puts it 0.385 off). */
    private static Molecule norbornaneTemplate(Path file) throws Exception {
        double s = 1.54;
        // c = s·√3/2 is about 1.334, which puts the six vertices of a regular hexagon with side
        // 1.54 at distance 1.54 from the centre.
        double c = s * Math.sqrt(3) / 2;
        double[][] xy = {{0, s}, {-c, s / 2}, {-c, -s / 2}, {0, -s}, {c, -s / 2}, {c, s / 2}, {0.6, 0}};
        Files.createDirectories(file.getParent());
        // The same coordinates are written to the file and returned in memory, so tests can
        // compare against t.
        Files.writeString(file, record("norbornane", xy, NORBORNANE));
        Molecule t = carbons(7, NORBORNANE);
        for (int i = 0; i < 7; i++) {
            t.getAtom(i).setXYZ(xy[i][0], xy[i][1], 0);
        }
        return t;
    }

    @Test
    void templateMoleculeLaysOutTheMatchedPartAndTheRestIsCleaned() {
        // C-C-N-C-C-O-C; the template N-C-C-O drawn as a U (the clean alone draws a zigzag)
        Molecule base = mol(new int[] {6, 6, 7, 6, 6, 8, 6},
                new int[][] {{0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 6}});
        Molecule t = mol(new int[] {7, 6, 6, 8}, new int[][] {{0, 1}, {1, 2}, {2, 3}});
        for (int i = 0; i < 4; i++) {
            double a = Math.toRadians(210 + 60 * i);
            // The angles 210, 270, 330 and 30 degrees are four consecutive hexagon vertices around
            // (5, 7). Neighbours are 1.54 apart, and the four points form a U.
            t.getAtom(i).setXYZ(5 + 1.54 * Math.cos(a), 7 + 1.54 * Math.sin(a), 0);
        }
        t.setDim(2);

        // Base atoms 2 to 5 (N-C-C-O) must copy the template's internal distances to 1e-6; the
        // remaining atoms still satisfy assertSane.
        assertTrue(Cleaner.partialClean(base, new Molecule[] {t}, ""));
        for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                assertEquals(dist(t, i, j), dist(base, i + 2, j + 2), 1e-6, i + "-" + j);
            }
        }
        assertSane(base);
    }

    @Test
    void chainTemplateIsRefusedForARingWhicheverWayTheBaseIsNumbered() {
        Molecule chain = carbons(6, new int[][] {{0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}});
        for (int i = 0; i < 6; i++) {
            chain.getAtom(i).setXYZ(1.54 * i, 0, 0);
        }
        chain.setDim(2);
        // cyclohexylbenzene: the cyclohexane ring numbered first (0-5), then last (6-11)
        for (int first : new int[] {0, 6}) {
            // With first = 0, atoms 0 to 5 are the cyclohexane and 6 to 11 the other ring; first =
            // 6 swaps the two. Bond 12 joins the two rings.
            int other = 6 - first;
            int[][] bonds = new int[13][];
            for (int i = 0; i < 6; i++) {
                bonds[i] = new int[] {first + i, first + (i + 1) % 6};
                bonds[6 + i] = new int[] {other + i, other + (i + 1) % 6};
            }
            bonds[12] = new int[] {first, other};
            Molecule base = carbons(12, bonds);
            // Bonds 6, 8 and 10 belong to the ring starting at other, so that ring gets
            // alternating double bonds.
            for (int i = 6; i < 12; i += 2) {
                base.getBond(i).setFlags(MolBond.DOUBLE);
            }
            assertTrue(Cleaner.clean(base, 2, ""));

            assertFalse(Cleaner.partialClean(base, new Molecule[] {chain}, null), "cyclohexane first at " + first);
            // Whatever the numbering, the refused template leaves the ring's closing bond, first +
            // 5 to first, at about 1.54.
            assertEquals(1.54, dist(base, first + 5, first), 0.1, "ring closed, cyclohexane first at " + first);
        }
    }

    @Test
    void mappedTemplateWithWrongLengthMapFailsAndLeavesTheBase() {
        Molecule base = carbons(4, new int[][] {{0, 1}, {1, 2}, {2, 3}});
        Molecule t = carbons(3, new int[][] {{0, 1}, {1, 2}});
        t.setDim(2);
        double[] before = shape(base);
        double x0 = base.getAtom(0).getX();

        // A two-entry map for a three-atom template makes partialClean return false; neither the
        // shape nor atom 0's x changes.
        assertFalse(Cleaner.partialClean(base, t, new int[] {0, 1}, ""));
        assertArrayEquals(before, shape(base));
        assertEquals(x0, base.getAtom(0).getX());
    }

    @Test
    void adamantaneTakesTheBuiltInCageTemplate() throws Exception {
        Molecule t = new Molecule();
        // The first record read from the built-in resource is named adamantane.
        try (InputStream in = Molecule.class.getResourceAsStream("/beldetia/marvin/templates/bridged_polycycles.t")) {
            assertNotNull(in);
            assertNotNull(new MRecordImporter(new MolInputStream(in), null).readMol(t));
        }
        assertEquals("adamantane", t.getName());
        Molecule m = carbons(10, ADAMANTANE);

        assertTrue(Cleaner.clean(m, 2, ""));
        // With no user files present, the layout comes from the built-in cage template to 1e-3.
        assertArrayEquals(shape(t), shape(m), 1e-3);
        assertSane(m);
    }

    @Test
    void userFileGivenWithOptionTIsUsed() throws Exception {
        Path file = dir.resolve("mine.t");
        Molecule t = norbornaneTemplate(file);
        Molecule m = carbons(7, NORBORNANE);

        // The T{...} option names a template file by its path.
        assertTrue(Cleaner.clean(m, 2, "T{" + file + "}"));
        assertArrayEquals(shape(t), shape(m), 1e-3);
    }

    @Test
    void homeTemplateFileIsUsed() throws Exception {
        // The file is written to .beldetia/cleantemplates.t under the temporary home.
        Molecule t = norbornaneTemplate(dir.resolve(".beldetia/cleantemplates.t"));
        Molecule m = carbons(7, NORBORNANE);

        assertTrue(Cleaner.clean(m, 2, ""));
        assertArrayEquals(shape(t), shape(m), 1e-3);
    }

    @Test
    void missingUserFileIsSkipped() {
        Molecule m = carbons(7, NORBORNANE);

        // A template file that does not exist does not stop the clean, and the result still passes
        // assertSane.
        assertTrue(Cleaner.clean(m, 2, "T{" + dir.resolve("absent.t") + "}"));
        assertSane(m);
    }
}
