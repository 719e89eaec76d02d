package beldetia.marvin.modelling.interfacing;

/**
 * One step of the 3D clean (build, optimize, energy). Input is a CxnMoleculeInput or a
 * MultipleConformerResult; the output is a MultipleConformerResult.
 */
public abstract class InvokeCalculation {

    public Object invoke(Object in) throws CalculationFailedException, CalculationAbortedException {
        // The two-argument form with the flag false.
        return invoke(in, false);
    }

    /** The flag is passed on unchanged; no calculation of the 3D chain reads it. */
    public abstract Object invoke(Object in, boolean flag)
        throws CalculationFailedException, CalculationAbortedException;

    /** The input as a conformer result, or a failure for any other input. */
    static MultipleConformerResult asResult(Object in) throws CalculationFailedException {
        // A CxnMoleculeInput is not converted here; wrapping the calculation in CxnMoleculeAdapter
        // lets it accept one.
        if (in instanceof MultipleConformerResult) {
            return (MultipleConformerResult) in;
        }
        throw new CalculationFailedException("unexpected calculation input: " + in);
    }
}
