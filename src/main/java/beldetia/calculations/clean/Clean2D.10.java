package beldetia.calculations.clean;
import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.BitSet;

public class Clean2D implements StereoConstants {
    static final double FIXED_Z = 2.0;
    static final double SCALE_THREE = 3.0;
    static final double FIVE = 5.0;
    static final double SCALE_TEN = 10.0;
    FileOutputStream outputStream = null;
    static final int MAX_RING_SIZE = 8;

    static final int ATOM_LIMIT=4999;

    /**
     * Sets the internal angles between the bond from prev to center and the
     * other bonds of center, then continues along the actual fragment.
     */
    static void setIntAng(int center, int prev, int next,
            MoleculeGraph molec, double[][] intAng, int[][] bondNeighborAtoms,
            BondTable bt, int[] frags, int[] atomFlags, int actFrag,
            boolean flip, int debugLevel) {

        int[] neighbors = bondNeighborAtoms[center];
        int bondCount = neighbors.length;
        MolAtom centerAtom = molec.getAtom(center);
        int effDegree = getEffectiveDegree(centerAtom);
        int refNextInFrag = -1;
        int oppIdx = next;
        int refIdx = -1;

        if (next >= 0) {
            for (int i = 0; i < bondCount; i++) {
                if (neighbors[i] == oppIdx) {
                    refIdx = i;
                    break;
                }
            }
            // An unknown next is dropped, and the reference is chosen as if none had been given.
            if (refIdx < 0) {
                System.err.println("Next index is badly specified in internal angle calculation, recalculating ...");
                next = -1;
            }

        }
        //if next<0, recalculate oppIdx
        if (next < 0) {
            //refNextInFrag>otherIdx
            int otherIdx = -1;
            for (int i = 0; i < bondCount; ++i) {
                int n = neighbors[i];
                int frag = (frags != null) ? (frags[n] & 0xffff) : - 1;
                boolean terminal = n != prev
                        && molec.getAtom(n).getZ() == 0.0;
                // The last in-fragment neighbour other than prev wins. Among the rest, an unplaced
                // neighbour without flag 4 is the fallback.
                if (frag == actFrag && (n != prev)) {
                    refNextInFrag = i;
                } else if ((atomFlags[n] & 4) == 0 && terminal) {
                    otherIdx = i;
                }
            }
            if (refNextInFrag < 0) {
                refNextInFrag = -1;
            }
            if (refNextInFrag < 0) {
                refIdx = otherIdx;
            } else {
                refIdx = refNextInFrag;
            }
            if (refIdx < 0) {
                // With no candidate, the first neighbour that is not prev is used.
                refIdx = (neighbors[0] == prev) ? 1 : 0;
            }
            // The modulo keeps the index inside the array when center has a single neighbour.
            oppIdx = neighbors[refIdx % bondCount]; //oppIdx
        }
        //center already placed: continue at the opposite atom
        if (centerAtom.getZ() > 0.0 && refNextInFrag >= 0) {
            setIntAng(oppIdx, center, -1, molec, intAng, bondNeighborAtoms, bt,
                    frags, atomFlags, actFrag,
                    (effDegree == 3) ? !flip : flip, debugLevel);
            return;
        }
        int previ;
        // Without a predecessor, the bond to the first neighbour is the reference that all other
        // angles are measured from.
        if (prev < 0) {
            prev = neighbors[0];
            previ = bt.getBondIndex(center, prev);
        } else {
            previ = bt.getBondIndex(center, prev);
        }
        MolBond inb = molec.getBond(previ);
        // Bonds are spread evenly around the center, e.g. 2π/3 (120 degrees) for effDegree 3. Only
        // the sign of fi is decided below, and it sets the turning direction.
        double fi = (Math.PI * 2) / effDegree;
        int r = inb.getFlags() & 0xc0;
        // This applies only when exactly one of the 0xc0 bits is set and prev has a second
        // neighbour to measure against. transformCT then gives the stereo value relative to idx
        // and oppIdx, and 128 is read as cis.
        if (r != 0 && r != 0xc0 && bondNeighborAtoms[prev].length > 1) {
            int idx = (bondNeighborAtoms[prev][0] == center)
                    ? bondNeighborAtoms[prev][1] : bondNeighborAtoms[prev][0];
            r = inb.transformCT(molec.getAtom(idx), molec.getAtom(oppIdx), r);
            boolean cis = r == 128;
            // The turn already taken at prev, inverted when cis, decides the sign. The new bond
            // bends the same way as the previous one or the opposite way.
            boolean rot = normalizeAngle(intAng[bt.getBondIndex(prev, idx)][previ]) > Math.PI ^ cis;
            fi = rot ? fi : -fi;
        } else {
            if (effDegree != 4 && (atomFlags[center] & 0x40000) != 0
                    && (atomFlags[prev] & 0x40000) != 0
                    && (atomFlags[oppIdx] & 0x40000) != 0) {
                double diff = getNeighbourAngle(prev, center, bondNeighborAtoms, bt, atomFlags, intAng, molec);
                // A zero angle means no reference path was found, and fi keeps its default sign.
                if (diff != 0.0) {
                    fi = (normalizeAngle(diff) < Math.PI) ? -fi : fi;
                }

            } else {
                fi = flip ? -fi : fi;
            }
        }

        if (debugLevel > 6) {
            System.err.println("   SetIntAng    prev " + (prev + 1)
                    + " center " + (center + 1) + "  fragId " + actFrag
                     + " h_edges " + effDegree
                    + "\n                CIS " + (r == 128)
                    + " flip " + flip + " refNextInFrag "
                    + ((refNextInFrag >= 0) ? neighbors[refNextInFrag] + 1 : -1)
                    + " oppIdx " + (oppIdx + 1) + " fi " + (fi));
        }

        if (oppIdx >= 0) {
            int oppi = bt.getBondIndex(center, oppIdx);
            // The opposite bond takes slot effDegree/2 (integer division). With effDegree 4 and fi
            // 90 degrees it lands at 180 and the others at 90 and 270. With effDegree 3 and fi 120
            // it lands at 120 and the remaining bond at 240.
            intAng[previ][oppi] = (double) (effDegree / 2) * fi;
            intAng[oppi][previ] = -(double) (effDegree / 2) * fi;
            if (debugLevel > 6) {
                System.err.println("   IntAng " + (prev + 1) + "-"
                        + (center + 1) + "-" + (oppIdx + 1) + " "
                        + ((effDegree / 2) * fi));
            }
            int l = 1;
            // The walk starts one after refIdx and stops before wrapping back. It visits every
            // neighbour except the opposite one, in cyclic order after it.
            for (int i = 1; i < bondCount; ++i) {
                int idx = neighbors[(i + refIdx) % bondCount];
                if (idx != prev) {
                    if (idx == oppIdx) {
                        System.err.println("   ERROR opposit should not be here ");
                    }
                    // Slot effDegree/2 belongs to the opposite bond, so the counter jumps over it
                    // and every bond gets a distinct multiple of fi.
                    if (l == (effDegree / 2)) {
                        ++l;
                    }
                    int ii = bt.getBondIndex(center, idx);
                    intAng[previ][ii] = (double) l * fi;
                    intAng[ii][previ] = -(double) l * fi;
                    if (debugLevel > 6) {
                        System.err.println("   IntAng " + (prev + 1) + "-"
                                + (center + 1) + "-" + (idx + 1) + " "
                                + ((double) l * fi));
                    }
                    ++l;
                }
            }
        } else {
            int l = 1;
            for (int i = 0; i < bondCount; ++i) {
                int idx = neighbors[i];
                if (idx != prev) {
                    int ii = bt.getBondIndex(center, idx);
                    intAng[previ][ii] = (double) l * fi;
                    intAng[ii][previ] = -(double) l * fi;
                    if (debugLevel > 6) {
                        System.err.println("   IntAng " + (prev + 1) + "-"
                                + (center + 1) + "-" + (idx + 1) + " (" + previ
                                + ":" + ii + ") " + ((double) l * fi));
                    }
                    ++l;
                }
            }
        }

        // This must run after all angles to prev are written, because the sibling angles are
        // derived from them.
        adjustSiblingAngles(prev, center, bt, neighbors, intAng);
        // z serves as a state mark: 0 means angles not set, 1 means angles set, 2 means fixed
        // coordinates. Atoms with flag bit 9 keep their z.
        if ((atomFlags[center] & 1 << 9) == 0) {
            centerAtom.setZ(1.0);
        }

        //recalculate for neighbors
        if (refNextInFrag >= 0) {
            // Toggling at every degree-3 atom makes a chain alternate sides. Recursion depth grows
            // with the length of the fragment chain.
            boolean fl = (effDegree == 3) ? !flip : flip;
            setIntAng(neighbors[refNextInFrag], center, -1, molec, intAng,
                    bondNeighborAtoms, bt, frags, atomFlags, actFrag, fl,
                    debugLevel);
        }
    }

    static final double getNeighbourAngle(int a0, int a1,
            int[][] bondNeighborAtoms, BondTable bt, int[] atomFlags,
            double[][] intAng, MoleculeGraph molec) {

        //node := (a0,a1) is directional
        int[] node = findFixedPath(a0, a1, bondNeighborAtoms, molec,
                atomFlags);

        //no suitable path
        if (node == null) {
            // 0.0 doubles as "no information", and the caller then ignores the result.
            return 0.0;
        }
        int ii = node[0];
        int jj = node[1];
        int v = -1;
        int[] neighbors = bondNeighborAtoms[ii];
        // The loop runs backwards and keeps the last match, so v is the earliest flagged neighbour
        // in the list other than jj.
        for (int i = neighbors.length - 1; i >= 0; --i) {
            int n = neighbors[i];
            if (n != jj && (atomFlags[n] & 0x40000) != 0) {
                v = n;
            }
        }
        if (v < 0) {
            return 0.0;
        }
        //now vertex and node is known
        //searching for edge
        int a = bt.getBondIndex(v, ii);
        int b = bt.getBondIndex(ii, jj);
        double refAng = (intAng[a][b]);
        return refAng;
    }

    /*
     * Walks along ring atoms until an atom of effective degree 3 is found;
     * returns that atom and the atom it was reached from, or null.
     */
    static final int[] findFixedPath(int atom, int prev, int[][] bondNeighborAtoms,
            MoleculeGraph molec, int[] atomFlags) {
        if (getEffectiveDegree(molec.getAtom(atom)) == 3) {
            return new int[]{atom, prev};
        }
        int[] neighbors = bondNeighborAtoms[atom];
        // The walk follows the last-listed flagged neighbour that is not prev, and the first
        // degree-3 atom ends it.
        for (int i = neighbors.length - 1; i >= 0; --i) {
            int n = neighbors[i];
            if (n != prev && (atomFlags[n] & 0x40000) != 0) {
                return findFixedPath(n, atom, bondNeighborAtoms, molec, atomFlags);
            }
        }
        return null;
    }

    /*
     * Derives the angles between the other bonds of center from their
     * angles to the bond center-prev.
     */
    static void adjustSiblingAngles(int prev, int center, BondTable bt,
            int[] neighbors, double[][] intAng) {
        int length = neighbors.length;
        int previ = bt.getBondIndex(prev, center);
        for (int i = 0; i < length; ++i) {
            if (neighbors[i] != prev) {
                int ii = bt.getBondIndex(neighbors[i], center);
                double ang = intAng[previ][ii];
                for (int j = i + 1; j < length; ++j) {
                    if (neighbors[j] != prev) {
                        int jj = bt.getBondIndex(neighbors[j], center);
                        // Angles are antisymmetric: intAng[a][b] == -intAng[b][a]. With bonds at
                        // 120 and 240 degrees from prev, intAng[jj][ii] becomes -120 and
                        // intAng[ii][jj] becomes 120.
                        double diff = ang - intAng[previ][jj];
                        intAng[jj][ii] = diff;
                        intAng[ii][jj] = -diff;
                    }
                }
            }
        }
    }

    static void fixRestAtoms(MoleculeGraph molec,int[] atomFlags,
                                   int[][] bondNeighborAtoms,BondTable bt,
                                   double[][] intAng,int[] frags,int debugLevel)
    {
        int frag;
        int atomCount=molec.getAtomCount();
        if (debugLevel > 2) {
            System.err.println("Fix Rest Atoms");
        }
        for (int i=atomCount-1;i>=0;--i)
        {
            // Atoms are handled from the highest index down. setIntAng raises z unless flag bit 9
            // is set, so atoms handled earlier are skipped.
            if ((atomFlags[i] & 0x20)!=0 && molec.getAtom(i).getZ()==0.0) {//not fixed
                frag = (frags[i] & 0xffff);
                int j=findAtomNotOfType(0x20,bondNeighborAtoms[i],atomFlags);
                if (j >= 0) {
                    setIntAng(i,j,-1,molec,intAng,bondNeighborAtoms,bt,frags,atomFlags,frag,true,debugLevel);
                    if (debugLevel > 4) {
                        System.err.println("Fix SMALLFRAG " + (i+1) + " from atom " + (j+1));
                    }
                }
            }
        }

        for (int i=atomCount-1;i>=0;--i)
        {
            MolAtom a=molec.getAtom(i);
            if ((atomFlags[i] & 0x10)!=0 && a.getZ()==0.0) { //not fixed
                int from=-1;
                int neigh[] = bondNeighborAtoms[i];
                // The descending loop with overwrite leaves the earliest neighbour that lacks flag
                // 4.
                for (int k = neigh.length - 1; k >= 0; --k)
                    if ((atomFlags[neigh[k]] & 4)==0) from = neigh[k];
                boolean flip=true;
                if (from>=0) {
                    // The other neighbour is taken from the first two entries of from's list.
                    // Whether i lies beyond π from it sets flip.
                    int other=(bondNeighborAtoms[from][0]==i)?bondNeighborAtoms[from][1]:bondNeighborAtoms[from][0];
                    double diff=normalizeAngle(intAng[bt.getBondIndex(from,i)][bt.getBondIndex(from,other)]);
                    flip=diff>Math.PI;
                }
                if (debugLevel > 4) {
                    System.err.println("Fix LONEATOM " + (i+1) + " from atom " + (from+1));
                }
                // With actFrag -1 no neighbour counts as in-fragment, since a masked id from frags
                // is never negative. Only this atom is set, and no recursion follows.
                setIntAng(i,from,-1,molec,intAng,bondNeighborAtoms,bt,frags,atomFlags,-1,flip,debugLevel);
            }
        }
    }

    boolean generateCoordinates(MoleculeGraph molec, int[] atomFlags,
            int[][] bondNeighborAtoms, BondTable bt, double[][] intAng,
            int[] frags, boolean Isomers, int maxcol, int step, PartialOptimization optimization,
            long begin,long last,long time1,long time2,
            double SpringFactor,
            int[][] drawAtoms, int[][] drawBonds, int debugLevel) {
        //step 0: only fix the fragments
        if (step==0) {
            fixFragments(molec,intAng,atomFlags,frags,bondNeighborAtoms,bt,Isomers);
            return true;
        }
        int atomCount = molec.getAtomCount();
        // This holds two values per atom (x, y), unlike the three per atom in bestX[1].
        double[] coords=new double[2*atomCount];

        storeCoordinates(molec, coords);
        boolean fixPeptide = true; //true until all coordinates have been restored once
        boolean rings = Isomers;

        if (rings == false) {
            relaxRingAngles(molec,atomFlags,frags,intAng,bondNeighborAtoms,bt,debugLevel);
        } else {
            prepareFixedAtoms(molec,atomFlags,frags,bondNeighborAtoms);
        }
        int bondCount = molec.getBondCount();
        double[][] intAngTmp = new double[bondCount][bondCount];
        if (debugLevel > 3)
        {
            System.err.println("    Saving the molecule to save.sdf ");
            saveToStream(molec,frags,outputStream,"Initial system");

        }

        IntVector startIndexes = new IntVector();

        collectCandidates(startIndexes, step, molec, bondNeighborAtoms,
                atomFlags, frags, Isomers);

        if (debugLevel > 4) {
            System.err.println(" startIndexes: ");
            for (int i = 0; i < startIndexes.size(); i++) {
                System.err.println("     fixed: " + (startIndexes.get(i) + 1));
            }
        }

        int solution = 1;
        //params: start index, collision level, atom limit, step, reached level, possibility count
        int[] params = new int[7];
        double[][] bestX = new double[][] {new double[1], null};
        double[][] intAngBest = new double[bondCount][bondCount];
        // Per the debug print, the codes are 0 success, 1 collision, 3 failure, 4 step limit and 5
        // bt limit. Only 1 and 4 lead to post-processing.
        while (solution != 0) {
            copyMatrix(intAng, intAngTmp);
            if (debugLevel > 1) {
                System.err.println("GenerateCoordinatesBT ");
            }
            params[0] = 0;
            params[1] = 0;
            params[2] = maxcol;
            params[3] = step;
            params[4] = 0;
            params[5] = 1;
            params[6] = 0;

            BitSet atomSet = new BitSet(atomCount);
            solution = generateCoordinatesBT(startIndexes, 0, molec, atomFlags,
                    bondNeighborAtoms, bt, intAngTmp, frags, Isomers,
                    debugLevel, outputStream, params, atomSet, SpringFactor);
            if (debugLevel > 2) {
                System.err.println(solution==0?"success":solution==4?"step limit":solution==5?"bt limit":solution==1?"collision":solution==3?"failure":" valami mas");
            }

            if (solution == 3) {
                return false;
            }
            //step limit or collision: postprocess some atoms
            if (solution == 4 || solution == 1) {
                if (isTimeLimitExceeded(begin, last, time1, time2)) {
                    return false;
                }
                // The first post-process restores all saved coordinates. Later rounds restore only
                // atoms not flagged 0x800 and not at z 2, keeping what earlier rounds fixed.
                if (fixPeptide) {
                    if (debugLevel>2) System.err.println("Restore all coordinates");
                    setCoordinates(molec,atomFlags,coords,true);
                    fixPeptide = false;
                } else {
                    if (debugLevel>2) System.err.println("Restore unfixed ring coordinates");
                    setCoordinates(molec,atomFlags,coords,false);
                }
                if (debugLevel>1) {
                    System.err.println("POSTPROCESS until level " + params[4] +
                            " collision found at level " + params[1]);
                    if (debugLevel > 3) {
                        saveToStream(molec, frags, outputStream,"PostProcess start");
                    }
                }
                // This reset ensures the first layout scored by saveBestCoords is stored; after
                // that, lower scores win.
                bestX[0][0] = Double.MAX_VALUE;
                params[0] = 0; // next start index
                // Post-processing enumerates only up to the deepest level the previous run
                // reached.
                params[2] = params[4]; // postProcessAtomLim
                params[5] = 1;
                params[1] = 0; // no collision found
                params[4] = 0; // reset max colpos level
                copyMatrix(intAng, intAngTmp);
                enumerateFixedCoords(startIndexes, 0, molec, atomFlags,
                        bondNeighborAtoms, bt, intAngTmp, frags, params, bestX, intAngBest,
                        Isomers, debugLevel, outputStream);
                double[] coord = bestX[1];
                int fixedCount = 0;
                //set best coordinates
                for (int i = 0; i < atomCount; i++) {
                    int id = i * 3;
                    MolAtom a = molec.getAtom(i);
                    // bestX[1] holds three values per atom: x, y and a mark. Mark 2 restores a
                    // fixed atom. Mark 3 restores the position but leaves z 0, so the atom is
                    // placed again. coord is null if no layout was saved.
                    if (coord != null &&
                            (coord[id + 2] == 2.0 || coord[id + 2] == 3.0)) {
                        a.setX(coord[id + 0]);
                        a.setY(coord[id + 1]);
                        a.setZ((coord[id + 2] == 3.0) ? 0.0 : 2.0);
                    }
                    if (coord!=null && coord[id + 2] == 2.0) {
                        ++fixedCount;
                    }
                }

                if (debugLevel > 3) {
                    System.err.println("mol saved: BestCoord");
                    saveToStream(molec, frags, outputStream,"BestCoord");
                }
                // The angles must match the chosen layout before refining.
                copyMatrix(intAngBest, intAng);
                if (!refineCoordinates(molec, atomFlags, frags, drawAtoms, drawBonds,
                        bondNeighborAtoms, bt, intAng, fixedCount, optimization,
                        debugLevel,outputStream))
                {
                    return false;
                }
                placeIsolatedAtoms(molec, bondNeighborAtoms, bt, intAng);
                params[2] = maxcol;
                copyMatrix(intAng, intAngTmp);
                storeCoordinates(molec, coords);
                if (debugLevel > 3) {
                    System.err.println("mol saved: after PostProcess ");
                    saveToStream(molec, frags, outputStream,"after PostProcess");
                }
            }
            // The angles of this round are carried into intAng, so the next round starts from
            // them.
            copyMatrix(intAngTmp, intAng);
            startIndexes.removeAllElements();
            collectCandidates(startIndexes, step, molec, bondNeighborAtoms,
                    atomFlags, frags, Isomers);
        }
        // The stream is written only at this debug level, so it is closed only then.
        if (debugLevel > 3) {
            try
            {
             outputStream.close();
            }
            catch (IOException ex) {}
    }
        return true;
    }



    static void fixFragments(MoleculeGraph mol,
                                   double[][] intAng,int[] atomFlags,
                                   int[] frags,int[][] bondNeighborAtoms,
                                   BondTable bt,boolean isomers)
    {
        if (isomers==false) {
            relaxRingAngles(mol,atomFlags,frags,intAng,bondNeighborAtoms,bt,0);
        } else {
            prepareFixedAtoms(mol,atomFlags,frags,bondNeighborAtoms);
        }
        //fix remaining fragments
        IntVector startIndexes = new IntVector();
        int maxatnum=10000;
        int actsize;
        // The loop ends only when collectCandidates returns no atoms.
        do {
            collectCandidates(startIndexes,maxatnum, mol,
                                     bondNeighborAtoms, atomFlags, frags, isomers);
            actsize=startIndexes.size();
            for (int vj=0;vj<actsize; ++vj) {
                int v = startIndexes.get(vj);
                fixRingSubtree(v,
                        findLastPseudoAtom(v, bondNeighborAtoms[v], mol), -1,
                                        bondNeighborAtoms, bt,
                                        intAng, frags, atomFlags, mol, null,
                                        false, 0);
            }
            startIndexes.removeAllElements();
        } while (actsize > 0);
    }

    /*restores saved coordinates of fixed atoms
     *
     *fixall: all of them, else only those without flag 0x800 and not at z 2.0
     */
    static void setCoordinates(MoleculeGraph molec,int[] atomFlags,
            double[] coords,boolean fixall)
    {
        int atomCount=molec.getAtomCount();
        for (int i=0;i<atomCount;++i)
        {
            int j=i*2;
            MolAtom a=molec.getAtom(i);
            int flag = atomFlags[i];
            if ((flag&1)!=0 && (fixall || (flag&0x800)==0 && a.getZ()!=2.0)) {
                a.setX(coords[j]);
                a.setY(coords[j+1]);
            }
        }
    }
    static void enumerateFixedCoords(IntVector startIndexes, int actPos,
                                     MoleculeGraph molec, int[] atomFlags,
                                     int[][] bondNeighborAtoms, BondTable bt,
                                     double[][] intAng, int[] frags,
                                     int[] params,
                                     double[][] bestX, double[][] intAngBest,
                              boolean rings,int debugLevel, FileOutputStream ff) {
        int atomCount = molec.getAtomCount();
        int actAtom = startIndexes.get(actPos); //actual atom
        int[] neighbors = bondNeighborAtoms[actAtom];
        int startFix = params[0]; //startFix
        int postprocessAtomLim = params[2];
        int fixCount=params[3];
        int prevPos = findLastPseudoAtom(actAtom, neighbors, molec);
        // This is only reported; the enumeration continues with prevPos -1.
        if (prevPos < 0) {
            System.err.println(" no fixed atom found for " + (actAtom + 1));
        }
        int atNum = countFixableNeighbours(actAtom,atomFlags,frags,neighbors,
                                           molec,rings);
        // Each start atom is tried in countFixableNeighbours + 1 arrangements, and every
        // combination is searched. Three start atoms with three arrangements each reach the last
        // level 27 times.
        atNum += 1; //prev atom is placed first
        int siz = startIndexes.size();
        BitSet bs = null;
        double[] p0 = null;
        for (int l = 0; l < atNum; ++l) {
            if (l > 0) {
                params[5] += 1;
            } //one possibility
            // Only the first arrangement records the placed atoms in bs. Later ones reuse that set
            // when resetting z.
            if (bs == null) { //BFS at first
                bs = new BitSet(atomCount);
                setCoordinatesForLigands(actAtom, prevPos, bs, new BitSet(molec.getBondCount()), frags,
                                  bondNeighborAtoms, bt, intAng, atomFlags,
                                  molec, debugLevel);
            } else {
                setCoordinatesForLigands(actAtom, prevPos, null,null, frags,
                                  bondNeighborAtoms, bt, intAng, atomFlags,
                                  molec, debugLevel);
            }
            if (actPos == siz - 1) { //finish all coordinates
                if (startFix == postprocessAtomLim) { //postprocess finished
                    saveBestCoords(molec, intAng, bestX, intAngBest, bondNeighborAtoms,
                                  atomFlags, frags, debugLevel, ff,params[5]);
                } else { //go deeper, more atom to postprocess
                    IntVector chIndexes = new IntVector();//changed startIndexes
                    collectCandidates(chIndexes, fixCount, molec, bondNeighborAtoms,
                       atomFlags, frags, rings);
                    if (chIndexes.size() > 0) {
                        // startFix is raised for the deeper search and restored afterwards, so
                        // sibling arrangements see the same level.
                        ++params[0]; //startFix++
                        enumerateFixedCoords(chIndexes, 0, molec, atomFlags,
                                     bondNeighborAtoms, bt,
                                     intAng, frags, params,
                                     bestX, intAngBest, rings, debugLevel, ff);
                        --params[0]; //startFix--
                    }
                    else { //if there is no candidate save best coords
                        saveBestCoords(molec, intAng, bestX, intAngBest, bondNeighborAtoms,
                               atomFlags, frags, debugLevel, ff, params[5]);
                    }
                }
            } else {
                enumerateFixedCoords(startIndexes, actPos + 1, molec, atomFlags,
                                     bondNeighborAtoms, bt,
                                     intAng, frags, params,
                                     bestX, intAngBest, rings, debugLevel, ff);
            }
            // Setting z back to 1 releases the atoms placed by this arrangement, so the next one
            // can place them again.
            setZForSet(1.0, bs, molec);
            // No angle change is made after the last arrangement.
            if (l < atNum - 1) {
                changeInternalAngle(actAtom,atomFlags,frags,intAng,
                        bondNeighborAtoms,bt,molec,debugLevel);
            }
        }
        return;
   }//end of enumerateFixedCoords recursive function

    static void saveBestCoords(MoleculeGraph molec, double[][] intAng,
                               double[][] bestX, double[][] intAngBest,
                               int[][] bondNeighborAtoms,
                               int[] atomFlags, int[] frags, int debugLevel,
                               FileOutputStream outputStream, int levels) {
        double bestx = sumInverseDistances(molec, atomFlags);
        int atomCount = molec.getAtomCount();
        BitSet eqCoordAtoms = new BitSet(atomCount);
        for (int i = 0; i < atomCount; ++i) {
               if (molec.getAtom(i).getZ()==2.0) {
                   int er = (frags[i]&0xffff);
                   // A fixed atom with flag 1 and a matching neighbour marks its whole fragment.
                   // The eqCoordAtoms check skips atoms that are already marked.
                   if (!eqCoordAtoms.get(i) && ( atomFlags[i] & 1 ) != 0) {
                       if (hasMatchingNeighbor(i, er, bondNeighborAtoms[i],
                                               atomFlags, frags, molec)) {
                           for (int j = 0; j < atomCount; ++j) {
                               if ((frags[j]&0xffff) == er) {
                                   eqCoordAtoms.set(j);
                               }
                           }
                       }
                   }
               }
            }
        if (bestx < bestX[0][0]){
            if (debugLevel>4){
                System.err.println("mol saved: possible_bestc_"+levels);
                saveToStream(molec,frags,outputStream,"possible_bestc_"+levels);
            }
            bestX[0][0] = bestx;
            double[] coord = bestX[1];
            // The array is reused when its size fits, so the previous best is overwritten in
            // place.
            if (coord==null || coord.length != 3*atomCount) {
                coord = new double[3*atomCount];
            }
            for (int i = 0; i < atomCount; ++i) {
                MolAtom a = molec.getAtom(i);
                int id = i * 3;
                coord[id + 0] = a.getX();
                coord[id + 1] = a.getY();
                // Fragment members marked above that are not fixed themselves get mark 3.
                coord[id + 2] = (a.getZ()!=2.0 && eqCoordAtoms.get(i)) ? 3.0 : a.getZ();
            }
            bestX[1] = coord;
            // The angles are saved together with the coordinates, so both describe the same
            // layout.
            copyMatrix(intAng, intAngBest);
        }
    }//end of saveBestCoords

} //end of Clean2D
