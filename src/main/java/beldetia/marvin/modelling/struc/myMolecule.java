package beldetia.marvin.modelling.struc;

import beldetia.calculations.clean.Opt3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * The topology the 3D chain works on: atomic numbers, bonds with their orders, and the
 * neighbour lists. Bond orders are doubled codes as the force field reads them: single 2,
 * aromatic 3, double 4, triple 6.
 */
public class myMolecule {

    /** Atomic number per atom. */
    public int[] anum;
    /** Bond count. */
    public int b;
    /** bat[0][k], bat[1][k]: the two atoms of bond k. */
    public int[][] bat;
    /** ctab[i]: the neighbours of atom i. */
    public int[][] ctab;

    private final int[] bondOrders;

    /** The topology of m (its atoms and bonds, in their order). */
    public myMolecule(Molecule m) {
        int n = m.getAtomCount();
        anum = new int[n];
        for (int i = 0; i < n; i++) {
            anum[i] = m.getAtom(i).getAtno();
        }
        b = m.getBondCount();
        bat = new int[2][b];
        bondOrders = new int[b];
        // Counted first so that each ctab row gets its exact size.
        int[] degree = new int[n];
        for (int k = 0; k < b; k++) {
            MolBond bond = m.getBond(k);
            // The indices come from m, so both atoms of a bond must belong to m.
            bat[0][k] = m.indexOf(bond.getAtom1());
            bat[1][k] = m.indexOf(bond.getAtom2());
            bondOrders[k] = doubledOrder(bond.getType());
            degree[bat[0][k]]++;
            degree[bat[1][k]]++;
        }
        ctab = new int[n][];
        for (int i = 0; i < n; i++) {
            ctab[i] = new int[degree[i]];
            // Reset to 0 so it serves as the next free slot in ctab[i].
            degree[i] = 0;
        }
        for (int k = 0; k < b; k++) {
            int a1 = bat[0][k];
            int a2 = bat[1][k];
            // Each bond is entered in both directions, and neighbour order follows bond order.
            ctab[a1][degree[a1]++] = a2;
            ctab[a2][degree[a2]++] = a1;
        }
    }

    /** Bond type to doubled order: 1 to 2, 2 to 4, 3 to 6, aromatic to 3, any other to 2. */
    static int doubledOrder(int type) {
        if (type == MolBond.AROMATIC) {
            return 3;
        }
        // Single bonds and unknown types both become 2.
        return type == 2 ? 4 : type == 3 ? 6 : 2;
    }

    /** The doubled order of a bond: single 2, aromatic 3, double 4, triple 6. */
    public int getBondOrder(int bond) {
        return bondOrders[bond];
    }

    /** A molecule (no coordinates) with the atoms and bonds the force field sees. */
    public static Molecule constructMolecule(Opt3D.MolCT ct) {
        Molecule m = new Molecule();
        for (int a : ct.getAtomNumbers()) {
            m.add(new MolAtom(a));
        }
        int[] b1 = ct.getBAtom1();
        int[] b2 = ct.getBAtom2();
        int[] orders = ct.getBondOrders();
        for (int k = 0; k < b1.length; k++) {
            // Inverse of doubledOrder: 3 is aromatic, otherwise half with at least 1; e.g. 4 gives
            // 2, 6 gives 3, and 0 or 1 give 1.
            int type = orders[k] == 3 ? MolBond.AROMATIC : Math.max(1, orders[k] / 2);
            m.add(new MolBond(m.getAtom(b1[k]), m.getAtom(b2[k]), type));
        }
        return m;
    }
}
