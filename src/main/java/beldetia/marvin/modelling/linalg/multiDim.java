package beldetia.marvin.modelling.linalg;

/** Coordinates of a number of atoms in any number of dimensions, with a weight per axis. */
public class multiDim {

    private final int dimension;
    private final double[] values;
    private final double[] metric;

    /** Zero coordinates; every axis weight is 1. */
    public multiDim(int atoms, int dimension) {
        this.dimension = dimension;
        this.values = new double[atoms * dimension];
        // One weight per axis, not per atom.
        this.metric = new double[dimension];
        java.util.Arrays.fill(metric, 1.0);
    }

    /** The metric weight of one axis. */
    public double getM(int dim) {
        return metric[dim];
    }

    public double getV(int atom, int dim) {
        // Row-major by atom: in 3D, atom 2 axis 1 is values[7].
        return values[atom * dimension + dim];
    }

    public void putV(int atom, int dim, double v) {
        values[atom * dimension + dim] = v;
    }
}
