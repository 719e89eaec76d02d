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

    /**
     * The type occupies bits 0-3; getType strips the wedge and cis/trans bits above it.
     */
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
        // An atom that is neither end yields atom1, so callers must pass an end.
        return a == atom1 ? atom2 : atom1;
    }

    /** Exchanges the two ends; the wedge bits are left as they are. */
    public void swap() {
        // The wedge bits stay on the bond, so their reading from atom1 now refers to the other
        // end. The cis/trans bits keep their meaning because both CT references swap together.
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
        // Follows a's bond order, so reordering a's bonds changes the reference and with it the
        // meaning of the stored cis/trans bits.
        for (int i = 0, n = a.getBondCount(); i < n; i++) {
            MolAtom l = a.getLigand(i);
            if (l != other) {
                return l;
            }
        }
        return null;
    }

    /**
     * Stores ct (0, {@link StereoConstants#TRANS}, {@link StereoConstants#CIS}, 192 or with
     * {@link StereoConstants#CTUNSPEC}), given relative to a1 and a4, in the 448 bits relative to
     * getCTAtom1/getCTAtom4. The references may come in either order; a null reference stands for
     * the CT atom of its end.
     */
    public void setStereo2Flags(MolAtom a1, MolAtom a4, int ct) {
        // Only the CTUMASK bits of ct are read, and only those bits of the flag word are written.
        setFlags(transformCT(a1, a4, ct & StereoConstants.CTUMASK), StereoConstants.CTUMASK);
    }

    /**
     * The cis/trans state of this bond in the 2D coordinates relative to a1 and a4 (ligands of the
     * two ends, in either order): {@link StereoConstants#TRANS}, {@link StereoConstants#CIS}, 192
     * when the drawing is too close to linear to tell, 0 for references that are not ligands of the
     * two ends.
     */
    public int calcStereo2(MolAtom a1, MolAtom a4) {
        // Unlike transformCT, a null reference here gives 0 instead of standing for a CT atom.
        MolAtom[] r = a1 == null || a4 == null ? null : resolveRefs(a1, a4);
        return r == null ? 0 : ctFromPoints(r[0], atom1, atom2, r[1], false);
    }

    /**
     * flags with its {@link StereoConstants#CIS}/{@link StereoConstants#TRANS} bits re-expressed
     * relative to a1 and a4 instead of getCTAtom1/getCTAtom4: 64 and 128 swap when exactly one
     * reference differs from the CT atom of its end. The references may come in either order; a
     * null reference stands for the CT atom of its end. All other bits, 192, and references that
     * are not ligands of the two ends leave flags as it is.
     */
    public int transformCT(MolAtom a1, MolAtom a4, int flags) {
        int ct = flags & (StereoConstants.CIS | StereoConstants.TRANS);
        if (ct != StereoConstants.CIS && ct != StereoConstants.TRANS) {
            return flags;
        }
        MolAtom[] r = resolveRefs(a1, a4);
        if (r == null) {
            return flags;
        }
        // One reference differing from its CT atom flips the relation; both differing flip it
        // twice. Example: stored CIS, a1 another ligand of atom1, a4 null gives TRANS.
        boolean d1 = r[0] != null && r[0] != getCTAtom1();
        boolean d4 = r[1] != null && r[1] != getCTAtom4();
        // The XOR exchanges 64 and 128 because exactly one of them is set at this point.
        return d1 != d4 ? flags ^ (StereoConstants.CIS | StereoConstants.TRANS) : flags;
    }

    /**
     * The references as {ligand of atom1, ligand of atom2}, whichever order they came in (null
     * stays null), or null when they cannot be placed so.
     */
    MolAtom[] resolveRefs(MolAtom a1, MolAtom a4) {
        // When both orders fit, as with two nulls, the given order wins.
        if (fits(atom1, a1, atom2) && fits(atom2, a4, atom1)) {
            return new MolAtom[] {a1, a4};
        }
        if (fits(atom1, a4, atom2) && fits(atom2, a1, atom1)) {
            return new MolAtom[] {a4, a1};
        }
        return null;
    }

    /** Whether r is null or a ligand of e other than partner. */
    private static boolean fits(MolAtom e, MolAtom r, MolAtom partner) {
        // Excluding partner keeps the double bond's own other end from serving as a reference.
        return r == null || (r != partner && e.getBondTo(r) != null);
    }

    /**
     * Cis/trans of the path p1-p2=p3-p4 from the signs of (a x b) and (b x c), a = p1 - p2,
     * b = p3 - p2, c = p4 - p3: TRANS when p1 and p4 lie on opposite sides of b, CIS when on the
     * same side, 192 when sin(a,b) sin(b,c) is below sin^2(5 degrees) or a vector has zero length.
     * z is used only with use3D (it carries markers in 2D).
     */
    static int ctFromPoints(MolAtom p1, MolAtom p2, MolAtom p3, MolAtom p4, boolean use3D) {
        double ax = p1.getX() - p2.getX();
        double ay = p1.getY() - p2.getY();
        // z is zeroed in 2D so marker values stored in it cannot tilt the result.
        double az = use3D ? p1.getZ() - p2.getZ() : 0;
        double bx = p3.getX() - p2.getX();
        double by = p3.getY() - p2.getY();
        double bz = use3D ? p3.getZ() - p2.getZ() : 0;
        double cx = p4.getX() - p3.getX();
        double cy = p4.getY() - p3.getY();
        double cz = use3D ? p4.getZ() - p3.getZ() : 0;
        double ab = ax * bx + ay * by + az * bz;
        double bc = bx * cx + by * cy + bz * cz;
        double ac = ax * cx + ay * cy + az * cz;
        double bb = bx * bx + by * by + bz * bz;
        double aa = ax * ax + ay * ay + az * az;
        double cc = cx * cx + cy * cy + cz * cz;
        // (a x b).(b x c) = (a.b)(b.c) - (a.c)(b.b)
        double s = ab * bc - ac * bb;
        // In 2D the cross products lie along z, so s = |a||b|^2|c| sin(a,b) sin(b,c). Comparing
        // squares avoids roots: sin^2(5 deg) = 0.0872^2 = 0.0076, and 0.0076^2 = 5.77e-5.
        if (s == 0 || s * s < aa * bb * bb * cc * 5.77e-5) {
            return StereoConstants.CIS | StereoConstants.TRANS;
        }
        // Example: p1 (0,1), p2 (0,0), p3 (1,0), p4 (1,-1) gives ab = 0, ac = -1, bb = 1, s = 1 >
        // 0, so TRANS: p1 and p4 lie on opposite sides.
        return s > 0 ? StereoConstants.TRANS : StereoConstants.CIS;
    }
}
