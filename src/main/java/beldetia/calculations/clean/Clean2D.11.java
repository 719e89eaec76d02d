package beldetia.calculations.clean;
import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import java.io.FileOutputStream;
import java.util.BitSet;

public class Clean2D implements StereoConstants {
	// z coordinate that marks an atom as placed
	static final double FIXED_Z =            2.0;
	static final double SCALE_THREE =        3.0;
	static final double SCALE_TEN =          10.0;
	FileOutputStream outputStream = null;

	private static int debugLevel2 = 0;

	static final int FLAG_BIT_4 =            4;
	static final int MAX_RING_SIZE = 8;

	MoleculeGraph graph;
	static final int ALL_ATOM_FLAGS_MASK = 63;


	/**
	 * Places the ligands around startIndexes[startLocalIdx], then recurses to the next start index
	 * or, after the last one, to a new candidate list one level deeper. traverse is shared by all
	 * levels: [0] is the current level, [1] the deepest level that ran out of arrangements, [2]
	 * the level limit, [3] a threshold for the state count, [5] the state count of the branch and
	 * [6] the step shown in debug output.
	 */
	static int searchFixedCoords(IntVector startIndexes, int startLocalIdx, MoleculeGraph molecule, int[] atomFlags, int[][] neighbors,
	                             BondTable bondTable, double[][] bondCoords, int[] connectedAtoms, boolean markSet,
	                             int debugLevel, FileOutputStream outputStream, int[] traverse, BitSet markedFilling, double scale) {
		// result codes of the recursive placement
		int RETREAT =       0;
		int FORWARD =       1;
		int ISSUE =         3;
		int HARD_START =    4;
		int HARD_FAILURE =  5;
		if (startIndexes.size() == 0) return 0;
		int actualLevel     = traverse[0];
		int maxLevel        = traverse[2];
		int isLevelSuccess  = traverse[3];
		int isGoodBranch    = traverse[5];
		int actualFixedIdx = startIndexes.get(startLocalIdx);
		int[] fixedNeighbors = neighbors[actualFixedIdx];
		int fromIdx = findFixedNeighbor(actualFixedIdx, fixedNeighbors, molecule);

		if (fromIdx < 0) {
			if (debugLevel2 == 1) System.err.println(" No from Idx found at level " +
				actualLevel + " fixed " + (actualFixedIdx + 1));
			return ISSUE;
		}

		int freeValence = getFreeValence(actualFixedIdx, atomFlags, connectedAtoms, fixedNeighbors, molecule, markSet);
		int actualPossibilities = freeValence + 1;
		// This is the running product of choices along the branch: with 6 states so far and a free
		// valence of 2 the result is 18. An atom already in markedFilling adds no factor, which is
		// why it is marked only after the count.
		int possibleStates = scaleCount(freeValence, actualFixedIdx, markedFilling, isGoodBranch);

		if (markedFilling != null) markedFilling.set(actualFixedIdx);

		if (debugLevel > 1) {
			System.err.println(
					"   At level " + actualLevel + " the number of possible state: " + possibleStates + "  actual Step " + traverse[6]);
		}

		// traverse[4] is moved to the level above this one once the state count drops below
		// traverse[3].
		if (possibleStates < traverse[3] && actualLevel - 1 > traverse[4]) {
			traverse[4] = (actualLevel > 0 ? actualLevel-1: 0);
		}
		// Stored in traverse so the next level reads it as isGoodBranch and the caller reads it
		// after the return.
		traverse[5] = possibleStates;

		if (debugLevel > 2) {
			System.err.println(" startindexes at level " + actualLevel + " : " + intVectorToString(startIndexes) );
			System.err.println("   Start branch for " + (actualFixedIdx + 1) + " fixed " + (fromIdx + 1));
		}

		final BitSet arrangedAtoms = new BitSet(neighbors.length);
		final BitSet arrangedBonds = new BitSet(molecule.getBondCount());

		setCoordinatesForLigands(
				actualFixedIdx, fromIdx,
				arrangedAtoms, arrangedBonds,
				connectedAtoms, neighbors,
				bondTable,bondCoords, atomFlags, molecule, debugLevel);

		if (debugLevel > 4) {
			String ff = "fixed " + (actualFixedIdx + 1) + " level " + actualLevel + " poss " +
				actualPossibilities;
			System.err.println("    Saving the molecule to save.sdf: " + ff);
			saveToStream(molecule, connectedAtoms, outputStream, ff);
		}

		int count = 0;
		boolean newInserted = false;
		while (true) {
			if (debugLevel > 2) System.err.println("    Coordinate set, around atom  " + (actualFixedIdx + 1) + " level " + actualLevel + " poss " +
				actualPossibilities);
			while (true) {
				// A false result from placementOk, or having no alternative left, leaves this
				// loop. A true result with alternatives left goes on to the next arrangement
				// below. newInserted is assigned only while count is RETREAT; otherwise it keeps
				// its last value.
				if (count == RETREAT && ! (newInserted = placementOk(arrangedAtoms, arrangedBonds, connectedAtoms, molecule, scale))
					|| actualPossibilities <= 1) {
					// Inside this branch count is always RETREAT, because actualPossibilities > 1
					// can only get here through the first half of the outer test.
					if (! newInserted && count == RETREAT || actualPossibilities > 1) {
						// go on with the next start index or with a new set of candidates one level deeper
						if (startLocalIdx + 1 < startIndexes.size())  {
							count = searchFixedCoords(
									startIndexes, startLocalIdx + 1, molecule, atomFlags, neighbors, bondTable, bondCoords,
									connectedAtoms, markSet, debugLevel, outputStream, traverse, markedFilling, scale);
						}
						else {
							if (traverse[0] + 1 >= maxLevel) return HARD_FAILURE;
							if (debugLevel > 4) {
								System.err.println("  new Startindexes ");
								saveToStream(molecule, connectedAtoms, outputStream, "new startidxes " + (traverse[0] + 1));
							}
							IntVector startInd = new IntVector();
							collectCandidates(startInd, isLevelSuccess, molecule, neighbors, atomFlags, connectedAtoms, markSet);

							// With no candidates count stays RETREAT and is returned as is, the
							// same code an empty start list gives.
							if (startInd.size() > 0) {
								// The shared level counter is restored after the call, so later
								// start indexes at this level see the same level.
								traverse[0]++;
								count = searchFixedCoords(startInd, 0, molecule, atomFlags, neighbors, bondTable, bondCoords,
									connectedAtoms, markSet, debugLevel, outputStream, traverse, markedFilling, scale);
								traverse[0]--;
							}
						}
						// traverse[5] here is the state count left by the deeper calls.
						// HARD_START, or FORWARD with more states than traverse[3], unwinds this
						// level too. A FORWARD with few states breaks out, so this level tries its
						// next arrangement, or returns FORWARD once none are left.
						if (count != HARD_START && (count != FORWARD || traverse[5] <= traverse[3])) {
							if (count == HARD_FAILURE) return HARD_FAILURE;
							if (count == ISSUE) return ISSUE;
							if (count == RETREAT) return RETREAT;
							break;
						}
						// z 1.0 takes the atoms placed here out of the fixed set before unwinding.
						setZForSet(FIXED_Z-1.0, arrangedAtoms, molecule);
						return HARD_START;
					}
					if (debugLevel > 3) {
						System.err.println("  not successfull arrangement starting from atom "
							+ (actualFixedIdx + 1) + "  fromidx " + (fromIdx + 1));
					}
					setZForSet(FIXED_Z-1.0, arrangedAtoms, molecule);
					traverse[1] = traverse[1] < actualLevel? actualLevel : traverse[1];
					return FORWARD;
				}
				if (debugLevel > 3) System.err.println("       Coincidence  fixedIdx " + (actualFixedIdx + 1) + " possibilities " + actualPossibilities);

				// try the next arrangement around the fixed atom
				changeInternalAngleWithSet(actualFixedIdx, atomFlags, connectedAtoms,
					bondCoords, neighbors, bondTable, arrangedAtoms, molecule, debugLevel);

				actualPossibilities--;
				// Null sets keep arrangedAtoms as recorded by the first placement, so the z resets
				// below cover those atoms.
				setCoordinatesForLigands(actualFixedIdx, fromIdx, null, null, connectedAtoms, neighbors, bondTable, bondCoords, atomFlags, molecule, debugLevel);
				if (debugLevel > 4) {
					String ff = "fixed " + (actualFixedIdx + 1) + " level " + actualLevel + " poss " + actualPossibilities;
					System.err.println("    Saving the molecule to save.sdf: " + ff);
					saveToStream(molecule, connectedAtoms, outputStream, ff);
				}
				count = RETREAT;
			}
		}
	}

	static void releaseFixes(int startPoint, int upper, IntVector frame, int[] connectedAtoms, int[] atomFlags,
	  MoleculeGraph molecule, int debugLevel, FileOutputStream output) {
		// frame holds pairs: the fixed atom, then an atom whose label names the group to release.
		// upper is exclusive.
		for (int i = startPoint; i < upper; i = i + 2) {
			int fixedIdx = frame.get(i);
			int ligMarker1 = connectedAtoms[frame.get(i+1)] & 0xffff;
			resetLabelZ(ligMarker1, molecule, connectedAtoms, atomFlags);  // unfix the atoms carrying this label
			// The label reset may have set the centre atom to z 1.0 as well. Unless it is flagged
			// 0x200 it is fixed again here, so this must come after the reset.
			if ((atomFlags[fixedIdx] & 0x200) == 0)
				molecule.getAtom(fixedIdx).setZ(FIXED_Z);
			if (debugLevel > 4  && output != null){
				System.err.println(" removed fix around atom " +(fixedIdx + 1) + " id " + ligMarker1);
				System.err.println("    Saving the molecule to save.sdf " );
				saveToStream(molecule, connectedAtoms, output, null);
			}

		}
	}


	/**
	 * Get the number of free places (i.e. not occupied) around the atom, never negative.
	 */
	private static int getFreeValence(int atom, int[] atomFlags, int[] connectedAtoms, int[] neighbours, MoleculeGraph molecule, boolean hasDehIndex) {
		int thisFlag =  atomFlags[atom];
		MolAtom thisAtom = molecule.getAtom(atom);
		// Degree minus marked ligands minus one: degree 4 with one marked ligand gives 2. Flag
		// 0x40 forces 0.
		int possFree = ((thisFlag & 0x40) != 0)?
				0: getEffectiveDegree(thisAtom) - countMarkedLigands(thisAtom) - 1;
		if (possFree > 0) {
			markRingSibling(atom, neighbours, atomFlags, connectedAtoms);
			// thisFlag was read before markRingSibling ran, so this test sees the flags as they
			// were on entry.
			if ((thisFlag & 8) != 0 && (thisFlag & 0x100000) != 0) possFree = 0;
		}
		// More marked ligands than the degree allows gives 0, never a negative count.
		if (possFree < 0) return 0;
		return possFree;
	}

	/**
	 * Marks the atom as visited and flags the last atom of posToAtom that has the same ring index.
	 */
	static void markRingSibling(int atom, int[] posToAtom, int[] atomFlags, int[] connectedAtoms){
		int thisFlag = atomFlags[atom];
		// Runs once per atom: 0x80000 marks it as done, and an atom already flagged 0x100000 is
		// skipped.
		if (((thisFlag & 0x400) != 0) &&
		    ((thisFlag & 0x80000) == 0) &&
		    ((thisFlag & 0x100000) == 0)
		   ) {
			atomFlags[atom] |= 0x80000;
			// connectedAtoms packs the label in the low 16 bits and the ring index in the high
			// bits.
			int thisRing = connectedAtoms[atom] >> 16;
			// Only the last entry with the same ring index is flagged. If none matches, the atom
			// is still marked as done.
			for (int i = posToAtom.length-1; i >= 0; i--) {
				int oth = posToAtom[i];
				if (thisRing == (connectedAtoms[oth] >> 16)) {
					atomFlags[oth] |= 0x100000;
					return;
				}
			}
			return;
		}
	}

	static int scaleCount(int actualPossibilities, int fixedIdx, BitSet markedFilling, int count) {
		if (fixedIdx < 0 || ! markedFilling.get(fixedIdx)) {
			// Saturates instead of overflowing. With count 1,000,000,000 and 2 possibilities the
			// limit is 715,827,882, so the result is Integer.MAX_VALUE. getFreeValence never
			// returns a negative value, so the divisor here is at least 1.
			if (count < Integer.MAX_VALUE / (actualPossibilities + 1)) {
				count *= (actualPossibilities < 0 ? 1 : actualPossibilities + 1);
			}
			else count = Integer.MAX_VALUE;
		}
		return count;
	}

	/**
	 @return the first index from actPos on, stepping by two, whose value differs from actRing, or the size
	*/
	static int skipEqualRun(int actPos, int actRing, final IntVector posToAtom) {
		int iSize = posToAtom.size();
		int i = 0;
		// Only even offsets from actPos are compared; the entries between them are the paired
		// values.
		for ( i = actPos; i < iSize; i=i+2) {
			if (actRing != posToAtom.get(i)) return i;
		}
		return iSize;
	}

	static void fixStartSystem(final MoleculeGraph molecule, int[] atomFlags,
	                           int[] connectedAtoms, double[][] bondCoords, int[][] neighbors,
	                           BondTable bondTable, int debugLevel) {
		int ringOther = 0;
		int biggestRingCallee = 0;
		int aliOther = 0;
		int biggestAliCallee = 0;
		int ringUltidx = 0;
		int biggest = 0;
		// Labels must be smaller than the last entry of connectedAtoms, which sizes the counts.
		// Label 0 is never counted.
		int ligCount[] = new int[connectedAtoms[connectedAtoms.length - 1]];
		// count the atoms of each label, separately for the three atom kinds
		for (int i = atomFlags.length - 1 ; i >= 0; i--) {
			int label = connectedAtoms[i] & 0xffff;
			// Counts are kept per label and shared by all three kinds. marksCurrent is the count
			// reached so far, so a label's full count appears at its last counted atom.
			int marksCurrent = label > 0? ++ligCount[label] : -1;

			if ((atomFlags[i] & 0x4000) != 0) {
				if (biggestRingCallee < marksCurrent) {
					biggestRingCallee = marksCurrent;
					ringOther = label;
				}
			}
			else if ((atomFlags[i] & 1) != 0){
				if (biggestAliCallee < marksCurrent) {
					biggestAliCallee = marksCurrent;
					aliOther = label;
				}
			}
			else if (biggest < marksCurrent) {
				biggest = marksCurrent;
				ringUltidx = label;
			}
		}
		// A ring label with more than one atom wins, then a label of flag-1 atoms, then any other
		// label. Fewer than two atoms give no start label.
		int bestLabel = biggestRingCallee > 1? ringOther:
			biggestAliCallee > 1? aliOther: ringUltidx;
		int biggestRingUltCallee = biggestRingCallee > 1? biggestRingCallee:
			biggestAliCallee > 1? biggestAliCallee: biggest;
		int startLabel = biggestRingUltCallee < 2? -1: bestLabel;
		if (debugLevel > 3) {
			System.err.println("fixStartSystem id " + startLabel + " atomcount " +
				biggestRingUltCallee); }
		// Without a ring or flag-1 group of two or more atoms, the first matching atom goes to the
		// origin and one neighbour goes on the x axis at the desired bond length. With no label,
		// the highest-index atom and its last neighbour are used.
		if (biggestRingCallee <= 1 && biggestAliCallee <=1) {
			int firstAtom = 0;
			int secondAtom = 0;
			int i = neighbors.length - 1;
			do {
				if (startLabel == -1 || (connectedAtoms[i] & 0xffff) == startLabel) {
					firstAtom = i;
					molecule.getAtom(i).setXYZ(0, 0, FIXED_Z);
					if (debugLevel > 7) {System.err.println(" start fixed  " + (i + 1));}
					int[] neighbCur = neighbors[i];
					for (int k = neighbCur.length -1; k >= 0; k--) {
						int inserted0 = neighbCur[k];
						if (startLabel == -1 ||
						    (connectedAtoms[inserted0] & 0xffff) == startLabel) {
							secondAtom = inserted0;
							molecule.getAtom(inserted0).setXYZ(
								molecule.getDesiredLength(
									molecule.getBond(bondTable.getBondIndex(i, inserted0))) ,0,
								FIXED_Z);
							if (debugLevel > 7) {System.err.println(" start fixed  " + (inserted0 + 1));}
							break ;
						}
					}
					break;
				}
				i--;
			} while (i >= 0);
			if(startLabel>=0) {
				fixRingSubtree(firstAtom, secondAtom, startLabel,
				neighbors, bondTable, bondCoords,connectedAtoms, atomFlags,
				molecule, null, true, debugLevel);
				fixRingSubtree(secondAtom, firstAtom, startLabel,
				neighbors, bondTable, bondCoords,connectedAtoms, atomFlags,
				molecule, null, true, debugLevel);
			}
		}
		else for (int i = neighbors.length - 1; i >= 0; i--) {
			// Otherwise the group keeps its x and y, and its atoms are only marked as fixed.
			if ((connectedAtoms[i] & 0xffff) == startLabel) {
				final MolAtom myAtom1 = molecule.getAtom(i);
				myAtom1.setZ(FIXED_Z);
				if (debugLevel > 7) {System.err.println(" start fixed  " +
					(i + 1) + " x " + myAtom1.getX() + " " + myAtom1.getY());
				}
			}
		}
	}



	/** Fixes the flagged atoms and, if fewer than two atoms are marked,
	 *  places a marked atom and its first neighbour.
	 */
	static void placeMarkedAtoms(final MoleculeGraph molecule, final int[] atomFlags,
	                             final int[] connectedAtoms, final int[][] neighbors) {
		for (int i = neighbors.length - 1; i >= 0; i--) {
			if ((atomFlags[i] & 0x200) != 0) {
				if ((atomFlags[i] & 1) != 0)
					markAtomsWithLabel(connectedAtoms[i] & 0xffff, connectedAtoms, atomFlags, molecule);
				molecule.getAtom(i).setZ(FIXED_Z);
			}
		}
		// With fewer than two fixed atoms a second one is placed on the +x side, and atom 0 is
		// used when none is marked. The length comes from the atom's first bond while the placed
		// atom is its first neighbour entry, so the atom needs at least one bond.
		if (countMarkedAtoms(molecule) < 2) {
			int fixedIdx = findMarkedAtom(molecule);
			if (fixedIdx < 0) {
				molecule.getAtom(0).setXYZ(0,0,FIXED_Z);
				fixedIdx = 0;
			}

			MolAtom inserter = molecule.getAtom(fixedIdx);
			MolBond angler = inserter.getBond(0);
			MolAtom inserted = molecule.getAtom(neighbors[fixedIdx][0]);

			double newX = molecule.getDesiredLength(angler);
			inserted.setXYZ(inserter.getX() + newX, inserter.getY(), FIXED_Z);
		}
	}

	/**
	 * Resolves collisions step by step; after too many steps the fixed coordinates are restored
	 * and an optimization is run instead.
	 * @return false if the optimization did not give distinct coordinates
	 */
	static boolean postProcessCoords(final MoleculeGraph molecule,final int[] atomFlags,
	                                 final int[] connectedAtoms,final int[][] neighbors,
	                                 final int[][] ringNeighbors,
	                                 final int[][] ringBonds,
	                                 final BondTable bondTable,
	                                 final double[][] bondCoords, final int fixedCount,
	                                 final PartialOptimization cleanOptimization,
	                                 int debugLevel,
	                                 final FileOutputStream outputStream) {
		if (debugLevel > 3) System.err.println("POSTPROCESSSING ");

		final int molAtomCount = molecule.getAtomCount();
		int[] collision = null;
		int count = 0;
		int i = 0;
		int fixCount = 0;

		double [] savedPos = null;
		if (fixedCount > 0 ) {
			// fixedCount must equal the number of atoms at z FIXED_Z, with two slots each.
			savedPos = new double[fixedCount*2];
			for (i = 0; i < molAtomCount; i++) {
				final MolAtom myAtom1 = molecule.getAtom(i);

				if (myAtom1.getZ() == FIXED_Z) {
					savedPos[fixCount++] = myAtom1.getX();
					savedPos[fixCount++] = myAtom1.getY();
				}
			}
		}
		int cycleLimit = 20;
		final double angleLimit0 = 0.2635111111111111;
		while ((collision = fixCollisionPath(molecule, atomFlags,
					neighbors, ringNeighbors, connectedAtoms, angleLimit0)) != null &&
		    ++count < cycleLimit) {
			if (debugLevel > 2) System.err.println("     Collision at :" +
				(collision[0]+1) + " " + (collision[collision.length-1]+1));
			if (debugLevel > 4) {
				System.err.print("     Shortest path atom indexes :");
				for(i = collision.length-1; i>=0; i--) {
					int inserted1 = collision[i];
					System.err.print(" " + (inserted1 + 1));
				}
				System.err.println();
				saveToStream(molecule, connectedAtoms, outputStream, "postProcess");
			}
			fixCollision(molecule, atomFlags, neighbors, ringNeighbors, ringBonds,
				bondTable, bondCoords, collision, connectedAtoms, debugLevel);
		}
		if (count >= cycleLimit ) {
			if (debugLevel > 2) System.err.println("     Optimize in postprocess");
			fixCount = 0;
			// Positions are restored in atom order, so the same atoms must still be at z FIXED_Z
			// as when they were saved.
			for (i = 0; i < molAtomCount && fixedCount > 0; i++) {
				final MolAtom myAtom1 = molecule.getAtom(i);
				if (myAtom1.getZ() == FIXED_Z) {
					myAtom1.setX(savedPos[fixCount++]);
					myAtom1.setY(savedPos[fixCount++]);
				}
			}
			optimizeCoordinates(molecule, atomFlags, cleanOptimization, 11, 1, debugLevel);
			if (! hasDistinctCoordinates(molecule,true)) {
				if (debugLevel > 2) System.err.println("     Optimization was not successfull");
				return false;
			}
		}
		for (i = 0; i < molAtomCount; i++) {
			final MolAtom myAtom1 = molecule.getAtom(i);
			if (myAtom1.getZ() == FIXED_Z) {
				int flag = atomFlags[i];
				int ligLabel = connectedAtoms[i] & 0xffff;
				if (((flag & 1) != 0) &&
				    hasMatchingNeighbor(i, ligLabel, ringBonds[i], atomFlags, connectedAtoms, molecule)
					) rotateRingFlip(i, ligLabel, ringBonds, bondTable, bondCoords,
					connectedAtoms, molecule);
			}
		}

		return true;
	}


	/** Changes one internal angle along the collision path.
	 @return true if an angle was changed
	*/
	static boolean fixCollision(
	  final MoleculeGraph molecule,
	  final int[] atomFlags,
	  final int[][] neighbors,
	  final int[][] ringNeighbors,
	  final int[][] ringBonds,
	  final BondTable bondTable,
	  final double[][] bondCoords,
	  final int[] transportedRingIdx,
	  final int[] connectedAtoms,
	  final int debugLevel){

		// Starts at 0, not -1, so the two end cases below always lead to the angle change.
		int bendIndex = 0;
		int insertCount = transportedRingIdx.length;
		if (insertCount < 3) return false;
		int insertedOne = -1;
		int inserter = -1;
		int insertedTwo = -1;
		// An end atom with flag 4 and without 0x200 is bent at its neighbour in the path.
		if ( (atomFlags[transportedRingIdx[0]] & 0x200) == 0 &&
		    (atomFlags[transportedRingIdx[0]] & 4)!=0 ) {
			insertedOne = transportedRingIdx[2];
			inserter = transportedRingIdx[1];
			insertedTwo = transportedRingIdx[0];
		}
		else if ( (atomFlags[transportedRingIdx[insertCount-1]] & 0x200) == 0 &&
		          (atomFlags[transportedRingIdx[insertCount-1]] & 4)!=0) {
			insertedOne = transportedRingIdx[insertCount-3];
			inserter = transportedRingIdx[insertCount-2];
			insertedTwo = transportedRingIdx[insertCount-1];
		}
		else {
			bendIndex = findInternalBend(transportedRingIdx, atomFlags);
			if (bendIndex != -1) {
				inserter = transportedRingIdx[bendIndex];
				// bend towards the side that has no fixed atom
				if (! hasFlaggedNeighbourAlong(transportedRingIdx, bendIndex, 1, atomFlags)) {
					insertedOne = transportedRingIdx[bendIndex-1];
					insertedTwo = transportedRingIdx[bendIndex+1];
				}
				else if (! hasFlaggedNeighbourAlong(transportedRingIdx, bendIndex, -1, atomFlags)) {
					insertedTwo = transportedRingIdx[bendIndex-1];
					insertedOne = transportedRingIdx[bendIndex+1];
				}
				else bendIndex = -1;
			}
		}
		if (bendIndex != -1) {
			if (debugLevel > 4) System.err.println("\tInternal angle change: " +
				(insertedOne+1) + "-" + (inserter+1) + "-" + (insertedTwo+1));
			// 0.3141592653589793 is π/10, that is 18 degrees.
			adjustInternalAngle(insertedOne, inserter, insertedTwo,
				molecule.getAtom(inserter),
				0.3141592653589793,
				ringBonds, bondTable, bondCoords, molecule);
			return true;
		}
		return false;
	}

	/** Searches the path outward from its middle for a position where the angle can be changed.
	 @return the position in the path, or -1
	*/
	static int findInternalBend(  final int[] posToAtom, final int[] atomFlags) {
		int insertedCount = posToAtom.length / 2;
		int indexpath = 0;
		int inserter = insertedCount;
		boolean cycleEnd = true;
		// Positions are tried from the middle, then below and above it in turn; for length 7 the
		// order is 3, 2, 4, 1, 5. The ends are never tried, and the search stops as soon as one
		// side reaches them.
		while (inserter > 0 && inserter < posToAtom.length - 1) {
			int flags = atomFlags[posToAtom[inserter]];
			// True only if the atom and both of its path neighbours carry flag 2.
			boolean localCycle = (atomFlags[posToAtom[inserter+1]] & flags
			                      & atomFlags[posToAtom[inserter-1]] & 2) != 0;
			if ((flags & 0x20) != 0 || (flags & 0x10) != 0 || (flags & 6) == 6 || (flags & 0x80) != 0
			    || (flags & 8) != 0 && (flags & 0x400) == 0 || ! localCycle) {
				return inserter;
			}
			// alternate below and above the middle
			if (cycleEnd) {
				indexpath++;
				inserter = insertedCount - indexpath;
			}
			else inserter = insertedCount + indexpath;
			cycleEnd = ! cycleEnd;
		}
		return -1;
	}

	/**
	 @return true if a fixed atom is found in posToAtom from idx on in the direction examinator
	 */
	static boolean hasFlaggedNeighbourAlong(  final int[] posToAtom, final int idx, final int examinator, final int[] atomFlags) {
		int insertedCount = posToAtom.length;
		int insertedOne = 0;

		// examinator must be 1 or -1. The atom at idx itself is not tested.
		for (int i = idx+examinator; i >= 0 && i < insertedCount; i += examinator) {
			insertedOne = atomFlags[posToAtom[i]];
			if ( (insertedOne & 0x200) != 0)
				return true;
		}
		return false;
	}


	/** Flipping ring neighbour in xy plane
	 @param edgeAtom is the edge of the ring to be flipped
	 @param ligLabel edgeAtom ligLabel
	 */
	static void rotateRingFlip(
			final int edgeAtom,
			final int ligLabel,
			final int[][] ringBonds,
			final BondTable bondTable,
			final double[][] bondCoords,
			final int[] connectedAtoms,
			final MoleculeGraph molecule) {
		int i = 0;
		int[] neigh = ringBonds[edgeAtom];
		int gravidAtom = -1;
		int free = -1;
		int siblingAtom = -1;
		final int neighCount = neigh.length;
		// free is the first unfixed same-label neighbour met in this backward scan and siblingAtom
		// the second. The scan stops once a fixed one and the sibling are both known.
		for (i = neighCount-1; i >= 0 && (gravidAtom < 0 || siblingAtom < 0); i--) {
			int sndRing = neigh[i];
			if (molecule.getAtom(sndRing).getZ() == FIXED_Z) {
				gravidAtom = sndRing;
			}
			else if ((connectedAtoms[sndRing] & 0xffff) == ligLabel) {
				if (free == -1) free = sndRing;
				else siblingAtom = sndRing;
			}
		}
		if (gravidAtom != -1 && free != -1 && siblingAtom != -1) {
			int vecFix = bondTable.getBondIndex(edgeAtom, gravidAtom);
			int vecFix2 = bondTable.getBondIndex(edgeAtom, free);
			int vecFixSib = bondTable.getBondIndex(edgeAtom, siblingAtom);
			// bondCoords is indexed by two bond indexes, and adjustInternalAngle keeps [b][a] as
			// the negative of [a][b].
			double rot = bondCoords[vecFix][vecFix2];
			CTransform3D ct3d = new CTransform3D();
			MolAtom placedAtom  = molecule.getAtom(gravidAtom);
			MolAtom fixedNeigh = molecule.getAtom(edgeAtom);
			MolAtom polarAtomToRotate = molecule.getAtom(free);
			double bondLength = molecule.getDesiredLength(molecule.getBond(vecFix2));
			double vx = placedAtom.getX() - fixedNeigh.getX();
			double vy = placedAtom.getY() - fixedNeigh.getY();
			// Counter-clockwise rotation by rot: (1, 0) rotated by π/2 gives (0, 1).
			double vx1 = Math.cos(rot)*vx - Math.sin(rot)*vy;
			double vy1 = Math.cos(rot)*vy + Math.sin(rot)*vx;
			// A rotation keeps the length, so this is the edge-to-fixed distance, used to scale to
			// the desired bond length.
			double length = Math.sqrt(vx1*vx1 +vy1*vy1);
			// move the free ring atom to its place at the edge atom
			ct3d.setTranslation(fixedNeigh.getX()  + bondLength * (vx1/length)
				                    -polarAtomToRotate.getX(),
			                    fixedNeigh.getY() + bondLength * (vy1/length)
				                    -polarAtomToRotate.getY(), 0.0);
			transformUnmarkedLabeledAtoms( ct3d, ligLabel, connectedAtoms, molecule);

			bondLength = molecule.getDesiredLength(molecule.getBond(vecFixSib));
			rot = bondCoords[vecFix][vecFixSib];

			vx1 = Math.cos(rot)*vx - Math.sin(rot)*vy;
			vy1 = Math.cos(rot)*vy + Math.sin(rot)*vx;
			length = Math.sqrt(vx1*vx1 +vy1*vy1);
			DPoint3 polDir = new DPoint3(fixedNeigh.getX()  + bondLength * (vx1/length),
				fixedNeigh.getY()  + bondLength * (vy1/length), 0.0);

			ct3d.setIdentity();
			DPoint3 coPointFromPlaced = polarAtomToRotate.getLocation();
			DPoint3 coPointFromFree = (molecule.getAtom(siblingAtom)).getLocation();
			// The turn is the difference between the direction to the sibling's target and the
			// direction to the sibling itself.
			rot = coPointFromPlaced.angle2D(polDir.x,polDir.y);

			rot -= coPointFromPlaced.angle2D(coPointFromFree.x,coPointFromFree.y);
			// rotate the ring around the moved atom so that the sibling gets its place
			ct3d.setRotation(0,0,1,  rot);
			ct3d.setRotationCenter(coPointFromPlaced);
			transformUnmarkedLabeledAtoms( ct3d, ligLabel, connectedAtoms, molecule);


		}else if (debugLevel2 == 1) System.err.println("Error in ringtransformation");
	}

	/**
	 * Changes the angle at edgeIdx between edgeIdxPre and edgeIdxNext by deltaAngle, spreads the
	 * other angles around edgeIdx and rotates the fixed atoms on the edgeIdxNext side.
	 */
	static void adjustInternalAngle(final int edgeIdxPre,
	                                final int edgeIdx,
	                                final int edgeIdxNext,
	                                final MolAtom insert,
	                                final double deltaAngle,
	                                final int[][] ringBonds,
	                                final BondTable bondTable,
	                                final double[][] bondCoords,
	                                final MoleculeGraph molecule) {
		int[] neigh = ringBonds[edgeIdx];
		final int indexer = bondTable.getBondIndex(edgeIdxPre, edgeIdx);
		final int neighIndexer2 = bondTable.getBondIndex(edgeIdx, edgeIdxNext);
		final double oldAngle = bondCoords[indexer][neighIndexer2];
		final int neighCount = neigh.length;
		final int insertedIndex = indexOfValue(neigh, edgeIdxPre);
		int free = 1;
		int sndRing;
		double rot = 0;
		// Neighbours are visited in ring order after edgeIdxPre. An angle below π grows and one at
		// or above π shrinks. edgeIdxNext gets the whole delta and the others share it: with three
		// neighbours and π/10, each of the others gets π/20.
		for (;free < neighCount ; free++) {
			sndRing = neigh[(insertedIndex+free  )%neighCount];
			final int neighIndexer = bondTable.getBondIndex(edgeIdx, sndRing);
			if (sndRing == edgeIdxNext) {
				rot= normalizeAngle(bondCoords[indexer][neighIndexer]);
				rot= rot < Math.PI? rot + deltaAngle:rot - deltaAngle;
			}else {
				rot = normalizeAngle(bondCoords[indexer][neighIndexer]);
				rot = rot < Math.PI  ? rot + (deltaAngle / (neighCount-1)) :
					rot - (deltaAngle / (neighCount-1));
			}
			bondCoords[indexer][neighIndexer] =  rot;
			bondCoords[neighIndexer][indexer] = -rot;
		}
		propagateAngles(edgeIdxPre, edgeIdx, bondTable, neigh, bondCoords);
		rot = bondCoords[indexer][neighIndexer2];

		CTransform3D ct3d = new CTransform3D();
		// The rotation is the net change of the angle to edgeIdxNext after propagateAngles.
		ct3d.setRotation(0.0,0.0,1.0, rot - oldAngle);
		ct3d.setRotationCenter(insert.getLocation());

		final int molAtomCount = molecule.getAtomCount();
		BitSet sideWhithinRing = new BitSet(molAtomCount);
		// Marking edgeIdx first stops the walk from crossing back through it, so only the
		// edgeIdxNext side is collected. It is cleared afterwards so the centre itself is not
		// transformed.
		sideWhithinRing.set(edgeIdx);
		sideWhithinRing.set(edgeIdxNext);
		markConnectedAtoms(edgeIdxNext,  ringBonds,
			sideWhithinRing);
		sideWhithinRing.clear(edgeIdx);

		for (int i = sideWhithinRing.nextSetBit(0);
		    i >= 0; i = sideWhithinRing.nextSetBit(i+1)) {
			MolAtom transAtom= molecule.getAtom(i);
			// Only atoms that are already fixed are rotated.
			if (transAtom.getZ() == FIXED_Z) transAtom.transform(ct3d, false);
		}
	}


	/** Recursively adds the atoms reachable from edgeIdx to members.
	 */
	private static void markConnectedAtoms(int edgeIdx, final int[][] ringBonds,
	                                       final BitSet members) {
		members.set(edgeIdx);
		int neighCount = ringBonds[edgeIdx].length;
		// Recursion depth can reach the number of atoms in the connected part.
		for (int i = neighCount-1; i >= 0; i--) {
			int sndRing = ringBonds[edgeIdx][i];
			if ( ! members.get(sndRing))
				markConnectedAtoms(sndRing, ringBonds, members);
		}
	}


	/** Sets z to 1 for the atoms that carry the given label and are not flagged as fixed.
	 */
	private static void resetLabelZ(int fixAtom, final MoleculeGraph molecule,
	                                final int[] connectedAtoms, final int[] atomFlags) {
		final int molAtomCount = molecule.getAtomCount();
		for (int i = 0; i < molAtomCount ; i++) {
			// z 1.0 is FIXED_Z - 1, the same unplaced mark that searchFixedCoords uses.
			if ((connectedAtoms[i] & 0xffff) == fixAtom && (atomFlags[i] & 0x200) == 0)
				molecule.getAtom(i).setZ(1.0);
		}
	}
}
