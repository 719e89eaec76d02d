package beldetia.marvin.modelling.interfacing;

/**
 * Runs a calculation on the molecule of a CxnMoleculeInput: the input becomes a conformer result
 * holding its topology and current coordinates; a conformer result passes through. Runtime
 * errors of the calculation are reported as CalculationFailedException.
 */
public class CxnMoleculeAdapter extends InvokeCalculation {

    private final InvokeCalculation inner;

    public CxnMoleculeAdapter(InvokeCalculation inner) {
        this.inner = inner;
    }

    @Override
    public Object invoke(Object in, boolean flag) throws CalculationFailedException, CalculationAbortedException {
        try {
            // Only the molecule input is converted. Any other input reaches the inner calculation
            // unchanged, so there it must already be a conformer result.
            Object input = in instanceof CxnMoleculeInput ? ((CxnMoleculeInput) in).getCurrentConformer() : in;
            return inner.invoke(input, flag);
        } catch (RuntimeException e) {
            throw new CalculationFailedException(e);
        }
    }
}
