/*
 * Exercises SubstructureSearch, which maps a query molecule onto a target molecule. findFirst and
 * then findNext step through the embeddings one at a time. getResult gives, for each query atom,
 * the index of the target atom it matched. Ignore flags loosen the comparison of elements, bond
 * types, hybridization and charge.
 */
package beldetia.marvin.modules;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class SubstructureSearchTest {

    /** A molecule of the given elements with bonds {a1, a2, type}, ... */
    static Molecule mol(int[] atnos, int[]... bonds) {
        Molecule m = new Molecule();
        for (int z : atnos) {
            m.add(new MolAtom(z));
        }
        for (int[] b : bonds) {
            m.add(new MolBond(m.getAtom(b[0]), m.getAtom(b[1]), b[2]));
        }
        return m;
    }

    static List<String> all(SubstructureSearch s) {
        List<String> r = new ArrayList<>();
        // The loop collects results until findNext returns false. Each result is turned into a
        // string so embeddings can be compared and put in sets.
        for (boolean f = s.findFirst(); f; f = s.findNext()) {
            r.add(java.util.Arrays.toString(s.getResult()));
        }
        return r;
    }

    @Test
    void noMatch() {
        SubstructureSearch s = new SubstructureSearch();
        s.setQuery(mol(new int[] {6, 7}, new int[] {0, 1, 1}));
        s.setTarget(mol(new int[] {6, 6, 6}, new int[] {0, 1, 1}, new int[] {1, 2, 1}));
        assertFalse(s.findFirst());
        assertFalse(s.findNext());
        // After a failed search, getResult holds -1 for every query atom.
        assertArrayEquals(new int[] {-1, -1}, s.getResult());
    }

    @Test
    void everyEmbeddingInTurn() {
        SubstructureSearch s = new SubstructureSearch();
        // C-O in ethylene glycol O-C-C-O: each C-O bond, and the result is indexed by query atom
        s.setTarget(mol(new int[] {8, 6, 6, 8}, new int[] {0, 1, 1}, new int[] {1, 2, 1}, new int[] {2, 3, 1}));
        s.setQuery(mol(new int[] {6, 8}, new int[] {0, 1, 1}));
        // "[1, 0]" means query C maps to target atom 1 and query O maps to target atom 0. Only the
        // two C-O bonds match. A set is used because the order of the embeddings is not fixed.
        assertEquals(Set.of("[1, 0]", "[2, 3]"), new HashSet<>(all(s)));
        // a three-atom path in a triangle: 6 embeddings, the extra target bond does not matter
        s.setTarget(mol(new int[] {6, 6, 6}, new int[] {0, 1, 1}, new int[] {1, 2, 1}, new int[] {2, 0, 1}));
        s.setQuery(mol(new int[] {6, 6, 6}, new int[] {0, 1, 1}, new int[] {1, 2, 1}));
        List<String> r = all(s);
        // Three start atoms times two directions give 6 embeddings. The matching does not require
        // the target's closing 2-0 bond to be absent from the query.
        assertEquals(6, r.size());
        assertEquals(6, new HashSet<>(r).size());
        // Once the embeddings are exhausted, findNext keeps returning false.
        assertFalse(s.findNext());
    }

    @Test
    void ignoreFlags() {
        SubstructureSearch s = new SubstructureSearch();
        // element
        s.setQuery(mol(new int[] {6, 6}, new int[] {0, 1, 1}));
        s.setTarget(mol(new int[] {6, 7}, new int[] {0, 1, 1}));
        // C-C does not match C-N while elements are compared.
        assertFalse(s.findFirst());
        s.setIgnoreAtomType(true);
        assertTrue(s.findFirst());
        // bond type; the hybridization then differs (sp3 query, sp2 target)
        s.setIgnoreAtomType(false);
        s.setTarget(mol(new int[] {6, 6}, new int[] {0, 1, MolBond.DOUBLE}));
        assertFalse(s.findFirst());
        s.setIgnoreBondType(true);
        // A single query bond against a double target bond still fails with only the bond type
        // ignored.
        assertFalse(s.findFirst());
        s.setIgnoreHybridization(true);
        assertTrue(s.findFirst());
        // charge
        Molecule cation = mol(new int[] {7});
        cation.getAtom(0).setCharge(1);
        s.setQuery(cation);
        s.setTarget(mol(new int[] {7}));
        assertFalse(s.findFirst());
        s.setIgnoreCharge(true);
        assertTrue(s.findFirst());
        // With the charge ignored, N+ matches neutral N, and the only query atom maps to target
        // atom 0.
        assertArrayEquals(new int[] {0}, s.getResult());
    }
}
