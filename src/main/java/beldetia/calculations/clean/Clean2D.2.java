package beldetia.calculations.clean;
import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import java.io.FileOutputStream;
import java.util.BitSet;

/**
 * Z coordinates are used as markers during cleaning, and per-molecule state is kept in instance
 * fields. One instance must therefore not clean two molecules at the same time.
 */
public class Clean2D implements StereoConstants {

    // Z coordinate marking atoms with final 2D positions
    static final double FIXED_Z = 2.0;
    static final double MARKED_Z = 3.0;
    // Z coordinate marking removed terminal hydrogens
    static final double REMOVED_H_Z = 5.0;

    private String[] ringNames = null;
    private long startTime = 0;
    private long elapsedTime = 0;
    private long timeLimitMillis = 10000;
    private long partialTimeLimitMillis = 5000;
    private IntVector[] fragmentVectors = null;
    private IntVector[] ringIntVectors2 = new IntVector[FULLERENE_TEMPLATES.length];
    private int debugLevel = 0;
    FileOutputStream outputStream = null;

    private static int debugLevel2 = 0;

    private int cleanCount = 0;
    private PartialOptimization optimizer = new PartialOptimization();

    final static int ATOM_RING_FLAG = 1;

    final static int MAX_RING_SIZE = 8;

    final static int FLAG_BIT_16 = 16;


    private boolean skipWigglyBonds = false;
    private boolean needsPartialClean = false;
    private int[] fixedIndexes = null;
    private boolean singleAtomFlagDisabled = false;
    private boolean prepareOption = false;
    private boolean addHydrogens = false;
    private boolean parityEnabled = true;
    private boolean skipPreparation = false;
    private boolean parityOption = false;
    private boolean allowRingFlip = false;

    int bestScore = Integer.MAX_VALUE;

    /**
     * 4999 is the value generateCoordinates treats as the default and scales by molecule size.
     */
    int maxDepth = 4999;
    int[][] ringAtoms;
    int[][] bondPairs;
    BondTable bondTable;
    int[] atomOrder;
    double[][] bondDistances;
    BitSet[] ringAtomSets;
    boolean[] bondInRing;
    int[][] atomRings;
    int[][] ringPairs;

    double angleK = 0.5929;

    /**
     * Cleans the molecule in 2D.
     *
     * @return 0 on success, 2 if the fixed atoms lie in more than one fragment, 3 if the geometry could not be
     *         generated
     */
    int cleanMolecule(MoleculeGraph graph, int[] atomFlags) {
        elapsedTime = System.currentTimeMillis();
        // A one-element array lets generateCoordinates and the ring placement clear the flag and
        // have the change seen at the end of this method.
        boolean[] singleAtomFlag = {!singleAtomFlagDisabled};
        int atomCount = graph.getAtomCount();
        if (atomCount < 2) {
            return 0;
        }
        ringAtoms = graph.getCSSR();
        bondPairs = graph.getCtab();
        bondTable = graph.getBondTable();
        DPoint3 center = null;
        // The center is recorded only when the input coordinates are valid, and it is restored
        // only after a full clean.
        boolean keepCenter = hasValidCoordinates(graph);
        if (keepCenter) {
            center = graph.calcCenter();
        }
        int[] savedState = null;
        if (!skipPreparation) {
            savedState = prepareMolecule(graph, ringAtoms, bondTable, keepCenter, needsPartialClean, prepareOption);
        }
        // Z values serve as markers in this class, so values left over from earlier work are
        // cleared first.
        setAllZ(graph, 0.0);
        int[] fixedAtoms = getFixedAtomIndexes(graph);
        // When every atom is fixed there is nothing to place, so only the Z markers are cleared.
        if (fixedAtoms != null && fixedAtoms.length == atomCount) {
            setAllZ(graph, 0.0);
            return 0;
        }
        boolean singleFixedAtom = fixedAtoms != null && fixedAtoms.length == 1;
        DPoint3 fixedLocation = null;
        if (singleFixedAtom) {
            MolAtom atom = graph.getAtom(fixedAtoms[0]);
            fixedLocation = atom.getLocation();
            atom.setZ(0.0);
        }
        // Partial clean needs at least two fixed atoms; a single fixed atom is handled by the
        // translation at the end.
        needsPartialClean = fixedAtoms != null && fixedAtoms.length > 1;
        if (debugLevel > 0) {
            System.err.println("The fragment needs partialClean " + needsPartialClean);
        }
        if (countFragments(graph, fixedAtoms) > 1) {
            if (debugLevel > 0) {
                System.err.println("The fixed indexes are located in more than one fragment");
            }
            setAllZ(graph, 0.0);
            return 2;
        }
        // Placement of single atoms is turned off for a partial clean.
        if (needsPartialClean) {
            singleAtomFlag[0] = false;
        }
        MoleculeGraph work = graph;
        // Terminal hydrogens are stripped only for a full clean. The connection table, bond table
        // and rings are then taken from the copy so that all later indexes refer to it.
        if (!needsPartialClean) {
            work = withoutTerminalHydrogens(graph);
            bondPairs = work.getCtab();
            bondTable = work.getBondTable();
            ringAtoms = work.getCSSR();
        }
        if (!CleanUtil.removeCTflagFromSmallRings(work)) {
            System.err.println("Warning: TRANS ring bond in ring smaller than size 8. Stereo property is removed. ");
        }
        int bondCount = work.getBondCount();
        int workAtomCount = work.getAtomCount();
        // Two doubles per atom; 10 atoms give 20 entries.
        double[] originalPositions = new double[workAtomCount * 2];
        storeCoordinates(work, originalPositions);
        int[] workFlags = new int[workAtomCount];
        int ringCount = ringAtoms.length;
        int[] ringBondSize = new int[bondCount];
        ringAtomSets = new BitSet[ringCount];
        atomRings = new int[workAtomCount][];
        ringPairs = new int[ringCount][ringCount];
        bondInRing = new boolean[bondCount];
        initRingData(ringAtoms, work, ringBondSize, ringAtomSets, workFlags, atomRings, ringPairs, bondTable, bondInRing);
        work.setDim(2);
        bondDistances = new double[bondCount][bondCount];
        // One extra slot at the end is the ring system id counter read by assignRingSystemId. It
        // starts at 1, so with 5 atoms atomOrder[5] is 1, the first ring system gets id 1 and the
        // counter becomes 2.
        atomOrder = new int[work.getAtomCount() + 1];
        atomOrder[atomOrder.length - 1]++;
        boolean generated = generateCoordinates(work, singleAtomFlag, maxDepth, originalPositions, workFlags);
        // The two graphs differ when terminal hydrogens were removed. In that case the coordinates
        // are copied back by index, and all ring data is rebuilt for the full graph because every
        // index computed so far refers to the reduced copy.
        if (!work.equals(graph)) {
            if (debugLevel > 2) {
                System.err.println("EXPLICIT H in the molecule (atomcount " + graph.getAtomCount() + ")");
            }
            restoreMolecule(savedState, graph);
            copyLocations(work, graph);
            bondPairs = graph.getCtab();
            bondTable = graph.getBondTable();
            ringAtoms = graph.getCSSR();
            int fullRingCount = ringAtoms.length;
            int fullBondCount = graph.getBondCount();
            int fullAtomCount = graph.getAtomCount();
            atomRings = new int[fullAtomCount][];
            int[] fullOrder = new int[fullAtomCount + 1];
            // After this mapping, workFlags refers to the caller's array, which is indexed by the
            // full graph.
            mapAtomFlags(atomFlags, workFlags, fullOrder, atomOrder, graph);
            workFlags = atomFlags;
            atomOrder = fullOrder;
            bondInRing = new boolean[fullBondCount];
            initRingData(ringAtoms, graph, null, ringAtomSets, null, atomRings, null, bondTable, bondInRing);
            bondDistances = new double[fullBondCount][fullBondCount];
            placeIsolatedAtoms(graph, bondPairs, bondTable, bondDistances);
            optimizePartially(graph, bondPairs, bondTable, bondDistances, atomRings, bondInRing, ringAtoms, ringAtomSets,
                    optimizer);
        }
        // Added hydrogens get indexes past the old atom count, so atomRings is extended with empty
        // ring lists to keep every index valid.
        if (addHydrogens) {
            addImplicitHydrogens(graph, workFlags, bondPairs);
            bondPairs = graph.getCtab();
            bondTable = graph.getBondTable();
            int newBondCount = graph.getBondCount();
            bondDistances = new double[newBondCount][newBondCount];
            int newAtomCount = graph.getAtomCount();
            int[][] extendedRings = new int[newAtomCount][];
            System.arraycopy(atomRings, 0, extendedRings, 0, atomRings.length);
            for (int k = atomRings.length; k < newAtomCount; k++) {
                extendedRings[k] = new int[0];
            }
            atomRings = extendedRings;
            placeIsolatedAtoms(graph, bondPairs, bondTable, bondDistances);
            optimizePartially(graph, bondPairs, bondTable, bondDistances, atomRings, bondInRing, ringAtoms, null,
                    optimizer);
        }
        // The Z markers are cleared on the failure path as well.
        setAllZ(graph, 0.0);
        if (!generated) {
            if (debugLevel2 == 1 || debugLevel > 0) {
                System.err.println("Geometry calculation failure");
                if (debugLevel > 0) {
                    saveMolecule(work, false, "clean_fail_" + cleanCount + ".mrv");
                }
            }
            // The flags are copied back to the caller even when generation failed.
            System.arraycopy(workFlags, 0, atomFlags, 0, workFlags.length);
            return 3;
        }
        if (singleAtomFlag[0]) {
            placeSingleAtoms(graph, bondPairs, bondTable, workFlags, atomOrder, ringAtoms, atomRings);
        }
        if (!needsPartialClean) {
            restoreCenter(center, graph);
        }
        if (parityEnabled) {
            graph.setDim(2);
            if (!setParities(graph, !parityOption) && debugLevel2 == 1) {
                System.err.println("setParity error");
            }
        }
        if (!skipWigglyBonds) {
            CleanUtil.setCTWigglyBond(graph);
        }
        if (singleFixedAtom) {
            // move the single fixed atom back to its original place
            CTransform3D transform = new CTransform3D();
            DPoint3 location = graph.getAtom(fixedAtoms[0]).getLocation();
            transform.setTranslation(location.x - fixedLocation.x, location.y - fixedLocation.y, 0.0);
            graph.transform(transform);
        }
        System.arraycopy(workFlags, 0, atomFlags, 0, workFlags.length);
        return 0;
    }

    static MoleculeGraph withoutTerminalHydrogens(MoleculeGraph mol) {
        Molecule moc = new Molecule();
        mol.clonecopy(moc);
        boolean changed = false;
        int opts = -35;
        int na = moc.getAtomCount();
        // Bond counts are recorded before any removal, so removing one hydrogen cannot make
        // another one qualify.
        int[] connectivity = new int[na];
        // Walks from the highest index down so that removing atom i never shifts the index of an
        // atom still to be checked, and connectivity[i] and mol.getAtom(i) keep pointing at the
        // same original atom.
        for (int i = na - 1; i >= 0; i--) {
            connectivity[i] = moc.getAtom(i).getBondCount();
        }
        for (int i = na - 1; i >= 0; i--) {
            MolAtom a = moc.getAtom(i);
            if (a.getAtno() != 1) {
                continue;
            }
            if (connectivity[i] != 1) {
                continue;
            }

            if (a.getBondCount() != 1) {
                continue;
            }
            MolBond closerBond = null;
            int saved_bond_flags = 0;
            MolAtom conn = a.getLigand(0);
            int ligCount = conn.getBondCount();
            // If the neighbor has several double bonds, the last one scanned is the one whose
            // flags are saved.
            for (int j = 0; j < ligCount; j++) {
                MolBond lbond = conn.getBond(j);
                if (lbond.getType() == 2) {
                    // 0x1c0 is 448, the same mask used when the flags are written back below.
                    int bf = lbond.getFlags() & 0x1c0;
                    if (bf == 128 || bf == 64) {
                        // cis/trans given relative to the removed hydrogen is inverted
                        if (lbond.getCTAtom1() == a || lbond.getCTAtom4() == a) {
                            // Swaps the two values under the 0xc0 mask: 128 becomes 64 and 64
                            // becomes 128.
                            bf = (bf & 0xc0) ^ 0xc0;
                        }
                    }
                    saved_bond_flags = bf;
                    closerBond = lbond;
                }
            }

            moc.removeAtom(i, opts);
            // The original atom gets Z 5.0, the value of REMOVED_H_Z, which copyLocations uses to
            // skip it when mapping coordinates back.
            mol.getAtom(i).setZ(5.0);

            changed = true;
            if (closerBond != null) {
                if (saved_bond_flags != 0) {
                    // Written after the removal, so the value left on the bond is the saved and
                    // possibly swapped one.
                    closerBond.setFlags(saved_bond_flags, 448);
                }
            }
        }
        // Returns the copy only when something was removed, otherwise the graph passed in;
        // cleanMolecule compares the result with its input to tell these cases apart.
        return changed ? moc : mol;
    }

    /**
     * Adds an explicit hydrogen to each flagged atom that has implicit hydrogens and only ring atom neighbors.
     */
    static void addImplicitHydrogens(MoleculeGraph graph, int[] atom_flags, int[][] atom_tab) {
        int na = graph.getAtomCount();
        for (int i = 0; i < na; i++) {
            if ((atom_flags[i] & 0x2000) == 0) {
                continue;
            }
            MolAtom a = graph.getAtom(i);
            int[] tab = atom_tab[i];

            int mark_state = a.getFlags() & 7;
            int good = 0;

            // ligand outside the rings
            for (int j : tab) {
                if ((atom_flags[j] & ATOM_RING_FLAG) == 0) {
                    good = 1;
                    break;
                }
            }

            // The low three flag bits must be neither 0 nor 7, every ligand must be a ring atom,
            // and the atom must carry implicit hydrogens. Atoms added here lie past na and are not
            // revisited.
            if ((mark_state != 0) && (mark_state != 7) && (good == 0) && (a.getImplicitHcount() > 0)) {
                MolAtom a2 = new MolAtom(1, 0, 0, 0);
                graph.add(a2);
                graph.add(new MolBond(a, a2, 1));

            }
        }
    }

    static MolAtom[] extendAtomArray(MolAtom[] atoms, MoleculeGraph graph, int start) {
        int na = graph.getAtomCount();
        MolAtom[] atoms2 = new MolAtom[na];
        System.arraycopy(atoms, 0, atoms2, 0, atoms.length);
        // If start is greater than atoms.length, the entries between them stay null.
        for (int i = start; i < na; i++) {
            atoms2[i] = graph.getAtom(i);
        }
        return atoms2;
    }

    // it must be matched by index
    static void copyLocations(MoleculeGraph moc, MoleculeGraph graph) {
        int na = graph.getAtomCount();
        int h = 0;
        for (int i = 0; i < na; i++) {
            MolAtom a = graph.getAtom(i);
            if (a.getZ() == 5.0) {
                continue;
            }
            a.setLocation(moc.getAtom(h++).getLocation());
        }
    }

    static void initRingData(int[][] ctab, MoleculeGraph graph, int[] ring_bond_size, BitSet[] ringAtomSets, int[] atom_flags, int[][] atomRings, int[][] ringOverLap, BondTable btab, boolean[] bondInRing) {
        // Aromatized on a clone so the caller's bond types are left unchanged.
        MoleculeGraph moc = (MoleculeGraph) graph.clone();
        // to detect aromatic bonds
        moc.aromatize();

        int aCount = graph.getAtomCount();

        int[] atomRings_Count = new int[atomRings.length];

        for (int i = atomRings.length - 1; i >= 0; i--) {
            // Sized for the worst case of an atom in every ring, then trimmed to the real count in
            // the loop below.
            atomRings[i] = new int[ctab.length];
        }

        for (int r = ctab.length - 1; r >= 0; r--) {
            int[] atom_ids = ctab[r];
            BitSet atomSet = null;

            if (ringAtomSets != null) {
                atomSet = new BitSet(aCount);
            }

            for (int i = atom_ids.length - 1; i >= 0; i--) {
                int atom_id = atom_ids[i];

                if (ringAtomSets != null) {
                    atomSet.set(atom_id);
                }

                if (atom_flags != null) {
                    atom_flags[atom_id] |= ATOM_RING_FLAG;
                    atom_flags[atom_id] |= hasAromaticBond(moc.getAtom(atom_id)) ? 256 : 0;
                }

                atomRings[atom_id][atomRings_Count[atom_id]++] = r;

            }
            if (ringAtomSets != null) {
                ringAtomSets[r] = atomSet;
            }

        }

        for (int i = atomRings.length - 1; i >= 0; i--) {

            int cnt = atomRings_Count[i];

            int[] rss = new int[cnt];

            System.arraycopy(atomRings[i], 0, rss, 0, cnt);

            atomRings[i] = rss;
        }

        // compute degree of overlaps in the ringsystems
        if ((ringAtomSets != null) && (ringOverLap != null)) {
            // Fills a symmetric matrix of shared atom counts; the diagonal is never written.
            for (int i = ctab.length - 1; i >= 0; i--) {
                BitSet atomset = ringAtomSets[i];
                for (int j = i - 1; j >= 0; j--) {
                    BitSet atom_set = (BitSet) ringAtomSets[j].clone();
                    atom_set.and(atomset);

                    int intersect_cnt = atom_set.cardinality();

                    int[] ringOverLap2 = ringOverLap[i];
                    ringOverLap[j][i] = intersect_cnt;
                    ringOverLap2[j] = intersect_cnt;
                }

            }
        }

        for (int i = ctab.length - 1; i >= 0; i--) {
            int[] atom_ids = ctab[i];
            int ringSize = atom_ids.length;
            for (int j = ringSize - 1; j >= 0; j--) {
                int a1 = atom_ids[j];
                // Wraps around so the last ring atom is paired with the first; ring atoms must be
                // listed in cyclic order with a bond between neighbors.
                int a2 = atom_ids[(j + 1) % ringSize];

                int bindex = btab.getBondIndex(a1, a2);
                bondInRing[bindex] = true;

                // Keeps the smallest ring a bond belongs to; 0 means no ring has been seen yet.
                if ((ring_bond_size != null) && ((ring_bond_size[bindex] == 0) || (ring_bond_size[bindex] > ringSize))) {
                    ring_bond_size[bindex] = ringSize;
                }
            }
        }
    }

    /**
     * @return boolean true if coordinates are correctly generated
     */
    boolean generateCoordinates(MoleculeGraph graph, boolean[] local_singleAtomFlag, int final_depth, double[] original_positions, int[] atom_indexes) {

        boolean result_fine = true;

        int na = graph.getAtomCount();

        if (na < 2) {
            MolAtom a0 = graph.getAtom(0);
            a0.setZ(FIXED_Z);
            return true;
        }

        // 4999 is the default depth and is scaled down for larger molecules; for example, 150
        // atoms gives 1249. Any other requested depth is used as given.
        if (final_depth == 4999) {
            if (na < 50) {
                final_depth = 4999;
            } else if (na < 100) {
                final_depth = 2499;
            } else if (na < 200) {
                final_depth = 1249;
            } else if (na < 400) {
                final_depth = 624;
            } else {
                final_depth = 100;
            }
        }

        if ((fixedIndexes != null) && (fixedIndexes.length > 0)) {

            boolean flagged = flagDummyAtoms(graph, atom_indexes, debugLevel);
            if (!flagged) {
                if (debugLevel > 1) {
                    System.err.println("Collision of fixed atoms!");
                }

                restoreCoordinates(graph, original_positions);
                return false;
            }
        }

        // the fixed atoms were marked by flagDummyAtoms()
        markTerminalAtoms(graph, atom_indexes, atomOrder);

        // Longest CHAIN
        int[][] tcumat = new int[na][na];
        int[][] nral1 = new int[na][na];
        int[] chain = extractLongestChain(atom_indexes, bondTable, tcumat, nral1);

        setAtomTypes(graph, atom_indexes, bondPairs, atomOrder, debugLevel);

        markAmbiguousCenters(graph, bondPairs, atom_indexes);

        if (ringAtoms.length > 0) {
            if (needsPartialClean) {
                setAllZ(graph, 0.0);

                result_fine = placeRingSystems(graph, bondPairs, bondTable, atom_indexes, bondDistances, atomRings, ringPairs, ringAtoms, ringAtomSets, bondInRing, atomOrder, fragmentVectors,
                        ringIntVectors2, allowRingFlip, ringNames, optimizer, debugLevel);

                restoreDummyAtoms(graph, atom_indexes);
            } else {

                result_fine = placeRingSystemsTimed(graph, bondPairs, bondTable, atom_indexes, bondDistances, atomRings, ringPairs, ringAtoms, ringAtomSets, bondInRing, atomOrder, fragmentVectors,
                        ringIntVectors2, allowRingFlip, ringNames, debugLevel, optimizer, local_singleAtomFlag, startTime, timeLimitMillis, elapsedTime, partialTimeLimitMillis);

            }
        }

        // Checked before result_fine, so a timeout during ring placement returns false either way.
        if (isTimeLimitReached(startTime, timeLimitMillis, elapsedTime, partialTimeLimitMillis)) {
            return false;
        }

        if (debugLevel > 5) {
            printAtomFlags(atom_indexes, atomOrder);
        }

        if (!result_fine) {
            return false;
        }

        fixStereoAtoms(graph, atom_indexes, bondPairs, bondTable, bondDistances, atomOrder, atomRings, debugLevel);

        adjustChainAngles(chain, graph, atom_indexes, bondPairs, bondTable, bondDistances, debugLevel);

        fixChains(graph, atom_indexes, bondPairs, bondTable, bondDistances, atomOrder, debugLevel);

        fixRestAtoms(graph, atom_indexes, bondPairs, bondTable, bondDistances, atomOrder, debugLevel);

        if (needsPartialClean) {

            placeIsolatedAtoms(graph, bondPairs, bondTable, bondDistances);

            placeRingAtoms(graph, bondPairs, bondTable, bondDistances, atomRings, ringAtoms, ringAtomSets, atom_indexes, bondInRing);
        }

        // On timeout the coordinates are still set, with zero depth and no search parameters, but
        // the method reports failure.
        if (isTimeLimitReached(startTime, timeLimitMillis, elapsedTime, partialTimeLimitMillis)) {
            if (debugLevel > 0) {
                System.err.println("Time limit reached. Set coordinates without backtrack.");
            }

            // set non optimal positions
            setCoordinates(graph, atom_indexes, bondPairs, bondTable, bondDistances, atomOrder, needsPartialClean, 0, 0, optimizer, 0, 0, 0, 0, 0, null, null, debugLevel);

            return false;
        }

        setCoordinates(graph, atom_indexes, bondPairs, bondTable, bondDistances, atomOrder, needsPartialClean, bestScore, final_depth, optimizer, startTime, timeLimitMillis, elapsedTime,
                partialTimeLimitMillis, angleK, tcumat, nral1, debugLevel);

        if (final_depth > 0) {
            double nc_thr = 0.2635111111111111;

            // push apart atoms that are too close
            separateCloseAtoms(graph, atom_indexes, nc_thr);
        }

        if (final_depth > 0) {

            // A collapsed layout is replaced by a placement without search, and the method returns
            // false.
            if (checkMolCollapsion(graph, atom_indexes)) {
                if (debugLevel > 0) {
                    System.err.println("Collapsion after coordinate generation. Set coordinates without backtrack.");
                }

                setCoordinates(graph, atom_indexes, bondPairs, bondTable, bondDistances, atomOrder, needsPartialClean, 0, 0, optimizer, 0, 0, 0, 0, 0, null, null, debugLevel);

                return false;
            }
        }

        return true;
    }

    static void placeIsolatedAtoms(MoleculeGraph graph, int[][] bondPairs, BondTable bondTable, double[][] bondDistance) {

        int na = graph.getAtomCount();
        for (int a_id = 0; a_id < na; a_id++) {

            MolAtom a = graph.getAtom(a_id);

            // Only atoms whose Z is FIXED_Z get their angle terms set.
            if (a.getZ() == FIXED_Z) {
                setAngleTerms(a_id, bondPairs[a_id], bondTable, graph, bondDistance);
            }
        }
    }

    static void placeRingAtoms(MoleculeGraph graph, int[][] bondPairs, BondTable btab, double[][] bondDistance, int[][] atomRings, int[][] ringAtoms, BitSet[] ringAtomSets, int[] atom_flags,
            boolean[] bondInRing) {
        int na = graph.getAtomCount();
        for (int i = na - 1; i >= 0; i--) {

            int[] ligands = bondPairs[i];

            // Skips atoms without the 0x200 flag, atoms with the 0x8000 flag, and atoms whose
            // ligands are all marked.
            if ((atom_flags[i] & 0x200) == 0) {
                continue;
            }
            if ((atom_flags[i] & 0x8000) != 0) {
                continue;
            }

            if (!hasUnmarkedAtom(graph, ligands)) {
                continue;
            }

            placeNeighbors(i, bondPairs, btab, graph, bondDistance, atomRings, ringAtoms, ringAtomSets, atom_flags, false, bondInRing);
        }
    }

    /**
     * Places the ring systems of the molecule one after another.
     * 
     * @return false if a ring system cannot be placed
     */
    boolean placeRingSystems(MoleculeGraph graph, int[][] bondPairs, BondTable btab, int[] atomOrder_end, double[][] bondDistance, int[][] atomRings, int[][] ringPairs, int[][] ringAtoms,
            BitSet[] ringAtomSets, boolean[] bondInRing, int[] atomOrder, IntVector[] fragmentVectors, IntVector[] ringIntVectors2, boolean allowRingFlip, String[] names,
            PartialOptimization optimizer, int debugLevel) {
        int ringCount = ringAtoms.length;
        int na = graph.getAtomCount();

        BitSet restRingSet = new BitSet(ringCount);

        // Assumes ringAtomSets has one entry per ring.
        for (int i = ringAtomSets.length - 1; i >= 0; i--) {
            restRingSet.set(i);
        }

        BitSet processedRingSet = new BitSet(ringCount);
        while (collectRingFragment(processedRingSet, restRingSet, ringPairs)) {
            if (debugLevel > 0) {
                System.err.println("Partial clean Ring System " + processedRingSet.toString() + "  " + restRingSet.toString());
            }

            assignRingSystemId(processedRingSet, ringAtoms, atomOrder);

            // we need atomsets for ring components
            BitSet ringSnakeBonds = new BitSet(graph.getBondCount());
            int[] ringSet_order = orderRingSets(ringAtomSets, processedRingSet, ringSnakeBonds, ringAtoms, atomOrder_end, graph);

            BitSet processedAtomSet = new BitSet(graph.getAtomCount());

            // fixed atoms with ring_system_Id
            boolean containsFixedAtom = containsMarkedRing(processedRingSet, ringAtoms, atomOrder_end);

            boolean isOK = true;

            if (containsFixedAtom) {
                isOK = placeRootSystem(graph, ringAtomSets, processedRingSet, bondDistance, ringAtoms, btab, processedAtomSet, atomRings, ringSnakeBonds, fragmentVectors, ringIntVectors2,
                        allowRingFlip, names, debugLevel, optimizer, atomOrder_end, bondInRing);
            } else {
                double[] restored_rs = cleanRingSystem(graph, ringAtomSets, processedRingSet, processedAtomSet, ringAtoms, btab, ringSnakeBonds, fragmentVectors, ringIntVectors2, allowRingFlip,
                        names, atomOrder_end, debugLevel, optimizer, null);

                if (restored_rs == null) {
                    return false;
                }

                int i = 0;
                for (int atom_id = processedAtomSet.nextSetBit(0); atom_id >= 0; atom_id = processedAtomSet.nextSetBit(atom_id + 1)) {

                    // restored_rs holds x, y pairs in ascending atom index. For atoms {3, 7},
                    // entries 0 and 1 go to atom 3 and entries 2 and 3 go to atom 7.
                    graph.getAtom(atom_id).setXYZ(restored_rs[i], restored_rs[i + 1], FIXED_Z);

                    i += 2;
                }
            }

            if (!isOK) {
                return false;
            }

            BitSet rSetA_Set = new BitSet(ringCount);
            for (int i = ringSet_order.length - 1; i >= 0; i--) {

                int ring_id = ringSet_order[i];
                rSetA_Set.clear();
                rSetA_Set.set(ring_id);

                BitSet ringAtomSet = new BitSet(na);

                double[] restoredCoords = cleanRingSystem(graph, ringAtomSets, rSetA_Set, ringAtomSet, ringAtoms, btab, ringSnakeBonds, fragmentVectors, ringIntVectors2, allowRingFlip, names,
                        atomOrder_end, debugLevel, optimizer, null);

                if (restoredCoords == null) {
                    return false;
                }

                layoutRing(restoredCoords, graph, ringAtomSet, processedAtomSet, debugLevel);

                processedRingSet.or(rSetA_Set);
            }

            updateRingDistances(graph, processedRingSet, ringAtoms, bondPairs, btab, bondDistance);

            placeRingNeighbors(graph, processedRingSet, ringAtoms, atomOrder_end, bondPairs, btab, bondDistance, atomRings, ringAtomSets, bondInRing);

            markNeighbors(graph, processedRingSet, ringAtoms);
            // Cleared so the next collectRingFragment call starts from an empty fragment.
            processedRingSet.clear();
        }

        return true;
    }

    boolean placeRingSystemsTimed(MoleculeGraph graph, int[][] bondPairs, BondTable btab, int[] atomOrder_end, double[][] bondDistance, int[][] atomRings, int[][] ringPairs, int[][] ringAtoms,
            BitSet[] ringAtomSets, boolean[] bondInRing, int[] atomOrder, IntVector[] fragmentVectors, IntVector[] ringIntVectors2, boolean allowRingFlip, String[] names, int debugLevel,
            PartialOptimization optimizer, boolean[] local_singleAtomFlag, long startTime, long timeLimitMillis, long elapsedTime, long partialTimeLimitMillis) {

        int na = graph.getAtomCount();

        int ringCount = ringAtoms.length;

        BitSet restRingSet = new BitSet(ringCount);
        BitSet processedAtomSet;

        for (int i = ringAtomSets.length - 1; i >= 0; i--) {
            restRingSet.set(i);
        }

        BitSet processedRings = new BitSet(ringCount);

        while (collectRingFragment(processedRings, restRingSet, ringPairs)) {

            if (debugLevel > 0) {
                System.err.println("Ring System " + processedRings.toString() + "  rest rings in the molecule " + restRingSet.toString());
            }

            int ring_system_id = assignRingSystemId(processedRings, ringAtoms, atomOrder);

            BitSet ringSnakeBonds = new BitSet(graph.getBondCount());
            int[][] ringSets_order = groupRingSystems(ringAtomSets, processedRings, ringSnakeBonds, graph);

            BitSet subRingSet = new BitSet(ringCount);
            processedAtomSet = new BitSet(na);

            for (int i = ringSets_order.length - 1; i >= 0; i--) {

                if (isTimeLimitReached(startTime, timeLimitMillis, elapsedTime, partialTimeLimitMillis)) {
                    return false;
                }

                int[] ring_set_order = ringSets_order[i];
                if (debugLevel > 1) {
                    System.err.print("Set coordinates and attach rings: ");
                    for (int k = 0; k < ring_set_order.length; k++) {
                        System.err.print(ring_set_order[k] + " ");
                    }

                    System.err.println("\n     fixed rings " + processedRings);
                }

                subRingSet.clear();
                for (int j = 0; j < ring_set_order.length; j++) {

                    subRingSet.set(ring_set_order[j]);
                }

                BitSet ringAtomSet = new BitSet(na);

                double[] restoredCoords = cleanRingSystem(graph, ringAtomSets, subRingSet, ringAtomSet, ringAtoms, btab, ringSnakeBonds, fragmentVectors, ringIntVectors2, allowRingFlip, names,
                        atomOrder_end, debugLevel, optimizer, local_singleAtomFlag);

                if (restoredCoords == null) {
                    return false;
                }
                // The first ring set has nothing placed to align with, so its coordinates are used
                // directly. Later sets are laid out against the atoms already processed.
                if (processedRings.cardinality() != 0) {
                    layoutRing(restoredCoords, graph, ringAtomSet, processedAtomSet, debugLevel);
                } else {
                    int k = 0;
                    for (int atom_id = ringAtomSet.nextSetBit(0); atom_id >= 0; atom_id = ringAtomSet.nextSetBit(atom_id + 1)) {
                        graph.getAtom(atom_id).setXYZ(restoredCoords[k], restoredCoords[k + 1], FIXED_Z);
                        k += 2;

                        processedAtomSet.set(atom_id);

                    }
                }
                if (ring_set_order.length == 1) {
                    processedRings.set(ring_set_order[0]);
                } else {
                    processedRings.or(subRingSet);
                }
            }

            assignRingSystemFlags(processedRings, ringAtomSets, graph, ring_system_id, atomOrder, atomOrder_end, debugLevel);

            updateRingDistances(graph, processedRings, ringAtoms, bondPairs, btab, bondDistance);

            placeRingNeighbors(graph, processedRings, ringAtoms, atomOrder_end, bondPairs, btab, bondDistance, atomRings, ringAtomSets, bondInRing);

            markNeighbors(graph, processedRings, ringAtoms);
            processedRings.clear();
        }

        return true;
    }

    /**
     * Collects into processedRingSet the highest-index remaining ring and every remaining ring
     * linked to it through shared atoms, removing them from restRingSet. Returns false only when
     * no ring is left.
     */
    static boolean collectRingFragment(BitSet processedRingSet, BitSet restRingSet, int[][] ringPairs) {

        if (restRingSet.cardinality() == 0) {
            return false;
        }

        boolean continue_processing;
        int initial_ring_id = -1;

        for (int i = ringPairs.length - 1; i >= 0 && initial_ring_id < 0; i--) {

            if (restRingSet.get(i)) {
                processedRingSet.set(i);
                restRingSet.clear(i);
                initial_ring_id = i;

            }
        }

        // greedy merging of rings sharing atoms
        int count = 0;
        // Repeats until a pass adds nothing, so rings that touch the fragment only through a ring
        // added in the same pass are still picked up. Only indexes below the seed are scanned,
        // which is enough because the seed is the highest remaining ring.
        do {
            continue_processing = false;
            for (int j = initial_ring_id; j >= 0; j--) {
                if (!processedRingSet.get(j)) {
                    continue;
                }

                int[] ring_pairs_j = ringPairs[j];

                for (int k = initial_ring_id - 1; k >= 0; k--) {

                    if (!restRingSet.get(k)) {
                        continue;
                    }

                    int common_count = ring_pairs_j[k];
                    // ringPairs holds shared atom counts, so a ring joins when it shares at least
                    // one atom with a ring already in the fragment.
                    if (common_count > 0) {
                        processedRingSet.set(k);
                        restRingSet.clear(k);
                        continue_processing = true;
                    }
                }
            }
        }

        while (continue_processing);

        return true;
    }

    // gives the atoms of the processed rings a new ring system id, keeping the high flag bits
    static int assignRingSystemId(BitSet processedRingSet, int[][] ringAtoms, int[] atomOrder) {

        // The last slot of atomOrder is the counter for the next ring system id; it is
        // post-incremented, so every call hands out a fresh id.
        int ring_system_id = atomOrder[atomOrder.length - 1]++;

        for (int i = ringAtoms.length - 1; i >= 0; i--) {

            if (!processedRingSet.get(i)) {
                continue;
            }

            int[] ring_atoms = ringAtoms[i];
            for (int j = ring_atoms.length - 1; j >= 0; j--) {
                // Only the low 16 bits are replaced by the id and the higher bits are kept. For
                // example, 0x30005 with id 2 becomes 0x30002. Ids of 0x10000 or more would spill
                // into the kept bits.
                int fp_index = (atomOrder[ring_atoms[j]]) & ~0xffff;
                atomOrder[ring_atoms[j]] = ring_system_id + fp_index;
            }
        }

        return ring_system_id;
    }

}
