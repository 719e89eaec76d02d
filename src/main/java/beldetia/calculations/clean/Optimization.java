package beldetia.calculations.clean;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.util.U;

import java.util.BitSet;

/**
 * Base of the 3D optimizations, on the conjugate gradient minimiser of FRPRMinimalization: a
 * subclass gives the energy and its gradient of a flat variable vector. minimize(FunctionOptimization,...)
 * minimises a force field given as a FunctionOptimization (Opt3D.MMOptimization) the same way.
 */
public abstract class Optimization extends FRPRMinimalization {

    debugPrintout debugOutput;
    /** Use evaluateGradient; otherwise numericGradient. */
    boolean analyticGradients = true;

    abstract double evaluateEnergy(double[] x);

    abstract double[] evaluateGradient(double[] x);

    /** The gradient by finite differences of evaluateEnergy. */
    abstract double[] numericGradient(double[] x);

    @Override
    double energy(double[] x) {
        return evaluateEnergy(x);
    }

    @Override
    double[] gradient(double[] x, double[] xi) {
        // The xi argument is not used here. The chosen gradient method returns its own array.
        return analyticGradients ? evaluateGradient(x) : numericGradient(x);
    }

    /**
     * Minimises from x, in place, to the relative energy tolerance tol; iterations[0] receives
     * the iteration count and t is the start time (ms) for the time limit. Returns the final
     * energy, or NaN if the minimiser failed with a checked exception.
     */
    double minimize(double[] x, double tol, int[] iterations, long t) {
        try {
            // The work array has the length of x, and x itself is overwritten with the result.
            return minimize(x, null, tol, iterations, new double[x.length], t);
        } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged. Only checked exceptions from the
            // minimiser turn into NaN.
            throw e;
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    /** A function of many variables with its gradient, e.g. a force field over atom coordinates. */
    public interface FunctionOptimization {
        /** Bits: 0 energy, 1 gradient, 2 numeric gradient, 3 copy the variables into the model first. */
        double GetFunction(BitSet bs);

        double[] getGradientsScratch();

        /** The variable vector, loaded from the model. */
        double[] getVariablesScratch();

        debugPrintout getDebug();

        int GetBlockSize();

        double GetXFunction(double x, double[] u);

        double GetDFunction(double x, double[] u);
    }

    /**
     * Minimises f by conjugate gradients to the relative energy tolerance tol, with at most
     * maxIterations iterations and until limitMs ms after t0. The minimum is left in f's
     * variables and model. A non-finite energy counts as +infinity; a start with no finite energy
     * is left as it is. Returns the final value of f.
     */
    public static double minimize(FunctionOptimization f, double tol, int maxIterations, long t0, long limitMs)
            throws Exception {
        // r and g are f's own scratch arrays. Writing a point into r is how f is told where to
        // evaluate.
        double[] r = f.getVariablesScratch();
        double[] g = f.getGradientsScratch();
        // Bits 0 and 3 ask for the energy after copying the variables into the model. gradientBits
        // also sets bit 1, so it yields the gradient as well.
        BitSet energyBits = new BitSet(4);
        energyBits.set(0);
        energyBits.set(3);
        BitSet gradientBits = (BitSet) energyBits.clone();
        gradientBits.set(1);
        FRPRMinimalization fr = new FRPRMinimalization() {
            @Override
            double energy(double[] x) {
                // f reads the variables from r, so every trial point has to be copied in before
                // evaluating.
                System.arraycopy(x, 0, r, 0, r.length);
                double e = f.GetFunction(energyBits);
                // A NaN or infinite energy becomes +infinity, so the minimiser sees it as worse
                // than any finite value.
                return U.isDoubleOK(e) ? e : Double.POSITIVE_INFINITY;
            }

            @Override
            double[] gradient(double[] x, double[] xi) {
                System.arraycopy(x, 0, r, 0, r.length);
                f.GetFunction(gradientBits);
                // g is overwritten on the next call to f, so the gradient is copied into the
                // caller's xi.
                System.arraycopy(g, 0, xi, 0, g.length);
                return xi;
            }
        };
        fr.maxIterations = maxIterations;
        fr.timeLimit = limitMs;
        // The minimiser works on a copy, because r is overwritten by every trial point.
        double[] x = r.clone();
        // If the start point has no finite energy, minimisation is skipped and x remains the start
        // point.
        if (U.isDoubleOK(f.GetFunction(energyBits))) {
            fr.minimize(x, null, tol, new int[1], new double[x.length], t0);
        }
        // The last evaluation may have been at a rejected trial point. Copying x back and
        // evaluating once more (bit 3) leaves the minimum in both r and the model.
        System.arraycopy(x, 0, r, 0, r.length);
        return f.GetFunction(energyBits);
    }
}
