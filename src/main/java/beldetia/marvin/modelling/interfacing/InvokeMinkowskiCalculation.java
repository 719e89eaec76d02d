package beldetia.marvin.modelling.interfacing;

import beldetia.calculations.clean.Opt3D;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.multiDim;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.SelectionMolecule;

import java.util.BitSet;
import java.util.Random;

/**
 * The distance geometry builder: embeds the molecule with Opt3D so that bonded and 1-3 atom
 * distances meet the Dreiding bond lengths and angles and other atoms keep apart. Each trial
 * starts from random coordinates (seeded by the trial number); odd trials of molecules up to
 * MAX_4D_ATOMS atoms are first embedded in four dimensions, which lets atoms pass each other,
 * then squeezed into 3D. The conformers are not optimized (opt limit -1, no energies).
 * Stereo (chirality, E/Z) is not controlled.
 */
public class InvokeMinkowskiCalculation extends InvokeCalculation {

    /** Largest molecule that gets a 4D pass (it is slow for bigger ones). */
    static final int MAX_4D_ATOMS = 40;

    private CleanSettings settings;

    public void setSettings(CleanSettings settings) {
        this.settings = settings;
    }

    @Override
    public Object invoke(Object in, boolean flag) throws CalculationFailedException, CalculationAbortedException {
        myMolecule mol = asResult(in).getMolecule();
        int n = mol.anum.length;
        // settings must be set before invoke. With a trial count of 0 or less the result holds no
        // conformers.
        int trials = settings.getTrialCount();
        long deadline = settings.getDeadlineMillis();
        debugPrintout debug = CleanArgs.getDebug();

        // Dreiding atom types give the target bond lengths and angles.
        Opt3D.Dreiding dr = OptimizerCalculation.forceField(mol, new multiDim(n, 3), debug);
        int[] types = dr.getTypes();
        int[] b1 = dr.getBAtom1();
        int[] b2 = dr.getBAtom2();
        int[][] ctab = dr.getCTab();

        // A bond graph for Opt3D; its new atoms carry atomic numbers only, no coordinates.
        SelectionMolecule sm = new SelectionMolecule();
        MolAtom[] atoms = new MolAtom[n];
        for (int i = 0; i < n; i++) {
            atoms[i] = new MolAtom(mol.anum[i]);
            sm.add(atoms[i]);
        }
        for (int k = 0; k < b1.length; k++) {
            sm.add(new MolBond(atoms[b1[k]], atoms[b2[k]]));
        }

        // Squared target distances and flags in the ragged upper triangle [i][j-i-1]:
        // 1 bonded, 2 for the 1-3 pairs of an angle, 0 (only kept apart) for the rest.
        double[][] metric = new double[n][];
        double[][] flags = new double[n][];
        for (int i = 0; i < n; i++) {
            // Row i has n-i-1 entries, so pair (i,j) with j>i sits at [i][j-i-1]; e.g. n=4 gives
            // rows of 3, 2, 1 and 0.
            metric[i] = new double[n - i - 1];
            flags[i] = new double[n - i - 1];
        }
        for (int c = 0; c < n; c++) {
            for (int u = 0; u < ctab[c].length; u++) {
                for (int v = u + 1; v < ctab[c].length; v++) {
                    // The pair is ordered so that it lands in the upper triangle.
                    int a = Math.min(ctab[c][u], ctab[c][v]);
                    int b = Math.max(ctab[c][u], ctab[c][v]);
                    double la = Opt3D.DreidingEqn.Bond(types[a], types[c]);
                    double lb = Opt3D.DreidingEqn.Bond(types[b], types[c]);
                    double cos = Math.cos(Opt3D.DreidingParms.AngleInRadian[types[c]]);
                    // Law of cosines at centre c: la=lb=1.5 and cos -1/3 give 2.25+2.25+1.5 = 6.0,
                    // about 2.45 Å. A pair that is 1-3 through two centres keeps the last centre's
                    // value.
                    metric[a][b - a - 1] = la * la + lb * lb - 2 * la * lb * cos;
                    flags[a][b - a - 1] = 2;
                }
            }
        }
        // Bonds are written after the angles, so a pair that is both bonded and 1-3, as in a
        // three-membered ring, keeps the bond length and flag 1.
        for (int k = 0; k < b1.length; k++) {
            int a = Math.min(b1[k], b2[k]);
            int b = Math.max(b1[k], b2[k]);
            double l = Opt3D.DreidingEqn.Bond(types[a], types[b]);
            metric[a][b - a - 1] = l * l;
            flags[a][b - a - 1] = 1;
        }
        // neighbors[i] holds only the j > i that have a bond or angle target, mirroring the
        // triangle.
        BitSet[] neighbors = new BitSet[n];
        for (int i = 0; i < n; i++) {
            neighbors[i] = new BitSet(n);
            for (int j = i + 1; j < n; j++) {
                if (flags[i][j - i - 1] != 0) {
                    neighbors[i].set(j);
                }
            }
        }
        // One array reused by every Opt3D run across all trials.
        int[] active = new int[n];

        MultipleConformerResult out = new MultipleConformerResult(mol);
        for (int trial = 1; trial <= trials; trial++) {
            // Checked once per trial only: an embedding already running is not interrupted, and
            // the throw drops the conformers built so far.
            if (System.currentTimeMillis() > deadline) {
                throw new CalculationAbortedException("time limit reached while building");
            }
            // Seeding with the trial number makes each run repeat exactly.
            Random rnd = new Random(trial);
            double[] x3;
            // Trials 1, 3, 5... go through 4D when n <= 40. Even trials, and every trial of a
            // larger molecule, start in 3D.
            if (trial % 2 == 1 && n <= MAX_4D_ATOMS) {
                double[] x4 = RandomCoordinatesCalculation.randomCoordinates(n, 4, rnd);
                new Opt3D(sm, metric, flags, neighbors, active, 4, new double[] {1, 1, 1, 1}, 3, debug)
                    .findMin(x4, 1e-6, System.currentTimeMillis());
                x3 = new double[n * 3];
                for (int i = 0; i < n; i++) {
                    // Drops the fourth coordinate of each atom: stride 4 in, stride 3 out.
                    System.arraycopy(x4, i * 4, x3, i * 3, 3);
                }
            } else {
                x3 = RandomCoordinatesCalculation.randomCoordinates(n, 3, rnd);
            }
            new Opt3D(sm, metric, flags, neighbors, active, 3, new double[] {1, 1, 1}, 3, debug)
                .findMin(x3, 1e-6, System.currentTimeMillis());
            // NaN: built, not evaluated; out keeps opt limit -1.
            out.add(x3, Double.NaN);
        }
        return out;
    }
}
