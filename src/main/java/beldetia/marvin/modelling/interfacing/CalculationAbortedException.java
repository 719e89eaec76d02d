package beldetia.marvin.modelling.interfacing;

/** A 3D calculation was stopped before it ended, e.g. because the time limit ran out. */
public class CalculationAbortedException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Message only, no cause: in this chain an abort comes from a deadline check.
     */
    public CalculationAbortedException(String message) {
        super(message);
    }
}
