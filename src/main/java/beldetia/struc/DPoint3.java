package beldetia.struc;

import java.io.Serializable;

/**
 * A mutable point or vector in 3D.
 */
public class DPoint3 implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    public double x;
    public double y;
    public double z;

    /** The origin. */
    public DPoint3() {
    }

    public DPoint3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public DPoint3(DPoint3 p) {
        this(p.x, p.y, p.z);
    }

    /**
     * The direction of the vector from this point to (x, y) in radians, counter-clockwise
     * positive: atan2(y - this.y, x - this.x).
     */
    public double angle2D(double x, double y) {
        return Math.atan2(y - this.y, x - this.x);
    }

    /** Distance in the xy plane. */
    public double distance2D(DPoint3 p) {
        // Only x and y count; two points that differ only in z are at distance 0.
        double dx = p.x - x;
        double dy = p.y - y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public Object clone() {
        // Built through the copy constructor rather than super.clone, so clone always yields a
        // plain DPoint3 holding the three coordinates.
        return new DPoint3(this);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
