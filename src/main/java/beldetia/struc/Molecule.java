package beldetia.struc;

import beldetia.core.util.BondTable;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A molecule: a graph with a name, string properties, the format it was read from and S-groups.
 */
public class Molecule extends MoleculeGraph {
    private static final long serialVersionUID = 1L;

    private String name;
    private String inputFormat;
    private final LinkedHashMap<String, String> props = new LinkedHashMap<>();
    private final List<Sgroup> sgroups = new ArrayList<>();
    /** While GUI-contracted: what the contracted view changed, to undo it; else null. */
    private Contraction ctr;

    /** A deep copy of the same runtime class. */
    @Override
    public Object clone() {
        Molecule m = (Molecule) super.clone();
        copyMoleculeData(m);
        return m;
    }

    void copyMoleculeData(Molecule m) {
        m.name = name;
        m.inputFormat = inputFormat;
        m.props.putAll(props);
        copySgroupsTo(m);
    }

    /** A typed deep copy. */
    public Molecule cloneMolecule() {
        return (Molecule) clone();
    }

    /**
     * The bonds of the SSSR rings as a bit set packed most significant bit first: bond bi is bit
     * 63 - bi % 64 of word bi / 64.
     */
    public long[] getSSSRBondSetInLong() {
        // Example: 70 bonds need 2 words; bond 0 is the sign bit of word 0 and bond 65 is bit 62
        // of word 1. With no bonds the array is empty.
        long[] bits = new long[(getBondCount() + 63) / 64];
        BondTable bt = getBondTable();
        for (int[] ring : getSSSR()) {
            for (int k = 0; k < ring.length; k++) {
                // (k + 1) % length pairs the last ring atom with the first, closing the ring; a
                // bond shared by two rings sets the same bit twice.
                int bi = bt.getBondIndex(ring[k], ring[(k + 1) % ring.length]);
                bits[bi / 64] |= 1L << (63 - bi % 64);
            }
        }
        return bits;
    }

    /** The number of fragments of the given type; 1 = basic fragments (connected by bonds). */
    public int getFragCount(int type) {
        // type is not read; every type gets the count of connected components.
        return componentCount();
    }

    // ---------------------------------------------------------------- name, format, properties

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The format the molecule was imported from, or null. */
    public String getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String fmt) {
        inputFormat = fmt;
    }

    /** The property container: a Map&lt;String, String&gt; in insertion order. */
    public Object properties() {
        // The live map: writes through it change this molecule's properties.
        return props;
    }

    public int getPropertyCount() {
        return props.size();
    }

    public String getPropertyKey(int i) {
        // Walks in insertion order, so the cost grows with i; an i out of range, negative
        // included, throws.
        int k = 0;
        for (String key : props.keySet()) {
            if (k++ == i) {
                return key;
            }
        }
        throw new IndexOutOfBoundsException("property " + i + " of " + props.size());
    }

    public void setProperty(String key, String value) {
        props.put(key, value);
    }

    // ---------------------------------------------------------------- S-groups

    /** Registers a new group; called by the Sgroup constructor. */
    void addSgroup(Sgroup sg) {
        sgroups.add(sg);
    }

    public int getSgroupCount() {
        return sgroups.size();
    }

    public Sgroup getSgroup(int i) {
        return sgroups.get(i);
    }

    public Sgroup[] getSgroupArray() {
        return sgroups.toArray(new Sgroup[0]);
    }

    /** The S-groups with every group after the groups that contain it (parents first). */
    public Sgroup[] getSortedSgroups() {
        Sgroup[] r = getSgroupArray();
        int[] depth = new int[r.length];
        Integer[] order = new Integer[r.length];
        for (int i = 0; i < r.length; i++) {
            order[i] = i;
            // Depth is the number of ancestors; the parent chain must end, or this loop never
            // returns.
            for (Sgroup p = r[i].getParentSgroup(); p != null; p = p.getParentSgroup()) {
                depth[i]++;
            }
        }
        // Arrays.sort on objects is stable, so groups of equal depth keep their list order.
        Arrays.sort(order, (a, b) -> depth[a] - depth[b]);
        Sgroup[] s = new Sgroup[r.length];
        for (int i = 0; i < r.length; i++) {
            s[i] = r[order[i]];
        }
        return s;
    }

    /** The index of the group, or -1. */
    public int indexOf(Sgroup sg) {
        for (int i = sgroups.size() - 1; i >= 0; i--) {
            if (sgroups.get(i) == sg) {
                return i;
            }
        }
        return -1;
    }

    /** With add true makes atom a a member of sg, with false drops it from sg. */
    public void setSgroupParent(MolAtom a, Sgroup sg, boolean add) {
        // With the view contracted, the member change is made in the expanded view, where every
        // member is back in the atom list, and the view is rebuilt afterwards.
        Runnable r = add ? () -> sg.addAtom(a) : () -> sg.removeAtom(a);
        if (sg.isContracted()) {
            reshow(r);
        } else {
            r.run();
        }
    }

    /** Ungroups the group of that index (see ungroupSgroup(Sgroup)); other values do nothing. */
    public void ungroupSgroup(int i) {
        if (i >= 0 && i < sgroups.size()) {
            ungroupSgroup(sgroups.get(i));
        }
    }

    /** Removes the group; its atoms stay in the molecule. */
    public void ungroupSgroup(Sgroup sg) {
        if (sg.isContracted()) {
            // Removed while the view is expanded, so its members return to the atom list and the
            // rebuilt view no longer shows the group.
            reshow(() -> sgroups.remove(sg));
        } else {
            sgroups.remove(sg);
        }
    }

    /** True if a group is collapsed (opts selects nothing). */
    public boolean isExpandable(int opts) {
        for (Sgroup sg : sgroups) {
            if (sg instanceof Expandable && !((Expandable) sg).isExpanded()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Expands every collapsed group (opts selects nothing). In the contracted view their atoms
     * come back around the superatoms.
     */
    public void expandSgroups(int opts) {
        // Runs inside reshow, so a contracted view is rebuilt from the groups' state after
        // expand().
        reshow(() -> {
            for (Sgroup sg : sgroups) {
                sg.expand();
            }
        });
    }

    /** The multicenter group whose central atom is a, or null. */
    public MulticenterSgroup findContainingMulticenterSgroup(MolAtom a) {
        for (Sgroup sg : sgroups) {
            if (sg instanceof MulticenterSgroup && ((MulticenterSgroup) sg).getCentralAtom() == a) {
                return (MulticenterSgroup) sg;
            }
        }
        return null;
    }

    public boolean isGUIContracted() {
        return ctr != null;
    }

    /**
     * Switches between the expanded view and the contracted one. In the contracted view each
     * collapsed group (not inside another collapsed group) shows as its superatom: the superatom
     * takes the place of the group's first atom in the atom list and sits on the group's first
     * attachment atom (or its centre); the members are out of the atom list (indexOf gives -1);
     * each bond leaving the group is shown by a stand-in bond with the same flags whose
     * collapsed ends are superatoms. Switching back puts the members and bonds back in their
     * order, moves the members with their superatom (if their layout changed while hidden, they
     * are also turned so that the anchor's free side faces its outside neighbour), and copies the
     * stand-ins' flags back. Atoms and bonds added or removed meanwhile stay added or removed.
     */
    public void setGUIContracted(boolean c) {
        if (c != isGUIContracted()) {
            if (c) {
                contractView();
            } else {
                expandView();
            }
        }
    }

    /** Runs the change with the contracted view (if on) switched off around it. */
    void reshow(Runnable change) {
        if (ctr == null) {
            // A nested reshow also takes this path, since setGUIContracted(false) below clears ctr
            // first.
            change.run();
            return;
        }
        setGUIContracted(false);
        try {
            change.run();
        } finally {
            setGUIContracted(true);
        }
    }

    /** The stand-in shown for bond b in the contracted view, else b. */
    MolBond shownBond(MolBond b) {
        MolBond p = ctr == null ? null : ctr.proxies.get(b);
        return p == null ? b : p;
    }

    /** What the contracted view changed, to undo it. */
    private static final class Contraction implements Serializable {
        /**
         * Serializable because a contracted molecule serializes together with its view. The
         * identity maps match atoms and bonds as instances.
         */
        private static final long serialVersionUID = 1L;

        /** The expanded atom and bond lists. */
        final ArrayList<MolAtom> atoms = new ArrayList<>();
        final ArrayList<MolBond> bonds = new ArrayList<>();
        /** The groups shown as superatoms, and the member each superatom sits on (null: centre). */
        final ArrayList<SuperatomSgroup> shown = new ArrayList<>();
        final ArrayList<MolAtom> anchors = new ArrayList<>();
        /** Hidden atom to its shown group. */
        final IdentityHashMap<MolAtom, SuperatomSgroup> hidden = new IdentityHashMap<>();
        /** Bond leaving a shown group to its stand-in. */
        final IdentityHashMap<MolBond, MolBond> proxies = new IdentityHashMap<>();
        /** Where each hidden atom was when it was hidden. */
        final IdentityHashMap<MolAtom, double[]> at = new IdentityHashMap<>();

        /**
         * Hidden atoms map to their group's superatom; all other atoms map to themselves.
         */
        MolAtom end(MolAtom a) {
            SuperatomSgroup s = hidden.get(a);
            return s == null ? a : s.getSuperAtom();
        }
    }

    private boolean hasCollapsedParent(Sgroup sg) {
        // A group inside a collapsed group is hidden along with the outer one, so it is never
        // shown on its own, whatever the list order.
        for (Sgroup p = sg.getParentSgroup(); p != null; p = p.getParentSgroup()) {
            if (p.isContracted()) {
                return true;
            }
        }
        return false;
    }

    private void contractView() {
        Contraction k = new Contraction();
        // Set before anything is hidden: the view counts as contracted even when no group
        // qualifies and the early return below leaves the lists untouched.
        ctr = k;
        for (Sgroup sg : sgroups) {
            if (!sg.isContracted() || sg.getAtomCount() == 0 || hasCollapsedParent(sg)) {
                continue;
            }
            // A group qualifies only if all its members are still listed and none is hidden by an
            // earlier group; with overlapping groups the earlier one wins.
            boolean in = true;
            for (int i = 0, n = sg.getAtomCount(); i < n && in; i++) {
                in = indexOf(sg.getAtom(i)) >= 0 && !k.hidden.containsKey(sg.getAtom(i));
            }
            if (in) {
                // Only SuperatomSgroup groups may be contracted; the cast requires it.
                SuperatomSgroup g = (SuperatomSgroup) sg;
                MolAtom[] att = g.getAttachAtoms();
                MolAtom anchor = att.length > 0 ? att[0] : null;
                k.shown.add(g);
                k.anchors.add(anchor);
                for (int i = 0, n = g.getAtomCount(); i < n; i++) {
                    MolAtom a = g.getAtom(i);
                    k.hidden.put(a, g);
                    // Positions at hiding time; expandView compares against them to tell a shifted
                    // group from one laid out anew.
                    k.at.put(a, new double[] {a.getX(), a.getY()});
                }
                MolAtom sa = g.getSuperAtom();
                sa.setLocation(anchor != null ? anchor.getLocation() : g.getSgroupGraph().calcCenter());
                sa.bonds.clear();
                sa.parent = this;
            }
        }
        if (k.shown.isEmpty()) {
            return;
        }
        Store s = st();
        k.atoms.addAll(s.atoms);
        k.bonds.addAll(s.bonds);
        s.atoms.clear();
        Set<MolAtom> placed = Collections.newSetFromMap(new IdentityHashMap<>());
        // The superatom takes the slot of the group's first member in the atom list; later members
        // add nothing.
        for (MolAtom a : k.atoms) {
            MolAtom e = k.end(a);
            if (e == a || placed.add(e)) {
                s.atoms.add(e);
            }
        }
        s.bonds.clear();
        for (MolBond b : k.bonds) {
            MolAtom e1 = k.end(b.getAtom1());
            MolAtom e2 = k.end(b.getAtom2());
            // Bonds with no hidden end stay as they are; bonds inside one group (e1 == e2) leave
            // the list.
            if (e1 == b.getAtom1() && e2 == b.getAtom2()) {
                s.bonds.add(b);
            } else if (e1 != e2) {
                MolBond p = new MolBond(e1, e2, b.getFlags());
                k.proxies.put(b, p);
                s.bonds.add(p);
                for (MolAtom e : new MolAtom[] {e1, e2}) {
                    // Put in b's slot so a visible end keeps its ligand order, and with it its CT
                    // atoms and cis/trans bits. The superatom, cleared above, gets it appended.
                    int j = e.bonds.indexOf(b);
                    if (j >= 0) {
                        e.bonds.set(j, p);
                    } else {
                        e.bonds.add(p);
                    }
                }
            }
        }
        // Reset whenever the lists are replaced wholesale, before changed() runs.
        s.atomIdx = null;
        s.bondIdx = null;
        s.changed();
    }

    private void expandView() {
        Contraction k = ctr;
        // Cleared first, so the view reads as expanded even after the early return.
        ctr = null;
        if (k == null || k.shown.isEmpty()) {
            return;
        }
        // the members follow their superatom; a group laid out anew while hidden also turns so
        // that its anchor's free side faces the neighbour of the first bond leaving it there
        IdentityHashMap<SuperatomSgroup, double[]> move = new IdentityHashMap<>();
        for (int i = 0; i < k.shown.size(); i++) {
            SuperatomSgroup sg = k.shown.get(i);
            MolAtom anchor = k.anchors.get(i);
            double x = 0;
            double y = 0;
            int n = 0;
            boolean rigid = true;
            double[] d0 = null;
            for (Map.Entry<MolAtom, SuperatomSgroup> e : k.hidden.entrySet()) {
                if (e.getValue() == sg) {
                    MolAtom a = e.getKey();
                    double[] p = k.at.get(a);
                    double[] d = {a.getX() - p[0], a.getY() - p[1]};
                    // rigid stays true when every member moved by the same vector (within 1e-9):
                    // the group was only shifted and needs no turn.
                    if (d0 == null) {
                        d0 = d;
                    } else if (Math.abs(d[0] - d0[0]) > 1e-9 || Math.abs(d[1] - d0[1]) > 1e-9) {
                        rigid = false;
                    }
                    x += a.getX();
                    y += a.getY();
                    n++;
                }
            }
            // The anchor's current position is the pivot, so the anchor lands exactly on the
            // superatom; without an anchor the members' mean does.
            if (anchor != null) {
                x = anchor.getX();
                y = anchor.getY();
            } else {
                // n is at least 1, because groups without members are never shown.
                x /= n;
                y /= n;
            }
            MolAtom sa = sg.getSuperAtom();
            double turn = 0;
            if (!rigid && anchor != null) {
                double fx = 0;
                double fy = 0;
                MolAtom out = null;
                for (MolBond b : anchor.bonds) {
                    MolAtom o = b.getOtherAtom(anchor);
                    double len = Math.hypot(o.getX() - x, o.getY() - y);
                    // Summing the negated unit vectors toward the group's members gives a vector
                    // pointing to the anchor's free side.
                    if (k.hidden.get(o) == sg && len > 0) {
                        fx -= (o.getX() - x) / len;
                        fy -= (o.getY() - y) / len;
                    } else if (out == null && k.proxies.containsKey(b)) {
                        out = k.end(o);
                    }
                }
                if (out != null && (fx != 0 || fy != 0)) {
                    // Example: a free side along +x (angle 0) and out straight above the superatom
                    // (pi/2) give a quarter turn counter-clockwise.
                    turn = Math.atan2(out.getY() - sa.getY(), out.getX() - sa.getX())
                            - Math.atan2(fy, fx);
                }
            }
            move.put(sg, new double[] {x, y, sa.getX(), sa.getY(), Math.cos(turn), Math.sin(turn)});
        }
        for (Map.Entry<MolAtom, SuperatomSgroup> e : k.hidden.entrySet()) {
            double[] m = move.get(e.getValue());
            MolAtom a = e.getKey();
            // Each member becomes sa + R(turn)(a - pivot). Example: pivot (1, 1), superatom at (3,
            // 1), no turn: every member moves by (2, 0).
            double x = a.getX() - m[0];
            double y = a.getY() - m[1];
            a.setX(m[2] + m[4] * x - m[5] * y);
            a.setY(m[3] + m[5] * x + m[4] * y);
        }
        Store s = st();
        Set<Object> old = Collections.newSetFromMap(new IdentityHashMap<>());
        old.addAll(k.atoms);
        old.addAll(k.bonds);
        old.addAll(k.proxies.values());
        Set<MolAtom> sas = Collections.newSetFromMap(new IdentityHashMap<>());
        for (SuperatomSgroup sg : k.shown) {
            sas.add(sg.getSuperAtom());
        }
        old.addAll(sas);
        ArrayList<MolAtom> atoms = new ArrayList<>();
        // Keeps the original order: hidden members and atoms still listed stay, atoms deleted
        // meanwhile drop out, and the superatoms are not in k.atoms.
        for (MolAtom a : k.atoms) {
            if (k.hidden.containsKey(a) || indexOf(a) >= 0) {
                atoms.add(a);
            }
        }
        // Atoms added in the contracted view follow at the end.
        for (MolAtom a : s.atoms) {
            if (!old.contains(a)) {
                atoms.add(a);
            }
        }
        ArrayList<MolBond> bonds = new ArrayList<>();
        for (MolBond b : k.bonds) {
            MolBond p = k.proxies.get(b);
            MolAtom e1 = k.end(b.getAtom1());
            if (p == null) {
                // && binds tighter: the bond is kept if both ends are hidden in the same group, or
                // if it is still listed.
                if (e1 != b.getAtom1() && e1 == k.end(b.getAtom2()) || indexOf(b) >= 0) {
                    bonds.add(b);
                }
            } else if (indexOf(p) >= 0) {
                if (p.getAtom1() != e1) {
                    b.swap();
                }
                b.setFlags(p.getFlags());
                for (MolAtom x : new MolAtom[] {b.getAtom1(), b.getAtom2()}) {
                    int j = x.bonds.indexOf(p);
                    if (j >= 0 && k.end(x) == x) {
                        x.bonds.set(j, b);
                    }
                }
                bonds.add(b);
            } else {
                b.getAtom1().removeBondRef(b);
                b.getAtom2().removeBondRef(b);
            }
        }
        for (MolBond b : s.bonds) {
            if (old.contains(b)) {
                continue;
            }
            if (sas.contains(b.getAtom1()) || sas.contains(b.getAtom2())) {
                // a bond made to a superatom has no place in the expanded view
                b.getAtom1().removeBondRef(b);
                b.getAtom2().removeBondRef(b);
            } else {
                bonds.add(b);
            }
        }
        for (MolAtom sa : sas) {
            // Superatoms stay detached until the next contraction.
            sa.bonds.clear();
            sa.parent = null;
        }
        s.atoms.clear();
        s.atoms.addAll(atoms);
        s.bonds.clear();
        s.bonds.addAll(bonds);
        s.atomIdx = null;
        s.bondIdx = null;
        s.changed();
    }

    /** Copies the S-groups (and a contracted view) onto m, a copy of this graph's atoms and bonds. */
    private void copySgroupsTo(Molecule m) {
        IdentityHashMap<MolAtom, MolAtom> amap = new IdentityHashMap<>();
        // Relies on m listing atoms, and below bonds, in this graph's order, index for index.
        for (int i = 0, n = getAtomCount(); i < n; i++) {
            amap.put(getAtom(i), m.getAtom(i));
        }
        Contraction k = ctr;
        Contraction kc = null;
        IdentityHashMap<MolBond, MolBond> bmap = new IdentityHashMap<>();
        if (k != null && !k.shown.isEmpty()) {
            // the hidden atoms and bonds are not in the copied lists: copy them here
            for (int i = 0, n = getBondCount(); i < n; i++) {
                bmap.put(getBond(i), m.getBond(i));
            }
            for (MolAtom a : k.hidden.keySet()) {
                // clone drops bonds and parent; the copies are attached to m here and get their
                // bonds below.
                MolAtom c = (MolAtom) a.clone();
                c.parent = m;
                amap.put(a, c);
            }
            for (MolBond b : k.bonds) {
                MolAtom c1 = amap.get(b.getAtom1());
                MolAtom c2 = amap.get(b.getAtom2());
                // Bonds missing from the list (inside a group or leaving it) are copied when both
                // ends exist; an end deleted in the contracted view leaves its bond uncopied.
                if (!bmap.containsKey(b) && c1 != null && c2 != null) {
                    bmap.put(b, new MolBond(c1, c2, b.getFlags()));
                }
            }
            for (MolAtom a : k.hidden.keySet()) {
                MolAtom c = amap.get(a);
                // Added in the original bond order, so each copy keeps its ligand order.
                for (MolBond b : a.bonds) {
                    MolBond cb = bmap.get(b);
                    if (cb != null) {
                        c.bonds.add(cb);
                    }
                }
            }
        }
        IdentityHashMap<Sgroup, Sgroup> gmap = new IdentityHashMap<>();
        for (Sgroup sg : sgroups) {
            // amap covers the hidden members too, so the copied groups refer to the copied hidden
            // atoms.
            gmap.put(sg, sg.copyTo(m, amap));
        }
        if (k != null && !k.shown.isEmpty()) {
            kc = new Contraction();
            for (MolAtom a : k.atoms) {
                if (amap.containsKey(a)) {
                    kc.atoms.add(amap.get(a));
                }
            }
            for (MolBond b : k.bonds) {
                if (bmap.containsKey(b)) {
                    kc.bonds.add(bmap.get(b));
                }
            }
            for (int i = 0; i < k.shown.size(); i++) {
                kc.shown.add((SuperatomSgroup) gmap.get(k.shown.get(i)));
                kc.anchors.add(amap.get(k.anchors.get(i)));
            }
            for (Map.Entry<MolAtom, SuperatomSgroup> e : k.hidden.entrySet()) {
                kc.hidden.put(amap.get(e.getKey()), (SuperatomSgroup) gmap.get(e.getValue()));
                // Position arrays are cloned, so the copy's records change independently.
                kc.at.put(amap.get(e.getKey()), k.at.get(e.getKey()).clone());
            }
            for (Map.Entry<MolBond, MolBond> e : k.proxies.entrySet()) {
                if (bmap.containsKey(e.getKey())) {
                    kc.proxies.put(bmap.get(e.getKey()), bmap.get(e.getValue()));
                }
            }
        }
        // A contracted view with nothing shown still copies as contracted, with an empty record.
        m.ctr = ctr == null ? null : kc != null ? kc : new Contraction();
    }

    /** Keeps the S-groups' member graphs in step. */
    @Override
    public void add(MolBond b) {
        // Runs before the groups hear of the bond, so it is already in the graph when they do.
        super.add(b);
        for (Sgroup sg : sgroups) {
            sg.bondAdded(b);
        }
    }

    @Override
    public void removeBond(MolBond b) {
        super.removeBond(b);
        for (Sgroup sg : sgroups) {
            sg.bondRemoved(b);
        }
    }

    /** The atom also leaves its S-groups. */
    @Override
    public void removeAtom(int i, int cleanupFlags) {
        // Taken before removal, since index i names another atom afterwards.
        MolAtom a = getAtom(i);
        super.removeAtom(i, cleanupFlags);
        // Walks from the end, so a group that leaves the list during atomRemoved does not make the
        // loop skip the next one.
        for (int k = sgroups.size() - 1; k >= 0; k--) {
            sgroups.get(k).atomRemoved(a);
        }
    }
}
