package beldetia.calculations.clean;
import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.sgroup.MulticenterSgroup;
import java.util.BitSet;

/**
 * Class Clean2D is responsible for the 2D cleaning algorithm.
 */

public class Clean2D implements StereoConstants {

    static final double FIXED_Z = 2.0;
    static final double SCALE_THREE = 3.0;
    static final double FIVE = 5.0;
    static final double SCALE_TEN = 10.0;
    private static int debugLevel2 = 0;

    // Flags--------------------------------------------------------------------
    static final int FLAG_SECOND = 2;

    //--------------------Ring size constants-------------------------------------------------------------------------
    static final int MAX_RING_SIZE = 8;

    static final int NONE = 0;

    int bestScore;

    { // init block

        // Starts at the largest int so the first real score is always lower.
        bestScore = Integer.MAX_VALUE;
    }

    /**
     * When true, fixedIndexes must be non-null, since cleanGraph reads its length.
     */
    private boolean atomMarkEnabled;      // marks if fixed atoms should be marked by AtomMap=2 in result

    { // init block

        atomMarkEnabled = false;
    }

    private int[] fixedIndexes;      // indices of fixed atoms
    { // init block

        fixedIndexes = null;
    }

    private boolean addHydrogens;       // if implicit Hydrogens should be explicitized
    { // init block

        addHydrogens = false;
    }

    private boolean keepParities;       // if stereoparities should be kept
    { // init block

        keepParities = false;
    }
    //-----------------------------------------------------------------------------------

    /**
     * Finds a pair of fixed bonds without common atoms which cross each other or lie closer
     * than the tolerance; the two bond indices are stored in result.
     */
    static boolean findCrossingBondPair(int label, MoleculeGraph g, int[] atClasses, double fuseTol, int[] result) {


        int count = g.getBondCount();
        MolBond b, c;
        MolAtom atom1;
        int ind1, ind1d, ind2, ind2d, mapclass, mapclassd;

        int atom1classSecond, atom2classSecond, atom1classSecondD, atom2classSecondD;

        boolean allatomsthird;
        for (int i = 0; i < count; i++) {
            b = g.getBond(i);
            atom1 = b.getAtom1();
            ind1 = g.indexOf(atom1);
            MolAtom atom2 = b.getAtom2();
            ind2 = g.indexOf(atom2);
            atom1classSecond = atClasses[ind1] & 0xFFFF;
            atom2classSecond = atClasses[ind2] & 0xFFFF;

            // mapclass is -1 unless both ends share a class. A pair of bonds lying wholly in the
            // same class is never reported.
            mapclass = atom1classSecond == atom2classSecond ? atom1classSecond : -1;
            // A label of -1 tests every bond. Otherwise at least one end of the first bond must
            // carry the label.
            if (label == -1 || atom1classSecond == label || atom2classSecond == label) {
                if ((atom1.getZ() == FIXED_Z) && (atom2.getZ() == FIXED_Z)) {

                    // 0 is starting bond
                    for (int j = 0; j < count; j++) {
                        c = g.getBond(j);
                        MolAtom atom1d = c.getAtom1();
                        ind1d = g.indexOf(atom1d);
                        MolAtom atom2d = c.getAtom2();
                        ind2d = g.indexOf(atom2d);

                        atom1classSecondD = atClasses[ind1d] & 0xFFFF;
                        atom2classSecondD = atClasses[ind2d] & 0xFFFF;

                        mapclassd = atom1classSecondD == atom2classSecondD ? atom1classSecondD : -1;
                        // Bonds sharing an atom always touch, so they are skipped.
                        if ((ind1 != ind1d) && (ind1 != ind2d) && (ind2 != ind1d) && (ind2 != ind2d)) {

                            if ((atom1d.getZ() == FIXED_Z) && (atom2d.getZ() == FIXED_Z) &&
                                    !(mapclass != -1 && mapclass == mapclassd)) {
                                allatomsthird = atLeastThreeEqual(atom1classSecond, atom2classSecond, atom1classSecondD, atom2classSecondD);
                                // A crossing is always reported. The closeness test is skipped
                                // when atLeastThreeEqual holds for the four end classes. The first
                                // pair found wins and is stored as {i, j}.
                                if (Clean2D.crossing(b, c) || (!allatomsthird && Clean2D.bondDistance(b, c) < fuseTol)) {
                                    if (result != null) {
                                        result[0] = i;
                                        result[1] = j;
                                    }
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    static boolean findCrossingBondPairFromBond
            (
                    int bnum, MoleculeGraph g, int[] atClassesSecond, double TEST_CROSSINGTOL, int[] result
            ) {
        boolean allatomsthird;

        int count = g.getBondCount();
        MolBond bi = g.getBond(bnum);

        MolAtom atomI1 = bi.getAtom1();
        MolAtom atomI2 = bi.getAtom2();
        int index1 = g.indexOf(atomI1);
        int index2 = g.indexOf(atomI2);
        int atom1class = atClassesSecond[index1] & 0xFFFF;
        int atom2class = atClassesSecond[index2] & 0xFFFF;

        MolBond bj;
        MolAtom atomJ1, atomJ2;
        int atomJ1class, atomJ2class, jindex1, jindex2;
        int classJ1, classJ2;
        int mapclass = atom1class == atom2class ? atom1class : -1;   // atommap class integer of both endpoints of the bond
        int mapclassJ;
        for (int j = 0; j < count; j++) {
            bj = g.getBond(j);
            atomJ1 = bj.getAtom1();
            jindex1 = g.indexOf(atomJ1);
            atomJ2 = bj.getAtom2();
            jindex2 = g.indexOf(atomJ2);
            atomJ1class = atClassesSecond[jindex1] & 0xFFFF;
            atomJ2class = atClassesSecond[jindex2] & 0xFFFF;
            classJ1 = atomJ1class;
            classJ2 = atomJ2class;
            mapclassJ = classJ1 == classJ2 ? classJ1 : -1;       // atommap class integer of both endpoints of the jth bond

            if ((index1 != jindex1) && (index1 != jindex2) && (index2 != jindex1) && (index2 != jindex2)) {
                // Only bond j must be fixed. Bond bnum is tested whatever its z values.
                if ((atomJ1.getZ() == FIXED_Z) && (atomJ2.getZ() == FIXED_Z) &&
                        !(mapclass != -1 && mapclass == mapclassJ)) {

                    allatomsthird = atLeastThreeEqual(atom1class, atom2class, atomJ1class, atomJ2class);

                    if (crossing(bi, bj) || (!allatomsthird && Clean2D.bondDistance(bi, bj) < TEST_CROSSINGTOL)) {

                        if (result != null) {
                            result[0] = bnum;
                            result[1] = j;
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // is this bond crossing any bond in the molecule?
    static boolean crossesAnyBond(MolBond b1, MoleculeGraph g) {
        int bondCount = g.getBondCount();
        MolBond b2;
        for (int i = 0; i < bondCount; i++) {
            b2 = g.getBond(i);
            // b1 shares atoms with itself, so it is never tested against itself.
            if (!hasCommonAtom(b2, b1) && crossing(b2, b1)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasCommonAtom(MolBond bond1, MolBond bond2) {
        MolAtom atomIa = bond1.getAtom1();
        MolAtom atomIb = bond1.getAtom2();
        MolAtom atomJa = bond2.getAtom1();
        MolAtom atomJb = bond2.getAtom2();
        // True when the bonds share at least one endpoint.
        return !(!(atomIa == atomJa || atomIa == atomJb) &&
                !(atomIb == atomJa || atomIb == atomJb));
    }

    /**
     * Test if two fixed atoms are coinciding
     *
     * @param label    atom class to test, -1 for all
     * @param g        molecule graph
     * @param atClasse atom classes returned by makeAtomClasses() method
     * @param FUSETOL  squared distance tolerance
     * @param args     if atoms are coinciding this array returns the two atom indices
     * @return true if coinciding atoms are found
     */
    public static boolean coincidingAtoms
    (
            int label,
            MoleculeGraph g,
            int[] atClasse,
            double FUSETOL,
            int[] args
    ) {
        MolAtom a, b;

        int count = g.getAtomCount();
        int cA = -1;
        for (int i = 0; i < count; i++) {
            a = g.getAtom(i);
            if (atClasse != null) {
                cA = atClasse[i] & 0xFFFF;
            }
            // With classes given, only pairs of fixed atoms from different classes are reported,
            // which also excludes i equal to j. A label of -1 starts from every fixed atom.
            if ((atClasse != null && cA == label) || label == -1) {
                if (a.getZ() == FIXED_Z) {
                    for (int j = 0; j < count; j++) {
                        b = g.getAtom(j);
                        if (b.getZ() == FIXED_Z) { // fixed

                            if (atClasse == null || ((atClasse[j] & 0xFFFF) != cA)) {

                                if (dist2(a, b) < FUSETOL) {
                                    if (args != null) {
                                        args[0] = i;
                                        args[1] = j;
                                    }

                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * tests if two different atoms of the given atom class lie closer than the tolerance,
     * not returning atom indices
     */

    static boolean hasCoincidingAtomInClass(int i, MoleculeGraph g, int[] atClasse, double FUSETOL) {
        int count = g.getAtomCount();
        MolAtom a, b;
        int ca;
        int cb = -1;
        for (int j = 0; j < count; j++) {
            a = g.getAtom(j);
            ca = atClasse[j] & 0xFFFF;
            // Here i is a class label. Atoms need not be fixed, and any two distinct atoms of that
            // class within the tolerance count.
            if (ca == i) {
                for (int k = 0; k < count; k++) {
                    b = g.getAtom(k);
                    if ((j != k) && ((atClasse[k] & 0xFFFF) == ca)) {
                        if (dist2(a, b) < FUSETOL) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    // is this atom coinciding with a fixed atom of another class?
    static boolean findCoincidingAtomForAtom(int indIn, MoleculeGraph g, int[] atClasse, double FIXTOL, int[] args) {
        int count = g.getAtomCount();
        MolAtom atomch = g.getAtom(indIn);
        MolAtom b;
        int ch = (atClasse[indIn] & 0xFFFF);
        for (int j = 0; j < count; j++) {
            b = g.getAtom(j);
            // Atom indIn itself need not be fixed. It is tested against fixed atoms of other
            // classes.
            if ((j != indIn) && (b.getZ() == FIXED_Z)) { // fixed
                if ((atClasse == null || ((atClasse[j] & 0xFFFF) != ch)) && (dist2(atomch, b) < FIXTOL)) {
                    if (args != null) {
                        args[0] = indIn;
                        args[1] = j;
                    }
                    return true;
                }

            }
        }
        return false;
    }


    static double sumInverseDistances(MoleculeGraph g, int[] flags) {

        double sum = 0;
        double xi, yi, xj, yj;
        int lengthA = g.getAtomCount();
        for (int i = 0; i < lengthA; i++) {
            MolAtom a = g.getAtom(i);
            int iflags = flags[i];

            if (a.getZ() == FIXED_Z) {

                xi = a.getX();
                yi = a.getY();

                // Only fixed atoms count, and each unordered pair is added once because j starts
                // above i.
                for (int j = i + 1; j < lengthA; j++) {
                    MolAtom b = g.getAtom(j);
                    int jflags = flags[j];

                    if (b.getZ() == FIXED_Z) {

                        xj = xi - b.getX();
                        yj = yi - b.getY();
                        double distSq = xj * xj + yj * yj;
                        // Pairs closer than the threshold are clamped so a single near-coincident
                        // pair cannot dominate the sum. Unflagged, the clamped term is about
                        // 15.18. With both atoms flagged 0x4 the value grows by 2.25 and the term
                        // drops to about 6.75.
                        if (distSq < 0.06587777777777777) {
                            // very close pairs are clamped; atoms flagged with 0x4 enlarge the clamp value
                            distSq = 0.06587777777777777;
                            int ibit = iflags & 0x4;
                            int jbit = jflags & 0x4;
                            if (ibit == 4) {
                                distSq *= 1.5;
                            }
                            if (jbit == 4) {
                                distSq *= 1.5;
                            }
                        }

                        sum += (1. / distSq);
                    }
                }
            }
        }
        return sum;

    }

    static boolean allBondsNearLength(double fuseTol, MoleculeGraph g) {
        double tolSq = fuseTol * fuseTol;

        double distSq;

        for (int i = g.getBondCount() - 1; i >= 0; i--) {
            MolBond bi = g.getBond(i);
            // This compares a squared bond length with 2.3716 against fuseTol squared. For
            // example, fuseTol 0.5 accepts squared lengths from 2.1216 to 2.6216. An empty bond
            // list returns true.
            distSq = Math.abs(Clean2D.dist2(bi.getAtom1(), bi.getAtom2()) - 2.3716);

            if (distSq > tolSq) {
                return false;
            }
        }
        return true;
    }

    static void changeInternalAngleWithSet(int i, int[] flags, int[] atClasses, double[][] angles, int[][] neighs,
                                           BondTable bt, BitSet fset, MoleculeGraph g, int level) {
        // setZForSet is given 1.0 for fset before the angle change.
        setZForSet(1.0, fset, g);
        changeInternalAngle(i, flags, atClasses, angles, neighs, bt, g, level);
    }

    /**
     * Tries to flip stuff
     */

    static void changeInternalAngle(int idx, int[] flags, int[] atClasses, double[][] angles, int[][] neighs, BondTable bt, MoleculeGraph g, int level) {
        int[] neigbours = neighs[idx];

        int flagsidx = flags[idx];
        int l = neigbours.length;
        int cl = (atClasses[idx] & 0xFFFF);
        if (level > 5) {
            System.err.println(
                    "        changeInternalAngleAtFixed " + (idx + 1));
        }

        // Bit 1 of flags selects the ring flip. The stereo handling below uses bit 0x400.
        if (((flagsidx & 1) != 0) && hasMatchingNeighbor(idx, cl, neigbours, flags, atClasses, g)) {

            // If ring and if some neighbors have the same classes go for ringflip

            int inneigh = -1;
            // The loop runs backwards and keeps the first fixed atom it meets, so the ring flip
            // starts from the last fixed neighbour in neighbour order.
            for (int k = neigbours.length - 1; k >= 0; k--) {
                int newneigh = neigbours[k];
                if (inneigh < 0 && (((g.getAtom(newneigh)).getZ() == FIXED_Z))) {
                    inneigh = newneigh;
                }
            }
            // With no fixed neighbour there is no axis for the mirror, so the atom is left
            // unchanged.
            if (inneigh == -1) {
                if (debugLevel2 == 1) {
                    System.err.println("No from atom found for ring flip");
                }
                return;
            }

            flipSubtreeAtoms(idx, inneigh, neighs, bt, atClasses, angles, flags, g);

            if (level > 5) {
                System.err.println(
                        "        Ring Internal Angle changed");
            }
        } else { // just negate all and if there is a bond which has stereoatom switch it

            if ((flagsidx & 0x400) != 0) {

                if (level > 5) {
                    System.err.println("        " + (idx + 1) + " STEREOATOM flip");
                }

                // The bits above the low 16 of an atom class hold a group number. Only the first
                // neighbour in the same group is flipped, because of the break below.
                int sgroup = atClasses[idx] >> 16;

                for (int k = 0; k < l; k++) {
                    int nb = neigbours[k];
                    if (sgroup == atClasses[nb] >> 16) {

                        if (level > 5) {
                            System.err.println("also flip STEREOATOM " + (nb + 1));
                        }

                        if ((flags[nb] & 1) != 0) {


                            int sz = neighs.length;
                            BitSet tmp = new BitSet(sz);
                            // idx is set before the subtree is collected and cleared afterwards,
                            // so idx is not part of the collected set.
                            tmp.set(idx);
                            collectSubtree(nb, neighs, tmp);
                            tmp.clear(idx);
                            // keep only the fixed atoms of the subtree and release them temporarily
                            for (int i = 0; i < sz; i++) {
                                if (tmp.get(i)) {
                                    MolAtom ml = g.getAtom(i);
                                    if (ml.getZ() == FIXED_Z) {
                                        ml.setZ(1.0);
                                    } else {
                                        tmp.clear(i);
                                    }
                                }
                            }

                            MolAtom toFlip = g.getAtom(nb);
                            toFlip.setZ(FIXED_Z);

                            BitSet ot = flipSubtreeAtoms(nb, idx, neighs, bt, atClasses, angles, flags, g);

                            // Atoms already mirrored by flipSubtreeAtoms are dropped. Only the
                            // remaining formerly fixed atoms get the extra rotation about the
                            // nb–idx axis and are fixed again.
                            tmp.andNot(ot);
                            CTransform3D rotation = rotationBetweenAtoms(nb, idx, g);
                            int nb1 = tmp.nextSetBit(0);

                            while (nb1 >= 0) {

                                if (tmp.get(nb1)) {
                                    MolAtom ml = g.getAtom(nb1);
                                    ml.transform(rotation, false);
                                    ml.setZ(FIXED_Z);
                                }
                                nb1 = tmp.nextSetBit(nb1 + 1);
                            }
                            // nb was fixed only for the duration of the flip, and it ends with z
                            // 1.0.
                            toFlip.setZ(1.0);

                        } else {
                            negateAngleTerms(nb, neighs[nb], bt, angles);
                        }
                        break;
                    }
                }
            }

            // With fewer than four neighbours, negating the angle terms is enough. Otherwise the
            // angles around the fixed bond are rotated cyclically.
            if (l < 4) {
                negateAngleTerms(idx, neigbours, bt, angles);
            } else {
                int len = l - countMarkedLigands(g.getAtom(idx));
                int fixedBondIdx = 0;
                int inFixedAtIdx = 0;
                // store this data first, before the negation
                int[] neigBondIndices = new int[len];
                int[] neigBondIndices1 = new int[len];
                double[] aarr = new double[len];
                int cnt = 0;

                for (int k = 0; k < l; k++) {
                    int nb = neigbours[k];

                    // If several neighbours are fixed, the last one in neighbour order decides
                    // fixedBondIdx and inFixedAtIdx.
                    if ((g.getAtom(nb).getZ() == FIXED_Z)) {

                        fixedBondIdx = bt.getBondIndex(idx, nb);
                        inFixedAtIdx = nb;
                    } else {
                        neigBondIndices[cnt] = bt.getBondIndex(idx, nb);  // index of the bond to a non-fixed neighbor
                        neigBondIndices1[cnt] = nb;  // index of the non-fixed neighbor
                        cnt += 1;
                    }
                }

                for (int k = 0; k < cnt; k++) {
                    double angk = angles[fixedBondIdx][neigBondIndices[k]];
                    aarr[k] = angk;
                }
                // Cyclic shift of the angles between the fixed bond and the non-fixed bonds. With
                // cnt 3, values a0 a1 a2 move to slots 1 2 0. Only the row of the fixed bond is
                // written, and nothing runs when cnt is 0.
                for (int k = 0; k < cnt; k++) {
                    angles[fixedBondIdx][neigBondIndices[(k + 1) % cnt]] =
                            aarr[k];
                }
                // now go through all recursively and negate angles as swithcing cw to ccw

                propagateAngles(inFixedAtIdx, idx, bt, neigbours, angles);
            }
        }
    }


    // mirror
    static BitSet flipSubtreeAtoms(int idx, int idxFrom, int[][] neighbours, BondTable bt, int[] atClasses, double[][] angles, int[] flags, MoleculeGraph g) {
        CTransform3D t;
        MolAtom toFlip;
        int cl = atClasses[idx] & 0xFFFF;
        int l = neighbours.length;
        boolean[] au = new boolean[l];

        // l is the atom count here. Every atom of the class gets its angle terms negated. A
        // non-fixed one also spreads the negation through unflagged neighbours, and the shared au
        // array keeps any atom from being negated twice.
        for (int i = 0; i < l; i++) {
            if ((atClasses[i] & 0xFFFF) == cl) {
                negateAngleTerms(i, neighbours[i], bt, angles);
                if ((g.getAtom(i)).getZ() != FIXED_Z) {

                    collectFlipAtoms(i, angles, neighbours, bt, flags, au);
                }

            }
        }

        // The transform is built before any atom of the class moves. idx is the rotation centre
        // and stays in place.
        t = rotationBetweenAtoms(idx, idxFrom, g);
        BitSet retSet = new BitSet(l);
        for (int i = l - 1; i >= 0; i--) {
            if ((atClasses[i] & 0xFFFF) == cl) {

                retSet.set(i);
                toFlip = g.getAtom(i);
                toFlip.transform(t, false);
                toFlip.setZ(FIXED_Z);
            }
        }
        return retSet;
    }

    static void collectFlipAtoms(int i, double[][] angles, int[][] neighs, BondTable bt, int[] rfgs, boolean[] au) {

        au[i] = true;
        // recursively negate the angle terms of the reachable atoms which are not flagged with bit 1

        int[] nn = neighs[i];
        int nb;
        for (int nI = nn.length - 1; nI >= 0; nI--) {
            nb = nn[nI];

            // Atoms carrying bit 1 in rfgs are neither negated nor walked through, so they bound
            // the spread. The starting atom itself is negated by the caller.
            if (!au[nb] && ((rfgs[nb] & 1) == 0)) {

                negateAngleTerms(nb, neighs[nb], bt, angles);

                collectFlipAtoms(nb, angles, neighs, bt, rfgs, au);
            }
        }

    }

    static void negateAngleTerms(int i, int[] neigbours, BondTable bt, double[][] angles) {

        int l = neigbours.length;

        for (int n1I = 0; n1I < l; n1I++) {
            int indb1 = bt.getBondIndex(neigbours[n1I], i);
            double[] ar1 = angles[indb1];
            for (int n2I = n1I + 1; n2I < l; n2I++) {
                int indb2 = bt.getBondIndex(neigbours[n2I], i);

                // Keeps the angle matrix antisymmetric. If [b1][b2] was a and [b2][b1] was -a,
                // they become -a and a. Calling this twice restores the original values.
                double ang = ar1[indb2];
                ar1[indb2] = -ang;
                angles[indb2][indb1] = ang;
            }
        }
    }

    static CTransform3D rotationBetweenAtoms(int idx, int idxFrom, MoleculeGraph g) {
        // a mirror transformation
        MolAtom toFlip;

        toFlip = g.getAtom(idx);
        MolAtom from = g.getAtom(idxFrom);
        DPoint3 p1 = toFlip.getLocation();
        DPoint3 p2 = from.getLocation();

        return buildRotation(p1, p2);
    }

    static CTransform3D buildRotation(DPoint3 p1, DPoint3 p2) {
        // rotation by 180 degrees around the in-plane axis through p1 and p2
        CTransform3D t = new CTransform3D();
        // A 180-degree turn about an axis lying in the xy plane mirrors x and y across the line
        // through p1 and p2. It also maps z to 2*p1.z - z, so an atom at z 1.0 turned about a
        // centre at z 2.0 ends at z 3.0. Callers therefore reset z after every transform.
        t.setRotation(p1.x - p2.x, p1.y - p2.y, 0.0, Math.PI);
        t.setRotationCenter(p1);
        return t;
    }

    /**
     * Rotation of set
     *
     * @param rotationCenter the center of the rotation
     * @param rotateToPoint  the point defining the rotation axis together with the center
     * @param label          label for rotation of the set
     * @param atClasses      atom classes assigned to atoms
     * @param g              molecule the atoms to be rotated belong to
     */

    static void rotateAtomsOfClass
    (
            DPoint3 rotationCenter,
            DPoint3 rotateToPoint,
            int label,
            int atClasses[],
            MoleculeGraph g
    ) {
        CTransform3D t1 = buildRotation(rotationCenter, rotateToPoint);

        MolAtom toFlip;
        int zl;
        for (int i = g.getAtomCount() - 1; i >= 0; i--) {

            if ((atClasses[i] & 0xFFFF) == label) {
                toFlip = g.getAtom(i);

                // Record the fixed state before the transform, because the rotation changes z, and
                // z equal to FIXED_Z is what marks an atom as fixed.
                zl = toFlip.getZ() == FIXED_Z ? 1 : 0;
                toFlip.transform(t1, false);
                if (zl == 1) {
                    toFlip.setZ(FIXED_Z);
                } else {
                    toFlip.setZ(1.0);
                }

            }
        }
    }

    /**
     * Builds the working copy of the graph: optionally adds explicit hydrogens to stereo centers,
     * adds bonds for electron flows and redirects multicenter bonds.
     */

    MoleculeGraph cleanGraph(MoleculeGraph origin1) {

        MoleculeGraph g;

        g = origin1.getGraphUnion();

        if (addHydrogens) {

            int[][] ctab = g.getCtab();

            int siz = ctab.length;

            // Parities are read before any hydrogen is added. siz is taken from the ctab before
            // additions, so new hydrogens are never visited.
            int[] parities = new int[siz];

            for (int idx = 0; idx < siz; idx++) {
                parities[idx] = g.getParity(idx);

            }

            // all kept if not set otherwise
            if (!keepParities) {
                for (int idx = 0; idx < siz; idx++) {
                    MolAtom a = origin1.getAtom(idx);

                    if (parities[idx] > 0) {
                        // Written to the atoms of origin1, not of the union graph, under mask 7.
                        a.setFlags(parities[idx], 7);
                    }

                }
            }
            for (int idx = 0; idx < siz; idx++) {
                int par = parities[idx];

                if (par == 1 || par == 2) {

                    MolAtom magm = g.getAtom(idx);
                    if (magm.getImplicitHcount() > 0) {
                        boolean addH = false;
                        int[] neighs = ctab[idx];
                        for (int k = 0; k < neighs.length; k++) {

                            // A neighbour of degree 1 already gives the stereo centre a terminal
                            // ligand, so no hydrogen is added.
                            if (ctab[neighs[k]].length == 1) {
                                addH = true;
                                break;
                            }
                        }
                        // no hydrogen is added if the atom already has a neighbor of degree 1
                        if (!addH) {
                            MolAtom h = new MolAtom(1);
                            g.add(h);

                            g.add(new MolBond(magm, h, 1));
                        }
                    }
                }
            }


        }


        MoleculeGraph g1 = new MoleculeGraph();
        g.clonecopy(g1);
        // Atom maps are cleared so that only the marking below leaves a non-zero map.
        for (int i = g1.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = g1.getAtom(i);
            atom.setAtomMap(0);
        }

        // Both helpers take indices found in g or origin1 and use them in g1, so the atom order of
        // g1 must match.
        addFlowBonds(origin1, g, g1);
        replaceMulticenterBonds(origin1, g1);

        // fixed atoms marking
        if (atomMarkEnabled) {
            int n = fixedIndexes.length;
            for (int i = 0; i < n; i++) {
                // Fixed atoms get map 2.
                g1.getAtom(fixedIndexes[i]).setAtomMap(FLAG_SECOND);
            }
        }
        return g1;
    }

    static void addFlowBonds(MoleculeGraph origin, MoleculeGraph g, MoleculeGraph g1) {
        MDocument doc = origin.getDocument();
        if (doc != null) {
            for (int i = 0, atc = doc.getObjectCount(); i < atc; i++) {
                MObject obj = doc.getObject(i);

                if (obj instanceof MEFlow) {
                    MEFlow flow = (MEFlow) obj;
                    Object o2 = flow.getMolObject(1);
                    if (o2 instanceof MolAtom[]) {
                        MolAtom arr[] = (MolAtom[]) o2;
                        int ind1 = g.indexOf(arr[0]);
                        int ind2 = g.indexOf(arr[1]);
                        // Flow links are added as bonds of order 0 so they take part in the
                        // layout.
                        g1.add(new MolBond(g1.getAtom(ind1), g1.getAtom(ind2), 0));
                    } else if (o2 instanceof MolAtom) {
                        int ind1 = g.indexOf((MolAtom) o2);
                        MolAtom atom = g1.getAtom(ind1);

                        // For a single-atom target, the bond runs from the flow's object 0 to that
                        // atom.
                        o2 = flow.getMolObject(0);
                        if (o2 instanceof MolAtom) {
                            int ind2 = g.indexOf((MolAtom) o2);
                            MolAtom atom2 = g1.getAtom(ind2);
                            g1.add(new MolBond(atom2, atom, 0));
                        }
                    }
                }
            }
        }
    }

    static void replaceMulticenterBonds(MoleculeGraph origin1, MoleculeGraph g1) {
        if (origin1 instanceof Molecule) {
            Molecule originMol = (Molecule) origin1;
            // The array is indexed by originMol bond indices. Its entry is replaced below so that
            // later lookups at the same index find the new bond, not the removed one.
            MolBond[] gBondArray = g1.getBondArray();
            for (int j = 0; j < originMol.getSgroupCount(); ++j) {
                Sgroup sg = originMol.getSgroup(j);
                if (sg instanceof MulticenterSgroup) {
                    MulticenterSgroup msg = (MulticenterSgroup) sg;
                    MolAtom center = msg.getCentralAtom();
                    for (int bondInd = 0, bondCount = center.getBondCount(); bondInd < bondCount; ++bondInd) {
                        MolBond b = center.getBond(bondInd);
                        MolAtom maa1 = findMulticenterAtom(b, center, originMol, g1, msg);
                        if (maa1 != null) {
                            MolAtom centerInG = g1.getAtom(originMol.indexOf(center));
                            int bondInUIndex = originMol.indexOf(b);
                            MolBond gb = gBondArray[bondInUIndex];
                            MolAtom otherAtom = gb.getOtherAtom(centerInG);
                            // The bond to the central atom is redirected to the atom chosen for
                            // the group, keeping the original flags. The old bond is removed after
                            // the new one is added.
                            MolBond newBond = new MolBond(otherAtom, maa1, b.getFlags());
                            g1.add(newBond);
                            gBondArray[bondInUIndex] = newBond;
                            g1.removeBond(gb);
                        }
                    }
                }
            }
        }
    }

    static MolBond findBondInGraph(MolBond bond, Molecule bondMol, MoleculeGraph graph) {
        int atom1index = bondMol.indexOf(bond.getAtom1());
        int atom2index = bondMol.indexOf(bond.getAtom2());
        BondTable btable = graph.getBondTable();
        // Indices from bondMol are used directly in graph, so the atom order must agree. Returns
        // null when no bond joins the two atoms.
        int gBondIndex = btable.getBondIndex(atom1index, atom2index);
        return (gBondIndex >= 0) ? graph.getBond(gBondIndex) : null;
    }

    static MolAtom findMulticenterAtom(MolBond b, MolAtom centralAtom, Molecule originMol, MoleculeGraph g1, MulticenterSgroup msg) {
        // Find starting atom in subgroup
        MolAtom otherAtom = b.getOtherAtom(centralAtom);
        MolAtom startMA = findMulticenterAtom(otherAtom, originMol);
        int startIndex = originMol.indexOf(startMA);
        if (startIndex < 0 && debugLevel2 == 1) {
            System.err.println("Some problem during multicenterBondSetup, close path finding");
            return null;
        }
        int msgSize = msg.getAtomCount();
        // Create table for distances in Sgroup
        BitSet mcsgAtoms = new BitSet(msgSize);
        for (int k = 0; k < msgSize; ++k) {
            MolAtom sgAtom = msg.getAtom(k);
            if (sgAtom == centralAtom) {
                continue;
            }
            int index = originMol.indexOf(sgAtom);
            if (index >= 0) {
                mcsgAtoms.set(index);
            } else if (debugLevel2 == 1) {
                System.err.println("Some problem during multicenterBondSetup, multicenter atom identification");
            }
        }
        // Find starting atom
        int[][] gCtab = g1.getCtab();
        int gAtomCount = g1.getAtomCount();
        IntVector vec = new IntVector();
        BitSet startBS = new BitSet(gAtomCount);
        startBS.set(startIndex);
        collectPaths(startIndex, gCtab, startBS, vec, mcsgAtoms);
        // Exactly one path must be found. No path or an ambiguous choice leaves the bond
        // unchanged.
        if (vec.size() != 1) {
            return null;
        }
        MolAtom startAtom = originMol.getAtom(vec.get(0));
        int sgStartIndex = msg.indexOf(startAtom);
        int lm = msg.getAtomCount();
        boolean[] visited = new boolean[lm];
        boolean[] visitedCycle = new boolean[lm];
        int pathsFoundInCycle[] = new int[]{1, 1};
        int[][] sgCtab = getSgroupCtab(msg);
        // Half the cycle length is the walk distance from the start atom to the group atom used as
        // the centre.
        int len = dfsPathLength(sgStartIndex, pathsFoundInCycle, sgCtab, visited, visitedCycle, null) / 2;

        // Find center in Sgroup
        int centerIndex = findAncestor(sgStartIndex, len, visited, sgCtab);
        if (centerIndex < 0 && debugLevel2 == 1) {
            System.err.println("Some problem during multicenterBondSetup, center atom location");
            return null;
        }
        // MulticenterSgroup center
        MolAtom msgCenter = msg.getAtom(centerIndex);
        // Find this atom in container graph
        MolAtom maa;
        maa = g1.getAtom(originMol.indexOf(msgCenter));
        return maa;
    }

}
