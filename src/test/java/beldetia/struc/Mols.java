package beldetia.struc;

/** Builds test molecules from bond lists. */
final class Mols {
    private Mols() {
    }

    /** n carbons; each bond is {a1, a2} (single) or {a1, a2, type}. */
    static <M extends MoleculeGraph> M build(M m, int n, int[]... bonds) {
        for (int i = 0; i < n; i++) {
            m.add(new MolAtom(6, i, 0, 0));
        }
        for (int[] b : bonds) {
            m.add(new MolBond(m.getAtom(b[0]), m.getAtom(b[1]), b.length > 2 ? b[2] : 1));
        }
        return m;
    }

    /** Kekule naphthalene: 0-3 = C1-C4, 4 = C4a, 5-8 = C5-C8, 9 = C8a. */
    static Molecule naphthalene() {
        // The double bonds alternate; bond 4 (4-9) is the double bond shared by both rings.
        return build(new Molecule(), 10, new int[] {0, 1, 2}, new int[] {1, 2}, new int[] {2, 3, 2},
                new int[] {3, 4}, new int[] {4, 9, 2}, new int[] {9, 0}, new int[] {4, 5},
                new int[] {5, 6, 2}, new int[] {6, 7}, new int[] {7, 8, 2}, new int[] {8, 9});
    }
}
