package beldetia.calculations.clean;
import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.marvin.modules.SubstructureSearch;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.logging.Logger;

public class Clean2D implements StereoConstants {

    private static final Logger LOGGER = Logger.getLogger(Clean2D.class.getName());

    private static final int MAX_TRIES = 10;

    private static final double UNIT_LENGTH = 1.0;
    static final double FIXED_Z = 2.0;
    static final double SCALE_THREE = 3.0;
    static final double FIVE = 5.0;
    static final double SCALE_TEN = 10.0;

    private static final double TWO_PI = 2 * Math.PI;
    private static final int MAX_COORD_TRIES = 192;
    private static final int FLAG_MASK_BOND = 48;

    // hexagonal structure optimization:
    private static final double BOND_LENGTH_CC = 1.54;
    /**
     * Square of BOND_LENGTH_CC: 1.54 * 1.54 = 2.3716.
     */
    public static final double CCLENGTH2 = 2.3716;
    private static final double ANGLE_TERM_S = 0.2635111111111111;
    private static final double ANGLE_TERM_T = 0.06587777777777777;
    private static final double ANGLE_TERM_U = 0.0154;
    private static final double ANGLE_TERM_V = 1.3336791159999999;
    /**
     * Twice ANGLE_TERM_V, so the hexagon's far vertices sit at double the near x offset.
     */
    private static final double ANGLE_TERM_W = 2.6673582319999998;
    /**
     * The y values 2.31 and -0.77 are BOND_LENGTH_CC plus and minus half of it (0.77).
     */
    private static DPoint3[] HEXAGON_TEMPLATE = {
        new DPoint3(                         0.0,  0.0, 0.0),
        new DPoint3(                         0.0, BOND_LENGTH_CC, 0.0),
        new DPoint3(          ANGLE_TERM_V, 2.31, 0.0),
        new DPoint3(          ANGLE_TERM_W, BOND_LENGTH_CC, 0.0),
        new DPoint3(          ANGLE_TERM_W,  0.0, 0.0),
        new DPoint3(          ANGLE_TERM_V, -0.77, 0.0)};

    // pentagon template
    private static final double BOND_LENGTH_ALT = 1.4646324000000002;
    private static final double OFFSET_Z = 0.47586;
    private static DPoint3[] IDEAL_PENTAGON = {
        new DPoint3(                         0.0,                  0.0,  0.0),
        new DPoint3(                         0.0,           BOND_LENGTH_CC,  0.0),
        new DPoint3(             BOND_LENGTH_ALT,              2.01586,  0.0),
        new DPoint3(                   2.3698136,                 0.77,  0.0),
        new DPoint3(             BOND_LENGTH_ALT,            -OFFSET_Z,  0.0)};

    private static String FILE_SEPARATOR = System.getProperty("file.separator");
    private static String BELDETIA_DIR = null;
    private static String USER_HOME = null;
    private String[] ringNames = null;

    private static final String[] DEFAULT_TEMPLATES = {"/beldetia/marvin/templates/bicycles.t",
            "/beldetia/marvin/templates/crown_ethers.t", "/beldetia/marvin/templates/heterocycles.t",
            "/beldetia/marvin/templates/cleantemplate.cxsmi"};
    private static final String[] CAGE_TEMPLATES = {"/beldetia/marvin/templates/bicycles.t",
            "/beldetia/marvin/templates/fullerenes.t", "/beldetia/marvin/templates/bridged_polycycles.t",
            "/beldetia/marvin/templates/cleancage.cxsmi"};

    private long startTime = 0L;
    private long partialStartTime = 0L;

    // default values provided by caller:
    private long timeLimitMillis = 10000L;              // for the whole clean process
    private long partialTimeLimitMillis = 5000L;

    private IntVector[] fragmentVectors = null;
    private IntVector[] cageFragmentVectors = new IntVector[Clean2D.CAGE_TEMPLATES.length];

    private int debugLevel = 0;
    FileOutputStream outputStream = null;
    private static final int LEVEL_ONE = 1;
    private static int debugLevel2 = 0;

    private int cleanCount = 0;

    private PartialOptimization optimizer = new PartialOptimization();

    static final int ATOM_RING_FLAG = 1;
    static final int FLAG_SECOND = 2;
    static final int FLAG_BIT_4 = 4;
    static final int MAX_RING_SIZE = 8;
    static final int FLAG_BIT_16 = 16;


    private boolean skipWigglyBonds = false;
    private boolean atomMarkEnabled = false;
    private boolean needsPartialClean = false;

    private int[] fixedIndexes = null;
    private boolean keepStereo = false;
    private boolean addHydrogens = false;
    private boolean preserveLayout = false;
    private boolean allowPartial = true;
    private boolean keepParities = false;
    private boolean invertParity = false;
    private boolean useStereoClean = false;
    private boolean allowRingFlip = false;

    MoleculeGraph graph;

    static final int CLEAN_BIT_1 = 1;
    static final int CLEAN_BIT_2 = 2;
    static final int CLEAN_BIT_4 = 4;
    static final int CLEAN_BITS_2_4 = 6;
    static final int CLEAN_BIT_8 = 8;
    static final int CLEAN_BIT_16 = 16;
    static final int CLEAN_BIT_32 = 32;
    static final int CLEAN_BITS_LOW = 63;
    static final int CLEAN_BIT_64 = 64;
    static final int CLEAN_BIT_128 = 128;
    static final int CLEAN_BIT_256 = 256;
    private static final int CLEAN_BIT_512 = 512;
    static final int CLEAN_BIT_1024 = 1024;
    private static final int CLEAN_BIT_2048 = 2048;
    private static final int CLEAN_BIT_4096 = 4096;
    private static final int CLEAN_BIT_8192 = 8192;
    private static final int CLEAN_BIT_16384 = 16384;
    private static final int CLEAN_BIT_32768 = 32768;
    private static final int CLEAN_BIT_65536 = 65536;
    private static final int CLEAN_BIT_131072 = 131072;
    private static final int CLEAN_BIT_262144 = 262144;
    private static final int CLEAN_BIT_524288 = 524288;
    private static final int CLEAN_BIT_1048576 = 1048576;
    private static final int CLEAN_BIT_2097152 = 2097152;
    private static final int CLEAN_BIT_4194304 = 4194304;

    private static final int SMALL_COUNT_LIMIT = 2;
    private static final int LARGE_COUNT_LIMIT = 140;

    static final int RESULT_SUCCESS = 0;
    private static final int RESULT_CODE_ONE = 1;
    private static final int RESULT_PARTIALCLEAN_FAILURE = 2;
    private static final int RESULT_FAILURE = 3;
    private static final int RESULT_CODE_FOUR = 4;
    private static final int RESULT_CODE_FIVE = 5;

    int bestScore = Integer.MAX_VALUE;
    static final int DEFAULT_BOND_LIMIT = 4999;
    int bondLimit = 4999;

    int[][] atomNeighbors;
    int[][] bondNeighbors;
    BondTable bondTable;
    int[] atomOrder;

    double[][] coords;
    BitSet[] ringSets;
    boolean[] atomFlags;
    int[][] ringAtoms;
    int[][] ringBonds;
    /**
     * Square of half a C-C bond: 0.77 * 0.77 = 0.5929.
     */
    double halfBondLengthSquared = 0.5929;


    public Clean2D() {
        // The home-directory paths are static. If reading the properties throws, any value set by
        // an earlier instance is kept, and a null directory leaves ringNames empty.
        try {
            USER_HOME = System.getProperty("user.home");
            // hidden directory where the separator is '/'
            BELDETIA_DIR = USER_HOME + FILE_SEPARATOR + (FILE_SEPARATOR.equals("/") ? ".beldetia" : "beldetia");
        } catch (Exception ex) {}

        if (BELDETIA_DIR != null)
            ringNames = new String[] {BELDETIA_DIR + "/cleantemplates.t"};
        else
            ringNames = new String[] {};
        // One slot per template file: the built-in ones plus the user ones.
        fragmentVectors = new IntVector[DEFAULT_TEMPLATES.length + ringNames.length];
    }


    public Clean2D(MoleculeGraph m) {
        this();
        this.graph = m;
    }


    public boolean clean(MoleculeGraph g) {
        graph = g;
        // Returns true only for result 0.
        return cleanStructure().intValue() == 0;
    }


    public int clean(MoleculeGraph g, String options) {
        return clean(g, options, null);
    }


    /**
     * Cleans the graph keeping the given atoms fixed.
     */
    public int clean(MoleculeGraph g, String options, int[] fixedAtoms) {
        graph = g;
        fixedIndexes = fixedAtoms;
        // atomMarkEnabled is never reset, so it stays on for later calls on this instance.
        if (fixedAtoms != null && fixedAtoms.length > 0)
            atomMarkEnabled = true;
        parseOptions(options);
        Integer res = cleanStructure();
        // Any nonzero or null result is reported as 1.
        return res != null ? (res.intValue() == 0 ? res.intValue() : 1) : 1;
    }


    /**
     * Cleans the graph using a mapped template.
     */
    public int clean(MoleculeGraph g, String options, MoleculeGraph template, int[] map) {
        graph = g;
        fixedIndexes = null;
        return applyPartialClean(graph, template, map, options) ? 0 : 1;
    }


    /**
     * Template-based molecule clean.
     */
    public int clean(Molecule graph, String options, Molecule[] templates) {
        this.graph = graph;
        fixedIndexes = null;
        return cleanWithTemplates((Molecule)this.graph, templates, options) ? 0 : 1;
    }


    /**
     * Parses standard clean2D options.
     * @param q String with command line style options string
     */
    void parseOptions(String q) {
        char c, d;

        if (q != null) {
            for (int i = 0; i < q.length(); i++) {
                c = q.charAt(i);

                switch (c) {
                // Digits after 'b' build the bond limit, so "b300" gives 300 and a bare 'b' gives
                // 0.
                case 'b':
                    bondLimit = 0;
                    while (i < q.length() - 1) {
                        c = q.charAt(i + 1);
                        if (c >= '0' && c <= '9') {
                            bondLimit = 10 * bondLimit + (c - '0');
                            i++;
                        }
                        else
                            break;
                    }
                    break;

                case 'd':       // debug level
                    // A digit after 'd' becomes the level. Any other following character gives
                    // level 1 and is then read as an option itself. A 'd' at the very end leaves
                    // the level unchanged.
                    if (i < q.length() - 1) {
                        c = q.charAt(i + 1);
                        if (c >= '0' && c <= '9') {
                            debugLevel = c - '0';
                            i++;
                            continue;
                        }

                        debugLevel = 1;
                    }
                    break;

                case 'e':
                    skipWigglyBonds = true;
                    break;

                case 'f':
                    keepParities = true;
                    break;

                case 'l':
                    bestScore = 0;
                    while (i < q.length() - 1) {
                        c = q.charAt(i + 1);
                        if (c >= '0' && c <= '9') {
                            bestScore = 10 * bestScore + (c - '0');
                            i++;
                        }
                        else
                            break;
                    }
                    // The 'l' value is never 0; a bare 'l' or "l0" becomes 1.
                    if (bestScore == 0)
                        bestScore = 1;
                    break;

                case 'p':
                    allowPartial = false;
                    break;

                // "ts500" sets the partial limit to 500 and "t8000" the whole limit to 8000; both
                // are in milliseconds. With no digits, the chosen limit becomes 0.
                case 't':       // time limits
                    int j = i;
                    d = q.charAt(j + 1);
                    if (d == 's') {
                        partialTimeLimitMillis = 0;
                        // Skips the 's' so the digit loop starts after it.
                        i++;

                        while (i < q.length() - 1) {
                            c = q.charAt(i + 1);
                            if (c >= '0' && c <= '9') {
                                partialTimeLimitMillis = 10 * partialTimeLimitMillis + (c - '0');
                                i++;
                            }
                            else
                                break;
                        }

                        continue;
                    }

                    timeLimitMillis = 0;
                    while (j < q.length() - 1) {
                        c = q.charAt(j + 1);
                        if (c >= '0' && c <= '9') {
                            timeLimitMillis = 10 * timeLimitMillis + (c - '0');
                            j++;
                        }
                        else
                            break;
                    }
                    i = j;
                    break;

                case 'w':
                    invertParity = true;
                    break;

                case '2':
                    keepStereo = true;
                    break;

                case 'H':
                    addHydrogens = true;
                    // 'H' sets invertParity as well as addHydrogens.
                    invertParity = true;
                    break;

                case 'E':
                    if (i < q.length() - 1) {
                        char ch = q.charAt(i + 1);
                        if ('0' <= ch && ch <= '9') {
                            debugLevel2 = ch - '0';
                            i++;
                            continue;
                        }
                        debugLevel2 = LEVEL_ONE;
                    }
                    break;

                case 'T':
					// Consumes any run of 'f' and '{name}' after 'T', as in "Tf{a.t}". A missing
					// '}' makes the name run to the end of the string.
					while (true) {
                        d = ' ';

						if (i + 1 < q.length())
		                    d = q.charAt(i + 1);

                        if (d != 'f' && d != '{')
							break;

                        if (d == 'f') {
                            allowRingFlip = true;
                        } else if (d == '{') {		// user ring template file
                            String name = "";
                            ++i;
                            while (i < q.length() - 1) {
                                char nextChar = q.charAt(i + 1);
                                if (nextChar != '}') {
									name += nextChar;
                                    ++i;
								} else
									break;
                            }

                            // The user file is put in front of the home-directory file.
                            // fragmentVectors is reallocated to keep one slot per template file,
                            // which drops anything already loaded.
                            int n = ringNames.length;
                            String[] rn = new String[n + 1];
                            rn[0] = name;
                            System.arraycopy(ringNames, 0, rn, 1, n);
                            ringNames = rn;
                            fragmentVectors = new IntVector[DEFAULT_TEMPLATES.length + ringNames.length];
                        }

                        // Steps past the 'f' or onto the closing '}'.
                        ++i;
					}
                    break;

                case 'W':
                    useStereoClean = true;
                    break;

                // Any character without a case, separators included, is reported on stderr and
                // skipped.
                default:       // space, comma or LF, etc.
                    System.err.println(c + ": bad Clean2D option");
                    break;
                }
            }
        }
    }


    private static final int MASK_16BIT = 0xFFFF;
    private static final int SHIFT_16 = 16;

    /**
     * Copies the template coordinates onto the mapped target atoms,
     * then cleans the remaining part of the target.
     */
    private static boolean applyPartialClean(MoleculeGraph target, MoleculeGraph template, int[] map, String options) {
        // The map needs one entry per template atom, with a negative entry for an unmapped atom.
        // Any other length fails before the target is touched.
        if (map.length != template.getAtomCount())
            return false;

        boolean res = true;
        int[] parities = new int[target.getAtomCount()];
        int i, j;
        MolAtom a, a1, a2;
        MolBond b;
        boolean isSubtemplate = false;

        // Parities are saved before coordinates move and reapplied at the end. If they cannot all
        // be set, only a warning is logged.
        for (i = 0; i < parities.length; i++)
            parities[i] = target.getParity(i);

        // Double-bond stereo is recorded into each bond's flags before any template coordinate is
        // copied onto the target.
        for (i = target.getBondCount() - 1; i >= 0; i--) {
            b = target.getBond(i);
            a1 = b.getCTAtom1();
            a2 = b.getCTAtom4();
            if (a1 != null && a2 != null)
                b.setFlags(target.getStereo2(b, a1, a2, false), 448);
        }

        // Arrange coordinates:
        int unmapped = 0;
        for (i = 0; i < template.getAtomCount(); i++) {
            a = template.getAtom(i);

            if ((j = map[i]) >= 0)
                target.getAtom(j).setXYZ(a.getX(), a.getY(), 0.0);
            else
                unmapped++;
        }

        int[] subMap = map;
        // Compacts the mapped target indexes and drops the -1 entries; map {4, -1, 7} gives subMap
        // {4, 7}.
        if (unmapped > 0) {
            int n = map.length;
            subMap = new int[n - unmapped];
            int pos = 0;
            for (i = 0; i < n; i++) {
                if ((j = map[i]) >= 0)
                    subMap[pos++] = j;
            }
        }

        // Arrange stereo features:
        for (i = 0; i < template.getBondCount(); i++) {
            b = template.getBond(i);

            // One wedged template bond is enough to clear every 2D wedge in the target, so only
            // the template's wedges are present afterwards.
            if ((b.getFlags() & 0x30) != 0) {
                isSubtemplate = true;
                // Erase all 2D wedges
                for (i = 0; i < target.getBondCount(); i++)
                    target.getBond(i).setFlags(0, 48);
                break;
            }
        }

        // The options passed on always end in 'p', and null options become just "p".
        res &= Cleaner.partialClean(target, 2, subMap, options != null ? options + 'p' : "p");

        // Wedges are copied only from a 2D template, and only for bonds whose two atoms are both
        // mapped.
        if (isSubtemplate && template.getDim() == 2) {  // copy the template wedges
            int n1, n2;
            int t, t1, t2;
            MolBond b1;
            BondTable tbl = null;


            for (i = 0, t = template.getBondCount(); i < t; i++) {
                b = template.getBond(i);
                if ((b.getFlags() & 0x30) != 0) {
                    a1 = b.getAtom1();
                    a2 = b.getAtom2();
                    n1 = template.indexOf(a1);
                    n2 = template.indexOf(a2);
                    t1 = map[n1];
                    t2 = map[n2];

                    if (t1 >= 0 && t2 >= 0) {
                        if (tbl == null)
                            tbl = target.getBondTable();
                        b1 = target.getBond(tbl.getBondIndex(t1, t2));
                        // A wedge is read from its first atom, so the target bond is turned to
                        // start at the atom mapped from the template bond's atom1 before the wedge
                        // bits are copied.
                        if (target.indexOf(b1.getAtom1()) != t1)
                            b1.swap();
                        b1.setFlags(b.getFlags() & 0x30, 48);
                    }
                }
            }
        }

        if (!target.setParity(parities))
            LOGGER.warning("Partial parity information is applied.");
        CleanUtil.arrangeComponents(target, false);
        CleanUtil.arrangeDataSgroupData(target);
        CleanUtil.arrangeSgBrackets(target);

        return res;
    }


    private boolean cleanWithTemplates(Molecule graph, Molecule[] templates, String options) {
        BitSet smallRingBonds = smallRingBonds(graph);
        int ns = templates.length;
        Molecule row;
        int[] temp;
        SubstructureSearch match = new SubstructureSearch();

        match.setIgnoreHybridization(true);
        match.setIgnoreCharge(true);
        match.setTarget(graph);

        for (int p = 0; p < ns; p++) {
            row = templates[p];

            // Templates that are not 2D or have no bonds are skipped. The first match that passes
            // both ring checks decides the result, and no later template is tried.
            if (row.getDim() != 2 || row.getBondCount() <= 0)
                continue;

            match.setQuery(row);
            boolean findFirst = match.findFirst();

            for (; findFirst; findFirst = match.findNext()) {
                temp = match.getResult();
                if (matchesRingBonds(graph, row, temp) && matchesRingBondsInSet(graph, row, temp, smallRingBonds))
                    return Cleaner.partialClean(graph, row, temp, options);
            }
        }

        return false;
    }


    private static boolean matchesRingBonds(Molecule target, Molecule query, int[] map) {
        int i, size = map.length, a1, a2, t, n1, n2;
        int[] atom2pos = new int[target.getAtomCount()];
        Arrays.fill(atom2pos, -1);
        // Inverse of the match: target atom index to query position, or -1 where the atom is
        // unmatched.
        for (i = 0; i < size; i++)
            atom2pos[map[i]] = i;
        int bi;
        BondTable tbl = query.getBondTable();
        boolean result = true;
        int[][] rings = target.getSSSR();
        long[] dbits;
        int r, ringCount = rings.length;

        dbits = query.getSSSRBondSetInLong();

        // Every target SSSR ring is walked including its closing bond through (i + 1) % t. The
        // match is rejected as soon as a ring bond with both ends matched maps to a query bond
        // outside the query's SSSR. A target without rings always passes.
        for (r = 0; r < ringCount; r++) {
            t = rings[r].length;
            for (i = 0; i < t; i++) {
                a1 = rings[r][i];
                a2 = rings[r][(i + 1) % t];
                if (a1 >= size || a2 >= size)
                    continue;
                n1 = atom2pos[a1];
                n2 = atom2pos[a2];

                if (n1 < 0 || n2 < 0)
                    continue;

                bi = tbl.getBondIndex(n1, n2);
                // The query's SSSR bonds are packed most significant bit first, so bond bi sits in
                // word bi / 64 at bit 63 - bi % 64; bond 70, for example, is word 1, bit 57.
                if ((dbits[bi / 64] & (1L << (63 - bi % 64))) == 0) {
                    result = false;
                    break;
                }
            }
            if (!result)
                break;
        }
        return result;
    }


    /**
     * Cleans the current graph fragment by fragment.
     * Returns 0 on success and 3 on failure.
     */
    Integer cleanStructure() {
        // Above level 3, save.sdf is opened in the working directory. A failure to open it is
        // ignored.
        if (debugLevel > 3)
            try {
                this.outputStream = new FileOutputStream("save.sdf");
            } catch (IOException ioe) {}

        // Stereo clean replaces the whole process; timing and cleanCount are not touched.
        if (useStereoClean)
            return new Integer(graph.stereoClean() ? 0 : 3);

        startTime = System.currentTimeMillis();
        cleanCount++;

        int res = 0;   // result flag

        int j, k;
        MoleculeGraph gu = cleanGraph(graph);

        if (gu.getAtomCount() == 0)
            return new Integer(res);

        MoleculeGraph[] fragments;
        MoleculeGraph g;
        MolAtom[] aa = gu.getAtomArray();
        MolBond[] ba = gu.getBondArray();
        int[] parities = new int[aa.length];

        boolean mc = false;

        if (graph instanceof Molecule)
            mc = hasMulticenterSgroup((BitSet)null, (Molecule)graph);

        int[] hcol;
        fragments = gu.findBasicFrags(Molecule.class);

        int n = fragments.length;
        // Without fixed atoms, components are always rearranged. With fixed atoms, they are
        // rearranged only when fragments overlap.
        boolean overlap = !atomMarkEnabled;
        int offset = 0;

        for (k = 0; k < n; k++) {
            g = fragments[k];
            if (debugLevel > 0)
                System.err.println(k + ". FRAGMENT atoms " + g.getAtomCount());

            int fcount = g.getAtomCount();
            hcol = new int[fcount];
            j = cleanCoordinates(g, hcol);

            // Cleaning can change a fragment's atom count, so the atom array is extended to cover
            // the new atoms.
            if (fcount != g.getAtomCount()) {
                aa = extendAtomArray(aa, g, fcount);
            }

            if (debugLevel > 1) {
                System.err.println("cleanFragment " + (j == 0 ? "success" : ((j == 2) ? "PARTIALCLEAN_FAILURE" : ((j == 3) ? "FAILURE" : "???"))));
            }
            // Both 2 and 3 from cleanCoordinates map to failure code 3.
            res = (j == 3) ? 3 : ((j == 2) ? 3 : 0);

            // Grows parities so it can hold offset + fcount entries when fragments gained atoms.
            if (parities.length < offset + fcount) {
                int[] newarray = new int[offset + fcount];
                System.arraycopy(parities, 0, newarray, 0, parities.length);
                parities = newarray;
            }

            System.arraycopy(hcol, 0, parities, offset, fcount);
            offset += g.getAtomCount();
        }

        copyCoordinates(aa, ba, graph);
        sortBondsForStereo(graph, parities);
        overlap = hasOverlappingMolecules(fragments) || overlap;

        if (!atomMarkEnabled && mc && !isArrangeable(graph, debugLevel))
            res = 3;

        int numFrags = fragments.length;

        // With multicenter S-groups, fragments are recounted on a copy of the graph union, so the
        // count can differ from the basic fragments.
        if (mc) {
            Molecule m = new Molecule();
            graph.getGraphUnion().clonecopy(m);
            numFrags = ((Molecule[])m.findFrags(Molecule.class, 1)).length;
        }

        if (numFrags > 1) {
            // A reaction is recognised either directly or as the root of an RgMolecule.
            boolean isRx = graph instanceof RxnMolecule;
            if (!isRx && (graph instanceof RgMolecule)) {
                MoleculeGraph rt = ((RgMolecule)graph).getRoot();
                if (rt instanceof RxnMolecule)
                    isRx = true;
            }

            if (isRx)
                arrangeReactionFragments(graph);

            // Falls back to arranging fragment selections when component arrangement returns
            // false.
            if (overlap && !CleanUtil.arrangeComponents(graph, false)) {
                CleanUtil.arrangeMolecules(graph.getGraphUnion().findFrags(SelectionMolecule.class, 1), 2, -1);
            }
        }

        CleanUtil.arrangeDataSgroupData(graph);
        CleanUtil.arrangeSgBrackets(graph);
        graph.setDim(2);

        if (debugLevel > 1)
            System.err.println("cleanStructure end");

        return new Integer(res);
    }

}
