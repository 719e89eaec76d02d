package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/** The molecule of a 3D clean: where the calculations read it from and write their results to. */
public class CxnMoleculeInput {

    /** Property key of the force field energy in kcal/mol, or "failed" / "aborted". */
    public static final String ENERGY_KEY = "CLEAN3D_ENERGY";

    private final Molecule m;

    public CxnMoleculeInput(Molecule m) {
        this.m = m;
    }

    /** True when the molecule is 3D and not flat: dim 3 and some z coordinate not 0. */
    public boolean isMolecule3D() {
        // A 2D molecule counts as flat even when its atoms hold z values.
        if (m.getDim() != 3) {
            return false;
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            // Exact comparison: any nonzero z, however small, makes it 3D. A molecule with no
            // atoms gives false.
            if (m.getAtom(i).getZ() != 0) {
                return true;
            }
        }
        return false;
    }

    /** The molecule's topology with its current coordinates as the one, unoptimized, conformer. */
    MultipleConformerResult getCurrentConformer() {
        MultipleConformerResult r = new MultipleConformerResult(new myMolecule(m));
        // Three values per atom in atom order, matching the atom indices of myMolecule.
        double[] x = new double[m.getAtomCount() * 3];
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            x[i * 3] = a.getX();
            x[i * 3 + 1] = a.getY();
            x[i * 3 + 2] = a.getZ();
        }
        // NaN energy: the coordinates are used as they stand, with no force field value.
        r.add(x, Double.NaN);
        return r;
    }

    public void storeEnergy(double e) {
        // Stored as text, e.g. -12.5 becomes "-12.5". The failed and aborted markers share this
        // key, so a reader must not assume it parses as a number.
        m.setProperty(ENERGY_KEY, Double.toString(e));
    }

    public void storeEnergyFailed() {
        m.setProperty(ENERGY_KEY, "failed");
    }

    public void storeEnergyAborted() {
        m.setProperty(ENERGY_KEY, "aborted");
    }

    /**
     * Writes the first (lowest energy) conformer into the atom coordinates and sets dim 3. With
     * ca the conformers are also stored in the molecule's conformers descriptor; without, a
     * descriptor left from before is removed.
     */
    public void storeConformer(MultipleConformerResult r, boolean ca) throws CalculationFailedException {
        int n = m.getAtomCount();
        // Checked before any atom is written, so an empty or mismatched result leaves the molecule
        // unchanged.
        if (r.size() == 0 || r.getCoordinates(0).length != n * 3) {
            throw new CalculationFailedException("the result does not fit the molecule's " + n + " atoms");
        }
        double[] x = r.getCoordinates(0);
        for (int i = 0; i < n; i++) {
            m.getAtom(i).setXYZ(x[i * 3], x[i * 3 + 1], x[i * 3 + 2]);
        }
        // Dim 3 is set even when every z is 0; isMolecule3D still reports such a molecule as flat.
        m.setDim(3);
        if (ca) {
            ConformersDescriptor.store(m, r);
        } else {
            ConformersDescriptor.remove(m);
        }
    }
}
