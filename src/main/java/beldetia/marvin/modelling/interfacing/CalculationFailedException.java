package beldetia.marvin.modelling.interfacing;

/** A 3D calculation failed (bad input, force field trouble, unexpected error). */
public class CalculationFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public CalculationFailedException(String message) {
        super(message);
    }

    /**
     * Wraps a runtime or optimizer error; the message then becomes the cause's toString.
     */
    public CalculationFailedException(Throwable cause) {
        super(cause);
    }
}
