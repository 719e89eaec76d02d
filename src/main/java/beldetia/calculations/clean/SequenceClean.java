package beldetia.calculations.clean;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SequenceClean {

	/** Class static logger. */
	private static final Logger LOGGER = Logger.getLogger(SequenceClean.class.getName());

	/**
	 * Checks whether the molecule consists only of contracted sequence elements.
	 *
	 * @param mol Molecule to check.
	 * @return True if molecule is a sequence.
	 */
	public static boolean isSequence(Molecule mol) {
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine("Finding a sequence.");
		}

		// A molecule with no s-groups is never a sequence. Otherwise it stays true until an
		// s-group breaks the rule.
		boolean isSeq = mol.getSgroupCount() != 0; // haven't s-groups, isn't sequence.

		for (Sgroup sgroup : mol.getSgroupArray()) {
			if (LOGGER.isLoggable(Level.FINER)) {
				LOGGER.finer("Current s-group: " + sgroup);
			}

			// Top-level amino acids must be contracted. Nested s-groups are allowed only when
			// their parent is an amino acid.
			if (sgroup instanceof AminoAcidSgroup
					&& sgroup.getParentSgroup() == null) {
				final AminoAcidSgroup aaSgroup
						= (AminoAcidSgroup) sgroup;

				if (LOGGER.isLoggable(Level.FINEST)) {
					if (aaSgroup.isExpanded()) {
						LOGGER.finest("Current s-group is expanded.");
					} else {
						LOGGER.finest("Current s-group is contracted.");
					}
				}

				if (aaSgroup.isExpanded()) {
					isSeq = false;
					break;
				}
			} else if (sgroup.getParentSgroup() == null
					|| !(sgroup.getParentSgroup() instanceof AminoAcidSgroup)) {
				if (LOGGER.isLoggable(Level.FINEST)) {
					LOGGER.finest("Current s-group is not an element of a sequence.");
				}

				isSeq = false;
				break;
			} else if (LOGGER.isLoggable(Level.FINEST)) {
				LOGGER.finest("Current s-group has amino acid parent.");
			}
		}

		if (LOGGER.isLoggable(Level.FINE)) {
			if (isSeq) {
				LOGGER.fine("Sequence found.");
			} else {
				LOGGER.fine("Sequence not found.");
			}
		}
		
		return isSeq;
	}

	/**
	 * Cleans the sequences in a molecule. The next element of a sequence is
	 * placed in a row. If the distance from the left edge is more than 15
	 * apexes then the direction changed: right to left and vice versa.
	 *
	 * @param mol Molecule to clean its sequences.
	 */
	public static void clean(Molecule mol) {
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine("Cleaning the sequences.");
		}

		final Map<Integer, List<SuperatomSgroup>> seqMap = findSequences(mol);

		if (seqMap.isEmpty()) {
			if (LOGGER.isLoggable(Level.FINER)) {
				LOGGER.finer("No sequence was found.");
			}
			return;
		}

		final int maxSeqLength = 15; // max number of elements in one line
		int elemCounter = 0; // elements in a line
		final double xDelta = 1.54; // bond length

		// beginning of the first sequence
		double yPos = seqMap.get(1).get(0).getSuperAtom().getY();
		final double xBeginning = seqMap.get(1).get(0).getSuperAtom().getX();
		// end of the longest line (max seq length)
		final double xEnd = xBeginning + (maxSeqLength - 1) * xDelta;
		boolean ltr = true; // left to rigth direction

		int seqCounter = 1; // sequence number
		for (Map.Entry<Integer, List<SuperatomSgroup>> seqEntry : seqMap.entrySet()) {
			final List<SuperatomSgroup> sequence = seqEntry.getValue();

			if (LOGGER.isLoggable(Level.FINER)) {
				LOGGER.finer("Current sequence (" + seqEntry.getKey()
						+ ". chain):\n" + sequence);
			}

			final double yDelta = 2.1; // min row distance
			// new row is started
			yPos -= yDelta; // go to next row
			ltr = true; // left to rigth direction
			elemCounter = 0; // reset counter

			for (int i = 0; i < sequence.size(); ++i) {
				final SuperatomSgroup element = sequence.get(i);
				final SgroupAtom superAtom = element.getSuperAtom();
				final DPoint3 elemCoords = superAtom.getLocation();

				if (LOGGER.isLoggable(Level.FINEST)) {
					LOGGER.finest("Current sequence element(" + elemCounter + ". element): " + superAtom);
					LOGGER.finest("Current coordinate: " + elemCoords);
				}

				// The location is edited in place and then written back, so the change takes
				// effect even if getLocation returns a copy.
				elemCoords.y = yPos; // set new y coord
				if (ltr) {
					// set new x coord (from left to rigth)
					elemCoords.x = xBeginning + elemCounter * xDelta;
				} else {
					// set new x coord (from right to left)
					elemCoords.x = xEnd - elemCounter * xDelta;
				}
				superAtom.setLocation(elemCoords);

				if (LOGGER.isLoggable(Level.FINEST)) {
					if (ltr) {
						LOGGER.finest("Current direction: left to rigth");
					} else {
						LOGGER.finest("Current direction: rigth to left");
					}
					LOGGER.finest("New coordinate: " + elemCoords);
				}

				// After the 15th element of a row (counter 14), the next element starts a new row
				// one yDelta lower. It runs the other way, so the chain snakes: for example,
				// element 16 sits at xEnd, directly below element 15.
				if (elemCounter == maxSeqLength - 1) {
					// new line has started
					ltr = !ltr; // change direction
					elemCounter = 0; // reset counter
					yPos -= yDelta; // go to next row

					if (LOGGER.isLoggable(Level.FINEST)) {
						LOGGER.finest("New chain, max length (15) reached.");
					}
				} else {
					++elemCounter;

					if (LOGGER.isLoggable(Level.FINEST)) {
						LOGGER.finest("Element count is increased: " + elemCounter);
					}
				}

				// x offset direction
				/*
				 * Order of the attachment point is parallel to the direction
				 * of the sequence.
				 */
				generateLeavingGroupCoordinates(elemCounter, xDelta, ltr, element, elemCoords);
			} // element in a sequence
		} // sequence

		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine("Clean finished.");
		}
	}

	/**
	 * Generates the coordinates of the leaving groups.
	 *
	 * @param elemCounter Element number in the line.
	 * @param xDelta Min. offset distance along x.
	 * @param ltr Left-to-rigth (if true) or right-to-left (false) direction.
	 * @param element Current sequence element.
	 * @param elemCoords Current element coordinates.
	 */
	private static void generateLeavingGroupCoordinates(int elemCounter,
			double xDelta, boolean ltr, SuperatomSgroup element,
			DPoint3 elemCoords) {
		final List<Integer> ordList
				= element.getFreeAttachmentPointOrders();

		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.finer("Leaving group coordinate generation for the element: "
					+ element.getSuperAtom());
		}

		// Only free attachment points are listed. The isFree check below is repeated, and points
		// without a leaving group are skipped.
		for (Integer order : ordList) {
			// current free attachment point
			final AttachmentPoint ap = element.getAttachmentPoint(order);

			if (LOGGER.isLoggable(Level.FINEST)) {
				LOGGER.finest("Attachment point: " + ap);
			}

			// Only the leaving-group atom is moved. Any further atoms of the leaving group keep
			// their coordinates.
			if (ap.hasLeavingGroup() && ap.isFree()) {
				/*
				 * Leaving group has min 2 atoms:
				 * -leaving group atom
				 * -real leaving group
				 */ 
				double xOffset = -xDelta;
				final DPoint3 leavingAtomCoords
						= new DPoint3(elemCoords);

				if (LOGGER.isLoggable(Level.FINEST)) {
					LOGGER.finest("Current leaving atom location: " + leavingAtomCoords);
				}

				if (ap.getOrder() == 1) {
					// N-term attachment point is always parallel to the chain
					xOffset = -xOffset;
				}

				if (LOGGER.isLoggable(Level.FINEST)) {
					if (elemCounter == 0) {
						LOGGER.finest("The element is in the end of the line.");
					} else {
						LOGGER.finest("The element is in the middle of the line.");
					}
					if (ltr) {
						LOGGER.finest("Current direction: left to rigth");
					} else {
						LOGGER.finest("Current direction: rigth to left");
					}
				}

				// Order 3 is a side branch, so its leaving atom goes one bond length up (+y),
				// whatever the direction or position in the row.
				if (ap.getOrder() == 3) {
					// for branchings
					leavingAtomCoords.y += xDelta;
				} else if (elemCounter == 0) {
					/*
					 * Current element is in the end of the line.
					 */
					if (ltr) {
						leavingAtomCoords.x += xOffset;
					} else {
						leavingAtomCoords.x -= xOffset;
					}
				} else { // in the middle of a row
					if (ltr) {
						leavingAtomCoords.x -= xOffset;
					} else {
						leavingAtomCoords.x += xOffset;
					}
				}

				if (LOGGER.isLoggable(Level.FINEST)) {
					LOGGER.finest("New leaving atom location: " + leavingAtomCoords);
				}

				final MolAtom leavingAtom = ap.getLeavingGroupAtom();
				leavingAtom.setLocation(leavingAtomCoords);
			}
		}
	}

	/**
	 * Amino acids are linked together in a chain with 2 attachment points.
	 *
	 * @return Sequences by sequence number. A sequence is a list of amino acids.
	 */
	static Map<Integer, List<SuperatomSgroup>> findSequences(Molecule mol) {
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.finer("Find the sequences in the molecule.");
		}

		/*
		 * Sequence number : Sequence elements
		 * Possible improvement: value should be a new type, eg. Sequence.
		 * This type is a list, with 'N' sugar.
		 */
		final Map<Integer, List<SuperatomSgroup>> seqMap
				= new HashMap<Integer, List<SuperatomSgroup>>();
		// handled sgroups
		final Set<SuperatomSgroup> handledElems
				= new HashSet<SuperatomSgroup>();
		// number of the first sequence
		int seqCounter = 1;

		for (Sgroup sgroup : mol.getSgroupArray()) {
			if (LOGGER.isLoggable(Level.FINEST)) {
				LOGGER.finest("Current element: " + sgroup);
			}

			if (sgroup instanceof AminoAcidSgroup) {
				final AminoAcidSgroup aaSgroup = (AminoAcidSgroup) sgroup;
				if (handledElems.contains(aaSgroup)) {
					if (LOGGER.isLoggable(Level.FINEST)) {
						LOGGER.finest("Already found.");
					}
				} else if (aaSgroup.getFreeAttachmentPointOrders().contains(1)) {
					// first element in a sequence
					/*
					 * The first element of a sequence has N-terminal
					 * attachment point.
					 */
					if (LOGGER.isLoggable(Level.FINEST)) {
						LOGGER.finest("Starting element of a sequence.");
					}

					final List<SuperatomSgroup> sequence
							= new ArrayList<SuperatomSgroup>();

					findSequenceElements(aaSgroup, sequence);

					// add sequence to map
					seqMap.put(seqCounter, sequence);

					// handled sequence elements to set
					handledElems.addAll(sequence);

					if (LOGGER.isLoggable(Level.FINEST)) {
						LOGGER.finest("Found sequence(" + seqCounter
								+ ". sequence):\n" + sequence);
					}

					++seqCounter; // set next seq number
				} // if N-terminal attachment point

			} // if amino acid type
		} // sgroup in mol

		if (LOGGER.isLoggable(Level.FINER)) {
			if (seqMap.isEmpty()) {
				LOGGER.finer("No sequence was found.");
			} else {
				LOGGER.finer("Sequence was found:\n" + seqMap);
			}
		}

		// The HashMap keys follow discovery order, so they are renumbered 1..n by the smallest
		// s-group index in each sequence.
		sort(seqMap, mol);

		return seqMap;
	}

	/**
	 * Sorts the sequences based on the smallest element index of the sequence.
	 * The first sequence in the map is containing the lowest index element.
	 *
	 * @param map Sequence map to sort.
	 * @param mol Molecule to get elements position.
	 */
	private static void sort(Map<Integer, List<SuperatomSgroup>> map,
			Molecule mol) {
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.finer("Sorts the sequences based on the smallest element index.");
		}

		final SortedMap<Integer, List<SuperatomSgroup>> sortedSequences
				= new TreeMap<Integer, List<SuperatomSgroup>>();

		for (Map.Entry<Integer, List<SuperatomSgroup>> sequence : map.entrySet()) {
			if (LOGGER.isLoggable(Level.FINEST)) {
				LOGGER.finest("Current sequence(" + sequence.getKey()
						+ ".) to check:\n" + sequence.getValue());
			}

			// Every sequence is non-empty, because findSequenceElements always adds the start
			// element, so minIndex is a real index.
			int minIndex = Integer.MAX_VALUE;
			for (SuperatomSgroup element : sequence.getValue()) {
				if (mol.indexOf(element) < minIndex) {
					minIndex = mol.indexOf(element);
				}
			}

			if (LOGGER.isLoggable(Level.FINEST)) {
				LOGGER.finest("Lowest index in the sequence: " + minIndex);
				LOGGER.finest("Lowest indexed element: "
						+ mol.getSgroup(minIndex));
			}

			// Sequences never share elements, so their minimum indices differ and no entry is
			// overwritten.
			sortedSequences.put(minIndex, sequence.getValue());
			if (LOGGER.isLoggable(Level.FINEST)) {
				LOGGER.finest("Temporarly sorted sequences:\n" + sortedSequences);
			}
		}

		// The map is rebuilt in place, and callers rely on the keys being 1..n in ascending
		// TreeMap order.
		map.clear(); // prepare to replace original map content with sorted list
		int seqCounter = 1;
		for (Map.Entry<Integer, List<SuperatomSgroup>> sequence : sortedSequences.entrySet()) {
			map.put(seqCounter++, sequence.getValue());
		}

		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.finer("Sorted sequences:\n" + map);
		}
	}

	/**
	 * Recursively find the next sequence element.
	 * Next element has N-terminal attachment point.
	 *
	 * @todo refactor this
	 */
	private static void findSequenceElements(SuperatomSgroup element,
			List<SuperatomSgroup> sequence) {
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.finer("Find the next element.");
			LOGGER.finer("Current element: " + element);
		}

		// The contains check stops cycles. An element with no order-2 (C-terminal) point ends the
		// chain but is still added.
		if (sequence.contains(element)
				|| !element.getAttachmentPointOrders().contains(2)) {
			if (sequence.contains(element)) {
				if (LOGGER.isLoggable(Level.FINEST)) {
					LOGGER.finest("Already found.");
				}
			} else {
				sequence.add(element);
				if (LOGGER.isLoggable(Level.FINEST)) {
					LOGGER.finest("The element does not have second attachment point.");
				}
			}
			// no other element has to check in the sequence
			return;
		}

		// add last found element
		sequence.add(element);
		final AttachmentPoint secondAp = element.getAttachmentPoint(2);

		if (LOGGER.isLoggable(Level.FINEST)) {
			LOGGER.finest("Attachment point of the element: " + secondAp);
		}

		// A free order-2 point ends the chain. A bond leads on only when the neighbouring super
		// atom belongs to an amino acid.
		if (!secondAp.isFree()) {
			final MolAtom connectedAtom = secondAp.getBond().getOtherAtom(element.getSuperAtom());

			if (LOGGER.isLoggable(Level.FINEST)) {
				LOGGER.finest("The next element was found: " + connectedAtom);
				if (connectedAtom instanceof SgroupAtom) {
					LOGGER.finest("The next element was found: "
							+ ((SgroupAtom) connectedAtom).getSgroup());
				}
				if (!(connectedAtom instanceof SgroupAtom)
						|| !(((SgroupAtom) connectedAtom).getSgroup() instanceof AminoAcidSgroup)) {
					LOGGER.finest("The next element is not a valid element.");
				}
			}
			
			// continue only with amino acid elements
			if (connectedAtom instanceof SgroupAtom
					&& ((SgroupAtom) connectedAtom).getSgroup() instanceof AminoAcidSgroup) {
				// find next element
				findSequenceElements(((SgroupAtom) connectedAtom).getSgroup(), sequence);
			}
		}
	}

}
