package beldetia.struc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An atom: element or special code, exact coordinates (z may carry markers), a flag word whose
 * low 3 bits hold the parity, and its bonds in insertion order.
 */
public class MolAtom implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /**
     * Indexed by atomic number: entry 0 is a placeholder so SYMBOLS[atno] needs no offset; codes
     * outside 1..86 print as "#" plus the code.
     */
    private static final String[] SYMBOLS = {"",
        "H", "He", "Li", "Be", "B", "C", "N", "O", "F", "Ne", "Na", "Mg", "Al", "Si", "P", "S",
        "Cl", "Ar", "K", "Ca", "Sc", "Ti", "V", "Cr", "Mn", "Fe", "Co", "Ni", "Cu", "Zn", "Ga",
        "Ge", "As", "Se", "Br", "Kr", "Rb", "Sr", "Y", "Zr", "Nb", "Mo", "Tc", "Ru", "Rh", "Pd",
        "Ag", "Cd", "In", "Sn", "Sb", "Te", "I", "Xe", "Cs", "Ba", "La", "Ce", "Pr", "Nd", "Pm",
        "Sm", "Eu", "Gd", "Tb", "Dy", "Ho", "Er", "Tm", "Yb", "Lu", "Hf", "Ta", "W", "Re", "Os",
        "Ir", "Pt", "Au", "Hg", "Tl", "Pb", "Bi", "Po", "At", "Rn"};

    /** Pseudo atom code. */
    static final int PSEUDO = 136;

    private int atno;
    private double x;
    private double y;
    private double z;
    private int flags;
    private int atomMap;
    private int charge;
    private int queryAromaticity;
    private String alias;
    private Map<String, Object> props;
    /**
     * Package-private because Molecule edits it directly; its order is the ligand order that
     * getLigand, getCTAtom1 and getCTAtom4 depend on.
     */
    ArrayList<MolBond> bonds = new ArrayList<>(4);
    MoleculeGraph parent;

    public MolAtom(int atno) {
        this.atno = atno;
    }

    public MolAtom(int atno, double x, double y, double z) {
        this.atno = atno;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** A carbon atom at (x, y). */
    public MolAtom(double x, double y) {
        this(6, x, y, 0);
    }

    /** A copy without bonds and parent. */
    @Override
    protected Object clone() {
        try {
            MolAtom a = (MolAtom) super.clone();
            // super.clone would share the list and the map with the original, so both are
            // replaced; property values themselves stay shared.
            a.bonds = new ArrayList<>(4);
            a.parent = null;
            a.props = props == null ? null : new HashMap<>(props);
            return a;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    public int getAtno() {
        return atno;
    }

    public void setAtno(int atno) {
        this.atno = atno;
    }

    /** True for pseudo atoms (code 136). */
    public boolean isPseudo() {
        return atno == PSEUDO;
    }

    /** The alias as the very String instance given to setAliasstr. */
    public String getAliasstr() {
        return alias;
    }

    public void setAliasstr(String s) {
        alias = s;
    }

    public int getAtomMap() {
        return atomMap;
    }

    public void setAtomMap(int m) {
        atomMap = m;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int c) {
        charge = c;
    }

    /** 2 means the query requires the atom to be aliphatic. */
    public int getQueryAromaticity() {
        return queryAromaticity;
    }

    public void setQueryAromaticity(int a) {
        queryAromaticity = a;
    }

    public boolean containsPropertyKey(String key) {
        return props != null && props.containsKey(key);
    }

    public void putProperty(String key, Object value) {
        if (props == null) {
            props = new HashMap<>();
        }
        props.put(key, value);
    }

    public int getFlags() {
        return flags;
    }

    /** Replaces the whole flag word. */
    public void setFlags(int f) {
        flags = f;
    }

    /** Writes the bits of mask: flags = (flags & ~mask) | (f & mask). */
    public void setFlags(int f, int mask) {
        // Example: flags 1010b, f 0101b, mask 0111b gives 1000b | 0101b = 1101b; setFlags(p, 7)
        // writes only the parity bits.
        flags = (flags & ~mask) | (f & mask);
    }

    // ---- valence ----

    /** Bond order sum; n aromatic bonds count n + 1 together (two in a ring make 3). */
    private int bondOrderSum() {
        int sum = 0;
        int arom = 0;
        for (MolBond b : bonds) {
            int t = b.getType();
            if (t == MolBond.AROMATIC) {
                arom++;
            } else if (t >= 1 && t <= 3) {
                sum += t;
            } else if (t != 0 && t != 9) {
                sum += 1;
            }
        }
        // A carbon with two aromatic ring bonds and one single bond gets 1 + (2 + 1) = 4; a lone
        // aromatic bond counts 2.
        if (arom > 0) {
            sum += arom + 1;
        }
        return sum;
    }

    /** The allowed valences of the element with the charge taken into account, ascending. */
    private int[] valences() {
        int[] v;
        switch (atno) {
            case 1: case 3: case 11: case 19: case 9:
                v = new int[] {1};
                break;
            case 5: case 13:
                v = new int[] {3};
                break;
            case 6: case 14: case 32:
                v = new int[] {4};
                break;
            case 7: case 15: case 33: case 51:
                v = new int[] {3, 5};
                break;
            case 8:
                v = new int[] {2};
                break;
            case 16: case 34: case 52:
                v = new int[] {2, 4, 6};
                break;
            case 17: case 35: case 53:
                v = new int[] {1, 3, 5, 7};
                break;
            case 4: case 12: case 20:
                v = new int[] {2};
                break;
            default:
                return null;
        }
        // The charge shifts every valence by d: C, Si and Ge lose one per unit of either sign, B
        // and Al gain with negative charge, the others gain with positive charge (N+ gives {4, 6},
        // O- gives {1}).
        int d;
        if (atno == 6 || atno == 14 || atno == 32) {
            d = -Math.abs(charge);
        } else if (atno == 5 || atno == 13) {
            d = -charge;
        } else {
            d = charge;
        }
        // Overrides the branch above: H, Li, Na, K and atoms 4, 12 and 20 lose valence for either
        // sign. F is not listed here, so F+ gets valence 2.
        if (atno == 1 || atno == 3 || atno == 11 || atno == 19 || atno == 4 || atno == 12
                || atno == 20) {
            d = -Math.abs(charge);
        }
        int[] r = new int[v.length];
        for (int i = 0; i < v.length; i++) {
            // Clamped at 0, so H+ gives {0}; adding one d to all entries keeps the list ascending,
            // which getImplicitHcount and hasValenceError rely on.
            r[i] = Math.max(0, v[i] + d);
        }
        return r;
    }

    /** Hydrogens implied by the element's lowest valence that covers the bonds. */
    public int getImplicitHcount() {
        int[] v = valences();
        if (v == null) {
            return 0;
        }
        // Example: S (valences 2, 4, 6) with bond sum 3 gets 4 - 3 = 1 hydrogen. A sum above every
        // valence gives 0, as does an element without a valence table.
        int sum = bondOrderSum();
        for (int val : v) {
            if (val >= sum) {
                return val - sum;
            }
        }
        return 0;
    }

    /** True when the bonds exceed every allowed valence of the element. */
    public boolean hasValenceError() {
        int[] v = valences();
        // The last entry is the largest because valences() keeps them ascending.
        return v != null && bondOrderSum() > v[v.length - 1];
    }

    /** 2 = sp, 3 = sp2, 4 = sp3, from the bond types. */
    public int getHybridizationState() {
        int doubles = 0;
        int pi = 0;
        for (MolBond b : bonds) {
            int t = b.getType();
            if (t == MolBond.TRIPLE) {
                // A triple bond decides at once, whatever else is attached.
                return 2;
            }
            if (t == MolBond.DOUBLE) {
                doubles++;
            }
            // Type 7 counts as a pi bond like double and aromatic, but not toward the two-doubles
            // test below.
            if (t == MolBond.DOUBLE || t == MolBond.AROMATIC || t == 7) {
                pi++;
            }
        }
        // Exactly two bonds, both double, is sp; a third bond of any kind keeps the atom sp2.
        if (doubles >= 2 && bonds.size() == 2) {
            return 2;
        }
        return pi > 0 ? 3 : 4;
    }

    // ---- bonds ----

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int k) {
        return bonds.get(k);
    }

    /** The other end of getBond(k). */
    public MolAtom getLigand(int k) {
        return bonds.get(k).getOtherAtom(this);
    }

    /** The bond to a, or null. */
    public MolBond getBondTo(MolAtom a) {
        // Returns the first matching bond; a is compared by identity.
        for (int i = 0, n = bonds.size(); i < n; i++) {
            MolBond b = bonds.get(i);
            if (b.getOtherAtom(this) == a) {
                return b;
            }
        }
        return null;
    }

    boolean hasBond(MolBond b) {
        // Compares by identity and searches from the end, so recently added bonds are found first.
        for (int i = bonds.size() - 1; i >= 0; i--) {
            if (bonds.get(i) == b) {
                return true;
            }
        }
        return false;
    }

    void removeBondRef(MolBond b) {
        // Removes a single reference only; an absent bond leaves the list unchanged.
        for (int i = bonds.size() - 1; i >= 0; i--) {
            if (bonds.get(i) == b) {
                bonds.remove(i);
                return;
            }
        }
    }

    /** The owning graph, or null. */
    public MoleculeGraph getParent() {
        return parent;
    }

    // ---- coordinates ----

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** A new point holding the coordinates. */
    public DPoint3 getLocation() {
        return new DPoint3(x, y, z);
    }

    /** Writes the coordinates into p. */
    public void getLocation(DPoint3 p) {
        p.x = x;
        p.y = y;
        p.z = z;
    }

    /** Copies the coordinates of p. */
    public void setLocation(DPoint3 p) {
        x = p.x;
        y = p.y;
        z = p.z;
    }

    /** Moves this atom by t; the flag is accepted for callers and moves nothing else. */
    public void transform(CTransform3D t, boolean incg) {
        DPoint3 p = getLocation();
        t.transform(p);
        setLocation(p);
    }

    @Override
    public String toString() {
        // atno 0 and the pseudo code 136 fall outside the table and print as "#0" and "#136".
        String s = atno > 0 && atno < SYMBOLS.length ? SYMBOLS[atno] : "#" + atno;
        return s + "(" + x + ", " + y + ", " + z + ")";
    }
}
