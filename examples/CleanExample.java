import beldetia.calculations.clean.Cleaner;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Builds toluene (a benzene ring with a methyl group) with the molecule model, lays it out in 2D
 * and prints the coordinates. Run after `mvn -q compile`:
 *
 *     java -cp target/classes examples/CleanExample.java
 */
public class CleanExample {
    public static void main(String[] args) {
        Molecule m = new Molecule();
        MolAtom[] ring = new MolAtom[6];
        for (int i = 0; i < 6; i++) {
            ring[i] = new MolAtom(6);
            m.add(ring[i]);
        }
        // Bond i has order 2 when i is even, so bonds 0-1, 2-3 and 4-5 are double and the ring is
        // written as three alternating double bonds.
        for (int i = 0; i < 6; i++) {
            // alternating single and double bonds
            m.add(new MolBond(ring[i], ring[(i + 1) % 6], i % 2 == 0 ? 2 : 1));
        }
        MolAtom methyl = new MolAtom(6);
        m.add(methyl);
        m.add(new MolBond(ring[0], methyl));

        // A false return ends the run with exit status 1 before any coordinates are printed.
        if (!Cleaner.clean(m, 2, null)) {
            System.err.println("clean failed");
            System.exit(1);
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            System.out.printf("atom %d (Z=%d): x=%7.3f y=%7.3f%n", i, a.getAtno(), a.getX(), a.getY());
        }
    }
}
