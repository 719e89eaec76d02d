package beldetia.marvin.modules;

import beldetia.core.util.BondTable;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Substructure search: enumerates every embedding of a query graph in a target graph by
 * backtracking (in the manner of VF2). An embedding maps query atoms one to one onto target atoms
 * so that matching atoms agree and every query bond lands on a matching target bond; the target may
 * hold further bonds between the mapped atoms (subgraph, not induced subgraph).
 * <p>
 * Atoms match when their atomic numbers, charges and hybridization states are equal, each test
 * skipped when its ignore flag is set; a hybridization state of 0 (not known) matches any. Bonds
 * match when their types are equal (an aromatic bond matches only an aromatic bond), unless bond
 * types are ignored.
 */
public class SubstructureSearch {
    private Molecule query;
    private Molecule target;
    private boolean ignoreAtomType;
    private boolean ignoreBondType;
    private boolean ignoreCharge;
    private boolean ignoreHybridization;

    // search state, built by findFirst
    private int[][] qCtab;
    private int[][] tCtab;
    private BondTable qBonds;
    private BondTable tBonds;
    private int[] order;      // query atoms in search order
    private int[] anchor;     // per depth: a query atom mapped earlier and bonded to order[depth], or -1
    private int[][] cands;    // per depth: target atoms still to try
    private int[] pos;        // per depth: next candidate position
    private int[] map;        // query atom -> target atom, -1 if unmapped
    private boolean[] used;   // target atom already mapped
    private boolean positioned;

    public SubstructureSearch() {
    }

    /** Sets the query and resets the search. */
    public void setQuery(Molecule q) {
        query = q;
        positioned = false;
    }

    /** Sets the target and resets the search; the target is kept across setQuery calls. */
    public void setTarget(Molecule t) {
        target = t;
        positioned = false;
    }

    public void setIgnoreAtomType(boolean b) {
        ignoreAtomType = b;
        positioned = false;
    }

    public void setIgnoreBondType(boolean b) {
        ignoreBondType = b;
        positioned = false;
    }

    public void setIgnoreCharge(boolean b) {
        ignoreCharge = b;
        positioned = false;
    }

    public void setIgnoreHybridization(boolean b) {
        ignoreHybridization = b;
        positioned = false;
    }

    /**
     * Searches from the start.
     * @return true if the query has an embedding in the target; the search then stands on it
     */
    public boolean findFirst() {
        positioned = false;
        if (query == null || target == null) {
            throw new IllegalStateException("query and target must be set before the search");
        }
        int qn = query.getAtomCount();
        // An empty query yields no embedding rather than one empty embedding. A query with more
        // atoms than the target cannot map one to one, so the search is skipped.
        if (qn == 0 || qn > target.getAtomCount()) {
            return false;
        }
        qCtab = query.getCtab();
        tCtab = target.getCtab();
        qBonds = query.getBondTable();
        tBonds = target.getBondTable();
        prepareOrder(qn);
        map = new int[qn];
        java.util.Arrays.fill(map, -1);
        used = new boolean[target.getAtomCount()];
        cands = new int[qn][];
        pos = new int[qn];
        // order[0] always has anchor -1, so depth 0 starts with every target atom as a candidate.
        enter(0);
        return positioned = search(0);
    }

    /**
     * Moves to the next embedding.
     * @return false when no embedding is left (or findFirst found none)
     */
    public boolean findNext() {
        if (!positioned) {
            return false;
        }
        int last = order.length - 1;
        // Frees the last target atom before resuming. pos[last] already points past it, so the
        // search goes on with the next candidate.
        unmap(order[last]);
        return positioned = search(last);
    }

    /**
     * @return the current embedding: element i is the target atom index of query atom i, or -1
     *         where no embedding stands; its length is the query atom count
     */
    public int[] getResult() {
        // Returns a fresh array, so callers may change it without touching the search state.
        int[] r = new int[query == null ? 0 : query.getAtomCount()];
        java.util.Arrays.fill(r, -1);
        if (positioned) {
            System.arraycopy(map, 0, r, 0, r.length);
        }
        return r;
    }

    /**
     * Orders the query atoms breadth first within each component, so that every atom but a
     * component's first is bonded to an atom placed before it; the first atom of a component is
     * the one with the most bonds.
     */
    private void prepareOrder(int qn) {
        order = new int[qn];
        anchor = new int[qn];
        boolean[] seen = new boolean[qn];
        int n = 0;
        while (n < qn) {
            int start = -1;
            for (int i = 0; i < qn; i++) {
                // Strict > keeps the lowest index among atoms with equally many bonds.
                if (!seen[i] && (start < 0 || qCtab[i].length > qCtab[start].length)) {
                    start = i;
                }
            }
            seen[start] = true;
            anchor[n] = -1;
            order[n++] = start;
            // The tail of order serves as the breadth-first queue. head starts at the component's
            // first atom and runs until no new atom is appended.
            for (int head = n - 1; head < n; head++) {
                int a = order[head];
                for (int nb : qCtab[a]) {
                    if (!seen[nb]) {
                        seen[nb] = true;
                        anchor[n] = a;
                        order[n++] = nb;
                    }
                }
            }
        }
    }

    /** Sets up the candidates of a depth: the neighbours of the anchor's image, or every target atom. */
    private void enter(int depth) {
        int a = anchor[depth];
        if (a >= 0) {
            // A bonded atom's image must be a neighbour of its anchor's image. This array is the
            // target's own ctab row and is only read.
            cands[depth] = tCtab[map[a]];
        } else {
            int tn = target.getAtomCount();
            int[] all = new int[tn];
            for (int i = 0; i < tn; i++) {
                all[i] = i;
            }
            cands[depth] = all;
        }
        pos[depth] = 0;
    }

    /** Backtracking from the given depth, whose candidates are already set up. */
    private boolean search(int depth) {
        int qn = order.length;
        while (depth >= 0) {
            int qa = order[depth];
            boolean placed = false;
            int[] c = cands[depth];
            while (pos[depth] < c.length) {
                // pos moves past the candidate before the test. A resumed or backtracked depth
                // therefore never retries the same atom.
                int t = c[pos[depth]++];
                if (feasible(qa, t)) {
                    map[qa] = t;
                    used[t] = true;
                    placed = true;
                    break;
                }
            }
            // Backtrack: the previous depth keeps its pos, so unmapping its atom lets it try its
            // next candidate.
            if (!placed) {
                depth--;
                if (depth >= 0) {
                    unmap(order[depth]);
                }
                continue;
            }
            if (depth == qn - 1) {
                return true;
            }
            // Candidates are rebuilt each time a depth is entered, because the anchor's image may
            // have changed since the last visit.
            enter(++depth);
        }
        return false;
    }

    private void unmap(int qa) {
        used[map[qa]] = false;
        map[qa] = -1;
    }

    private boolean feasible(int qa, int t) {
        // Each query bond needs its own target bond, so a target atom with fewer neighbours can
        // never host the query atom.
        if (used[t] || tCtab[t].length < qCtab[qa].length || !atomsMatch(query.getAtom(qa), target.getAtom(t))) {
            return false;
        }
        // Only bonds to neighbours that are already mapped can be checked now. The others are
        // checked when those neighbours get placed.
        for (int qn : qCtab[qa]) {
            int tn = map[qn];
            if (tn < 0) {
                continue;
            }
            int tb = tBonds.getBondIndex(t, tn);
            if (tb < 0) {
                return false;
            }
            if (!ignoreBondType) {
                MolBond qBond = query.getBond(qBonds.getBondIndex(qa, qn));
                if (qBond.getType() != target.getBond(tb).getType()) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean atomsMatch(MolAtom q, MolAtom t) {
        if (!ignoreAtomType && q.getAtno() != t.getAtno()) {
            return false;
        }
        if (!ignoreCharge && q.getCharge() != t.getCharge()) {
            return false;
        }
        if (!ignoreHybridization) {
            int hq = q.getHybridizationState();
            int ht = t.getHybridizationState();
            // 0 means the state is not known, so it matches any state on either side.
            if (hq != 0 && ht != 0 && hq != ht) {
                return false;
            }
        }
        return true;
    }
}
