package beldetia.struc;

import java.io.Serializable;

/**
 * An affine transformation p -> R p + t made of a rotation R and a translation t.
 * setRotation and setRotationCenter may come in either order: each sets the translation to
 * c - R c, so the rotation turns about the centre c. setTranslation replaces the translation.
 */
public class CTransform3D implements Serializable {
    private static final long serialVersionUID = 1L;

    private final double[][] r = new double[3][3];
    private final double[] t = new double[3];
    private final double[] c = new double[3];

    public CTransform3D() {
        setIdentity();
    }

    /** Resets rotation, translation and centre. */
    public void setIdentity() {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                r[i][j] = i == j ? 1 : 0;
            }
            t[i] = 0;
            c[i] = 0;
        }
    }

    /** Replaces the translation. */
    public void setTranslation(double dx, double dy, double dz) {
        t[0] = dx;
        t[1] = dy;
        t[2] = dz;
    }

    /**
     * A right-handed rotation by angle radians about the axis (ax, ay, az), which need not be a
     * unit vector, around the current rotation centre.
     */
    public void setRotation(double ax, double ay, double az, double angle) {
        // Only an exactly zero axis becomes the identity rotation; any other axis is normalised.
        double len = Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0) {
            ax = 0;
            ay = 0;
            az = 1;
            angle = 0;
        } else {
            ax /= len;
            ay /= len;
            az /= len;
        }
        double cs = Math.cos(angle);
        double sn = Math.sin(angle);
        double k = 1 - cs;
        // Axis-angle rotation matrix. E.g. axis z with angle pi/2 maps (1,0,0) to (0,1,0).
        r[0][0] = cs + ax * ax * k;
        r[0][1] = ax * ay * k - az * sn;
        r[0][2] = ax * az * k + ay * sn;
        r[1][0] = ay * ax * k + az * sn;
        r[1][1] = cs + ay * ay * k;
        r[1][2] = ay * az * k - ax * sn;
        r[2][0] = az * ax * k - ay * sn;
        r[2][1] = az * ay * k + ax * sn;
        r[2][2] = cs + az * az * k;
        centreTranslation();
    }

    /** Sets the pivot of the rotation. */
    public void setRotationCenter(DPoint3 p) {
        c[0] = p.x;
        c[1] = p.y;
        c[2] = p.z;
        centreTranslation();
    }

    private void centreTranslation() {
        for (int i = 0; i < 3; i++) {
            // t = c - R c makes c a fixed point, e.g. c = (1,0,0) turned pi/2 about z gives t =
            // (1,-1,0).
            t[i] = c[i] - (r[i][0] * c[0] + r[i][1] * c[1] + r[i][2] * c[2]);
        }
    }

    /** this = this o m: m is applied first, then this. */
    public void mul(CTransform3D m) {
        double[][] nr = new double[3][3];
        double[] nt = new double[3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                nr[i][j] = r[i][0] * m.r[0][j] + r[i][1] * m.r[1][j] + r[i][2] * m.r[2][j];
            }
            // The composed translation is R t_m + t, since m's translation is rotated by this.
            nt[i] = r[i][0] * m.t[0] + r[i][1] * m.t[1] + r[i][2] * m.t[2] + t[i];
        }
        for (int i = 0; i < 3; i++) {
            System.arraycopy(nr[i], 0, r[i], 0, 3);
            t[i] = nt[i];
        }
    }

    /** Transforms p in place. */
    public void transform(DPoint3 p) {
        // Temporaries keep p.x and p.y unchanged until all three results are known.
        double x = r[0][0] * p.x + r[0][1] * p.y + r[0][2] * p.z + t[0];
        double y = r[1][0] * p.x + r[1][1] * p.y + r[1][2] * p.z + t[1];
        double z = r[2][0] * p.x + r[2][1] * p.y + r[2][2] * p.z + t[2];
        p.x = x;
        p.y = y;
        p.z = z;
    }
}
