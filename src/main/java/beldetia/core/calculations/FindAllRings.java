/*
 * Finds the simple rings of a molecule graph by repeatedly eliminating atoms and splicing the
 * paths that run through them. Each surviving atom keeps, per neighbor slot, a bucket of path
 * indices leading to that neighbor. At first each path is a single bond. Taking the atom with the
 * fewest open path entries, every compatible pair of its paths is merged into a longer path
 * between the two far ends, and paths that return to their own end are collected as rings. Then
 * the atom's entries are dropped. setGraph must run before startRingSearch, and getRings and
 * getAromaticAndAliphaticRings read the atom cycles that the search leaves behind.
 */
package beldetia.core.calculations;

import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.logging.Logger;

public class FindAllRings {
    private static final Logger logger = Logger.getLogger(FindAllRings.class.getName());
    
    public static final int MAXRINGSIZE = 18;
    /**
     * Largest number of bonds a merged path or ring may have; zero or less disables the check in
     * canJoin.
     */
    private int ringSizeLimit = MAXRINGSIZE;

    public static final int MAXNUMBEROFRINGS = 1000;
    /**
     * Cap on collected rings; zero or less means no cap.
     */
    private int maxRings = MAXNUMBEROFRINGS;
    
    private boolean keepLargestOnly = false;    
    private int maxCardinality = 0;

    public static final int SUGGESTED_STEP_LIMIT = 50;
    /**
     * Number of canJoin calls allowed before the search stops; zero means unlimited.
     */
    private int stepLimit = 0;
    int stepCount = 0;

    public static int MEMORY_LIMIT = Integer.MAX_VALUE;
    /**
     * Copied from the static MEMORY_LIMIT when constructed, so setMemoryLimit only affects
     * instances created afterwards.
     */
    private int memoryLimit = MEMORY_LIMIT;
    /**
     * Estimated bytes held by live paths, refreshed on each allocateFragment call and compared in
     * canJoin.
     */
    private int memoryUsage = 0;
    /**
     * One 8-byte word per 64 atoms plus one, as an estimate of one atom BitSet; 130 atoms gives
     * (2+1)*8 = 24.
     */
    private int atomSetBytes = 0;
    private int bondSetBytes = 0;


    /**
     * The memory limit also sets stepCountLimitFlag, so timeoutReached covers ring-cap, step and
     * memory stops.
     */
    boolean ringCountLimitFlag = false;
    boolean stepCountLimitFlag = false;

    private MoleculeGraph graph;
    private int bondCount;
    private int atomCount; 
    /**
     * Per atom and neighbor slot, the indices of paths from this atom to neighborIndex at the same
     * slot; null for excluded or eliminated atoms.
     */
    private IntVector[][] bondBuckets;

    /**
     * Bond BitSet per path index; null for the original single-bond paths, whose index equals the
     * bond index.
     */
    private ArrayList ringBondSets;
    /**
     * Atoms already eliminated inside each path, used to keep merged paths simple; null for single
     * bonds.
     */
    private ArrayList ringAtomSets;

    /**
     * Bond count of each path, summed when paths merge.
     */
    private IntVector fragmentSizes;
    /**
     * Neighbor atom for each bucket slot, -1 for an empty slot; a slot whose neighbor is the
     * owning atom collects closed rings.
     */
    private int[][] neighborIndex;
    private IntVector freeIndices = new IntVector();
    /**
     * Number of path entries over all buckets of an atom; -1 marks atoms excluded from the search
     * or already eliminated.
     */
    private int[] openBondCounts;

    /**
     * Ring bond sets found so far; buildRingIndexes clears their bits, so after a search they are
     * empty even though their count remains.
     */
    protected ArrayList rings = new ArrayList();

    protected int[][] ringIdxes = null;
    
    private int activeAtomCount;
    
    public FindAllRings() {
        memoryLimit = MEMORY_LIMIT;
    }

    public FindAllRings(MoleculeGraph mg) {
        this();
        setGraph(mg);
    }

    public static void setMemoryLimit(int limit) {
        MEMORY_LIMIT = limit;
    }

    public void setGraph(MoleculeGraph mg) {
        // A group-union molecule is searched through its union graph. The byte estimates use the
        // resulting atom and bond counts.
        graph = mg instanceof RgMolecule ? ((RgMolecule) mg).getGraphUnion() : mg;
        atomCount = graph.getAtomCount();
        bondCount = graph.getBondCount();
        this.atomSetBytes = (atomCount / 64 + 1) * 8;
        this.bondSetBytes = (bondCount / 64 + 1) * 8;
        
            rings.clear();
            freeIndices.removeAllElements();

            activeAtomCount = 0;
            ringIdxes = null;
            
            keepLargestOnly = false;
            maxCardinality = 0;
    }
    

    public int[][] getRings() {
        return ringIdxes;
    }

    public int getRingsize() {
        return rings.size();
    }

    public void startRingSearch(int maxRingSize) {
        // This shortest form searches aromatic-capable atoms only, with the default ring cap and
        // no step limit.
        startRingSearch(maxRingSize, true, MAXNUMBEROFRINGS);
    }

    public void startRingSearch(int maxRingSize, boolean findAromaticOnly) {
        startRingSearch(maxRingSize, findAromaticOnly, MAXNUMBEROFRINGS);
    }

    public void startRingSearch(int maxRingSize, boolean findAromaticOnly, int maxRings) {
        startRingSearch(maxRingSize, findAromaticOnly, maxRings, 0);
    }

    public void startRingSearch(int maxRingSize, boolean findAromaticOnly, int maxRings, int stepLimit) {
        startRingSearch(maxRingSize, findAromaticOnly, maxRings, stepLimit, false);
    }

    /**
     * Runs a complete search and stores the atom cycles in ringIdxes; the other overloads fill in
     * defaults.
     */
    public void startRingSearch(int ringSizeLimit, boolean aromaticOnly, int maxRingLimit, int stepCountLimit, boolean keepLargestOnly) {
        this.ringSizeLimit = ringSizeLimit;
        this.maxRings = maxRingLimit;
        // The limit is given in millions of canJoin calls; SUGGESTED_STEP_LIMIT of 50 allows
        // 50,000,000.
        this.stepLimit = stepCountLimit * 1000000;
        this.keepLargestOnly = keepLargestOnly;
        
        stepCount = 0;
        memoryUsage = 0;
        activeAtomCount = 0;
        maxCardinality = 0;
        ringCountLimitFlag = false;
        stepCountLimitFlag = false;
        prepare(aromaticOnly);
        boolean withinRingLimit = true;
        try {
            // Each pass eliminates one atom, so the loop ends when no active atom remains or the
            // ring cap is hit.
            while (activeAtomCount > 0 && withinRingLimit) {
                withinRingLimit = processAtomBonds(findLeastOpenAtom());
            }
        } catch (TimeoutException toe) {
            logger.warning("Timeout reached in ringsearch.");
            stepCountLimitFlag = true;
        } catch (MemoryoutException meo) {
            logger.warning("Memory limit reached in ringsearch.");
            stepCountLimitFlag = true;
        }

        // Runs even after a timeout or memory stop, so whatever rings were collected are still
        // returned.
        ringIdxes = buildRingIndexes(graph, rings);
        
        // The working structures are dropped to free memory; only rings and ringIdxes survive the
        // search.
        neighborIndex = null;
        bondBuckets = null;
        ringBondSets = null;
        ringAtomSets = null;
        openBondCounts = null;
    }

    public boolean ringCountLimitReached() {
        return ringCountLimitFlag;
    }

    public boolean stepCountLimitReached() {
        return stepCountLimitFlag;
    }

    public boolean timeoutReached() {
        return ringCountLimitFlag || stepCountLimitFlag;
    }

    private void prepare(boolean findAromaticOnly) {
        rings.clear();
        freeIndices.removeAllElements();
        bondBuckets = new IntVector[atomCount][];
        neighborIndex = new int[atomCount][];
        openBondCounts = new int[atomCount];

        MolAtom atom;
        int neiCount;
        for (int i = 0; i < atomCount; i++) {
            atom = graph.getAtom(i);
            // Excluded atoms get no buckets, so prepare skips their bonds and no path can pass
            // through them.
            if (findAromaticOnly && !aromAtom(atom)) {
                openBondCounts[i] = -1;
            } else {
                // One slot more than the atom's bonds, leaving room for a new neighbor or the self
                // slot before the arrays must grow.
                neiCount = atom.getBondCount() + 1;
                bondBuckets[i] = new IntVector[neiCount];
                neighborIndex[i] = new int[neiCount];
                for (int j = 0; j < neiCount; j++) {
                    neighborIndex[i][j] = -1;
                }
                activeAtomCount++;
            }
        }

        ringBondSets = new ArrayList();
        for (int i = 0; i < bondCount; i++) {
            ringBondSets.add(null);
        }
        ringAtomSets = new ArrayList();
        for (int i = 0; i < bondCount; i++) {
            ringAtomSets.add(null);
        }

        fragmentSizes = new IntVector(bondCount);
        for (int i = 0; i < bondCount; i++) {
            fragmentSizes.add(1);
        }

        MolBond b;
        int a1;
        int a2;
        for (int i = 0; i < bondCount; i++) {
            b = graph.getBond(i);
            a1 = graph.indexOf(b.getAtom1());
            a2 = graph.indexOf(b.getAtom2());
            // Bonds from an atom to itself, or touching an excluded atom, never become paths.
            if (a1 == a2 || bondBuckets[a1] == null || bondBuckets[a2] == null) {
                continue;
            }
            registerBond(a1, a2, i);
        }
    }

    /**
     * Register bond both for atom1 and atom2.
     */
    private void registerBond(int atom1, int atom2, int bondIdx) {
        addBondEntry(atom1, atom2, bondIdx);
        addBondEntry(atom2, atom1, bondIdx);
    }

    /**
     * Register bond for atom1.
     */
    private void addBondEntry(int atom1, int atom2, int bondIdx) {
        int nei = findOrAddNeighborSlot(atom1, atom2, true);
        IntVector lbuck = bondBuckets[atom1][nei];
        if (lbuck == null) {
            lbuck = new IntVector();
            bondBuckets[atom1][nei] = lbuck;
        }

        lbuck.addElement(bondIdx);
        openBondCounts[atom1]++;
    }

    /**
     * Returns the active atom with fewest open entries, the lowest index on ties, or -1 if none is
     * active; eliminating such atoms first keeps the number of pairings small.
     */
    private int findLeastOpenAtom() {
        int min = Integer.MAX_VALUE;
        int midx = -1;
        int n;
        for (int i = 0; i < bondBuckets.length; i++) {
            n = openBondCounts[i];
            if (n >= 0 && n < min) {
                min = n;
                midx = i;
            }
        }
        return midx;
    }

    /**
     * Pairs every two paths meeting at atomIdx into paths between their far ends, records paths
     * that close on atomIdx as rings, then eliminates the atom. Returns false only when the ring
     * cap stops the search, leaving the atom in place.
     */
    private boolean processAtomBonds(int atomIdx) throws TimeoutException, MemoryoutException {
        IntVector[] bbuc = bondBuckets[atomIdx];
        int backSlot;
        int bidx;
        BitSet newr;

        for (int i = 0; i < bbuc.length; i++) {
            IntVector cfr1 = bbuc[i];
            int atmIdx1 = neighborIndex[atomIdx][i];
            if (cfr1 == null) {
                continue;
            }

            if (atmIdx1 != atomIdx) {
                // Starting j at i also pairs paths within the same bucket, that is, two distinct
                // routes to one neighbor that together form a ring.
                for (int j = i; j < bbuc.length; j++) {
                    IntVector cfr2 = bbuc[j];
                    int atmIdx2 = neighborIndex[atomIdx][j];
                    if (cfr2 == null || atmIdx2 == atomIdx) {
                        continue;
                    }

                    joinPairs(cfr1, cfr2, atomIdx, atmIdx1, atmIdx2);
                }

                // Removing the neighbor's back slot stops the neighbor from extending paths
                // through atomIdx once it is gone.
                backSlot = findNeighborSlot(atmIdx1, atomIdx);
                openBondCounts[atmIdx1] -= bondBuckets[atmIdx1][backSlot].size();

                bondBuckets[atmIdx1][backSlot] = null;
                neighborIndex[atmIdx1][backSlot] = -1;
            } else {
                // fragments closed on this atom are complete rings
                int simsize = cfr1.size();
                for (int j = 0; j < simsize; j++) {
                    if (maxRings > 0 && rings.size() >= maxRings) {
                        ringCountLimitFlag = true;
                        return false;
                    } else {
                        bidx = cfr1.elementAt(j);
                        newr = (BitSet) ringBondSets.get(bidx);
                        // Only rings with the largest bond count seen are kept; a larger one
                        // clears the list, and smaller ones are dropped.
                        if(keepLargestOnly){
                            int cardin = newr.cardinality();
                            if(cardin == maxCardinality){
                                rings.add(newr);
                            } else if(cardin > maxCardinality){
                                maxCardinality = cardin;
                                rings.clear();
                                rings.add(newr);
                            }
                        } else {
                            rings.add(newr);
                        }
                    }
                }
            }
        }

        releaseAtom(atomIdx);
        return true;
    }

    /**
     * Returns every path index in the atom's buckets to the free list. Ring BitSets already in
     * rings stay reachable through that list.
     */
    private void releaseAtom(int atomIdx) {
        IntVector[] iv = bondBuckets[atomIdx];
        for (int j = 0; j < iv.length; j++) {
            if (iv[j] != null) {
                for (int k = iv[j].size() - 1; k >= 0; --k) {
                    freeFragment(iv[j].elementAt(k));
                }
                iv[j] = null;
            }
        }
        bondBuckets[atomIdx] = null;
        neighborIndex[atomIdx] = null;
        openBondCounts[atomIdx] = -1;
        activeAtomCount--;
    }

    private void freeFragment(int idx) {
        ringBondSets.set(idx, null);
        fragmentSizes.set(idx, 1);
        ringAtomSets.set(idx, null);
        freeIndices.addElement(idx);
    }

    /**
     * Reuses the most recently freed index if there is one, otherwise appends. The returned index
     * has empty bond and atom sets and size 0.
     */
    private int allocateFragment() {
        int ret = -1;
        int fidsize = freeIndices.size() - 1;
        // Live paths times bytes per path, measured before this allocation: 40 entries with 10
        // free and 24 bytes per path give 30*24 = 720.
        memoryUsage = (ringBondSets.size() - fidsize - 1) * (bondSetBytes + atomSetBytes);
        if (fidsize >= 0) {
            ret = freeIndices.elementAt(fidsize);
            freeIndices.removeElementAt(fidsize);
            ringBondSets.set(ret, newBondSet());
            fragmentSizes.set(ret, 0);
            ringAtomSets.set(ret, newAtomSet());
        } else {
            ret = ringBondSets.size();
            ringBondSets.add(newBondSet());
            fragmentSizes.add(ret, 0);
            ringAtomSets.add(newAtomSet());
        }

        return ret;
    }
    
    private BitSet newBondSet(){
        return new BitSet(bondCount);
    }
    
    private BitSet newAtomSet(){
        return new BitSet(atomCount);
    }

    /**
     * Decides whether two paths meeting at atomIdx may merge, throwing when the step or memory
     * budget is exhausted.
     */
    private boolean canJoin(
            int set1Idx,
            int set2Idx,
            int atomIdx,
            int atmIdx1,
            int atmIdx2
            ) throws TimeoutException, MemoryoutException {
        // The counter increases on every call, so the step budget counts attempted joins, not
        // successful merges.
        if (stepLimit > 0 && this.stepCount++ > stepLimit) {
            throw new TimeoutException();
        }
        
        if (memoryUsage > memoryLimit) {
            throw new MemoryoutException();
        }
        
        int s1 = getFragmentSize(set1Idx);
        int s2 = getFragmentSize(set2Idx);

        // With a limit of 6, paths of 3 and 4 bonds sum to 7 and are rejected.
        if (ringSizeLimit > 0 && (s1 + s2) > ringSizeLimit) {
            return false;
        }

        BitSet rs1c = (BitSet) ringAtomSets.get(set1Idx);
        BitSet rs2c = (BitSet) ringAtomSets.get(set2Idx);
        // Shared interior atoms would make the merged path visit an atom twice; single bonds have
        // no interior and always pass.
        if (!setsDisjoint(rs1c, rs2c)) {
            return false;
        }
        
        return checkEdgeCompatibility(rs1c, rs2c, atomIdx, atmIdx1, atmIdx2);
    }
    
    private int getFragmentSize(int fidx){
        return (ringBondSets.get(fidx) == null) ? 1 : fragmentSizes.get(fidx);        
    }
    
    /**
     * Extra veto point for joins; it accepts every pair here, and subclasses can override it.
     */
    protected boolean checkEdgeCompatibility(BitSet ratoms1, BitSet ratoms2, int atomIdx, int atmIdx1, int atmIdx2) {
        return true;
    }

    private void joinPairs(
            IntVector fcomps1,
            IntVector fcomps2,
            int atomIdx,
            int atmIdx1,
            int atmIdx2
            ) throws TimeoutException, MemoryoutException {
        int s1 = fcomps1.size();
        int s2 = fcomps2.size();
        for (int i = 0; i < s1; i++) {
            int set1idx = fcomps1.elementAt(i);
            // For the same bucket only later entries are taken, so a path is never joined with
            // itself and each pair is tried once.
            for (int j = (fcomps1 == fcomps2 ? i + 1 : 0); j < s2; j++) {
                int set2idx = fcomps2.elementAt(j);

                if (!canJoin(set1idx, set2idx, atomIdx, atmIdx1, atmIdx2)) {
                    continue;
                }

                mergeFragments(set1idx, set2idx, atomIdx, atmIdx1, atmIdx2);
            }
        }
    }

    /**
     * Builds the union of two paths through atomIdx. For bonds A-X and X-B with X eliminated, the
     * new path has both bonds, size 2, interior {X}, and is filed at A under B and at B under A.
     */
    private void mergeFragments (
            int set1Idx,
            int set2Idx,
            int atomIdx,
            int atmIdx1,
            int atmIdx2) {
        BitSet s1 = (BitSet) ringBondSets.get(set1Idx);
        BitSet s2 = (BitSet) ringBondSets.get(set2Idx);
        BitSet rs1 = (BitSet) ringAtomSets.get(set1Idx);
        BitSet rs2 = (BitSet) ringAtomSets.get(set2Idx);

        int newset = allocateFragment();
        BitSet s12 = (BitSet) ringBondSets.get(newset);
        BitSet rs12 = (BitSet) ringAtomSets.get(newset);
        unionInto(s12, s1, s2);
        fragmentSizes.set(newset, fragmentSizes.get(set1Idx) + fragmentSizes.get(set2Idx));
        unionInto(rs12, rs1, rs2);

        // Single-bond paths carry no BitSet, so their bond is looked up from the graph and set
        // explicitly.
        if(s1 == null){
            s12.set(graph.indexOf(graph.getAtom(atomIdx).getBondTo(graph.getAtom(atmIdx1))));
        }
        if(s2 == null){
            s12.set(graph.indexOf(graph.getAtom(atomIdx).getBondTo(graph.getAtom(atmIdx2))));
        }
        rs12.set(atomIdx);

        addMergedBondEntry(atmIdx1, atmIdx2, newset);

        // When both ends are the same atom the path is a closed ring; it is filed once in that
        // atom's self slot and collected when that atom is eliminated.
        if (atmIdx1 != atmIdx2) {
            addMergedBondEntry(atmIdx2, atmIdx1, newset);
        }
    }

    private void addMergedBondEntry(int nodeIdx1, int nodeIdx2, int newSetIdx) {
        int nei = findOrAddNeighborSlot(nodeIdx1, nodeIdx2, true);
        IntVector lbuck = bondBuckets[nodeIdx1][nei];
        if (lbuck == null) {
            lbuck = new IntVector();
            bondBuckets[nodeIdx1][nei] = lbuck;
        }

        lbuck.addElement(newSetIdx);
        openBondCounts[nodeIdx1]++;
    }

    private int findNeighborSlot(int atomIdx, int neiIdx) {
        return findOrAddNeighborSlot(atomIdx, neiIdx, false);
    }

    /**
     * Returns the slot for neiIdx, else the first free slot if adding is allowed, else -1. When
     * all slots are used both arrays double: with 3 full slots the neighbor goes to slot 3 and
     * slots 4 and 5 become -1.
     */
    private int findOrAddNeighborSlot(int atomIdx, int neiIdx, boolean addIfNotFound) {
        int freeIdx = -1;

        int[] neis = neighborIndex[atomIdx];

        for (int i = 0; i < neis.length; i++) {
            if (neis[i] == neiIdx) {
                return i;
            }
            if (freeIdx == -1 && neis[i] == -1) {
                freeIdx = i;
            }
        }

        if (!addIfNotFound) {
            return -1;
        }

        if (freeIdx != -1) {
            neis[freeIdx] = neiIdx;
            return freeIdx;
        }

        int oldsize = neis.length;
        int newsize = 2 * oldsize;

        int[] newneis = new int[newsize];

        System.arraycopy(neis, 0, newneis, 0, oldsize);
        neighborIndex[atomIdx] = newneis;
        IntVector[] newbuc = new IntVector[newsize];

        System.arraycopy(bondBuckets[atomIdx], 0, newbuc, 0, oldsize);

        bondBuckets[atomIdx] = newbuc;

        neighborIndex[atomIdx][oldsize] = neiIdx;
        for (int i = oldsize + 1; i < newsize; i++) {
            neighborIndex[atomIdx][i] = (-1);
        }

        return oldsize;
    }

    private boolean setsDisjoint(BitSet bs1, BitSet bs2) {
        
        if (bs1 == null || bs2 == null) {
            return true;
        }
        
        return !bs1.intersects(bs2);
    }

    private static void unionInto(BitSet union, BitSet bs1, BitSet bs2) {
        if (bs1 != null) {
            union.or(bs1);
        }
        if (bs2 != null) {
            union.or(bs2);
        }
    }


    /**
     * Neutral carbon qualifies with exactly one double bond (type 7 counts too) or any aromatic
     * bond, and charged carbon always qualifies. Other listed elements need fewer than five bonds.
     */
    public static boolean aromAtom(MolAtom matom) {
        if (matom.hasValenceError()) {
            return false;
        } else {
            int atno = matom.getAtno();
            if(matom.containsPropertyKey("DO_NOT_AROMATIZE")){
                return false;
            }
            if(matom.getQueryAromaticity() == 2){
                return false;
            }
            if (atno == 128 || atno == 129) { 
                return true;
            } 
            if (atno == 6) {
                if (matom.getCharge() == 0) {
                    int doubleBondCount = 0;
                    int bscs = matom.getBondCount();
                    for (int j = 0; j < bscs; j++) {
                        MolBond bnd = matom.getBond(j);
                        int btype = bnd.getType();
                        if (btype == MolBond.DOUBLE || btype == 7) {
                            doubleBondCount++;
                        }

                        if (btype == MolBond.AROMATIC) {
                            return true;
                        }
                    }
                    return (doubleBondCount == 1);
                } else {
                    return true;
                }
            } else if (aromElements(atno)) {
                if (matom.getBondCount() < 5) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Accepts atomic numbers 5 to 8, 14 to 16, and the listed single values.
     */
    public static boolean aromElements(int atno) {
        return
            atno > 4 && atno < 9 ||
            atno > 13 && atno < 17 ||
            atno == 33 || atno == 34 ||
            atno == 52 ||
            atno == 128 ||
            atno == 129 ||
            atno == 131 ||
            atno == 132 ||
            atno == 136;
    }


    private class TimeoutException extends Exception {
    }

    private class MemoryoutException extends Exception {
    }

    /**
     * Turns each ring's bond set into an ordered atom cycle by walking from the first atom of its
     * lowest-numbered bond. Each step takes an unused ring bond among the current atom's
     * neighbors, scanning from the last neighbor. The walk ends when all bonds are used or none is
     * left at the current atom. The starting atom ends up last in the array.
     */
    private int[][] buildRingIndexes(MoleculeGraph mg, ArrayList<BitSet> rlist) {
        int[][] ridx = new int[rlist.size()][];
        int[][] ctab = mg.getCtab();
        BondTable btab = mg.getBondTable();
        // A cycle has no more atoms than bonds, so the bond count bounds every ring length.
        int[] ringAtoms = new int[mg.getBondCount()];
        for (int i = 0; i < ridx.length; i++) {
            BitSet bset = rlist.get(i);
            int j = bset.nextSetBit(0);
            int bsetcnt = bset.cardinality();
            int k = 0;
            int nextAtom, curAtom;
            curAtom = mg.indexOf(mg.getBond(j).getAtom1());

            boolean endOf;
            do {
                endOf = false;
                nextAtom = -1;
                for (int m = ctab[curAtom].length - 1; m >= 0; m--) {
                    nextAtom = ctab[curAtom][m];
                    int bidx = btab.getBondIndex(curAtom, nextAtom);
                    if (bset.get(bidx)) {
                        ringAtoms[k++] = nextAtom;
                        // Clearing the bit keeps the walk from going back along a bond it already
                        // used; it also empties the BitSet held in rings.
                        bset.clear(bidx);
                        break;
                    } else {
                        if (m == 0) {
                            endOf = true;
                            break;
                        }
                    }
                }
                curAtom = nextAtom;
            } while (k < bsetcnt && !endOf);

            int[] ridx_i = new int[k];
            System.arraycopy(ringAtoms, 0, ridx_i, 0, ridx_i.length);
            ridx[i] = ridx_i;
        }
        return ridx;
    }

    /**
     * Needs a finished search, since ringIdxes is null before startRingSearch. Index 0 holds
     * aromatic rings and index 1 the rest, each in search order.
     */
    public int[][][] getAromaticAndAliphaticRings() {
        ArrayList aromaticList = new ArrayList(ringIdxes.length);
        ArrayList aliphaticList = new ArrayList(ringIdxes.length);
        for (int i = 0; i < ringIdxes.length; i++) {
            if (isAromatic(ringIdxes[i])) {
                aromaticList.add(ringIdxes[i]);
            } else {
                aliphaticList.add(ringIdxes[i]);
            }
        }

        int[][] aromaticRings = new int[aromaticList.size()][];
        aromaticList.toArray(aromaticRings);

        int[][] aliphaticRings = new int[aliphaticList.size()][];
        aliphaticList.toArray(aliphaticRings);

        int[][][] aromaticAndAliphaticRings = new int[2][][];
        aromaticAndAliphaticRings[0] = aromaticRings;
        aromaticAndAliphaticRings[1] = aliphaticRings;
        return aromaticAndAliphaticRings;
    }

    /**
     * A ring counts as aromatic only if every consecutive atom pair, including the last back to
     * the first, is joined by an aromatic bond.
     */
    protected boolean isAromatic(int[] ring) {
        MoleculeGraph mg = getGraph();
        for (int j = 0; j < ring.length; j++) {
            if (mg.getAtom(ring[j]).getBondTo(mg.getAtom(ring[(j + 1) % ring.length])).getType() != MolBond.AROMATIC) {
                return false;
            }
        }
        return true;
    }

    protected MoleculeGraph getGraph(){
        return graph;
    }

}
