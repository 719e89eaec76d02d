package beldetia.marvin.modelling.util;

/**
 * A callback that a long calculation pings now and then (each function evaluation, each
 * coordinate update). An implementation may throw an unchecked exception to stop the calculation.
 */
public abstract class Pinger {

    /**
     * Throwing an unchecked exception here stops the calculation that pinged.
     */
    public abstract void ping();
}
