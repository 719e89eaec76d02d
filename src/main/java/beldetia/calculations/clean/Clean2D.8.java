package beldetia.calculations.clean;
import beldetia.core.util.BondTable;
import beldetia.core.util.GeomUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.SgroupAtom;
import java.io.FileOutputStream;
import java.util.BitSet;

public class Clean2D implements StereoConstants {
    /** Z coordinate marking atoms that are already placed. */
    static final double FIXED_Z = 2.0;
    static final double SCALE_THREE = 3.0;
    static final double FIVE = 5.0;
    static final double SCALE_TEN = 10.0;
    
    FileOutputStream outputStream = null;

    private static int debugLevel2 = 0;

    static final int EIGHT = 8;
    static final int ONE = 1;

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------
    // --------  centre transformation after cis/trans transformation ---------
    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    /**
     * Placing a substituent atom according to the calculated angle and bond length.
     * @param mol the molecule
     * @param a1 point atom
     * @param a2 centre atom
     * @param a3 substituent atom
     * @param b connecting bond between a2 and a3
     * @param angle angle in radians
     * @param considerZ if true, substituents already fixed (z = 2) are left in place
     * @param debugLevel for optional printouts
     */
    static void placeAtomByAngle(final MoleculeGraph mol,
			  final MolAtom a1, final MolAtom a2, final MolAtom a3,
			  final MolBond b, final double angle,
			  final boolean considerZ, int debugLevel) {
	// 2.0 is FIXED_Z.
	if (considerZ && a3.getZ() == 2.0) return;
	final double len1 = mol.getDesiredLength(b);
	final double Ax = a1.getX() - a2.getX();
	final double Ay = a1.getY() - a2.getY();
	final double cosA = Math.cos(angle);
	final double sinA = Math.sin(angle);
	// Counter clockwise rotation of a1 - a2; angle pi/2 turns (1,0) into (0,1).
	double tmpx = cosA*Ax - sinA*Ay;
	double tmpy = cosA*Ay + sinA*Ax;
	// normalizing length
	final double norm = Math.sqrt(tmpx*tmpx + tmpy*tmpy);
	// a3 lands at the bond's desired length from a2, and z = FIXED_Z marks it as placed for later
	// considerZ checks. If a1 and a2 coincide, norm is 0 and the coordinates become NaN.
	a3.setXYZ(a2.getX()+tmpx/norm*len1, a2.getY()+tmpy/norm*len1, FIXED_Z);
	if (debugLevel > 7) {
	    System.err.println("atom " + (mol.indexOf(a3)+1) + 
			       "  angle "+(mol.indexOf(a1)+1)+"-"+(mol.indexOf(a2)+1)+
			       "-"+(mol.indexOf(a3)+1)+": "+"  "+angle);
	}
    }

    /**
     * Rotates the vector pointB-&gt;pointA by angle in radians counter clockwise
     * and stores the point at 1.54 from pointB in that direction into pointC.
     * @param pointA x,y
     * @param pointB x,y
     * @param pointC x,y (output)
     * @param angle in radians
     */
    static void placeByRotation(double pointA [], double [] pointB, double [] pointC,
			 double angle) {
	// The output length is fixed at 1.54 whatever the bond.
	final double bondLength = 1.54;
	double Ax = pointA[0] - pointB[0];
	double Ay = pointA[1] - pointB[1];
        double cosA = Math.cos(angle);
        double sinA = Math.sin(angle);
	double tmpx = cosA*Ax - sinA*Ay;
	double tmpy = cosA*Ay + sinA*Ax;
	// normalizing length
	double norm = Math.sqrt(tmpx*tmpx + tmpy*tmpy);
	pointC[0] = pointB[0]+tmpx/norm*bondLength;
	pointC[1] = pointB[1]+tmpy/norm*bondLength;
    }

    /** Transformation of the coordinates according to the cis/trans constraints
     *  if they are possible.
     * @param mol the molecule
     * @param ring the final ring
     * @param ringCoords the coordinates of the atoms of the ring
     * @param all12 ring atoms that must be on the outer side
     * @param all34 ring atoms that must be on the inner side
     * @param allb12 ring bonds constrained against the trans arrangement
     * @param allb34 ring bonds constrained against the cis arrangement
     * @param torsionNodes ring atoms that must be on the outer side due to torsions
     * @param bt the BondTable
     * @param debugLevel for optional printouts
     * @return true if transformation is possible. ringCoords will contain the transformed coordinates
     */
    static boolean transformCisTrans(final MoleculeGraph mol, final int[] ring,
                              final double[] ringCoords, final BitSet all12,
                              final BitSet all34, final BitSet allb12, final BitSet allb34,
                              final BitSet torsionNodes, final BondTable bt,
			      final int debugLevel) {
	final int size = ring.length;
	// Every per-position flag lives in one long, so only 64 ring positions fit; with any
	// inner-side or cis constraint a larger ring is rejected at once.
	if (size>64 && ((all34!=null&&all34.cardinality()>0) || 
			(allb34!=null&&allb34.cardinality()>0))) return false;
        int shift = 0;
        // one bit per ring position
        long cis_64 = 0L;
        long trans_64 = 0L;
        long all12_64 = 0L;
        long all34_64 = 0L;
        long allb34_64 = 0L;
        long allb12_64 = 0L;
        long outside_64 = 0L;
        long inside_64 = 0L;
        long torsionNodes_64 = 0L;
	for (int i=0 ; i<size ; i++) {
	    final int ri  = ring[i];
	    final int ri1 = ring[(i+1)%size];
	    final int j = (i-1+size)%size;
	    final double[] prev = {ringCoords[2*j], ringCoords[2*j+1]};
	    final double[] cur = {ringCoords[2*i], ringCoords[2*i+1]};
	    final int k1 = (i+1)%size;
	    final double[] next = {ringCoords[2*k1], ringCoords[2*k1+1]};
	    final int k2 = (i+2)%size;
	    final double[] next2 = {ringCoords[2*k2], ringCoords[2*k2+1]};
	    final long bit = 1L<<i;
            // Bond flags are kept at the position of the bond's first atom, i.e. the bond from
            // ring[i] to ring[i+1], the last one closing back to ring[0].
            final int j2 = bt.getBondIndex(ri,ri1);
	    int parity = getStereoParity(prev, cur, next, next2);
	    if (parity == 64) {
		cis_64 |= bit;
	    } else if (parity == 128) {
		trans_64 |= bit;
	    }
            if (isPointOutsideHull(i, ringCoords)) {
                outside_64 |= bit;
            } else {
                inside_64 |= bit;
            }
            if (all12 != null && all12.get(ri)) {
                all12_64 |= bit;
            }
            if (all34 != null && all34.get(ri)) {
                all34_64 |= bit;
            }
            if (allb12 != null && allb12.get(j2)) {
                allb12_64 |= bit;
            }
            if (allb34 != null && allb34.get(j2)) {
                allb34_64 |= bit;
            }
            if (torsionNodes != null && torsionNodes.get(ri)) {
                torsionNodes_64 |= bit;
            }
        }
        long mask = (long)(Math.pow(2,size)-1);
        // Shift binds looser than minus, so this is 1L<<(size-1), the top ring bit; for size 5 it
        // is 16 and mask is 31.
        long flipMask = 1L<<size-1;
        // rotate the geometric bits around the ring until all constraints are fulfilled
        while (shift < size &&
	       (!containsAllBits(all12_64, outside_64) ||
		!containsAllBits(all34_64, inside_64) ||
		!containsAllBits(allb34_64, cis_64) ||
		!containsAllBits(allb12_64, trans_64) ||
		!containsAllBits(torsionNodes_64, outside_64))) {
            // Each pass rotates the geometric bits left by one ring position, cyclically, with the
            // top bit wrapping to bit 0; for size 5, 0b10010 becomes 0b00101. The constraint bits
            // stay where they are.
            shift++;
            long v = cis_64;
            boolean lastIsSet = (v & flipMask) == flipMask;
            cis_64 = (v<<1);
            if (lastIsSet) {
                ++cis_64;
            }
            cis_64 = cis_64 & mask;
            v = trans_64;
            lastIsSet = (v & flipMask) == flipMask;
            trans_64 = (v<<1);
            if (lastIsSet) {
                ++trans_64;
            } 
            trans_64 = trans_64 & mask;
            v = outside_64;
            lastIsSet = (v & flipMask) == flipMask;
            outside_64 = (v<<1);
            if (lastIsSet) {
                ++outside_64;
            } 
            outside_64 = outside_64 & mask;
            v = inside_64;
            lastIsSet = (v & flipMask) == flipMask;
            inside_64 = (v<<1);
            if (lastIsSet) {
                ++inside_64;
            } 
            inside_64 = inside_64 & mask;
	}
	if (shift>=size) {
            if (debugLevel > 3) {
                System.err.println("transformCoordinateAccordingToCisTrans failure shift "
                                   + shift);
            }
	    return false;
	}
	// Shift 0 means the current layout already fits, so ringCoords is left untouched.
	if (shift == 0) {
	    return true;
	}
        double[] ringCoordsCopy = new double[2*size];
        // Rotates the coordinates by the same shift as the bits: the old pair at position i ends
        // at position (i+shift) mod size, so with size 4 and shift 1 the order 0,1,2,3 becomes
        // 3,0,1,2.
        System.arraycopy(ringCoords, 2*(size-shift),
                         ringCoordsCopy,          0,
                         2*shift);
        System.arraycopy(ringCoords, 0,
                         ringCoordsCopy,       2*shift,
                         2*(size-shift));
        System.arraycopy(ringCoordsCopy, 0,  ringCoords, 0, 2*size);
	return true;
    }
    
    /** @return true if every bit of sub is also set in big */
    static boolean containsAllBits(long sub, long big) {
        // An empty sub always passes, so a missing constraint set never blocks the search; sub
        // 0b101 in big 0b111 passes.
        if ((sub & big) != sub) {
            return false;
        }
        return true;
    }

    static void reverseArray(int [] a) {
        int s = a.length;
        for (int i=s/2-1 ; i>=0 ; i--) {
            int tmp    = a[i];
            a[i]      = a[s-1-i];
            a[s-1-i]  = tmp;
        }
    }

    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------
    // ------------------- computing angles -----------------------------------
    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------

    static void calcAtomAngles(final MoleculeGraph mol, final BitSet ringDoneBs, final int [][]ringTable,
			       final int [][] atomRingTable, final BondTable bt,
			       double angles[][]) {
        for (int i=ringTable.length-1; i>=0; --i) {
            // Only rings flagged in ringDoneBs contribute angles.
            if ( ! ringDoneBs.get(i)) {
                continue;
            }
            final int[] ring = ringTable[i];
            for (int ringclsIndex=ring.length-1; ringclsIndex>=0 ; --ringclsIndex) {
                int a = ring[ringclsIndex];
                setAngleTerms(a, atomRingTable[a], bt, mol, angles);
            }
        }
    }


    /**
     * Stores the signed angles between each pair of already placed neighbors
     * of an atom, indexed by their bond indices (antisymmetrically).
     * @param ai the centre atom
     * @param ringAtoms the neighbor atoms to consider
     * @param bt the BondTable
     * @param mol the molecule
     * @param angles the angle table to fill
     */
    static void setAngleTerms(final int ai, final int [] ringAtoms,
			       final BondTable bt, final MoleculeGraph mol,
			       double [][] angles) {
        final MolAtom atom = mol.getAtom(ai);
        for (int i=ringAtoms.length-1 ; i>=0 ; i--) {
	    final int centerAi = ringAtoms[i];
	    final MolAtom centerAtom = mol.getAtom(centerAi);
            // Only pairs of already placed neighbors get an angle; other entries keep their
            // previous values.
            if (centerAtom.getZ() != 2.0) {
                continue;
            }
            final int ligandIndexI = bt.getBondIndex(ai, centerAi);

           angloop:
            for (int j=i-1 ; j>=0 ; j--) {
		final int nnj = ringAtoms[j];
		final MolAtom nnAtomJ = mol.getAtom(nnj);
		if (nnAtomJ.getZ() != 2.0)
		    continue angloop;
		final double angl = signedAngle(centerAtom, atom, nnAtomJ);
                final int ligandIndexJ = bt.getBondIndex(ai, nnj);
                // Stored antisymmetrically, so angles[y][x] is always the negation of
                // angles[x][y].
                angles[ligandIndexI][ligandIndexJ] = angl;
                angles[ligandIndexJ][ligandIndexI] = -angl;
            }
        }
    }


    /**
     * @param a point a
     * @param b point b, center of angle
     * @param c point c
     * @return signed angle a-b-c in radians
     */
    static double signedAngle(MolAtom a, MolAtom b, MolAtom c) {
	final double Ax = a.getX() - b.getX();
	final double Ay = a.getY() - b.getY();
	final double Bx = c.getX() - b.getX();
	final double By = c.getY() - b.getY();
	final double A  = Math.sqrt(Ax*Ax+Ay*Ay);
	final double B  = Math.sqrt(Bx*Bx+By*By);
	// If a or c coincides with b, A*B is 0 and the result is NaN.
	double cosA = (Ax*Bx+Ay*By)/(A*B);
        // Rounding can push the cosine slightly past plus or minus 1, where Math.acos returns NaN.
        if (cosA > 1.0) {
            cosA = 1.0;
        } else if (cosA < -1.0) {
            cosA = -1.0;
        }
	final double angle = Math.acos(cosA);
        // The cross product sign gives the turn from a to c: a = (1,0), c = (0,1) around the
        // origin gives d = 1 and +pi/2. The result lies in [-pi, pi].
        final double d = Ax*By-Bx*Ay;
	return ((d<0) ? -angle : angle) ;
    }


    /** Place all substituents among the ring atoms.
     * @param mol the molecule
     * @param newRing rings to process
     * @param ring ring atoms
     * @param attributeArray atom attribute flags
     * @param nnBonds table storing the neighbor atoms at given positions
     * @param bt the BondTable
     * @param angles the angle table computed
     * @param atomRingTable ring information
     * @param relocatedSet atom sets used for terminal ligand placement
     * @param doneLigand flags per bond index
     */
    static void placeAllSubstituents(final MoleculeGraph mol, final BitSet newRing,
				     final int [][] ring, final int [] attributeArray,
				     final int [][] nnBonds,
				     final BondTable bt, final double [][] angles,
				     final int [][] atomRingTable,
				     final BitSet [] relocatedSet,
				     final boolean [] doneLigand) {
        for (int i=ring.length-1 ; i>=0 ; i--) {
	    if (newRing.get(i) == true) {
		final int []atomarr = ring[i];
		for (int j=atomarr.length-1 ; j>=0 ; j--) {
		    final int ati = atomarr[j];
		    // 0x8000: neighbors of this atom are already placed
		    if ((attributeArray[ati] & 0x8000) == 0) {
                        placeNeighbors(ati, nnBonds, bt, mol, angles, atomRingTable, ring,
                                       relocatedSet, attributeArray, false, doneLigand);

			// Only atoms with exactly three neighbors, lying in exactly one ring, can get the 0x40
			// flag.
			if (nnBonds[ati].length != 3) 
			    continue;
			if (atomRingTable[ati].length != 1) 
			    continue;
			
			if (hasAromaticAtom(nnBonds[ati], attributeArray)) {
			    attributeArray[ati] |= 0x40;
			}
		    }
		}
	    }
        }
    }
    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------
    // ------------ placing atoms -------------------------------------------
    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------
    /** Computes the directions of the not yet placed neighbors of an atom
    * from the directions of its already placed (z = 2) neighbors.
    * @param ati the id of the atom
    * @param nnBonds an two-dimensional array of the neighbouring atoms
    * @param bt the BondTable
    * @param mol the molecule
    * @param angles through angles[x][y] we get the angle between two ligands with bond indices x and y.
    * @param atomRingTable an two-dimensional array of the rings of ring atoms
    * @param ringArray ring atoms
    * @param relocatedSet atom sets used for terminal ligand placement
    * @param attainTable atom id to attribute flags, may be null
    * @param oneNei placement flag
    * @param fusedEdge flags per bond index
    */
    static void placeNeighbors(final int ati, final int [][]nnBonds,
			       final BondTable bt,
			       final MoleculeGraph mol, final double [][]angles,
			       final int [][]atomRingTable, final int [][] ringArray, final BitSet [] relocatedSet,
			       final int [] attainTable, boolean oneNei, final boolean [] fusedEdge) {
	final MolAtom atom = mol.getAtom(ati);
	final int[] neighbors = nnBonds[ati];
	final int nnLen = neighbors.length;
	int ligandCount = 0;            // number of already placed neighbors
	int noH = 0;                    // number of neighbors to be placed
        int ligandCntRinged = 0;        // placed neighbors which are in no ring
        final int[] ligandIds = new int[nnLen];
        final int[] nnd2 = new int[nnLen];
        int firstBondPos = -1;
        boolean hasTripleBond = false;
        int lastFreeNeighbor = -1;
        boolean hydrogensOnly = true;
	for (int i=0 ; i<nnLen ; i++) {
	    final int nnNo = neighbors[i];
	    final MolAtom nnAtom = mol.getAtom(nnNo);
	    if (nnAtom.getZ() == 2.0) {
		ligandIds[ligandCount] = bt.getBondIndex(ati, nnNo);
		nnd2[ligandCount] = nnNo;
                if (firstBondPos == -1) {
                    firstBondPos = i;
                }
		ligandCount++;
                if (atomRingTable[nnNo].length == 0) {
                    ++ligandCntRinged;
                }
	    } else {
                if (nnAtom.getAtno() != 1) {
                    hydrogensOnly = false;
                }
		++noH;
		lastFreeNeighbor = nnNo;
	    }
            oneNei = (!oneNei) ? true : hydrogensOnly; 
            // Reads the atom's i-th bond, so nnBonds[ati] must list neighbors in the atom's bond
            // order.
            if (atom.getBond(i).getType() == 3) {
                hasTripleBond = true;
            }
	}
        // An atom with nothing to place returns before the 0x80 and 0x8000 flags are set.
        if (noH == 0) {
            return;
        }

	int attr = 0;
	if (attainTable != null) {
	    attainTable[ati] |= 0x80;
	    attr = attainTable[ati];
	}
	// From here noH counts the free neighbors plus one, i.e. the number of angular slots; one
	// placed and two free neighbors give noH 3 and 120 degree steps.
	++noH;

	if (ligandCount == 0) {
            // no placed neighbor: spread all neighbors evenly
            final double angle = (noH-1 < 3) ? 2*Math.PI/3 : 2*Math.PI/(noH-1);
            ligandIds[0] = bt.getBondIndex(ati, neighbors[0]);
            setEvenlySpacedAngles(ati, 0, neighbors, mol, bt, angle, ligandIds[0], angles);
        } else if (ligandCount == 1) {
            double angle = 2*Math.PI/noH;
            // A single free neighbor would sit at 180 degrees; it is bent to 120 unless a triple
            // bond or an SgroupAtom keeps the linear layout.
            if (noH-1 == 1 && !hasTripleBond && !(atom instanceof SgroupAtom)) {
                angle = 2*Math.PI/3;
            }
            setEvenlySpacedAngles(ati, firstBondPos, neighbors, mol, bt,
                                  angle, ligandIds[0], angles);

            // stereo bonds may need the mirrored arrangement
            MolBond bond = mol.getBond(ligandIds[0]);
            if ((bond.getFlags() & 0xc0) != 0 &&
                ! isTorsionFlipped(ligandIds[0], nnBonds, bt, angles, mol)) { 
                // reflect in mirror
                setEvenlySpacedAngles(ati, firstBondPos, neighbors, mol, bt,
                                      -angle, ligandIds[0], angles);
            }
        } else if (ligandCount == 2) {
            final double angle = angles[ligandIds[0]][ligandIds[1]];
            boolean isRevert = true;
            if ((attr & 1) != 0 && (attr & 0x400) == 0) {
                isRevert = isOutsideRingSystem(ati, ringArray, atomRingTable[ati], mol);
            }
            // use the complementary (outer) angle when reverted
            double fullAngle;
            if (isRevert) {
                // Takes the other side of the circle: -120 degrees becomes 240, and 120 becomes
                // -240.
                fullAngle = (angle < 0) ? 2*Math.PI + angle : -2*Math.PI + angle;
            } else if (noH-1 == 1 && attainTable[lastFreeNeighbor] == 4) {
                fullAngle = (angle < 0) ? 2*Math.PI + angle : -2*Math.PI + angle;
            } else {
                fullAngle = angle;
            }
            final double step = fullAngle / noH;
            if (oneNei && noH-1 == 2) {
                int fj = 1;
                for (int i=1 ; i<nnLen ; i++) {
                    final int nnNo = neighbors[(firstBondPos+i)%nnLen];
                    if (mol.getAtom(nnNo).getZ() != 2.0) {
                        final int otlp = bt.getBondIndex(ati, nnNo);
                        // The two free neighbors are spread unevenly at 1.15 and 1.85 steps, fj++
                        // letting the first branch run once; with a step of 80 degrees they go to
                        // 92 and 148.
                        final double drop = (fj == 1) ? fj++ * step * 1.15 : step * 1.85;
                        angles[ligandIds[0]][otlp] = drop;
                        angles[otlp][ligandIds[0]] = -drop;
                    }
                }
                propagateAngles(neighbors[firstBondPos], ati, bt, neighbors, angles);
            } else {
                setEvenlySpacedAngles(ati, firstBondPos, neighbors, mol, bt, step, ligandIds[0], angles);
            }
        } else if (ligandCount > 2) {
            final int rable = atomRingTable[ati].length;
            if (rable == 0) {
                if (oneNei) {
                    // selectReferenceBond reorders ligandIds in place, so ligandIds[0], the
                    // reference passed below, can change.
                    final int tmpBondPos = selectReferenceBond(atom, ligandIds, neighbors, mol);
                    firstBondPos = (tmpBondPos >= 0) ? tmpBondPos : firstBondPos;
                }
                setEvenlySpacedAngles(ati, firstBondPos, neighbors, mol, bt,
                                      angles[ligandIds[0]][ligandIds[1]] / noH, ligandIds[0], angles);
            } else if (attainTable != null && (attainTable[ati] & 0x10000) == 0x10000) {
                placeTerminalLigands(ati, neighbors, relocatedSet, bt, angles, mol);
            } else {
                double angle;
                double fullAngle;
                if (rable == 1) {
                    // keep at most three placed ligands, only one of them a flagged one
                    int count = 0;
                    boolean fusedTaken = false;
                    // Compacts ligandIds to at most three placed ligands, at most one of them with
                    // fusedEdge set; firstBondPos follows the first one kept.
                    for (int i=0 ; i<ligandCount && count<3 ; i++) {
                        if ( ! fusedEdge[ligandIds[i]]) {
                            if (count == 0) {
                                firstBondPos = indexOfValue(neighbors, nnd2[i]);
                            }
                            ligandIds[count++] = ligandIds[i];
                        } else if ( ! fusedTaken) {
                            if (count == 0) {
                                firstBondPos = indexOfValue(neighbors, nnd2[i]);
                            }
                            ligandIds[count++] = ligandIds[i];
                            fusedTaken = true;
                        }
                    }
                    angle = angles[ligandIds[0]][ligandIds[1]];
                    fullAngle = angle;
                } else if (rable == 2) {
                    // skip the neighbors which share all rings of this atom
                    final int[] allRingsOfAti = atomRingTable[ati];
                    int count = 0;
                    int tofli = -1;
                    for (int i=0 ; i<ligandCount ; i++) {
                        // Neighbors lying in every ring of this atom are dropped; tofli keeps the
                        // last such bond for the straight-angle case.
                        if ( ! containsAll(allRingsOfAti, atomRingTable[nnd2[i]])) {
                            if (count == 0) {
                                firstBondPos = indexOfValue(neighbors, nnd2[i]);
                            }
                            ligandIds[count++] = ligandIds[i];
                        } else {
                            tofli = ligandIds[i];
                        }
                    }
                    angle = angles[ligandIds[0]][ligandIds[1]];
                    boolean reverseFlag = true;
                    // An angle of exactly plus or minus pi has no side, so its sign is taken from
                    // the dropped ring neighbor and the result is always reverted.
                    if (angle != Math.PI && angle != -Math.PI) {
                        reverseFlag = isOnSameSideAsRing(ati, bt, ringArray, allRingsOfAti, mol);
                    } else if (tofli >= 0) {
                        if (normalizeAngle(angles[ligandIds[0]][tofli]) > Math.PI) {
                            angle = -Math.PI;
                        } else {
                            angle = Math.PI;
                        }
                    }
                    if (reverseFlag) {
                        fullAngle = (angle < 0) ? 2*Math.PI + angle : -2*Math.PI + angle;
                    } else {
                        fullAngle = angle;
                    }
                } else {
                    // start from the largest angle between consecutive placed ligands
                    angle = 0.0;
                    int fromJ = 0;
                    for (int j=0 ; j<ligandCount ; j++) {
                        final int k = (j+1)%ligandCount;
                        // Java's % keeps the sign of the dividend, so the direction of the angle
                        // survives the reduction.
                        final double tmpAngle = angles[ligandIds[j]][ligandIds[k]] % (2*Math.PI);
                        if (Math.abs(tmpAngle) > Math.abs(angle)) {
                            angle = tmpAngle;
                            firstBondPos = indexOfValue(neighbors, nnd2[j]);
                            fromJ = ligandIds[j];
                        }
                    }
                    ligandIds[0] = fromJ;

                    final double[] xyCoords = new double[ligandCount*2];
                    for (int j=0 ; j<ligandCount ; j++) {
                        final MolAtom tmpAtom = mol.getAtom(nnd2[j]);
                        xyCoords[j*2] = tmpAtom.getX(); 
                        xyCoords[j*2+1] = tmpAtom.getY(); 
                    }
                    // If the atom lies inside the polygon of its placed neighbors the largest gap
                    // is used as is, otherwise its complement on the other side.
                    fullAngle = isPointInPolygon(xyCoords, new double[] {atom.getX(), atom.getY()})
                        ? angle : -2*Math.PI + angle;
                }
                // Overrides any complement chosen above.
                if (oneNei && ligandCntRinged == 1) {
                    fullAngle = angle;
                }
                setEvenlySpacedAngles(ati, firstBondPos, neighbors, mol, bt,
                                      fullAngle / noH, ligandIds[0], angles);
            }
        } else if (debugLevel2 == 1) {
            System.err.println("not yet supported ");
        }
	if (attainTable != null) {
            // Marks the atom so placeAllSubstituents skips it on later passes.
            attainTable[ati] |= 0x8000;
        }
    }

    /**
     * Checks whether the atom lies outside the chain of the ring atoms that are
     * not shared by all of its rings.
     * @return true if the atom is outside that polygon
     */
    static boolean isOnSameSideAsRing(int atomBondId, BondTable tablemol, int[][] ringArray,
                                      int[] atomRingTable, MoleculeGraph mol) {
        BitSet []atoso    = new BitSet[atomRingTable.length];
        for (int r=atomRingTable.length-1 ; r>=0 ; --r) {
            atoso[r] = ringBondSet(ringArray[atomRingTable[r]], tablemol);
        }
        BitSet tmbs = new BitSet();
        for (int r=atoso.length-1 ; r>=0 ; --r) {
            tmbs.or(atoso[r]);
        }
        // bonds common to all rings
        BitSet fastband = new BitSet();
        BitSet templs = new BitSet();
        // Every pass computes the same intersection of all ring bond sets.
        for (int r=atoso.length-1 ; r>=0 ; --r) {
            templs.clear();
            templs.or(atoso[r]);
            for (int j=atoso.length-1 ; j>=0 ; --j) {
                templs.and(atoso[j]);
            }
            fastband.or(templs);
        }
        // Removing the bonds shared by all rings from their union leaves the bonds traceRingAtoms
        // follows.
        tmbs.andNot(fastband);
        final int[] ringChain = traceRingAtoms(tmbs, mol);
	// If the atom is not in the chain, pos stays 0 and the first chain atom is dropped instead.
	int pos = 0;
	for (int j=0; j<ringChain.length; ++j) {
	    if (ringChain[j] == atomBondId) {
		pos = j;
		break;
	    }
	}
	// the chain without the atom itself
	final int[] ringChainClone = new int[ringChain.length-1];
	System.arraycopy(ringChain, 0, ringChainClone,    0, pos);
	System.arraycopy(ringChain, pos+1, ringChainClone, pos, ringChainClone.length-pos);
	final double[] cantCArray = new double[ringChainClone.length*2];
	int j = 0;
	for (int i=0; i<ringChainClone.length; ++i) {
	    final MolAtom atomi = mol.getAtom(ringChainClone[i]);
	    cantCArray[j++] = atomi.getX();
	    cantCArray[j++] = atomi.getY();
	}
	final MolAtom atom = mol.getAtom(atomBondId);
	return !isPointInPolygon(cantCArray, new double[] {atom.getX(), atom.getY()});
    }



    /**
     * Distributes the not yet placed ligands of an atom into the gaps between
     * consecutive placed ligands that belong to different atom sets.
     * @return false if there is no such gap
     */
    static boolean placeTerminalLigands(int ati, final int [] nnd, final BitSet [] atbs,
                                        final BondTable bt, final double [][] angles, final MoleculeGraph mol) {
	final MolAtom at = mol.getAtom(ati);
	final int bondCount = at.getBondCount();
	final int[] inda = new int[bondCount];
	int tcnt = 0;
	for (int l=0; l<bondCount; ++l) {
	    // Ligand positions l are used below as indices into nnd, so nnd must list neighbors in the
	    // atom's bond order.
	    if (at.getLigand(l).getZ() == 2.0) {
		inda[tcnt++] = l;
	    }
	}
	final int freeCount = bondCount - tcnt;
	final int[] indaClone = new int[tcnt];
	System.arraycopy(inda, 0, indaClone, 0, tcnt);
	// angles between consecutive placed ligands
	final double[] datmat = GeomUtil.calcAngleDiffs(GeomUtil.bondAngles(at, indaClone), indaClone, null);

        int dt = 0;
        final int placedCount = indaClone.length;
        for (int i=0 ; i<placedCount ; i++) {
            if ( !areInSameSet(nnd[indaClone[i]], nnd[indaClone[(i+1)%placedCount]], atbs)) {
		 ++dt;
	    }
	}
	// All placed ligands fall in one set: nothing is placed and no angle is written.
	if (dt <= 0) {
	    return false;
	}
	final int adt = dt;
	// With five free ligands and two gaps each gap first gets 2; the last gap takes the rest, here
	// 3.
	int perGap = freeCount/dt;
        final int dta = nnd.length;
	int fbond = -1;
        double angle = 0.0;
        int refBond = -1;
        int bii = 1;
        for (int i=0 ; i<placedCount ; i++) {
            final int nb = nnd[indaClone[i]];
            if ( !areInSameSet(nb, nnd[indaClone[(i+1)%placedCount]], atbs)) {
                --dt;
                if (fbond == -1) {
                    fbond = indexOfValue(nnd, nb);
                    refBond = bt.getBondIndex(nb, ati);
                }
                // the last gap takes the remaining ligands
                if (dt == 0) {
                    perGap = freeCount-(adt-1)*perGap;
                }
                // Ligands divide their gap evenly; a 120 degree gap with two ligands puts them at
                // 40 and 80.
                final double incrementalAngl = datmat[i]/(perGap+1);
                int aid = 0;
                // bii is not reset, so the scan through nnd resumes after the last ligand placed
                // in the previous gap.
                for ( ; bii < dta && aid < perGap ; bii++) {
                    final int nndk = nnd[(fbond+bii)%dta];
                    if (mol.getAtom(nndk).getZ() != 2.0) {
                        final int otlp = bt.getBondIndex(ati, nndk);
                        aid++;
                        final double ligandAngle = aid*incrementalAngl + angle;
                        angles[refBond][otlp] = ligandAngle;
                        angles[otlp][refBond] = -ligandAngle;
                    }
                }
            }
            // angle sums the gaps passed since the first split, so every stored angle is measured
            // from refBond.
            if (fbond >= 0) {
                angle += datmat[i];
            }
	}
        propagateAngles(nnd[fbond], ati, bt, nnd, angles); 
	return true; 
    }


    /**
     * @return the atom with the most entries in neighborFlagTable, or the negated
     * maximum if that atom is the last one of the array
     */
    static int findBestAnchor(int []array, final int[][] neighborFlagTable) {
        int ai = -1;
	int maxLigandBond = -1;
	int s = 1;
        for (int j=array.length-1 ; j>=0 ; --j) {
	    final int atom = array[j];
	    final int aiMaxLigandBond = neighborFlagTable[atom].length;
            if (maxLigandBond < aiMaxLigandBond) {
		ai = atom;
		maxLigandBond = aiMaxLigandBond;
		// The first pass always updates at the last index; any later update is a strictly larger
		// count at an earlier index and clears s.
		s = (s != 0 && j >= array.length-1) ? s : 0;
            }
        }
	// Entry counts 2,3,3 give -3, since the last atom's 3 is never exceeded; an empty array gives
	// 1.
	ai = (s == 0) ? ai : -maxLigandBond;
	return ai;
    }


    /**
     * Sets z back to the fixed value for the atoms flagged by flagDummyAtoms.
     */
    static void restoreDummyAtoms(MoleculeGraph mol, int []attainTable) {
        for (int i=mol.getAtomCount()-1 ; i>=0 ; --i) {
            if ((attainTable[i] & 0x200) != 0) {
                mol.getAtom(i).setZ(FIXED_Z);
            }
        }
    }


    /** 
     * Flags the atoms with fixed z.
     * @return false if a fixed atom has an invalid coordinate or two fixed atoms overlap
     */
    static boolean flagDummyAtoms(MoleculeGraph mol, int []attainTable, final int debugLevel) {
        for (int i=mol.getAtomCount()-1; i>=0; --i) {
            final MolAtom a1 = mol.getAtom(i);
            if (a1.getZ() != FIXED_Z) {
                continue;
            }
            if (Double.isNaN(a1.getX()) || Double.isNaN(a1.getY())) {
                return false;
            }
	    // 0x200 is the flag restoreDummyAtoms reads.
	    attainTable[i] |= 0x200;
	    if (debugLevel > 1) {
		System.err.println(i+" fixed at PC");
	    }
            for (int j=i-1; j>=0; --j) {
                final MolAtom a2 = mol.getAtom(j);
                if (a2.getZ() != FIXED_Z) {
                    continue;
                }
                double dist = dist2(a1,a2);
                // Two fixed atoms closer than 0.0154 by dist2 end the check; flags set before that
                // stay set.
                if (dist < 0.0154) {
                    return false;
                }
            }
        }
	return true;
    }


    

    /**
     * Moves the first stereo bond starting at atm to the front of nnd.
     * @return position in nnd2 of the other end of the last examined bond, -1 if nnd is empty
     */
    static int selectReferenceBond(MolAtom atm,
                            int []nnd, int []nnd2, MoleculeGraph mol) {
        MolBond bond = null;
        final int dLen = nnd.length;
	for (int i=0 ; i<dLen; i++) {
            bond = mol.getBond(nnd[i]);
            // Only stereo-flagged bonds that start at atm, as their getAtom1, are moved to the
            // front.
            if (bond.getAtom1() == atm && 
                (bond.getFlags() & 0x30) != 0) {
                // swap place
                final int nnet = nnd[0];
                nnd[0] = nnd[i];
                nnd[i] = nnet;
		break;
            }
        }
	// bond is the last bond examined: the swapped one after break, otherwise the last one in nnd.
	if (bond == null) {
	    return -1;
	}
	return (indexOfValue(nnd2, mol.indexOf(bond.getAtom2())));
    }



    /**
     * Sets evenly spaced angles from the reference bond to the not yet placed
     * neighbors, starting after position firstBondPos, then propagates them.
     */
    static void setEvenlySpacedAngles( int atomBondId, int firstBondPos,
                                               final int []nnd, final MoleculeGraph mol, 
                                               final BondTable bt, final double angle, 
                                               final int firstPointer, 
                                               double angles[][]) {
	int fj = 0;
        final int dlen = nnd.length;
	// Starts at i = 1 so the reference position itself is skipped; fj counts only free neighbors,
	// giving angle, 2*angle, and so on, in order after the reference.
	for (int i=1; i<dlen; i++) {
            int nnNo = nnd[(firstBondPos+i)%dlen];
            if (mol.getAtom(nnNo).getZ() == FIXED_Z) { 
                continue;
	    }
	    final int otlp = bt.getBondIndex(atomBondId, nnNo);
	    final double drop1 = ++fj*angle;
	    angles[firstPointer][otlp] = drop1;
	    angles[otlp][firstPointer] = -drop1;
	}
        propagateAngles(nnd[firstBondPos],atomBondId,bt,nnd,angles);
    }

    
}
