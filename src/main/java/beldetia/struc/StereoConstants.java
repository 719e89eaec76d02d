package beldetia.struc;

/**
 * Values of the stereo bits in atom and bond flag words.
 */
public interface StereoConstants {
    /** Atom parity bits. */
    int PARITY_MASK = 7;
    int PARITY_ODD = 1;
    int PARITY_EVEN = 2;
    int PARITY_EITHER = PARITY_ODD | PARITY_EVEN;

    /** Bond wedge bits, read from the bond's first atom. */
    int UP = 16;
    int DOWN = 32;
    int WAVY = UP | DOWN;
    int STEREO1_MASK = WAVY;

    /** Double bond cis/trans bits, relative to the bond's CT reference atoms. */
    int TRANS = 64;
    int CIS = 128;
    int CTUNSPEC = 256;
    int CTUMASK = TRANS | CIS | CTUNSPEC;
    int STEREO2_MASK = CTUMASK;
    int CTUNKNOWN = 512;
}
