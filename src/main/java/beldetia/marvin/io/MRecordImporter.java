package beldetia.marvin.io;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the records of a molecule file one by one: MDL molfiles (V2000) and SD files, whose
 * records end with a "$$$$" line. The name line of a record becomes the molecule's name and the
 * SD data items its properties.
 */
public class MRecordImporter {
    /**
     * The order is the atomic number: index i holds element i + 1, so "C" at index 5 gives 6. atno
     * depends on this.
     */
    private static final String[] SYMBOLS = ("H He Li Be B C N O F Ne Na Mg Al Si P S Cl Ar K Ca Sc Ti"
            + " V Cr Mn Fe Co Ni Cu Zn Ga Ge As Se Br Kr Rb Sr Y Zr Nb Mo Tc Ru Rh Pd Ag Cd In Sn Sb"
            + " Te I Xe Cs Ba La Ce Pr Nd Pm Sm Eu Gd Tb Dy Ho Er Tm Yb Lu Hf Ta W Re Os Ir Pt Au Hg"
            + " Tl Pb Bi Po At Rn Fr Ra Ac Th Pa U Np Pu Am Cm Bk Cf Es Fm Md No Lr Rf Db Sg Bh Hs"
            + " Mt Ds Rg Cn Nh Fl Mc Lv Ts Og").split(" ");

    private final BufferedReader reader;
    private int recordCount;
    /** Whether the last record read ended with a "$$$$" line. */
    private boolean sdf;

    /**
     * @param in the input
     * @param opts the format: null to recognise it from the records, otherwise "mol" or "sdf"
     */
    public MRecordImporter(MolInputStream in, Object opts) {
        // Only the value is checked; null, "mol" and "sdf" all read alike, since "$$$$" lines mark
        // SD records.
        if (opts != null && !"mol".equals(opts) && !"sdf".equals(opts)) {
            throw new IllegalArgumentException("unsupported format: " + opts);
        }
        // ISO-8859-1 maps every byte to one char, so no byte fails to decode and column positions
        // stay byte positions.
        reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
    }

    /**
     * Reads the next record into m, which is cleared first.
     *
     * @return m, or null at the end of the input (m is then left as it was)
     * @throws MRecordParseException if the record is not a molfile
     * @throws MolFormatException if the molfile is broken
     */
    public Molecule readMol(Molecule m) throws MRecordParseException, MolFormatException, IOException {
        List<String> rec = nextRecord();
        if (rec == null) {
            return null;
        }
        parse(rec, m);
        return m;
    }

    /**
     * Passes over the next record without parsing it.
     *
     * @return the record's name line, or null at the end of the input
     */
    public Object skipRecord() throws IOException {
        List<String> rec = nextRecord();
        return rec == null ? null : rec.get(0);
    }

    /** The lines of the next record without its "$$$$" line; null when only blank lines are left. */
    private List<String> nextRecord() throws IOException {
        List<String> lines = new ArrayList<>();
        boolean blank = true;
        // This is reset per record so that parse reports the format of the record just read.
        sdf = false;
        String line;
        while ((line = reader.readLine()) != null) {
            // The check is a prefix test, so a "$$$$" line with trailing text also ends a record,
            // even when no lines precede it.
            if (line.startsWith("$$$$")) {
                recordCount++;
                sdf = true;
                return lines;
            }
            lines.add(line);
            blank &= line.trim().isEmpty();
        }
        // Blank lines after the last "$$$$" end the input instead of forming a record.
        if (blank) {
            return null;
        }
        recordCount++;
        return lines;
    }

    private void parse(List<String> rec, Molecule m) throws MRecordParseException, MolFormatException {
        int n = rec.size();
        // The counts line is the fourth, after the name, program and comment lines.
        String counts = n > 3 ? rec.get(3) : "";
        if (counts.contains("V3000")) {
            throw new MRecordParseException("record " + recordCount + ": V3000 molfiles are not read");
        }
        // The atom and bond counts are in columns 0-2 and 3-5. The default -1 makes a missing or
        // non-numeric counts line read as "not a molfile".
        int na = field(counts, 0, 3, -1);
        int nb = field(counts, 3, 6, -1);
        if (na < 0 || nb < 0) {
            throw new MRecordParseException("record " + recordCount + ": not a molfile (no counts line)");
        }
        // For example, 5 atoms and 4 bonds need at least 4 + 5 + 4 = 13 lines.
        if (n < 4 + na + nb) {
            throw new MolFormatException("record " + recordCount + ": the atom or bond block is cut short");
        }
        // m is cleared only after the checks above, so those rejections leave it untouched; errors
        // further down leave it partly filled. Removing from the end keeps the lower indices
        // valid.
        for (int i = m.getAtomCount() - 1; i >= 0; i--) {
            m.removeAtom(i);
        }
        // the container of the previous record's properties
        ((java.util.Map<?, ?>) m.properties()).clear();
        m.setName(rec.get(0).trim());
        m.setInputFormat(sdf ? "sdf" : "mol");
        MolAtom[] atoms = new MolAtom[na];
        boolean flat = true;
        for (int i = 0; i < na; i++) {
            String l = rec.get(4 + i);
            // x, y and z are 10-column fields at 0, 10 and 20. A line shorter than 30 columns is
            // rejected by coord.
            double x = coord(l, 0);
            double y = coord(l, 10);
            double z = coord(l, 20);
            // flat stays true only if every z is exactly 0. It decides the dimension when the
            // header gives none.
            flat &= z == 0;
            // The symbol is in columns 31-33. A line too short to reach it yields "", which atno
            // rejects.
            MolAtom a = new MolAtom(atno(l.length() > 31 ? l.substring(31, Math.min(34, l.length())).trim() : ""), x, y, z);
            int chargeCode = field(l, 36, 39, 0);
            // Codes 1, 2, 3 give +3, +2, +1, and 5, 6, 7 give -1, -2, -3. Code 4 and anything
            // outside 1..7 give 0.
            a.setCharge(chargeCode >= 1 && chargeCode <= 7 && chargeCode != 4 ? 4 - chargeCode : 0);
            a.setAtomMap(field(l, 60, 63, 0));
            atoms[i] = a;
            // atoms[] lets bond lines refer to atoms by their 1-based position.
            m.add(a);
        }
        for (int i = 0; i < nb; i++) {
            String l = rec.get(4 + na + i);
            int a1 = field(l, 0, 3, 0);
            int a2 = field(l, 3, 6, 0);
            int type = field(l, 6, 9, 0);
            int stereo = field(l, 9, 12, 0);
            // This rejects atom numbers outside 1..na, self-bonds, and types outside 1..9.
            if (a1 < 1 || a1 > na || a2 < 1 || a2 > na || a1 == a2 || type < 1 || type > 9) {
                throw new MolFormatException("record " + recordCount + ": bad bond line " + (i + 1) + ": " + l);
            }
            // flags start as the bond type, and the stereo constants are ORed onto it.
            int flags = type;
            if (type == 1) {
                // For single bonds, stereo 1 gives UP, 6 gives DOWN and 4 gives WAVY; other values
                // give none.
                flags |= stereo == 1 ? StereoConstants.UP : stereo == 6 ? StereoConstants.DOWN
                        : stereo == 4 ? StereoConstants.WAVY : 0;
            } else if (type == MolBond.DOUBLE && stereo == 3) {
                // Double-bond stereo 3 sets both CIS and TRANS together.
                flags |= StereoConstants.TRANS | StereoConstants.CIS;
            }
            m.add(new MolBond(atoms[a1 - 1], atoms[a2 - 1], flags));
        }
        int k = 4 + na + nb;
        boolean chargeLines = false;
        // k stops on the "M  END" line, and the data loop below steps past it. Without that line k
        // ends at n, so no data items are read.
        for (; k < n && !rec.get(k).startsWith("M  END"); k++) {
            String l = rec.get(k);
            if (l.startsWith("M  CHG")) {
                // The first "M  CHG" line zeroes every atom-block charge, so the charge lines
                // alone define the charges.
                if (!chargeLines) {
                    for (MolAtom a : atoms) {
                        a.setCharge(0);
                    }
                    chargeLines = true;
                }
                // For "M  CHG  2   1  -1   3   1", t = [2, 1, -1, 3, 1]. The count t[0] is skipped
                // and pairs are read from t[1]; a trailing odd token is ignored.
                String[] t = l.substring(6).trim().split("\\s+");
                try {
                    for (int j = 1; j + 1 < t.length; j += 2) {
                        atoms[Integer.parseInt(t[j]) - 1].setCharge(Integer.parseInt(t[j + 1]));
                    }
                } catch (RuntimeException e) {
                    throw new MolFormatException("record " + recordCount + ": bad charge line: " + l);
                }
            }
        }
        // SD data items: "> <key>" then the value lines up to a blank line
        for (k++; k < n; k++) {
            String l = rec.get(k);
            // The key runs from the first '<' to the next '>'. Lines not starting with '>' are
            // skipped.
            int open = l.indexOf('<');
            int close = l.indexOf('>', open + 1);
            if (!l.startsWith(">") || open < 0 || close < 0) {
                continue;
            }
            StringBuilder value = new StringBuilder();
            // Value lines run to the first empty line or the end of the record and are joined with
            // "\n". A whitespace-only line counts as a value line.
            for (k++; k < n && !rec.get(k).isEmpty(); k++) {
                value.append(value.length() > 0 ? "\n" : "").append(rec.get(k));
            }
            m.setProperty(l.substring(open + 1, close), value.toString());
        }
        String header = rec.size() > 1 ? rec.get(1) : "";
        // The dimension code is in columns 20-21 of the program line. "3D" gives 3; a blank code
        // gives 3 only when some z is nonzero; anything else, "2D" included, gives 2.
        String dim = header.length() >= 22 ? header.substring(20, 22) : "";
        m.setDim(dim.equals("3D") || dim.isBlank() && !flat ? 3 : 2);
    }

    /**
     * A, Q and * map to fixed codes above the element range. Anything else must match an element
     * symbol exactly, case included.
     */
    private static int atno(String sym) throws MolFormatException {
        switch (sym) {
            case "A":
                return 128;
            case "Q":
                return 129;
            case "*":
                return 136;
            default:
                for (int i = 0; i < SYMBOLS.length; i++) {
                    if (SYMBOLS[i].equals(sym)) {
                        return i + 1;
                    }
                }
                // This is a static helper, so the message has no record number.
                throw new MolFormatException("unknown atom symbol '" + sym + "'");
        }
    }

    private double coord(String l, int from) throws MolFormatException {
        try {
            // A line shorter than from + 10 fails in substring and is reported like a non-number.
            return Double.parseDouble(l.substring(from, from + 10).trim());
        } catch (RuntimeException e) {
            throw new MolFormatException("record " + recordCount + ": bad atom line: " + l);
        }
    }

    /** The integer in columns [from, to) of l, or def where the columns are absent or blank. */
    private static int field(String l, int from, int to, int def) {
        if (l.length() <= from) {
            return def;
        }
        String s = l.substring(from, Math.min(to, l.length())).trim();
        if (s.isEmpty()) {
            return def;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            // Non-numeric text gives def, the same as blank columns.
            return def;
        }
    }
}
