package beldetia.calculations.clean;
import beldetia.common.util.IntVector;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.MulticenterSgroup;
import java.util.BitSet;

/**
 * Coordinate generation and arrangement for 2D-MolecularGraphs.
 *
 */
public class Clean2D implements StereoConstants {

	/**
	 * A z coordinate equal to this value marks an atom of the reduced graph as already placed. The
	 * marker is set after arranging and checked before arranging, and every translation here
	 * leaves z unchanged so the marker survives.
	 */
	static final double FIXED_Z = 2;
	static final double SCALE_THREE = 3;
	static final double FIVE = 5;

	/**
	 * Runtime modificable Temporary Debug Level.
	 */
	private static int debugLevel2 = 0;

	static final int ATOM_RING_FLAG = 1;

	static final int MAX_RING_SIZE = 8;

	static final int NONE = 0;

	int bestScore = Integer.MAX_VALUE;

	/*
	 * 
	 * 1) Multicenter Sgroup
	 * 
	 */

	/**
	 * graph have multicenter atom.
	 * 
	 * @param mol
	 *            some graph
	 * @return true if mol has multicenter atom
	 */
	static boolean hasMulticenterAtom(MoleculeGraph mol) {
		for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
			// 137 is the atomic number of the multicenter atom
			if (mol.getAtom(i).getAtno() == 137) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds the smallest graph in graphList which is attached to the multicenter atom.
	 * 
	 * @param matomidx
	 *            the multicenter atom.index
	 * @param parent
	 *            graph
	 * @param graphList
	 *            the array of some graphs
	 * @return the index of smallest graph
	 */
	static int findSmallestFragment(int matomidx, MoleculeGraph parent, MoleculeGraph[] graphList) {
		// Stays -1 when the multicenter atom has no bonds or all its ligands are already placed.
		int retFragment = -1;

		MolAtom matom = parent.getAtom(matomidx);
		int maxLigcnt = 0;

		for (int i = 0, cnt = matom.getBondCount(); i < cnt; ++i) {
			MolAtom ligand = matom.getLigand(i);
			// Atom indices of the parent double as indices into graphList.
			int ligandIdx = parent.indexOf(ligand);
			if (ligand.getZ() != FIXED_Z && ligand.getBondCount() > maxLigcnt) {
				maxLigcnt = matom.getBondCount();
				if (retFragment < 0 || graphList[retFragment].getAtomCount() > graphList[ligandIdx].getAtomCount())
					retFragment = ligandIdx;
			}
		}
		return retFragment;
	}

	/**
	 * arrange the ligand graphs.
	 * 
	 * @param graphList
	 *            the array of all graphs
	 * @param mol
	 *            the parent molecule graph
	 * @param multicenterPos_mol
	 *            the index of the multicenter atom
	 * @param mainMol
	 *            parent molecule
	 * @param graphOfAtom
	 *            the graph index of each atom
	 */
	static void arrangeMulticenterLigand(MoleculeGraph[] graphList, MoleculeGraph mol, int multicenterPos_mol, Molecule mainMol, int[] graphOfAtom) {
		// Handle the multicenter bond
		scaleMulticenterBonds(graphList[multicenterPos_mol], 0.5);

		MolAtom multicenterAtom = mol.getAtom(multicenterPos_mol);
		for (int i = 0, cnt = multicenterAtom.getBondCount(); i < cnt; ++i) {
			MolAtom ligand_mol = multicenterAtom.getLigand(i);
			int ligIndex_mol = mol.indexOf(ligand_mol);
			if (ligand_mol.getZ() != FIXED_Z) {
				arrangeMulticenterPair(ligIndex_mol, multicenterPos_mol, graphList, mainMol, graphOfAtom);
				ligand_mol.setZ(FIXED_Z);
			}
		}
	}

	/**
	 * arrange a pair of graphs.
	 * 
	 * @param mmol
	 *            the index of the graph to move
	 * @param otherM
	 *            the index of the other graph
	 * @param graphList
	 *            the array of all graphs
	 * @param mainMol
	 *            parent molecule
	 * @param graphOfAtom
	 *            the graph index of each atom
	 */
	static void arrangeMulticenterPair(int mmol, int otherM, MoleculeGraph[] graphList, Molecule mainMol, int[] graphOfAtom) {
		CTransform3D trans = new CTransform3D();
		MoleculeGraph mol_cp = graphList[mmol];
		MoleculeGraph otherMol_mp = graphList[otherM];
		// Despite its name this holds the atom count of the other graph, and every atom is
		// scanned.
		int matomBondCount = otherMol_mp.getAtomCount();

		// Collect the multicenter atoms of the other graph whose sgroup
		// starts in the graph to move
		IntVector inPlatomIdx = new IntVector();
		IntVector multicSgroupIdx = new IntVector();
		int multicSgroup = -1;

		for (int i = 0; i < matomBondCount; ++i) {
			MolAtom ma_mp = otherMol_mp.getAtom(i);
			// 137 is the atomic number of the multicenter atom
			if (ma_mp.getAtno() == 137 && (multicSgroup = findMulticenterIndex(ma_mp, mmol, mainMol, graphOfAtom)) >= 0) {
				inPlatomIdx.add(i);
				multicSgroupIdx.add(multicSgroup);
			}
		}

		// Move the fragments to the other's multicenter atoms
		int currIndex = -1, refIndex = -1;
		// Exactly one shared sgroup: translate, then turn about its atom. Several: align
		// centroids, then turn. None: nothing moves.
		if (multicSgroupIdx.size() == 1) {
			currIndex = inPlatomIdx.get(0);
			MolAtom refAtom = otherMol_mp.getAtom(currIndex);
			refIndex = multicSgroupIdx.get(0);
			MulticenterSgroup refGroup = (MulticenterSgroup) mainMol.getSgroup(refIndex);
			double[] refGroupCenter = sgroupCenter(refGroup);
			// Move the graph to have the sgroup center on the multicenter atom
			trans.setTranslation(refAtom.getX() - refGroupCenter[0], refAtom.getY() - refGroupCenter[1], 0);
			mol_cp.transform(trans);

			// Turning about the atom has an effect only when it has more than one neighbour and
			// the group more than one atom.
			if (refAtom.getBondCount() > 1 && refGroup.getAtomCount() > 1) {
				// Rotate the graph with the multicenter atom as fulcrum
				// to get the least square deviation of bond lengths
				DPoint3 fulcrum = new DPoint3(refAtom.getX(), refAtom.getY(), 0);

				// The neighbours of the multicenter atom, each paired with the sgroup index
				IntVector fulcruma = new IntVector(otherMol_mp.getCtab()[currIndex]);
				IntVector fulcrumS = new IntVector();
				for (int j = 0; j < fulcruma.size(); ++j) {
					fulcrumS.add(refIndex);
				}

				// The angle to rotate
				double alpha = 0;
				if (mol_cp.getAtomCount() == 2) {

					// Compact substructure have only 2 atoms. Align it to
					// the angle of the other's substructure

					double m1 = averageSlope(mol_cp.getAtomArray());
					double m2 = averageSlope(otherMol_mp.getAtomArray());
					// This is the cosine of the angle between lines of slopes m1 and m2. For m1 =
					// 0 and m2 = 1 it gives π/4, and after the shift below −π/4. acos stays in [0,
					// π], so alpha ends in [−π/2, π/2].
					alpha = Math.acos((1 + m1 * m2) / (Math.sqrt(1 + m1 * m1) * Math.sqrt(1 + m2 * m2)));
					alpha -= Math.PI / 2;
				} else {
					// Calculate LSQ fit
					int STEPS = 10;
					int curr = findBestRotationStep(mol_cp, fulcrum, STEPS, fulcrumS, fulcruma, trans, otherMol_mp, mainMol);
					// findBestRotationStep turns the graph through a full circle and leaves it
					// where it started, so step i means i + 1 turns. With 10 steps and i = 2 that
					// is 3 × 36° = 108°.
					alpha = 2 * Math.PI / STEPS * (curr + 1);
				}

				// Rotate
				trans.setRotation(0, 0, 1, alpha);
				trans.setRotationCenter(fulcrum);
				mol_cp.transform(trans);
			}
		} else if (multicSgroupIdx.size() > 1) {
			// Move the original graph to have the center of the other's
			// multicenter atoms on the center of its multicenter sgroups
			double[] primMatomCenter = { 0, 0 };
			int size = multicSgroupIdx.size();
			for (int i = 0; i < size; ++i) {
				MolAtom primatom = otherMol_mp.getAtom(inPlatomIdx.get(i));
				primMatomCenter[0] += primatom.getX();
				primMatomCenter[1] += primatom.getY();
			}
			primMatomCenter[0] /= size;
			primMatomCenter[1] /= size;

			// calculate the center of the sgroup centers
			double[] primSgroupCenter = { 0, 0 };
			double[][] secSgroupCenters = new double[size][2];
			for (int i = 0; i < size; ++i) {
				MulticenterSgroup group = (MulticenterSgroup) mainMol.getSgroup(multicSgroupIdx.get(i));
				secSgroupCenters[i] = sgroupCenter(group);
				primSgroupCenter[0] += secSgroupCenters[i][0];
				primSgroupCenter[1] += secSgroupCenters[i][1];
			}
			primSgroupCenter[0] /= size;
			primSgroupCenter[1] /= size;

			trans.setTranslation(primMatomCenter[0] - primSgroupCenter[0], primMatomCenter[1] - primSgroupCenter[1], 0);
			mol_cp.transform(trans);

			// And the LSQ fit as above
			DPoint3 primMatomCenterDPoint3 = new DPoint3(primMatomCenter[0], primMatomCenter[1], 0);
			int STEPS = 36;
			int winStep = findBestRotationStep(mol_cp, primMatomCenterDPoint3, STEPS, multicSgroupIdx, inPlatomIdx, trans, otherMol_mp, mainMol);

			// Rotate to the best step
			trans.setRotation(0, 0, 1, 2 * Math.PI / STEPS * (winStep + 1));
			trans.setRotationCenter(primMatomCenterDPoint3);
			mol_cp.transform(trans);
			// Move the multicenter atoms onto their sgroup centers
			for (int i = 0; i < size; ++i) {
				// The centers are taken again because the turn above has moved the sgroup atoms.
				secSgroupCenters[i] = sgroupCenter((MulticenterSgroup) mainMol.getSgroup(multicSgroupIdx.get(i)));
				MolAtom ma = otherMol_mp.getAtom(inPlatomIdx.get(i));
				// The multicenter atom keeps its z, so the placement marker stays.
				ma.setXYZ(secSgroupCenters[i][0], secSgroupCenters[i][1], ma.getZ());
			}
		} else {
			if (debugLevel2 == 1) {
				System.err.println("Some unexpected situation during multicenter arrangement");
			}
		}
	}

	/**
	 * Rotates the graph step by step around the given center and finds the step
	 * with the smallest sum of squared distances.
	 * 
	 * @param mol
	 *            the arrenged graph
	 * @param primMatomCenterDPoint3
	 *            the origo of rotation
	 * @param STEPS
	 *            number of rotation steps
	 * @param multicSgroupIdx
	 *            the multicenter sgroup indexes
	 * @param inPlatomIdx
	 *            the multicenter atom indexes in origMol2
	 * @param trans
	 *            the transformation to use
	 * @param origMol2
	 *            the graph holding the multicenter atoms
	 * @param mainMolOrMmMol
	 *            the molecule holding the sgroups
	 * @return the index of rotation step
	 */
	static int findBestRotationStep(MoleculeGraph mol, DPoint3 primMatomCenterDPoint3, int STEPS, IntVector multicSgroupIdx,
			IntVector inPlatomIdx, CTransform3D trans, MoleculeGraph origMol2, Molecule mainMolOrMmMol) {
		int winStep = 0;
		double winResidues = Double.MAX_VALUE;
		// Clearing the transform first drops any translation a caller left in it, so each step is
		// a pure rotation about the given center.
		trans.setIdentity();
		trans.setRotation(0, 0, 1, 2 * Math.PI / STEPS);
		trans.setRotationCenter(primMatomCenterDPoint3);

		for (int i = 0; i < STEPS; ++i) {
			// Each pass adds one more turn of 2π/STEPS, so after the last pass the graph is back
			// at its start. Callers must re-apply (winStep + 1) turns. The strict comparison keeps
			// the earliest of equal residues.
			mol.transform(trans);
			double curResidues = sumSquaredDistances(multicSgroupIdx, mainMolOrMmMol, inPlatomIdx, origMol2);
			if (curResidues < winResidues) {
				winResidues = curResidues;
				winStep = i;
			}
		}
		return winStep;
	}

	/**
	 * Arrange all multicenter bonds to predefined standard.
	 * 
	 * @param graphlist
	 *            all graph
	 * @param mol
	 *            some molecule graph
	 * @param main
	 *            index of the main graph
	 * @param mainMol
	 *            parent molecule
	 * @param graphOfAtom
	 *            the graph index of each atom
	 */
	static void arrangeAllMulticenters(MoleculeGraph[] graphlist, MoleculeGraph mol, int main, Molecule mainMol, int[] graphOfAtom) {
		CTransform3D tr = new CTransform3D();
		IntVector multicSects = new IntVector();
		// Only multicenter sgroups with at least one atom are listed, each only once.
		for (int i = 0; i < mainMol.getSgroupCount(); ++i) {
			Sgroup sgroup = mainMol.getSgroup(i);
			if (sgroup instanceof MulticenterSgroup) {
				int atnum = sgroup.getAtomCount();
				for (int j = 0; j < atnum; ++j)
					if (!multicSects.contains(i))
						multicSects.add(i);
			}
		}
		int sgroupCnt = multicSects.size();
		int[] zidx = new int[sgroupCnt];
		int[] cardinality = new int[sgroupCnt + 1];
		int[] afMatoms = new int[sgroupCnt];
		int[] connectedPaths = new int[sgroupCnt];
		int maxzidx = 0;

		// Move each multicenter fragment onto the center of its sgroup and
		// group the sgroups whose central atoms coincide

		for (int i = 0; i < sgroupCnt; ++i) {
			MulticenterSgroup sgroup = (MulticenterSgroup) mainMol.getSgroup(multicSects.get(i));
			double[] center = sgroupCenter(sgroup);
			MolAtom m_atom = sgroup.getCentralAtom();
			int index = -1;
			index = mainMol.indexOf(m_atom);

			// Find sgroups attached to the same atom
			afMatoms[i] = index;
			int afIndex = graphOfAtom[index];

			connectedPaths[i] = afIndex;
			MoleculeGraph mcs_cp = graphlist[afIndex];

			// Move each multicenter substructure to the corresponding sgroup center
			scaleMulticenterBonds(mcs_cp, 0.5);

			tr.setIdentity();
			tr.setTranslation(center[0] - m_atom.getX(), center[1] - m_atom.getY(), 0);
			mcs_cp.transform(tr);

			for (int j = 0; j < i; ++j) {
				// An sgroup whose central atom lies within 0.154 of an earlier one joins that
				// one's group, and the count goes to the earlier member it matched.
				double dist = dist2(m_atom, mainMol.getAtom(afMatoms[j]));
				if (dist < 0.154) {
					zidx[i] = zidx[j];
					++cardinality[j];
					break;
				}
			}
			// Group ids start at 1, so 0 in zidx means the sgroup has not joined an earlier one.
			if (zidx[i] == 0) {
				zidx[i] = ++maxzidx;
				++cardinality[i];
			}

			// Turns the fragment so the bond to ligand 0 points along the sgroup angle. This needs
			// at least one bond.
			if (m_atom.getBondCount() > 0) {
				double angle = sgroupRotationAngle(sgroup, center);
				DPoint3 pfulcrum = m_atom.getLocation();
				MolAtom otherAtom = m_atom.getLigand(0);
				double oldAngle = pfulcrum.angle2D(otherAtom.getX(), otherAtom.getY());
				tr.setIdentity();
				tr.setRotation(0, 0, 1, angle - oldAngle);
				tr.setRotationCenter(pfulcrum);
				mcs_cp.transform(tr);
			}
			// Graph indices are atom indices of mol, so this marks the whole fragment as placed.
			mol.getAtom(afIndex).setZ(FIXED_Z);
		}

		//
		// If we have more than 1 multicenters on a single atom, they will be
		// overlapping
		//

		for (int i = 0; i < sgroupCnt; ++i) {
			if (cardinality[i] > 1) {
				int winPos = 0;
				double rot = 0;
				// Worked angles: with an odd count the members get 0, +π/4, −π/4, +π/2 and so on.
				// With an even count they get +π/8, −π/8, +3π/8, −3π/8 and so on.
				if (cardinality[i] % 2 == 1) {
					// The central one on the bisection
					winPos = 1;
				} else {
					// Slightly rotate the central ones
					rot = Math.PI / 8;
				}
				// Starting at i includes sgroup i itself in its own group.
				for (int j = i; j < sgroupCnt; ++j) {
					if (zidx[i] == zidx[j]) {
						MolAtom currMatomMol = mainMol.getAtom(afMatoms[j]);
						if (currMatomMol.getBondCount() <= 0) {
							continue;
						}
						int moveTo = 0;
						MolAtom moveMatomMol = null;

						DPoint3 rotationFulcrum = currMatomMol.getLocation();
						moveMatomMol = currMatomMol.getLigand(moveTo);

						MoleculeGraph refFragment = graphlist[connectedPaths[j]];

						// Move toward the neighbour a bit
						tr.setIdentity();
						// Shifts the fragment a quarter of the way toward the first ligand of its
						// central atom.
						tr.setTranslation((moveMatomMol.getX() - currMatomMol.getX()) / 4.0, (moveMatomMol.getY() - currMatomMol.getY()) / 4.0, 0);
						refFragment.transform(tr);

						// Rotate so that they should make the best fit in the
						// corner, alternating the direction
						int sign = (winPos % 2 == 0) ? 1 : -1;
						double currAngle = sign * ((winPos / 2) * Math.PI / 4) + sign * rot;
						tr.setRotation(0, 0, 1, currAngle);
						tr.setRotationCenter(rotationFulcrum);
						refFragment.transform(tr);
						++winPos;
						// Zeroing the count stops a later member of the same group from spreading
						// the group again.
						cardinality[j] = 0;
					}
				}
			}
			cardinality[i] = 0;
		}

		// Several multicenter sgroups in the same fragment: arrange the main graph
		// against it and move both back to the main graph's original place
		for (int i = 0; i < sgroupCnt; ++i) {
			// Pairing runs only for an sgroup whose graph occurs again later, so a graph holding
			// three sgroups is paired twice.
			int primIndex = connectedPaths[i];
			boolean isLigInd = false;
			for (int j = i + 1; j < sgroupCnt; ++j) {
				if (connectedPaths[j] == primIndex) {
					isLigInd = true;
					break;
				}
			}
			if (isLigInd) {
				MoleculeGraph mf = graphlist[primIndex];
				MoleculeGraph mm = graphlist[main];
				// The first one or two atoms of the main graph are remembered so that, after
				// pairing, both graphs can be moved and turned back to the main graph's former
				// place.
				MolAtom shared = mm.getAtom(0);

				MolAtom shared2 = null;
				if (mm.getAtomCount() > 1) {
					shared2 = mm.getAtom(1);
				}

				DPoint3 loc = shared.getLocation();

				DPoint3 loc2 = null;
				if (shared2 != null) {
					loc2 = shared2.getLocation();
				}

				arrangeMulticenterPair(main, primIndex, graphlist, mainMol, graphOfAtom);
				tr.setIdentity();
				tr.setTranslation(shared.getX() - loc.x, shared.getY() - loc.y, 0);
				mm.transform(tr);
				mf.transform(tr);
				if (shared2 != null) {
					// The turn is the change in direction from the first to the second atom,
					// undone about the remembered first position.
					tr.setRotation(0, 0, 1, loc.angle2D(loc2.x, loc2.y) - loc.angle2D(shared2.getX(), shared2.getY()));
					tr.setRotationCenter(loc);
					mm.transform(tr);
					mf.transform(tr);
				}
			}
		}
	}

	/**
	 * calculate rotation angle.
	 * 
	 * @param sgroup
	 *            sgroup
	 * @param center
	 *            the coordinate of center of group
	 * @return the rotation angle
	 */
	static double sgroupRotationAngle(MulticenterSgroup sgroup, double[] center) {
		int sgroupAtomCnt = sgroup.getAtomCount();
		if (sgroupAtomCnt < 3) {
			// If 1 or 2 atoms in group then draw at touching state (angle ==
			// 0).
			// Neighbor ligands give the rotation only if they do not coincide
			// with the inner bond center
			double[] neigh = new double[2];
			int ligcnt = 0;
			for (int i = 0; i < sgroup.getAtomCount(); ++i) {
				MolAtom mgatom = sgroup.getAtom(i);
				for (int j = 0; j < mgatom.getBondCount(); ++j) {
					MolAtom ligand = mgatom.getLigand(j);
					if (sgroup.hasAtom(ligand)) {
						continue;
					}
					neigh[0] += ligand.getX();
					neigh[1] += ligand.getY();
					++ligcnt;
				}
			}
			neigh[0] /= ligcnt;
			neigh[1] /= ligcnt;
			// The bound is on the squared distance: 0.077 is about 0.277 squared. Closer than
			// that, the angle is taken as 0.
			if (distanceSquared(center, neigh) < 0.077) {
				return 0;
			}
			return new DPoint3(neigh[0], neigh[1], 0).angle2D(center[0], center[1]);
		}
		double[] kolbing = new double[2];
		int centcnt = 0;
		for (int i = 0; i < sgroupAtomCnt; ++i) {
			MolAtom cent = sgroup.getAtom(i);
			int inCnt = 0;
			// Counting stops at two, since an atom only needs two neighbours inside the group to
			// count toward the average.
			for (int j = 0; j < cent.getBondCount() && inCnt < 2; ++j) {
				if (sgroup.hasAtom(cent.getLigand(j))) {
					++inCnt;
				}
			}
			if (inCnt > 1) {
				++centcnt;
				kolbing[0] += cent.getX();
				kolbing[1] += cent.getY();
			}
		}
		kolbing[0] /= centcnt;
		kolbing[1] /= centcnt;
		if (distanceSquared(center, kolbing) < 0.077) {
			return 0;
		}
		return new DPoint3(center[0], center[1], 0).angle2D(kolbing[0], kolbing[1]);
	}

	/**
	 * Average slope of the lines from the first atom to the other atoms.
	 * 
	 * @param al
	 *            the atoms
	 * @return the average slope
	 */
	static double averageSlope(MolAtom[] al) {
		double retval = 0;
		int cnt = al.length;

		double x = al[0].getX(), y = al[0].getY();
		for (int i = 1; i < cnt; ++i) {
			// Each slope is taken from the first atom. A vertical line gives an infinite slope.
			retval += (al[i].getY() - y) / (al[i].getX() - x);
		}
		return retval / (cnt - 1);
	}

	/**
	 * calculate all distance.
	 * 
	 * @param multicSgroupIdx
	 *            {@link IntVector}.
	 * @param mainMol
	 *            original {@link Molecule}.
	 * @param inPlatomIdx
	 *            {@link IntVector}
	 * @param origMol2
	 *            original 2{@link MoleculeGraph}.
	 * @return distance
	 */

	static double sumSquaredDistances(IntVector multicSgroupIdx, Molecule mainMol, IntVector inPlatomIdx, MoleculeGraph origMol2) {
		double resid = 0;

		for (int mg = 0; mg < multicSgroupIdx.size(); ++mg) {
			// For each pair, this sums the squared distances from the reference atom to every
			// sgroup atom. With the atom at (0,0) and group atoms at (1,0) and (0,2), the sum is 1
			// + 4 = 5.
			MolAtom refAtom = origMol2.getAtom(inPlatomIdx.get(mg));

			double refAtomX = refAtom.getX(), refAtomY = refAtom.getY();
			MulticenterSgroup mcg = (MulticenterSgroup) mainMol.getSgroup(multicSgroupIdx.get(mg));
			for (int i = 0; i < mcg.getAtomCount(); ++i) {
				MolAtom atom = mcg.getAtom(i);
				double dx = refAtomX - atom.getX(), dy = refAtomY - atom.getY();
				resid += dx * dx + dy * dy;
			}
		}
		return resid;
	}

	/**
	 * Finds the multicenter sgroup containing the given atom.
	 * 
	 * @param multicenterAtom
	 *            as {@link MolAtom}
	 * @param multicPos
	 *            the graph index the sgroup's first atom has to belong to
	 * @param mainMol
	 *            original {@link Molecule}
	 * @param graphOfAtom
	 *            the graph index of each atom
	 * @return the sgroup index, or -1 if its first atom is in another graph
	 */
	static int findMulticenterIndex(MolAtom multicenterAtom, int multicPos, Molecule mainMol, int[] graphOfAtom) {
		MulticenterSgroup sgroup = mainMol.findContainingMulticenterSgroup(multicenterAtom);
		// The graph holding the sgroup's first atom decides which graph the sgroup belongs to.
		return graphOfAtom[mainMol.indexOf(sgroup.getAtom(0))] == multicPos ? mainMol.indexOf(sgroup) : -1;
	}

	/**
	 * scale bond {@link MolBond}.
	 * 
	 * @param mol
	 *            original {@link MoleculeGraph}.
	 * @param scale
	 *            graph.
	 */
	static void scaleMulticenterBonds(MoleculeGraph mol, double scale) {
		// The center is taken before any atom moves, so the graph can be re-centred onto it
		// afterwards.
		DPoint3 orig = mol.calcCenter();
		CTransform3D t = new CTransform3D();

		for (int i = mol.getBondCount() - 1; i >= 0; --i) {
			MolBond b = mol.getBond(i);
			MolAtom a1 = b.getAtom1();
			MolAtom a2 = b.getAtom2();
			// 137 is the atomic number of the multicenter atom
			if (a1.getAtno() == 137) {
				// The atom is pushed along the bond, away from a2. An atom with several such bonds
				// is moved once per bond, each time from its updated place.
				t.setTranslation(scale * (a1.getX() - a2.getX()), scale * (a1.getY() - a2.getY()), 0);
				a1.transform(t, false);
			} else if (a2.getAtno() == 137) {
				t.setTranslation(scale * (a2.getX() - a1.getX()), scale * (a2.getY() - a1.getY()), 0);
				a2.transform(t, false);
			}
		}
		DPoint3 nw = mol.calcCenter();
		t.setTranslation(orig.x - nw.x, orig.y - nw.y, 0);
		mol.transform(t);
	}

	/**
	 * centrizes atoms {@link MolAtom} of group.
	 * 
	 * @param set
	 *            {@link BitSet}.
	 * @param mol
	 *            original {@link MoleculeGraph}.
	 * @return the center of group
	 */
	static double[] centroidOfSet(BitSet set, MoleculeGraph mol) {
		double[] retval = { 0, 0 };

		// BitSet.length is one past the highest set bit. An empty set leaves width 0, and the
		// division yields NaN.
		int len = set.length();
		int width = 0;

		for (int i = 0, cnt = len; i < cnt; ++i) {
			if (set.get(i)) {
				MolAtom a = mol.getAtom(i);
				retval[0] += a.getX();
				retval[1] += a.getY();
				++width;
			}
		}
		retval[0] /= width;
		retval[1] /= width;
		return retval;
	}

	/**
	 * the center of Sgroup.
	 * 
	 * @param sgroup
	 *            Sgroup.
	 * @return the array of coordinates of Sgroup center
	 */
	static double[] sgroupCenter(Sgroup sgroup) {
		double[] retval = new double[2];

		int cnt = sgroup.getAtomCount();
		for (int i = 0; i < cnt; ++i) {
			MolAtom a = sgroup.getAtom(i);
			retval[0] += a.getX();
			retval[1] += a.getY();
		}
		retval[0] /= cnt;
		retval[1] /= cnt;
		return retval;
	}

	/**
	 * centrizes array atoms.
	 * 
	 * @param xy
	 *            array
	 * @return the coordinate of center of array
	 */
	static double[] centroidOfPairs(double[] xy) {
		double[] retval = { 0, 0 };
		// Pairs are stored as x, y. Walking backwards reads y, then x, so the length must be even.
		// {1,2,3,4} gives (2,3).
		for (int i = xy.length - 1; i >= 0; --i) {
			retval[1] += xy[i];
			--i;
			retval[0] += xy[i];
		}
		retval[0] /= (xy.length / 2);
		retval[1] /= (xy.length / 2);
		return retval;
	}

	/**
	 * centrizes {@link Sgroup}.
	 * 
	 * @param xy
	 *            verticle coordinates.
	 * @param oatoms
	 *            atoms of sgroup.
	 * @param markedAtoms
	 *            {@link BitSet}.
	 * @return the centreccordinates of Sgroup
	 */
	static double[] centroidOfMarked(double[] xy, int[] oatoms, BitSet markedAtoms) {
		double[] retval = { 0, 0 };
		for (int i = oatoms.length - 1; i >= 0; --i) {
			if (!markedAtoms.get(oatoms[i])) {
				continue;
			}
			retval[1] += xy[i * 2];
			retval[0] += xy[i * 2 + 1];
		}
		retval[0] /= (xy.length / 2);
		retval[1] /= (xy.length / 2);
		return retval;
	}

	/**
	 * Sets the parity for the atoms of the graph.
	 * 
	 * @param graph
	 *            the graph to process
	 * @param inputIs3D
	 *            input is 3D
	 * @return true if the modification was successful and no stereoGroup mismatch was found
	 */
	static boolean setAtomParities(MoleculeGraph graph, boolean inputIs3D) {
		// Allocate the array for parities
		int atno = graph.getAtomCount();
		Molecule m = null;
		int[] par;
		// For an expandable molecule the array is sized to the expanded atom count. Entries beyond
		// the graph's own atoms stay 0.
		if (graph instanceof Molecule && ((Molecule) graph).isExpandable(0)) {
			// Size the array for the expanded molecule
			m = (Molecule) ((Molecule) graph).clone();
			m.expandSgroups(8);
			par = new int[m.getAtomCount()];
		} else {
			par = new int[atno];
		}

		// Fill the parity array with the parity bits of the flags
		for (int i = 0; i < atno; ++i) {
			MolAtom a = graph.getAtom(i);
			// Only the lowest three flag bits are kept.
			par[i] = a.getFlags() & 7;
		}

		// Set the parities to the atoms
		return graph.setParity(par, inputIs3D);
	}

	/**
	 * Checks whether dest is a ligand of src.
	 * 
	 * @param src
	 *            the atom whose ligands are checked
	 * @param dest
	 *            the atom to look for
	 * @return true if dest is a ligand of src
	 */
	static boolean hasLigand(MolAtom src, MolAtom dest) {
		for (int i = 0, lCnt = src.getBondCount(); i < lCnt; ++i) {
			if (src.getLigand(i) == dest)
				return true;
		}
		return false;
	}

	/**
	 * if it is return the path else null.
	 * 
	 * @param mg
	 *            the original {@link MoleculeGraph} .
	 * @param newPath
	 *            as int[].
	 * @param pathLenMatrix
	 *            int[][].
	 * @param indexTable
	 *            int[][].
	 * @param atomPairs
	 *            as int[].
	 * @param inithreshold
	 *            the distance threshold.
	 * @return int[].
	 */
	static int[] findLinkingPath(MoleculeGraph mg, int[] newPath, int[][] pathLenMatrix, int[][] indexTable, int[] atomPairs, double inithreshold) {
		int[] atomPair = new int[2];
		if (coincidingAtoms(-1, mg, atomPairs, inithreshold, atomPair)) {
			// A path of n bonds holds n + 1 atoms.
			int[] path = new int[pathLenMatrix[atomPair[0]][atomPair[1]] + 1];
			buildPath(atomPair[0], atomPair[1], path, indexTable);
			return path;
		} else if (findCrossingBondPair(-1, mg, atomPairs, inithreshold, atomPair)) {
			MolBond refb = mg.getBond(atomPair[0]);
			// ends of the first bond at 0 and 1, ends of the second bond at 2 and 3
			int[] ends = new int[4];
			ends[0] = mg.indexOf(refb.getAtom1());
			ends[1] = mg.indexOf(refb.getAtom2());
			MolBond currb = mg.getBond(atomPair[1]);
			ends[2] = mg.indexOf(currb.getAtom1());
			ends[3] = mg.indexOf(currb.getAtom2());
			int end1 = -1, end2 = -1;
			int longest = -1;
			// Of the four end-to-end pairs of the two bonds, the one with the longest path is
			// used. The first pair found wins a tie.
			for (int i = 0; i < 2; ++i) {
				for (int j = 2; j < 4; ++j) {
					if (pathLenMatrix[ends[i]][ends[j]] > longest) {
						longest = pathLenMatrix[ends[i]][ends[j]];
						end1 = ends[i];
						end2 = ends[j];
					}
				}
			}
			int path[] = new int[longest + 1];
			buildPath(end1, end2, path, indexTable);
			return path;
		} else {
			return null;
		}
	}

	/**
	 * Checks the atoms listed in pairs in inList, from start to end, while the
	 * pair's first entry equals to, for coinciding atoms or crossing bonds.
	 * 
	 * @param start
	 *            the first position in inList
	 * @param end
	 *            the end position in inList
	 * @param to
	 *            the value the first entry of each pair has to match
	 * @param inList
	 *            the list of pairs
	 * @param atomPairs
	 *            as int[]
	 * @param isCloseGr
	 *            as int[]
	 * @param currMol
	 *            the graph
	 * @param threshold
	 *            the distance threshold
	 * @return true if a close atom or crossing bond was found
	 */
	static boolean hasCloseAtomInRange(int start, int end, int to, IntVector inList, int[] atomPairs, int[] isCloseGr, MoleculeGraph currMol, double threshold) {
		boolean retval = false;
		int tmpATN = -1;
		for (int mcgNum = start; mcgNum < end; ++mcgNum) {
			if (retval) {
				break;
			}
			// The scan stops at the first pair whose leading entry differs from to.
			if (to != inList.get(mcgNum)) {
				break;
			}
			// Entries come in pairs. The pre-increment moves to the partner entry, so the loop
			// advances two places per pair. The low 16 bits of the atomPairs entry are used as the
			// atom index.
			int atom = atomPairs[inList.get(++mcgNum)];
			atom &= 0xffff;
			retval |= coincidingAtoms(atom, currMol, atomPairs, threshold, null);
			if (retval)
				break;
			retval |= findCrossingBondPair(atom, currMol, atomPairs, threshold, null);
		}
		return retval;
	}

	static boolean hasCloseAtoms(BitSet atomSet, BitSet bondSet, int[] atomPairs, MoleculeGraph mol, double threshold) {
		// Atoms are checked before bonds, and the first hit returns.
		for (int i = atomSet.nextSetBit(0); i >= 0; i = atomSet.nextSetBit(i + 1)) {
			if (findCoincidingAtomForAtom(i, mol, atomPairs, threshold, null)) {
				return true;
			}
		}
		for (int i = bondSet.nextSetBit(0); i >= 0; i = bondSet.nextSetBit(i + 1)) {
			if (findCrossingBondPairFromBond(i, mol, atomPairs, threshold, null)) {
				return true;
			}
		}
		return false;
	}
}
