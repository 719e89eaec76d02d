package beldetia.struc.sgroup;

import beldetia.struc.Molecule;

/**
 * A superatom group standing for an amino acid residue. Its attachment point orders are
 * 1 (N-terminal), 2 (C-terminal) and 3 (side-chain branch).
 */
public class AminoAcidSgroup extends SuperatomSgroup {
    private static final long serialVersionUID = 1L;

    /** An empty, expanded residue group of molecule m. */
    public AminoAcidSgroup(Molecule m) {
        // SuperatomSgroup.copyTo checks for this class, so a copy stays an AminoAcidSgroup.
        super(m);
    }
}
