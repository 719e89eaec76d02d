package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An abbreviation group: while collapsed and the molecule is GUI-contracted, its members are
 * hidden and the group shows as its superatom, bonded to the group's outside neighbours. A new
 * group is expanded.
 */
public class SuperatomSgroup extends Sgroup implements Expandable {
    private static final long serialVersionUID = 1L;

    private SgroupAtom superAtom;
    private final ArrayList<AttachmentPoint> points = new ArrayList<>();
    private boolean expanded = true;

    /** An empty, expanded group of molecule m. */
    public SuperatomSgroup(Molecule m) {
        super(m);
        // The superatom is created with the group but is not added to the molecule here.
        superAtom = new SgroupAtom(136);
        superAtom.sgroup = this;
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public boolean isContracted() {
        return !expanded;
    }

    /** 1 while expanded, 2 while collapsed. */
    public int getXState() {
        return expanded ? 1 : 2;
    }

    /** Collapses the group (opts selects nothing); the contracted view is updated. */
    public void contract(int opts) {
        if (expanded) {
            // Only a change of state is wrapped in reshow. Contracting an already collapsed group
            // does nothing.
            reshow(() -> expanded = false);
        }
    }

    @Override
    protected void expand() {
        expanded = true;
    }

    public SgroupAtom getSuperAtom() {
        return superAtom;
    }

    public Molecule getParentMolecule() {
        return parentMol;
    }

    /**
     * The members and their bonds, for editing: atoms added to it are cleaned with the members,
     * and bonds between them added to the molecule appear in it.
     */
    public SelectionMolecule getParentSgroupGraph() {
        return getSgroupGraph();
    }

    /** The members that carry an attachment point or a bond to an atom outside the group. */
    public MolAtom[] getAttachAtoms() {
        List<MolAtom> r = new ArrayList<>();
        for (int i = 0, n = getAtomCount(); i < n; i++) {
            MolAtom a = getAtom(i);
            boolean at = false;
            // The loops stop at the first reason found, checking points before bonds.
            for (int k = 0; k < points.size() && !at; k++) {
                at = points.get(k).atom == a;
            }
            for (int k = 0, nb = a.getBondCount(); k < nb && !at; k++) {
                // Any neighbour outside the group counts, including a leaving group atom.
                at = !hasAtom(a.getLigand(k));
            }
            if (at) {
                r.add(a);
            }
        }
        return r.toArray(new MolAtom[0]);
    }

    /**
     * Adds an attachment point of the given order at member atom a; leavingGroupAtom is the
     * atom outside the group bonded to a while the point joins nothing else, or null.
     */
    public AttachmentPoint addAttachmentPoint(MolAtom a, int order, MolAtom leavingGroupAtom) {
        // Neither membership of a nor uniqueness of order is checked. getAttachmentPoint returns
        // the first point added with an order.
        AttachmentPoint p = new AttachmentPoint(this, a, order, leavingGroupAtom);
        points.add(p);
        return p;
    }

    /** The attachment point of that order, or null. */
    public AttachmentPoint getAttachmentPoint(int order) {
        for (AttachmentPoint p : points) {
            if (p.getOrder() == order) {
                return p;
            }
        }
        return null;
    }

    /**
     * Listed in the order the points were added, repeats included.
     */
    public List<Integer> getAttachmentPointOrders() {
        List<Integer> r = new ArrayList<>();
        for (AttachmentPoint p : points) {
            r.add(p.getOrder());
        }
        return r;
    }

    /** The orders of the points that join no other structure. */
    public List<Integer> getFreeAttachmentPointOrders() {
        List<Integer> r = new ArrayList<>();
        for (AttachmentPoint p : points) {
            if (p.isFree()) {
                r.add(p.getOrder());
            }
        }
        return r;
    }

    boolean isLeavingGroupAtom(MolAtom a) {
        for (AttachmentPoint p : points) {
            if (p.getLeavingGroupAtom() == a) {
                return true;
            }
        }
        return false;
    }

    MolBond shown(MolBond b) {
        return shownBond(b);
    }

    @Override
    protected Sgroup copyTo(Molecule m, Map<MolAtom, MolAtom> map) {
        // Keeps the subclass, so a copied residue group stays an AminoAcidSgroup.
        SuperatomSgroup c = this instanceof AminoAcidSgroup
                ? new AminoAcidSgroup(m) : new SuperatomSgroup(m);
        copyAtomsTo(c, map);
        c.expanded = expanded;
        MolAtom sa = map.get(superAtom);
        // If the superatom was mapped, the copy takes that atom and re-points its back link.
        // Otherwise the copy's new superatom is moved to the old one's place.
        if (sa instanceof SgroupAtom) {
            c.superAtom = (SgroupAtom) sa;
            c.superAtom.sgroup = c;
        } else {
            c.superAtom.setLocation(superAtom.getLocation());
        }
        for (AttachmentPoint p : points) {
            MolAtom a = map.get(p.atom);
            // Points on unmapped atoms are dropped. An unmapped leaving group atom becomes null,
            // so the copied point has no leaving group.
            if (a != null) {
                MolAtom lg = p.getLeavingGroupAtom();
                c.points.add(new AttachmentPoint(c, a, p.getOrder(), lg == null ? null : map.get(lg)));
            }
        }
        return c;
    }
}
