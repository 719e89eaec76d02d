package beldetia.struc;

import beldetia.calculations.clean.Clean2D;
import beldetia.core.util.BondTable;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A graph of atoms and bonds. Atoms and bonds keep the order they were added in; removal keeps
 * the relative order of the rest. Index lookups are O(1); topology queries (ctab, bond table,
 * rings) are cached until the next add or remove.
 */
public class MoleculeGraph implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Dimension bits of flags; read by reflection. */
    private static final int DIM_MASK = 3;

    /** Holds the dimension in its DIM_MASK bits; read and written by reflection. */
    private int flags;

    /** Atom and bond lists with their caches; shared by an R-group molecule and its root. */
    Store st;

    /** The owning document, or null. */
    MDocument document;

    /** Cap on the shortest paths enumerated per atom during ring perception. */
    private static final int PATH_CAP = 64;

    /** The atom and bond lists of a graph, and the caches derived from them. */
    static final class Store implements Serializable {
        private static final long serialVersionUID = 1L;
        private static final AtomicLong VERSIONS = new AtomicLong();

        /** The graph that becomes the parent of added atoms, or null for selections and views. */
        final MoleculeGraph owner;
        final ArrayList<MolAtom> atoms = new ArrayList<>();
        final ArrayList<MolBond> bonds = new ArrayList<>();
        private transient long version;
        /**
         * Identity maps keep distinct atoms or bonds apart even if their equals treats them as the
         * same.
         */
        transient IdentityHashMap<MolAtom, Integer> atomIdx;
        transient IdentityHashMap<MolBond, Integer> bondIdx;
        transient int[][] ctab;
        transient BondTable btab;
        transient int[][][] rings;
        transient int[] comps;

        Store(MoleculeGraph owner) {
            this.owner = owner;
        }

        long version() {
            // A version of 0 means none has been drawn yet, as after construction or
            // deserialization of this transient field. Drawing from the shared counter keeps
            // versions unique across all stores.
            if (version == 0) {
                version = VERSIONS.incrementAndGet();
            }
            return version;
        }

        void changed() {
            // Appending callers keep the index maps up to date themselves and removers null them.
            // Only the topology caches are dropped here.
            version = VERSIONS.incrementAndGet();
            ctab = null;
            btab = null;
            rings = null;
            comps = null;
        }
    }

    /** An empty graph of dimension 0. */
    public MoleculeGraph() {
        st = new Store(this);
    }

    /** A graph that does not become the parent of the atoms added to it. */
    MoleculeGraph(boolean owning) {
        st = new Store(owning ? this : null);
    }

    /** The store to read; views override this to refresh themselves. */
    Store st() {
        return st;
    }

    static MoleculeGraph newGraph(Class<? extends MoleculeGraph> cls) {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + cls.getName(), e);
        }
    }

    // ---------------------------------------------------------------- structure

    /** Appends the atom. */
    public void add(MolAtom a) {
        addShared(a);
        // Non-owning stores (selections, views) leave the atom's parent unchanged.
        if (st().owner != null) {
            a.parent = st().owner;
        }
    }

    /** Appends the bond and registers it with both atoms unless they already list it. */
    public void add(MolBond b) {
        addShared(b);
        // The check keeps a bond an atom already lists, such as one filled in by clonecopy, from
        // being listed twice.
        if (!b.getAtom1().hasBond(b)) {
            b.getAtom1().bonds.add(b);
        }
        if (!b.getAtom2().hasBond(b)) {
            b.getAtom2().bonds.add(b);
        }
    }

    /** Appends an atom of another graph without taking it over. */
    void addShared(MolAtom a) {
        Store s = st();
        s.atoms.add(a);
        // Appending leaves earlier indices valid, so an existing map is updated rather than
        // dropped.
        if (s.atomIdx != null) {
            s.atomIdx.put(a, s.atoms.size() - 1);
        }
        s.changed();
    }

    /** Appends a bond of another graph; the atoms already list it. */
    void addShared(MolBond b) {
        Store s = st();
        s.bonds.add(b);
        if (s.bondIdx != null) {
            s.bondIdx.put(b, s.bonds.size() - 1);
        }
        s.changed();
    }

    private boolean owns(MolAtom a) {
        Store s = st();
        // The owner check stops a non-owning store from claiming parentless atoms, since null ==
        // null.
        return s.owner != null && a.parent == s.owner;
    }

    public void removeAtom(MolAtom a) {
        int i = indexOf(a);
        if (i >= 0) {
            removeAtom(i, -1);
        }
    }

    public void removeAtom(int i) {
        removeAtom(i, -1);
    }

    /**
     * Removes atom i and its bonds. With bit 0x2 of cleanupFlags set, double bonds whose cis/trans
     * reference atom was the removed atom get their stored bits re-expressed relative to the new
     * reference, or cleared when there is none.
     */
    public void removeAtom(int i, int cleanupFlags) {
        Store s = st();
        MolAtom a = s.atoms.get(i);
        boolean owned = owns(a);
        List<MolBond> ctFix = new ArrayList<>();
        List<Boolean> ctEnd1 = new ArrayList<>();
        // Affected double bonds must be collected before a's bonds go, while a's ligands can still
        // be reached through them.
        if (owned && (cleanupFlags & 2) != 0) {
            for (int k = 0; k < a.getBondCount(); k++) {
                MolAtom n = a.getLigand(k);
                for (int m = 0; m < n.getBondCount(); m++) {
                    MolBond d = n.getBond(m);
                    // A bond with none of the CTUMASK bits stores no cis/trans state.
                    if ((d.getFlags() & StereoConstants.CTUMASK) == 0) {
                        continue;
                    }
                    if (d.getAtom1() == n && d.getCTAtom1() == a) {
                        ctFix.add(d);
                        ctEnd1.add(Boolean.TRUE);
                    } else if (d.getAtom2() == n && d.getCTAtom4() == a) {
                        ctFix.add(d);
                        ctEnd1.add(Boolean.FALSE);
                    }
                }
            }
        }
        // Iterates over a copy because removeBond changes a.bonds. Bonds not in this graph are
        // left on the atom.
        for (MolBond b : new ArrayList<>(a.bonds)) {
            if (indexOf(b) >= 0) {
                removeBond(b);
            }
        }
        s.atoms.remove(i);
        // Later indices shift down, so the index map is rebuilt on the next lookup.
        s.atomIdx = null;
        if (owned) {
            a.parent = null;
        }
        s.changed();
        // References are re-read after the removal. With none left the cis/trans bits are cleared.
        // Otherwise an exact CIS or TRANS is swapped by the XOR, while the value with both bits
        // set is kept.
        for (int k = 0; k < ctFix.size(); k++) {
            MolBond d = ctFix.get(k);
            MolAtom ref = ctEnd1.get(k) ? d.getCTAtom1() : d.getCTAtom4();
            if (ref == null) {
                d.setFlags(0, StereoConstants.CTUMASK);
            } else {
                int ct = d.getFlags() & (StereoConstants.CIS | StereoConstants.TRANS);
                if (ct == StereoConstants.CIS || ct == StereoConstants.TRANS) {
                    d.setFlags(ct ^ (StereoConstants.CIS | StereoConstants.TRANS),
                            StereoConstants.CIS | StereoConstants.TRANS);
                }
            }
        }
    }

    /** Removes the bond from the graph and, if the graph owns its atoms, from the atoms. */
    public void removeBond(MolBond b) {
        int i = indexOf(b);
        if (i < 0) {
            return;
        }
        Store s = st();
        s.bonds.remove(i);
        // Later bond indices shift, so the index map is rebuilt lazily.
        s.bondIdx = null;
        // Only the owning graph detaches the bond from its atoms. A fragment or view removing a
        // shared bond leaves the atoms' lists alone.
        if (owns(b.getAtom1()) || owns(b.getAtom2())) {
            b.getAtom1().removeBondRef(b);
            b.getAtom2().removeBondRef(b);
        }
        s.changed();
    }

    // ---------------------------------------------------------------- access

    public MolAtom getAtom(int i) {
        return st().atoms.get(i);
    }

    public int getAtomCount() {
        return st().atoms.size();
    }

    public MolBond getBond(int i) {
        return st().bonds.get(i);
    }

    public int getBondCount() {
        return st().bonds.size();
    }

    /** A new array of the atoms in index order. */
    public MolAtom[] getAtomArray() {
        return st().atoms.toArray(new MolAtom[0]);
    }

    /** A new array of the bonds in index order. */
    public MolBond[] getBondArray() {
        return st().bonds.toArray(new MolBond[0]);
    }

    /** The index of the atom (by identity), or -1. */
    public int indexOf(MolAtom a) {
        Store s = st();
        if (s.atomIdx == null) {
            s.atomIdx = indexMap(s.atoms);
        }
        Integer i = s.atomIdx.get(a);
        return i == null ? -1 : i;
    }

    /** The index of the bond (by identity), or -1. */
    public int indexOf(MolBond b) {
        Store s = st();
        if (s.bondIdx == null) {
            s.bondIdx = indexMap(s.bonds);
        }
        Integer i = s.bondIdx.get(b);
        return i == null ? -1 : i;
    }

    private static <T> IdentityHashMap<T, Integer> indexMap(List<T> l) {
        // The map is sized for the list so that filling it causes no resizing.
        IdentityHashMap<T, Integer> m = new IdentityHashMap<>(l.size() * 2 + 4);
        for (int i = 0; i < l.size(); i++) {
            m.put(l.get(i), i);
        }
        return m;
    }

    public MDocument getDocument() {
        return document;
    }

    // ---------------------------------------------------------------- topology

    /**
     * For each atom the indices of its neighbours in the atom's bond-list order, counting only
     * bonds of this graph. Shared and cached: do not modify.
     */
    public int[][] getCtab() {
        Store s = st();
        if (s.ctab == null) {
            int n = s.atoms.size();
            int[][] ct = new int[n][];
            for (int i = 0; i < n; i++) {
                MolAtom a = s.atoms.get(i);
                int[] nbrs = new int[a.bonds.size()];
                int k = 0;
                for (MolBond b : a.bonds) {
                    // Bonds that are not in this graph, or that lead to an atom outside it, are
                    // left out. The row can then be shorter than the atom's bond list.
                    if (indexOf(b) >= 0) {
                        int j = indexOf(b.getOtherAtom(a));
                        if (j >= 0) {
                            nbrs[k++] = j;
                        }
                    }
                }
                ct[i] = k == nbrs.length ? nbrs : Arrays.copyOf(nbrs, k);
            }
            s.ctab = ct;
        }
        return s.ctab;
    }

    /** Atom pair to bond index lookup for the current bonds. */
    public BondTable getBondTable() {
        Store s = st();
        if (s.btab == null) {
            int[][] pairs = new int[s.bonds.size()][];
            for (int k = 0; k < pairs.length; k++) {
                MolBond b = s.bonds.get(k);
                pairs[k] = new int[] {indexOf(b.getAtom1()), indexOf(b.getAtom2())};
            }
            s.btab = new BondTable(s.atoms.size(), pairs);
        }
        return s.btab;
    }

    /** Component id of every atom, numbered in order of each component's first atom. */
    int[] componentIds() {
        Store s = st();
        if (s.comps == null) {
            int[][] ct = getCtab();
            int n = ct.length;
            int[] c = new int[n];
            Arrays.fill(c, -1);
            int next = 0;
            // Each atom is labelled when pushed, so it is pushed at most once and a stack of n
            // entries suffices.
            int[] stack = new int[n];
            for (int i = 0; i < n; i++) {
                if (c[i] >= 0) {
                    continue;
                }
                int sp = 0;
                stack[sp++] = i;
                c[i] = next;
                while (sp > 0) {
                    int v = stack[--sp];
                    for (int w : ct[v]) {
                        if (c[w] < 0) {
                            c[w] = next;
                            stack[sp++] = w;
                        }
                    }
                }
                next++;
            }
            s.comps = c;
        }
        return s.comps;
    }

    int componentCount() {
        return distinct(componentIds());
    }

    /**
     * The connected components as new graphs of class cls (the array's runtime type is cls[])
     * sharing this graph's atoms and bonds; the atoms keep their parent. The callers pass type 1
     * (basic fragments, connected by bonds), the only kind there is.
     */
    public MoleculeGraph[] findFrags(Class<? extends MoleculeGraph> cls, int type) {
        int[] comp = componentIds();
        int nc = componentCount();
        // Array.newInstance gives a runtime type of cls[], so callers can cast the result.
        MoleculeGraph[] res = (MoleculeGraph[]) Array.newInstance(cls, nc);
        for (int c = 0; c < nc; c++) {
            // cls needs a no-argument constructor; newGraph turns a failure into
            // IllegalArgumentException.
            res[c] = newGraph(cls);
            res[c].setDim(getDim());
        }
        Store s = st();
        for (int i = 0; i < comp.length; i++) {
            // addShared keeps each atom's parent as this graph.
            res[comp[i]].addShared(s.atoms.get(i));
        }
        for (MolBond b : s.bonds) {
            int i = indexOf(b.getAtom1());
            // A bond reaching outside this graph is not put into any fragment.
            if (i >= 0 && indexOf(b.getAtom2()) >= 0) {
                res[comp[i]].addShared(b);
            }
        }
        return res;
    }

    /** Same as findFrags(cls, 1). */
    public MoleculeGraph[] findBasicFrags(Class<? extends MoleculeGraph> cls) {
        return findFrags(cls, 1);
    }

    /** The component id of each listed atom index; invalid indices are skipped. */
    public int[] findComponentIds(int[] atoms) {
        int[] comp = componentIds();
        int[] r = new int[atoms.length];
        int k = 0;
        for (int a : atoms) {
            if (a >= 0 && a < comp.length) {
                r[k++] = comp[a];
            }
        }
        // Skipped indices shorten the result, so its positions no longer line up with the input.
        return k == r.length ? r : Arrays.copyOf(r, k);
    }

    /** This graph; R-group molecules return the union of root and members. */
    public MoleculeGraph getGraphUnion() {
        return this;
    }

    /**
     * Fills inv[i] with the topological equivalence class of atom i (classes are numbered from
     * 0): element, charge and bonding refined by the neighbours' classes until stable.
     */
    public void getGrinv(int[] inv, int opts) {
        int[][] ct = getCtab();
        int n = ct.length;
        Store s = st();
        long[][] keys = new long[n][];
        for (int i = 0; i < n; i++) {
            MolAtom a = s.atoms.get(i);
            // For propane with implicit hydrogens, the ends give (6, 1, 0, 3) and the middle (6,
            // 2, 0, 2). That yields classes 0 and 1, which the first refinement leaves unchanged,
            // ending the loop.
            keys[i] = new long[] {a.getAtno(), ct[i].length, a.getCharge(), a.getImplicitHcount()};
        }
        int[] cls = rank(keys);
        int count = distinct(cls);
        while (true) {
            for (int i = 0; i < n; i++) {
                MolAtom a = s.atoms.get(i);
                long[] nk = new long[ct[i].length];
                for (int k = 0; k < nk.length; k++) {
                    int j = ct[i][k];
                    MolBond b = a.getBondTo(s.atoms.get(j));
                    // The neighbour class is packed above 8 bits of bond type, so the packing
                    // stays unambiguous only for bond types below 256.
                    nk[k] = ((long) cls[j] << 8) | (b == null ? 0 : b.getType());
                }
                Arrays.sort(nk);
                long[] key = new long[nk.length + 1];
                // The atom's own class leads the key, so refinement only splits classes and never
                // merges them. The class count cannot fall, and an unchanged count means the
                // partition is stable.
                key[0] = cls[i];
                System.arraycopy(nk, 0, key, 1, nk.length);
                keys[i] = key;
            }
            int[] ncls = rank(keys);
            int ncount = distinct(ncls);
            cls = ncls;
            if (ncount <= count) {
                break;
            }
            count = ncount;
        }
        // inv must hold at least getAtomCount() entries; entries past that are left as they were.
        System.arraycopy(cls, 0, inv, 0, n);
    }

    private static int[] rank(long[][] keys) {
        Integer[] order = new Integer[keys.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Dense ranks in lexicographic key order (a shorter key that is a prefix sorts first).
        // Keys {5}, {3}, {5} give ranks 1, 0, 1, whatever the atom order.
        Arrays.sort(order, (p, q) -> Arrays.compare(keys[p], keys[q]));
        int[] r = new int[keys.length];
        int c = -1;
        for (int k = 0; k < order.length; k++) {
            if (k == 0 || Arrays.compare(keys[order[k]], keys[order[k - 1]]) != 0) {
                c++;
            }
            r[order[k]] = c;
        }
        return r;
    }

    /** The number of ids in use when they are numbered from 0: the largest plus one. */
    private static int distinct(int[] cls) {
        // Starting from -1 makes an empty array give 0.
        int max = -1;
        for (int c : cls) {
            max = Math.max(max, c);
        }
        return max + 1;
    }

    // ---------------------------------------------------------------- rings

    /** The smallest set of smallest rings, each as atom indices in cyclic order. */
    public int[][] getSSSR() {
        // Returns copies, since the cached rings are shared by every caller.
        return copy(rings()[0]);
    }

    /** All relevant rings (the SSSR plus equal-size alternatives) in cyclic order. */
    public int[][] getCSSR() {
        return copy(rings()[1]);
    }

    private static int[][] copy(int[][] r) {
        int[][] c = new int[r.length][];
        for (int i = 0; i < r.length; i++) {
            c[i] = r[i].clone();
        }
        return c;
    }

    int[][][] rings() {
        Store s = st();
        if (s.rings == null) {
            s.rings = perceiveRings(getCtab());
        }
        return s.rings;
    }

    /**
     * Vismara style ring perception. Candidate cycles of each size, smallest first, are built
     * from pairs of shortest paths from a ring atom r (the cycle's highest atom) to the two ends
     * of an edge (odd cycles) or to one atom (even cycles); every relevant cycle is among them.
     * A candidate independent (over GF(2)) of the smaller basis rings is relevant (CSSR); the
     * greedy basis is the SSSR, a minimum cycle basis. Sizes stop once the basis is complete.
     */
    private static int[][][] perceiveRings(int[][] ctab) {
        int n = ctab.length;
        // unique neighbours, no self loops
        int[][] adj = new int[n][];
        for (int i = 0; i < n; i++) {
            int[] t = new int[ctab[i].length];
            int k = 0;
            outer:
            for (int j : ctab[i]) {
                if (j == i) {
                    continue;
                }
                for (int m = 0; m < k; m++) {
                    if (t[m] == j) {
                        continue outer;
                    }
                }
                t[k++] = j;
            }
            adj[i] = Arrays.copyOf(t, k);
        }
        // 2-core
        boolean[] core = new boolean[n];
        int[] deg = new int[n];
        ArrayDeque<Integer> q = new ArrayDeque<>();
        for (int i = 0; i < n; i++) {
            core[i] = true;
            deg[i] = adj[i].length;
            if (deg[i] < 2) {
                q.add(i);
            }
        }
        while (!q.isEmpty()) {
            int v = q.poll();
            // An atom can be queued more than once (on the first pass and again as its degree
            // drops), so atoms already peeled are skipped.
            if (!core[v]) {
                continue;
            }
            core[v] = false;
            for (int w : adj[v]) {
                if (core[w] && --deg[w] < 2) {
                    q.add(w);
                }
            }
        }
        // Core edges get dense ids 0..ne-1, which are the bit positions of a cycle's edge set.
        Map<Long, Integer> eid = new HashMap<>();
        int ne = 0;
        for (int i = 0; i < n; i++) {
            if (!core[i]) {
                continue;
            }
            for (int j : adj[i]) {
                if (j > i && core[j]) {
                    eid.put(edgeKey(i, j), ne++);
                }
            }
        }
        // No core edge means the graph is acyclic, and both ring lists are empty.
        if (ne == 0) {
            return new int[][][] {new int[0][], new int[0][]};
        }
        int coreAtoms = 0;
        for (boolean c : core) {
            if (c) {
                coreAtoms++;
            }
        }
        // The number of rings to find is the cyclomatic number E - V + C of the 2-core. It equals
        // that of the whole graph, because the peeled tree parts add as many edges as atoms. For
        // naphthalene: 11 edges - 10 atoms + 1 component = 2.
        int nu = ne - coreAtoms + coreComponents(adj, core);
        // BFS from every ring atom r over the ring atoms with lower indices, keeping all
        // shortest-path predecessors (the first one is the BFS tree parent). A cycle is built only
        // from its highest atom, whose two arcs to the opposite edge or atom are shortest paths.
        int[][] dist = new int[n][];
        int[][][] preds = new int[n][][];
        int maxd = 0;
        // The BFS only visits core atoms with index <= r, so its arrays have r + 1 entries. A
        // cycle is therefore built only from its highest atom, and each root sees each cycle at
        // most through its own shortest paths.
        for (int r = 0; r < n; r++) {
            if (!core[r]) {
                continue;
            }
            int[] d = new int[r + 1];
            Arrays.fill(d, -1);
            int[][] pr = new int[r + 1][];
            int[] order = new int[r + 1];
            int head = 0;
            int tail = 0;
            order[tail++] = r;
            d[r] = 0;
            while (head < tail) {
                int v = order[head++];
                for (int w : adj[v]) {
                    if (w > r || !core[w]) {
                        continue;
                    }
                    if (d[w] < 0) {
                        d[w] = d[v] + 1;
                        pr[w] = new int[] {v};
                        order[tail++] = w;
                    } else if (d[w] == d[v] + 1) {
                        pr[w] = Arrays.copyOf(pr[w], pr[w].length + 1);
                        pr[w][pr[w].length - 1] = v;
                    }
                }
            }
            dist[r] = d;
            preds[r] = pr;
            // A cycle of length len needs an atom at distance len/2 from its root, so no cycle is
            // longer than 2 * maxd + 1. That bounds the size loop.
            maxd = Math.max(maxd, d[order[tail - 1]]);
        }
        boolean[] mark = new boolean[n];
        Map<Integer, BitSet> basis = new HashMap<>();
        List<int[]> sssr = new ArrayList<>();
        List<int[]> cssr = new ArrayList<>();
        for (int len = 3; len <= 2 * maxd + 1 && sssr.size() < nu; len++) {
            // Odd length 2d+1: paths of d edges to both ends of edge x-y. Even length 2d: paths of
            // d-1 edges to two predecessors of x, plus their edges to x. A six-membered ring
            // rooted at its highest atom has the opposite atom at d = 3.
            int d = len / 2;
            List<int[]> cand = new ArrayList<>();
            List<BitSet> candEdges = new ArrayList<>();
            Set<BitSet> seen = new HashSet<>();
            for (int r = 0; r < n; r++) {
                if (!core[r]) {
                    continue;
                }
                int[] dr = dist[r];
                int[][] pr = preds[r];
                // Paths depend on this root's predecessor arrays, so the memo is valid only for
                // one r.
                Map<Integer, List<int[]>> memo = new HashMap<>();
                for (int x = 0; x < r; x++) {
                    if (dr[x] != d) {
                        continue;
                    }
                    if ((len & 1) == 1) {
                        // odd cycles: the edge (x, y) opposite r
                        for (int y : adj[x]) {
                            // y > x makes each opposite edge count once. y < r keeps the cycle's
                            // highest atom at r.
                            if (y > x && y < r && dr[y] == d) {
                                for (int[] p : paths(x, r, pr, memo)) {
                                    for (int[] pq : paths(y, r, pr, memo)) {
                                        addCycle(p, pq, -1, mark, eid, seen, cand, candEdges);
                                    }
                                }
                            }
                        }
                    } else {
                        // even cycles: the atom x opposite r, reached through two predecessors
                        int[] px = pr[x];
                        for (int a = 0; a < px.length; a++) {
                            for (int b = a + 1; b < px.length; b++) {
                                for (int[] p : paths(px[a], r, pr, memo)) {
                                    for (int[] pq : paths(px[b], r, pr, memo)) {
                                        addCycle(p, pq, x, mark, eid, seen, cand, candEdges);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Candidates are sorted by their normalized atom sequence, which makes the chosen
            // rings independent of atom and path enumeration order.
            Integer[] ord = new Integer[cand.size()];
            for (int i = 0; i < ord.length; i++) {
                ord[i] = i;
            }
            Arrays.sort(ord, (a, b) -> Arrays.compare(cand.get(a), cand.get(b)));
            // relevant: independent of the strictly smaller basis rings
            for (int k : ord) {
                if (!reduce(candEdges.get(k), basis).isEmpty()) {
                    cssr.add(cand.get(k));
                }
            }
            // Greedy Gaussian elimination over GF(2). Candidates are taken in sorted order, so the
            // SSSR picked among equal-size rings is the same however they were enumerated.
            for (int k : ord) {
                if (sssr.size() >= nu) {
                    break;
                }
                BitSet red = reduce(candEdges.get(k), basis);
                if (!red.isEmpty()) {
                    // The lowest set bit of red has no basis vector (reduce stops there), so it
                    // becomes a new pivot. Every basis vector has its pivot as its lowest bit.
                    basis.put(red.nextSetBit(0), red);
                    sssr.add(cand.get(k));
                }
            }
        }
        return new int[][][] {sssr.toArray(new int[0][]), cssr.toArray(new int[0][])};
    }

    private static long edgeKey(int a, int b) {
        // Order-independent pair key with the smaller index in the high 32 bits; edgeKey(3, 1) ==
        // edgeKey(1, 3) == (1L << 32) | 3.
        return a < b ? ((long) a << 32) | b : ((long) b << 32) | a;
    }

    private static int coreComponents(int[][] adj, boolean[] core) {
        int n = adj.length;
        boolean[] seen = new boolean[n];
        int count = 0;
        ArrayDeque<Integer> q = new ArrayDeque<>();
        for (int i = 0; i < n; i++) {
            if (!core[i] || seen[i]) {
                continue;
            }
            count++;
            seen[i] = true;
            q.add(i);
            while (!q.isEmpty()) {
                int v = q.poll();
                for (int w : adj[v]) {
                    if (core[w] && !seen[w]) {
                        seen[w] = true;
                        q.add(w);
                    }
                }
            }
        }
        return count;
    }

    /** Shortest paths r..v (at most PATH_CAP; the BFS tree path first). */
    private static List<int[]> paths(int v, int r, int[][] preds, Map<Integer, List<int[]>> memo) {
        List<int[]> res = memo.get(v);
        if (res != null) {
            return res;
        }
        res = new ArrayList<>();
        if (v == r) {
            res.add(new int[] {r});
        } else {
            // preds[v][0] is the BFS tree parent, so the tree path is produced first.
            for (int p : preds[v]) {
                for (int[] pp : paths(p, r, preds, memo)) {
                    if (res.size() >= PATH_CAP) {
                        // Stops at PATH_CAP paths per atom. On highly symmetric graphs some
                        // shortest-path pairs beyond the cap are therefore never tried.
                        break;
                    }
                    int[] np = Arrays.copyOf(pp, pp.length + 1);
                    np[pp.length] = v;
                    res.add(np);
                }
            }
        }
        memo.put(v, res);
        return res;
    }

    /**
     * Joins path p (r..x), the optional apex, and reversed path q (r..y) into a cycle if the two
     * paths share only r.
     */
    private static void addCycle(int[] p, int[] q, int apex, boolean[] mark, Map<Long, Integer> eid,
            Set<BitSet> seen, List<int[]> cand, List<BitSet> candEdges) {
        // Marks the interior of p (index 0 is r, shared by both paths). The marks are always
        // cleared again before returning, so mark stays all false between calls.
        for (int k = 1; k < p.length; k++) {
            mark[p[k]] = true;
        }
        boolean ok = true;
        for (int k = 1; k < q.length; k++) {
            if (mark[q[k]]) {
                ok = false;
                break;
            }
        }
        for (int k = 1; k < p.length; k++) {
            mark[p[k]] = false;
        }
        if (!ok) {
            return;
        }
        // For p = [r, a, x] and q = [r, b, y] without an apex the cycle is [r, a, x, y, b], of
        // length 3 + 3 - 1 = 5.
        int len = p.length + q.length - 1 + (apex >= 0 ? 1 : 0);
        int[] cyc = new int[len];
        int c = 0;
        for (int v : p) {
            cyc[c++] = v;
        }
        if (apex >= 0) {
            cyc[c++] = apex;
        }
        for (int k = q.length - 1; k >= 1; k--) {
            cyc[c++] = q[k];
        }
        BitSet e = new BitSet();
        for (int k = 0; k < len; k++) {
            e.set(eid.get(edgeKey(cyc[k], cyc[(k + 1) % len])));
        }
        // Different path pairs can give the same cycle; the edge set removes the duplicates.
        if (seen.add(e)) {
            cand.add(normalizeCycle(cyc));
            candEdges.add(e);
        }
    }

    /** Rotates the cycle to start at its smallest atom and go toward the smaller neighbour. */
    private static int[] normalizeCycle(int[] cyc) {
        int n = cyc.length;
        int m = 0;
        for (int k = 1; k < n; k++) {
            if (cyc[k] < cyc[m]) {
                m = k;
            }
        }
        // For [4, 1, 3, 2] the smallest atom 1 has neighbours 3 (next) and 4 (previous), so the
        // result runs forward: [1, 3, 2, 4].
        int dir = cyc[(m + 1) % n] < cyc[(m + n - 1) % n] ? 1 : -1;
        int[] r = new int[n];
        for (int k = 0; k < n; k++) {
            r[k] = cyc[((m + dir * k) % n + n) % n];
        }
        return r;
    }

    private static BitSet reduce(BitSet v, Map<Integer, BitSet> basis) {
        BitSet r = (BitSet) v.clone();
        int p = r.nextSetBit(0);
        // Each basis vector's lowest bit is its pivot, so XOR with it clears bit p and leaves
        // lower bits alone. The scan can go on from p + 1. An empty result means v depends on the
        // basis. A result returned early is not fully reduced, but its lowest bit is a free pivot,
        // which is all the callers use.
        while (p >= 0) {
            BitSet b = basis.get(p);
            if (b == null) {
                return r;
            }
            r.xor(b);
            p = r.nextSetBit(p + 1);
        }
        return r;
    }

    // ---------------------------------------------------------------- copy

    /** A deep copy of the same runtime class, atoms and bonds in the same order. */
    @Override
    public Object clone() {
        MoleculeGraph g = newGraph(getClass());
        clonecopy(g);
        return g;
    }

    /**
     * Copies the atoms and bonds into the (empty) target as new objects in the same order; each
     * copied atom lists its copied bonds in the original atom's order.
     */
    public void clonecopy(MoleculeGraph target) {
        Store s = st();
        IdentityHashMap<MolAtom, MolAtom> amap = new IdentityHashMap<>();
        List<MolAtom> atoms = new ArrayList<>(s.atoms.size());
        for (MolAtom a : s.atoms) {
            MolAtom c = (MolAtom) a.clone();
            amap.put(a, c);
            atoms.add(c);
        }
        IdentityHashMap<MolBond, MolBond> bmap = new IdentityHashMap<>();
        List<MolBond> bonds = new ArrayList<>(s.bonds.size());
        for (MolBond b : s.bonds) {
            MolAtom a1 = amap.get(b.getAtom1());
            MolAtom a2 = amap.get(b.getAtom2());
            // Bonds whose atoms are not both in this graph are not copied.
            if (a1 == null || a2 == null) {
                continue;
            }
            MolBond c = new MolBond(a1, a2, b.getFlags());
            bmap.put(b, c);
            bonds.add(c);
        }
        // Bond lists are filled before target.add, so add(MolBond) finds each bond already listed
        // and keeps the original order.
        for (MolAtom a : s.atoms) {
            MolAtom c = amap.get(a);
            for (MolBond b : a.bonds) {
                MolBond cb = bmap.get(b);
                if (cb != null) {
                    c.bonds.add(cb);
                }
            }
        }
        for (MolAtom c : atoms) {
            target.add(c);
        }
        for (MolBond c : bonds) {
            target.add(c);
        }
        target.setDim(getDim());
    }

    /**
     * Reorders the bond list so that getBond(i) == order[i]; the atoms' own bond lists are kept.
     */
    public void sortBondsAccordingTo(MolBond[] order) {
        Store s = st();
        s.bonds.clear();
        // order is expected to hold exactly the current bonds. The list is replaced as given, and
        // the atoms' lists are not touched.
        s.bonds.addAll(Arrays.asList(order));
        s.bondIdx = null;
        s.changed();
    }

    // ---------------------------------------------------------------- geometry

    /** Coordinate dimension: 0 (none), 2 or 3. */
    public int getDim() {
        return flags & DIM_MASK;
    }

    /** Sets the dimension; coordinates are not touched. */
    public void setDim(int d) {
        // Only the low two bits are kept, so setDim(4) gives 0.
        flags = (flags & ~DIM_MASK) | (d & DIM_MASK);
    }

    /** A new point at the centroid of the atoms (the origin for an empty graph). */
    public DPoint3 calcCenter() {
        Store s = st();
        DPoint3 c = new DPoint3();
        int n = s.atoms.size();
        if (n == 0) {
            return c;
        }
        for (MolAtom a : s.atoms) {
            c.x += a.getX();
            c.y += a.getY();
            c.z += a.getZ();
        }
        c.x /= n;
        c.y /= n;
        c.z /= n;
        return c;
    }

    /** Applies t to every atom. */
    public void transform(CTransform3D t) {
        for (MolAtom a : st().atoms) {
            a.transform(t, false);
        }
    }

    /**
     * The ideal length of the bond. In 2D (and 0D) every bond gets the drawing length 1.54 so that
     * regular polygons stay regular; in 3D it is the sum of covalent radii (C-C single 1.54),
     * shortened for double (x0.87), triple (x0.78) and aromatic (x0.91) bonds.
     */
    public double getDesiredLength(MolBond b) {
        if (getDim() != 3) {
            return 1.54;
        }
        // In 3D, C=O is (0.77 + 0.66) * 0.87 = 1.2441.
        double len = radius(b.getAtom1().getAtno()) + radius(b.getAtom2().getAtno());
        switch (b.getType()) {
            case MolBond.DOUBLE:
                return len * 0.87;
            case MolBond.TRIPLE:
                return len * 0.78;
            case MolBond.AROMATIC:
                return len * 0.91;
            default:
                return len;
        }
    }

    private static double radius(int atno) {
        switch (atno) {
            case 1: return 0.32;
            case 5: return 0.82;
            case 6: return 0.77;
            case 7: return 0.70;
            case 8: return 0.66;
            case 9: return 0.57;
            case 14: return 1.11;
            case 15: return 1.06;
            case 16: return 1.04;
            case 17: return 1.00;
            case 34: return 1.17;
            case 35: return 1.17;
            case 53: return 1.36;
            // Other atomic numbers from 1 to 127 get 1.20; numbers outside that range get the
            // carbon value 0.77.
            default: return atno >= 128 || atno <= 0 ? 0.77 : 1.20;
        }
    }

    /**
     * Sets aromatic ring bonds to type 4: an SSSR ring (or one fused to rings already found
     * aromatic) whose atoms each give a pi electron through a double bond, or two through a lone
     * pair (N, O, S, Se, P or a carbanion), with 4n+2 electrons in all.
     */
    public void aromatize() {
        int[][] rings = getSSSR();
        Store s = st();
        boolean[] arom = new boolean[s.bonds.size()];
        boolean[] done = new boolean[rings.length];
        boolean changed = true;
        // Repeats until no ring changes. A ring whose exocyclic pi bond lies in a ring found
        // aromatic later can only pass on a later round.
        while (changed) {
            changed = false;
            for (int r = 0; r < rings.length; r++) {
                if (done[r]) {
                    continue;
                }
                int[] ring = rings[r];
                int n = ring.length;
                int[] rb = new int[n];
                boolean allArom = true;
                for (int k = 0; k < n; k++) {
                    MolBond b = s.atoms.get(ring[k]).getBondTo(s.atoms.get(ring[(k + 1) % n]));
                    rb[k] = indexOf(b);
                    allArom &= b.getType() == MolBond.AROMATIC || arom[rb[k]];
                }
                // -1 % 4 is -1 in Java, so a rejected ring never passes. Benzene gives 6. Pyrrole
                // gives 4 from its double bonds plus 2 from N, also 6.
                boolean ok = allArom || piElectrons(ring, rb, arom) % 4 == 2;
                if (ok) {
                    for (int k : rb) {
                        arom[k] = true;
                    }
                    done[r] = true;
                    changed = true;
                }
            }
        }
        for (int k = 0; k < arom.length; k++) {
            MolBond b = s.bonds.get(k);
            // Only single and double bonds become aromatic; other types in the ring are kept.
            if (arom[k] && (b.getType() == 1 || b.getType() == MolBond.DOUBLE)) {
                b.setFlags(MolBond.AROMATIC, MolBond.TYPE_MASK);
            }
        }
    }

    /** Pi electrons of the ring, or -1 when an atom cannot take part. */
    private int piElectrons(int[] ring, int[] rb, boolean[] arom) {
        Store s = st();
        int n = ring.length;
        int e = 0;
        for (int k = 0; k < n; k++) {
            MolAtom a = s.atoms.get(ring[k]);
            // rb[k] joins ring[k] to ring[k+1], so the incoming bond is rb[k-1].
            MolBond in = s.bonds.get(rb[(k + n - 1) % n]);
            MolBond out = s.bonds.get(rb[k]);
            if (isPi(in) || isPi(out)) {
                e++;
                continue;
            }
            int exo = 0;
            boolean exoArom = false;
            for (MolBond b : a.bonds) {
                if (b != in && b != out && isPi(b)) {
                    exo++;
                    int bi = indexOf(b);
                    exoArom |= bi >= 0 && arom[bi];
                }
            }
            int atno = a.getAtno();
            if (exoArom) {
                e++;
            } else if (exo > 0) {
                return -1;
            } else if ((atno == 7 || atno == 8 || atno == 15 || atno == 16 || atno == 34)
                    && a.getCharge() <= 0 && a.getBondCount() <= 3) {
                e += 2;
            } else if (atno == 6 && a.getCharge() == -1) {
                e += 2;
            } else if ((atno == 6 && a.getCharge() == 1) || atno == 5) {
                // empty p orbital
            } else {
                return -1;
            }
        }
        return e;
    }

    private static boolean isPi(MolBond b) {
        int t = b.getType();
        return t == MolBond.DOUBLE || t == MolBond.AROMATIC || t == 7;
    }

    // ---------------------------------------------------------------- stereo

    /**
     * The tetrahedral parity of atom i with its ligands ranked by atom index in this graph (a
     * ligand outside the graph after those inside, an implicit H or lone pair last). See
     * {@link #getLocalParity(int)} for the values and how they are read.
     */
    public int getParity(int i) {
        return parity(i, true, new int[1][]);
    }

    /**
     * The tetrahedral parity of atom i with its ligands ranked in the atom's bond-list order (an
     * implicit H or lone pair last): {@link StereoConstants#PARITY_ODD} when ligands 1, 2, 3 run
     * clockwise seen with the last one pointing away, {@link StereoConstants#PARITY_EVEN} when they
     * run counter-clockwise, {@link StereoConstants#PARITY_EITHER} for a wavy bond at the atom or a
     * wedged drawing that fixes no side, and 0 when the atom is no stereo centre (not 3 or 4
     * ligands, a carbon with a multiple bond, two equivalent ligands) or has no stereo mark. In 2D
     * the parity comes from the coordinates and the wedges the atom owns (bonds starting at it);
     * in 3D from the coordinates alone; without coordinates (dim 0 or 1) it is the stored value,
     * the low 3 bits of the atom's flags, which are taken to be a local parity.
     */
    public int getLocalParity(int i) {
        return parity(i, false, new int[1][]);
    }

    /** Same as setParity(p, true). */
    public boolean setParity(int[] p) {
        return setParity(p, true);
    }

    /**
     * Gives atom i the parity p[i] (0, 1, 2 or 3; other values and entries past the atom count are
     * ignored). With global the values are in the frame of {@link #getParity(int)}, otherwise in that
     * of {@link #getLocalParity(int)}. In 2D the wedges the atom owns are flipped, or replaced by
     * one new wedge (a wavy bond for 3) on a single bond from the atom, preferring bonds to atoms
     * that need no parity, then bonds outside rings, then lower bond indices; for 0 the atom's
     * wedges are removed if it shows a parity. Without coordinates the values are stored in the
     * atoms' flags. In 3D nothing is changed.
     *
     * @return false when some atom did not get its parity (only part was applied)
     */
    public boolean setParity(int[] p, boolean global) {
        int n = Math.min(p.length, getAtomCount());
        int dim = getDim();
        int[][] inv = new int[1][];
        boolean ok = true;
        for (int i = 0; i < n; i++) {
            int want = p[i];
            if (want < 0 || want > StereoConstants.PARITY_EITHER) {
                continue;
            }
            MolAtom a = getAtom(i);
            if (dim < 2) {
                // Without coordinates the stored bits are in the local frame, so global values are
                // converted before storing.
                a.setFlags(global ? reframe(a, want) : want, StereoConstants.PARITY_MASK);
                continue;
            }
            if (!global) {
                want = reframe(a, want);
            }
            // inv is shared across atoms: the graph invariants depend only on topology, which
            // re-wedging does not change.
            if (parity(i, true, inv) != want) {
                // The short circuit skips rewedge in 3D, where a mismatch simply counts as
                // failure.
                ok &= dim == 2 && rewedge(i, want, p, inv);
            }
        }
        return ok;
    }

    /**
     * The cis/trans state of double bond b relative to a1 (a ligand of one end) and a4 (a ligand
     * of the other), in either order: {@link StereoConstants#TRANS}, {@link StereoConstants#CIS},
     * 192 for either (a stored 192, a wavy bond next to b, or a near-linear drawing), 0 for none
     * (not a double bond, null or unrelated references). Read from the coordinates in 2D and 3D,
     * from the stored bits without coordinates. Same as getStereo2(b, a1, a4, false).
     */
    public int getStereo2(MolBond b, MolAtom a1, MolAtom a4) {
        return getStereo2(b, a1, a4, false);
    }

    /**
     * As {@link #getStereo2(MolBond, MolAtom, MolAtom)}; with grcheck a bond with an end carrying
     * two topologically equivalent ligands gives 0.
     */
    public int getStereo2(MolBond b, MolAtom a1, MolAtom a4, boolean grcheck) {
        if (b.getType() != MolBond.DOUBLE || a1 == null || a4 == null) {
            return 0;
        }
        MolAtom[] r = b.resolveRefs(a1, a4);
        if (r == null) {
            return 0;
        }
        MolAtom e1 = b.getAtom1();
        MolAtom e2 = b.getAtom2();
        int[][] inv = new int[1][];
        if (grcheck && (equivalentPair(e1, e2, inv) || equivalentPair(e2, e1, inv))) {
            return 0;
        }
        int dim = getDim();
        if (dim < 2) {
            // Without coordinates the stored bits are re-expressed for the given references.
            return b.transformCT(a1, a4, b.getFlags()) & StereoConstants.CTUMASK;
        }
        int both = StereoConstants.CIS | StereoConstants.TRANS;
        if ((b.getFlags() & both) == both || hasWavyBond(e1, b) || hasWavyBond(e2, b)) {
            return both;
        }
        return MolBond.ctFromPoints(r[0], e1, e2, r[1], dim == 3);
    }

    /**
     * Whether the double bond between atoms i1 and i2 can carry cis/trans: each end has one or two
     * other ligands and no other double or triple bond, and the bond lies in no ring of fewer than
     * 8 atoms. Same as canBeCT(i1, i2, false).
     */
    public boolean canBeCT(int i1, int i2) {
        return canBeCT(i1, i2, false);
    }

    /**
     * As {@link #canBeCT(int, int)}; with grcheck an end carrying two topologically equivalent
     * ligands (or an explicit and an implicit H) also gives false.
     */
    public boolean canBeCT(int i1, int i2, boolean grcheck) {
        MolAtom e1 = getAtom(i1);
        MolAtom e2 = getAtom(i2);
        MolBond b = e1.getBondTo(e2);
        if (b == null || b.getType() != MolBond.DOUBLE || !ctEnd(e1, b) || !ctEnd(e2, b)) {
            return false;
        }
        // The relevant rings (CSSR) are used, so any small ring holding the bond forbids
        // cis/trans, not only the one in the SSSR.
        for (int[] ring : rings()[1]) {
            int m = ring.length;
            if (m >= 8) {
                continue;
            }
            for (int k = 0; k < m; k++) {
                int u = ring[k];
                int v = ring[(k + 1) % m];
                if ((u == i1 && v == i2) || (u == i2 && v == i1)) {
                    return false;
                }
            }
        }
        int[][] inv = new int[1][];
        // The short circuit computes graph invariants only when grcheck is set.
        return !grcheck || (!equivalentPair(e1, e2, inv) && !equivalentPair(e2, e1, inv));
    }

    /** One or two ligands besides the bond partner, and no other multiple bond. */
    private static boolean ctEnd(MolAtom e, MolBond b) {
        int n = e.getBondCount();
        if (n < 2 || n > 3) {
            return false;
        }
        for (int k = 0; k < n; k++) {
            MolBond o = e.getBond(k);
            int t = o.getType();
            if (o != b && (t == MolBond.DOUBLE || t == MolBond.TRIPLE)) {
                return false;
            }
        }
        return true;
    }

    /** A wavy bond (wedge bits 48) at atom e other than b. */
    private static boolean hasWavyBond(MolAtom e, MolBond b) {
        for (int k = 0, n = e.getBondCount(); k < n; k++) {
            MolBond o = e.getBond(k);
            if (o != b && (o.getFlags() & StereoConstants.WAVY) == StereoConstants.WAVY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the ligands of e other than skip include two equivalent ones, or an explicit H
     * besides an implicit one.
     */
    private boolean equivalentPair(MolAtom e, MolAtom skip, int[][] inv) {
        int n = e.getBondCount();
        for (int k = 0; k < n; k++) {
            MolAtom x = e.getLigand(k);
            if (x == skip) {
                continue;
            }
            if (isPlainH(x) && e.getImplicitHcount() > 0) {
                return true;
            }
            for (int m = k + 1; m < n; m++) {
                MolAtom y = e.getLigand(m);
                if (y != skip && equivalent(e, k, m, inv)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isPlainH(MolAtom x) {
        return x.getAtno() == 1 && x.getBondCount() == 1 && x.getCharge() == 0;
    }

    /**
     * Whether ligands k and m of atom e are topologically equivalent: two terminal atoms of the
     * same kind on the same bond type, or atoms of equal graph invariant (computed once into
     * inv[0] when first needed).
     */
    private boolean equivalent(MolAtom e, int k, int m, int[][] inv) {
        MolAtom x = e.getLigand(k);
        MolAtom y = e.getLigand(m);
        if (x.getAtno() != y.getAtno() || x.getCharge() != y.getCharge()
                || x.getBondCount() != y.getBondCount()
                || e.getBond(k).getType() != e.getBond(m).getType()) {
            return false;
        }
        // Two terminal ligands of the same kind on the same bond type are equivalent without
        // computing invariants.
        if (x.getBondCount() == 1) {
            return true;
        }
        int ix = indexOf(x);
        int iy = indexOf(y);
        // A ligand outside this graph is never equivalent.
        if (ix < 0 || iy < 0) {
            return false;
        }
        if (inv[0] == null) {
            inv[0] = new int[getAtomCount()];
            getGrinv(inv[0], 0);
        }
        return inv[0][ix] == inv[0][iy];
    }

    /**
     * The parity of atom i (see getLocalParity), in the index frame when global is set.
     * inv[0] caches the graph invariants.
     */
    private int parity(int i, boolean global, int[][] inv) {
        MolAtom a = getAtom(i);
        int dim = getDim();
        if (dim < 2) {
            int p = a.getFlags() & StereoConstants.PARITY_MASK;
            return global ? reframe(a, p) : p;
        }
        int n = a.getBondCount();
        int h = a.getImplicitHcount();
        if (n < 3 || n > 4 || n + h > 4) {
            return 0;
        }
        int wedges = 0;
        for (int k = 0; k < n; k++) {
            MolBond b = a.getBond(k);
            int t = b.getType();
            // A triple bond, or any non-single bond at carbon, rules the atom out as a stereo
            // centre.
            if (t == MolBond.TRIPLE || (a.getAtno() == 6 && t != 1)) {
                return 0;
            }
            // A wedge belongs to the atom at which the bond starts (atom 1); a wedge pointing into
            // this atom is ignored.
            int w = b.getAtom1() == a ? b.getFlags() & StereoConstants.WAVY : 0;
            if (dim == 2 && w == StereoConstants.WAVY) {
                return equivalentPair(a, null, inv) ? 0 : StereoConstants.PARITY_EITHER;
            }
            if (w != 0) {
                wedges++;
            }
        }
        // In 2D an atom without its own wedge has no stereo. In 3D the coordinates alone decide.
        if ((dim == 2 && wedges == 0) || equivalentPair(a, null, inv)) {
            return 0;
        }
        // ligand points relative to the atom, unit length in 3D; in 2D unit length in the plane
        // and one unit up or down for a wedge
        int[] order = global ? indexOrder(a) : identity(n);
        // All points start at the origin. With three ligands p[3] stays there, at the centre
        // atom's own position. A ligand at zero distance also stays at the origin.
        double[][] p = new double[4][3];
        for (int r = 0; r < n; r++) {
            int k = order[r];
            MolBond b = a.getBond(k);
            MolAtom l = a.getLigand(k);
            double dx = l.getX() - a.getX();
            double dy = l.getY() - a.getY();
            double dz = dim == 3 ? l.getZ() - a.getZ() : 0;
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (len > 0) {
                p[r][0] = dx / len;
                p[r][1] = dy / len;
                p[r][2] = dz / len;
            }
            if (dim == 2 && b.getAtom1() == a) {
                int w = b.getFlags() & StereoConstants.WAVY;
                p[r][2] = w == StereoConstants.UP ? 1 : w == StereoConstants.DOWN ? -1 : 0;
            }
        }
        // with three ligands the fourth point is the atom itself
        double[] u = sub(p[1], p[0]);
        double[] v = sub(p[2], p[0]);
        double[] w = sub(p[3], p[0]);
        // det is (p1 - p0) . ((p2 - p0) x (p3 - p0)), whose sign is the handedness of the four
        // points. For p0 = (1,0,0), p1 = (0,1,0), p2 = (0,0,1), p3 = (0,0,0), det is -1, giving
        // PARITY_EVEN.
        double det = u[0] * (v[1] * w[2] - v[2] * w[1]) - u[1] * (v[0] * w[2] - v[2] * w[0])
                + u[2] * (v[0] * w[1] - v[1] * w[0]);
        // Near-flat arrangements, such as a 2D centre whose wedges fix no side, give PARITY_EITHER
        // rather than a guessed side.
        if (Math.abs(det) < 1e-3) {
            return StereoConstants.PARITY_EITHER;
        }
        return det < 0 ? StereoConstants.PARITY_EVEN : StereoConstants.PARITY_ODD;
    }

    private static double[] sub(double[] x, double[] y) {
        return new double[] {x[0] - y[0], x[1] - y[1], x[2] - y[2]};
    }

    private static int[] identity(int n) {
        int[] r = new int[n];
        for (int k = 0; k < n; k++) {
            r[k] = k;
        }
        return r;
    }

    /** The atom's ligand positions sorted by index in this graph, ligands outside it last. */
    private int[] indexOrder(MolAtom a) {
        int n = a.getBondCount();
        Integer[] o = new Integer[n];
        long[] key = new long[n];
        for (int k = 0; k < n; k++) {
            o[k] = k;
            int j = indexOf(a.getLigand(k));
            // Ligands outside the graph sort after every index and keep their bond-list order. The
            // sum is done in long so it cannot overflow.
            key[k] = j >= 0 ? j : Integer.MAX_VALUE + (long) k;
        }
        Arrays.sort(o, (x, y) -> Long.compare(key[x], key[y]));
        int[] r = new int[n];
        for (int k = 0; k < n; k++) {
            r[k] = o[k];
        }
        return r;
    }

    /**
     * Converts a parity between the local and the index frame of atom a (the conversion is its
     * own inverse): 1 and 2 swap when the two ligand orders differ by an odd permutation.
     */
    private int reframe(MolAtom a, int p) {
        if (p != StereoConstants.PARITY_ODD && p != StereoConstants.PARITY_EVEN) {
            return p;
        }
        int[] o = indexOrder(a);
        int swaps = 0;
        for (int x = 0; x < o.length; x++) {
            for (int y = x + 1; y < o.length; y++) {
                if (o[x] > o[y]) {
                    swaps++;
                }
            }
        }
        // Counts the inversions of the index order. Order [1, 0, 2] has one, so 1 becomes 2 and 2
        // becomes 1. An implicit H or lone pair is last in both frames and takes no part.
        return (swaps & 1) == 0 ? p : p ^ StereoConstants.PARITY_EITHER;
    }

    /**
     * Re-wedges atom i (2D) to get parity want (index frame): flips its own wedges when that is
     * enough, otherwise replaces them with one new wedge (see setParity).
     */
    private boolean rewedge(int i, int want, int[] p, int[][] inv) {
        MolAtom a = getAtom(i);
        List<MolBond> own = new ArrayList<>();
        for (int k = 0; k < a.getBondCount(); k++) {
            MolBond b = a.getBond(k);
            if (b.getAtom1() == a && (b.getFlags() & StereoConstants.WAVY) != 0) {
                own.add(b);
            }
        }
        int cur = parity(i, true, inv);
        // Flipping all owned wedges is tried only between the two definite parities. The parity is
        // checked afterwards, and if it still differs the wedges are replaced.
        if (want != StereoConstants.PARITY_EITHER && want != 0
                && (cur == StereoConstants.PARITY_ODD || cur == StereoConstants.PARITY_EVEN)) {
            for (MolBond b : own) {
                b.setFlags(b.getFlags() ^ StereoConstants.WAVY, StereoConstants.WAVY);
            }
            if (parity(i, true, inv) == want) {
                return true;
            }
        }
        // Owned wedges are cleared before a single new wedge is tried. For a wanted 0 this
        // clearing alone should give 0 in 2D.
        for (MolBond b : own) {
            b.setFlags(0, StereoConstants.WAVY);
        }
        if (want == 0) {
            return parity(i, true, inv) == 0;
        }
        for (MolBond b : wedgeCandidates(a, p)) {
            MolAtom a1 = b.getAtom1();
            if (a1 != a) {
                // The bond is turned so that it starts at a, which makes the new wedge a's own. It
                // is turned back if no wedge value gives the parity.
                b.swap();
            }
            int[] tries = want == StereoConstants.PARITY_EITHER ? new int[] {StereoConstants.WAVY}
                    : new int[] {StereoConstants.UP, StereoConstants.DOWN};
            for (int w : tries) {
                b.setFlags(w, StereoConstants.WAVY);
                if (parity(i, true, inv) == want) {
                    return true;
                }
            }
            b.setFlags(0, StereoConstants.WAVY);
            if (a1 != a) {
                b.swap();
            }
        }
        return false;
    }

    /**
     * The single bonds of this graph at atom a that no other atom has wedged, best first: to an
     * atom that needs no parity and outside rings, to such an atom in a ring, then the rest; lower
     * bond index first within each group.
     */
    private List<MolBond> wedgeCandidates(MolAtom a, int[] p) {
        BitSet ringBonds = new BitSet();
        for (int[] ring : rings()[0]) {
            for (int k = 0; k < ring.length; k++) {
                MolBond b = getAtom(ring[k]).getBondTo(getAtom(ring[(k + 1) % ring.length]));
                if (b != null && indexOf(b) >= 0) {
                    ringBonds.set(indexOf(b));
                }
            }
        }
        List<MolBond> c = new ArrayList<>();
        List<Integer> rank = new ArrayList<>();
        for (int k = 0; k < a.getBondCount(); k++) {
            MolBond b = a.getBond(k);
            int bi = indexOf(b);
            if (bi < 0 || b.getType() != 1
                    || (b.getAtom1() != a && (b.getFlags() & StereoConstants.WAVY) != 0)) {
                continue;
            }
            int j = indexOf(b.getOtherAtom(a));
            boolean centre = j >= 0 && j < p.length && p[j] >= StereoConstants.PARITY_ODD
                    && p[j] <= StereoConstants.PARITY_EITHER;
            int tier = centre ? 2 : ringBonds.get(bi) ? 1 : 0;
            // Rank = tier * bond count + bond index, kept ascending by insertion. With 10 bonds,
            // non-ring bond 7 ranks 7 and ring bond 3 ranks 13, so bond 7 is tried first.
            int r = tier * getBondCount() + bi;
            int pos = 0;
            while (pos < rank.size() && rank.get(pos) < r) {
                pos++;
            }
            c.add(pos, b);
            rank.add(pos, r);
        }
        return c;
    }

    /**
     * A 2D clean of the whole graph that keeps its stereo (Clean2D option 'W'): the parities
     * ({@link #getParity(int)}) and the cis/trans states of the double bonds are read, the graph is
     * cleaned by Clean2D with its default options, and the parities are given back by
     * {@link #setParity(int[])}.
     *
     * @return true when the clean succeeded and every parity and every definite cis/trans state
     *         is as before
     */
    public boolean stereoClean() {
        int n = getAtomCount();
        int[] par = new int[n];
        for (int i = 0; i < n; i++) {
            // Parities and cis/trans states are read before the clean, since they depend on the
            // coordinates it changes.
            par[i] = getParity(i);
        }
        MolBond[] bonds = getBondArray();
        int[] ct = new int[bonds.length];
        for (int k = 0; k < bonds.length; k++) {
            ct[k] = getStereo2(bonds[k], bonds[k].getCTAtom1(), bonds[k].getCTAtom4());
        }
        // A return value of 0 from Clean2D is taken as success.
        boolean ok = new Clean2D().clean(this, "") == 0;
        // &= evaluates both sides, so the parities are restored even when the clean reported
        // failure.
        ok &= setParity(par);
        for (int k = 0; k < bonds.length; k++) {
            MolBond b = bonds[k];
            // Only definite states are checked, and only for bonds still in the graph after the
            // clean.
            if ((ct[k] == StereoConstants.CIS || ct[k] == StereoConstants.TRANS) && indexOf(b) >= 0) {
                ok &= getStereo2(b, b.getCTAtom1(), b.getCTAtom4()) == ct[k];
            }
        }
        return ok;
    }
}
