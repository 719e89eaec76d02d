package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.io.Serializable;

/**
 * A place on a member atom of a superatom group where the group joins other structure. While
 * it joins nothing, its leaving group atom (if any) is bonded there instead.
 */
public class AttachmentPoint implements Serializable {
    private static final long serialVersionUID = 1L;

    private final SuperatomSgroup sgroup;
    /**
     * Package-private so that SuperatomSgroup can match points to member atoms.
     */
    final MolAtom atom;
    private final int order;
    private final MolAtom leavingGroupAtom;

    AttachmentPoint(SuperatomSgroup sgroup, MolAtom atom, int order, MolAtom leavingGroupAtom) {
        this.sgroup = sgroup;
        this.atom = atom;
        this.order = order;
        this.leavingGroupAtom = leavingGroupAtom;
    }

    public int getOrder() {
        return order;
    }

    public boolean hasLeavingGroup() {
        return leavingGroupAtom != null;
    }

    public MolAtom getLeavingGroupAtom() {
        return leavingGroupAtom;
    }

    /** True when the point joins no other structure (its leaving group aside). */
    public boolean isFree() {
        // A bond to this point's leaving group atom does not count, so a point holding only its
        // leaving group is still free.
        return crossingBond(false) == null;
    }

    /**
     * The bond at this point as the molecule shows it (in the contracted view a collapsed end is
     * the superatom): the bond to other structure, else the bond to the leaving group atom, or
     * null.
     */
    public MolBond getBond() {
        MolBond b = crossingBond(false);
        if (b == null) {
            b = crossingBond(true);
        }
        return b == null ? null : sgroup.shown(b);
    }

    /** The first bond of the atom leaving the group: to the leaving group atom or to another. */
    private MolBond crossingBond(boolean toLeavingGroup) {
        for (int k = 0, n = atom.getBondCount(); k < n; k++) {
            MolBond b = atom.getBond(k);
            MolAtom o = b.getOtherAtom(atom);
            // Bonds to other members never leave the group.
            if (sgroup.hasAtom(o)) {
                continue;
            }
            // For other structure, a bond to the leaving group atom of any point of the group is
            // skipped, not only this point's. For the leaving group, only this point's atom
            // matches.
            if (toLeavingGroup ? o == leavingGroupAtom : !sgroup.isLeavingGroupAtom(o)) {
                return b;
            }
        }
        return null;
    }
}
