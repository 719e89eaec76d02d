package beldetia.calculations.clean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
        m.add(new MolBond(c[3], r[0]));
        SuperatomSgroup ph = new SuperatomSgroup(m);
        for (MolAtom a : r) {
            m.setSgroupParent(a, ph, true);
        }
        ph.contract(0);

        assertTrue(Cleaner.clean(m, 2, null));
        assertTrue(ph.isContracted());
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

    @Test
    void metalWithMulticenterLigandKeepsItsCentralAtom() {
        Molecule m = new Molecule();
        MolAtom fe = new MolAtom(26);
        m.add(fe);
        MulticenterSgroup cp = new MulticenterSgroup(m);
        for (MolAtom a : ring(m, 5)) {
            m.setSgroupParent(a, cp, true);
        }
        cp.addCentralAtom();
        m.add(new MolBond(fe, cp.getCentralAtom(), 9));

        assertTrue(Cleaner.clean(m, 2, null));
        assertEquals(6, m.indexOf(cp.getCentralAtom()));
        assertEquals(137, m.getAtom(6).getAtno());
    }
}
