package beldetia.calculations.clean;
import beldetia.core.util.BondTable;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import java.io.FileOutputStream;
import java.util.BitSet;

public class Clean2D implements StereoConstants {
    /**
     * Atoms whose z equals this value count as already placed. The placement methods skip such
     * atoms and set this value on the atoms they fix. arrangeMultiCenters sets fragment z back to
     * 0 at the end.
     */
    static final double FIXED_Z = 2.0;
    static final double SCALE_THREE = 3;
    static final double SCALE_TEN = 10;
    FileOutputStream outputStream = null;
    static final int FLAG_SET = 1;
    static final int MAX_RING_SIZE = 8;
    static final int FLAG_CLEAR = 0;
    int limit = Integer.MAX_VALUE;

/** <p>Places the not yet fixed neighbors of a ring atom by the prescribed angles
and, where allowed, continues recursively on the placed atoms.</p>
 @param ringatom the atom whose neighbors are placed.
 @param parent ringatom's parent.
 @param fragid the index of the fragment the neighbors must belong to, negative for any.
 @param collaps if true the neighbors are always followed recursively.
 @param debug debug level, above 6 progress is printed.
 * */
    static void fixRingSubtree(int ringatom, int parent, int fragid, int[][] neighbours,
                               BondTable graphbonds, double[][] angles, int[] ringNodes,
                               int[] nodeFlags, MoleculeGraph graph,
                               BitSet fixedAtoms, boolean collaps, int debug) {
        int parentedge = graphbonds.getBondIndex(ringatom, parent);
        MolAtom atom1 = graph.getAtom(ringatom);
        int[] neighbs = neighbours[ringatom];
        for (int j = neighbs.length - 1; j >= 0; j--) {
            int adjacent = neighbs[j];
            MolAtom atom2 = graph.getAtom(adjacent);
            int ringNumber = ringNodes[adjacent] & 0xffff;
            if (adjacent == parent || atom2.getZ() == FIXED_Z || (fragid >= 0 && ringNumber != fragid)) {
                continue;
            }
            int adjacentEdge = graphbonds.getBondIndex(ringatom, adjacent);
            MolBond bond = graph.getBond(adjacentEdge);
            double ang = angles[parentedge][adjacentEdge];
            int adjNode = nodeFlags[adjacent];
            // A whole ring fragment is rotated into place only for fragid above 0. With fragid 0
            // the neighbour is filtered to fragment 0 but is placed as a single atom.
            if (fragid > 0 && (adjNode & 1) != 0) {
                // The subtree is followed when collaps is set or none of the 0x8c bits is set on
                // the neighbour.
                boolean fixing = collaps || (adjNode & 0x8c) == 0;
                if (debug > 6) System.err.println(" ringatom " + (adjacent + 1) + " all "
                        + fixing + "  " + (parent + 1) + "-" + (ringatom + 1) + "-" + (adjacent + 1));
                rotateFragment(ringatom, parent, adjacent, parentedge,
                        adjacentEdge, ang, ringNumber, ringNodes, fixing, neighbours,
                        graphbonds, angles, nodeFlags, graph, fixedAtoms);
                if (debug > 6) System.err.println(" atom " + (adjacent + 1) + " fixed");
            } else {
                // The neighbour is marked fixed before it is placed, so the recursion below does
                // not revisit it.
                if (fixedAtoms != null) {
                    fixedAtoms.set(adjacent);
                }
                placeAtomByAngle(graph, graph.getAtom(parent),
                        atom1, graph.getAtom(adjacent),
                        bond, ang, true, debug);
                if (debug > 6) {
                    System.err.println(" atom " + (adjacent + 1) + " fixed recursive "
                            + (collaps || (adjNode & 0x8c) == 0));
                }
                if (collaps || (adjNode & 0x8c) == 0) {
                    // The recursion always passes collaps true, so once entered, every deeper
                    // unfixed neighbour of the same fragment is followed.
                    fixRingSubtree(adjacent, ringatom, fragid, neighbours, graphbonds,
                            angles, ringNodes, nodeFlags, graph, fixedAtoms, true, debug);
                }
            }
        }
    }

    static void fixNeighbours(int ringatom, int parent, int[][] neighbours,
                              BondTable graphbonds, double[][] angles, int[] ringNodes,
                              int[] nodeFlags, MoleculeGraph graph,
                              BitSet fixed, int debug) {

        MolAtom parentatom = graph.getAtom(ringatom);
        int parentedge = graphbonds.getBondIndex(ringatom, parent);
        int[] neighbs = neighbours[ringatom];
        // Unlike fixRingSubtree, the parent and other fragments are not filtered here. Only atoms
        // already at FIXED_Z are skipped.
        for (int j = neighbs.length - 1; j >= 0; j--) {
            int adjacent = neighbs[j];
            MolAtom atom = graph.getAtom(adjacent);
            if (atom.getZ() == FIXED_Z) {
                continue;
            }
            int adjacentEdge = graphbonds.getBondIndex(ringatom, adjacent);
            MolBond bond = graph.getBond(adjacentEdge);
            double ang = angles[parentedge][adjacentEdge];
            int adjNode = nodeFlags[adjacent];
            if (fixed != null) {
                fixed.set(adjacent);
            }
            if ((adjNode & 1) != 0) {

                int ringid = ringNodes[adjacent] & 0xffff;
                // collaps is false, so only the attached atom of the rotated fragment gets
                // FIXED_Z.
                rotateFragment(ringatom, parent, adjacent, parentedge,
                        adjacentEdge, ang, ringid, ringNodes, false, neighbours,
                        graphbonds, angles, nodeFlags, graph, fixed);
                if (debug > 6) System.err.println(" ring with id " + ringid + " fixed ");
            } else {
                placeAtomByAngle(graph, graph.getAtom(parent),
                        parentatom, graph.getAtom(adjacent),
                        bond, ang, true, debug);
                if (debug > 6) System.err.println(" atom " + (adjacent + 1) + " fixed ");
            }
        }
    }

/** Places the ligands of the given atom, either by fixing its whole fragment
or by placing the ring subtree, then its remaining neighbors.
If a bond set is given, the bonds between the fixed atoms are marked in it.
 */
    static void setCoordinatesForLigands(int ringatom, int parent, BitSet onBonds,
                                         BitSet bondBitSet, int[] ringNodes, int[][] neighbours,
                                         BondTable graphbonds,
                                         double[][] angles, int[] nodeFlags,
                                         MoleculeGraph graph, int debug) {
        int fragid = ringNodes[ringatom] & 0xffff;
        if (debug > 6) System.err.println("setCoordinatesForLigands " + (ringatom + 1) +
                " Fragment set " + fragid);
        int nodeflag = nodeFlags[ringatom];
        int[] neighbs = neighbours[ringatom];
        // A ring atom with a matching neighbour has its whole fragment marked fixed in place.
        // Otherwise its ring subtree is placed by angle.
        if ((nodeflag & 1) != 0
                && hasMatchingNeighbor(ringatom, fragid, neighbs,
                nodeFlags, ringNodes, graph)) {
            setZForLabel(FIXED_Z, fragid, ringNodes, nodeFlags, graph, onBonds);
            if (debug > 6) System.err.println("atom " + (ringatom + 1) + " Fragment set " + fragid);
        } else {
            fixRingSubtree(ringatom, parent, fragid, neighbours, graphbonds,
                    angles, ringNodes, nodeFlags, graph, onBonds, false, debug);
        }
        // This runs after the fragment or subtree step, so it only places neighbours still not at
        // FIXED_Z.
        fixNeighbours(ringatom, parent, neighbours, graphbonds,
                angles, ringNodes, nodeFlags, graph, onBonds, debug);
        // When bondBitSet is given, onBonds must not be null. ringatom is added only so its own
        // bonds are marked, and it is cleared afterwards even if it was set before the call.
        if (bondBitSet != null) {
            onBonds.set(ringatom);
            markBondsBetween(onBonds, bondBitSet, graph, neighbours, graphbonds);
            onBonds.clear(ringatom);
        }
    }

    private static void markBondsBetween(BitSet onBonds, BitSet bondBitSet,
                                         MoleculeGraph graph, int[][] neighbours,
                                         BondTable graphbonds) {
        // Each bond between two set atoms is seen from both ends; setting it twice has no effect.
        for (int i = onBonds.nextSetBit(0); i >= 0; i = onBonds.nextSetBit(i + 1)) {
            int[] neighbs = neighbours[i];
            for (int j = 0; j < neighbs.length; j++) {
                int jnb = neighbs[j];
                if (onBonds.get(jnb)) {
                    bondBitSet.set(graphbonds.getBondIndex(i, jnb));
                }
            }
        }
    }

/** Supporting method for fixRingSubtree().
 * Moves and rotates all atoms of the given fragment so that the start atom
 * lies at the prescribed angle from the ring atom.
 * */
    private static void rotateFragment(int ringatom, int parent, int start,
                                       int parentedge, int ringBondIndex, double Del,
                                       int fragid, int[] ringNodes, boolean collaps,
                                       int[][] neighbours, BondTable graphbonds,
                                       double[][] angles, int[] nodeFlags,
                                       MoleculeGraph graph, BitSet onBonds) {
        CTransform3D tm = new CTransform3D();
        double dlen = graph.getDesiredLength(graph.getBond(ringBondIndex));
        MolAtom parantatom = graph.getAtom(parent);
        MolAtom patom = graph.getAtom(ringatom);
        MolAtom atom2 = graph.getAtom(start);
        double dx = parantatom.getX() - patom.getX();
        double dy = parantatom.getY() - patom.getY();
        double cs = Math.cos(Del);
        double sn = Math.sin(Del);
        // Rotates the ringatom-to-parent vector counterclockwise by Del, then scales it to the
        // desired bond length. For example, with ringatom at (0,0), parent at (1,0), Del = pi/2
        // and dlen 1.5, we get x1 = 0 and y1 = 1, so start is moved to (0, 1.5). parent and
        // ringatom must not share coordinates, or len is 0 and the translation becomes NaN.
        double x1 = cs * dx - sn * dy;
        double y1 = cs * dy + sn * dx;
        double len = Math.sqrt(x1 * x1 + y1 * y1);
        tm.setTranslation(patom.getX() + x1 / len * dlen - atom2.getX(),
                patom.getY() + y1 / len * dlen - atom2.getY(), 0);

        CTransform3D tr = new CTransform3D();
        MolAtom startAtom = graph.getAtom(start);
        int[] neighbouring = neighbours[start];
        int next = 0;
        // Takes the last listed neighbour of start that lies in fragid. If none does, next ends as
        // the first listed neighbour, and stays 0 when start has no neighbours.
        for (int j = neighbouring.length - 1; j >= 0; j--) {
            next = neighbouring[j];
            if ((ringNodes[next] & 0xffff) == fragid) {
                break;
            }
        }
        int bondIndex = graphbonds.getBondIndex(start, next);
        DPoint3 loc = startAtom.getLocation();
        DPoint3 tpoint = graph.getAtom(next).getLocation();
        DPoint3 patl = patom.getLocation();
        double tempAngle = loc.angle2D(tpoint.x, tpoint.y);
        tm.transform(loc);
        tempAngle -= loc.angle2D(patl.x, patl.y);
        // Turns the translated fragment about start by the prescribed ring-bond to start-next
        // angle minus the angle measured in tempAngle.
        tr.setRotation(0.0, 0.0, 1, angles[ringBondIndex][bondIndex] - tempAngle);
        tr.setRotationCenter(startAtom.getLocation());
        tm.mul(tr);
        int len1 = ringNodes.length;

        // Every atom whose low 16 bits in ringNodes equal fragid is moved and gets bit 0x800. Only
        // start, or every such atom when collaps is true, is given FIXED_Z and added to onBonds.
        for (int i = 0; i < len1; i++) {
            int ringn = ringNodes[i] & 0xffff;
            if (ringn == fragid) {
                MolAtom a1 = graph.getAtom(i);
                a1.transform(tm, false);
                nodeFlags[i] |= 0x800;
                if (collaps || start == i) {
                    if (onBonds != null) {
                        onBonds.set(i);
                    }
                    a1.setZ(FIXED_Z);
                }
            }
        }
    }

/**Computes all the bond stereo values of the molecule.
 *
 * @return the bond flags of all bonds after the computation
 */
    static int[] computeBondStereo(MoleculeGraph graph, int[][] neighbours,
                                   BondTable graphbonds, boolean isprochiral,
                                   boolean useparity, boolean parityset) {

        // The parity of each atom is written into the low three flag bits. It comes from 3D parity
        // when the graph has dimension 3, from local parity otherwise, and zero or negative parity
        // clears these bits.
        if (!parityset) {

            int ac = graph.getAtomCount();
            int[] parity = new int[ac];
            int len = parity.length;
            int dim = graph.getDim();
            for (int i = 0; i < len; i++) {
                if (dim == 3) {
                    parity[i] = graph.getParity(i);
                } else {
                    parity[i] = graph.getLocalParity(i);
                }
            }
            for (int i = 0; i < ac; i++) {
                MolAtom atom = graph.getAtom(i);
                int p = parity[i];
                if (p > 0) {
                    atom.setFlags(p, 7);
                } else {
                    atom.setFlags(0, 7);
                }
            }
        }

        int bondCount = graph.getBondCount();
        int[] bondFlagList = new int[bondCount];
        if (isprochiral) {
            for (int i = 0; i < bondCount; i++) {
                int parflag = 0;
                MolBond bond = graph.getBond(i);
                int flag = bond.getFlags() & 0xc0;
                // Bonds that are not of type 2, or have both 0xc0 bits already set, keep their
                // flags unchanged.
                if (flag == 192 || bond.getType() != 2) {
                    bondFlagList[i] = bond.getFlags();
                    continue;
                }
                MolAtom atom1 = bond.getAtom1();
                MolAtom atom2 = bond.getAtom2();
                // A terminal atom has no ligand besides its partner, so no reference atom can be
                // chosen.
                if (atom1.getBondCount() <= 1 || atom2.getBondCount() <= 1) {
                    bondFlagList[i] = bond.getFlags();
                    continue;
                }

                MolAtom a1 = null;
                MolAtom a2 = null;

                if (useparity) {
                    // The reference ligands must already be at FIXED_Z and are searched from the
                    // last bond down. If either side has none, parflag becomes 0.
                    for (int j = atom1.getBondCount() - 1;
                         j >= 0 && a1 == null; j--) {
                        MolAtom lig = atom1.getLigand(j);
                        if (lig != atom2 && lig.getZ() == FIXED_Z) {
                            a1 = lig;
                        }
                    }
                    if (a1 != null) {
                        for (int j = atom2.getBondCount() - 1;
                             j >= 0 && a2 == null; j--) {
                            MolAtom lig = atom2.getLigand(j);
                            if (lig != atom1 && lig.getZ() == FIXED_Z) {
                                a2 = lig;
                            }
                        }
                    }
                    if (a1 == null || a2 == null) {
                        parflag = 0;
                    } else {
                        double[][] points = new double[4][];
                        points[0] = new double[]{a1.getX(), a1.getY()};
                        points[1] = new double[]{atom1.getX(), atom1.getY()};
                        points[2] = new double[]{atom2.getX(), atom2.getY()};
                        points[3] = new double[]{a2.getX(), a2.getY()};
                        parflag = getStereoParity(points[0], points[1],
                                points[2], points[3]);
                    }
                } else {
                    a1 = bond.getCTAtom1();
                    a2 = bond.getCTAtom4();
                    int stereo2 = graph.getStereo2(bond, a1, a2);
                    parflag = stereo2;
                }
                // The value 512 is never written back to the bond.
                if (parflag != 512) {
                    bond.setStereo2Flags(a1, a2, parflag);
                }
                bondFlagList[i] = bond.getFlags();

            }
        } else {
            for (int i = 0; i < bondCount; i++) {
                MolBond bond = graph.getBond(i);


                if (bond.getType() == 2) {
                    MolAtom ctatom1 = bond.getCTAtom1();
                    MolAtom ctatom2 = bond.getCTAtom4();
                    // A double bond without both reference atoms has its 448 bits cleared.
                    if (ctatom1 == null || ctatom2 == null) {
                        bond.setFlags(0, 448);
                    } else {
                        int stereo2 = graph.getStereo2(bond, ctatom1, ctatom2);
                        // The computed value is stored only when it has both 0xc0 bits or is 0.
                        // Otherwise the existing flags are kept. It is stored only if canBeCT
                        // allows; if not, the 448 bits are cleared.
                        if ((stereo2 & 0xc0) == 192
                                || stereo2 == 0) {
                            int indexOf1 = graph.indexOf(bond.getAtom1());
                            int indexOf2 = graph.indexOf(bond.getAtom2());
                            if (!graph.canBeCT(indexOf1, indexOf2)) {
                                bond.setFlags(0, 448);
                            } else {
                                bond.setFlags(stereo2, 448);
                            }
                        }
                    }
                }
                bondFlagList[i] = bond.getFlags();
            }
        }
        // This runs after bondFlagList is filled, so the returned flags still hold the stereo bits
        // cleared here. Each neighbour is paired with the next one, wrapping from last to first,
        // and only atoms with fewer than MAX_RING_SIZE neighbours are visited.
        for (int i = 0; i < neighbours.length; i++) {
            int[] nb = neighbours[i];
            int nblen = nb.length;
            if (nblen < MAX_RING_SIZE) {
                for (int j = nblen - 1; j >= 0; j--) {
                    int index1 = nb[j];
                    int index2 = nb[(j + 1) % nblen];
                    int index = graphbonds.getBondIndex(index1, index2);
                    MolBond bond = graph.getBond(index);
                    bond.setFlags(0, 448);
                }
            }
        }

        return bondFlagList;
    }

/**Restores the bond flags back to a previously saved state.
 */
    static void restoreBondFlags(int[] graphbonds, MoleculeGraph graph) {
        // A null array leaves the bonds untouched. Entry i restores the full flags of bond i, so
        // the array must not be longer than the bond count.
        if (graphbonds == null) {
            return;
        }
        int len = graphbonds.length;
        for (int i = 0; i < len;
             i++) {
            graph.getBond(i).setFlags(graphbonds[i]);
        }
    }

/** Copies the atom coordinates and bond flags of the given atoms and bonds
 * onto the graph union of the given graph. Atoms beyond the union's atom count
 * are added as new atoms bonded to their first ligand.
 */
    static void copyCoordinates(MolAtom[] targetNodes, MolBond[] targetBonds,
                                MoleculeGraph graph) {
        MoleculeGraph graph2 = graph.getGraphUnion();
        int unionAtCount = graph2.getAtomCount();
        MolAtom ligand0 = null;
        int nodeLen = targetNodes.length;
        // targetNodes[j] pairs with atom j of the graph union. Extra nodes get a new atom that is
        // bonded to the atom matching their first ligand.
        for (int j = 0; j < nodeLen; j++) {
            MolAtom node = targetNodes[j];
            MolAtom a1 = null;
            if (j >= unionAtCount) {
                ligand0 = graph.getAtom(indexOfIdentity(targetNodes,
                        node.getLigand(0)));

                MolBond tempbond = node.getBond(0);
                a1 = new MolAtom(1, 0, 0, 0);
                graph.add(a1);
                MolBond bond2 = new MolBond(ligand0, a1, 1);
                // Only the 0x30 bits are copied. The bond is swapped first so that its first atom
                // matches the source bond's first atom.
                int bond2flags = tempbond.getFlags() & 0x30;
                graph.add(bond2);
                if (indexOfIdentity(targetNodes, tempbond.getAtom1())
                        != graph2.indexOf(bond2.getAtom1())) {
                    bond2.swap();
                }
                bond2.setFlags(bond2flags, 48);
            } else {
                a1 = graph2.getAtom(j);
            }
            a1.setLocation(node.getLocation());
        }

        MolBond bond1 = null;

        int edgecount = graph.getBondCount();
        for (int j = 0; j < edgecount; j++) {
            MolBond e1 = targetBonds[j];
            int flags1 = e1.getFlags() & 0x30;
            bond1 = graph2.getBond(j);
            if (indexOfIdentity(targetNodes, e1.getAtom1())
                    != graph2.indexOf(bond1.getAtom1())) {
                bond1.swap();
            }
            bond1.setFlags(flags1, 48);
            // Double bonds also take the 448 bits of the source flags.
            if (e1.getType() == 2) {
                graph2.getBond(j).
                        setFlags(e1.getFlags(), 448);
            }
        }

        graph2.setDim(2);
    }

    static boolean hasValidCoordinates(MoleculeGraph graph) {
        // A graph with dimension 0 or 1 never has valid coordinates.
        if (graph.getDim() < 2) {
            return false;
        }
        return hasDistinctCoordinates(graph, false);
    }

    static boolean hasDistinctCoordinates(MoleculeGraph subMol, boolean lightCheck) {
        double oldX = 0;
        double oldY = 0;
        double oldZ = 0;
        int natoms = subMol.getAtomCount();
        for (int i = 0; i < natoms; i++) {
            MolAtom atom = subMol.getAtom(i);
            double X = atom.getX();
            double Y = atom.getY();
            double Z = atom.getZ();
            if (lightCheck && ((Z != FIXED_Z || !lightCheck))) {
                continue;
            }
            // Any NaN coordinate makes the result false.
            if (Double.isNaN(X) || Double.isNaN(Y) || Double.isNaN(Z)) {
                return false;
            }
            // Each atom is compared with the first atom only. An empty graph returns true.
            if (i == 0) {
                oldX = X;
                oldY = Y;
                oldZ = Z;
            } else if (X == oldX && Y == oldY && Z == oldZ) {
                return false;
            }
        }
        return true;
    }

    static boolean isContractedSgroupAtom(MolAtom a) {
        if (a instanceof SgroupAtom) {
            Sgroup sgr = ((SgroupAtom) a).getSgroup();
            return sgr.isContracted();
        }
        return false;
    }

    static void arrangeReactionFragments(MoleculeGraph graph) {
        RxnMolecule rxn = null;
        if (graph instanceof RgMolecule) {
            Molecule parent = ((RgMolecule) graph).getRoot();
            if (parent instanceof RxnMolecule) {
                rxn = (RxnMolecule) parent;
            }
        } else if (graph instanceof RxnMolecule) {
            rxn = (RxnMolecule) graph;
        }
        if (rxn != null) {
            for (int i = 0; i < rxn.getReactantCount(); i++) {
                Molecule m = rxn.getReactant(i);
                // Components with a single fragment are left as they are.
                int fc = m.getFragCount(1);
                if (fc > 1) {
                    MoleculeGraph[] frags =
                            m.findFrags(SelectionMolecule.class, 1);
                    CleanUtil.arrangeMolecules(frags, 3, fc);
                }
            }
            for (int i = 0; i < rxn.getAgentCount(); i++) {
                Molecule m = rxn.getAgent(i);
                int fc = m.getFragCount(1);
                if (fc > 1) {
                    MoleculeGraph[] frags =
                            m.findFrags(SelectionMolecule.class, 1);
                    CleanUtil.arrangeMolecules(frags, 2, fc);
                }
            }
            for (int i = 0; i < rxn.getProductCount(); i++) {
                Molecule m = rxn.getProduct(i);
                int fc = m.getFragCount(1);
                if (fc > 1) {
                    MoleculeGraph[] frags =
                            m.findFrags(SelectionMolecule.class, 1);
                    CleanUtil.arrangeMolecules(frags, 2, fc);
                }
            }
        }

    }

/**Arranges the multicenter fragments and checks if the result is not collapsed.
 * */
    static boolean isArrangeable(MoleculeGraph graph, int debug) {
        if (graph instanceof RgMolecule) {
            return isArrangeableRgroup((RgMolecule) graph, debug);
        } else {
            // Any graph other than an RgMolecule is cast to Molecule.
            return arrangeMultiCenters((Molecule) graph, debug);
        }
    }

    static boolean isArrangeableRgroup(RgMolecule mol, int debug) {
        // The check stops at the first failure, so later R-group members are not arranged.
        if (!arrangeMultiCenters(mol.getRoot(), debug)) {
            return false;
        }
        int ngroup = mol.getRgroupCount();
        for (int i = 0; i < ngroup; i++) {
            int mcount = mol.getRgroupMemberCount(i);
            for (int j = 0; j < mcount; j++) {
                if (!arrangeMultiCenters((Molecule) mol.getRgroupMember(i, j), debug)) {
                    return false;
                }
            }
        }
        return true;
    }


/** Collapses the fragments linked by multicenter sgroups into single atoms,
 * cleans the resulting graph and arranges the fragments accordingly.
 */
    static boolean arrangeMultiCenters(Molecule mol, int debug) {
        if (debug > 0) System.err.println("arrangeMultiCenter molecule ");
        MoleculeGraph[] frags = mol.findBasicFrags(SelectionMolecule.class);
        int fn = frags.length;
        int acount = mol.getAtomCount();
        // Maps each atom index to the index of its basic fragment. centerPlacer holds one atom per
        // fragment, at the same index.
        int[] fragmentIndexes = new int[acount];

        for (int i = 0; i < fn; i++) {
            MoleculeGraph frag = frags[i];
            for (int j = frag.getAtomCount() - 1; j >= 0; j--) {
                fragmentIndexes[mol.indexOf(frag.getAtom(j))] = i;
            }
        }
        Molecule centerPlacer = new Molecule();
        for (int i = 0; i < fn; i++) {
            centerPlacer.add(new MolAtom(136));
        }
        boolean bondadded = false;
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sgr = mol.getSgroup(i);
            if (sgr instanceof MulticenterSgroup) {
                MulticenterSgroup mcsgr = (MulticenterSgroup) sgr;
                MolAtom centralAtom = mcsgr.getCentralAtom();
                int centralAtomIndex = mol.indexOf(centralAtom);
                int indexA;
                if (centralAtomIndex < acount) {
                    indexA = fragmentIndexes[centralAtomIndex];
                } else {
                    DPoint3 center = mcsgr.getSgroupGraph().calcCenter();
                    centralAtom.setXYZ(center.x, center.y, centralAtom.getZ());
                    continue;
                }
                MolAtom centralAtomFragment = centerPlacer.getAtom(indexA);
                boolean isCollision = false;
                double[] extremity = new double[2];
                int extemityPointCounter = 0;
                int mcscount = mcsgr.getAtomCount();
                for (int j = mcscount - 1; j >= 0; j--) {
                    MolAtom mcsAtom = mcsgr.getAtom(j);
                    int k = mol.indexOf(mcsAtom);
                    int indexB = fragmentIndexes[k];
                    MolAtom collapsedAtomFragment = centerPlacer.getAtom(indexB);
                    // Member atoms in the same fragment as the central atom are averaged.
                    // extemityPointCounter is above 0 whenever isCollision is set, so the division
                    // below is defined.
                    if (indexA == indexB) {
                        isCollision = true;
                        extremity[0] += mcsAtom.getX();
                        extremity[1] += mcsAtom.getY();
                        extemityPointCounter++;
                    }
                    // Fragments are linked at most once in centerPlacer, however many sgroups join
                    // them.
                    if (!areBonded(centralAtomFragment, collapsedAtomFragment)) {
                        centerPlacer.add(new MolBond(centralAtomFragment,
                                collapsedAtomFragment, 1));
                        bondadded = true;
                    }
                }
                if (isCollision) {
                    //if collision happens, place center to the mean of
                    //the coordinates of the colliding atoms
                    centralAtom.setXYZ(extremity[0] / extemityPointCounter, extremity[1] / extemityPointCounter,
                            centralAtom.getZ());
                }
            }
        }
        boolean collapseGraph = true;

        // When no link was added, nothing is arranged and the method returns true.
        if (bondadded) {

            Cleaner.clean(centerPlacer, 2, null);
            // Marks the fragments that contain any multicenter member atom.
            BitSet segments = new BitSet(fn);
            for (int i = 0; i < mol.getSgroupCount(); i++) {
                Sgroup sgr = mol.getSgroup(i);
                if (sgr instanceof MulticenterSgroup) {
                    int len = sgr.getAtomCount();
                    for (int j = 0; j < len; j++) {
                        MolAtom atom = sgr.getAtom(j);
                        int index = fragmentIndexes[mol.indexOf(atom)];
                        segments.set(index);
                    }
                }
            }

            int index = findMostBondedAtom(centerPlacer, frags);
            MolAtom testatom = null;
            // Each pass fixes the atom findMostBondedAtom returned, which that method then skips,
            // so the loop ends once every centerPlacer atom is at FIXED_Z.
            while (index >= 0) {
                testatom = centerPlacer.getAtom(index);
                testatom.setZ(FIXED_Z);
                do {
                    if (isMulticenterFragment(frags[index])) {
                        arrangeFragment(frags, centerPlacer, index, mol, fragmentIndexes);
                    } else if (segments.get(index)) {
                        arrangeSetFragment(frags, centerPlacer, index, mol, fragmentIndexes);
                    }
                    index = nextFragmentAtom(index, centerPlacer, frags);
                } while (index >= 0);
                index = findMostBondedAtom(centerPlacer, frags);
            }
            // Centers are recomputed because arranging moved the fragments after the first
            // placement.
            for (int i = 0; i < mol.getSgroupCount(); i++) {
                Sgroup sgr = mol.getSgroup(i);
                if (sgr instanceof MulticenterSgroup) {
                    MulticenterSgroup mcsgr = (MulticenterSgroup) sgr;
                    MolAtom centralAtom = mcsgr.getCentralAtom();
                    int aind1 = mol.indexOf(centralAtom);
                    int indexA = 0;
                    if (aind1 < acount) {
                        indexA = fragmentIndexes[aind1];
                    } else {
                        continue;
                    }

                    boolean isCollision = false;
                    double[] extremity = new double[2];
                    int extemityPointCounter = 0;
                    int mcscount = mcsgr.getAtomCount();
                    for (int j = mcscount - 1; j >= 0; j--) {
                        MolAtom mcsAtom = mcsgr.getAtom(j);
                        int k = mol.indexOf(mcsAtom);
                        int indexB = fragmentIndexes[k];
                        if (indexA == indexB) {
                            isCollision = true;
                            extremity[0] += mcsAtom.getX();
                            extremity[1] += mcsAtom.getY();
                            extemityPointCounter++;
                        }
                    }
                    if (isCollision) {
                        centralAtom.setXYZ(extremity[0] / extemityPointCounter, extremity[1] / extemityPointCounter,
                                centralAtom.getZ());
                    }
                }
            }
            // Sets the z of every fragment atom to 0, so no atom keeps the FIXED_Z marker.
            for (int i = 0; i < fn; i++) {
                MoleculeGraph frag = frags[i];
                setAllZ(frag, 0.0);
            }
            collapseGraph = !checkMolCollapsion(mol);

        }
        return collapseGraph;
    }

    static int findMostBondedAtom(MoleculeGraph graph, MoleculeGraph[] frags) {
        int index = -1;
        int bondCount = -1;
        int aCount = graph.getAtomCount();
        for (int i = 0; i < aCount; i++) {
            MolAtom atom = graph.getAtom(i);
            // The comparison is strict, so ties go to the lowest index. The result is -1 when
            // every atom is fixed or the graph is empty.
            if (atom.getZ() != FIXED_Z && atom.getBondCount() > bondCount) {
                bondCount = atom.getBondCount();
                index = i;
            }
        }
        return index;
    }

}
