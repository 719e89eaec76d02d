/*
 * Cleans molecule layouts. The public entry points route a graph by its runtime type either to
 * Clean2D for 2D work or to Clean3D for 3D optimization. They report success only when that
 * cleaner returns 0, and the graph's dimension is set only on success. For a Molecule in 2D, GUI
 * contraction is switched on when sgroups exist and it was off, the collapsed expandable sgroups
 * are recorded, the molecule is cleaned and normalized, each collapsed superatom's own graph is
 * cleaned, and contraction is switched back off in a finally block. Normalization contracts
 * superatoms, lays out peptide-like molecules in rows of alternating direction and recalculates
 * reaction arrows.
 */
package beldetia.calculations.clean;

import beldetia.common.util.MProgressMonitor;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

public class Cleaner {


    /**
     * SelectionMolecule is tested before Molecule, so a selection takes the selection path.
     * Because m is declared a MoleculeGraph, the third test holds for any non-null argument, and a
     * null m fails every test and returns false.
     */
    public static boolean clean(MoleculeGraph m, int dim, String options, MProgressMonitor pmt) {
        if (m instanceof SelectionMolecule) {
            return cleanSelection((SelectionMolecule) m, dim, options, pmt);
        } else if (m instanceof Molecule) {
            return cleanMolecule((Molecule) m, dim, options, pmt);
        } else if (m instanceof MoleculeGraph) {
            return cleanGraph(m, dim, options, pmt);
        } else {
            return false;
        }
    }

    public static boolean clean(MoleculeGraph m, int dim, String options) {
        return clean(m, dim, options, null);
    }

    /**
     * Runs one Clean2D pass over base with sub and indexList and maps result code 0 to true.
     * Unlike the other entry points, it neither sets the dimension nor touches GUI contraction.
     */
    public static boolean partialClean(MoleculeGraph base,
                                       MoleculeGraph sub,
                                       int[] indexList,
                                       String options) {
        Clean2D c2d = new Clean2D();
        if (c2d.clean(base, options, sub, indexList) == 0) {
            return true;
        }
        return false;
    }


    /**
     * A Molecule goes to cleanAtoms, which remaps the indices if it has to contract sgroups. Any
     * other graph goes straight to cleanSubset, which only handles dim 2.
     */
    public static boolean partialClean(MoleculeGraph m, int dim, int[] parts, String options) {
        if (m instanceof Molecule) {
            return cleanAtoms((Molecule) m, dim, parts, options);
        } else if (m instanceof MoleculeGraph) {
            return cleanSubset(m, dim, parts, options);
        } else {
            return false;
        }
    }

    public static boolean partialClean(Molecule base, Molecule[] sub, String options) {
        boolean contractHere = false;

        // Contraction is switched on only when there are sgroups and it was off, so the finally
        // block undoes exactly this call's change and leaves an already contracted molecule as it
        // was.
        if ((base.getSgroupCount() != 0) && !base.isGUIContracted()) {
            contractHere = true;
        }

        boolean ok;
        if (contractHere) {
            base.setGUIContracted(true);
        }
        try {
            Sgroup[] collapsed = collectExpandableSgroups(base);

            Clean2D c2d = new Clean2D();
            ok = c2d.clean(base, options, sub) == 0;
            if (ok) {
                normalizeLayout(base);
            }

            // Superatom graphs are cleaned in 2D whether or not the main clean succeeded; only the
            // returned value reflects Clean2D's result.
            cleanSuperatomAttachments(collapsed, 2, options);

        } finally {
            if (contractHere) {
                base.setGUIContracted(false);
            }
        }
        return ok;
    }




    /**
     * Dim 2 works on any graph and dim 3 needs a Molecule. Anything else, for example dim 1, or
     * dim 3 on a plain graph, returns false and leaves the dimension unchanged.
     */
    private static boolean cleanGraph(MoleculeGraph m, int dim, String options, MProgressMonitor pmt) {
        if (dim == 2) {
            Clean2D c2d = new Clean2D();
            if (c2d.clean(m, options) == 0) {
                m.setDim(dim);
                return true;
            } else {
                return false;
            }
        } else if (dim == 3) {
            if (m instanceof Molecule) {
                Clean3D c3d = new Clean3D();
                if (c3d.optimization3D((Molecule) m, options, pmt) == 0) {
                    m.setDim(dim);
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    private static boolean cleanSubset(MoleculeGraph m, int dim, int[] atomList, String options) {
        if (dim == 2) {
            Clean2D c2d = new Clean2D();
            // The option string always gets an "f" prefix: null options become "f" and "xyz"
            // becomes "fxyz".
            if (c2d.clean(m, "f" + (options == null ? "" : options), atomList) == 0) {
                m.setDim(dim);
                return true;
            } else {
                return false;
            }
        }
        return false;
    }


    private static boolean cleanMolecule(Molecule m, int dim, String options, MProgressMonitor pmt) {
        // Every dim other than 3 takes this contracted path, but cleanGraph succeeds only for 2,
        // so dim 0 still returns false after the contraction bookkeeping.
        if (dim != 3) {
            boolean contractHere = false;
            
            if ((m.getSgroupCount() != 0) && !m.isGUIContracted()) {
                contractHere = true;
            }

            if (contractHere) {
                m.setGUIContracted(true);
            }
            try {
                Sgroup[] collapsed = collectExpandableSgroups(m);

                boolean ok = cleanGraph(m, dim, options, null);
                if (ok) {
                    normalizeLayout(m);
                }

                cleanSuperatomAttachments(collapsed, dim, options);

                return ok;
            } finally {
                if (contractHere) {
                    m.setGUIContracted(false);
                }
            }


        } else {
            // The 3D path expands a contracted molecule and does not contract it again, so the
            // caller gets it back expanded.
            if (m.isGUIContracted()) {
                m.setGUIContracted(false);
            }
            if ((options != null) && options.contains("prehydrogenize")) {
                m.ungroupSgroup(1);
                m.ungroupSgroup(0);
            }
            boolean ok = cleanGraph(m, dim, options, pmt);
            if (ok) {
                normalizeLayout(m);
            }

            return ok;
        }
    }

    // Adds temporary placeholder atoms at the attachment points of each collapsed
    // superatom, cleans the superatom's graph and then removes the placeholders.
    private static void cleanSuperatomAttachments(Sgroup[] groups, int dim, String options) {
        int len = groups == null ? 0 : groups.length;

        for (int i = 0; i < len; ++i) {
            if (groups[i] instanceof SuperatomSgroup) {
                SuperatomSgroup sg = (SuperatomSgroup) groups[i];
                SelectionMolecule parent = sg.getParentSgroupGraph();
                MolAtom[] atoms = sg.getAttachAtoms();

                for (int j = 0; j < atoms.length; ++j) {
                    MolAtom atom = atoms[j];
                    // One placeholder atom with alias "attach" is added per attachment atom: the
                    // atom goes into the superatom's graph and its bond into the parent molecule,
                    // giving each attachment atom an extra neighbour during the clean.
                    MolAtom placeholder = new MolAtom(136);
                    placeholder.setAliasstr("attach");
                    MolBond b = new MolBond(atom, placeholder);
                    parent.add(placeholder);
                    sg.getParentMolecule().add(b);
                }
                cleanGraph(parent, dim, options, null);

                // For each attachment atom, this loop finds the first ligand with the placeholder
                // number and alias, then removes that bond and atom. The break stops the scan once
                // bond indices have shifted and matches the single placeholder added per atom.
                for (int j = 0; j < atoms.length; ++j) {
                    MolAtom atom = atoms[j];
                    for (int a = 0; a < atom.getBondCount(); ++a) {
                        MolAtom ligand = atom.getLigand(a);
                        if ((ligand.getAtno() == 136) && (ligand.getAliasstr() == "attach")) {
                            MolBond b = atom.getBond(a);
                            sg.getParentMolecule().removeBond(b);
                            parent.removeAtom(ligand);

                            break;
                        }
                    }
                }
            }
        }
    }


    private static boolean cleanAtoms(Molecule m, int dim, int[] atoms, String options) {
        // Masking with 3 keeps the two low bits: 2 stays 2, 3 stays 3, and 6 becomes 2.
        dim = dim & 3;
        boolean contractHere = false;
        if ((m.getSgroupCount() != 0) && !m.isGUIContracted()) {
            contractHere = true;
        }
        if (contractHere) {
            MolAtom[] expandedAtoms = m.getAtomArray();
            m.setGUIContracted(true);
            int[] contractedIdx = new int[atoms.length];
            int j = 0;
            for (int i = 0, ie = atoms.length; i < ie; ++i) {
                // Incoming indices refer to the expanded atom array captured before contracting.
                // Each atom is looked up again in the contracted molecule, and atoms hidden by
                // contraction give a negative index and are dropped. For example, {0, 4, 5} with
                // atom 4 inside a collapsed group becomes two contracted indices.
                int idx = m.indexOf(expandedAtoms[atoms[i]]);
                if (idx >= 0) {
                    contractedIdx[j++] = idx;
                }
            }
            atoms = new int[j];
            System.arraycopy(contractedIdx, 0, atoms, 0, j);
        }
        try {
            return cleanSubset(m, dim, atoms, options);
        } finally {
            if (contractHere) {
                m.setGUIContracted(false);
            }
        }
    }


    private static boolean cleanSelection(SelectionMolecule ss, int dim, String options, MProgressMonitor pmt) {
        dim = dim & 0x3;
        if (dim == 2) {
            boolean brk = false;
            int[] list = null;
            SelectionMolecule src = new SelectionMolecule();
            // Builds src as the union of the parent molecules of all selected atoms. If any atom
            // has no parent, the loop stops and the selection alone is cleaned with a null index
            // list.
            for (int i = ss.getAtomCount() - 1; i >= 0; --i) {
                MolAtom ma = ss.getAtom(i);
                if (ma.getParent() != null) {
                    src.fuse(ma.getParent());
                } else {
                    brk = true;
                    break;
                }
            }
            if (brk) {
                src = ss;
            } else {
                // The list gets one slot per src atom outside the selection, which relies on every
                // selected atom being in src; indices are gathered from the highest down.
                list = new int[src.getAtomCount() - ss.getAtomCount()];
                int idx = 0;
                for (int i = src.getAtomCount() - 1; i >= 0; --i) {
                    if (!ss.contains(src.getAtom(i))) {
                        list[idx++] = i;
                    }
                }
            }

            for (int i = 0; i < src.getAtomCount(); ++i) {
                src.getAtom(i).setFlags(src.getLocalParity(i));
            }

            // A "2" is appended here and cleanSubset then prefixes "f", so null options end up as
            // "f2" and "c" as "fc2".
            return cleanSubset(src, 2, list, options == null ? "2" : options + "2");
        } else {
            return cleanGraph(ss, dim, options, pmt);
        }
    }


    private static Sgroup[] collectExpandableSgroups(Molecule m) {
        Sgroup[] arr = m.getSortedSgroups();
        Sgroup[] collapsed = new Sgroup[arr.length];
        int count = 0;
        // Walking the sorted array backwards lists the collapsed groups in reverse sorted order.
        // When none is collapsed, null is returned rather than an empty array.
        for (int i = arr.length - 1; i >= 0; --i) {
            Sgroup g = arr[i];
            if ((g instanceof Expandable) && !((Expandable)g).isExpanded()) {
                collapsed[count++] = g;
            }
        }

        if (count > 0) {
            Sgroup[] result = new Sgroup[count];
            System.arraycopy(collapsed, 0, result, 0, count);
            return result;
        }
        return null;
    }


    private static void contractSuperatoms(Molecule m) {
        for (int i = 0; i < m.getSgroupCount(); ++i) {
            Sgroup sg = m.getSgroup(i);
            if (sg instanceof SuperatomSgroup) {
                SuperatomSgroup sup = (SuperatomSgroup)sg;
                if (sup.getXState() == 3) {
                    sup.contract(0);
                }
            }
        }
    }

    private static boolean isPeptide(Molecule m) {
        if (m.getInputFormat() == null) {
            return false;
        }
        // Requires an input format mentioning "peptide", more than three atoms, every atom between
        // the first and last to be an SgroupAtom, atom number 8 last and atom number 1 first. For
        // 5 atoms, atoms 1 to 3 are checked, and the loop stops at the first non-SgroupAtom.
        boolean ok = m.getInputFormat().indexOf("peptide") >= 0;
        if (ok) {
            int count = m.getAtomCount();
            for (int i = 1; (i < count - 1) && ok; ++i) {
                ok = m.getAtom(i) instanceof SgroupAtom;
            }
            ok = (count > 3) && ok;
            if (ok) {
                ok = m.getAtom(count - 1).getAtno() == 8;
                if (ok) {
                    ok = m.getAtom(0).getAtno() == 1;
                }
            }
        }
        return ok;
    }

    // Lays out the residue superatoms in rows of MAXCOL, alternating the row
    // direction, then places the terminal atoms next to the first and last residue.
    private static void layoutSgroups(Molecule m) {
        final double ROW_SPACING = 1.5;
        boolean forward = true;
        int numOfSgroups = m.getSgroupCount();
        double start = 0, sdiff = 0;
        double endx = 0;
        double endy = 0;
        int cnt = 0;
        boolean firstRowOpen = true;
        final int MAXCOL = 14;

        DPoint3 firstSGroup = new DPoint3();
        DPoint3 lastSGroup = new DPoint3();
        for (int i = 0; i < numOfSgroups; ++i) {
            SuperatomSgroup sg = (SuperatomSgroup)m.getSgroup(i);
            SgroupAtom superAtom = (SgroupAtom)sg.getSuperAtom();
            DPoint3 location = superAtom.getLocation();

            if (i == 0) {
                start = location.x;
            } else if (firstRowOpen && (cnt == MAXCOL)) {
                firstRowOpen = false;
                endx = location.x;
            }
            // sdiff is the first superatom's x minus the second's, both read before they are
            // moved. With the first at 0 and the second at 1.5, sdiff is -1.5, so forward rows
            // place residues at 0, 1.5, 3 and so on.
            if (i == 0) {
                sdiff = location.x;
            } else if (i == 1) {
                sdiff -= location.x;
            }

            location.y -= endy;
            if (forward) {
                location.x = start - sdiff * cnt;
            } else {
                location.x = endx + sdiff * cnt;
            }
            boolean next = false;
            // After a row reaches MAXCOL the direction flips and the next rows move down by ROW_SPACING.
            // The residue that closes the row is not counted, so the next row restarts at column
            // 0.
            if (cnt == MAXCOL) {
                forward = !forward;
                cnt = 0;
                next = true;
                endy += ROW_SPACING;
            }

            superAtom.setLocation(location);
            if (i == 0) {
                firstSGroup = location;
            } else if (i == numOfSgroups - 1) {
                lastSGroup = location;
            }
            if (!next) {
                ++cnt;
            }
        }

        int count = m.getAtomCount();
        MolAtom end = m.getAtom(count - 1);
        MolAtom startAtom = m.getAtom(0);
        // The last terminal atom goes one spacing past the last residue along its row. When cnt is
        // 0, the last residue closed its row and the direction has already flipped, so the sign is
        // reversed.
        if (cnt == 0) {
            if (forward) {
                lastSGroup.x = lastSGroup.x + sdiff;
            } else {
                lastSGroup.x = lastSGroup.x - sdiff;
            }
        } else if (forward) {
            lastSGroup.x = lastSGroup.x - sdiff;
        } else {
            lastSGroup.x = lastSGroup.x + sdiff;
        }
        DPoint3 startLocation = new DPoint3(firstSGroup);
        startLocation.x += sdiff;

        end.setLocation(lastSGroup);
        startAtom.setLocation(startLocation);


        // A positive sdiff leaves the start atom to the right of the first residue, so every x is
        // mirrored. With sdiff -1.5 the difference is 1.5 and nothing is mirrored.
        if ((firstSGroup.x - startLocation.x) < 0) {
            for (int i = 0; i < count; ++i) {
                MolAtom aa = m.getAtom(i);
                DPoint3 loc = aa.getLocation();
                loc.x = -loc.x;
                aa.setLocation(loc);
            }
        }

    }


    private static void normalizeLayout(Molecule m) {
        contractSuperatoms(m);

        // For an RgMolecule only the root is examined: a peptide root gets the row layout, and a
        // reaction root is normalized recursively, which recalculates its arrow.
        if (m instanceof RgMolecule) {
            Molecule main = ((RgMolecule)m).getRoot();
            if (isPeptide(main)) {
                layoutSgroups(main);
            } else if (main instanceof RxnMolecule) {
                normalizeLayout(main);
            }
        } else if (m instanceof RxnMolecule) {
            ((RxnMolecule)m).recalcReactionArrow();
        } else {
            if (isPeptide(m)) {
                layoutSgroups(m);
            }
        }
    }

}
