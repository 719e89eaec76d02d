package beldetia.marvin.modelling.struc;

import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.modelling.interfacing.CxnMoleculeInput;
import beldetia.marvin.modelling.interfacing.MultipleConformerResult;
import beldetia.struc.Molecule;

import java.util.Map;

/**
 * The conformers of a molecule, kept as one text property (KEY) on it. First line: the atom
 * count and the conformer count; then one line per conformer: its energy in kcal/mol (NaN if
 * unknown) and the x y z of each atom. Nothing here computes conformers.
 * The boolean parameters are not read: callers pass only false, and no meaning is known for them.
 */
public class ConformersDescriptor {

    /** Property key of the descriptor. */
    public static final String KEY = "CLEAN3D_CONFORMERS";

    private ConformersDescriptor() {
    }

    /** Writes the conformers of r into m's descriptor. */
    public static void store(Molecule m, MultipleConformerResult r) {
        int n = m.getAtomCount();
        // e.g. 2 atoms and 1 conformer give "2 1" followed by one line of 7 numbers.
        StringBuilder b = new StringBuilder().append(n).append(' ').append(r.size());
        for (int c = 0; c < r.size(); c++) {
            // Double.toString writes NaN as "NaN", which Double.parseDouble reads back.
            b.append('\n').append(r.getEnergy(c));
            for (double v : r.getCoordinates(c)) {
                b.append(' ').append(v);
            }
        }
        m.setProperty(KEY, b.toString());
    }

    /** Removes m's descriptor, if it has one. */
    public static void remove(Molecule m) {
        ((Map<?, ?>) m.properties()).remove(KEY);
    }

    public static boolean checkDescriptorPresence(Molecule m, boolean unused) {
        // Tests presence only; the content may still fail to parse.
        return MPropHandler.convertToString(m.properties(), KEY) != null;
    }

    /** True when m has a descriptor that parses and fits m's atom count. */
    public static boolean checkConformersDescriptor(Molecule m, boolean unused) {
        return parse(m) != null;
    }

    /** Conformer rows {energy, x0, y0, z0, ...} of m's descriptor, or null if it is missing or bad. */
    private static double[][] parse(Molecule m) {
        String s = MPropHandler.convertToString(m.properties(), KEY);
        if (s == null) {
            return null;
        }
        // trim drops the surrounding newlines, so the line count matches the conformer count.
        String[] lines = s.trim().split("\n");
        try {
            String[] head = lines[0].trim().split("\\s+");
            int n = Integer.parseInt(head[0]);
            int count = Integer.parseInt(head[1]);
            // The count must equal the remaining lines exactly; one extra or missing row rejects
            // the whole descriptor.
            if (head.length != 2 || n != m.getAtomCount() || count != lines.length - 1) {
                return null;
            }
            double[][] rows = new double[count][];
            for (int c = 0; c < count; c++) {
                String[] t = lines[c + 1].trim().split("\\s+");
                // Each row holds the energy plus 3 values per atom; e.g. 2 atoms need 7 tokens.
                if (t.length != 1 + 3 * n) {
                    return null;
                }
                rows[c] = new double[t.length];
                for (int k = 0; k < t.length; k++) {
                    rows[c][k] = Double.parseDouble(t[k]);
                }
            }
            return rows;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * One 3D copy of m per stored conformer, with its coordinates and energy property and
     * without the descriptor; empty if m has no valid descriptor.
     */
    public static Molecule[] constructConformers(Molecule m) {
        double[][] rows = parse(m);
        if (rows == null) {
            return new Molecule[0];
        }
        Molecule[] out = new Molecule[rows.length];
        for (int c = 0; c < rows.length; c++) {
            // Each copy starts from m, so it carries the descriptor until it is removed below.
            Molecule conf = m.cloneMolecule();
            for (int i = 0; i < conf.getAtomCount(); i++) {
                conf.getAtom(i).setXYZ(rows[c][1 + 3 * i], rows[c][2 + 3 * i], rows[c][3 + 3 * i]);
            }
            conf.setDim(3);
            // NaN removes any energy copied from m, so an unrelated value is not shown.
            if (Double.isNaN(rows[c][0])) {
                ((Map<?, ?>) conf.properties()).remove(CxnMoleculeInput.ENERGY_KEY);
            } else {
                conf.setProperty(CxnMoleculeInput.ENERGY_KEY, Double.toString(rows[c][0]));
            }
            // Removed so that each copy does not carry all the conformers again.
            remove(conf);
            out[c] = conf;
        }
        return out;
    }

    /**
     * The conformers stored in m; without a valid descriptor a copy of m if m is 3D, otherwise
     * none.
     */
    public static Molecule[] getConformers(Molecule m, boolean unused) {
        // A valid descriptor wins over m's own coordinates.
        if (parse(m) != null) {
            return constructConformers(m);
        }
        // A flat or 2D molecule without a descriptor gives an empty array, not m itself.
        if (new CxnMoleculeInput(m).isMolecule3D()) {
            return new Molecule[] {m.cloneMolecule()};
        }
        return new Molecule[0];
    }
}
