package beldetia.struc;

import java.io.Serializable;

/**
 * A bond between two atoms. The flag word holds the type in its low 4 bits, the wedge bits
 * (0x30, read from atom1) and the cis/trans bits (0x1C0, relative to getCTAtom1/getCTAtom4).
 */
public class MolBond implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int DOUBLE = 2;
    public static final int TRIPLE = 3;
    public static final int AROMATIC = 4;

    static final int TYPE_MASK = 15;

    private MolAtom atom1;
    private MolAtom atom2;
    private int flags;

    /** A single bond. */
    public MolBond(MolAtom a1, MolAtom a2) {
        this(a1, a2, 1);
    }

    /** flags is the whole flag word, with the type in its low 4 bits. */
    public MolBond(MolAtom a1, MolAtom a2, int flags) {
        atom1 = a1;
        atom2 = a2;
        this.flags = flags;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    public MolAtom getOtherAtom(MolAtom a) {
        return a == atom1 ? atom2 : atom1;
    }

    /** Exchanges the two ends; the wedge bits are left as they are. */
    public void swap() {
        MolAtom a = atom1;
        atom1 = atom2;
        atom2 = a;
    }

    public int getType() {
        return flags & TYPE_MASK;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int f) {
        flags = f;
    }

    public void setFlags(int f, int mask) {
        flags = (flags & ~mask) | (f & mask);
    }

    /** The first ligand of atom1 other than atom2, or null. */
    public MolAtom getCTAtom1() {
        return firstOtherLigand(atom1, atom2);
    }

    /** The first ligand of atom2 other than atom1, or null. */
    public MolAtom getCTAtom4() {
        return firstOtherLigand(atom2, atom1);
    }

    private static MolAtom firstOtherLigand(MolAtom a, MolAtom other) {
        for (int i = 0, n = a.getBondCount(); i < n; i++) {
            MolAtom l = a.getLigand(i);
            if (l != other) {
                return l;
            }
        }
        return null;
    }

    public void setStereo2Flags(MolAtom a1, MolAtom a4, int ct) {
        throw new UnsupportedOperationException("not yet: MolBond.setStereo2Flags (stereo)");
    }

    public int calcStereo2(MolAtom a1, MolAtom a4) {
        throw new UnsupportedOperationException("not yet: MolBond.calcStereo2 (stereo)");
    }

    public int transformCT(MolAtom a1, MolAtom a4, int flags) {
        throw new UnsupportedOperationException("not yet: MolBond.transformCT (stereo)");
    }

    @Override
    public String toString() {
        return "MolBond(" + atom1 + ", " + atom2 + ", flags=" + flags + ")";
    }
}
