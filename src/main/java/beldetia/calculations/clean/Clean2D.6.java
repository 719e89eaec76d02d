package beldetia.calculations.clean;
import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Vector;

/**
 * Ring coordinates travel as flat arrays: the i-th ring atom has x at index 2*i and y at 2*i+1,
 * and ring order is kept throughout.
 */
public class Clean2D implements StereoConstants {

    /**
     * Lays a ring of atomIdxes.length atoms out as a regular polygon, then reflects single ring
     * atoms so that bonds in the trans set (double bonds plus bondsWithNonStereoParity) lose the
     * parity the polygon gave them. Triple and selected bonds are only used to decide which end of
     * a bond to move. Null bit sets count as empty.
     */
    private static double[] makeFromIdealPolygon(MoleculeGraph molecule, int[] atomIdxes, BitSet tripleBonds, BitSet doubleBonds, BitSet selectedBonds, BitSet bondsWithNonStereoParity, BondTable bonds, int logLevel) {

        int l = atomIdxes.length;
        double[] idealCoords = new double[l * 2];

        BitSet untrans = new BitSet();
        BitSet trans = new BitSet();
        if (tripleBonds != null) {
            untrans.or(tripleBonds);
        }
        if (selectedBonds != null) {
            untrans.or(selectedBonds);
        }
        if (doubleBonds != null) {
            trans.or(doubleBonds);
        }
        if (bondsWithNonStereoParity != null) {
            trans.or(bondsWithNonStereoParity);
        }
        if (logLevel > 3) {
            System.err.println("makeFromIdealPolygon l " + l);
        }

        if (logLevel > 3) {
            System.err.println("trans " + trans.toString());
        }

        // The polygon is built before the early returns, so an empty trans set or a ring over 64
        // atoms still gets the plain regular polygon.
        fillRegularPolygon(idealCoords);

        if (trans.cardinality() == 0) {
            return idealCoords;
        }
        // Rings of more than 64 atoms are never flipped. This message is printed whatever the log
        // level.
        if (l > 64) {
            System.err.println("64 limit reached in 2d clean");
            return idealCoords;
        }

        double[] a0 = new double[2];
        double[] b1 = new double[2];
        double[] c2 = new double[2];
        double[] d3 = new double[2];
        // Each flip is written back into idealCoords at once, so later steps read coordinates that
        // earlier steps already moved. Changing the loop order changes the layout.
        for (int i = 0; i < l; i++) {
            int a = atomIdxes[(i - 1 + l) % l];
            int b = atomIdxes[i];
            int c = atomIdxes[(i + 1) % l];
            int d = atomIdxes[(i + 2) % l];
            int i_1 = (i - 1 + l) % l;
            a0[0] = idealCoords[i_1 * 2];
            a0[1] = idealCoords[i_1 * 2 + 1];
            int i_2 = i;
            b1[0] = idealCoords[i_2 * 2];
            b1[1] = idealCoords[i_2 * 2 + 1];
            int i_3 = (i + 1) % l;
            c2[0] = idealCoords[i_3 * 2];
            c2[1] = idealCoords[i_3 * 2 + 1];
            int i_4 = (i + 2) % l;
            d3[0] = idealCoords[i_4 * 2];
            d3[1] = idealCoords[i_4 * 2 + 1];
            int bi = bonds.getBondIndex(b, c);
            int curStParity = getStereoParity(a0, b1, c2, d3);
            if (trans.get(bi) && curStParity != 64) {
                int bi0 = -1;
                int bi1 = bonds.getBondIndex(c, d);
                int bi2 = bonds.getBondIndex(a, b);
                int fi0 = i;
                // Picks the end of bond b-c to move. A neighbouring trans bond wins: c is moved
                // when c-d is trans, and b when a-b is trans. Failing that, the atom away from a
                // triple or selected bond is moved. The default is b.
                if (trans.get(bi1)) {
                    fi0 = i + 1;
                } else if (trans.get(bi2)) {
                    fi0 = i;
                } else if (untrans.get(bi1)) {
                    fi0 = i;
                } else if (untrans.get(bi2)) {
                    fi0 = i + 1;
                }

                // fi0 reaches l when i is l - 1, so every index taken from it is reduced with % l.
                int ai1 = atomIdxes[(fi0 - 1 + l) % l];
                int ai2 = atomIdxes[fi0 % l];
                int ai3 = atomIdxes[(fi0 + 1) % l];
                double[] flipped = new double[2];
                flipped[0] = idealCoords[(fi0 % l) * 2];
                flipped[1] = idealCoords[(fi0 % l) * 2 + 1];
                double[] neighbours = new double[4];
                neighbours[0] = idealCoords[((fi0 - 1 + l) % l) * 2];
                neighbours[1] = idealCoords[((fi0 - 1 + l) % l) * 2 + 1];
                neighbours[2] = idealCoords[((fi0 + 1) % l) * 2];
                neighbours[3] = idealCoords[((fi0 + 1) % l) * 2 + 1];

                // Only the chosen atom moves. It is mirrored across the line through its two ring
                // neighbours, so both of its ring bonds keep their lengths.
                reflectAcrossLine(neighbours[0], neighbours[1], neighbours[2], neighbours[3], flipped);

                idealCoords[(fi0 % l) * 2] = flipped[0];
                idealCoords[(fi0 % l) * 2 + 1] = flipped[1];
            }
        }
        return idealCoords;
    }

    /**
     * Fills the array with a regular polygon of side 1.54. Point 0 is at the origin and point 1 is
     * at (0, 1.54). Each later point is the point two back, rotated by the interior angle about
     * the previous point. Needs at least two points, since indices 0 to 3 are always written.
     */
    private static void fillRegularPolygon(double[] idealCoords) {
        int l = idealCoords.length / 2;
        CTransform3D absrot = new CTransform3D();
        // Interior angle of a regular l-gon, for example l = 6 gives pi - pi/3 = 120 degrees.
        double alpha = (Math.PI - ((Math.PI * 2) / l));
        idealCoords[0 * 2] = 0;
        idealCoords[0 * 2 + 1] = 0;
        idealCoords[1 * 2] = 0;
        idealCoords[1 * 2 + 1] = 1.54;
        DPoint3 tp = new DPoint3();
        DPoint3 rc = new DPoint3();
        for (int i = 2; i < l; i++) {
            int a = i - 2;
            int b = i - 1;
            int c = i;
            tp.x = idealCoords[a * 2];
            tp.y = idealCoords[a * 2 + 1];
            rc.x = idealCoords[b * 2];
            rc.y = idealCoords[b * 2 + 1];
            absrot.setIdentity();
            absrot.setRotation(0.0, 0.0, 1.0, alpha);
            absrot.setRotationCenter(rc);
            absrot.transform(tp);

            idealCoords[c * 2] = tp.x;
            idealCoords[c * 2 + 1] = tp.y;
        }
    }
    private static DPoint3[] IDEAL_PENTAGON = {new DPoint3(0, 0, 0), new DPoint3(0, 1.54, 0.0D), new DPoint3(1.4646324000000002, 2.01586, 0.0D), new DPoint3(2.3698136, 0.77, 0.0D), new DPoint3(1.4646324000000002, -0.47586, 0.0D)};

    /**
     * Builds ring coordinates by walking the outline of a strip of translated hexagons, starting
     * from a pentagon corner when l is odd. For n >= 2 it writes 2n+6 points when l is even and
     * 2n+5 when l is odd. For example, n = 2 and even l give 10 points. A larger l leaves trailing
     * zeros, and a smaller one overruns the array.
     */
    static double[] idealRingCoords(MoleculeGraph molecule, int[] atomIdxes, int n, BitSet selectedBonds, BitSet tripleBonds, BitSet doubleBonds, BondTable bonds, int logLevel) {

        int l = atomIdxes.length;
        double[] idealCoords = new double[l * 2];

        setRingTemplateA(IDEAL_HEXAGON);

        // Points already placed from the start template. It is 4 from the hexagon, or 3 from the
        // pentagon on odd rings.
        int filled = 4;
        if (l % 2 == 1) {
            setRingTemplateB(IDEAL_PENTAGON);

            CTransform3D trb = new CTransform3D();
            trb.setRotationCenter(new DPoint3(0, 0, 0));
            trb.setRotation(0.0, 0.0, 1.0, -Math.PI / 6);
            transformPoints(IDEAL_PENTAGON, trb);
            trb.setIdentity();
            trb.setTranslation(IDEAL_HEXAGON[4].x - IDEAL_PENTAGON[3].x, IDEAL_HEXAGON[4].y - IDEAL_PENTAGON[3].y, 0);
            transformPoints(IDEAL_PENTAGON, trb);

            filled = 3;
            for (int i = 0; i < filled; i++) {
                idealCoords[i * 2] = IDEAL_PENTAGON[i].x;
                idealCoords[i * 2 + 1] = IDEAL_PENTAGON[i].y;
            }
        } else {
            for (int i = 0; i < filled; i++) {
                idealCoords[i * 2] = IDEAL_HEXAGON[i].x;
                idealCoords[i * 2 + 1] = IDEAL_HEXAGON[i].y;
            }
        }

        // Points are read back from IDEAL_HEXAGON after each transformPoints call, so each read
        // must come after its transform.
        CTransform3D trb = new CTransform3D();
        trb.setTranslation(2.6673582319999998, 0D, 0D);
        int cnt = (n - 1) / 2;
        for (int i = 0; i < cnt; i++) {
            transformPoints(IDEAL_HEXAGON, trb);
            idealCoords[filled * 2] = IDEAL_HEXAGON[2].x;
            idealCoords[filled * 2 + 1] = IDEAL_HEXAGON[2].y;
            filled++;
            idealCoords[filled * 2] = IDEAL_HEXAGON[3].x;
            idealCoords[filled * 2 + 1] = IDEAL_HEXAGON[3].y;
            filled++;
        }

        idealCoords[filled * 2] = IDEAL_HEXAGON[4].x;
        idealCoords[filled * 2 + 1] = IDEAL_HEXAGON[4].y;
        filled++;
        // The parity of n decides whether the step down to the lower row goes right or left.
        if (n % 2 == 0) {
            trb.setTranslation(1.3336791159999999, -2.31, 0D);
        } else {
            trb.setTranslation(-1.3336791159999999, -2.31, 0D);
        }

        transformPoints(IDEAL_HEXAGON, trb);

        idealCoords[filled * 2] = IDEAL_HEXAGON[3].x;
        idealCoords[filled * 2 + 1] = IDEAL_HEXAGON[3].y;
        filled++;
        idealCoords[filled * 2] = IDEAL_HEXAGON[4].x;
        idealCoords[filled * 2 + 1] = IDEAL_HEXAGON[4].y;
        filled++;
        idealCoords[filled * 2] = IDEAL_HEXAGON[5].x;
        idealCoords[filled * 2 + 1] = IDEAL_HEXAGON[5].y;
        filled++;

        trb.setTranslation(-2.6673582319999998, 0D, 0D);
        cnt = (n / 2) - 1;
        for (int i = 0; i < cnt; i++) {
            transformPoints(IDEAL_HEXAGON, trb);
            idealCoords[filled * 2] = IDEAL_HEXAGON[4].x;
            idealCoords[filled * 2 + 1] = IDEAL_HEXAGON[4].y;
            filled++;
            idealCoords[filled * 2] = IDEAL_HEXAGON[5].x;
            idealCoords[filled * 2 + 1] = IDEAL_HEXAGON[5].y;
            filled++;
        }

        idealCoords[filled * 2] = IDEAL_HEXAGON[0].x;
        idealCoords[filled * 2 + 1] = IDEAL_HEXAGON[0].y;
        filled++;

        if (l % 2 == 1) {
            idealCoords[filled * 2] = IDEAL_PENTAGON[4].x;
            idealCoords[filled * 2 + 1] = IDEAL_PENTAGON[4].y;
        } else {
            idealCoords[filled * 2] = IDEAL_HEXAGON[1].x;
            idealCoords[filled * 2 + 1] = IDEAL_HEXAGON[1].y;
        }
        filled++;


        BitSet atomSelBonds = bondAtomSet(selectedBonds, molecule);

        // If the first layout does not satisfy transformCisTrans, it swaps positions i and l - i
        // for 1 <= i < l/2, keeping position 0, and tries once more. null means both attempts
        // failed.
        if (!transformCisTrans(molecule, atomIdxes, idealCoords, null, null, tripleBonds, doubleBonds, atomSelBonds, bonds, logLevel)) {
            for (int i = 1; i < l / 2; i++) {
                double tmp = idealCoords[i * 2];
                idealCoords[i * 2] = idealCoords[(l - i) * 2];
                idealCoords[(l - i) * 2] = tmp;
                tmp = idealCoords[i * 2 + 1];
                idealCoords[i * 2 + 1] = idealCoords[(l - i) * 2 + 1];
                idealCoords[(l - i) * 2 + 1] = tmp;
            }
            if (!transformCisTrans(molecule, atomIdxes, idealCoords, null, null, tripleBonds, doubleBonds, atomSelBonds, bonds, logLevel)) {
                return null;
            }
        }
        return idealCoords;

    }
    /**
     * mergeTwoRings stores this z on atoms it has placed, and placeChainLinearly skips atoms
     * carrying it. It works as a placed marker, not as a depth.
     */
    static final double FIXED_Z = 2.0D;
    static final double SCALE_THREE = 3.0D;
    static final double FIVE = 5.0D;
    static final double SCALE_TEN = 10.0D;
    static final int MAX_RING_SIZE = 8;
    static final int ALL_ATOM_FLAGS_MASK = 63;

    /**
     * Lays out all rings and writes their coordinates into the molecule. Two small rings may be
     * handled by mergeTwoRings alone. Otherwise small rings are fused group by group, and rings of
     * at least MAX_RING_SIZE + 2 atoms are then fitted onto them.
     */
    private static boolean joinRings(MoleculeGraph molecule, int[][] rings, BitSet selBondSet, PartialOptimization po, int logLevel) {
        int n = rings.length;
        int[] sssrSizes = new int[n];
        for (int i = 0; i < n; i++) {
            sssrSizes[i] = rings[i].length;
        }

        BondTable bonds = molecule.getBondTable();
        int l_r = 0;
        int firstSmall = -1;

        // Expects rings ordered with large rings first. Counting stops at the first small ring,
        // and firstSmall ends as the index of the last large ring, or -1 when there is none.
        for (int i = 0; i < n; i++) {
            if (sssrSizes[i] < MAX_RING_SIZE + 2) {
                break;
            }
            l_r++;
            firstSmall = i;
        }
        BitSet[] sssrBonds = new BitSet[n];
        BitSet[] sssrAtoms = new BitSet[n];
        for (int i = n - 1; i >= 0; i--) {
            sssrBonds[i] = ringBondSet(rings[i], bonds);
            sssrAtoms[i] = atomIndexSet(rings[i]);
        }
        if (logLevel > 3) {
            System.err.println("\tjoinFromSingleRings sssr size " + n + " large rings " + l_r);
        }

        // A failed merge is not an error. The general path below still runs.
        if (l_r == 0 && n < 3) {
            // no large rings and at most two rings
            if (mergeTwoRings(sssrBonds, selBondSet, molecule)) {
                if (logLevel > 3) {
                    System.err.println("mergeTwoRings success");
                }
                return true;
            }
        }

        double[][] ringCoords = new double[n][];

        for (int i = n - 1; i >= 0; i--) {
            ringCoords[i] = new double[rings[i].length * 2];
            fillRegularPolygon(ringCoords[i]);
        }

        boolean[] sssrRingSelRingVisited = new boolean[n];
        int[] sssrCommonSelCnt = countSharedRings(rings, firstSmall, sssrBonds);

        Vector moleculeSetsVector = collectRingGroups(molecule, rings, po, logLevel, n, firstSmall, sssrBonds, ringCoords, sssrRingSelRingVisited, sssrCommonSelCnt);

        if (l_r == 0) {
            // no large rings
            applyRingCoordinates(molecule, rings, ringCoords);
            return true;
        }

        for (int i = n - 1; i >= 0; i--) {
            if (sssrSizes[i] < MAX_RING_SIZE + 2) {
                continue;
            }
            if (!layoutLargeRing(i, rings, ringCoords, sssrAtoms, moleculeSetsVector, molecule, logLevel)) {
                // Before unfolding, rings over 20 atoms get back a plain regular polygon in place
                // of whatever layoutLargeRing left.
                if (sssrSizes[i] > 20) {
                    fillRegularPolygon(ringCoords[i]);
                }
                unfoldFusedRings(i, overlappingLaterRings(i, sssrBonds), ringCoords, rings, moleculeSetsVector, sssrAtoms);
            }
            mergeSetsWithAtom(moleculeSetsVector, i);
        }
        if (logLevel > 7) {
            for (int i = 0; i < rings.length; i++) {
                String fName = "largeRing" + i + ".mrv";
                System.err.println("ring coordinates saved: " + fName);
                saveCoordinates(ringCoords[i], fName);
            }
        }
        applyRingCoordinates(molecule, rings, ringCoords);
        return true;
    }

    /**
     * Groups small rings (indices above firstSmall) that share bonds. Each group starts from the
     * unvisited ring with the most bond-sharing neighbours. Every set bit in a returned BitSet is
     * a ring index.
     */
    private static Vector collectRingGroups(MoleculeGraph molecule, int[][] rings, PartialOptimization po, int logLevel, int n, int firstSmall, BitSet[] sssrBonds, double[][] ringCoords, boolean[] sssrRingSelRingVisited, int[] sssrCommonSelCnt) {

        BitSet moleculeAtoms = new BitSet();
        Vector moleculeSetsVector = new Vector();
        int curSssr;
        while ((curSssr = findLargestUnvisited(sssrRingSelRingVisited, sssrCommonSelCnt, firstSmall)) >= 0) {
            BitSet atomIndexSet = new BitSet();
            sssrRingSelRingVisited[curSssr] = true;
            atomIndexSet.set(curSssr);

            // findBestRingPair returns Integer.MAX_VALUE when no visited ring still shares a bond
            // with an unvisited one, which closes the group.
            while (curSssr != Integer.MAX_VALUE) {
                if (logLevel > 6) {
                    System.err.println("\t\tInitial ring idx " + curSssr + " atom indexes " + Arrays.toString(rings[curSssr]));
                }
                BitSet vbs = new BitSet();
                BitSet jbs = sssrBonds[curSssr];
                vbs.or(jbs);
                moleculeAtoms.or(jbs);
                for (int ainc = n - 1; ainc > firstSmall; ainc--) {
                    if (sssrRingSelRingVisited[ainc]) {
                        continue;
                    }
                    jbs = sssrBonds[ainc];
                    // vbs becomes the bonds shared by the current and candidate ring. It is reset
                    // to the current ring's bonds after each candidate.
                    vbs.and(jbs);
                    moleculeAtoms.or(jbs);
                    joinRingPair(curSssr, ainc, molecule, rings, po, logLevel, ringCoords, sssrRingSelRingVisited, atomIndexSet, vbs);
                    vbs.clear();
                    vbs.or(sssrBonds[curSssr]);
                }

                curSssr = findBestRingPair(sssrRingSelRingVisited, rings, firstSmall, sssrBonds);
            }
            moleculeSetsVector.add(atomIndexSet);

            if (logLevel > 4) {
                System.err.println(atomIndexSet);
            }
        }
        return moleculeSetsVector;
    }

    private static void joinRingPair(int iRing, int jRing, MoleculeGraph molecule, int[][] rings, PartialOptimization po, int logLevel, double[][] ringCoords, boolean[] sssrRingSelRingVisited, BitSet atomIndexSet, BitSet vbs) {
        if (vbs.cardinality() > 0) {
            if (logLevel > 6) {
                System.err.println("\t\t  join ring idx " + jRing + " atom indexes " + Arrays.toString(rings[jRing]));
            }
            alignBondPair(ringCoords[iRing], ringCoords[jRing], rings[iRing], rings[jRing], vbs.nextSetBit(0), molecule);
            relaxOverlappingAtoms(jRing, vbs, ringCoords, rings, atomIndexSet, molecule, po, logLevel);
            sssrRingSelRingVisited[jRing] = true;
            atomIndexSet.set(jRing);
        }
    }

    /**
     * Uses rings 0 and 1 only, so sssrBonds needs at least two entries. Returns false, placing
     * nothing, when a selected bond is not on the outer perimeter. An empty selBondSet always
     * passes.
     */
    static boolean mergeTwoRings(BitSet[] sssrBonds, BitSet selBondSet, MoleculeGraph molecule) {
        int firstRing = 0;
        int secondRing = 1;
        BitSet singleBondSet = new BitSet();
        singleBondSet.or(sssrBonds[firstRing]);
        // The symmetric difference of the two bond sets is the outer perimeter, the bonds that lie
        // in exactly one ring.
        singleBondSet.xor(sssrBonds[secondRing]);
        for (int i = selBondSet.nextSetBit(0); i >= 0; i = selBondSet.nextSetBit(i + 1)) {
            if (!singleBondSet.get(i)) {
                return false;
            }
        }
        double[] tempCoords = new double[singleBondSet.cardinality() * 2];
        fillRegularPolygon(tempCoords);
        int i = singleBondSet.nextSetBit(0);
        MolBond bond = molecule.getBond(i);
        MolAtom a0 = bond.getAtom1();
        a0.setXYZ(tempCoords[0], tempCoords[1], FIXED_Z);
        singleBondSet.clear(i);
        int ti = 1;
        while ((a0 = nextLigandInSet(a0, molecule, singleBondSet)) != null) {
            a0.setXYZ(tempCoords[2 * ti], tempCoords[2 * ti + 1], FIXED_Z);
            ti++;
        }

        singleBondSet.clear();
        singleBondSet.or(sssrBonds[firstRing]);
        // The intersection gives the shared bonds, whose inner atoms are laid on a line between
        // the perimeter atoms at its ends.
        singleBondSet.and(sssrBonds[secondRing]);

        int[] commonAtomIdxes = traceRingAtoms(singleBondSet, molecule);
        placeChainLinearly(commonAtomIdxes, molecule);

        return true;
    }

    /**
     * Consumes the bond it follows by clearing it in bs, so a walk never steps back. Returns null
     * when no bond of a0 is left in bs.
     */
    static MolAtom nextLigandInSet(MolAtom a0, MoleculeGraph molecule, BitSet bs) {
        for (int i = 0; i < a0.getBondCount(); i++) {
            MolBond mb = a0.getBond(i);
            int index = molecule.indexOf(mb);
            if (bs.get(index)) {
                bs.clear(index);
                return a0.getLigand(i);
            }
        }
        return null;
    }

    /**
     * Puts the inner atoms of the chain at even steps on the segment between its two ends, shifted
     * a quarter step sideways. For example, ends (0,0) and (3,0) give (1, 0.25) and (2, 0.25). End
     * atoms and atoms whose z is already FIXED_Z stay where they are.
     */
    static void placeChainLinearly(int[] commonAtomIdxes, MoleculeGraph molecule) {
        int l_1 = commonAtomIdxes.length - 1;
        double[] coords = new double[4];
        MolAtom a = molecule.getAtom(commonAtomIdxes[0]);
        coords[0] = a.getX();
        coords[1] = a.getY();
        a = molecule.getAtom(commonAtomIdxes[l_1]);
        coords[2] = a.getX();
        coords[3] = a.getY();
        double dx = (coords[2] - coords[0]) / l_1;
        double dy = (coords[3] - coords[1]) / l_1;
        for (int i = 1; i < l_1; i++) {
            a = molecule.getAtom(commonAtomIdxes[i]);
            if (a.getZ() == FIXED_Z) {
                continue;
            }
            a.setXYZ(coords[0] + i * dx - dy / 4, coords[1] + i * dy + dx / 4, FIXED_Z);
        }
    }

    /**
     * Orders the atoms of a connected bond set into a chain. The caller's set is not changed.
     */
    static int[] traceRingAtoms(BitSet ringAtomBonds, MoleculeGraph molecule) {

        // the chain is first extended at its end, then atoms found from the
        // last bond's first atom are inserted at its start
        IntVector iv = new IntVector();

        BitSet ringAtomBonds_ = (BitSet) ringAtomBonds.clone();
        BitSet usedAtoms = new BitSet();

        int bi = ringAtomBonds_.nextSetBit(0);
        MolBond bond = molecule.getBond(bi);
        ringAtomBonds_.clear(bi);

        int ai = molecule.indexOf(bond.getAtom1());
        iv.add(ai);
        usedAtoms.set(ai);
        MolAtom a0 = bond.getAtom2();

        ai = molecule.indexOf(a0);
        usedAtoms.set(ai);
        iv.add(ai);

        // Comparing with > 0 suffices: bond 0, when present, is the lowest set bit and so is
        // always the first bond taken and cleared.
        while ((bi = findBondIndexInSet(a0, ringAtomBonds_, molecule)) > 0) {
            bond = molecule.getBond(bi);
            ringAtomBonds_.clear(bi);
            a0 = bond.getAtom1();
            ai = molecule.indexOf(a0);
            if (!usedAtoms.get(ai)) {
                iv.add(ai);
                usedAtoms.set(ai);
                continue;
            }
            a0 = bond.getAtom2();
            ai = molecule.indexOf(a0);
            if (!usedAtoms.get(ai)) {
                iv.add(ai);
                usedAtoms.set(ai);
            }
        }

        a0 = bond.getAtom1();

        while ((bi = findBondIndexInSet(a0, ringAtomBonds_, molecule)) > 0) {
            bond = molecule.getBond(bi);
            ringAtomBonds_.clear(bi);
            a0 = bond.getAtom1();
            ai = molecule.indexOf(a0);
            if (!usedAtoms.get(ai)) {
                iv.insertElementAt(ai, 0);
                usedAtoms.set(ai);
                continue;
            }
            a0 = bond.getAtom2();
            ai = molecule.indexOf(a0);
            if (!usedAtoms.get(ai)) {
                iv.insertElementAt(ai, 0);
                usedAtoms.set(ai);
            }
        }
        return iv.toArray();

    }

    /**
     * Returns the stretch of the ring that leaves bitSet, from the last atom inside to the first
     * atom back inside. For ring [1..6] and set {1, 2} it gives [2, 3, 4, 5, 6, 1]. Returns null
     * when every atom, or no atom, is in the set.
     */
    static int[] extractFusedPath(int[] pAtomIdx, BitSet bitSet) {
        int l = pAtomIdx.length;
        IntVector fusedRingPathVector = new IntVector();

        int lastOutsideIdx = -1;

        for (int i = 0; i < l; i++) {
            int cai = pAtomIdx[i];
            int nai = pAtomIdx[(i + 1) % l];
            if (!bitSet.get(nai) && bitSet.get(cai)) {
                lastOutsideIdx = i;
                break;
            }
        }

        if (lastOutsideIdx == -1) {
            return null;
        }

        for (int i = 0; i < l; i++) {
            int cai = pAtomIdx[(i + lastOutsideIdx) % l];
            int nai = pAtomIdx[(i + lastOutsideIdx + 1) % l];
            if (bitSet.get(nai) && !bitSet.get(cai)) {
                fusedRingPathVector.add(cai);
                fusedRingPathVector.add(nai);
                break;
            }
            fusedRingPathVector.add(cai);
        }

        return fusedRingPathVector.toArray();
    }

    static int findBondIndexInSet(MolAtom a0, BitSet ringAtomBonds, MoleculeGraph molecule) {
        int bc = a0.getBondCount();
        for (int i = 0; i < bc; i++) {
            MolBond b = a0.getBond(i);
            int bi = molecule.indexOf(b);
            if (ringAtomBonds.get(bi)) {
                return bi;
            }
        }
        return -1;
    }

    /**
     * For each ring above firstSmall, counts the other such rings sharing at least one bond with
     * it.
     */
    static int[] countSharedRings(int[][] sssrAtoms, int firstSmall, BitSet[] sssrBonds) {
        BitSet tmpBS = new BitSet();
        int n = sssrAtoms.length;
        int[] sssrCommonSelCnt = new int[n];

        for (int i = n - 1; i > firstSmall; i--) {
            for (int j = n - 1; j > firstSmall; j--) {
                if (i == j) {
                    continue;
                }
                tmpBS.clear();
                tmpBS.or(sssrBonds[i]);
                tmpBS.and(sssrBonds[j]);
                if (tmpBS.cardinality() > 0) {
                    sssrCommonSelCnt[i]++;
                }
            }
        }

        return sssrCommonSelCnt;
    }

    /**
     * Looks only at pairs with exactly one visited ring and returns the visited one. A pair
     * sharing exactly one bond is taken at once; otherwise the smallest nonzero overlap wins.
     * Integer.MAX_VALUE means no such pair exists.
     */
    static int findBestRingPair(boolean[] visitedRings, int[][] sssr, int firstSmall, BitSet[] bonds) {
        BitSet tmpBS = new BitSet();
        int n = sssr.length;
        int min = Integer.MAX_VALUE;
        int minIdx = Integer.MAX_VALUE;

        for (int i = n - 1; i > firstSmall; i--) {
            for (int j = i - 1; j > firstSmall; j--) {
                if (visitedRings[i] != visitedRings[j]) {
                    tmpBS.clear();
                    tmpBS.or(bonds[i]);
                    tmpBS.and(bonds[j]);
                    int cl = tmpBS.cardinality();
                    if (cl == 1) {
                        return visitedRings[i] ? i : j;
                    }
                    if (cl > 0 && cl < min) {
                        minIdx = visitedRings[i] ? i : j;
                        min = cl;
                    }
                }
            }
        }
        return minIdx;
    }

    /**
     * Ties go to the highest index, because the scan runs downward and needs a strictly larger
     * count. Returns -1 once all rings above firstSmall are visited.
     */
    static int findLargestUnvisited(boolean[] rv, int[] sssrCommonSelCnt, int firstSmall) {
        int n = rv.length;
        int maxSelCnt = -1;
        int maxIdx = -1;
        for (int i = n - 1; i > firstSmall; i--) {
            if (!rv[i] && sssrCommonSelCnt[i] > maxSelCnt) {
                maxSelCnt = sssrCommonSelCnt[i];
                maxIdx = i;
            }
        }
        return maxIdx;
    }

    /**
     * Rings are written last to first, so an atom shared by several rings ends with the
     * coordinates of its lowest-index ring. z is set to 0, which clears any FIXED_Z marker.
     */
    static void applyRingCoordinates(MoleculeGraph molecule, int[][] pAtomIdx, double[][] coords) {

        for (int i = pAtomIdx.length - 1; i >= 0; i--) {
            int[] rai = pAtomIdx[i];
            int n = rai.length;
            double[] rc = coords[i];

            for (int j = 0; j < n; j++) {
                int ai = rai[j];

                MolAtom a = molecule.getAtom(ai);
                a.setXYZ(rc[j * 2], rc[j * 2 + 1], 0.0);
            }
        }
    }

    /**
     * Takes the coordinates from the highest-index ring holding atom ai, skipping exceptRingIdx.
     * Returns a new two-element array, or null when no other ring holds the atom.
     */
    static double[] findAtomCoordinates(int ai, int exceptRingIdx, int[][] pAtomIdxes, double[][] coords) {
        for (int k = pAtomIdxes.length - 1; k >= 0; k--) {
            if (k == exceptRingIdx) {
                continue;
            }
            int[] rai = pAtomIdxes[k];
            int n = rai.length;
            for (int i = n - 1; i >= 0; i--) {
                if (rai[i] == ai) {
                    return new double[]{coords[k][i * 2], coords[k][i * 2 + 1]};
                }
            }
        }
        return null;
    }

}
