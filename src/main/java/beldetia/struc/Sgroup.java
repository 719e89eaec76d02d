package beldetia.struc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * A group of atoms of one molecule (an S-group). A new group registers itself with its molecule;
 * members are added with {@link Molecule#setSgroupParent}. A group nested in another is one
 * whose atoms are all members of a larger group.
 */
public abstract class Sgroup implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The molecule the group belongs to. */
    protected final Molecule parentMol;
    private final ArrayList<MolAtom> atoms = new ArrayList<>();
    /** The members and their bonds, kept in step with the molecule's bonds; null until asked. */
    private transient SelectionMolecule graph;

    protected Sgroup(Molecule parent) {
        parentMol = parent;
        // Registration happens inside this constructor, so the molecule receives the group before
        // any subclass fields are initialised.
        parent.addSgroup(this);
    }

    /** The smallest group of the molecule that holds all atoms of this one and more, or null. */
    public Sgroup getParentSgroup() {
        // An empty group would be contained in every larger group, so it reports no parent
        // instead.
        if (atoms.isEmpty()) {
            return null;
        }
        Sgroup best = null;
        for (int i = 0, n = parentMol.getSgroupCount(); i < n; i++) {
            Sgroup g = parentMol.getSgroup(i);
            // A group with no more atoms than this one cannot hold all of them and more, and one
            // no smaller than the best so far cannot be smaller. On equal sizes the first group in
            // the molecule's order wins.
            if (g == this || g.atoms.size() <= atoms.size()
                    || (best != null && g.atoms.size() >= best.atoms.size())) {
                continue;
            }
            boolean all = true;
            for (int k = 0; k < atoms.size() && all; k++) {
                all = g.hasAtom(atoms.get(k));
            }
            if (all) {
                best = g;
            }
        }
        return best;
    }

    /** True while the group is collapsed into one atom; only superatom groups collapse. */
    public boolean isContracted() {
        return false;
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    /** The position of the atom among the members, or -1. */
    public int indexOf(MolAtom a) {
        // Members are compared by identity, not equals.
        for (int i = atoms.size() - 1; i >= 0; i--) {
            if (atoms.get(i) == a) {
                return i;
            }
        }
        return -1;
    }

    public boolean hasAtom(MolAtom a) {
        return indexOf(a) >= 0;
    }

    /**
     * The members and the bonds between them as a graph; its atom indices are those of
     * {@link #indexOf(MolAtom)}. Bonds added to or removed from the molecule later are seen.
     */
    public SelectionMolecule getSgroupGraph() {
        // Built on first request and dropped whenever membership changes. A graph handed out
        // earlier is no longer kept in step after that.
        if (graph == null) {
            SelectionMolecule g = new SelectionMolecule();
            for (MolAtom a : atoms) {
                g.add(a);
            }
            for (MolAtom a : atoms) {
                for (int k = 0, n = a.getBondCount(); k < n; k++) {
                    MolBond b = a.getBond(k);
                    // Both ends must be members. The indexOf check keeps a bond from being added
                    // twice, once from each end.
                    if (hasAtom(b.getOtherAtom(a)) && g.indexOf(b) < 0) {
                        g.add(b);
                    }
                }
            }
            graph = g;
        }
        return graph;
    }

    /** Drops the atom from the members; it stays in the molecule. */
    public void removeAtom(MolAtom a) {
        int i = indexOf(a);
        if (i >= 0) {
            atoms.remove(i);
            // The next getSgroupGraph rebuilds the graph, so its atom indices follow the new
            // member order.
            graph = null;
        }
    }

    void addAtom(MolAtom a) {
        if (!hasAtom(a)) {
            atoms.add(a);
            graph = null;
        }
    }

    /** Keeps the members' graph in step with a bond added to the molecule. */
    void bondAdded(MolBond b) {
        // Nothing happens while no graph is built. A bond with an end outside the group is
        // ignored.
        if (graph != null && graph.indexOf(b) < 0 && graph.contains(b.getAtom1())
                && graph.contains(b.getAtom2())) {
            graph.add(b);
        }
    }

    /** Keeps the members' graph in step with a bond removed from the molecule. */
    void bondRemoved(MolBond b) {
        if (graph != null) {
            graph.removeBond(b);
        }
    }

    /** Called when the atom leaves the molecule. */
    protected void atomRemoved(MolAtom a) {
        removeAtom(a);
    }

    /**
     * A copy of this group for molecule m (which registers it), with atoms mapped through map.
     */
    protected abstract Sgroup copyTo(Molecule m, Map<MolAtom, MolAtom> map);

    /** Adds the mapped members of this group to c. */
    protected final void copyAtomsTo(Sgroup c, Map<MolAtom, MolAtom> map) {
        for (MolAtom a : atoms) {
            MolAtom ca = map.get(a);
            if (ca != null) {
                // Members without a mapping are dropped. The list is filled directly, bypassing
                // addAtom's duplicate check.
                c.atoms.add(ca);
            }
        }
    }

    /** Expands a collapsed group; only superatom groups collapse. */
    protected void expand() {
    }

    /** Runs the state change with the molecule's contracted view updated around it. */
    protected final void reshow(Runnable change) {
        parentMol.reshow(change);
    }

    /** The bond shown in the molecule for b: its stand-in while b's end is collapsed, else b. */
    protected final MolBond shownBond(MolBond b) {
        return parentMol.shownBond(b);
    }
}
