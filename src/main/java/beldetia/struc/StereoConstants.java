package beldetia.struc;

/**
 * Values of the stereo bits in atom and bond flag words.
 */
public interface StereoConstants {
    /**
     * Atom parity bits. With the ligands ranked (by atom index for MoleculeGraph.getParity, in
     * bond-list order for getLocalParity; an implicit H or lone pair last), ODD means ligands 1, 2, 3
     * run clockwise seen with the last ligand pointing away, EVEN counter-clockwise, EITHER an
     * unspecified centre (wavy bond); 0 means none.
     */
    int PARITY_MASK = 7;
    /**
     * ODD and EVEN are single bits and EITHER is both (3). Mask with PARITY_MASK and compare whole
     * values, because testing a single bit also matches EITHER.
     */
    int PARITY_ODD = 1;
    int PARITY_EVEN = 2;
    int PARITY_EITHER = PARITY_ODD | PARITY_EVEN;

    /**
     * Bond wedge bits, read from the bond's first atom (the stereo centre): UP puts atom2 towards
     * the viewer (wedge), DOWN away from the viewer (hash); WAVY leaves it unspecified.
     */
    int UP = 16;
    /**
     * WAVY is both wedge bits (48), so testing (flags & UP) != 0 also matches a wavy bond.
     */
    int DOWN = 32;
    int WAVY = UP | DOWN;

    /** Double bond cis/trans bits, relative to the bond's CT reference atoms. */
    int TRANS = 64;
    int CIS = 128;
    int CTUNSPEC = 256;
    /**
     * Covers all three cis/trans bits (448), for clearing or reading them together.
     */
    int CTUMASK = TRANS | CIS | CTUNSPEC;
}
