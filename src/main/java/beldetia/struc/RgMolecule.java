package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * A molecule with R-groups: a root structure (possibly a reaction) and R-group definitions, each
 * a list of member molecules. The R-group molecule's own atoms and bonds are the root's.
 */
public class RgMolecule extends Molecule {
    private static final long serialVersionUID = 1L;

    private Molecule root;
    private final List<Integer> rgroupIds = new ArrayList<>();
    private final List<List<Molecule>> members = new ArrayList<>();
    /**
     * Built lazily by getGraphUnion, so it is null after deserialization until first asked for.
     */
    private transient UnionGraph union;
    private long groupVersion = 1;

    public RgMolecule() {
        setRoot(new Molecule());
    }

    /** Makes m the root; this molecule's atoms and bonds are then m's. */
    public void setRoot(Molecule m) {
        root = m;
        // Shares the root's store, so atoms and bonds added to this molecule land in the root.
        st = m.st;
        // Bumped so the union graph rebuilds for the new part list.
        groupVersion++;
    }

    public Molecule getRoot() {
        return root;
    }

    /** Adds m as a member of R-group rgid, creating the group when it is new. */
    public void addRgroupMember(int rgid, Molecule m) {
        // The group index is the insertion position, not rgid. A repeated rgid appends to the
        // existing group.
        int g = rgroupIds.indexOf(rgid);
        if (g < 0) {
            rgroupIds.add(rgid);
            members.add(new ArrayList<>());
            g = rgroupIds.size() - 1;
        }
        members.get(g).add(m);
        groupVersion++;
    }

    public int getRgroupCount() {
        return members.size();
    }

    public int getRgroupMemberCount(int g) {
        return members.get(g).size();
    }

    public Molecule getRgroupMember(int g, int m) {
        return members.get(g).get(m);
    }

    @Override
    public void setDim(int d) {
        super.setDim(d);
        root.setDim(d);
        for (List<Molecule> l : members) {
            for (Molecule m : l) {
                m.setDim(d);
            }
        }
    }

    /**
     * The root and every member in one graph, root atoms and bonds first; it follows later
     * changes of the parts. Atoms and bonds added to it go to the root.
     */
    @Override
    public MoleculeGraph getGraphUnion() {
        if (union == null) {
            union = new UnionGraph(this);
        }
        return union;
    }

    @Override
    public Object clone() {
        RgMolecule c = new RgMolecule();
        c.setRoot((Molecule) root.clone());
        // Groups are re-added in the original order, so the clone keeps the same group indices.
        for (int g = 0; g < members.size(); g++) {
            for (Molecule m : members.get(g)) {
                c.addRgroupMember(rgroupIds.get(g), (Molecule) m.clone());
            }
        }
        copyMoleculeData(c);
        c.setDim(getDim());
        return c;
    }

    /**
     * Root first, then members group by group. The union's atom and bond order follows this.
     */
    private MoleculeGraph[] parts() {
        List<MoleculeGraph> p = new ArrayList<>();
        p.add(root);
        for (List<Molecule> l : members) {
            p.addAll(l);
        }
        return p.toArray(new MoleculeGraph[0]);
    }

    /** Live concatenation of the root and the R-group members. */
    private static final class UnionGraph extends MoleculeGraph {
        private static final long serialVersionUID = 1L;

        private final RgMolecule rg;
        private long[] seen;

        UnionGraph(RgMolecule rg) {
            super(false);
            this.rg = rg;
        }

        @Override
        Store st() {
            MoleculeGraph[] parts = rg.parts();
            // Slot 0 holds the group version, then one store version per part, in parts() order.
            long[] v = new long[parts.length + 1];
            v[0] = rg.groupVersion;
            for (int i = 0; i < parts.length; i++) {
                v[i + 1] = parts[i].st.version();
            }
            // Rebuilds when the group layout or any part's store version has changed. A different
            // part count changes the array length, so Arrays.equals fails then too. The first call
            // always builds.
            if (seen == null || !java.util.Arrays.equals(seen, v)) {
                Store s = new Store(null);
                for (MoleculeGraph p : parts) {
                    s.atoms.addAll(p.st.atoms);
                    s.bonds.addAll(p.st.bonds);
                }
                st = s;
                seen = v;
            }
            return st;
        }

        @Override
        public void add(MolAtom a) {
            rg.add(a);
        }

        @Override
        public void add(MolBond b) {
            rg.add(b);
        }

        @Override
        public void removeAtom(int i, int cleanupFlags) {
            // i indexes the union. The atom is removed from the first part holding it, using that
            // part's own index. If no part holds it, nothing changes.
            MolAtom a = getAtom(i);
            for (MoleculeGraph p : rg.parts()) {
                int j = p.indexOf(a);
                if (j >= 0) {
                    p.removeAtom(j, cleanupFlags);
                    return;
                }
            }
        }

        @Override
        public void removeBond(MolBond b) {
            for (MoleculeGraph p : rg.parts()) {
                if (p.indexOf(b) >= 0) {
                    p.removeBond(b);
                    return;
                }
            }
        }

        @Override
        public int getDim() {
            return rg.getDim();
        }

        @Override
        public void setDim(int d) {
            rg.setDim(d);
        }

        @Override
        public Object clone() {
            // Returns a plain graph of the current concatenation, which no longer follows the
            // parts.
            MoleculeGraph g = new MoleculeGraph();
            clonecopy(g);
            return g;
        }
    }
}
