package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.struc.myMolecule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Conformers of one topology: per conformer the coordinates {x0,y0,z0,x1,...} and the energy in
 * kcal/mol (NaN when not computed), plus the limit they were optimized to (negative: not optimized).
 */
public class MultipleConformerResult {

    private final myMolecule mol;
    private List<double[]> coords = new ArrayList<>();
    private List<Double> energies = new ArrayList<>();
    private double optLimit = -1;

    public MultipleConformerResult(myMolecule mol) {
        this.mol = mol;
    }

    public myMolecule getMolecule() {
        return mol;
    }

    public int size() {
        return coords.size();
    }

    /**
     * The array is stored, not copied, so later writes to xyz change the conformer.
     */
    public void add(double[] xyz, double energy) {
        coords.add(xyz);
        energies.add(energy);
    }

    /** The coordinates {x0,y0,z0,x1,...} of conformer i. */
    public double[] getCoordinates(int i) {
        // Returns the stored array itself; a caller that changes it must clone it first, as
        // OptimizerCalculation does.
        return coords.get(i);
    }

    public double getEnergy(int i) {
        return energies.get(i);
    }

    /** True when the first conformer has an energy. */
    public boolean isEnergyAvailable() {
        return size() > 0 && !Double.isNaN(energies.get(0));
    }

    /** The optimization limit the conformers meet; negative when they are not optimized. */
    public double getOptLimit() {
        return optLimit;
    }

    public void setOptLimit(double optLimit) {
        this.optLimit = optLimit;
    }

    /**
     * Orders the conformers by rising energy and keeps at most max of them, dropping any whose
     * energy is within tol of a kept one (the same minimum found twice).
     */
    public void keepLowest(int max, double tol) {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        // comparingDouble sorts NaN energies after all numbers, and the stable sort keeps equal
        // energies in input order.
        order.sort(Comparator.comparingDouble(energies::get));
        List<double[]> c = new ArrayList<>();
        List<Double> e = new ArrayList<>();
        for (int i : order) {
            double ei = energies.get(i);
            // Compared only with the last kept energy, which in rising order is the nearest below.
            // A NaN difference makes the test fail, so the conformer is kept. A max of 0 or less
            // keeps nothing.
            if (c.size() < max && (e.isEmpty() || !(Math.abs(ei - e.get(e.size() - 1)) < tol))) {
                c.add(coords.get(i));
                e.add(ei);
            }
        }
        coords = c;
        energies = e;
    }
}
