package beldetia.struc;

/**
 * A selection: a graph of references to atoms and bonds of other graphs. Adding does not change
 * an atom's parent, and removing takes the atom or bond out of the selection only.
 */
public class SelectionMolecule extends MoleculeGraph {
    private static final long serialVersionUID = 1L;

    public SelectionMolecule() {
        super(false);
    }

    /** Adds the atoms and bonds of g that are not yet selected; an empty selection takes g's dim. */
    public void fuse(MoleculeGraph g) {
        // Only an empty selection takes g's dim. Fusing more graphs keeps the dim of the first.
        if (getAtomCount() == 0) {
            setDim(g.getDim());
        }
        for (int i = 0, n = g.getAtomCount(); i < n; i++) {
            MolAtom a = g.getAtom(i);
            // Atoms and bonds already selected are skipped, so fusing the same graph twice changes
            // nothing.
            if (indexOf(a) < 0) {
                add(a);
            }
        }
        for (int i = 0, n = g.getBondCount(); i < n; i++) {
            MolBond b = g.getBond(i);
            if (indexOf(b) < 0) {
                add(b);
            }
        }
    }

    public boolean contains(MolAtom a) {
        return indexOf(a) >= 0;
    }
}
