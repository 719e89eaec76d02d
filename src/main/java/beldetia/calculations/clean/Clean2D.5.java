package beldetia.calculations.clean;
import beldetia.common.util.BasicEnvironment;
import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.modules.SubstructureSearch;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;

public class Clean2D implements StereoConstants {
    /**
     * Placed ring atoms get z = 2.0 in layoutRing, and alignRingAtom finds placed neighbours by
     * that exact value. Both use the literal rather than this constant.
     */
    static final double FIXED_Z = 2.0D;
    static final double SCALE_THREE = 3.0D;
    static final double FIVE = 5.0D;
    static final double SCALE_TEN = 10.0D;

    private static final String[] DEFAULT_TEMPLATES = new String[]{
            "/beldetia/marvin/templates/bicycles.t",
            "/beldetia/marvin/templates/crown_ethers.t",
            "/beldetia/marvin/templates/heterocycles.t",
            "/beldetia/marvin/templates/cleantemplate.cxsmi"};
    private static final String[] FULLERENE_TEMPLATES = new String[]{
            "/beldetia/marvin/templates/bicycles.t",
            "/beldetia/marvin/templates/fullerenes.t",
            "/beldetia/marvin/templates/bridged_polycycles.t",
            "/beldetia/marvin/templates/cleancage.cxsmi"};

    FileOutputStream outputStream = null;

    private static int debugLevel2 = 0;
    static final int EIGHT = 8;

    // user template files are searched first, then the built-in templates
    static boolean tryTemplates(BitSet transBonds, BitSet outerAtoms, Molecule molecule, IntVector[] vectorArray, String[] templateFiles, int debugLevel) {
        if (debugLevel > 2) {
            System.err.println("\tTry from templates ");
        }

        int graphCode = hashGraph((MoleculeGraph) molecule);
        Molecule targetMolecule = new Molecule();

        if (matchTemplateFiles(templateFiles, false, 0, graphCode, targetMolecule, molecule, transBonds,
                outerAtoms, vectorArray, null, debugLevel)) {
            return true;
        }
        // Built-in slots follow the user files, so vectorArray needs templateFiles.length + 4
        // entries.
        if (matchTemplateFiles(DEFAULT_TEMPLATES, true, templateFiles.length, graphCode, targetMolecule, molecule,
                transBonds, outerAtoms, vectorArray, null, debugLevel)) {
            return true;
        }
        return false;
    }

    static boolean tryCageTemplates(BitSet transBonds, BitSet outerAtoms, Molecule molecule, IntVector[] vectorArray, boolean[] adamantaneFlag, int debugLevel) {
        if (debugLevel > 2) {
            System.err.println("\tTry from cage templates ");
        }

        int graphCode = hashGraph((MoleculeGraph) molecule);
        Molecule targetMolecule = new Molecule();

        // The cage files use slots 0 to 3 of vectorArray, starting at offset 0 like user template
        // files.
        if (matchTemplateFiles(FULLERENE_TEMPLATES, true, 0, graphCode, targetMolecule, molecule, transBonds,
                outerAtoms, vectorArray, adamantaneFlag, debugLevel)) {
            return true;
        }
        return false;
    }

    static boolean matchTemplateFiles(String[] templates, boolean fromJarFile, int offset, int graphCode, Molecule targetMolecule, Molecule molecule, BitSet transBonds, BitSet outerAtoms, IntVector[] vectorArray, boolean[] adamantaneFlag, int debugLevel) {

        int[] recordAddress = new int[1];

        try {

            int length = templates.length;

            templateLoop:
            for (int i = 0; i < length; ++i) {
                // Each file is read from its first record, so the cached position restarts at 0.
                recordAddress[0] = 0;
                InputStream inputStream = null;

                if (fromJarFile) {
                    inputStream = BasicEnvironment.getResourceAsStream(Molecule.class, templates[i]);
                } else {
                    try {
                        inputStream = new FileInputStream(templates[i]);
                    } catch (FileNotFoundException fileException) {
                    }
                }

                MolInputStream molInputStream;
                MRecordImporter importer;
                if (inputStream != null) {
                    molInputStream = new MolInputStream(inputStream);
                    importer = new MRecordImporter(molInputStream, null);
                    // Slot i + offset caches the record hashes of this file. A slot must always be
                    // used with the same file, because the cached hashes are record positions
                    // within it.
                    if (vectorArray[i + offset] == null) {
                        vectorArray[i + offset] = new IntVector();
                    }

                    IntVector graphHashes = vectorArray[i + offset];
                    if (debugLevel > 5) {
                        System.err.println("Use template file " + templates[i]);
                    }

                    // Records with an equal graph hash are only candidates. The loop keeps reading
                    // them until one passes matchTemplate. A false from readTemplateRecord means
                    // the file is exhausted, and the search moves to the next file.
                    do {
                        if (!readTemplateRecord(importer, targetMolecule, graphHashes, recordAddress, graphCode)) {
                            molInputStream.close();
                            continue templateLoop;
                        }

                        if (debugLevel > 3) {
                            System.err.println("Found a possible template");
                        }

                        // The flag is overwritten for every candidate, so on success it describes
                        // the template that matched.
                        if (adamantaneFlag != null) {
                            adamantaneFlag[0] = isAdamantane(targetMolecule);
                        }
                    } while (!matchTemplate(targetMolecule, molecule, transBonds, outerAtoms, debugLevel));

                    if (debugLevel > 3) {
                        System.err.println("\tCoordinate set from template");
                    }

                    molInputStream.close();
                    return true;
                }

                if (i != length - 1 && debugLevel2 == 1) {
                    System.err.println("Cannot find template file " + templates[i]);
                }
            }

            return false;
        } catch (IOException ioException) {
            if (debugLevel2 == 1) {
                System.err.println("Error in template file");
                ioException.printStackTrace();
            }

            return false;
        } catch (MRecordParseException parseException) {
            if (debugLevel2 == 1) {
                System.err.println("Error in template file");
                parseException.printStackTrace();
            }

            return false;
        }
    }

    static boolean isAdamantane(Molecule molecule) {
        String moleculeName = molecule.getName();
        // The comparison ignores case, and a missing name gives false.
        return moleculeName != null && moleculeName.toLowerCase().equals("adamantane");
    }

    //Hashes the graph based on atom count, bond count and the sum and product of the atoms' bond counts
    static int hashGraph(MoleculeGraph molecule) {
        int atomCount = molecule.getAtomCount();
        int bondCount = molecule.getBondCount();
        int previousBondCount = 0;
        int product = 1;

        for (int i = 0; i < atomCount; ++i) {
            int currentBondCount = molecule.getAtom(i).getBondCount();
            previousBondCount += currentBondCount;
            product *= currentBondCount;
        }

        // Equal graphs always give equal hashes, but different graphs can collide, so candidates
        // are confirmed by substructure search. For three atoms with two bonds each, the sum is 6
        // and the product is 8. One atom without bonds makes the product 0, and the
        // multiplications wrap on int overflow.
        return previousBondCount | product | atomCount * 1013904223 | 1664525 * bondCount + 1013904223;
    }

    // Reads the next template whose graph hash equals graphCode; hashes are cached in the vector,
    // terminated by Integer.MAX_VALUE once the whole file has been read
    static boolean readTemplateRecord(MRecordImporter recordImporter, Molecule targetMolecule, IntVector atomDifferentiatedGraphHashes, int[] currentRecordAddress, int graphCode) throws MRecordParseException, MolFormatException, IOException {
        // The cache holds one hash per record in file order: 0 means the record has not been
        // hashed yet, and a trailing Integer.MAX_VALUE means the whole file has been hashed.
        // recordAddress must always equal the importer's record position, because every record
        // before it has already been read or skipped.
        int recordAddress = currentRecordAddress[0];
        boolean hasEOFTag = atomDifferentiatedGraphHashes.size() != 0 && atomDifferentiatedGraphHashes.lastElement() == Integer.MAX_VALUE;
        int templatesCount = 0;
        if (hasEOFTag) {
            templatesCount = atomDifferentiatedGraphHashes.size() - 1;

            for (int i = recordAddress; i < templatesCount; ++i) {
                if (atomDifferentiatedGraphHashes.get(i) == graphCode) {
                    recordImporter.readMol(targetMolecule);
                    currentRecordAddress[0] = i + 1;
                    return true;
                }

                recordImporter.skipRecord();
            }

            currentRecordAddress[0] = templatesCount;
            return false;
        } else {
            templatesCount = 1;

            do {
                boolean recordRead = false;
                int atomDifferentiatedGraphHashesSize = atomDifferentiatedGraphHashes.size();
                // A record with no cached hash must be parsed to get its hash. Parsing consumes
                // it, so recordRead stops the read below from running a second time.
                if (recordAddress >= atomDifferentiatedGraphHashesSize || atomDifferentiatedGraphHashes.get(recordAddress) == 0) {
                    templatesCount = recordImporter.readMol(targetMolecule) != null ? 1 : 0;
                    if (templatesCount == 0) {
                        // At end of input the terminator is written right after the last hashed
                        // record. Later searches of this file then take the cache-only branch
                        // above.
                        atomDifferentiatedGraphHashes.setSize(recordAddress + 1);
                        atomDifferentiatedGraphHashes.setElementAt(Integer.MAX_VALUE, recordAddress);
                        return false;
                    }

                    recordRead = true;
                    if (recordAddress >= atomDifferentiatedGraphHashesSize) {
                        atomDifferentiatedGraphHashes.setSize(recordAddress + 1);
                    }

                    atomDifferentiatedGraphHashes.setElementAt(hashGraph((MoleculeGraph) targetMolecule), recordAddress);
                }

                if (atomDifferentiatedGraphHashes.get(recordAddress) == graphCode) {
                    // When the hash came from the cache, the record is read only now. A null from
                    // readMol means end of input, and the loop stops.
                    if (recordRead || (templatesCount = recordImporter.readMol(targetMolecule) != null ? 1 : 0) != 0) {
                        ++recordAddress;
                        currentRecordAddress[0] = recordAddress;
                        return true;
                    }
                } else if (!recordRead) {
                    // A cached record that does not match is still skipped, so that the importer
                    // stays aligned with recordAddress.
                    templatesCount = recordImporter.skipRecord() != null ? 1 : 0;
                }

                ++recordAddress;
            } while (templatesCount != 0);

            return false;
        }
    }

    /**
     * The first parameter is the substructure query and the second is the target. The first match
     * that passes checkBondStereo and places every outerAtoms atom on the target's traced outer
     * ring wins. Otherwise the last match that passed the stereo check is used.
     */
    static boolean matchTemplate(Molecule molecule, Molecule target, BitSet transBonds, BitSet outerAtoms, int debugLevel) {
        if (debugLevel > 8) {
            System.err.println("Match target start ");
        }

        int labeledAtomCount = outerAtoms == null ? 0 : outerAtoms.cardinality();
        int atomCount = molecule.getAtomCount();
        SubstructureSearch substructureSearch = new SubstructureSearch();
        substructureSearch.setQuery(molecule);
        substructureSearch.setTarget(target);
        substructureSearch.setIgnoreAtomType(true);
        substructureSearch.setIgnoreBondType(true);
        substructureSearch.setIgnoreHybridization(true);
        substructureSearch.setIgnoreCharge(true);
        int[] result = null;
        int found = 1;

        boolean hasMatch = substructureSearch.findFirst();

        for (boolean nextMatchFound = hasMatch; nextMatchFound; nextMatchFound = substructureSearch.findNext()) {
            if (debugLevel > 8) {
                System.err.println("Try  match ");
            }

            int[] currentResult = substructureSearch.getResult();
            if (checkBondStereo(molecule, target, currentResult, transBonds)) {
                result = result == null ? new int[atomCount] : result;
                System.arraycopy(currentResult, 0, result, 0, atomCount);
                // With no labeled atoms, any stereo-valid match is taken at once.
                if (labeledAtomCount == 0 || countSetAtomsWithLabel(target, currentResult, outerAtoms) == labeledAtomCount) {
                    if (debugLevel > 7) {
                        System.err.println("Match target found");
                    }

                    copyCoordinates(molecule, target, currentResult);
                    return true;
                }
            }
        }

        if (result != null) {
            copyCoordinates(molecule, target, result);
            return true;
        } else {
            if (debugLevel > 8) {
                System.err.println("Match target not found");
            }

            return false;
        }
    }

    static void copyCoordinates(Molecule query, Molecule target, int[] map) {
        int atomCount = query.getAtomCount();

        for (int i = 0; i < atomCount; ++i) {
            // Query atom i receives the location of target atom map[i], so map must cover every
            // query atom.
            query.getAtom(i).setLocation(target.getAtom(map[i]).getLocation());
        }

    }

    /**
     * map takes query atom indexes to target atom indexes. propertyBits is indexed by query bond
     * and must not be null.
     */
    static boolean checkBondStereo(MoleculeGraph query, MoleculeGraph target, int[] map, BitSet propertyBits) {
        BondTable bondTable = target.getBondTable();
        int bondCount = query.getBondCount();
        int[] neighbourIndexes = new int[4];

        for (int i = 0; i < bondCount; ++i) {
            MolBond bond = query.getBond(i);
            neighbourIndexes[1] = query.indexOf(bond.getAtom1());
            neighbourIndexes[2] = query.indexOf(bond.getAtom2());
            if (bond.getType() == 2) {
                // The masked flags are compared directly with the result of rangesOverlap, so both
                // must use the same flag values.
                int bondStereo = bond.getFlags() & 192;
                if (bondStereo != 0) {
                    // The two reference atoms of the double bond and its two ends give the four
                    // points tested in the target layout.
                    neighbourIndexes[0] = query.indexOf(bond.getCTAtom1());
                    neighbourIndexes[3] = query.indexOf(bond.getCTAtom4());
                    double[][] coordinates = new double[4][2];

                    for (int k = 0; k < 4; ++k) {
                        MolAtom atom = target.getAtom(map[neighbourIndexes[k]]);
                        coordinates[k][0] = atom.getX();
                        coordinates[k][1] = atom.getY();
                    }

                    int bondStereoInTarget = rangesOverlap(coordinates[0], coordinates[1], coordinates[2], coordinates[3]);
                    if (bondStereo != bondStereoInTarget) {
                        return false;
                    }
                }
            }

            // For a marked bond, the mapped atoms must be bonded in the target. That bond must not
            // cross another bond, and its four-point test must give 128.
            if (propertyBits.get(i)) {
                int edgeIndex = bondTable.getBondIndex(map[neighbourIndexes[1]], map[neighbourIndexes[2]]);
                if (crossesAnyBond(target.getBond(edgeIndex), target)) {
                    return false;
                }

                neighbourIndexes[0] = query.indexOf(bond.getCTAtom1());
                neighbourIndexes[3] = query.indexOf(bond.getCTAtom4());
                double[][] location = new double[4][2];

                for (int j = 0; j < 4; ++j) {
                    MolAtom atom = target.getAtom(map[neighbourIndexes[j]]);
                    location[j][0] = atom.getX();
                    location[j][1] = atom.getY();
                }

                if (rangesOverlap(location[0], location[1], location[2], location[3]) != 128) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * The bits are query atom indexes. Each one counts only if its mapped target atom lies on the
     * outer ring traced in the target.
     */
    static int countSetAtomsWithLabel(Molecule target, int[] map, BitSet bitSet) {
        BitSet ring = traceRing(target);
        int nextAtom = 0;

        for (int i = bitSet.nextSetBit(0); i >= 0; i = bitSet.nextSetBit(i + 1)) {
            if (ring.get(map[i])) {
                ++nextAtom;
            }
        }

        return nextAtom;
    }

    // walks the outer ring starting at the leftmost atom
    static BitSet traceRing(Molecule molecule) {
        int atomCount = molecule.getAtomCount();
        BitSet foundAtoms = new BitSet(atomCount);
        double smallestX = Double.MAX_VALUE;
        int foundAtomId = 0;

        // On equal x the first atom wins. The molecule must not be empty, and the starting atom
        // needs at least one bond.
        for (int i = 0; i < atomCount; ++i) {
            MolAtom atom = molecule.getAtom(i);
            if (atom.getX() < smallestX) {
                smallestX = atom.getX();
                foundAtomId = i;
            }
        }

        foundAtoms.set(foundAtomId);
        MolAtom atom = molecule.getAtom(foundAtomId);
        int bondCount = atom.getBondCount();

        double smallestY = Double.MAX_VALUE;
        MolAtom previousAtom = null;

        for (int i = 0; i < bondCount; ++i) {
            MolAtom currentAtom = atom.getLigand(i);
            if (currentAtom.getY() < smallestY) {
                smallestY = currentAtom.getY();
                previousAtom = currentAtom;
            }
        }

        int atomIndex = -1;

        int currentAtomIndex;
        do {
            // The atom just reached is passed first and the atom it came from second. The walk
            // stops once it returns to an atom already marked.
            MolAtom currentAtom = nextRingAtom(previousAtom, atom);
            currentAtomIndex = molecule.indexOf(currentAtom);
            foundAtoms.set(molecule.indexOf(previousAtom));
            atom = previousAtom;
            previousAtom = currentAtom;
        } while (!foundAtoms.get(currentAtomIndex));

        return foundAtoms;
    }

    /**
     * This picks the neighbour with the smallest angle relative to the incoming direction.
     * Differences are compared as they come, without wrapping into one turn. The result is null
     * when the only neighbour is previousAtom.
     */
    static MolAtom nextRingAtom(MolAtom atom, MolAtom previousAtom) {
        int bondCount = atom.getBondCount();
        DPoint3 atomLocation = atom.getLocation();
        double angle = atomLocation.angle2D(previousAtom.getX(), previousAtom.getY());
        double minAngle = Double.MAX_VALUE;
        MolAtom nextAtom = null;

        for (int i = 0; i < bondCount; ++i) {
            MolAtom currentAtom = atom.getLigand(i);
            if (currentAtom != previousAtom) {
                double currentAngle = atomLocation.angle2D(currentAtom.getX(), currentAtom.getY()) - angle;
                if (currentAngle < minAngle) {
                    minAngle = currentAngle;
                    nextAtom = currentAtom;
                }
            }
        }

        return nextAtom;
    }

    /**
     * coordinates holds x,y pairs for the set's atoms in ascending atom index order. The ring
     * needs at least one atom already in fixedAtoms. With one shared atom the ring pivots on it;
     * with more, only the first two are used.
     */
    static void layoutRing(double[] coordinates, MoleculeGraph originalMolecule, BitSet unmodifiableBondSet, BitSet fixedAtoms, int debugLevel) {
        if (debugLevel > 4) {
            System.err.println("connect to system ");
            System.err.println("ring atoms " + unmodifiableBondSet + " fixed atoms " + fixedAtoms + " coordintates " + coordinates.length);
        }

        BitSet comparedAtoms = (BitSet) unmodifiableBondSet.clone();
        comparedAtoms.and(fixedAtoms);
        if (comparedAtoms.cardinality() == 1) {
            alignRingAtom(comparedAtoms.nextSetBit(0), coordinates, unmodifiableBondSet, originalMolecule);
        } else {
            int atomIndex1 = comparedAtoms.nextSetBit(0);
            int atomIndex2 = comparedAtoms.nextSetBit(atomIndex1 + 1);
            if (debugLevel > 4) {
                System.err.println(atomIndex1 + "-" + atomIndex2 + " common atoms");
            }

            alignRingPair(atomIndex1, atomIndex2, coordinates, unmodifiableBondSet, fixedAtoms, false, originalMolecule, debugLevel);
        }

        int counter = 0;

        for (int atomIndex = unmodifiableBondSet.nextSetBit(0); atomIndex >= 0; atomIndex = unmodifiableBondSet.nextSetBit(atomIndex + 1)) {
            // z = 2.0 and the fixedAtoms bit mark the atom as placed for later rings.
            originalMolecule.getAtom(atomIndex).setXYZ(coordinates[counter * 2], coordinates[1 + counter * 2], 2.0D);
            ++counter;
            fixedAtoms.set(atomIndex);
        }

    }

    // moves the ring onto the shared atom and turns it away from the already placed neighbours
    static boolean alignRingAtom(int atomIndex, double[] coordinates, BitSet unmodifiableBondSet, MoleculeGraph originalMolecule) {
        CTransform3D transformation = new CTransform3D();
        MolAtom atom = originalMolecule.getAtom(atomIndex);
        // An atom's pair index is the number of set bits below it. For example, with bits {3, 7,
        // 9}, atom 9 is pair 2.
        int index = countBitsBelow(unmodifiableBondSet, atomIndex);
        transformation.setTranslation(atom.getX() - coordinates[2 * index], atom.getY() - coordinates[1 + 2 * index], 0.0D);
        transformPoints2D(coordinates, transformation);
        double[] centroid = ringCentroid(coordinates);
        double[] neighbourCenter = new double[2];
        int neighbourCount = 0;

        for (int i = atom.getBondCount() - 1; i >= 0; --i) {
            MolAtom ligand = atom.getLigand(i);
            if (ligand.getZ() == 2.0D) {
                neighbourCenter[0] += ligand.getX();
                neighbourCenter[1] += ligand.getY();
                ++neighbourCount;
            }
        }

        // At least one neighbour with z 2.0 is expected here.
        neighbourCenter[0] /= neighbourCount;
        neighbourCenter[1] /= neighbourCount;
        DPoint3 location = atom.getLocation();
        // After this rotation the ring centroid lies opposite the mean of the placed neighbours.
        // If the neighbours lie due east of the atom, the centroid is turned due west.
        double rotation = location.angle2D(neighbourCenter[0], neighbourCenter[1]) + 3.141592653589793D - location.angle2D(centroid[0], centroid[1]);
        transformation.setIdentity();
        transformation.setRotation(0.0D, 0.0D, 1.0D, rotation);
        transformation.setRotationCenter(location);
        transformPoints2D(coordinates, transformation);
        return true;
    }

    static boolean alignRingPair(int atomIndex1, int atomIndex2, double[] coordinates, BitSet unmodifiableBondSet, BitSet fixedAtoms, boolean otherSide, MoleculeGraph originalMolecule, int debugLevel) {
        CTransform3D transformation = new CTransform3D();
        MolAtom atom1 = originalMolecule.getAtom(atomIndex1);
        int index1 = countBitsBelow(unmodifiableBondSet, atomIndex1);
        transformation.setTranslation(atom1.getX() - coordinates[2 * index1], atom1.getY() - coordinates[1 + 2 * index1], 0.0D);
        transformPoints2D(coordinates, transformation);
        DPoint3 location = atom1.getLocation();
        MolAtom atom2 = originalMolecule.getAtom(atomIndex2);
        int index2 = countBitsBelow(unmodifiableBondSet, atomIndex2);
        // Only the direction to atom2 is matched; the ring is not scaled.
        double rotation = location.angle2D(atom2.getX(), atom2.getY()) - location.angle2D(coordinates[2 * index2], coordinates[1 + 2 * index2]);
        transformation.setIdentity();
        transformation.setRotation(0.0D, 0.0D, 1.0D, rotation);
        transformation.setRotationCenter(location);
        transformPoints2D(coordinates, transformation);
        double[] fixedCoordinates = new double[2 * fixedAtoms.cardinality()];

        int counter = 0;
        for (int fixedIndex = fixedAtoms.nextSetBit(0); fixedIndex >= 0; fixedIndex = fixedAtoms.nextSetBit(fixedIndex + 1)) {
            MolAtom fixedAtom = originalMolecule.getAtom(fixedIndex);
            fixedCoordinates[2 * counter] = fixedAtom.getX();
            fixedCoordinates[1 + 2 * counter] = fixedAtom.getY();
            ++counter;
        }

        double[] sharedEdge = new double[]{coordinates[index1 * 2], coordinates[index1 * 2 + 1], coordinates[index2 * 2], coordinates[index2 * 2 + 1]};
        boolean reflectionCloser = reflectionIsCloser(sharedEdge[0], sharedEdge[1], sharedEdge[2], sharedEdge[3], coordinates, fixedCoordinates);
        // With otherSide false, the ring is mirrored across the shared edge exactly when
        // reflectionIsCloser returns false. otherSide true inverts this.
        if (!otherSide ^ reflectionCloser) {
            if (debugLevel > 4) {
                System.err.println("Setup ring at the other side ");
            }

            reflectAcrossLine(sharedEdge[0], sharedEdge[1], sharedEdge[2], sharedEdge[3], coordinates);
        }

        return true;
    }

    //returns coordinates belonging to the ring
    static double[] computeRingCoordinates(MoleculeGraph originalMolecule, int[] ringAtomIndexes, BitSet fixedAtoms, BondTable bondTable, int debugLevel) {
        int ringAtomCount = ringAtomIndexes.length;
        boolean isAromatic = true;
        BitSet transBonds = new BitSet();
        BitSet cisBonds = new BitSet();

        // ringAtomIndexes must list the ring in walk order. Each step looks at four consecutive
        // atoms, with wrap-around, and the bond between the middle two.
        for (int i = 0; i < ringAtomCount; ++i) {
            int firstAtomIndex = ringAtomIndexes[i];
            int secondAtomIndex = ringAtomIndexes[(i + 1) % ringAtomCount];
            int atomIndexKMinus1 = ringAtomIndexes[(i + 2) % ringAtomCount];
            int thirdAtomIndex = ringAtomIndexes[(i + 3) % ringAtomCount];
            int bondIndex = bondTable.getBondIndex(secondAtomIndex, atomIndexKMinus1);
            MolBond bond = originalMolecule.getBond(bondIndex);
            if (bond.getType() == 2) {
                int stereo = bond.getFlags() & 448;
                if (stereo == 128 || stereo == 64) {
                    // The stereo is re-expressed relative to the ring neighbours on both sides of
                    // the bond, and then filed as cis or trans.
                    int flippedStereo = bond.transformCT(originalMolecule.getAtom(firstAtomIndex), originalMolecule.getAtom(thirdAtomIndex), stereo);
                    if (flippedStereo == 64) {
                        cisBonds.set(bondIndex);
                    } else if (flippedStereo == 128) {
                        transBonds.set(bondIndex);
                    }
                }
            } else if (bond.getType() != 4) {
                isAromatic = false;
            }
        }

        if (debugLevel > 1) {
            System.err.println("\tsingleRingCoordinate ring count " + ringAtomCount + " aromatic " + isAromatic);
        }

        if (isAromatic) {
            double[] ringCoordinates = new double[ringAtomIndexes.length * 2];
            fillRegularPolygon(ringCoordinates);
            if (debugLevel > 2) {
                System.err.println("\tIdealpolygon format " + (ringCoordinates != null));
            }
            return ringCoordinates;
        } else if (ringAtomCount == 10) {
            double[] ringCoordinates = new double[2 * ringAtomCount];
            if (debugLevel > 2) {
                System.err.println("\t RingSize 10 ");
            }

            CTransform3D transformation = new CTransform3D();

            // The template is shifted in place below, so it is set up again on each call.
            setupHexagonTemplate(HEXAGON_TEMPLATE);

            int k;
            for (k = 0; k < 4; ++k) {
                ringCoordinates[2 * k] = HEXAGON_TEMPLATE[k].x;
                ringCoordinates[2 * k + 1] = HEXAGON_TEMPLATE[k].y;
            }

            // Hexagon points 0 to 3 become ring positions 0 to 3, and points 4 and 5 become
            // positions 8 and 9. The shifted copy's points 2 to 5 fill positions 4 to 7.
            ringCoordinates[16] = HEXAGON_TEMPLATE[4].x;
            ringCoordinates[17] = HEXAGON_TEMPLATE[4].y;
            ringCoordinates[18] = HEXAGON_TEMPLATE[5].x;
            ringCoordinates[19] = HEXAGON_TEMPLATE[5].y;
            // shift the hexagon to form the second half of the ten-membered ring
            transformation.setTranslation(HEXAGON_TEMPLATE[4].x, 0.0D, 0.0D);
            transformPoints(HEXAGON_TEMPLATE, transformation);

            for (k = 2; k < 6; ++k) {
                ringCoordinates[(k + 2) * 2] = HEXAGON_TEMPLATE[k].x;
                ringCoordinates[2 * (k + 2) + 1] = HEXAGON_TEMPLATE[k].y;
            }

            boolean transformed = transformCisTrans(originalMolecule, ringAtomIndexes, ringCoordinates, null, null, transBonds, cisBonds,
                    bondAtomSet(fixedAtoms, originalMolecule), bondTable, debugLevel);
            if (debugLevel > 2) {
                System.err.println("\t ringSize 10  " + transformed);
            }

            // If the cis/trans placement fails, the ten-membered ring falls through to the generic
            // polygon.
            if (transformed) {
                return ringCoordinates;
            }
        } else {
            int ropeSize;
            double[] coords;
            if (ringAtomCount > 10 && (ringAtomCount - 10) % 2 == 0) {
                // For example, 12 atoms give 3 and 14 atoms give 4. On the odd branch, 11 atoms
                // give 3 and 13 atoms give 4.
                ropeSize = (ringAtomCount - 10) / 2;
                ropeSize += 2;
                coords = idealRingCoords(originalMolecule, ringAtomIndexes, ropeSize, fixedAtoms, transBonds, cisBonds,
                        bondTable, debugLevel);
                if (debugLevel > 2) {
                    System.err.println("\tEVEN double row format " + (coords != null ? "set" : "not successfull"));
                }

                if (coords != null) {
                    return coords;
                }
            } else if (ringAtomCount > 10 && (ringAtomCount - 10) % 2 == 1) {
                ropeSize = (ringAtomCount - 9) / 2;
                ropeSize += 2;
                coords = idealRingCoords(originalMolecule, ringAtomIndexes, ropeSize, fixedAtoms, transBonds, cisBonds,
                        bondTable, debugLevel);
                if (debugLevel > 2) {
                    System.err.println("\tODD double row format " + (coords != null ? "set" : "not successfull"));
                }

                if (coords != null) {
                    return coords;
                }
            }
        }

        // This is reached for non-aromatic rings under 10 atoms and for every failed special
        // layout.
        return buildPolygonCoords(originalMolecule, ringAtomIndexes, fixedAtoms, null, transBonds, cisBonds, bondTable, debugLevel);
    }

    // collects the end atoms of the given bonds
    static BitSet bondAtomSet(BitSet bonds, MoleculeGraph graph) {
        // The bits are bond indexes. An atom shared by several bonds is set once.
        if (bonds == null) {
            return null;
        } else {
            BitSet atoms = new BitSet(graph.getAtomCount());

            for (int bondIndex = bonds.nextSetBit(0); bondIndex >= 0; bondIndex = bonds.nextSetBit(bondIndex + 1)) {
                MolBond bond = graph.getBond(bondIndex);
                atoms.set(graph.indexOf(bond.getAtom1()));
                atoms.set(graph.indexOf(bond.getAtom2()));
            }

            return atoms;
        }
    }

}
