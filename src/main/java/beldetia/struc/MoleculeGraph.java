package beldetia.struc;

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
            if (version == 0) {
                version = VERSIONS.incrementAndGet();
            }
            return version;
        }

        void changed() {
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
        Store s = st();
        s.atoms.add(a);
        if (s.atomIdx != null) {
            s.atomIdx.put(a, s.atoms.size() - 1);
        }
        if (s.owner != null) {
            a.parent = s.owner;
        }
        s.changed();
    }

    /** Appends the bond and registers it with both atoms unless they already list it. */
    public void add(MolBond b) {
        Store s = st();
        s.bonds.add(b);
        if (s.bondIdx != null) {
            s.bondIdx.put(b, s.bonds.size() - 1);
        }
        if (!b.getAtom1().hasBond(b)) {
            b.getAtom1().bonds.add(b);
        }
        if (b.getAtom2() != b.getAtom1() && !b.getAtom2().hasBond(b)) {
            b.getAtom2().bonds.add(b);
        }
        s.changed();
    }

    /** Appends an atom of another graph without taking it over. */
    void addShared(MolAtom a) {
        Store s = st();
        s.atoms.add(a);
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
        if (owned && (cleanupFlags & 2) != 0) {
            for (int k = 0; k < a.getBondCount(); k++) {
                MolAtom n = a.getLigand(k);
                for (int m = 0; m < n.getBondCount(); m++) {
                    MolBond d = n.getBond(m);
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
        for (MolBond b : new ArrayList<>(a.bonds)) {
            if (indexOf(b) >= 0) {
                removeBond(b);
            }
        }
        s.atoms.remove(i);
        s.atomIdx = null;
        if (owned) {
            a.parent = null;
        }
        s.changed();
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
        s.bondIdx = null;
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
            IdentityHashMap<MolAtom, Integer> m = new IdentityHashMap<>(s.atoms.size() * 2 + 4);
            for (int i = 0; i < s.atoms.size(); i++) {
                m.put(s.atoms.get(i), i);
            }
            s.atomIdx = m;
        }
        Integer i = s.atomIdx.get(a);
        return i == null ? -1 : i;
    }

    /** The index of the bond (by identity), or -1. */
    public int indexOf(MolBond b) {
        Store s = st();
        if (s.bondIdx == null) {
            IdentityHashMap<MolBond, Integer> m = new IdentityHashMap<>(s.bonds.size() * 2 + 4);
            for (int i = 0; i < s.bonds.size(); i++) {
                m.put(s.bonds.get(i), i);
            }
            s.bondIdx = m;
        }
        Integer i = s.bondIdx.get(b);
        return i == null ? -1 : i;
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
                int[] tmp = new int[a.bonds.size()];
                int k = 0;
                for (MolBond b : a.bonds) {
                    if (indexOf(b) >= 0) {
                        int j = indexOf(b.getOtherAtom(a));
                        if (j >= 0) {
                            tmp[k++] = j;
                        }
                    }
                }
                ct[i] = k == tmp.length ? tmp : Arrays.copyOf(tmp, k);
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
        int max = -1;
        for (int c : componentIds()) {
            max = Math.max(max, c);
        }
        return max + 1;
    }

    /**
     * The connected components as new graphs of class cls (the array's runtime type is cls[])
     * sharing this graph's atoms and bonds; the atoms keep their parent. Only type 1 (basic
     * fragments, connected by bonds) exists.
     */
    public MoleculeGraph[] findFrags(Class<? extends MoleculeGraph> cls, int type) {
        if (type != 1) {
            throw new IllegalArgumentException("unknown fragment type " + type);
        }
        int[] comp = componentIds();
        int nc = componentCount();
        MoleculeGraph[] res = (MoleculeGraph[]) Array.newInstance(cls, nc);
        for (int c = 0; c < nc; c++) {
            res[c] = newGraph(cls);
            res[c].setDim(getDim());
        }
        Store s = st();
        for (int i = 0; i < comp.length; i++) {
            res[comp[i]].addShared(s.atoms.get(i));
        }
        for (MolBond b : s.bonds) {
            int i = indexOf(b.getAtom1());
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
                    nk[k] = ((long) cls[j] << 8) | (b == null ? 0 : b.getType());
                }
                Arrays.sort(nk);
                long[] key = new long[nk.length + 1];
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
        System.arraycopy(cls, 0, inv, 0, n);
    }

    private static int[] rank(long[][] keys) {
        Integer[] order = new Integer[keys.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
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

    private static int distinct(int[] cls) {
        int max = -1;
        for (int c : cls) {
            max = Math.max(max, c);
        }
        return max + 1;
    }

    // ---------------------------------------------------------------- rings

    /** The smallest set of smallest rings, each as atom indices in cyclic order. */
    public int[][] getSSSR() {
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
        if (ne == 0) {
            return new int[][][] {new int[0][], new int[0][]};
        }
        int coreAtoms = 0;
        for (boolean c : core) {
            if (c) {
                coreAtoms++;
            }
        }
        int nu = ne - coreAtoms + coreComponents(adj, core);
        // BFS from every ring atom r over the ring atoms with lower indices, keeping all
        // shortest-path predecessors (the first one is the BFS tree parent). A cycle is built only
        // from its highest atom, whose two arcs to the opposite edge or atom are shortest paths.
        int[][] dist = new int[n][];
        int[][][] preds = new int[n][][];
        int maxd = 0;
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
            maxd = Math.max(maxd, d[order[tail - 1]]);
        }
        boolean[] mark = new boolean[n];
        Map<Integer, BitSet> basis = new HashMap<>();
        List<int[]> sssr = new ArrayList<>();
        List<int[]> cssr = new ArrayList<>();
        for (int len = 3; len <= 2 * maxd + 1 && sssr.size() < nu; len++) {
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
                Map<Integer, List<int[]>> memo = new HashMap<>();
                for (int x = 0; x < r; x++) {
                    if (dr[x] != d) {
                        continue;
                    }
                    if ((len & 1) == 1) {
                        // odd cycles: the edge (x, y) opposite r
                        for (int y : adj[x]) {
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
            Integer[] ord = new Integer[cand.size()];
            for (int i = 0; i < ord.length; i++) {
                ord[i] = i;
            }
            Arrays.sort(ord, (p, q2) -> Arrays.compare(cand.get(p), cand.get(q2)));
            // relevant: independent of the strictly smaller basis rings
            for (int k : ord) {
                if (!reduce(candEdges.get(k), basis).isEmpty()) {
                    cssr.add(cand.get(k));
                }
            }
            for (int k : ord) {
                if (sssr.size() >= nu) {
                    break;
                }
                BitSet red = reduce(candEdges.get(k), basis);
                if (!red.isEmpty()) {
                    basis.put(red.nextSetBit(0), red);
                    sssr.add(cand.get(k));
                }
            }
        }
        return new int[][][] {sssr.toArray(new int[0][]), cssr.toArray(new int[0][])};
    }

    private static long edgeKey(int a, int b) {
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
            for (int p : preds[v]) {
                for (int[] pp : paths(p, r, preds, memo)) {
                    if (res.size() >= PATH_CAP) {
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
        g.flags = flags;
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
            if (a1 == null || a2 == null) {
                continue;
            }
            MolBond c = new MolBond(a1, a2, b.getFlags());
            bmap.put(b, c);
            bonds.add(c);
        }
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

    // ---------------------------------------------------------------- stereo (later issue)

    public int getParity(int i) {
        throw new UnsupportedOperationException("not yet: MoleculeGraph.getParity (stereo)");
    }

    public int getLocalParity(int i) {
        throw new UnsupportedOperationException("not yet: MoleculeGraph.getLocalParity (stereo)");
    }

    public boolean setParity(int[] p) {
        throw new UnsupportedOperationException("not yet: MoleculeGraph.setParity (stereo)");
    }

    public boolean setParity(int[] p, boolean inputIs3D) {
        throw new UnsupportedOperationException("not yet: MoleculeGraph.setParity (stereo)");
    }

    public int getStereo2(MolBond b, MolAtom a1, MolAtom a4) {
        throw new UnsupportedOperationException("not yet: MoleculeGraph.getStereo2 (stereo)");
    }

    public int getStereo2(MolBond b, MolAtom a1, MolAtom a4, boolean grcheck) {
        throw new UnsupportedOperationException("not yet: MoleculeGraph.getStereo2 (stereo)");
    }

    public boolean canBeCT(int i1, int i2) {
        throw new UnsupportedOperationException("not yet: MoleculeGraph.canBeCT (stereo)");
    }

    public boolean canBeCT(int i1, int i2, boolean grcheck) {
        throw new UnsupportedOperationException("not yet: MoleculeGraph.canBeCT (stereo)");
    }

    public boolean stereoClean() {
        throw new UnsupportedOperationException("not yet: MoleculeGraph.stereoClean (stereo)");
    }
}
