package beldetia.calculations.clean;
import beldetia.core.util.BondTable;
import beldetia.formats.MolExporter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.BitSet;

/**
 * The <tt>Clean2D</tt> class contains methods for generating 2D structure.
 */
public class Clean2D implements StereoConstants {

    static final double SCALE_TWO = 2;

    static final double SCALE_THREE = 3;

    static final double FIVE = 5.0;

    static final double SCALE_TEN = 10;

    FileOutputStream outputStream = null;

    private static int debugLevel2 = 0;

    final static int ATOM_RING_FLAG = 1;

    static final int FLAG_SECOND = (1 << 1);

    /**
     * Rings smaller than this size are treated as small rings.
     */
    final static int MAX_RING_SIZE = 8;

    final static int FLAG_TWO = 2;

    final static int FLAG_FOUR = 4;

    /**
     * Hexagonal ring size.
     */
    final static int HEXAGON_SIZE = 6;

    static final int NONE = 0;

    int bestScore = Integer.MAX_VALUE;

    static final int COUNT_LIMIT = 4999;

    /**
     * Returns the distance between two bonds in 2D.
     *
     * @param bond1 first bond
     * @param bond2 second bond
     * @return the distance
     */
    static double bondDistance(MolBond bond1, MolBond bond2) {
        MolAtom a1 = bond1.getAtom1();
        MolAtom a2 = bond1.getAtom2();
        MolAtom a3 = bond2.getAtom1();
        MolAtom a4 = bond2.getAtom2();
        double x1 = a1.getX();
        double y1 = a1.getY();
        double x2 = a2.getX();
        double y2 = a2.getY();
        double x3 = a3.getX();
        double y3 = a3.getY();
        double x4 = a4.getX();
        double y4 = a4.getY();

        double distance = 999;
        double s;
        double candidate;

        double dxA = x2 - x1;
        double dyA = y2 - y1;
        double dxB = x4 - x3;
        double dyB = y4 - y3;

        double lengthASquared = dxA * dxA + dyA * dyA;
        double lengthA = Math.sqrt(lengthASquared);

        double lengthBSquared = dxB * dxB + dyB * dyB;
        double lengthB = Math.sqrt(lengthBSquared);

        // perpendicular distances of endpoints whose foot lies on the other bond
        s = (dxA * (x3 - x1) + dyA * (y3 - y1)) / lengthASquared;

        if (s >= 0.0 && s <= 1.0) {
            distance = Math.min(distance,
                    Math.abs((dyA * (x3 - x1) - dxA * (y3 - y1)) / lengthA));
        }

        s = (dxA * (x4 - x1) + dyA * (y4 - y1)) / lengthASquared;

        if (s >= 0.0 && s <= 1.0) {
            distance = Math.min(distance,
                    Math.abs((dyA * (x4 - x1) - dxA * (y4 - y1)) / lengthA));
        }

        s = (dxB * (x1 - x3) + dyB * (y1 - y3)) / lengthBSquared;

        if (s >= 0.0 && s <= 1.0) {
            distance = Math.min(distance,
                    Math.abs(
                    (dyB * (x1 - x3) - dxB * (y1 - y3)) / lengthB));
        }

        s = (dxB * (x2 - x3) + dyB * (y2 - y3)) / lengthBSquared;

        if (s >= 0.0 && s <= 1.0) {
            distance = Math.min(distance,
                    Math.abs(
                    (dyB * (x2 - x3) - dxB * (y2 - y3)) / lengthB));
        }

        // 999 is the "nothing found" start value, so any result of 998 or more also falls through
        // to the endpoint phase.
        if (distance < 998) {
            return distance;
        }

        // no perpendicular foot on the other bond: use endpoint distances
        s = (dxA * (x3 - x1) + dyA * (y3 - y1)) / lengthA;

        if (s < 0.0) {
            candidate = Math.sqrt(
                    (x1 - x3) * (x1 - x3) + (y1 - y3) * (y1 - y3));
        } else {
            if (s > 1.0) {
                candidate = Math.sqrt(
                        (x2 - x3) * (x2 - x3) + (y2 - y3) * (y2 - y3));
            } else {
                candidate = (dyA * (x3 - x1) - dxA * (y3 - y1)) / lengthA;
            }
        }
        distance = Math.abs(candidate);

        s = (dxA * (x4 - x1) + dyA * (y4 - y1)) / lengthA;

        if (s < 0.0) {
            candidate = Math.sqrt(
                    (x1 - x4) * (x1 - x4) + (y1 - y4) * (y1 - y4));
        } else {
            if (s > 1.0) {
                candidate = Math.sqrt(
                        (x2 - x4) * (x2 - x4) + (y2 - y4) * (y2 - y4));
            } else {
                candidate = (dyA * (x4 - x1) - dxA * (y4 - y1)) / lengthA;
            }
        }
        distance = Math.min(distance, Math.abs(candidate));

        s = (dxB * (x1 - x3) + dyB * (y1 - y3)) / lengthB;

        if (s < 0.0) {
            candidate = Math.sqrt(
                    (x3 - x1) * (x3 - x1) + (y3 - y1) * (y3 - y1));
        } else {
            if (s > 1.0) {
                candidate = Math.sqrt(
                        (x4 - x1) * (x4 - x1) + (y4 - y1) * (y4 - y1));
            } else {
                candidate = (dyB * (x1 - x3) - dxB * (y1 - y3)) / lengthB;
            }
        }
        distance = Math.min(distance, Math.abs(candidate));

        s = (dxB * (x2 - x3) + dyB * (y2 - y3)) / lengthB;

        if (s < 0.0) {
            candidate = Math.sqrt(
                    (x3 - x2) * (x3 - x2) + (y3 - y2) * (y3 - y2));
        } else {
            if (s > 1.0) {
                candidate = Math.sqrt(
                        (x4 - x2) * (x4 - x2) + (y4 - y2) * (y4 - y2));
            } else {
                candidate = (dyB * (x2 - x3) - dxB * (y2 - y3)) / lengthB;
            }
        }
        distance = Math.min(distance, Math.abs(candidate));

        return distance;
    }

    /**
     * <code>crossing</code> returns <code>true</code> if the two bonds
     * cross, <code>false</code> otherwise.
     */
    public static boolean crossing(MolBond bond1, MolBond bond2) {
        double delta = 0.01;
        MolAtom b1a1 = bond1.getAtom1();
        MolAtom b1a2 = bond1.getAtom2();
        MolAtom b2a1 = bond2.getAtom1();
        MolAtom b2a2 = bond2.getAtom2();
        double x11 = b1a1.getX();
        double x12 = b1a2.getX();
        double y11 = b1a1.getY();
        double y12 = b1a2.getY();
        double x21 = b2a1.getX();
        double x22 = b2a2.getX();
        double y21 = b2a1.getY();
        double y22 = b2a2.getY();
        double minX = x11;
        double maxX = x12;
        double minY = y11;
        double maxY = y12;
        double OminX = x21;
        double OmaxX = x22;
        double OminY = y21;
        double OmaxY = y22;
        if (x12 < x11) {
            minX = x12;
            maxX = x11;
        }
        if (x22 < x21) {
            OminX = x22;
            OmaxX = x21;
        }
        // interval overlap tests on x
        if (!rangesOverlap(minX, maxX, OminX, OmaxX)) {
            return false;
        }
        if (y12 < y11) {
            minY = y12;
            maxY = y11;
        }
        if (y22 < y21) {
            OminY = y22;
            OmaxY = y21;
        }
        if (!rangesOverlap(minY, maxY, OminY, OmaxY)) {
            return false;
        }
        double dx1 = x12 - x11;
        double dx2 = x22 - x21;
        double dy1 = y12 - y11;
        double dy2 = y22 - y21;
        // A vertical bond gives an infinite slope. A zero-length bond gives NaN, which equals
        // nothing, so it never counts as parallel.
        double m1 = dy1 / dx1;
        double m2 = dy2 / dx2;
        double xi = 0.0;

        // Equal slopes with overlapping boxes are reported as crossing even when the bonds lie
        // side by side. Two vertical bonds also land here, as infinity equals infinity.
        if (m1 == m2) {
            return true;// parallel lines
        }
        if (dx1 != 0 && dx2 != 0) {
            // x of the intersection of the two lines, solved from y11 + m1(x - x11) = y21 + m2(x -
            // x21).
            xi = (x11 * m1 - x21 * m2 + y21 - y11) / (m1 - m2);
        } else {
            if (dx1 == 0) {
                xi = x12;// bond1 is vertical
            }
            if (dx2 == 0) { // bond2 is vertical
                xi = x21;
            }
        }

        // further range comparison
        if (xi >= minX - delta && xi <= maxX + delta
                && xi >= OminX - delta && xi <= OmaxX + delta) {
            return true;
        }
        return false;
    }

    static boolean rangesOverlap(final double rangeAStart,
            final double rangeAEnd,
            final double rangeBStart,
            final double rangeBEnd) {
        // Intervals are closed, and each start must not exceed its end. Touching ends count, so
        // [0, 1] and [1, 2] overlap.
        if (rangeAStart <= rangeBStart) {
            if (rangeAEnd >= rangeBStart) {
                return true;
            } else {
                return false;
            }
        } else if (rangeAStart <= rangeBEnd) {
            return true;
        }
        return false;
    }

    /**
     * <code>atLeastThreeEqual</code> tells if at least three of the four
     * values are equal.
     */
    static boolean atLeastThreeEqual(int n1,
            int n2,
            int n3,
            int n4) {
        // Counts the equal pairs among the six possible ones. Three equal values make three pairs
        // and all four make six. Two matched pairs such as (1, 1, 2, 2) make only two and give
        // false.
        int nEqualNo = 0;

        if (n1 == n2) {
            nEqualNo++;
        }

        if (n1 == n3) {
            nEqualNo++;
        }

        if (n1 == n4) {
            nEqualNo++;
        }

        if (n2 == n3) {
            nEqualNo++;
        }

        if (n2 == n4) {
            nEqualNo++;
        }

        if (n3 == n4) {
            nEqualNo++;
        }

        return (nEqualNo > 2) ? true : false;
    }

    /**
     * <code>normalizeAngle</code> maps the angle into [0, 2*PI);
     * NaN gives 0.
     */
    static double normalizeAngle(double angle) {
        if (Double.isNaN(angle)) {
            return 0.0;
        }
        // Java's % keeps the sign of the dividend, so angles below -2*PI are still negative after
        // one step and recurse. Example: -7 becomes -0.717, then 5.566. An infinite angle yields
        // NaN here and ends as 0 on the next call.
        angle = (angle + 2 * Math.PI) % (2 * Math.PI);
        return (angle >= 0.0) ? angle : normalizeAngle(angle);
    }

    static double zeroIfTiny(double d) {
        // The band is open: exactly 0.001 or -0.001 is kept, and NaN passes through unchanged.
        return (d < 0.001 && d > -0.001) ? 0 : d;
    }

    /**
     * <code>copyMatrix</code> Fast matrix copy.
     *
     * @param fromMatrix <code>double[][]</code> source matrix
     * @param toMatrix <code>double[][]</code> target matrix
     */
    static void copyMatrix(final double[][] fromMatrix,
            final double[][] toMatrix) {
        // Assumes a square source, since the row count is also used as the column count. Every
        // target row must be at least that long.
        int squareSize = fromMatrix.length;

        for (int i = squareSize - 1; i >= 0; --i) {
            System.arraycopy(fromMatrix[i], 0, toMatrix[i], 0, squareSize);
        }
    }

    /**
     * <code>isTimeLimitReached</code> checks whether a time limit has been
     * exceeded. If a session time limit is set, only that one is checked.
     *
     * @param startTime <code>long</code> reference value for
     * the session start.
     * @param sessionTimeLimit <code>long</code> time amount
     * in msec allowed for the session.
     * @param startSH <code>long</code> reference value
     * for the search algorithm start
     * @param timeLimitSH <code>long</code> time amount
     * in msec allowed for the search algorithm
     * @return true if the checked time limit has been exceeded
     */
    static boolean isTimeLimitReached(final long startTime,
            final long sessionTimeLimit,
            final long startSH,
            final long timeLimitSH) {
        // A positive session limit wins, and the search limit is then ignored. Zero or negative
        // limits mean no limit. The comparison is strict, so a limit counts as reached only once
        // it is exceeded.
        if (sessionTimeLimit > 0) {
            boolean status = startTime + sessionTimeLimit
                    < System.currentTimeMillis();
            if (status && Clean2D.debugLevel2 == 1) {
                // Integer division prints whole seconds, so 1500 ms shows as "1s".
                System.err.println("Time limit "
                        + sessionTimeLimit / 1000 + "s reached.");
            }
            return status;
        }
        if (timeLimitSH > 0) {
            boolean status = startSH + timeLimitSH
                    < System.currentTimeMillis();
            if (status && Clean2D.debugLevel2 == 1) {
                System.err.println("Time limit "
                        + timeLimitSH / 1000 + "s reached.");
            }
            return status;
        }
        return false;
    }

    /**
     * Fills an array with the coordinates of a given acyclic fragment.
     * The first atom is placed at (0, 0), the second at (1.54, 0), and each
     * further atom is placed from the two preceding ones using the angle
     * between their bonds. The function does not check for errors.
     *
     * @param atomIndices <code>int[]</code> atom indices of the chain
     * @param xy <code>double[]</code> coordinates of the atoms will go here,
     * it is assumed that the array is long enough to receive the coordinates.
     * For the ith atom its assigned coordinates, x and y,
     * will be at 2i and 2i+1 positions respectively.
     * @param bondTable <code>BondTable</code>
     * @param angles <code>double[][]</code> angles indexed by bond indices
     */
    static final void fillChainCoordinates(final int[] atomIndices,
            final double[] xy,
            final BondTable bondTable,
            final double[][] angles,
            final MoleculeGraph moleculeGraph) {
        double[] last1Coords = new double[2];// (i-2)th atom coordinates
        double[] last2Coords = new double[2];// (i-1)th atom coordinates
        double[] currentCoords = new double[2];// currently placed atom coords
        int nofAtoms = atomIndices.length;

        // Seeds the first two atoms one 1.54 bond apart along x. These four entries are written
        // even for a one-atom chain, so xy needs at least four.
        xy[0] = 0.0;
        xy[1] = 0.0;
        xy[2] = 1.54;
        xy[3] = 0.0;

        for (int i = 2; i < nofAtoms; i++) {
            int atomIndex0 = atomIndices[i - 2];
            int atomIndex1 = atomIndices[i - 1];
            int atomIndex2 = atomIndices[i];
            // Consecutive atoms of the chain must be bonded, since the angle table is indexed by
            // the two bond indices around the middle atom.
            double angle = angles[bondTable.getBondIndex(atomIndex0,
                    atomIndex1)][bondTable.getBondIndex(atomIndex1,
                    atomIndex2)];

            last1Coords[0] = xy[(i - 2) * 2];
            last1Coords[1] = xy[(i - 2) * 2 + 1];
            last2Coords[0] = xy[(i - 1) * 2];
            last2Coords[1] = xy[(i - 1) * 2 + 1];
            // The scratch arrays are reused on every step; the result is copied into xy before the
            // next iteration overwrites it.
            placeByRotation(last1Coords, last2Coords, currentCoords, angle);
            xy[i * 2] = currentCoords[0];
            xy[i * 2 + 1] = currentCoords[1];
        }
    }

    /**
     * <code>isCompact</code> rotates the coordinates so that the first and
     * the last atoms lie on a horizontal line, then tells if the smaller
     * side ratio of the bounding box is below the given limit.
     *
     * @param xy <code>double[]</code> coordinates
     * @param nofAtoms <code>int</code> number of atoms
     * @param COMPACT_LIMIT ratio limit
     * @return <code>boolean</code> true if the ratio is below the limit
     */
    static final boolean isCompact(final double xy[],
            final int nofAtoms,
            final double COMPACT_LIMIT) {
        DPoint3 atom0 = new DPoint3(xy[0], xy[1], 0);
        double lastAngle = atom0.angle2D(xy[2 * nofAtoms - 2],
                xy[2 * nofAtoms - 1]);

        // Rotates the caller's xy in place about the first atom by minus the angle to the last
        // atom, so those two atoms end up level.
        final CTransform3D transform = new CTransform3D();
        transform.setIdentity();
        //rotates back
        transform.setRotation(0.0, 0.0, 1.0, -lastAngle);
        transform.setRotationCenter(atom0);
        transformPoints2D(xy, transform);

        //[0] - min x, [1] - max x, [2] - min y, [3] - max y
        double[] extreme = {1000, -1000, 1000, -1000};

        for (int i = 0; i < nofAtoms; i++) {
            double x = xy[2 * i];
            double y = xy[2 * i + 1];
            if (x > extreme[1]) {
                extreme[1] = x;
            } else if (x < extreme[0]) {
                extreme[0] = x;
            }
            if (y > extreme[3]) {
                extreme[3] = y;
            } else if (y < extreme[2]) {
                extreme[2] = y;
            }
        }

        // Width over height, inverted when above 1, so the ratio lies in [0, 1] and a smaller
        // value is a more elongated box. Example: a box 6 wide and 2 tall gives 3, then 1/3.
        double ratio = Math.abs((extreme[1] - extreme[0])
            / (extreme[3] - extreme[2]));
        ratio = (ratio > 1.0) ? 1 / ratio : ratio;

        return (ratio < COMPACT_LIMIT) ? true : false;
    }

    /**
     * Hexagon ring template.
     * <code>setRingTemplateA</code>
     *
     * @param xyz an <code>array of DPoint3</code> value
     */
    static void setRingTemplateA(DPoint3[] xyz) {
        // A regular hexagon with 1.54 sides, starting with a vertical edge up from the origin:
        // 1.3336791 is 1.54 * cos 30 degrees and 2.31 is 1.54 + 0.77. The points must already
        // exist; only their fields are set.
        xyz[0].x = 0.0;//atom 0
        xyz[0].y = 0.0;
        xyz[0].z = 0.0;
        xyz[1].x = 0.0;//atom 1
        xyz[1].y = 1.54;
        xyz[1].z = 0.0;
        xyz[2].x = 1.3336791159999999;//atom 2
        xyz[2].y = 2.31;
        xyz[2].z = 0.0;
        xyz[3].x = 2.6673582319999998;//atom 3
        xyz[3].y = 1.54;
        xyz[3].z = 0.0;
        xyz[4].x = 2.6673582319999998;//atom 4
        xyz[4].y = 0.0;
        xyz[4].z = 0.0;
        xyz[5].x = 1.3336791159999999;//atom 5
        xyz[5].y = -0.77;
        xyz[5].z = 0.0;
    }

    /**
     * Pentagon ring template.
     * <code>setRingTemplateB</code>
     *
     * @param ringCoords an <code>array of dpoints</code> value
     */
    static void setRingTemplateB(DPoint3[] ringCoords) {
        // A regular pentagon with 1.54 sides, again starting with a vertical edge: 1.4646324 is
        // 1.54 * cos 18 degrees, 0.47586 is 1.54 * sin 18 degrees, and 2.3698136 adds 1.54 * sin
        // 36 degrees.
        ringCoords[0].x = 0.0;//atom 0
        ringCoords[0].y = 0.0;
        ringCoords[0].z = 0.0;

        ringCoords[1].x = 0.0;//atom 1
        ringCoords[1].y = 1.54;
        ringCoords[1].z = 0.0;

        ringCoords[2].x = 1.4646324000000002;//atom 2
        ringCoords[2].y = 2.01586;
        ringCoords[2].z = 0.0;

        ringCoords[3].x = 2.3698136;//atom 3
        ringCoords[3].y = 0.77;
        ringCoords[3].z = 0.0;

        ringCoords[4].x = 1.4646324000000002;//atom 4
        ringCoords[4].y = -0.47586;
        ringCoords[4].z = 0.0;
    }

    /**
     * Checks if the <code>moleculeGraph</code> is collapsed.
     * See {@link #checkMolCollapsion(MoleculeGraph, int[])}.
     *
     * @param moleculeGraph source molecule
     */
    public static boolean checkMolCollapsion(final MoleculeGraph moleculeGraph) {
        return checkMolCollapsion(moleculeGraph, null);
    }

    /**
     * Checks if the <code>moleculeGraph</code> is collapsed, that is if an atom
     * has undefined coordinates or two or more atoms have nearly the same
     * coordinates. Pairs where both atoms are flagged as fixed are skipped.
     *
     * @param moleculeGraph to be checked
     * @param atomTypes int[] with the atom flags (can be null)
     * @return true if the molecule is collapsed.
     */
    public static boolean checkMolCollapsion(final MoleculeGraph moleculeGraph,
                                            final int[] atomTypes) {
        final int nofAtoms = moleculeGraph.getAtomCount();

        for (int i = 0; i < nofAtoms; i++) {
            MolAtom atom1 = moleculeGraph.getAtom(i);
            double x1 = atom1.getX();
            double y1 = atom1.getY();

            // An undefined coordinate on atom i counts as collapse whatever its flag.
            if (Double.isNaN(x1) || Double.isNaN(y1)) {
                return true;
            }

            // Without atomTypes every atom is treated as changeable. When atomTypes is given, it
            // must cover every atom index.
            boolean atom1Changeable = atomTypes == null || ((atomTypes[i] & 0x2000) == 0);
            for (int j = i + 1; j < nofAtoms; j++) {
                MolAtom atom2 = moleculeGraph.getAtom(j);
                double x2 = atom2.getX();
                double y2 = atom2.getY();

                boolean atom2Changeable = atomTypes == null || ((atomTypes[j] & 0x2000) == 0);
                // The test is a square box, not a circle: both |dx| and |dy| must be under 0.0154,
                // one hundredth of the 1.54 bond length. A NaN on atom j counts only when at least
                // one of the two atoms lacks the 0x2000 flag.
                if ((atom1Changeable || atom2Changeable) && (
                        (Double.isNaN(x2) || Double.isNaN(y2))
                        || ((Math.abs(x1 - x2) < 0.0154)
                                && (Math.abs(y1 - y2) < 0.0154)))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gives coordinates to atoms with undefined ones and moves apart atoms
     * that nearly coincide, restarting the scan after every change.
     *
     * @param moleculeGraph the molecule to modify
     */
    static void separateOverlappingAtoms(final MoleculeGraph moleculeGraph) {
        // One tenth of the 1.54 bond length. Each atom given a coordinate is placed one step
        // further along that axis than the previous one, starting from 0.
        final double step = 0.15400000000000003;
        double collisionXPlus = 0.0;
        double collisionYPlus = 0.0;
        int nofAtoms = moleculeGraph.getAtomCount();
        int i0 = 0;
        do {
            boolean isReiterationAfterCollision = false;
            MolAtom a1 = moleculeGraph.getAtom(i0);
            double x1 = a1.getX();
            double y1 = a1.getY();
            if (Double.isNaN(x1)) {
                a1.setX(collisionXPlus);
                collisionXPlus += step;
                isReiterationAfterCollision = true;
            }
            if (Double.isNaN(y1)) {
                a1.setY(collisionYPlus);
                collisionYPlus += step;
                isReiterationAfterCollision = true;
            }
            // The scan stops at the first change because x1 and y1 may then be stale. The outer
            // loop restarts from atom 0, so the method ends only after a full pass with no change.
            for (int i1 = i0 + 1; (i1 < nofAtoms)
                    && (!isReiterationAfterCollision); i1++) {
                MolAtom a2 = moleculeGraph.getAtom(i1);
                double x2 = a2.getX();
                double y2 = a2.getY();
                if (Double.isNaN(x2)) {
                    a2.setX(collisionXPlus);
                    x2 = a2.getX();
                    collisionXPlus += step;
                    isReiterationAfterCollision = true;
                }
                if (Double.isNaN(y1)) {
                    a2.setY(collisionYPlus);
                    y2 = a2.getY();
                    collisionYPlus += step;
                    isReiterationAfterCollision = true;
                }
                boolean collided = ((Math.abs(x1 - x2) < 0.0154)
                        && (Math.abs(y1 - y2) < 0.0154));
                if (collided) {
                    // Moves the second atom 0.0154 + 0.154 = 0.1694 diagonally from the first. Any
                    // new collision this causes is found on the rescan.
                    a2.setX(x1 + 0.0154 + step);
                    a2.setY(y1 + 0.0154 + step);
                    isReiterationAfterCollision = true;
                }
            }
            i0++;
            if (isReiterationAfterCollision) {
                i0 = 0;
            }
        } while (i0 < nofAtoms);
    }

    static boolean hasOverlappingMolecules(final MoleculeGraph[] molecules) {
        final int moleculesNo = molecules.length;

        for (int i1 = 0; i1 < moleculesNo; i1++) {
            MoleculeGraph mi = molecules[i1];
            DPoint3 miC = mi.calcCenter();
            for (int i2 = i1 + 1; i2 < moleculesNo; i2++) {
                MoleculeGraph mj = molecules[i2];
                // Only molecules with the same atom count are compared; centres closer than 0.154
                // count as overlapping.
                if (mi.getAtomCount() == mj.getAtomCount()) {
                    DPoint3 mjC = mj.calcCenter();

                    double sign = miC.distance2D(mjC);
                    if (sign < 0.154) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Collects the bonds whose both atoms carry the 0x200000 flag, and moves
     * the nearly vertical ones among them to the positions of the last
     * remaining non-vertical ones, then reorders the bonds of the molecule
     * accordingly.
     *
     * @param moleculeGraph <code>Molecule</code>
     * @param flags <code>int[]</code>
     */
    static void sortBondsForStereo(final MoleculeGraph moleculeGraph,
                                   final int[] flags) {
        BitSet chiralBonds = null;
        BitSet verticalChiralBonds = null;

        final int nofBonds = moleculeGraph.getBondCount();

        for (int i = 0; i < nofBonds; i++) {
            final MolBond bond = moleculeGraph.getBond(i);
            final MolAtom atom1 = bond.getAtom1();
            final MolAtom atom2 = bond.getAtom2();
            final int ai1Ind = moleculeGraph.indexOf(atom1);
            final int ai2Ind = moleculeGraph.indexOf(atom2);
            final int a1Flag = flags[ai1Ind];
            final int a2Flag = flags[ai2Ind];

            // flags is indexed by atom index and must cover every atom. Only bonds with both atoms
            // carrying 0x200000 are considered.
            if ((a1Flag & 0x200000) != 0
                    && (a2Flag & 0x200000) != 0) {
                if (chiralBonds == null) {
                    chiralBonds = new BitSet(nofBonds);
                }
                chiralBonds.set(i);
                final double deltaX = Math.abs(atom1.getX() - atom2.getX());
                // Vertical means the x coordinates differ by at most 0.001; the y difference is
                // not looked at.
                boolean vertical = deltaX <= 0.001;
                if (vertical) {
                    if (verticalChiralBonds == null) {
                        verticalChiralBonds = new BitSet(nofBonds);
                    }
                    verticalChiralBonds.set(i);
                }
            }
        }
        if (verticalChiralBonds != null) {
            MolBond[] bondArray = new MolBond[nofBonds];
            for (int i = 0; i < nofBonds; i++) {
                bondArray[i] = moleculeGraph.getBond(i);
            }

            // After this, chiralBonds holds only the flagged bonds that are not vertical. It is
            // never null here, because every vertical bond was also flagged.
            chiralBonds.xor(verticalChiralBonds);

            for (int i1 = verticalChiralBonds.nextSetBit(0); i1 >= 0;
                    i1 = verticalChiralBonds.nextSetBit(i1 + 1)) {
                // Each vertical flagged bond, taken in ascending order, trades places with the
                // highest-indexed flagged non-vertical bond not yet used. Clearing that bit
                // consumes it. Example: flagged bonds 1 (vertical), 3 and 5 put bond 5 at position
                // 1 and bond 1 at position 5. The loop stops once no unused non-vertical bond lies
                // above i1; an empty set gives length() 0 and so i2 of -1.
                int i2 = chiralBonds.length() - 1;
                if (i2 <= i1) {
                    break;
                }
                //swaps the two bonds
                chiralBonds.clear(i2);
                // Both sides are read from moleculeGraph rather than bondArray. A vertical index
                // and a non-vertical index are each used at most once, so no swapped entry is read
                // again.
                bondArray[i1] = moleculeGraph.getBond(i2);
                bondArray[i2] = moleculeGraph.getBond(i1);
            }
            moleculeGraph.sortBondsAccordingTo(bondArray);
        }
    }

    /**
     * Returns the BitSet of bonds which belong to a ring with size
     * less then MAX_RING_SIZE.
     *
     * @param mol <code>Molecule</code> whose rings are traversed
     * @return a <code>BitSet</code> value with bits set for the bonds
     * of the small rings.
     */
    static BitSet smallRingBonds(final Molecule mol) {
        final BitSet smallRingBonds = new BitSet();
        final BondTable bondTable = mol.getBondTable();
        final int[][] ringsTopol = mol.getSSSR();

        for (int i1 = 0; i1 < ringsTopol.length; i1++) {
            final int[] atoms = ringsTopol[i1];
            final int ringSize = atoms.length;

            if (ringSize < MAX_RING_SIZE) {
                for (int i2 = 0; i2 < ringSize; i2++) {
                    // The ring's atoms are taken in cyclic order, so consecutive pairs plus the
                    // last-to-first pair give all ring bonds; a 6-ring sets 6 bits. MAX_RING_SIZE
                    // itself is excluded, so rings of up to 7 atoms count.
                    int bi = bondTable.getBondIndex(atoms[i2],
                            atoms[(i2 + 1) % ringSize]);
                    smallRingBonds.set(bi);
                }
            }
        }
        return smallRingBonds;
    }

    /**
     * Checks if the mapped bonds which can be cis/trans and are not in
     * <code>ctBonds</code> have the same cis/trans configuration in both
     * graphs. For bonds of the mirror with only one mapped atom a hydrogen
     * is added to the template and the mapping is extended with it.
     *
     * @param template <code>MoleculeGraph</code> reference
     * @param mirror <code>MoleculeGraph</code> mirror image for checking
     * @param smiMirror2smiTempIndexMap <code>int[]</code> table which maps indices
     * from the mirror atoms to the template atoms
     * @param ctBonds <code>BitSet</code> template bonds to skip
     * @return true if they have the same stereo
     */
    static boolean checkStereoConsistency(
            final MoleculeGraph template,
            final MoleculeGraph mirror,
            final int[] smiMirror2smiTempIndexMap,
            final BitSet ctBonds) {
        // Changes both template, which gains hydrogens and bonds, and smiMirror2smiTempIndexMap.
        // Negative map entries mean unmapped atoms.
        final int nofBonds = mirror.getBondCount();

        //- add hydrogens for bonds with only one mapped atom
        for (int i = 0; i < nofBonds; i++) {
            final MolBond mirrorBond = mirror.getBond(i);
            final MolAtom mirrorBondA1 = mirrorBond.getAtom1();
            final MolAtom mirrorBondA2 = mirrorBond.getAtom2();

            final int mirrorBondA1Ind = mirror.indexOf(mirrorBondA1);
            final int mirrorBondA2Ind = mirror.indexOf(mirrorBondA2);

            final int smilesIndex1 =
                    smiMirror2smiTempIndexMap[mirrorBondA1Ind];
            final int smilesIndex2 =
                    smiMirror2smiTempIndexMap[mirrorBondA2Ind];

            int wedgeAtomId = -1;

            if (smilesIndex1 < 0 && smilesIndex2 >= 0) {
                MolAtom newAtom = new MolAtom(1);
                MolBond newBond = new MolBond(newAtom, template.getAtom(smilesIndex2), 1);
                template.add(newAtom);
                template.add(newBond);
                wedgeAtomId = template.getAtomCount() - 1;
                // Storing the new index makes later bonds through the same mirror atom see it as
                // mapped, so each such atom gets one hydrogen. Bonds with both ends unmapped are
                // left alone.
                smiMirror2smiTempIndexMap[mirrorBondA1Ind] = wedgeAtomId;
            } else if (smilesIndex1 >= 0 && smilesIndex2 < 0) {
                MolAtom newAtom = new MolAtom(1);
                MolBond newBond = new MolBond(newAtom, template.getAtom(smilesIndex1), 1);
                template.add(newAtom);
                template.add(newBond);
                wedgeAtomId = template.getAtomCount() - 1;
                smiMirror2smiTempIndexMap[mirrorBondA2Ind] = wedgeAtomId;
            }
        }

        // Taken only after the hydrogens are added, so the table includes the new bonds.
        final BondTable templBondTable = template.getBondTable();

        //- compare the cis/trans configuration of the mapped bonds
        for (int i = 0; i < nofBonds; i++) {
            final MolBond mirrorBond = mirror.getBond(i);
            final MolAtom mirrorBondA1 = mirrorBond.getAtom1();
            final MolAtom mirrorBondA2 = mirrorBond.getAtom2();

            final int mirrorBondA1Ind = mirror.indexOf(mirrorBondA1);
            final int mirrorBondA2Ind = mirror.indexOf(mirrorBondA2);

            final int smilesIndex1 =
                    smiMirror2smiTempIndexMap[mirrorBondA1Ind];
            final int smilesIndex2 =
                    smiMirror2smiTempIndexMap[mirrorBondA2Ind];

            final MolAtom[] mirrorBondFullCT;
            int stereo2D;

            if (smilesIndex1 >= 0 && smilesIndex2 >= 0) {
                //check the bond for stereo

                int bondIndex = templBondTable.getBondIndex(smilesIndex1, smilesIndex2);

                // ctBonds is indexed by template bond index; bonds listed there are not compared.
                if (template.canBeCT(smilesIndex1, smilesIndex2, false)
                        && !ctBonds.get(bondIndex)) {
                    mirrorBondFullCT = new MolAtom[4];
                    mirrorBondFullCT[0] = mirrorBond.getCTAtom1();
                    mirrorBondFullCT[3] = mirrorBond.getCTAtom4();

                    // A bond whose mirror side lacks either outer cis/trans atom is skipped and
                    // counts as consistent.
                    if ((mirrorBondFullCT[0] != null) && (mirrorBondFullCT[3] != null)) {
                        stereo2D = mirrorBond.calcStereo2(mirrorBondFullCT[0], mirrorBondFullCT[3]);

                        int smilesCtInd1 = mirror.indexOf(mirrorBondFullCT[0]);
                        int smilesCtInd2 = mirror.indexOf(mirrorBondFullCT[3]);
                        int smiles2smarts1 = smiMirror2smiTempIndexMap[smilesCtInd1];
                        int smiles2smarts2 = smiMirror2smiTempIndexMap[smilesCtInd2];

                        MolBond bondTemp1 = template.getBond(bondIndex);
                        MolAtom ctA1 = template.getAtom(smiles2smarts1);
                        MolAtom ctA2 = template.getAtom(smiles2smarts2);
                        int parity2 = bondTemp1.calcStereo2(ctA1, ctA2);

                        // The first differing result ends the check with false.
                        if (parity2 != stereo2D) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Sets the atomic number of hydrogens having more than one bond to 131.
     *
     * @param mol the molecule to modify
     */
    static void markBranchedHydrogens(final Molecule mol) {
        final int nofAtoms = mol.getAtomCount();

        for (int i = 0; i < nofAtoms; i++) {
            MolAtom atom = mol.getAtom(i);

            // Only hydrogens with two or more bonds are changed; singly bonded ones keep atomic
            // number 1.
            if (atom.getBondCount() > 1 && atom.getAtno() == 1) {
                atom.setAtno(131);
            }
        }
    }

    /**
     * Returns a clone of the molecule with all Z coordinates set to 2.0.
     *
     * @return MoleculeGraph
     */
    static MoleculeGraph cloneWithZMarks(final MoleculeGraph inMolGraph) {
        MoleculeGraph intLocMolGraph = (MoleculeGraph) inMolGraph.clone();

        for (MolAtom a : intLocMolGraph.getAtomArray()) {
            // saveToStream keeps only atoms whose Z is exactly 2.0, so this marks every atom of
            // the clone for it.
            a.setZ(2.0);// for SDF mask specification
        }
        return intLocMolGraph;
    }

    /**
     * Prints the SMILES of the molecule to the standard error, with atom maps
     * taken from the low 16 bits of the given values.
     */
    static void printSmiles(final MoleculeGraph moleculeGraph,
            final int[] mapping) throws IOException {
        final Molecule mapg = (Molecule) moleculeGraph.clone();

        for (int i = 0; i < mapg.getAtomCount(); i++) {
            // The low 16 bits become the atom map, e.g. 0x10005 gives 5. mapping needs an entry
            // for each atom, and the molecule must be a Molecule for the cast.
            mapg.getAtom(i).setAtomMap(mapping[i] & 0xffff);
        }
        System.err.println(MolExporter.exportToFormat(mapg, "smiles"));
    }

    static void saveMolFile(final MoleculeGraph moleculeGraph) 
            throws IOException {
        byte[] bbuf;
        FileOutputStream out1 = null;
        try {
            out1 = new FileOutputStream("save1.sdf");
        } catch (IOException e) {}
        Molecule mol = (Molecule) moleculeGraph.clone();
        bbuf = MolExporter.exportToBinFormat(mol, "mol");
        if (bbuf != null) {
            try {
                out1.write(bbuf);
                System.err.println(" mol saved to save1.sdf");
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Saves the given molecule to the given file.
     *
     * @param mol The molecule to save.
     * @param fileName The name of the result file.
     */
    static void saveToFile(final MoleculeGraph mol, final String fileName) {
        saveMolecule(mol, false, fileName);
    }

    /**
     * Writes the atoms with Z coordinate 2.0 of the molecule to the stream
     * in SDF format, or to "save.sdf" if no stream is given.
     *
     * @param mg input Molecule
     * @param map not used
     * @param stream <code>OutputStream</code>
     * @param str <code>String</code> the molecule name
     */
    static void saveToStream(final MoleculeGraph mg,
            final int[] map, OutputStream stream, String str) {
        if (stream == null) {
            try {
                stream = new FileOutputStream("save.sdf");
            } catch (IOException e) {
            }
        }
        Molecule mol = (Molecule) mg.clone();
        //- for saving rearranged atoms and built bonds
        for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
            // Maps are set before any atom is removed, so the atoms that remain keep their 1-based
            // index in the input; input atom 3 carries map 4.
            mol.getAtom(i).setAtomMap(i + 1);
        }

        //- keep only the atoms with Z coordinate 2.0
        for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
            MolAtom a1 = mol.getAtom(i);
            // An exact comparison, so only the 2.0 mark survives. Walking backwards keeps the
            // indices still to visit valid after a removal.
            if (a1.getZ() != 2.0) {
                mol.removeAtom(a1);
            }
        }

        //- apply change of dimensions
        applyDimMask(2, mol);
        // Z served only as the keep mark, so it is reset afterwards.
        setAllZ(mol, 0.0);

        mol.setProperty("Name", str);

        try {
            byte[] buf = MolExporter.exportToBinFormat(mol, "sdf");
            if (buf != null) {
                stream.write(buf);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
