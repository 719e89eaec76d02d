package beldetia.calculations.clean;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.MulticenterSgroup;
import java.io.FileOutputStream;
import java.util.BitSet;

/**
 * Improving 2D layout simple and aromatic rings.
 */
public class Clean2D implements StereoConstants {

	static final int FLAG_BIT_0 = 1;
	static final int FLAG_BIT_2 = 4;
	static final int FLAG_BIT_3 = 8;
	static final int FLAG_BIT_4 = 0x10;

	/** Z coordinate that marks an atom as already placed. */
	static final double FIXED_Z = 2;

	static final double SCALE_THREE = 3;

	static final double FIVE = 5.0;

	static final double SCALE_TEN = 10.0;

	FileOutputStream outputStream = null;

	MoleculeGraph moleculeGraph;

	/*
	 * Utility methods
	 */
	
	/**
	 * If the atom is the central atom of a multicenter Sgroup,
	 * returns the first atom of that Sgroup, else the atom itself.
	 * @param simp
	 * @param m
	 * @return
	 */
	static MolAtom findMulticenterAtom(final MolAtom simp, final Molecule m) {
		// The first multicenter Sgroup whose central atom is simp wins.
		for (int j = 0; j < m.getSgroupCount(); j++) {
			final Sgroup sg = m.getSgroup(j);
			if (sg instanceof MulticenterSgroup && 
					((MulticenterSgroup) sg).getCentralAtom() == simp) {
				return sg.getAtom(0);
			}
		}
		return simp;
	}
	
	/**
	 * Chain growing back-tracking algorithm.
	 * Walks the simple paths starting at <code>refatm</code> and adds to
	 * <code>todo</code> every atom of <code>subgraph</code> that ends such a path.
	 * <code>bitmarker</code> holds the atoms of the current path.
	 */
	static void collectPaths(
		final int refatm, 
		final int[][] graph, 
		final BitSet bitmarker, 
		final IntVector todo,
		BitSet subgraph) {
		
		final int[] ligands = graph[refatm];
		
		// refatm is not set in bitmarker here. Callers set it first if paths must not lead back
		// through it.
		for (int i = 0; i < ligands.length; i++) {
			final int ligatm = ligands[i];
			if (!bitmarker.get(ligatm)) {
				bitmarker.set(ligatm);
				if (subgraph.get(ligatm)) {
					todo.add(ligatm);
				} else {
					collectPaths(ligatm, graph, bitmarker, todo, subgraph);
				}
				// Clearing on the way back lets other paths reuse the atom. The number of calls
				// grows with the number of simple paths.
				bitmarker.clear(ligatm);
			}
		}
	}
	
	/**
	 * Move depth steps up from the atom via the marked ligands. 
	 * @return index of the atom or -1 if there is no such path
	 */
	static int findAncestor(
		final int atom, 
		final int depth, 
		final boolean[] useFlag, 
		final int[][] graph) {
		
		if (depth == 0) {
			return atom;
		}
		
		final int[] ligands = graph[atom];
		
		// Only the first flagged ligand is followed, with no backtracking. A flagged atom from the
		// step before can be taken again, and -1 can come back even when another branch would
		// reach the depth. Depth 0 returns the atom whether it is flagged or not.
		for (int i = 0; i < ligands.length; i++) {
			final int next = ligands[i];
			if (useFlag[next]) {
				return findAncestor(next, depth - 1, useFlag, graph);
			}
		}
		
		return -1;
	}

	/**
	 * @param group
	 * @return the connection table of the Sgroup graph
	 */
	static int[][] getSgroupCtab(final Sgroup group) {
		return group.getSgroupGraph().getCtab();
	}
	
	/**
	 * Places the neighbors of terminal hydrogens that are not placed yet,
	 * then bends bonds to move apart terminal hydrogens lying too close
	 * to other atoms.
	 */
	static void fixTerminalHydrogens(
		final MoleculeGraph molecule, 
		final int[][] graph, 
		final BondTable table, 
		final double[][] gdist, 
		final int[][] spm, 
		final boolean[] useFlag, 
		final int[][] occupation, 
		final BitSet[] sgroups, 
		final PartialOptimization structureCleaner) {
		
		final int atypes = molecule.getAtomCount();

		int[][] mgraph = null;
		int[][] spath = null;

		/*
		 * 1. positional optimization of terminal atoms
		 */
		
		for (int i = atypes - 1; i >= 0; i--) {
			
			final MolAtom simp1 = molecule.getAtom(i);
			
			/* singular atom */
			if (simp1.getBondCount() != 1) {
				continue;
			}
			
			/* only hydrogens */
			if (simp1.getAtno() != 1) {
				continue;
			}
			
			/* already placed */
			if (simp1.getZ() == FIXED_Z) {
				continue;
			}
			
			// A hydrogen with a single bond has its only neighbour at graph[i][0].
			final int focus = graph[i][0];

			fixHydrogenAtom(
				focus, graph, table, molecule, gdist, spm, occupation, sgroups, useFlag);
		}

		/*
		 * 2. fixing for terminal atoms
		 */
		for (int i = atypes - 1; i >= 0; i--) {

			final MolAtom simp1 = molecule.getAtom(i);
			
			/* singular atom */
			if (simp1.getBondCount() != 1) {
				continue;
			}
			
			/* only hydrogens */
			if (simp1.getAtno() != 1) {
				continue;
			}

			// Every other atom, hydrogen or not, is compared. Unlike step 1, hydrogens already
			// carrying FIXED_Z are checked too, and a close pair can be visited from both sides.
			for (int j = atypes - 1; j >= 0; j--) {

				if (i == j) {
					continue;
				}
				
				final MolAtom simp2 = molecule.getAtom(j);
				
				/* only atoms lying too close to the hydrogen */
				final double sqrdist = dist2(simp1, simp2);
				// dist2 measures only X and Y, so the Z mark does not affect the test.
				if (sqrdist >= 0.2635111111111111) {
					continue;
				}

				/* shortest path data computed on first use */
				if (mgraph == null) {
					spath = new int[atypes][atypes];
					mgraph = new int[atypes][atypes];
					computeShortestPaths(table, mgraph, spath);
				}

				// fixRingTorsion reads sp[2], so mgraph[i][j] must be at least 2 here.
				int len = mgraph[i][j] + 1;
				int[] sp = new int[len];

				buildPath(j, i, sp, spath);

				fixRingTorsion(i, j, graph, table, gdist, molecule, sp);
			}
		}
	}

	/**
	 * Places the neighbors of the given atom around it.
	 * @param focus
	 * @param graph
	 * @param table
	 * @param molecule
	 * @param gdist
	 * @param spm
	 * @param occupation
	 * @param sgroups
	 * @param useFlag
	 */
	static void fixHydrogenAtom(
		final int focus, 
		final int[][] graph, 
		final BondTable table, 
		final MoleculeGraph molecule, 
		final double[][] gdist, 
		final int[][] spm, 
		final int[][] occupation, 
		final BitSet[] sgroups, 
		final boolean[] useFlag) {
		
		placeNeighbors(
			focus, graph, table, molecule, gdist, spm, occupation, sgroups, null, true, useFlag);
		
		final int[] geigh = graph[focus];

		int base = findLastPseudoAtom(focus, geigh, molecule);
		
		if (base == -1) {
			/* no base atom found: the first neighbor is placed one bond length along X */
			final MolAtom orig = molecule.getAtom(focus);
			// In the fallback the first ligand becomes the base, one desired bond length along +X
			// from focus, marked with FIXED_Z.
			base = geigh[0];
			final MolAtom fix = molecule.getAtom(base);

			/* length of a bond */
			final double urange = molecule.getDesiredLength(
					molecule.getBond(table.getBondIndex(focus, base)));
			fix.setXYZ(orig.getX() + urange, orig.getY(), FIXED_Z);
		}

		final int bind = table.getBondIndex(focus, base);

		for (int k = geigh.length - 1; k >= 0; k--) {
			final int ligatm = geigh[k];
			final MolAtom rotator = molecule.getAtom(ligatm);
			
			if (ligatm == base) {
				continue;
			}
					
			// Ligands already carrying FIXED_Z keep their position.
			if (rotator.getZ() == FIXED_Z) {
				continue;
			}
					
			final int index = table.getBondIndex(focus, ligatm);
					
			final MolBond obond = molecule.getBond(index);
			// gdist is indexed by bond indices. This is the angle of the ligand's bond measured
			// from the base bond.
			final double rang = gdist[bind][index];

			placeAtomByAngle(
				molecule, molecule.getAtom(base), molecule.getAtom(focus), 
				molecule.getAtom(ligatm), obond, rang, true, 0);
		}
	}

	/**
	 * Bends the bonds at the ends of the path between two atoms lying too
	 * close to each other, to move them apart.
	 * @param from
	 * @param to
	 * @param graph
	 * @param table
	 * @param gdist
	 * @param molecule
	 * @param spath
	 */
	static void fixRingTorsion(
		final int from, 
		final int to, 
		final int[][] graph, 
		final BondTable table, 
		final double[][] gdist, 
		final MoleculeGraph molecule, 
		final int[] spath) {
		
		// π/9 is 20 degrees. Every bend in this method changes a stored bond angle by this step.
		final double MBENDZZ = (Math.PI / 9);
		
		final MolAtom refatm1 = molecule.getAtom(from);

		final int spathlen = spath.length;

		// Setting Z to 0 removes the FIXED_Z mark from the atom that is about to move.
		refatm1.setZ(0D);

		// spath[1] must be bonded to from and, when to is a hydrogen, spath[spathlen - 2] must be
		// bonded to to. spath[2] is read, so the path needs at least three atoms.
		final int focus = spath[1];
		final int head = spath[2];
			
		final int[] geight = graph[focus];
			
		final int ubind = table.getBondIndex(head, focus);
		final int curi = table.getBondIndex(focus, from);
		double curang = gdist[ubind][curi];

		// Growing the magnitude keeps the sign. For example, 2.09 becomes about 2.44, and -2.09
		// becomes about -2.44.
		if (curang < 0) {
			curang -= MBENDZZ;
		} else {
			curang += MBENDZZ;
		}

		placeAtomByAngle(
			molecule, molecule.getAtom(head), molecule.getAtom(focus), 
			molecule.getAtom(from), molecule.getBond(curi), curang, true, 0);

		// The stored angle is set to the one actually placed before propagateAngles reads it, so
		// gdist and the coordinates agree.
		gdist[ubind][curi] = curang;
		propagateAngles(head, focus, table, geight, gdist);
		
		final MolAtom refatm2 = molecule.getAtom(to);
		
		/*
		 * If the other atom is a hydrogen, its bond is bent too,
		 * in the direction that moves it farther away.
		 */
		if (refatm2.getAtno() == 1) {

			refatm2.setZ(0D);
	
			final int focus1 = spath[spathlen - 2];
			final int head1 = spath[spathlen - 3];
			
			final int[] geight1 = graph[focus1];
				
			final int prizma = table.getBondIndex(head1, focus1);
			final int pribind = table.getBondIndex(focus1, to);
			final double prang = gdist[prizma][pribind];

			// Both +20° and -20° are tried. The first placement only measures the distance. The
			// second is kept unless the first gave the larger distance, in which case the first is
			// placed again. On equal distances the -20° placement stays.
			placeAtomByAngle(
				molecule, molecule.getAtom(head1), molecule.getAtom(focus1), 
				molecule.getAtom(to), molecule.getBond(pribind), prang + MBENDZZ, true, 0);
			
			double curapos = dist2(refatm1, refatm2);

			placeAtomByAngle(
				molecule, molecule.getAtom(head1), molecule.getAtom(focus1), 
				molecule.getAtom(to), molecule.getBond(pribind), prang - MBENDZZ, true, 0);
			
			gdist[prizma][pribind] = prang - MBENDZZ;
				
			/* backwards rotation */
			double posGain = dist2(refatm1, refatm2);

			if (curapos > posGain) {
				placeAtomByAngle(
					molecule, molecule.getAtom(head1), molecule.getAtom(focus1), 
					molecule.getAtom(to), molecule.getBond(pribind), prang + MBENDZZ, true, 0);
				gdist[prizma][pribind] = prang + MBENDZZ;
			}

			propagateAngles(head1, focus1, table, geight1, gdist);
		}
		
		final double ds = dist2(refatm1, refatm2);

		// This uses the same squared-distance threshold as fixTerminalHydrogens. The second bend
		// adds +MBENDZZ to the angle already stored for the first bond, whatever its sign, so it
		// stacks on the bend above.
		if (ds < 0.2635111111111111) {
			// Atoms are still too close: bend the first bond once more

			refatm1.setZ(0D);

			final int lower = spath[1];
			final int upper = spath[2];
			
			final int[] geight1 = graph[lower];
				
			final int prizma = table.getBondIndex(upper, lower);
			final int pribind = table.getBondIndex(lower, from);
			final double prang = gdist[prizma][pribind];
			
			placeAtomByAngle(
				molecule, molecule.getAtom(upper), molecule.getAtom(lower), 
				molecule.getAtom(from), molecule.getBond(pribind), prang + MBENDZZ, true, 0);
				
			gdist[prizma][pribind] = prang + MBENDZZ;
				
			propagateAngles(upper, lower, table, geight1, gdist);
		}
	}

	/**
	 * @param p1
	 * @param p2
	 * @return squared distance of the atoms in the XY plane
	 */
	public static double dist2(final MolAtom p1, final MolAtom p2) {
		// Z is left out because it serves as the placed mark.
		final double dx = (p1.getX() - p2.getX());
		final double dy = (p1.getY() - p2.getY());
			
		return dx * dx + dy * dy;
	}

	/**
	 * @param p1
	 * @param p2
	 * @return squared distance of the 2D points
	 */
	static double distanceSquared(final double[] p1, final double[] p2) {
		final double dx = (p1[0] - p2[0]);
		final double dy = (p1[1] - p2[1]);
		
		return dx * dx + dy * dy;
	}
	
	/**
	 * Finds the index of an atom with Z = FIXED_Z.
	 * @param molecule
	 * @return atom index or -1
	 */
	static int findMarkedAtom(final MoleculeGraph molecule) {
		
		for (int i = 0, is = molecule.getAtomCount(); i < is; i++) {
			// Marks are tested with exact ==, so any other Z value, such as the 0 set before
			// moving an atom, counts as unmarked.
			if (molecule.getAtom(i).getZ() == FIXED_Z) {
				return i;
			}
		}
		
		return -1;
	}

	/**
	 * Computes an integer set representation of the atoms in the molecule
	 * having Z = FIXED_Z.
	 * @param molecule the molecule to be processed.
	 * @return the bitset representation of the index set.
	 */
	static BitSet markedAtomSet(final MoleculeGraph molecule) {
		
		final int cts = molecule.getAtomCount();
		final BitSet result = new BitSet(cts);
		
		for (int i = 0; i < cts; i ++) {
			if (molecule.getAtom(i).getZ() == FIXED_Z) {
				result.set(i);
			}
		}
		
		return result;
	}
	
	/**
	 * Finds atoms whose atomMap is 2, marks them with Z = FIXED_Z,
	 * clears their atomMap and copies their indices into an integer array.
	 * 
	 * @param molecule graph to copy
	 * @return an integer array, or null if there is no such atom
	 */
	static int[] extractMarkedAtoms(final MoleculeGraph molecule) {

		/* set t to marked atoms and remove marks */
		int l = 0;
		
		final int atypes = molecule.getAtomCount();
		final int[] b = new int[atypes];

		for (int i = 0; i < atypes; i++) {
			final MolAtom ciap = molecule.getAtom(i);
			
			// Atom map 2 is consumed: the atom gets FIXED_Z and its map is reset to 0, so a second
			// call returns null. Indices come out in ascending order.
			if (ciap.getAtomMap() == 2) {
				ciap.setZ(FIXED_Z);
				ciap.setAtomMap(0);
				b[l] = i;
				l++;
			}
			
		}

		if (l < 1) {
			return null;
		}

		final int[] t = new int[l];
		System.arraycopy(b, 0, t, 0, l);
		
		return t;
	}
	
	/**
	 * @param atom
	 * @return number of ligands with Z = FIXED_Z
	 */
	static int countMarkedLigands(final MolAtom atom) {
		
		int numbef = 0;
		
		for (int m = atom.getBondCount() - 1; m >= 0; m--) {
		
			final MolAtom hatom = atom.getLigand(m);
			
			if (hatom.getZ() == FIXED_Z) {
				numbef++;
			}
		}

		return numbef;
	}

	/**
	 * Number of connected graph components to which the array of atoms belongs.
	 * 
	 * @param molecule
	 * @param atoms	array of atom indices
	 * @return 		-1 if atoms == null or no component ids are found;
	 * 				otherwise the number of distinct components
	 */
	static int countComponents(		
		final MoleculeGraph molecule,
		final int[] atoms) {
		
		if (atoms == null) {
			return -1;
		}
		
		final int[] comps = molecule.findComponentIds(atoms);

		if (comps.length == 0) {
			return -1;
		}
						
		// Atoms in the same component count once, so duplicates in atoms do not raise the count.
		final BitSet compset = new BitSet();
		for (int k = 0; k < comps.length; k++) {
			compset.set(comps[k]);
		}
						
		return compset.cardinality();
	}
	
	/**
	 * @param spattch an atom index set, or null
	 * @param hmol the molecule
	 * @return whether any multicenter Sgroup of the molecule contains an atom
	 * of <code>spattch</code> (or any multicenter Sgroup exists if it is null)
	 */
	static boolean hasMulticenterSgroup(final BitSet spattch, final Molecule hmol) {
		
		for (int k = 0; k < hmol.getSgroupCount(); k++) {
							
			final Sgroup sgroup = hmol.getSgroup(k);
								
			if (!(sgroup instanceof MulticenterSgroup)) {
				continue;
			}
			
			if (spattch == null) { 
				/*
				 * If no index set is defined, 
				 * then any multicenter Sgroup will count.
				 */
				return true;
			}
								
			for (int m = 0, ms = sgroup.getAtomCount(); m < ms; m++) {
				if (spattch.get(hmol.indexOf(sgroup.getAtom(m)))) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Marks the neighbors of all marked atoms in the molecule with Z = 1.
	 * @param molecule
	 * @param marked
	 * @param graph
	 */
	static void markNeighbors(
		final MoleculeGraph molecule, final BitSet marked, final int[][] graph) {

		for (int i = graph.length - 1; i >= 0 ; i--) {
			
			// A marked atom bonded to another marked atom also gets Z = 1 and loses FIXED_Z. The
			// BitSet itself is not changed, so the visiting order does not matter.
			if (marked.get(i)) {
				
				final int[] ligands = graph[i];
								
				for (int k = ligands.length - 1; k >= 0; k--) {
					molecule.getAtom(ligands[k]).setZ(1D);
				}
			}
		}
	}
	
	/**
	 * Whether atom has aromatic bond or not.
	 * @param a
	 * @return
	 */
	static boolean hasAromaticBond(final MolAtom a) {
		
		for (int k = a.getBondCount() - 1; k >= 0; k--) {
			if (a.getBond(k).getType() == MolBond.AROMATIC) { 
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns true for all elements except B, C, N, O, Si, P and S.
	 * 
	 * @param ca
	 * @return
	 */
	static boolean isCommonElement(final MolAtom ca) {
			
		final int atno = ca.getAtno();

		// This returns true for atno 0 to 4, 9 to 13 and 17 upward, and false for 5 to 8 and 14 to
		// 16.
		return (atno < 5 /* below Boron */
				|| 
				(atno > 8 /* Oxygen*/
				&& atno < 14 /* Silicon*/
				) 
				|| 
				atno > 16 /* Sulphur*/
				);
	}
	
	/**
	 * Whether any of the atoms has aromatic atom features.
	 * @param a atom indices
	 * @param b atomic features
	 * @return
	 */
	static boolean hasAromaticAtom(final int[] a, final int[] b) {
		
		for (int k = a.length - 1; k >= 0; k--) {
			if ((b[a[k]] & 0x3f) == 4) {
				return true;
			}
		}
		
		return false;
	}
			
	/**
	 * Collects marked atoms having unmarked ligands and those ligands,
	 * until the accumulated path step count reaches <code>margo</code>.
	 * @param xara
	 * @param margo
	 * @param klogg
	 * @param o
	 * @param atomicFeatures
	 * @param indexes
	 * @param ignoreAroCs
	 */
	static void collectCandidates(
		final IntVector xara, 
		final int margo, 
		final MoleculeGraph klogg, 
		final int[][] o, 
		final int[] atomicFeatures,
		final int[] indexes,
		final boolean ignoreAroCs) {
					
		int[] m, geig;
		int ct;
							
		int l = 0;
		// acr starts at 1 and is updated after each pathSteps call. The method returns as soon as
		// acr reaches margo, and the atom that pushed it there is not added.
		int acr = 1;
							
		for (int atm = o.length - 1; atm >= 0; atm--) {
			
			/* counting aligned atoms */
			if (klogg.getAtom(atm).getZ() != FIXED_Z) {
				continue;
			}
			
			boolean done = false;

			geig = o[atm]; // ligands of atm
			
			for (int k = geig.length - 1; k >= 0; k--) {
				
				final int ligatm = geig[k];
				final int aft = atomicFeatures[ligatm];
				
				if (klogg.getAtom(ligatm).getZ() != FIXED_Z) {
					
					// done limits each marked atom to one entry. An unmarked ligand next to
					// several marked atoms is added once for each of them.
					if (!done) {
						
						m = o[atm];
						
						ct = pathSteps(
							atm, atomicFeatures, indexes, m, klogg, ignoreAroCs);
						acr = limitPathSteps(ct, -1, null, acr);
						
						if (acr >= margo) {
							return;
						}
						
						xara.addElement(atm);
						
						done = true;
					}
					
					if (aft != 4) {
					
						m = o[ligatm];
						
						ct = pathSteps(
							ligatm, atomicFeatures, indexes, m, klogg, ignoreAroCs);
						acr = limitPathSteps(ct, -1, null, acr);
							
						if (acr >= margo) {
							return;
						}
					
						xara.addElement(ligatm);
					}
				}
			}
		}
	}
	
	static boolean hasUnmarkedAtom(
		final MoleculeGraph molecule, final int[] atoms) {
		
		for (int i = atoms.length - 1; i >= 0; i--) {
			
			if (molecule.getAtom(atoms[i]).getZ() != FIXED_Z) {
				return true;
			}
		}
		
		return false;
	}
	
	static boolean hasMatchingNeighbor(
		final int focus, 
		final int marchnumb, 
		final int[] geig, 
		final int[] mty, 
		final int[] sthpm, 
		final MoleculeGraph hmol) {
		
		for (int r = geig.length - 1; r >= 0; r--) {
						
			final int sga = geig[r];
			final int sazonosit = sthpm[sga];
			final int chope = sazonosit & 0xffff;
			final MolAtom jat = hmol.getAtom(sga);
						
			if (((mty[sga] & FLAG_BIT_0) != 0) && 
				(marchnumb == chope) && 
				jat.getZ() != FIXED_Z) {

				return true;
			}
		}

		return false;
	}
	
	/**
	 * Marks atoms labeled <code>stlabel</code> with Z = FIXED_Z
	 * and clears their 0x800 flag.
	 * @param stlabel
	 * @param sthpm				atom labels
	 * @param mty 				atomic flags
	 * @param hmol
	 */
	static void markAtomsWithLabel(
		final int stlabel, 
		final int[] sthpm, 
		final int[] mty, 
		final MoleculeGraph hmol) {
		
		final int fb = sthpm.length;

		for (int re = 0; re < fb; re++) {
			if ((sthpm[re] & 0xffff) == stlabel) {
				
				hmol.getAtom(re).setZ(FIXED_Z);
				
				mty[re] &= ~0x800;
			}
		}
	}
	
	/**
	 * Sets the Z coordinate of all atoms labeled EXACTLY 'stlabel' to <code>newz</code>,
	 * and clears their 0x800 flag.
	 * If <code>marked</code> != null then the indexes
	 * of changed atoms are added.
	 * @param newz new Z coordinate
	 * @param stlabel label of atoms to be set
	 * @param sthpm atom labels
	 * @param mty 	atomic flags
	 * @param hmol
	 * @param marked set of changed atoms
	 */
	static void setZForLabel(
		final double newz,
		final int stlabel, 
		final int[] sthpm, 
		final int[] mty, 
		final MoleculeGraph hmol,
		final BitSet marked) {

		final int fb = sthpm.length;
		
		for (int re = 0; re < fb; re++) {
			
			// Only the low 16 bits hold the label.
			if ((sthpm[re] & 0xffff) != stlabel) {
				continue;
			}
				
			final MolAtom ca = hmol.getAtom(re);
			
			// The 0x800 flag is cleared even when Z already equals newz. marked only receives
			// atoms whose Z actually changed.
			mty[re] &= ~0x800; 
			
			if (ca.getZ() == newz) {
				continue;
			}

			ca.setZ(newz);
			
			if (marked != null) {
				marked.set(re);
			}
		}
	}
	
	/**
	 * Sets the Z coordinate of the atoms in <code>newset</code>.
	 * @param newz
	 * @param newset
	 * @param hmol
	 */
	static void setZForSet(
		final double newz, 
		final BitSet newset, 
		final MoleculeGraph hmol) {
		
		for (int u = newset.nextSetBit(0); u >= 0; u = newset.nextSetBit(u + 1)) {
			hmol.getAtom(u).setZ(newz);
		}
	}

	/**
	 * Counts elements in <code>sthpm</code> matching <code>stlabel</code>.
	 * @param stlabel
	 * @param sthpm
	 * @return
	 */
	static int countLabel(final int stlabel, final int[] sthpm) {

		int gamma = 0;

		for (int qq : sthpm) {
			if ((qq & 0xffff) == stlabel) {
				gamma++;
			}
		}
		
		return gamma;
	}

	/**
	 * All Z coordinates will be set to <code>k</code>.
	 * @param xt
	 * @param k
	 */
	static void setAllZ(final MoleculeGraph xt, final double k) {
		
		final int atypes = xt.getAtomCount();
		
		for (int i = 0; i < atypes; i++) {
			final MolAtom a = xt.getAtom(i);
			a.setZ(k);
		}
	}

	/**
	 * Changes the z coordinate of the atoms in <code>ats</code> 
	 * to <code>newpm</code>
	 * @param ats
	 * @param mol
	 * @param newpm
	 */
	static void setZForGroups(int[][] ats, final MoleculeGraph mol, final double newpm) {
		
		for (int k = ats.length - 1; k >= 0; k --) {
			
			final int[] new1 = ats[k];
			
			setZForAtoms(new1, mol, newpm);
		}
	}
	
	/**
	 * @param ats array of the atoms
	 * @param mol
	 * @param newpm value to be set
	 */
	static void setZForAtoms(int[] ats, final MoleculeGraph mol, final double newpm) {
		
		for (int k = ats.length - 1; k >= 0; k --) {
			
			final int catt = ats[k];
			MolAtom sa = mol.getAtom(catt);
			
			sa.setZ(newpm);
		}	
	}
	
	/**
	 * Saving atom coordinates in a vector.
	 * @param mol molecule
	 * @param vector
	 */
	static void storeCoordinates(
		final MoleculeGraph mol, 
		final double[] vector) {

		final int atypes = mol.getAtomCount();
		// The stride is vector.length divided by the atom count. For 10 atoms, 20 values store x
		// and y, and 30 add z. An empty molecule divides by zero and throws ArithmeticException.
		final int u = vector.length / atypes;
		
		for (int k = 0; k < atypes; k ++) {
			final MolAtom a = mol.getAtom(k);

			final int j = k * u;
			vector[j] = a.getX();

			if (u > 1) {
				vector[j + 1] = a.getY();
			}
			
			if (u > 2) {
				vector[j + 2] = a.getZ();
			}				
		}
	}

	/**
	 * Restores atom coordinates from a vector.
	 * @param mol molecule
	 * @param vector
	 * @return whether the restoration was successful
	 */
	static boolean restoreCoordinates(final MoleculeGraph mol, final double[] vector) {
		
		final int atypes = mol.getAtomCount();
		
		if (vector == null) {
			return false;
		}
		
		// Missing components come back as 0. Restoring from a stride-2 vector therefore clears
		// every Z, FIXED_Z marks included.
		final int u = vector.length / atypes;
	
		for (int k = 0; k < atypes; k ++) {
			
			final MolAtom a = mol.getAtom(k);
			
			final int j = k * u;
			
			a.setXYZ(
				vector[j], 
				(u > 1)? vector[j + 1] : 0,
				(u > 2)? vector[j + 2] : 0);
		}

		return true;
	}
	
	/**
	 * Number of marked atoms.
	 * @param klogg
	 * @return
	 */
	static int countMarkedAtoms(final MoleculeGraph klogg) {
			
		final int atypes = klogg.getAtomCount();
		int bce = 0;
		
		for (int i = 0; i < atypes; i++) {
			if (klogg.getAtom(i).getZ() == FIXED_Z) {
				bce++;
			}
		}
		
		return bce;
	}
	
	/**
	 * @param mc ring atoms in order
	 * @param bb
	 * @param sparse bond indices by atom pairs
	 * @return 	true if a double bond of the ring has stereo flag 64 or 128
	 * 			and gives 64 for its two ring neighbours
	 */
	static boolean hasBadDoubleBond(int[] mc, MoleculeGraph bb, int[][] sparse) {
		
		int[] ost = mc;

		for (int k = 0, ks = ost.length; k < ks; k++) {
			final int rcat = ost[k];
			// Indices wrap around, so the ring is treated as closed. The bond checked is
			// faga-furt, between rcat and polo. With three atoms, polo equals rcat.
			final int faga = ost[(k + 1) % ks];
			final int furt = ost[(k + 2) % ks];
			final int polo = ost[(k + 3) % ks];
			final int gipind = sparse[faga][furt];
			final MolBond gip = bb.getBond(gipind);

			if (gip.getType() == MolBond.DOUBLE) {
				// Only the values 64 and 128 under the mask qualify. 192 and all other values are
				// skipped.
				final int neta = gip.getFlags() & 0x1c0;

				if ((neta == 128) || 
					(neta == 64)) {
					
					final int pre = 
						gip.transformCT(bb.getAtom(rcat), bb.getAtom(polo), neta);

					if (pre == 64) {
						return true;
					}
				}
			}
		}
	
		return false;
	}

	/**
	 * Counting real ligands of <code>bb</code> using the bond types.
	 * 
	 * @param bb
	 * @return
	 */
	static int getEffectiveDegree(MolAtom bb) {
	
		int cerio = bb.getBondCount();

		if (cerio == 2) {
			int pha = 0;
	
			for (int i = 0; i < cerio; i++) {
				int luina = bb.getBond(i).getType();
			
				/* triple bond or bond type 9 */
				if ((luina == MolBond.TRIPLE) || (luina == 9)) {
					return 2;
				}

				if (luina == MolBond.DOUBLE) {
					pha++;
				}
			}
						
			// Two double bonds also count as 2.
			if (pha == cerio) {
				return 2;
			}
		}
		
		// This is reached with two bonds of other types, for example two single bonds. Atoms with
		// atno 5 to 8 or 14 to 16 outside contracted Sgroups then report 3. Every other count is
		// returned unchanged.
		if (cerio == 2 && !isContractedSgroupAtom(bb) && !isCommonElement(bb)) {
			cerio = 3;
		}
							
		return cerio;
	}
	
	/**
	 * Finds the first element ne of indext such that mty[ne] has all bits of margo set.
	 * @param margo
	 * @param mty
	 * @param indext
	 * @return  element ne of indext or -1 if not found
	 */
	static int findMaskedIndex(int margo, int[] mty, int[] indext) {
	
		for (int k = 0, ks = indext.length; k < ks; k++) {
			if ((mty[indext[k]] & margo) == margo) {
				return indext[k];
			}
		}
		
		return -1;
	}
	
	/**
	 * @param a vector
	 * @param b values
	 * @return a[i] |-> b[a[i]] for all i
	 * 
	 */
	static int[] mapArray(int[] a, int[] b) {

		int ks = a.length;
		int[] spfv = new int[ks];
		// For example, a = {2, 0} and b = {5, 6, 7} give {7, 5}.
		for (int k = 0; k < ks; k++) {
				spfv[k] = b[a[k]];
			}
		return spfv;
	}
	
	/**
	 * The method finds the first element of <code>molcs</code> which is identical to <code>tm</code>.
	 * @param molcs   
	 * @param tm
	 * @return	identical element index 
	 * 		 	or -1 if tm is not found in molcs  
	 */
	static int indexOfIdentity(Object[] molcs, Object tm) {
		int ps = molcs.length;
		
		for (int k = 0; k < ps; k++) {

			// This compares references, not equals.
			if (molcs[k] == tm) {

				return k;
			}
		}
		
		return -1;
	}
	
	/**
	 * The method finds the first element of <code>indx</code> which is equals to <code>tm</code>.
	 * @param indx
	 * @param tm
	 * @return	identical element index
	 * 		 	or -1 if tm is not found in indx  
	 */
	static int indexOfValue(final int[] indx, final int tm) {

		final int ps = indx.length;
		
		for (int k = 0; k < ps; k++) {

			if (indx[k] == tm) {

				return k;
			}
		}
		
		return -1;
	}
	
	/**
	 * Whether the array b is included in a.
	 * 
	 * @param b
	 * @param a
	 * @return whether b is subset of a
	 */
	static boolean containsAll(int[] b, int[] a) {
		int j = b.length;
		
		// An empty b returns true. Duplicates in b need only one match in a.
		for (int k = 0; k < j; k++) {
			int g = b[k];

			if (indexOfValue(a, g) < 0) {
				return false;
			}
		}

		return true;
	}
	
	
	/**
	 * Counting up bits of <code>margo</code> lower than <code>h</code>.
	 * 
	 * @param margo		bitmask
	 * @param h		index limit (below)
	 * @return			number of flags ON below <code>h</code>
	 */
	static int countBitsBelow(final BitSet margo, final int h) {
	
		int ust = 0;

		// The scan stops at the first set bit at or above h.
		for (
			int pl = margo.nextSetBit(0); 
			pl >= 0 && pl < h; 
			pl = margo.nextSetBit(pl + 1)) {
			ust ++;
		}
				
		return ust;
	}
	
	/**
	 * Finding the position of the max of the double vector.
	 *
	 * @param vector values
	 * @return 		the index of the maximum value,
	 * 				0 if no value is greater than Double.MIN_VALUE.
	 */
	static int indexOfMax(double[] vector) {
				
		// Double.MIN_VALUE is the smallest positive double, so zero and negative entries never
		// win. The descending scan with strict > lets the highest index win on ties.
		double old = Double.MIN_VALUE;
		int ghost = 0;
				
		for (int r = vector.length - 1; r >= 0; r--) {
			if (vector[r] > old) {
				ghost = r;

				old = vector[r];
			}
		}
				
		return ghost;
	}

	/**
	 * Transforms all 2D-coordinates.
	 * @param vecs
	 * @param transform
	 */
	static void transformPoints2D(
		final double[] vecs, 
		final CTransform3D transform) {

		DPoint3 point = new DPoint3();
		
		/* transformation */
		for (int k = vecs.length - 1; k >= 0; k--) {
			
			point.y = vecs[k];
			// k drops twice per pass over interleaved x,y pairs. An odd length reads vecs[-1] and
			// throws.
			k--;
			point.x = vecs[k];
			
			transform.transform(point);
			
			vecs[k + 1] = point.y;
			vecs[k] = point.x;
		}
	}

		
	/**
	 * Transforms all points.
	 * @param t points to be transformed
	 * @param transform
	 */
	static void transformPoints(DPoint3[] t, CTransform3D transform) {
		for (int j = t.length - 1; j >= 0; j--) {
			transform.transform(t[j]);
		}
	}
		
	/**
	 * Applies a transform to all atoms whose indices are set in the index set.
	 * @param mcopy			index set
	 * @param mol			molecule
	 * @param transform		transformation
	 */
	static void transformAtoms(
		final BitSet mcopy,
		final MoleculeGraph mol, 
		final CTransform3D transform) {
		
		for (int i = 0; i < mcopy.length(); i++) {
			if (mcopy.get(i)) {
				mol.getAtom(i).transform(transform, false);
			}
		}
	}

	/**
	 * Applies a transform to all atoms with label <code>stlabel</code>.
	 * 
	 * @param mol			molecule
	 * @param stlabel		label of coordinate subset
	 * @param pm			block label array
	 * @param transform		transformation
	 */
	static void transformLabeledAtoms(
		final MoleculeGraph mol, 
		final int stlabel, 
		final int[] pm,
		final CTransform3D transform) {
						
		for (int re = 0, fb = pm.length; re < fb; re++) {
			if ((pm[re] & 0xffff) == stlabel) {
				
				mol.getAtom(re).transform(transform, false);
			}
		}
	}
		
	
	/**
	 * Applies a transform to all atoms with label <code>stlabel</code> 
	 * which is not already fixed (Z != FIXED_Z).
	 * @param resul
	 * @param stlabel
	 * @param pm
	 * @param hm
	 */
	static void transformUnmarkedLabeledAtoms(
		CTransform3D resul, int stlabel, int[] pm, MoleculeGraph hm) {
				
		for (int k = 0, ks = hm.getAtomCount(); k < ks; k++) {
			MolAtom baur = hm.getAtom(k);
									
			if ((pm[k] & 0xffff) == stlabel) {
				if ((baur.getZ() != FIXED_Z)) {
										
					baur.transform(resul, false);
				}
			}
		}
	}
		
			
	/**
	 * Clears flags 192 of all double bonds.
	 * @param ip		molecule
	 */
	static void clearAromaticFlags(MoleculeGraph ip) {
		for (int k = ip.getBondCount() - 1; k >= 0; k--) {
			MolBond fi = ip.getBond(k);
					
			if (fi.getType() == MolBond.DOUBLE) {
				fi.setFlags(0, 192); 
			}
		}
	}
		
	/**
	 * Sorts rows of matrix by length of rows, in descending order.
	 * 
	 * @param tofi		rows to sort
	 */
	static void sortByLength(int[][] tofi) {
	
		int el = tofi.length;
		int[] snew = new int[el];
	
		for (int j = 0; j < el; j++) {
			snew[j] = tofi[j].length;
		}

		ArrayTools.sortDescending(snew, tofi);
	}
	
	/**
	 * Returns a parity value of the four points.
	 *
	 * @param cone
	 * @param ctwo
	 * @param cthree
	 * @param cfour
	 * @return 192 if the arrangement is nearly degenerate, else 64 or 128
	 */
	static int getStereoParity(
		final double[] cone, 
		final double[] ctwo, 
		final double[] cthree, 
		final double[] cfour) {
				
		final double apx = cone[0] - ctwo[0];
		final double apy = cone[1] - ctwo[1];
				
		final double bpx = cthree[0] - ctwo[0];
		final double bpy = cthree[1] - ctwo[1];
				
		final double cpx = cfour[0] - cthree[0];
		final double cpy = cfour[1] - cthree[1];
				
		/* (a.b)(b.c) - (a.c)(b.b) */
		final double abdot = apx * bpx + apy * bpy;
		final double cdot = bpx * cpx + bpy * cpy;
		final double bdot = apx * cpx + apy * cpy;
		final double adot = bpx * bpx + bpy * bpy;
		final double sdot = abdot * cdot - bdot * adot;
		final double ddot = cpx * cpx + cpy * cpy;
				
		// sdot is the product of the 2D cross products a×b and b×c, so its sign tells on which
		// sides of the ctwo-cthree line cone and cfour lie. Dividing sdot² by |a|²|b|⁴|c|² makes
		// the test independent of scale. If any vector has zero length, both sides are 0, the test
		// fails and 128 is returned.
		if (sdot * sdot < adot * adot * (apx * apx + apy * apy) * ddot * 5.77e-05) {
				
			return 192;
		}
				
									
		// A positive product gives 64; zero or negative gives 128.
		return (sdot > 0) ? 64 : 128;
	}
	
	/**
	 * @param umese 0-n, vertex label
	 * @param pritomb 2n, xy-coordinates
	 * @return true if point umese is not inside the polygon of the other points
	 */
	static boolean isPointOutsideHull(int umese, double[] pritomb) {

		int oszlop, osszret;

		// pritomb holds n interleaved points, and posted has room for n-1 of them. umese must be
		// in 0..n-1, or the copy overruns posted.
		double[] posted = new double[pritomb.length - 2];

		int n = pritomb.length / 2;
		
		/* removing number umese from the planar convex array */
		for (osszret = 0, oszlop = 0; osszret < n; osszret++) {
			if (osszret != umese) {
				posted[(oszlop++)] = pritomb[(2 * osszret)];
				posted[(oszlop++)] = pritomb[(2 * osszret + 1)];
			}
		}

		double[] leg = new double[2];
		leg[0] = pritomb[(2 * umese)];
		leg[1] = pritomb[(2 * umese + 1)];
		
		return !isPointInPolygon(posted, leg);
	}

}
