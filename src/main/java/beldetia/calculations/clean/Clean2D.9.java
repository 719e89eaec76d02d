package beldetia.calculations.clean;
import beldetia.core.util.BondTable;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import java.io.FileOutputStream;
import java.util.BitSet;

/**
 * Static helpers that classify atoms with bit flags in int arrays and adjust bond angles for a 2D
 * layout. The low 6 bits (0x3f) hold the type, and higher bits are markers.
 */
public class Clean2D implements StereoConstants
{
    final static double FIXED_Z = 2.0;

    final static double FIVE = 5;

    FileOutputStream outputStream = null;

    final static int MAX_RING_SIZE = 8;

    static void markTerminalAtoms(MoleculeGraph mg, int[] atype, int[] ap)
    {
        // Endchain ids are assigned starting from the last atom
        final int natoms = mg.getAtomCount();
        // The last slot of ap holds the next free id, shared by the methods that assign ids.
        int ichain = ap[ap.length - 1];
        for (int i = natoms - 1; i >= 0; i--)
        {
            MolAtom ma = mg.getAtom(i);
            if ((atype[i] & 0x3f) == 0)
            {
                if (ma.getBondCount() == 1)
                {
                    atype[i] |= 4;
                    // The id is ORed into whatever the slot already holds.
                    ap[i] |= ichain++;
                }
            }
            if (ma.isPseudo()
                    && "attach".equals(ma.getAliasstr()))
            {
                atype[i] |= 0x400000;
            }
        }
        ap[ap.length - 1] = ichain;
    }

    static final int[] extractLongestChain(int[] atype, BondTable bt,
            int[][] dists, int[][] next)
    {
        computeShortestPaths(bt, dists, next);
        final int natoms = dists.length;
        int max = -1;
        int starti = -1;
        int endi = -1;
        // check for attachment points
        BitSet endatomsb = new BitSet(natoms);
        for (int i = 0; i < natoms; i++)
        {
            if ((atype[i] & 0x400000) != 0)
            {
                starti = i;
                // The attachment marker is consumed here, so a second call finds none.
                atype[i] &= ~0x400000;
                endatomsb.set(i);
            }
        }
        int ne = endatomsb.cardinality();
        // One attachment point fixes the start, and the chain runs to the atom farthest from it.
        // With several, the farthest pair among them is used; with none, the farthest pair in the
        // whole molecule.
        if (ne == 1)
        {
            for (int i = 0; i < natoms; i++)
            {
                if (dists[starti][i] > max)
                {
                    max = dists[starti][i];
                    endi = i;
                }
            }
        }
        else if (ne > 1)
        {
            for (int a = endatomsb.nextSetBit(0); a >= 0; a = endatomsb
                    .nextSetBit(a + 1))
            {
                // The inner loop starts at a, so an atom paired with itself is also compared.
                for (int b = endatomsb.nextSetBit(a); b >= 0; b = endatomsb
                        .nextSetBit(b + 1))
                {
                    if (dists[a][b] > max)
                    {
                        max = dists[a][b];
                        starti = a;
                        endi = b;
                    }
                }
            }
        }
        else
        {
            for (int a = 0; a < natoms; a++)
            {
                for (int b = a + 1; b < natoms; b++)
                {
                    if (dists[a][b] > max)
                    {
                        max = dists[a][b];
                        starti = a;
                        endi = b;
                    }
                }
            }
        }

        // The chain has max + 1 slots, so a distance of 3 gives 4 slots.
        int[] chain = new int[max + 1];
        int chainlen = 0;

        while (next[starti][endi] != -1 && starti != endi)
        {
            // The chain is listed from endi back to starti by following next, and every atom on it
            // gets bit 0x40000.
            atype[endi] |= 0x40000;
            chain[chainlen++] = endi;
            endi = next[starti][endi];
        }
        atype[starti] |= 0x40000;
        chain[chainlen++] = starti;
        return chain;
    }

    static void setAtomTypes(MoleculeGraph mg, int[] atype,
            int[][] dtb, int[] ap, int verbose)
    {
        if (verbose > 2)
            System.err.println("Set Atom Types");
        final int natoms = mg.getAtomCount();
        final int nbonds = mg.getBondCount();
        final int ftyp = 4;
        int lapid = ap[ap.length - 1];
        int id = 0;

        for (int i = nbonds - 1; i >= 0; i--)
        {
            MolBond mb = mg.getBond(i);
            final int bt = mb.getType();
            if (bt == 2 || bt == 3)
            {
                MolAtom a1 = mb.getAtom1();
                MolAtom a2 = mb.getAtom2();
                final int b1 = mg.indexOf(a1);
                final int b2 = mg.indexOf(a2);
                // Bit 4 marks terminal atoms from markTerminalAtoms, and multiple bonds touching
                // one are skipped.
                if ((atype[b1] & ftyp) == 0 && (atype[b2] & ftyp) == 0)
                {
                    boolean changeid = false;
                    atype[b1] |= 8;
                    atype[b2] |= 8;
                    // Atoms with bit 1 never get an id here. One id is spent per bond, even when
                    // both ends take it.
                    if (ap[b1] == 0 && (atype[b1] & 1) == 0)
                    {
                        ap[b1] = lapid;
                        changeid = true;
                    }
                    if (ap[b2] == 0 && (atype[b2] & 1) == 0)
                    {
                        ap[b2] = lapid;
                        changeid = true;
                    }
                    if (changeid)
                        lapid++;
                    // stereo bits of the bond flags
                    final int flg = mb.getFlags() & 0xc0;
                    // Exactly one of the two stereo bits must be set; both set or neither leaves
                    // the bond unmarked.
                    if (flg == 128 || flg == 64)
                    {
                        id++;

                        // Shifting keeps the pair id clear of the chain id in the low 16 bits. The
                        // first pair gets 0x10000, the second 0x20000, and both ends of the bond
                        // share it.
                        int cp = id << 16;
                        atype[b1] |= 0x400;
                        ap[b1] |= cp;

                        atype[b2] |= 0x400;
                        ap[b2] |= cp;

                        // When exactly one end has bit 1, the other end gets 0x1000, which
                        // fixStereoAtoms handles as a lone double bond stereo atom.
                        if (((atype[b1] & 1) == 0)
                                && ((atype[b2] & 1) != 0))
                            atype[b1] |= 0x1000;
                        else if (((atype[b2] & 1) == 0)
                                && ((atype[b1] & 1) != 0))
                            atype[b2] |= 0x1000;
                    }
                }
            }
        }

        // cross '+' structures
        for (int c = natoms - 1; c >= 0; c--)
        {
            final int[] v = dtb[c];
            final int vlen = v.length;

            // For an untyped atom with more than three neighbours, each neighbour marks one atom
            // two bonds away from c that is not terminal.
            if (vlen <= 3)
                continue;
            if ((atype[c] & 0x3f) != 0)
                continue;

            for (int i = 0; i < vlen; i++)
            {
                final int[] nclist = dtb[v[i]];
                for (int ni = nclist.length - 1; ni >= 0; ni--)
                {
                    final int a = nclist[ni];
                    if (a != c && (atype[a] & 4) == 0)
                    {
                        atype[a] |= 0x10;
                        break;
                    }
                }
            }
        }

        int verbid = 0;
        boolean[] em = new boolean[natoms];
        // Each pass types the atoms of the current longest path with bit 2, which removes them
        // from the untyped atoms searched next. The loop ends once no untyped path has more than 3
        // atoms.
        while (measureLongestBranch(mg, dtb, atype, em) > 3)
        {
            boolean changeid = false;
            for (int i = natoms - 1; i >= 0; i--)
            {
                if (!em[i])
                    continue;
                atype[i] |= 2;
                if (ap[i] == 0 && (atype[i] & 1) == 0)
                {
                    ap[i] = lapid;
                    changeid = true;
                }
            }
            if (changeid)
                lapid++;
        }

        // single entry open branches
        for (int i = natoms - 1; i >= 0; i--)
        {
            final int t = (atype[i] & 0x3f);
            if (t != 2)
            {
                continue;
            }
            final int[] nclist = dtb[i];
            int nent = 0;
            // Counting stops at 2, since only a count of exactly one matters.
            for (int ni = nclist.length - 1; ni >= 0 && nent < 2; ni--)
            {
                if ((atype[nclist[ni]] & 2) != 0)
                    nent++;
            }
            if (nent == 1)
                atype[i] |= 4;
        }

        // aliphatic chains
        for (int i = natoms - 1; i >= 0; i--)
        {
            final int t = atype[i];
            boolean changeid = false;

            if ((t & 0x3f) != 0)
                continue;

            final int[] nclist = dtb[i];
            int nent = 0;
            for (int ni = nclist.length - 1; ni >= 0; ni--)
            {
                // The whole value is compared, so a neighbour carrying any marker bit is not
                // counted.
                if (atype[nclist[ni]] == 0)
                    nent++;
            }
            if (nent == 0)
            {
                atype[i] |= 0x10;
                // An untyped atom with no fully unmarked neighbour always gets a fresh id,
                // overwriting any earlier one.
                ap[i] = lapid;
                changeid = true;
            }
            else
            {
                atype[i] |= 0x20;
                if (ap[i] == 0)
                {
                    ap[i] = lapid;
                    changeid = true;
                }
                for (int ni = nclist.length - 1; ni >= 0; ni--)
                {
                    int nac = nclist[ni];
                    if (atype[nac] == 0)
                    {
                        atype[nac] |= 0x20;
                        if (ap[nac] == 0)
                        {
                            ap[nac] = lapid;
                            changeid = true;
                        }
                    }
                }
            }
            if (changeid)
                lapid++;
        }

        // store the next free id
        ap[ap.length - 1] = lapid;
    }

    /**
     * Returns the atom count of the longest path through untyped atoms and copies that path's
     * atoms into longest.
     */
    static int measureLongestBranch(MoleculeGraph mg, int[][] dtb,
            int[] atype, boolean[] longest)
    {
        int len;
        int maxlen = 0;
        final int natoms = mg.getAtomCount();
        boolean[] lm = new boolean[natoms];
        for (int i = natoms - 1; i >= 0; i--)
        {
            // only atoms without a type
            if ((atype[i] & 0x3f) != 0)
                continue;
            // Only untyped atoms with exactly one untyped neighbour start a search. A ring made
            // only of untyped atoms therefore yields 0 and is never split by the loop in
            // setAtomTypes.
            int count = 0;
            int[] dts = dtb[i];
            for (int j = dts.length - 1; j >= 0; j--)
            {
                if ((atype[dts[j]] & 0x3f) == 0)
                    count++;
            }
            // start a search from each terminal untyped atom
            if (count == 1)
            {
                boolean[] mask = new boolean[natoms];
                // Both counters start at one because the start atom counts, so a path of four
                // atoms returns 4.
                len = dfsPathLength(i, new int[] { 1, 1 }, dtb, lm, mask, atype);
                if (len > maxlen)
                {
                    maxlen = len;
                    System.arraycopy(lm, 0, longest, 0, natoms);
                }
            }
        }
        return maxlen;
    }

    // Depth-first search for the longest path; counters holds the current and the best length
    static int dfsPathLength(int node, int[] counters, int[][] dtb,
            boolean[] longest, boolean[] sub, int[] atype)
    {
        // Every simple path from node is enumerated. sub is reset before returning, so the
        // caller's mask is left as it was.
        sub[node] = true;
        if (counters[0] > counters[1])
        {
            System.arraycopy(sub, 0, longest, 0, sub.length);
            counters[1] = counters[0];
        }
        for (int i = dtb[node].length - 1; i >= 0; i--)
        {
            int next = dtb[node][i];
            if (!sub[next] && (atype == null || (atype[next] & 0x3f)==0))
            {
                counters[0]++;
                dfsPathLength(next, counters, dtb, longest, sub, atype);
                counters[0]--;
            }
        }
        sub[node] = false;
        return counters[1];
    }

    static void markAmbiguousCenters(MoleculeGraph mg, int[][] dtb, int[] atype)
    {
        final int natoms = mg.getAtomCount();
        final int[] neqv = new int[natoms];
        // Neighbours with equal values in neqv count as one equivalence class.
        mg.getGrinv(neqv, 0);
        for (int i = natoms - 1; i >= 0; i--)
        {
            final int[] nbrs = dtb[i];
            final int nlen = nbrs.length;
            // Atoms with one neighbour are skipped. Atoms with none are flagged, since nnotsym
            // stays 0.
            if (nlen == 1)
                continue;
            boolean ambiguous = false;
            int nnotsym = 0;
            int neqs = -1;
            int neqa = -1;
            int e2v = 0;
            for (int j = 0; j < nlen; j++)
            {
                final int a = nbrs[j];
                if (mg.getAtom(a).getZ() == FIXED_Z)
                    continue;
                if ((atype[a] & 0x200) != 0)
                    continue;
                final int e = neqv[a];
                nnotsym++;
                // first equivalence class
                if (neqs == -1)
                {
                    e2v++;
                    neqs = e;
                }
                else if (neqs != e)
                {
                    // second equivalence class
                    if (neqa == -1)
                    {
                        e2v++;
                        neqa = e;
                    }
                    // a third class is enough
                    else if (neqa != e)
                    {
                        e2v++;
                        break;
                    }
                }
            }
            // no usable neighbours, or some of them are equivalent
            if ((nnotsym == 0) || ((e2v < 3) && (nnotsym - e2v > 0)))
            {
                ambiguous = true;
            }
            if (ambiguous)
                atype[i] |= 0x40;
        }
    }

    final static void adjustChainAngles(int[] chain, MoleculeGraph mg,
            int[] atomp, int[][] dtb, BondTable bt, double[][] angles, int verbose)
    {
        final int clen = chain.length;

        // The chain ends are skipped because each step needs both a previous and a next atom.
        for (int i = 1; i < clen - 1; i++)
        {
            int ti = chain[i];
            int pi = chain[i - 1];
            int ni = chain[i + 1];
            if (mg.getAtom(ti).getZ() == 0)
                setIntAng(ti, pi, ni, mg, angles, dtb, bt, null, atomp, -1,
                        true, verbose);
        }

        relaxChainAngles(chain, dtb, bt, mg, angles, atomp);
    }

    final static void relaxChainAngles(int[] chain, int[][] dtb, BondTable bt,
            MoleculeGraph mg, double[][] angles, int[] atomp)
    {
        double eps = 0.25d;
        double dist = 0d;
        final int clen = chain.length;
        double[] points = new double[clen * 2];
        placeChainCoordinates(chain, points, bt, angles, mg);
        if (isCompact(points, clen, eps))
            return;

        int plen = 0;
        int pmax = 5;
        double[] v1 = new double[] { points[0], points[1] };
        double[] v2 = new double[] { 0d, 0d };
        int[] pchunk = new int[pmax];
        for (int i = 1; i < clen; i++)
        {
            int t = chain[i];
            // skip pseudo and double/triple bonded atoms
            if ((atomp[t] & 9) != 0)
                continue;
            // Only deal with 3 valence nodes
            if (getEffectiveDegree(mg.getAtom(t)) == 3)
            {
                pchunk[plen] = t;
                plen++;
                // process the chunk when it is full or at the end of the chain
                if ((plen == pmax) || (i == clen - 1))
                {
                    v2[0] = points[(i + 1) * 2 + 1];
                    v2[1] = points[(i + 1) * 2];
                    dist = distanceSquared(v1, v2);
                    for (int j = 0; j < plen; j++)
                    {
                        // Flip the angles of the atom and keep it if the end moves away
                        int ti = pchunk[j];
                        // Negating twice restores the angles. A flip that does not move the end
                        // farther from the chain start is undone below and the next atom of the
                        // chunk is tried; only the first improving flip per chunk is kept.
                        negateAngleTerms(ti, dtb[ti], bt, angles);
                        placeChainCoordinates(chain, points, bt, angles, mg);
                        v2[0] = points[(i + 1) * 2 + 1];
                        v2[1] = points[(i + 1) * 2];
                        double rmsd = distanceSquared(v1, v2);
                        if (dist < rmsd)
                        {
                            dist = rmsd;
                            break;
                        }
                        negateAngleTerms(ti, dtb[ti], bt, angles);
                        placeChainCoordinates(chain, points, bt, angles, mg);
                    }
                    plen = 0;
                }
            }
        }
    }

    static void fixChains(MoleculeGraph mg, int[] atomp, int[][] dtb, BondTable bt,
            double[][] angles, int[] atomchain, int verbose)
    {
        if (verbose > 2)
            System.err.println("Fix Chains");
        final int natoms = mg.getAtomCount();
        for (int i = natoms - 1; i >= 0; i--)
        {
            // Type 6 means bits 2 and 4 together.
            if ((atomp[i] & 0x3f) != 6)
                continue;
            if (mg.getAtom(i).getZ() != 0)
                continue;
            // The low 16 bits of the packed value hold the chain id. setAtomTypes ORs the stereo
            // pair id in at bit 16 and above, so this mask keeps the two apart.
            int cid = atomchain[i] & 0xFFFF;
            // The anchor is the last neighbour whose type is not exactly 2, or -1 when all
            // neighbours have type 2.
            int j = findAtomNotOfType(2, dtb[i], atomp);
            if (verbose > 5)
                System.err.println("atom idx " + (i + 1) + " fix Chain frag "
                        + cid);
            setIntAng(i, j, -1, mg, angles, dtb, bt, atomchain, atomp, cid,
                    true, verbose);
        }
    }

    private static int findAtomNotOfType(int atp, int[] atomarr, int[] atoms)
    {
        // The scan runs from the end, so the last match is returned; -1 when there is none.
        int ind = -1;
        for (int i = atomarr.length - 1; i >= 0; i--)
        {
            int a = atomarr[i];
            if ((atoms[a] & 0x3f) != atp)
            {
                ind = a;
                break;
            }
        }
        return ind;
    }

    /**
     * Returns the last neighbour whose Z equals FIXED_Z, or -1 if there is none or the list is
     * empty.
     */
    static int findLastPseudoAtom(int aidx, int[] nbrv, MoleculeGraph mg)
    {
        if (nbrv.length < 1)
            return -1;
        for (int k = nbrv.length - 1; k >= 0; k--)
        {
            int i = nbrv[k];
            if (mg.getAtom(i).getZ() == FIXED_Z)
            {
                return i;
            }
        }
        return -1;
    }

    //
    // Sets up the angles of stereo atoms: ends of chains,
    // lone double bond stereo atoms and double bonds between rings.
    //
    static void fixStereoAtoms(MoleculeGraph mg, int[] atype,
            int[][] dtb, BondTable bt, double[][] angles,
            int[] atomp, int[][] ap, int verbose)
    {
        if (verbose > 2)
            System.err.println("Fix Stereo Atoms");
        // 1161 is 0x489, the bits 0x400, 0x80, 8 and 1, and all of them must be set.
        final int crossp = 1161;
        final int natoms = mg.getAtomCount();
        for (int i = natoms - 1; i >= 0; i--)
        {
            int t = atype[i];
            final int cid = atomp[i] & 0xFFFF;

            // Stereo branches
            if (((t & 0x3f) == 8) && ((t & 0x200) == 0)
                    && ((t & 0x1000) == 0)
                    && (mg.getAtom(i).getZ() != 1))
            {
                if (verbose > 6)
                    System.err.println((i + 1) + " EndChain STEREO");
                int neidx;
                MolBond b = mg.getAtom(i).getBond(0);
                switch (b.getType())
                {
                case 2:
                case 3:
                    // dtb[i] is indexed in the same order as the atom's bonds. When the first bond
                    // is double or triple, the other neighbour dtb[i][1] is used, so such an atom
                    // needs at least two neighbours.
                    neidx = dtb[i][1];
                    break;
                default:
                    neidx = dtb[i][0];
                }
                setIntAng(i, neidx, -1, mg, angles, dtb, bt, atomp, atype, cid,
                        true, verbose);
            }
            else if (((t & 0x1000) != 0)
                    && ((t & 0x20000) == 0))
            {
                if (verbose > 6)
                    System.err.println((1 + i) + " LONEDBSTEREO ");
                int neidx = -1;
                final MolAtom ma = mg.getAtom(i);
                for (int j = 0; j < ma.getBondCount(); j++)
                {
                    int bt2 = ma.getBond(j).getType();
                    if (bt2 == 2 || bt2 == 3)
                        neidx = dtb[i][j];
                }
                if (neidx >= 0)
                {
                    setIntAng(i, neidx, -1, mg, angles, dtb, bt, atomp, atype,
                            cid, false, verbose);
                    t |= 0x20000;
                    // Marking the partner stops it from being set up again when the loop reaches
                    // it.
                    atype[neidx] |= 0x20000;
                }
            }
            // double bonds between two rings
            else if ((t & crossp) == crossp && (t & 0x20000) == 0)
            {
                int sa = findMaskedIndex(crossp, atype, dtb[i]);
                if (sa != -1)
                {
                    // the two atoms lie in different rings
                    if ((ap[i][0] != ap[sa][0]))
                    {
                        MolBond b = mg.getBond(bt.getBondIndex(i, sa));
                        if (b.getType() == 2)
                        {
                            if (verbose > 6)
                                System.err.println((i + 1) + "-" + (sa + 1)
                                        + " Ring Ring STEREO");
                            if (!isTorsionFlipped(
                                    bt.getBondIndex(i, sa), dtb, bt, angles, mg))
                            {
                                final DPoint3 pc = mg.getAtom(i).getLocation();
                                int rotatom = dtb[i][0];
                                // A neighbour of i other than sa is chosen as the point to rotate.
                                if (rotatom == sa)
                                    rotatom = dtb[i][1];
                                DPoint3 pt = rotateAtomAround(sa, i, rotatom,
                                        angles, bt, mg);
                                rotateAtomsOfClass(pc, pt, cid, atomp, mg);
                                boolean[] visited = new boolean[natoms];
                                visited[sa] = true; // the partner atom counts as visited
                                for (int j = 0; j < natoms; j++)
                                {
                                    if (((atomp[j] & 0xFFFF) != cid))
                                        continue;
                                    negateAngleTerms(j, dtb[j], bt, angles);
                                    collectFlipAtoms(j, angles, dtb, bt, atype,
                                            visited);
                                }
                            }

                            t |= 0x20000;
                            atype[sa] |= 0x20000;
                        }
                    }
                }
            }
        }

        // The handled marker is cleared so it does not leak into later uses of atype.
        for (int i = natoms - 1; i >= 0; i--)
        {
            atype[i] &= ~0x20000;
        }
    }

    static boolean isTorsionFlipped(int bi, int[][] dtb, BondTable bt,
            double[][] angles, MoleculeGraph mg)
    {
        MolBond bond = mg.getBond(bi);
        final int batom1 = mg.indexOf(bond.getCTAtom1());
        final int batom2 = mg.indexOf(bond.getAtom1());
        final int batom3 = mg.indexOf(bond.getAtom2());
        final int batom4 = mg.indexOf(bond.getCTAtom4());
        final int bond1 = bt.getBondIndex(batom1, batom2);
        final int bond2 = bt.getBondIndex(batom2, batom3);
        final int bond3 = bt.getBondIndex(batom3, batom4);
        final double tors1 = normalizeAngle(angles[bond1][bond2]);
        final double tors2 = normalizeAngle(angles[bond2][bond3]);
        // This is true when the two torsions lie on opposite sides of π; tors1 2.0 and tors2 4.0
        // give true.
        final boolean chgtors = (tors1 < Math.PI) ^ (tors2 < Math.PI);
        final int td = bond.getFlags() & 0xc0;
        // Only flag 128 counts as down; 64 and no flag both count as not down.
        final boolean isdwn = td == 128;
        return (isdwn ^ chgtors);
    }

    static DPoint3 rotateAtomAround(int sz, int c, int rotatom,
            double[][] angles, BondTable bt, MoleculeGraph mg)
    {
        int b1 = bt.getBondIndex(rotatom, c);
        int b2 = bt.getBondIndex(c, sz);
        double theta = angles[b1][b2];
        DPoint3 a1 = mg.getAtom(rotatom).getLocation();
        DPoint3 ca = mg.getAtom(c).getLocation();
        DPoint3 pt = (DPoint3) a1.clone();
        CTransform3D t = new CTransform3D();
        t.setRotationCenter(ca);
        // The rotation is about the z axis through c, so only x and y change.
        t.setRotation(0d, 0d, 1d, theta);
        t.transform(pt);
        return pt;
    }

    static boolean hasFewerThanTwoMarked(int[] atomp, int[] argv)
    {
        int count = 0;
        // The scan stops at two, since only "fewer than two" matters.
        for (int k = argv.length - 1; k >= 0 && count < 2; k--)
        {
            if ((atomp[argv[k]] & 0x3f) == 8)
                count++;
        }
        return count < 2;
    }

}
