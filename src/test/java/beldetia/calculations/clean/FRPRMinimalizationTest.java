package beldetia.calculations.clean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FRPRMinimalizationTest {

    /**
     * Without uMat (as Clean2D and Optimization call it) the line search must still bracket the
     * minimum: on this shallow function a unit step falls far short of it.
     */
    @Test
    void minimizesQuadraticWithoutUMat() throws Exception {
        FRPRMinimalization fr = new FRPRMinimalization() {
            @Override
            double energy(double[] k) {
                // The minimum is 1, at (3, -1). The gradient at the origin is only (-0.006,
                // 0.004), so a unit step along it stays far from the minimum.
                return 1e-3 * ((k[0] - 3) * (k[0] - 3) + 2 * (k[1] + 1) * (k[1] + 1)) + 1;
            }

            @Override
            double[] gradient(double[] k, double[] xi) {
                return new double[] {2e-3 * (k[0] - 3), 4e-3 * (k[1] + 1)};
            }
        };
        double[] x = {0, 0};
        // x is updated in place; the null argument is the uMat.
        double e = fr.minimize(x, null, 1e-12, new int[1], new double[2], System.currentTimeMillis());
        assertEquals(3, x[0], 1e-4);
        assertEquals(-1, x[1], 1e-4);
        assertEquals(1, e, 1e-8);
    }

    /** With uMat set, a NaN at the third point pulls it back toward ax[1], still beyond it. */
    @Test
    void nanThirdPointStaysBeyondTheSecond() throws Exception {
        FRPRMinimalization fr = new FRPRMinimalization() {
            @Override
            double energy(double[] k) {
                // The minimum is at 2, and the energy is NaN wherever k[0] is above 5.
                return k[0] > 5 ? Double.NaN : (k[0] - 2) * (k[0] - 2);
            }
        };
        double[] ax = {0, 1, 0};
        // The line runs from 0 in direction 4, so a point a maps to 4a; the third point must stay
        // where 4 * ax[2] <= 5, so the energy there is finite. The empty uMat is non-null.
        fr.bracket(ax, new double[3], new double[] {0}, new double[] {4}, new double[0][0]);
        assertTrue(ax[1] < ax[2] && ax[2] * 4 <= 5, ax[1] + " " + ax[2]);
    }
}
