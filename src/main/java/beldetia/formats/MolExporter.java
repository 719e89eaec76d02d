/*
 * Turns a Molecule into text in one of four formats. exportToFormat splits the format name from
 * its options and sends the molecule to one writer. The molfile, SD and XML writers go through
 * atoms and bonds in index order, and every writer names elements through symbol. The SMILES path
 * first drops eligible hydrogens and adds them to their parents' counts. It then walks each
 * connected part twice, once to number atoms and find ring closures and once to write text. The
 * parts are joined by '.'.
 */
package beldetia.formats;

import beldetia.marvin.io.MPropHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Plain text writers, atoms in their own order (no canonical numbering):
 * <ul>
 * <li>"mol": MDL molfile V2000; "sdf": the molfile with the properties as data items and "$$$$";</li>
 * <li>"mrv": an XML document holding the atoms and bonds;</li>
 * <li>"smiles": SMILES with ring closures, no stereo descriptors, atom maps as [C:n]. Options after
 * a colon, separated by commas: "-H" leaves plain explicit hydrogens out (counted on their atom),
 * "S" asks for the stereo-free form, which the writer always gives.</li>
 * </ul>
 */
public class MolExporter {
    /**
     * Indexed by atomic number minus one, so "H" sits at index 0.
     */
    private static final String[] SYMBOLS = ("H He Li Be B C N O F Ne Na Mg Al Si P S Cl Ar K Ca Sc Ti"
            + " V Cr Mn Fe Co Ni Cu Zn Ga Ge As Se Br Kr Rb Sr Y Zr Nb Mo Tc Ru Rh Pd Ag Cd In Sn Sb"
            + " Te I Xe Cs Ba La Ce Pr Nd Pm Sm Eu Gd Tb Dy Ho Er Tm Yb Lu Hf Ta W Re Os Ir Pt Au Hg"
            + " Tl Pb Bi Po At Rn Fr Ra Ac Th Pa U Np Pu Am Cm Bk Cf Es Fm Md No Lr Rf Db Sg Bh Hs"
            + " Mt Ds Rg Cn Nh Fl Mc Lv Ts Og").split(" ");
    private static final String ORGANIC = " B C N O P S F Cl Br I ";
    private static final String AROMATIC = " B C N O P S As Se ";

    private MolExporter() {
    }

    /**
     * @param m the molecule
     * @param fmt "smiles" (with options), "mol", "sdf" or "mrv"
     * @throws IOException for any other format or option
     */
    public static String exportToFormat(Molecule m, String fmt) throws IOException {
        // For example, "smiles:-H,S" gives the name "smiles" and the options "-H,S". Only the name
        // is lowercased, so option letters must match exactly.
        int colon = fmt.indexOf(':');
        String name = (colon < 0 ? fmt : fmt.substring(0, colon)).toLowerCase(Locale.ROOT);
        String opts = colon < 0 ? "" : fmt.substring(colon + 1);
        if (name.equals("smiles")) {
            boolean noH = false;
            // With no options, split yields one empty string, which the isEmpty test lets through.
            for (String o : opts.split(",")) {
                if (o.equals("-H")) {
                    noH = true;
                } else if (!o.isEmpty() && !o.equals("S")) {
                    throw new IOException("unsupported SMILES option: " + o);
                }
            }
            return smiles(m, noH);
        }
        // Only SMILES takes options, so "mol:x" fails here before the switch is reached.
        if (!opts.isEmpty()) {
            throw new IOException("unsupported options for " + name + ": " + opts);
        }
        switch (name) {
            case "mol":
                return molfile(m);
            case "sdf":
                return sdf(m);
            case "mrv":
                return mrv(m);
            default:
                throw new IOException("unsupported format: " + fmt);
        }
    }

    /** The bytes (UTF-8) of exportToFormat(m, fmt). */
    public static byte[] exportToBinFormat(Molecule m, String fmt) throws IOException {
        return exportToFormat(m, fmt).getBytes(StandardCharsets.UTF_8);
    }

    private static String symbol(int atno) {
        switch (atno) {
            // 128 and 129 are written as the letters A and Q. Any other number outside
            // 1..SYMBOLS.length becomes the wildcard "*".
            case 128:
                return "A";
            case 129:
                return "Q";
            default:
                return atno >= 1 && atno <= SYMBOLS.length ? SYMBOLS[atno - 1] : "*";
        }
    }

    // ---- MDL molfile / SD file ----

    private static String molfile(Molecule m) {
        StringBuilder sb = new StringBuilder();
        int na = m.getAtomCount();
        int nb = m.getBondCount();
        String name = m.getName();
        // A null name still writes an empty title line, because the header must keep its fixed
        // line count.
        sb.append(name == null ? "" : name).append('\n');
        // The program line carries the current time and a 2D or 3D flag taken from getDim.
        sb.append(String.format(Locale.ROOT, "  beldetia%s%s%n",
                new java.text.SimpleDateFormat("MMddyyHHmm").format(new java.util.Date()),
                m.getDim() == 3 ? "3D" : "2D"));
        // This is the empty comment line, the third line of the header.
        sb.append('\n');
        // The counts line holds the atom and bond totals in 3-wide fields and ends with the V2000
        // version tag.
        sb.append(String.format(Locale.ROOT, "%3d%3d  0  0  0  0            999 V2000%n", na, nb));
        List<String> charges = new ArrayList<>();
        for (int i = 0; i < na; i++) {
            MolAtom a = m.getAtom(i);
            // The atom map goes in the field after the nine zeros. Charges are not written on the
            // atom line; they are collected for M  CHG lines.
            sb.append(String.format(Locale.ROOT, "%10.4f%10.4f%10.4f %-3s 0  0  0  0  0  0  0  0  0%3d  0  0%n",
                    a.getX(), a.getY(), a.getZ(), symbol(a.getAtno()), a.getAtomMap()));
            if (a.getCharge() != 0) {
                charges.add(String.format(Locale.ROOT, " %3d %3d", i + 1, a.getCharge()));
            }
        }
        for (int i = 0; i < nb; i++) {
            MolBond b = m.getBond(i);
            int f = b.getFlags();
            int stereo = 0;
            if (b.getType() == 1) {
                int w = f & StereoConstants.WAVY;
                // Only single bonds get a wedge code. The flags are masked with WAVY, and UP
                // becomes 1, DOWN becomes 6, WAVY becomes 4, and anything else becomes 0.
                stereo = w == StereoConstants.UP ? 1 : w == StereoConstants.DOWN ? 6 : w == StereoConstants.WAVY ? 4 : 0;
            } else if (b.getType() == MolBond.DOUBLE && (f & StereoConstants.CTUMASK) == (StereoConstants.CIS | StereoConstants.TRANS)) {
                stereo = 3;
            }
            // Atom indices are 1-based in the file, hence the +1 on indexOf.
            sb.append(String.format(Locale.ROOT, "%3d%3d%3d%3d%n",
                    m.indexOf(b.getAtom1()) + 1, m.indexOf(b.getAtom2()) + 1, b.getType(), stereo));
        }
        // Each M  CHG line carries at most 8 entries. For example, 10 charged atoms give one line
        // of 8 and one line of 2.
        for (int i = 0; i < charges.size(); i += 8) {
            List<String> part = charges.subList(i, Math.min(i + 8, charges.size()));
            sb.append(String.format(Locale.ROOT, "M  CHG%3d", part.size())).append(String.join("", part)).append('\n');
        }
        sb.append("M  END\n");
        return sb.toString();
    }

    private static String sdf(Molecule m) {
        // An SD record is the molfile followed by one data item per property and then the record
        // terminator.
        StringBuilder sb = new StringBuilder(molfile(m));
        for (int i = 0; i < m.getPropertyCount(); i++) {
            String key = m.getPropertyKey(i);
            // Each value is converted to text by MPropHandler. A null result is written as an
            // empty value line, and every item is followed by a blank line.
            String value = MPropHandler.convertToString(m.properties(), key);
            sb.append("> <").append(key).append(">\n").append(value == null ? "" : value).append("\n\n");
        }
        return sb.append("$$$$\n").toString();
    }

    // ---- XML document ----

    private static String mrv(Molecule m) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // The dimension decides whether atoms get x3/y3/z3 or only x2/y2 attributes.
        boolean d3 = m.getDim() == 3;
        String name = m.getName();
        sb.append("<cml>\n<MDocument>\n<MChemicalStruct>\n<molecule molID=\"m1\"");
        if (name != null && !name.isEmpty()) {
            sb.append(" title=\"").append(xml(name)).append('"');
        }
        sb.append(">\n<atomArray>\n");
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            sb.append(String.format(Locale.ROOT, "<atom id=\"a%d\" elementType=\"%s\"", i + 1, xml(symbol(a.getAtno()))));
            if (d3) {
                sb.append(String.format(Locale.ROOT, " x3=\"%.4f\" y3=\"%.4f\" z3=\"%.4f\"", a.getX(), a.getY(), a.getZ()));
            } else {
                sb.append(String.format(Locale.ROOT, " x2=\"%.4f\" y2=\"%.4f\"", a.getX(), a.getY()));
            }
            // Charge and map attributes are written only when they are nonzero.
            if (a.getCharge() != 0) {
                sb.append(" formalCharge=\"").append(a.getCharge()).append('"');
            }
            if (a.getAtomMap() != 0) {
                sb.append(" mrvMap=\"").append(a.getAtomMap()).append('"');
            }
            sb.append("/>\n");
        }
        sb.append("</atomArray>\n<bondArray>\n");
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            sb.append(String.format(Locale.ROOT, "<bond id=\"b%d\" atomRefs2=\"a%d a%d\" order=\"%s\"/>%n", i + 1,
                    m.indexOf(b.getAtom1()) + 1, m.indexOf(b.getAtom2()) + 1,
                    b.getType() == MolBond.AROMATIC ? "A" : String.valueOf(b.getType())));
        }
        return sb.append("</bondArray>\n</molecule>\n</MChemicalStruct>\n</MDocument>\n</cml>\n").toString();
    }

    private static String xml(String s) {
        // The ampersand is replaced first, so the entities added by the later replacements are not
        // escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- SMILES ----

    private static String smiles(Molecule m, boolean noH) {
        int n = m.getAtomCount();
        // skip marks hydrogens left out of the string. extraH counts, for each parent atom, the
        // hydrogens folded into it.
        boolean[] skip = new boolean[n];
        int[] extraH = new int[n];
        if (noH) {
            for (int i = 0; i < n; i++) {
                MolAtom a = m.getAtom(i);
                // A hydrogen is dropped only when it is neutral, unmapped, and single-bonded to
                // exactly one non-hydrogen. H2 and bridging hydrogens stay as atoms.
                if (a.getAtno() == 1 && a.getCharge() == 0 && a.getAtomMap() == 0 && a.getBondCount() == 1
                        && a.getLigand(0).getAtno() != 1 && a.getBond(0).getType() == 1) {
                    skip[i] = true;
                    extraH[m.indexOf(a.getLigand(0))]++;
                }
            }
        }
        SmilesWriter w = new SmilesWriter(m, skip, extraH);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // An atom still unnumbered after earlier walks starts a new disconnected part. Each
            // new part after the first is preceded by '.'.
            if (!skip[i] && w.order[i] < 0) {
                if (sb.length() > 0) {
                    sb.append('.');
                }
                // Numbering must finish before writing, because write needs every closure bond
                // recorded at both of its ends.
                w.number(i, null);
                w.write(i, null, sb);
            }
        }
        return sb.toString();
    }

    /** Depth-first SMILES writer: numbering finds the ring closures, writing emits the string. */
    private static class SmilesWriter {
        final Molecule m;
        final boolean[] skip;
        final int[] extraH;
        /**
         * order holds each atom's depth-first visit number, or -1 while the atom is unvisited.
         */
        final int[] order;
        final List<List<MolBond>> closures = new ArrayList<>();
        /**
         * open and digits are parallel lists: a ring bond opened but not yet closed, and the digit
         * it holds.
         */
        final List<MolBond> open = new ArrayList<>();
        final List<Integer> digits = new ArrayList<>();
        int count;

        SmilesWriter(Molecule m, boolean[] skip, int[] extraH) {
            this.m = m;
            this.skip = skip;
            this.extraH = extraH;
            order = new int[m.getAtomCount()];
            java.util.Arrays.fill(order, -1);
            for (int i = 0; i < order.length; i++) {
                closures.add(new ArrayList<>());
            }
        }

        /**
         * A bond is emitted only when neither of its atoms was dropped as a folded hydrogen.
         */
        private boolean written(MolBond b) {
            return !skip[m.indexOf(b.getAtom1())] && !skip[m.indexOf(b.getAtom2())];
        }

        /** Numbers the atoms depth first and records each ring-closure bond at both its atoms. */
        void number(int v, MolBond from) {
            order[v] = count++;
            MolAtom a = m.getAtom(v);
            for (int k = 0; k < a.getBondCount(); k++) {
                MolBond b = a.getBond(k);
                int w = m.indexOf(a.getLigand(k));
                // The bond just walked in by is skipped, so the parent is not taken for a ring
                // closure.
                if (b == from || !written(b)) {
                    continue;
                }
                if (order[w] < 0) {
                    number(w, b);
                } else if (order[w] < order[v]) {
                    closures.get(w).add(b);
                    closures.get(v).add(b);
                }
            }
        }

        void write(int v, MolBond from, StringBuilder sb) {
            MolAtom a = m.getAtom(v);
            // Ring digits must follow the atom directly and come before any branch.
            sb.append(atom(a, v));
            for (MolBond b : closures.get(v)) {
                int slot = open.indexOf(b);
                // A bond already open is being closed. Its digit is written without a bond symbol
                // and freed for reuse.
                if (slot >= 0) {
                    int d = digits.get(slot);
                    open.remove(slot);
                    digits.remove(slot);
                    sb.append(d < 10 ? String.valueOf(d) : "%" + d);
                } else {
                    // Opening uses the lowest digit not in use. Digits from 10 up take the "%"
                    // prefix, for example "%12".
                    int d = 1;
                    while (digits.contains(d)) {
                        d++;
                    }
                    open.add(b);
                    digits.add(d);
                    sb.append(bond(b)).append(d < 10 ? String.valueOf(d) : "%" + d);
                }
            }
            List<MolBond> children = new ArrayList<>();
            for (int k = 0; k < a.getBondCount(); k++) {
                MolBond b = a.getBond(k);
                int w = m.indexOf(a.getLigand(k));
                // Neighbours with a higher number that are reached by non-closure bonds are
                // exactly this atom's tree children in the numbering walk.
                if (b != from && written(b) && order[w] > order[v] && !closures.get(v).contains(b)) {
                    children.add(b);
                }
            }
            for (int c = 0; c < children.size(); c++) {
                MolBond b = children.get(c);
                // Every child except the last is written in parentheses, and the last one
                // continues the chain. Three children A, B, C give "(A)(B)C".
                boolean branch = c < children.size() - 1;
                sb.append(branch ? "(" : "").append(bond(b));
                write(m.indexOf(b.getOtherAtom(a)), b, sb);
                sb.append(branch ? ")" : "");
            }
        }

        /**
         * An atom is aromatic when its element is in AROMATIC and it has at least one aromatic
         * bond.
         */
        private boolean aromatic(MolAtom a) {
            if (!AROMATIC.contains(" " + symbol(a.getAtno()) + " ")) {
                return false;
            }
            for (int k = 0; k < a.getBondCount(); k++) {
                if (a.getBond(k).getType() == MolBond.AROMATIC) {
                    return true;
                }
            }
            return false;
        }

        String bond(MolBond b) {
            // A single bond between two aromatic atoms is written explicitly as "-", so it is not
            // read as aromatic. An aromatic bond is written as ":" only when its atoms are not
            // both aromatic.
            boolean both = aromatic(b.getAtom1()) && aromatic(b.getAtom2());
            switch (b.getType()) {
                case 1:
                    return both ? "-" : "";
                case 2:
                    return "=";
                case 3:
                    return "#";
                case 4:
                    return both ? "" : ":";
                default:
                    return "~";
            }
        }

        String atom(MolAtom a, int v) {
            String sym = symbol(a.getAtno());
            boolean arom = aromatic(a);
            // The hydrogen count includes the explicit hydrogens folded into this atom.
            int h = a.getImplicitHcount() + extraH[v];
            int sum = 0;
            int ar = 0;
            for (int k = 0; k < a.getBondCount(); k++) {
                MolBond b = a.getBond(k);
                if (written(b)) {
                    int t = b.getType();
                    if (t == MolBond.AROMATIC) {
                        ar++;
                    } else {
                        sum += t >= 1 && t <= 3 ? t : 1;
                    }
                }
            }
            // Aromatic bonds count together as their number plus one. A benzene carbon with two
            // aromatic bonds gets a sum of 3, so implied gives 4 - 3 = 1 hydrogen and the atom is
            // written as a bare "c".
            sum += ar > 0 ? ar + 1 : 0;
            String out = arom ? sym.toLowerCase(Locale.ROOT) : sym;
            // A wildcard is written bare only when it has no map and no charge.
            if (sym.equals("*") && a.getAtomMap() == 0 && a.getCharge() == 0) {
                return "*";
            }
            // The bracket is left off only when a reader would infer the same hydrogen count. A
            // neutral NH4 has a sum of 0 but h = 4, while implied gives 3, so it is written as
            // "[NH4]".
            if (ORGANIC.contains(" " + sym + " ") && a.getCharge() == 0 && a.getAtomMap() == 0 && h == implied(sym, sum)) {
                return out;
            }
            StringBuilder sb = new StringBuilder("[").append(out);
            if (h > 0) {
                // One hydrogen is written as "H" and more as "H" plus the count. Charges follow
                // the same pattern: +1 becomes "+" and -2 becomes "-2".
                sb.append('H').append(h > 1 ? String.valueOf(h) : "");
            }
            int c = a.getCharge();
            if (c != 0) {
                sb.append(c > 0 ? '+' : '-').append(Math.abs(c) > 1 ? String.valueOf(Math.abs(c)) : "");
            }
            if (a.getAtomMap() != 0) {
                sb.append(':').append(a.getAtomMap());
            }
            return sb.append(']').toString();
        }

        /** The hydrogen count a SMILES reader gives a bare organic-subset atom with bond order sum s. */
        private static int implied(String sym, int s) {
            int[] v;
            switch (sym) {
                case "B":
                    v = new int[] {3};
                    break;
                case "C":
                    v = new int[] {4};
                    break;
                case "N":
                case "P":
                    v = new int[] {3, 5};
                    break;
                case "O":
                    v = new int[] {2};
                    break;
                case "S":
                    v = new int[] {2, 4, 6};
                    break;
                default:
                    v = new int[] {1};
            }
            // The first listed valence at or above the bond sum wins. For S with a sum of 3, 2 is
            // too small and 4 gives 1 hydrogen. A sum above every listed valence gives 0.
            for (int val : v) {
                if (val >= s) {
                    return val - s;
                }
            }
            return 0;
        }
    }
}
