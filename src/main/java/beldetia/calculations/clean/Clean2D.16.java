package beldetia.calculations.clean;
import beldetia.common.util.IntVector;
import beldetia.core.calculations.AtomBranchCoords;
import beldetia.core.util.BondTable;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;

/**
 * Internal class that cleans Molecules by assigning 2D coordinates.
 */
public class Clean2D implements StereoConstants {
    /**
     * Only atoms whose z equals exactly this value are separated, and with option 1 optimized;
     * optimized atoms get it written back.
     */
    static final double FIXED_Z = 2.0;

    static final double SCALE_THREE = 3;
    static final double FIVE = 5.0;
    static final double SCALE_TEN = 10.0;

    static final int MAX_RING_SIZE = 8;


    // checks whether the atom (atomIndex) is in a ring, returns
    // true if the atom is NOT inside the ring ( can be connected to it )
    static boolean isRingClear(int atomIndex, int[][] crings, int[] rings,
                               MoleculeGraph mol) {
        // find the smallest ring that this atom is in
        // compare this atom to this ring only

        int l = Integer.MAX_VALUE;
        int[] ring = null;
        // Only the smallest listed ring containing the atom is used; among equal sizes the first
        // in rings wins. If no listed ring contains the atom, the result is true.
        for (int i = 0; i < rings.length; i++) {
            if (crings[rings[i]].length < l) {
                if (indexOfValue(crings[rings[i]], atomIndex) >= 0) {
                    l = crings[rings[i]].length;
                    ring = crings[rings[i]];
                }
            }
        }
        if (ring != null) {
            // The polygon is the ring with this atom's vertex left out, so the test asks whether
            // the atom lies inside the shape spanned by its ring partners. The size assumes the
            // atom appears once in the ring.
            double[] coord1 = new double[2 * (ring.length - 1)];
            double[] coord2 = {
                    0, 0
            };
            int k = 0;
            for (int i = ring.length - 1; i >= 0; i--) {
                MolAtom atom = mol.getAtom(ring[i]);
                if (ring[i] == atomIndex) {
                    coord2[0] = atom.getX();
                    coord2[1] = atom.getY();
                } else {
                    coord1[k++] = atom.getX();
                    coord1[k++] = atom.getY();
                }
            }
            // true if the point (atomx, atomy) is OUTSIDE of this polygon
            return !isPointInPolygon(coord1, coord2);
        }

        return true;
    }

    static void separateCloseAtoms(MoleculeGraph mol, int[] atomFlags,
                                   double minDist2) {
        int nAtom = mol.getAtomCount();
        double mindist2;
        double d2;

        int j = 0;

        // first the atoms without the 0x200 flag, then the flagged ones
        for (int i = 0; i < nAtom; i++) {

            MolAtom a = mol.getAtom(i);
            if ((atomFlags == null || (atomFlags[i] & 0x200) == 0) &&
                a.getZ() == FIXED_Z) {
                int changeCounter = 0; // after 5 moves the atom is moved randomly

                j = -1;

                mindist2 = minDist2;
                // After every move of atom a the scan restarts at atom 0, since the move may bring
                // a close to an atom already checked. Only a moves, never b.
                do { // go through all atoms
                    j++;
                    MolAtom b = mol.getAtom(j);

                    if ((i != j) && (b.getZ() == FIXED_Z)) {
                        // square of the distance
                        d2 = dist2(a, b);

                        if (d2 < mindist2) { // to be separated
                            // The first five moves push a straight away from b; later ones pick a
                            // random direction, so atoms on the same spot or wedged between
                            // neighbours can get out.
                            if (changeCounter < FIVE) {
                                nudgeAtomApart(a, b, false);
                            } else {
                                nudgeAtomApart(a, b, true);
                            }
                            changeCounter++;

                            // repeat the test from the first atom
                            j = -1;
                        }
                    }
                    // atoms without the fixed z coordinate are not moved
                }
                while (j < nAtom - 1);
            } //go through all atoms
        }
        // The second pass moves the 0x200-flagged atoms after the others have been spread. With
        // null atomFlags both passes run on every atom.
        for (int i = 0; i < nAtom; i++) {

            MolAtom a = mol.getAtom(i);
            if ((atomFlags == null || (atomFlags[i] & 0x200) != 0) &&
                a.getZ() == FIXED_Z) {
                int changeCounter = 0; // after 5 moves the atom is moved randomly

                j = -1;

                mindist2 = minDist2;
                do { // go through all atoms
                    j++;
                    MolAtom b = mol.getAtom(j);

                    if ((i != j) && (b.getZ() == FIXED_Z)) {
                        // square of the distance
                        d2 = dist2(a, b);

                        if (d2 < mindist2) { // to be separated
                            if (changeCounter < FIVE) {
                                nudgeAtomApart(a, b, false);
                            } else {
                                nudgeAtomApart(a, b, true);
                            }
                            changeCounter++;

                            // repeat the test from the first atom
                            j = -1;
                        }
                    }
                    // atoms without the fixed z coordinate are not moved
                }
                while (j < nAtom - 1);
            } //go through all atoms
        }
    }

    static void nudgeAtomApart(MolAtom atom1, MolAtom atom2,
                               boolean randomChange) {
        double xa = atom1.getX();
        double ya = atom1.getY();
        if (!randomChange) {
            double xb = atom2.getX();
            double yb = atom2.getY();

            // Each call moves atom1 by 0.154 on both axes, away from atom2 by the sign of each
            // difference; a zero difference moves in the positive direction. Example: atom1 (1,
            // 1), atom2 (1, 2) gives (1.154, 0.846).
            double lx = xa - xb;
            double ly = ya - yb;

            // moving along the same direction in x
            double movx = (lx == 0) ? 1.0 : lx / Math.abs(lx);

            // moving along the same direction in y
            double movy = (ly == 0) ? 1.0 : ly / Math.abs(ly);

            xa = xa + movx * 0.1 * 1.54;
            ya = ya + movy * 0.1 * 1.54;
            atom1.setXYZ(xa, ya, atom1.getZ());
        } else {
            // Random step of length 0.154 in a uniformly chosen direction; z is kept.
            double angle = 2 * Math.PI * Math.random();

            xa = xa + 0.1 * 1.54 * Math.cos(angle);
            ya = ya + 0.1 * 1.54 * Math.sin(angle);
            atom1.setXYZ(xa, ya, atom1.getZ());
        }
    }

    private static boolean optimizeCoordinates(MoleculeGraph mg,
                                               int[] in1, PartialOptimization opt, int options,
                                               int fixedmask, int maxdebugLevel) {
        // The threshold is a squared distance: atoms closer than about 0.513 are pushed apart
        // before optimizing.
        separateCloseAtoms(mg, in1, 0.2635111111111111);

        // Option bits: 1 only atoms with z == FIXED_Z, 2 temporary hydrogens, 4 ring-shape groups,
        // 8 fixedmask atoms held fixed, 16 relative fixing.
        final boolean onlyFixedAtoms = (options & 1) != 0;
        final boolean addHds = (options & 2) != 0;
        final boolean fixSmallRingAngles = (options & 4) != 0;
        final boolean requireAbsFixedAtoms = (options & 8) != 0;
        final boolean requireRelFixedAtoms = (options & 16) != 0;

        if (maxdebugLevel > 5) {
            System.err.println("Optimization parameters:");
            System.err.println(
                    (onlyFixedAtoms ? "Only Fixed Atoms " : "") +
                    (addHds ? "Add Hydrogen atoms " : "") +
                    (fixSmallRingAngles ? "Force ideal small rings " : "") +
                    (requireAbsFixedAtoms ? "Absolute fixed atoms " : "") +
                    (requireRelFixedAtoms ? "Relative fixed atoms" : ""));
        }

        int ocount = mg.getAtomCount();

        if (addHds) {
            addHydrogens(mg, onlyFixedAtoms);
        }

        // count includes added hydrogens. atomMap maps a molecule atom index to its packed slot (x
        // at 2k, y at 2k + 1); unselected atoms keep 0, but bonds to them are skipped below, so
        // that value is never read.
        int count = mg.getAtomCount();
        boolean[] fixedAtoms = new boolean[count];
        int[] atomMap = new int[count];
        double[] coords = new double[count * 2];
        int ind = 0;
        for (int i = 0; i < count; i++) {
            MolAtom a = mg.getAtom(i);
            if (!onlyFixedAtoms || a.getZ() == FIXED_Z) {
                coords[ind++] = a.getX();
                coords[ind++] = a.getY();
                atomMap[i] = ind / 2 - 1;

                // in1 covers only the original atoms, so added hydrogens are never fixed. The
                // 0x200 bit always fixes an atom; fixedmask bits do so only with option 8.
                if (in1 != null && i < ocount) {
                    if ((in1[i] & 0x200) != 0 ||
                        (requireAbsFixedAtoms && (in1[i] & fixedmask) != 0)) {
                        fixedAtoms[ ind / 2 - 1] = true;
                    }
                }
            }
        }
        // Trims the arrays to the selected atoms so their lengths match what the optimizer
        // receives.
        if (onlyFixedAtoms) {
            double[] coords2 = new double[ind];
            System.arraycopy(coords, 0, coords2, 0, ind);
            coords = coords2;

            boolean[] fa2 = new boolean[ind / 2];
            System.arraycopy(fixedAtoms, 0, fa2, 0, ind / 2);
            fixedAtoms = fa2;
        }
        // With nothing selected there is nothing to move, which counts as success.
        if (coords.length == 0) {
            if (maxdebugLevel > 5) {
                System.err.println("No atoms selected for optimization.");
            }
            return true;
        }

        ind = 0;
        int bcount = mg.getBondCount();
        int[] ba1 = new int[bcount];
        int[] ba2 = new int[bcount];
        for (int i = 0; i < bcount; i++) {
            MolBond b = mg.getBond(i);
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            // Bond ends are stored as packed atom slots, not molecule indices.
            if (!onlyFixedAtoms || (a1.getZ() == FIXED_Z && a2.getZ() == FIXED_Z)) {
                int a1i = mg.indexOf(a1);
                int a2i = mg.indexOf(a2);
                ba1[ind] = atomMap[a1i];
                ba2[ind] = atomMap[a2i];
                ind++;
            }
        }
        if (onlyFixedAtoms) {
            int[] ia2 = new int[ind];
            System.arraycopy(ba1, 0, ia2, 0, ind);
            ba1 = ia2;
            ia2 = new int[ind];
            System.arraycopy(ba2, 0, ia2, 0, ind);
            ba2 = ia2;
        }

        // collect the small rings (fewer than MAX_RING_SIZE + 2 atoms)
        int[][] groups = null;
        if (fixSmallRingAngles) {
            // get all rings in the molecule( fragment );
            int[][] crings = mg.getCSSR();

            //find out how many small rings the molecule contains
            int rc = 0;
            for (int i = 0; i < crings.length; i++) {
                int k = crings[i].length;
                // Small rings have at most MAX_RING_SIZE + 1 atoms, 9 with the current value.
                if (k < MAX_RING_SIZE + 2) {
                    rc++;
                }
            }
            groups = new int[rc][];
            for (int i = 0, k = 0; i < crings.length; i++) {
                if (crings[i].length < MAX_RING_SIZE + 2) {
                    groups[k++] = crings[i];
                }
            }
            int gl = groups.length;
            double[] rs = new double[gl];
            for (int i = 0; i < gl; i++) {
                // Circumradius of a regular n-gon with side 1.54 is 0.77 / sin(π/n). Example: n =
                // 6 gives 0.77 / 0.5 = 1.54; n = 4 gives about 1.089.
                rs[i] = 0.77d / Math.sin(Math.PI / groups[i].length);
            }
            opt.groupRadii = rs;
            opt.groupCenterX = new double[gl];
            opt.groupCenterY = new double[gl];
        }

        int[] am1 = null;
        int[] am2 = null;
        double[] lengths = null;
        // in1 must not be null here, as collectRingBonds reads its length.
        if (!onlyFixedAtoms && requireRelFixedAtoms) {
            IntVector atompairs = new IntVector();
            bcount = collectRingBonds(mg, in1, fixedmask, atompairs);
            am1 = new int[bcount];
            am2 = new int[bcount];
            lengths = new double[bcount];
            int index = 0;
            for (int i = 0; i < atompairs.size(); i++) {
                int ai1 = atompairs.get(i);
                if (ai1 < 0) {
                    continue;
                }
                i++;
                int ai2 = atompairs.get(i);
                am1[index] = ai1;
                am2[index] = ai2;

                MolAtom a1 = mg.getAtom(ai1);
                MolAtom a2 = mg.getAtom(ai2);
                double x = a1.getX() - a2.getX();
                double y = a1.getY() - a2.getY();

                lengths[index] = Math.sqrt(x * x + y * y);
                index++;
            }
        }

        int[] out1 = new int[1];
        out1[0] = 0;
        double[] pc = new double[coords.length];

        opt.bondAtoms1 = ba1;
        opt.bondAtoms2 = ba2;
        opt.fixedAtoms = fixedAtoms;
        opt.bondTable = mg.getBondTable();
        opt.groups = groups;

        boolean ok = true;

        try {
            // Any exception from minimize marks the run as failed instead of propagating; out1[0]
            // is reported below as the iteration count.
            opt.minimize(coords, (double[][]) null, 0.00001, out1, pc, System.currentTimeMillis());
        } catch (Exception ex) {
            if (maxdebugLevel > 0) {
                System.err.println("Optimization failed");
            }
            ok = false;
        }

        if (maxdebugLevel > 7) {
            System.err.println("Optimization: " + coords.length + " atoms");
            System.err.println(" Iterations " + out1[0]);
        }

        // Added hydrogens are removed before the failure check, so the molecule gets its original
        // atom count back even when minimize throws. Removing from the highest index down keeps
        // the indices of the remaining added atoms valid.
        if (addHds) {
            for (int i = count - 1; i >= ocount; i--) {
                mg.removeAtom(i, -33);
            }
        }

        if (!ok) {
            return false;
        }

        // Coordinates are read back in the order they were packed. Added hydrogens sit after
        // ocount, so their optimized positions are dropped. On a NaN, the atoms already written
        // keep their new positions.
        for (int i = 0, j = 0; i < ocount; i++) {
            MolAtom a = mg.getAtom(i);
            if (!onlyFixedAtoms || a.getZ() == FIXED_Z) {
                double x = coords[j++];
                double y = coords[j++];
                if (Double.isNaN(x) || Double.isNaN(y)) {
                    // Problems occured during optimization!
                    if (maxdebugLevel > 0) {
                        System.err.println("Optimization failed");
                    }
                    return false;
                } else {
                    a.setXYZ(x, y, FIXED_Z);
                }
            }
        }
        return true;
    }

    static void addHydrogens(MoleculeGraph mg, boolean onlyFixedAtoms) {
        int count = mg.getAtomCount();

        // count is taken before adding, so new hydrogens never get hydrogens of their own. Only
        // atoms with fewer than three bonds and no triple bond get one hydrogen each.
        for (int i = 0; i < count; i++) {
            MolAtom a = mg.getAtom(i);

            int bc = a.getBondCount();
            boolean triple = false; // this will be true if a triple bond is present

            // NO H atoms to atoms with a triple bond
            for (int j = 0; j < bc && !triple; j++) {
                MolBond b = a.getBond(j);
                int type = b.getType();
                if (type == 3) {
                    triple = true;
                }
            }

            if (triple || bc >= 3) {
                continue;
            }
            if (onlyFixedAtoms && a.getZ() != FIXED_Z) {
                continue;
            }

            double[] ang = AtomBranchCoords.branchAngles2d(a, 1);

            // angle to add the hydrogen
            double alpha = ang[0] + ang[1];

            // The hydrogen goes 1.54 away, in the direction given by the sum of the two values
            // from branchAngles2d.
            double x = a.getX() + 1.54 * Math.cos(alpha);
            double y = a.getY() + 1.54 * Math.sin(alpha);

            // With onlyFixedAtoms the hydrogen gets FIXED_Z so the selection in
            // optimizeCoordinates includes it.
            double z = onlyFixedAtoms ? FIXED_Z : 0;
            MolAtom newH = new MolAtom(1, x, y, z);
            MolBond newHB = new MolBond(a, newH);

            mg.add(newH);
            mg.add(newHB);
        }

    }

    static int collectRingBonds(MoleculeGraph mg, int[] mark,
                                int fixedBit, IntVector pairs) {
        MoleculeGraph fgm = (MoleculeGraph) mg.clone();
        // Removing from the end keeps the indices of atoms not yet visited unchanged.
        for (int i = mark.length - 1; i >= 0; i--) {
            if ((mark[i] & fixedBit) == 0) {
                fgm.removeAtom(i);
            }
        }

        // indexes maps an atom index in fgm back to mg; both keep ascending order.
        int[] indexes = new int[fgm.getAtomCount()];
        int an = 0;
        for (int i = 0; i < mark.length; i++) {
            if ((mark[i] & fixedBit) != 0) {
                indexes[an++] = i;
            }
        }

        MoleculeGraph[] gs = fgm.findFrags(SelectionMolecule.class, 1);
        for (int j = 0; j < gs.length; j++) {
            MoleculeGraph gm = gs[j];
            for (int i = 0; i < gm.getAtomCount(); i++) {
                MolAtom atom = gm.getAtom(i);
                int ac = atom.getBondCount();
                // Atoms with at most one bond are skipped as centers, but their bonds are still
                // added from the other end.
                if (ac <= 1) {
                    continue;
                }
                int atomIdx = indexes[fgm.indexOf(atom)];
                for (int bi = 0; bi < ac; bi++) {
                    addBondPair(atomIdx,
                            indexes[fgm.indexOf(atom.getLigand(bi))], pairs);
                }
            }
            // A -1 closes each fragment once the list is non-empty; a fragment adding no pairs can
            // leave two -1 in a row, which readers skip.
            if (pairs.size() > 0) {
                pairs.add(-1);
            }
        }

        // Returns the number of marked atoms, not the number of pairs.
        return an;
    }

    static void addBondPair(int i1, int i2, IntVector pairs) {

        // Pairs are unordered: (a, b) and (b, a) count as the same. The scan steps over -1
        // separators.
        boolean addToGrop = true;
        for (int i = 0; i < pairs.size(); i++) {
            int ai1 = pairs.get(i);
            if (ai1 < 0) {
                continue;
            }
            i++;
            int ai2 = pairs.get(i);
            if ((ai1 == i1 && ai2 == i2) || (ai1 == i2 && ai2 == i1)) {
                addToGrop = false;
                break;
            }
        }
        if (addToGrop) {
            pairs.add(i1);
            pairs.add(i2);
        }
    }

    //---------------------- some helper functions
    // the clean function uses ----------------------------------------


    static void rotateToStandardOrientation(MoleculeGraph mol,
                                            int[][] alres, BondTable bTable,
                                            int[] embed, int[] shortestPathsToSets,
                                            int[][] crings, int[][] atomrings) {
        // The threshold is the ring count plus one, so with rings the chain alignment wins only
        // when one level has more marked atoms than there are rings.
        if (alignToMajorAxis(alres, bTable, mol, embed, shortestPathsToSets, crings.length + 1)) {
            return;
        }
        CTransform3D rot = new CTransform3D();
        if (crings != null && crings.length > 0) {
            // calculate new orientation from the ring system: start from the
            // rings of the atom that is in the most rings

            int[] sring = null;
            // Picks the atom in the most rings, at least two; on ties the highest index wins, as
            // the scan runs downward with a strict comparison.
            for (int i = atomrings.length - 1; i >= 0; i--) {
                int l = atomrings[i].length;
                if (l > 1 && (sring == null || l > sring.length)) {
                    sring = atomrings[i];
                }
            }

            // No atom is shared by two rings: the first ring is turned about its centroid so its
            // most-bonded atom lies along the Y axis.
            if (sring == null) {
                DPoint3 p = new DPoint3();
                MolAtom first = null;
                int[] ring = crings[0];
                for (int i = ring.length - 1; i >= 0; i--) {
                    MolAtom a = mol.getAtom(ring[i]);
                    p.x += a.getX();
                    p.y += a.getY();
                    if (first == null || (first.getBondCount() < a.getBondCount())) {
                        first = a;
                    }
                }
                p.x /= ring.length;
                p.y /= ring.length;

                rot.setRotation(0, 0, 1, (Math.PI / 2) - p.angle2D(first.getX(),
                                                                   first.getY()));
                //orienting along the Y axis
                rot.setRotationCenter(p);
                mol.transform(rot);
            } else {

                IntVector svec = new IntVector(); // ring indices of the ring system
                for (int i = sring.length - 1; i >= 0; i--) {
                    svec.addElement(sring[i]);
                }

                // svec grows while it is iterated, so this collects every ring reachable through
                // shared atoms, each once.
                for (int ia = 0; ia < svec.size(); ia++) {
                    int cc = svec.get(ia);
                    int[] ring = crings[cc];
                    for (int io = ring.length - 1; io >= 0; io--) {
                        int atno = ring[io];
                        int[] rg2 = atomrings[atno];
                        for (int ir2 = rg2.length - 1; ir2 >= 0; ir2--) {
                            if (!svec.contains(rg2[ir2])) {
                                svec.addElement(rg2[ir2]);
                            }
                        }
                    }
                }

                // sring holds at least two rings, so cCompts has at least two rows for the
                // rotation below.
                int vlen = svec.size();
                double[][] cCompts = new double[vlen][2];

                for (int ia = 0; ia < vlen; ia++) {
                    int cc = svec.get(ia);
                    int[] ring = crings[cc];
                    for (int io = ring.length - 1; io >= 0; io--) {
                        MolAtom a = mol.getAtom(ring[io]);
                        cCompts[ia][0] += a.getX();
                        cCompts[ia][1] += a.getY();
                    }
                    cCompts[ia][0] /= ring.length;
                    cCompts[ia][1] /= ring.length;
                }
                //
                // places the pair of ring centers that are the farthest from
                // each other to the start of the array
                //
                if (cCompts.length > 2) {
                    moveFarthestPairFirst(cCompts);
                }

                DPoint3 cc = new DPoint3(cCompts[0][0], cCompts[0][1], 0.0);

                // Turns about the first center so the line to the second center becomes
                // horizontal.
                rot.setRotation(0, 0, 1, -cc.angle2D(cCompts[1][0], cCompts[1][1]));
                rot.setRotationCenter(cc);
                mol.transform(rot);
            }

        } else {
            // With no rings the threshold is 0, so the chain alignment is always tried.
            alignToMajorAxis(alres, bTable, mol, embed, shortestPathsToSets, 0);
        }

    }

    //---------
    static void translateToPoint(DPoint3 origin, MoleculeGraph mgraph) {
        CTransform3D tr = new CTransform3D();
        // A null origin leaves the molecule in place; only x and y are shifted.
        if (origin != null) {
            DPoint3 center = mgraph.calcCenter();
            tr.setIdentity();
            // the center of the graph is moved to origin
            tr.setTranslation(origin.x - center.x, origin.y - center.y, 0);
            mgraph.transform(tr);
        }

    }

    /**
     * @param   minTermHeightForPrincipalAlignment  lets change the weight of PrincipalAlignment
     */
    static boolean alignToMajorAxis(int[][] alres, BondTable bTable,
                                    MoleculeGraph mgraph,
                                    int[] embed, int[] shortestPathsToSets,
                                    int minTermHeightForPrincipalAlignment) {
        int natoms = embed.length;

        // The last entry holds the level count; other entries carry their level in the low 16
        // bits, which must stay below that count.
        int maxHeight = shortestPathsToSets[shortestPathsToSets.length - 1];

        int[] bks = new int[maxHeight]; // number of marked atoms on each level

        for (int i = 0; i < natoms; i++) {
            int s = shortestPathsToSets[i] & 0xffff;
            if ((embed[i] & 2) != 0) {
                if (s > 0) {
                    bks[s]++;
                }
            }
        }
        int maxl = 0;
        int pickup = -1;
        // Level 0 is never picked; on ties the lowest level wins.
        for (int i = 1; i < maxHeight; i++) {
            if (bks[i] > maxl) {
                maxl = bks[i];
                pickup = i;
            }
        }

        if (maxl < minTermHeightForPrincipalAlignment) {
            return false;
        }

        boolean otherSide = false;
        // Reached only with threshold 0. Falls back to atoms with the 0x20 bit; the last such atom
        // decides the level, and the rotation gets an extra π/6.
        if (maxl == 0) {
            // if no level has marked atoms
            // chose the level that has atoms with the 0x20 bit


            for (int i = 0; i < natoms; i++) {
                int s = shortestPathsToSets[i] & 0xffff;
                if ((embed[i] & 0x20) != 0) {
                    if (s > 0) {
                        pickup = s;
                        otherSide = true;
                    }
                }
            }
        }
        MolAtom start = null;
        MolAtom next = null;
        if (pickup > 0) {
            int firstAtom = -1;
            for (int i = 0; i < natoms; i++) {
                int s = shortestPathsToSets[i] & 0xffff;
                if (s == pickup) {
                    firstAtom = i;
                    break;
                }
            }
            if (firstAtom < 0) {
                return false;
            }
            // looking for the (first) chain atom on each side

            int neighbor = findNeighborWithLabel(pickup, alres[firstAtom], shortestPathsToSets);

            if (neighbor < 0) {
                return false;
            }

            // The chain through firstAtom is walked to both ends: chainEnd away from neighbor,
            // next away from firstAtom.
            int chainEnd = findChainEnd(pickup, firstAtom,
                                        neighbor, alres, shortestPathsToSets);
            // With an even count on the picked level, start moves one more step to a same-level
            // neighbor of the chain end.
            if (maxl % 2 == 0) {
                if (!otherSide) {
                    chainEnd = findNeighborWithLabel(pickup, alres[chainEnd], shortestPathsToSets);
                }
            }
            start = mgraph.getAtom(chainEnd);
            next = mgraph.getAtom(findChainEnd(pickup, neighbor,
                                               firstAtom, alres, shortestPathsToSets));

        } else {
            // Without a level, only a three-atom molecule is handled: its atoms with one bond
            // become start and next.
            if (natoms != 3) {
                return false;
            } else {

                for (int i = 0; i < natoms; i++) {
                    MolAtom tatom = mgraph.getAtom(i);
                    if (tatom.getBondCount() == 1) {
                        if (start == null) {
                            start = tatom;
                        } else if (next == null) {
                            next = tatom;
                        }
                    }
                }
            }
        }
        DPoint3 sloc = start.getLocation();
        double rotAngle = sloc.angle2D(next.getX(), next.getY());
        if (otherSide == true) {
            rotAngle -= Math.PI / 6;
        }
        CTransform3D rot = new CTransform3D();
        rot.setIdentity();
        rot.setRotation(0, 0, 1, -rotAngle);
        rot.setRotationCenter(sloc);
        mgraph.transform(rot);

        return true;

    }

    /**
     * Follows the first matching ligand from the end of the list, never stepping straight back,
     * and returns the last atom reached; recursion depth equals chain length.
     */
    static int findChainEnd(int todo, int index, int comeFrom,
                            int[][] alres, int[] shortestPathsToSets) {
        int[] lgs = alres[index]; // look to the ligands
        for (int i = lgs.length - 1; i >= 0; i--) {
            int rep = lgs[i];
            // follow the ligand with the same label, not going back
            if ((shortestPathsToSets[rep] & 0xffff) == todo &&
                comeFrom != rep) {
                return findChainEnd(todo, rep, index, alres, shortestPathsToSets);
            }
        }
        return index;
    }

    static int findNeighborWithLabel(int todo, int[] index,
                                     int[] shortestPathsToSets) {
        // Returns the last ligand in the list on the wanted level, or -1.
        for (int i = index.length - 1; i >= 0; i--) {
            if ((shortestPathsToSets[index[i]] & 0xffff) == todo) {
                return index[i];
            }
        }
        return -1;
    }

    static void moveFarthestPairFirst(double[][] xxs) {
        // the 0 and 1 element will point to the farthest pair

        int len = xxs.length;
        double cd = 0;
        int ia = -1;
        int ib = -1;
        double[] pair = null;
        double d = 0;
        // Needs at least two points at nonzero distance, otherwise ia and ib stay -1. Ties keep
        // the first pair found.
        for (int i = 0; i < len - 1; i++) {
            double[] ai = xxs[i];
            for (int j = i + 1; j < len; j++) {
                d = distanceSquared(ai, xxs[j]);
                if (cd < d) {
                    cd = d;
                    ia = i;
                    ib = j;
                }
            }
        }
        // The swaps stay correct when ia is 1: the first moves the old first point to slot 1, the
        // second moves it on to slot ib.
        pair = xxs[0];
        xxs[0] = xxs[ia];
        xxs[ia] = pair;
        pair = xxs[1];
        xxs[1] = xxs[ib];
        xxs[ib] = pair;
    }

    // spreads the compact arrays dha and dp over places and alres,
    // skipping atoms with z == 5.0
    static void expandArrays(int[] places, int[] dha, int[] alres, int[] dp,
                             MoleculeGraph mol) {
        int l = 0;
        int s = places.length;
        for (int i = 0; i < s; i++) {
            // Atoms with z exactly 5.0 take no entry from the compact arrays and keep their old
            // values; l advances only for the others.
            if (mol.getAtom(i).getZ() != 5.0) {
                places[i] = dha[l];
                alres[i] = dp[l++];
            }
        }
        //the last element is always copied.
        alres[alres.length - 1] = dp[dp.length - 1];
    }

    // just for two dimensions
    static boolean isPointInPolygon(double[] polygon, double[] point) {
        boolean r = false;
        double px = point[0];
        double py = point[1];
        int len = polygon.length / 2;

        for (int i = 0, j = len - 1; i < len; j = i++) {
            // Half-open test on y: a vertex counts for only one of its two edges, and horizontal
            // edges never pass, so the division below never has a zero denominator.
            if ((polygon[i * 2 + 1] <= py && py < polygon[j * 2 + 1]) ||
                (polygon[j * 2 + 1] <= py &&
                 py < polygon[i * 2 + 1])) {
                // Even-odd rule: each edge crossed by the ray from the point toward +x toggles the
                // result; polygon holds x0, y0, x1, y1, ...
                if (px <
                    ((polygon[j * 2] - polygon[i * 2]) *
                     (py - polygon[i * 2 + 1]) / (polygon[j * 2 + 1] - polygon[i * 2 + 1])) +
                    polygon[i * 2]) {
                    r = !r;
                }
            }
        }
        return r;
    }
}
