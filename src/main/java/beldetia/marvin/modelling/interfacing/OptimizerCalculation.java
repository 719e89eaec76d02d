package beldetia.marvin.modelling.interfacing;

import beldetia.calculations.clean.Clean3D;
import beldetia.calculations.clean.Opt3D;
import beldetia.calculations.clean.Optimization;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.build.fafuse.FragmentStore;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.multiDim;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.Pinger;
import beldetia.marvin.modelling.util.U;

/**
 * The Dreiding force field on each conformer. Mode 2 optimizes (conjugate gradients), orders the
 * conformers by energy, drops repeats and keeps one, or the [CA] count; mode 1 only gives the
 * energies. Energies are in kcal/mol.
 */
public class OptimizerCalculation extends InvokeCalculation {

    /** Mode: optimize (mode 1: energy only). */
    static final int OPTIMIZE = 2;

    /** Iteration limit of one conformer's optimization. */
    static final int MAX_ITERATIONS = 5000;
    /** Time limit of one conformer's optimization, in ms. */
    static final long CONFORMER_TIME_LIMIT = 5000;
    /** Conformers whose energies differ less than this (kcal/mol) count as the same minimum. */
    static final double SAME_ENERGY = 0.01;

    private final int mode;
    /**
     * Relative tolerance used when setOptLimit is never called.
     */
    private double optLimit = 1e-8;
    private CleanSettings settings;

    public OptimizerCalculation(int mode) {
        this.mode = mode;
    }

    /** Relative energy tolerance of the optimization. */
    public void setOptLimit(double optLimit) {
        this.optLimit = optLimit;
    }

    public void setCleanSettings(CleanSettings settings) {
        this.settings = settings;
    }

    /** Thrown by the function evaluation ping when the time limit has passed. */
    private static class TimeUp extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    @Override
    public Object invoke(Object in, boolean flag) throws CalculationFailedException, CalculationAbortedException {
        MultipleConformerResult input = asResult(in);
        myMolecule mol = input.getMolecule();
        // settings must be set before invoke.
        long deadline = settings.getDeadlineMillis();
        MultipleConformerResult out = new MultipleConformerResult(mol);
        for (int i = 0; i < input.size(); i++) {
            // Checked between conformers; within one conformer the evaluation ping checks the same
            // deadline.
            if (System.currentTimeMillis() > deadline) {
                throw new CalculationAbortedException("time limit reached while optimizing");
            }
            // Cloned so that optimizing in place never changes the input result.
            double[] x = input.getCoordinates(i).clone();
            out.add(x, run(mol, x, deadline));
        }
        if (mode == OPTIMIZE) {
            // Keeps one conformer unless [CA] is given. Repeats within SAME_ENERGY collapse, e.g.
            // of -10.004 and -10.000 only -10.004 stays.
            out.keepLowest(settings.isOptionCAGiven() ? settings.getReportedConformerCount() : 1, SAME_ENERGY);
            // The limit is set only after a real optimization; mode 1 carries the input's limit
            // forward.
            out.setOptLimit(optLimit);
        } else {
            out.setOptLimit(input.getOptLimit());
        }
        return out;
    }

    /** The energy of the conformer x; in mode 2 x is optimized in place first. */
    private double run(myMolecule mol, double[] x, long deadline)
            throws CalculationFailedException, CalculationAbortedException {
        int n = mol.anum.length;
        // store is the force field's coordinate buffer: the optimizer moves the atoms there, not
        // in x.
        multiDim store = new multiDim(n, 3);
        for (int a = 0; a < n; a++) {
            for (int d = 0; d < 3; d++) {
                store.putV(a, d, x[a * 3 + d]);
            }
        }
        debugPrintout debug = CleanArgs.getDebug();
        Opt3D.Dreiding dr = forceField(mol, store, debug);
        if (mode == OPTIMIZE) {
            Opt3D.MMOptimization mo = new Opt3D.MMOptimization(dr, debug);
            // Each function evaluation checks the overall deadline, separately from the
            // per-conformer CONFORMER_TIME_LIMIT.
            mo.setFunctEvalPing(new Pinger() {
                @Override
                public void ping() {
                    if (System.currentTimeMillis() > deadline) {
                        throw new TimeUp();
                    }
                }
            });
            try {
                Optimization.minimize(mo, optLimit, MAX_ITERATIONS, System.currentTimeMillis(), CONFORMER_TIME_LIMIT);
            } catch (TimeUp e) {
                throw new CalculationAbortedException("time limit reached while optimizing");
            } catch (Exception e) {
                throw new CalculationFailedException(e);
            }
            // Copies the optimized coordinates back, so the caller's x holds the result.
            for (int a = 0; a < n; a++) {
                for (int d = 0; d < 3; d++) {
                    x[a * 3 + d] = store.getV(a, d);
                }
            }
        }
        double e = dr.getEnergy();
        // A value U.isDoubleOK rejects, or a corrupted force field, fails the whole calculation
        // rather than just dropping this conformer.
        if (!U.isDoubleOK(e) || dr.getCorrupted()) {
            throw new CalculationFailedException("no valid force field energy (" + e + ")");
        }
        return e;
    }

    /** The Dreiding force field over the whole molecule, its coordinates held in store. */
    static Opt3D.Dreiding forceField(myMolecule mol, multiDim store, debugPrintout debug) {
        FragmentStore st = new FragmentStore(mol);
        Clean3D.FragmentOptimizer fo = new Clean3D.FragmentOptimizer(st, 0, st.seq.getAtomsForCommand(0), null);
        // The store must be set before the force field asks for its coordinate scratch.
        fo.setStoreMultiDim(store, true, 3);
        return new Opt3D.Dreiding(fo, debug);
    }
}
