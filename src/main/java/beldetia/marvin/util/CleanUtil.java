package beldetia.marvin.util;

import beldetia.core.util.BondTable;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/** Layout steps that follow a 2D clean: placing fragments and components, stereo bond marks. */
public class CleanUtil {
    /** The C-C bond length of the 2D layout; gaps are counted in it. */
    private static final double BOND = 1.54;
    /**
     * Both bits set is the "either" cis/trans state.
     */
    private static final int CT_EITHER = StereoConstants.CIS | StereoConstants.TRANS;
    private static final int SMALL_RING = 8;

    private CleanUtil() {
    }

    /**
     * Lays out the components of a composite molecule so that they do not overlap: the reactants
     * of a reaction from left to right, the agents above the arrow and the products right of it;
     * for an R-group molecule the root (a reaction root laid out as above) and below it one row per
     * R-group holding its members. The components share their atoms with the molecule, which is
     * changed in place. The fragments inside a reaction component are left as they are; those of an
     * R-group molecule's plain root go onto a grid and those of a member into a row.
     *
     * @param g the molecule
     * @param recalcArrow also recompute the reaction arrow from the new layout
     * @return false if g has no components (a plain molecule or graph): nothing was moved
     */
    public static boolean arrangeComponents(MoleculeGraph g, boolean recalcArrow) {
        if (g instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) g;
            Molecule root = rg.getRoot();
            if (root instanceof RxnMolecule) {
                arrangeReaction((RxnMolecule) root, recalcArrow);
            } else {
                // Fragment column count -1 picks a near-square grid.
                arrangeMolecules(root.findFrags(SelectionMolecule.class, 1), 2, -1);
            }
            double[] rbox = box(new MoleculeGraph[] {root});
            // Without root atoms the rows start at the origin. Otherwise they start two bond
            // lengths below the root's lowest atom.
            double left = rbox == null ? 0 : rbox[0];
            double top = rbox == null ? 0 : rbox[2] - 2 * BOND;
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                int mc = rg.getRgroupMemberCount(i);
                List<MoleculeGraph> row = new ArrayList<>();
                for (int j = 0; j < mc; j++) {
                    Molecule member = rg.getRgroupMember(i, j);
                    MoleculeGraph[] frags = member.findFrags(SelectionMolecule.class, 1);
                    // Column count equal to the fragment count puts a member's fragments in one
                    // row.
                    arrangeMolecules(frags, 2, frags.length);
                    row.add(member);
                }
                // placeRow returns the row height when centred is false. The next row starts that
                // far down plus one more gap.
                double h = placeRow(row, left, top, 2 * BOND, false);
                top -= h + 2 * BOND;
            }
            return true;
        }
        if (g instanceof RxnMolecule) {
            arrangeReaction((RxnMolecule) g, recalcArrow);
            return true;
        }
        return false;
    }

    private static void arrangeReaction(RxnMolecule rxn, boolean recalcArrow) {
        List<MoleculeGraph> reactants = new ArrayList<>();
        List<MoleculeGraph> agents = new ArrayList<>();
        List<MoleculeGraph> products = new ArrayList<>();
        for (int i = 0; i < rxn.getReactantCount(); i++) {
            reactants.add(rxn.getReactant(i));
        }
        for (int i = 0; i < rxn.getAgentCount(); i++) {
            agents.add(rxn.getAgent(i));
        }
        for (int i = 0; i < rxn.getProductCount(); i++) {
            products.add(rxn.getProduct(i));
        }
        List<MoleculeGraph> all = new ArrayList<>(reactants);
        all.addAll(agents);
        all.addAll(products);
        double[] b = box(all.toArray(new MoleculeGraph[0]));
        if (b == null) {
            return;
        }
        double gap = 2 * BOND;
        // The arrow's axis is the vertical middle of all components' current common box.
        double axis = (b[2] + b[3]) / 2;
        double x = b[0];
        // reactants centred on the arrow's axis, then the arrow, then the products
        double w = placeRow(reactants, x, axis, gap, true);
        // With no reactant atoms the arrow starts at x with no leading gap.
        double arrowStart = x + (w > 0 ? w + gap : 0);
        double agentsWidth = rowWidth(agents, gap);
        // The arrow is never shorter than three bonds (4.62), even with no agents.
        double arrowLength = Math.max(agentsWidth, 3 * BOND);
        double agentsHeight = 0;
        for (MoleculeGraph m : agents) {
            double[] ab = box(new MoleculeGraph[] {m});
            agentsHeight = ab == null ? agentsHeight : Math.max(agentsHeight, ab[3] - ab[2]);
        }
        // the agents hang from one top line, the tallest standing half a bond above the axis
        placeRow(agents, arrowStart + (arrowLength - agentsWidth) / 2, axis + BOND / 2 + agentsHeight, gap, false);
        placeRow(products, arrowStart + arrowLength + gap, axis, gap, true);
        if (recalcArrow) {
            rxn.recalcReactionArrow();
        }
    }

    /**
     * Places graphs side by side from x = left, each gap apart. With centred true, each is centred
     * vertically on y; otherwise each hangs from y as its top line.
     *
     * @return the row's width if centred, else its height
     */
    private static double placeRow(List<MoleculeGraph> row, double left, double y, double gap, boolean centred) {
        double x = left;
        double height = 0;
        boolean first = true;
        for (MoleculeGraph m : row) {
            double[] b = box(new MoleculeGraph[] {m});
            // Graphs without atoms take no place and add no gap.
            if (b == null) {
                continue;
            }
            if (!first) {
                x += gap;
            }
            first = false;
            // b[3] is the top (max y), so the graph hangs below y.
            double dy = centred ? y - (b[2] + b[3]) / 2 : y - b[3];
            translate(m, x - b[0], dy);
            x += b[1] - b[0];
            height = Math.max(height, b[3] - b[2]);
        }
        // The width has no trailing gap. It is 0 when no graph in the row has atoms.
        return centred ? x - left : height;
    }

    private static double rowWidth(List<MoleculeGraph> row, double gap) {
        double w = 0;
        int n = 0;
        for (MoleculeGraph m : row) {
            double[] b = box(new MoleculeGraph[] {m});
            if (b != null) {
                w += b[1] - b[0];
                n++;
            }
        }
        // E.g. widths 2 and 3 with gap 3.08 give 8.08.
        return n == 0 ? 0 : w + (n - 1) * gap;
    }

    /**
     * Moves the fragments onto a grid, left to right and top to bottom, so that they do not
     * overlap. The fragments share their atoms with a molecule, which is changed in place; only x
     * and y change. The grid starts at the top left corner of the fragments' common bounding box.
     * Fragments linked by a multicenter S-group share one cell and keep their relative places.
     *
     * @param frags the fragments, in grid order
     * @param dist the gap between neighbouring cells, in C-C bond lengths
     * @param col the number of columns; 0 or less picks a near-square grid
     */
    public static void arrangeMolecules(MoleculeGraph[] frags, int dist, int col) {
        // Joining comes first, so each group of linked fragments counts as one cell in the grid
        // size.
        frags = joinMulticenters(frags);
        int n = frags.length;
        double[] all = box(frags);
        if (n < 2 || all == null) {
            return;
        }
        if (col <= 0) {
            // E.g. 5 fragments give 3 columns and 2 rows; the last row is partial.
            col = (int) Math.ceil(Math.sqrt(n));
        }
        // Capped at n so no column stays empty.
        col = Math.min(col, n);
        int rows = (n + col - 1) / col;
        double gap = dist * BOND;
        double[][] boxes = new double[n][];
        double[] widths = new double[col];
        double[] heights = new double[rows];
        for (int i = 0; i < n; i++) {
            boxes[i] = box(new MoleculeGraph[] {frags[i]});
            if (boxes[i] != null) {
                // Every cell of a column shares the widest width and every cell of a row the
                // tallest height, so the cells line up.
                widths[i % col] = Math.max(widths[i % col], boxes[i][1] - boxes[i][0]);
                heights[i / col] = Math.max(heights[i / col], boxes[i][3] - boxes[i][2]);
            }
        }
        double[] cx = new double[col];
        double x = all[0];
        for (int c = 0; c < col; c++) {
            cx[c] = x + widths[c] / 2;
            x += widths[c] + gap;
        }
        // Rows go downward from the top of the common box, since y grows upward.
        double y = all[3];
        for (int r = 0; r < rows; r++) {
            double cy = y - heights[r] / 2;
            for (int c = 0; c < col && r * col + c < n; c++) {
                double[] b = boxes[r * col + c];
                if (b != null) {
                    translate(frags[r * col + c], cx[c] - (b[0] + b[1]) / 2, cy - (b[2] + b[3]) / 2);
                }
            }
            y -= heights[r] + gap;
        }
    }

    /**
     * Joins into one graph the fragments that a multicenter S-group of the atoms' molecule links:
     * the fragment of its central atom (bonded to a metal, say) and those of its members (a ligand
     * ring), so that they move as one and the ligand stays centred on its central atom.
     */
    private static MoleculeGraph[] joinMulticenters(MoleculeGraph[] frags) {
        int n = frags.length;
        int[] cell = new int[n];
        IdentityHashMap<MolAtom, Integer> fragOf = new IdentityHashMap<>();
        Set<MoleculeGraph> mols = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int i = 0; i < n; i++) {
            cell[i] = i;
            // Atoms are keyed by identity, so equal-looking atoms of different fragments stay
            // apart.
            for (int k = frags[i].getAtomCount() - 1; k >= 0; k--) {
                fragOf.put(frags[i].getAtom(k), i);
                // Collecting the parent molecules means each molecule's S-groups are read once.
                mols.add(frags[i].getAtom(k).getParent());
            }
        }
        boolean joined = false;
        for (MoleculeGraph g : mols) {
            for (int s = 0; g instanceof Molecule && s < ((Molecule) g).getSgroupCount(); s++) {
                Sgroup sg = ((Molecule) g).getSgroup(s);
                Integer c = sg instanceof MulticenterSgroup ? fragOf.get(((MulticenterSgroup) sg).getCentralAtom()) : null;
                for (int k = 0; c != null && k < sg.getAtomCount(); k++) {
                    Integer f = fragOf.get(sg.getAtom(k));
                    // A member atom in none of the fragments gives from == cell[c], so nothing is
                    // joined.
                    int from = f == null ? cell[c] : cell[f];
                    // Relabels every fragment of the member's cell, so cells joined earlier move
                    // together with it.
                    for (int i = 0; i < n; i++) {
                        if (cell[i] == from && from != cell[c]) {
                            cell[i] = cell[c];
                            joined = true;
                        }
                    }
                }
            }
        }
        if (!joined) {
            return frags;
        }
        SelectionMolecule[] cells = new SelectionMolecule[n];
        List<MoleculeGraph> res = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Labels are fragment indices. The result lists cells in the order of their first
            // fragment.
            if (cells[cell[i]] == null) {
                cells[cell[i]] = new SelectionMolecule();
                res.add(cells[cell[i]]);
            }
            cells[cell[i]].fuse(frags[i]);
        }
        return res.toArray(new MoleculeGraph[0]);
    }

    /** Bounding box {minX, maxX, minY, maxY} of the graphs' atoms, or null if they hold none. */
    private static double[] box(MoleculeGraph[] gs) {
        double[] b = null;
        for (MoleculeGraph g : gs) {
            for (int i = g.getAtomCount() - 1; i >= 0; i--) {
                MolAtom a = g.getAtom(i);
                double x = a.getX();
                double y = a.getY();
                if (b == null) {
                    b = new double[] {x, x, y, y};
                } else {
                    b[0] = Math.min(b[0], x);
                    b[1] = Math.max(b[1], x);
                    b[2] = Math.min(b[2], y);
                    b[3] = Math.max(b[3], y);
                }
            }
        }
        return b;
    }

    /** Moves the atoms in the xy plane; z, which may carry a marker, is kept. */
    private static void translate(MoleculeGraph g, double dx, double dy) {
        for (int i = g.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = g.getAtom(i);
            // z is passed through unchanged.
            a.setXYZ(a.getX() + dx, a.getY() + dy, a.getZ());
        }
    }

    /** The model has no data S-groups, so there are no data labels to follow the atoms. */
    public static void arrangeDataSgroupData(MoleculeGraph g) {
    }

    /** The model keeps no bracket geometry for S-groups, so there is nothing to recompute. */
    public static void arrangeSgBrackets(MoleculeGraph g) {
    }

    /**
     * Clears the cis/trans bits of the bonds in rings of fewer than 8 atoms, where only the cis
     * arrangement (relative to the ring) can be drawn.
     *
     * @return false if a double bond marked trans relative to its ring neighbours was cleared
     */
    public static boolean removeCTflagFromSmallRings(MoleculeGraph g) {
        int[][] rings = g.getCSSR();
        BondTable bt = g.getBondTable();
        boolean ok = true;
        for (int[] ring : rings) {
            int len = ring.length;
            // Rings of 8 or more atoms are skipped, and their bonds keep their bits.
            if (len >= SMALL_RING) {
                continue;
            }
            for (int k = 0; k < len; k++) {
                // Consecutive ring atoms are bonded, so the index is taken as valid.
                MolBond b = g.getBond(bt.getBondIndex(ring[k], ring[(k + 1) % len]));
                int f = b.getFlags();
                if ((f & StereoConstants.CTUMASK) == 0) {
                    continue;
                }
                int ct = f & CT_EITHER;
                // A 3-ring has no two distinct atoms beside the bond (before == after), so no
                // reference pair exists.
                if (len > 3 && b.getType() == MolBond.DOUBLE && ct != 0 && ct != CT_EITHER) {
                    MolAtom before = g.getAtom(ring[(k + len - 1) % len]);
                    MolAtom after = g.getAtom(ring[(k + 2) % len]);
                    // Orients the ring neighbours to the bond's direction: r1 sits beside atom1
                    // and r4 beside atom2.
                    boolean forward = b.getAtom1() == g.getAtom(ring[k]);
                    MolAtom r1 = forward ? before : after;
                    MolAtom r4 = forward ? after : before;
                    if ((b.transformCT(r1, r4, f) & CT_EITHER) == StereoConstants.TRANS) {
                        ok = false;
                    }
                }
                // Cleared for every flagged bond in the small ring, whether it was cis, trans or
                // either.
                b.setFlags(0, StereoConstants.CTUMASK);
            }
        }
        return ok;
    }

    /**
     * Marks each double bond whose cis/trans state is "either" with a wiggly single bond at one of
     * its ends, since the 2D drawing of the double bond alone shows one definite state. The wiggly
     * bond starts at the double bond's atom; a bond outside g or already carrying wedge bits is not
     * used, and an acyclic bond is preferred. Double bonds in rings of fewer than 8 atoms or with a
     * terminal end cannot be cis/trans and are skipped.
     */
    public static void setCTWigglyBond(MoleculeGraph g) {
        int bc = g.getBondCount();
        boolean[] inRing = new boolean[bc];
        boolean[] inSmallRing = new boolean[bc];
        BondTable bt = g.getBondTable();
        for (int[] ring : g.getSSSR()) {
            for (int k = 0; k < ring.length; k++) {
                int bi = bt.getBondIndex(ring[k], ring[(k + 1) % ring.length]);
                inRing[bi] = true;
                // |= keeps a bond marked as small once any small ring holds it.
                inSmallRing[bi] |= ring.length < SMALL_RING;
            }
        }
        for (int i = 0; i < bc; i++) {
            MolBond b = g.getBond(i);
            if (b.getType() != MolBond.DOUBLE || (b.getFlags() & CT_EITHER) != CT_EITHER || inSmallRing[i]) {
                continue;
            }
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            // A terminal end has no substituent to take the wiggly bond. An existing wiggly bond
            // at either end already shows the state.
            if (a1.getBondCount() < 2 || a2.getBondCount() < 2 || hasWiggly(a1) || hasWiggly(a2)) {
                continue;
            }
            MolBond pick = null;
            MolAtom start = null;
            // Pass 0 accepts only acyclic bonds, and pass 1 accepts ring bonds too.
            for (int pass = 0; pass < 2 && pick == null; pass++) {
                for (MolAtom a : new MolAtom[] {a1, a2}) {
                    for (int k = 0; k < a.getBondCount() && pick == null; k++) {
                        MolBond s = a.getBond(k);
                        // A negative index means the bond lies outside g.
                        int si = g.indexOf(s);
                        if (si >= 0 && s != b && s.getType() == 1
                                && (s.getFlags() & StereoConstants.WAVY) == 0
                                && (pass == 1 || !inRing[si])) {
                            pick = s;
                            start = a;
                        }
                    }
                }
            }
            if (pick != null) {
                // hasWiggly looks only at atom1, so the wiggly bond must start at the double
                // bond's atom.
                if (pick.getAtom1() != start) {
                    pick.swap();
                }
                pick.setFlags(StereoConstants.WAVY, StereoConstants.WAVY);
            }
        }
    }

    /** Whether a single bond starting at the atom is already wiggly. */
    private static boolean hasWiggly(MolAtom a) {
        for (int k = 0; k < a.getBondCount(); k++) {
            MolBond s = a.getBond(k);
            if (s.getAtom1() == a && (s.getFlags() & StereoConstants.WAVY) == StereoConstants.WAVY) {
                return true;
            }
        }
        return false;
    }
}
