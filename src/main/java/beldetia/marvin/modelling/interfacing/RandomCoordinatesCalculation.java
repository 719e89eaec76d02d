package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.struc.myMolecule;

import java.util.Random;

/** Builds one conformer with random coordinates (fixed seed, so runs repeat); not optimized. */
public class RandomCoordinatesCalculation extends InvokeCalculation {

    @Override
    public Object invoke(Object in, boolean flag) throws CalculationFailedException {
        myMolecule mol = asResult(in).getMolecule();
        MultipleConformerResult out = new MultipleConformerResult(mol);
        // Always seed 1: the same molecule gets the same coordinates on every run.
        out.add(randomCoordinates(mol.anum.length, 3, new Random(1)), Double.NaN);
        return out;
    }

    /** n atoms of dim coordinates each, uniform in a box of half-width 1.5*n^(1/3)+1 Å. */
    static double[] randomCoordinates(int n, int dim, Random rnd) {
        // e.g. n=8: 1.5*2+1 = 4, so each value lies in [-4, 4). n=0 gives an empty array.
        double half = 1.5 * Math.cbrt(n) + 1;
        double[] x = new double[n * dim];
        for (int i = 0; i < x.length; i++) {
            x[i] = (2 * rnd.nextDouble() - 1) * half;
        }
        return x;
    }
}
