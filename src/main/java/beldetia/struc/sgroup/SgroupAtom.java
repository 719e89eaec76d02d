package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;

/**
 * The atom a collapsed superatom S-group shows as in the molecule's contracted view.
 */
public class SgroupAtom extends MolAtom {
    private static final long serialVersionUID = 1L;

    /** Set by the group that owns this atom. */
    SuperatomSgroup sgroup;

    public SgroupAtom(int atno) {
        super(atno);
    }

    /** The group this atom stands for. */
    public SuperatomSgroup getSgroup() {
        return sgroup;
    }
}
