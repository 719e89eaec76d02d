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
import beldetia.common.util.ArrayTools;
import beldetia.common.util.BasicEnvironment;
import beldetia.core.calculations.AtomBranchCoords;
import beldetia.core.util.GeomUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class Clean2D implements StereoConstants {

    private static final Logger LOGGER = Logger.getLogger(Clean2D.class.getName());

    private static final int MAX_TRIES = 10;

    private static final double UNIT_LENGTH = 1.0;
    static final double FIXED_Z = 2.0;
    static final double SCALE_THREE = 3.0;
    static final double STRAIGHT_NUDGE_COUNT = 5.0;
    static final double RING_SYSTEM_Z = 10.0;

    private static final double TWO_PI = 2 * Math.PI;
    private static final int MAX_COORD_TRIES = 192;
    private static final int FLAG_MASK_BOND = 48;

    // hexagonal structure optimization:
    private static final double BOND_LENGTH_CC = 1.54;
    /**
     * Square of BOND_LENGTH_CC: 1.54 * 1.54 = 2.3716.
     */
    public static final double CCLENGTH2 = 2.3716;
    /**
     * Squared distance under which two atoms are too close: (BOND_LENGTH_CC / 3) squared.
     */
    private static final double CLOSE_DIST_SQUARED = 0.2635111111111111;
    /**
     * (BOND_LENGTH_CC / 6) squared.
     */
    private static final double VERY_CLOSE_DIST_SQUARED = 0.06587777777777777;
    /**
     * BOND_LENGTH_CC / 100, the tolerance under which atoms count as coinciding.
     */
    private static final double COINCIDENCE_TOLERANCE = 0.0154;
    /**
     * BOND_LENGTH_CC * cos 30 degrees, the x offset of the hexagon's near vertices.
     */
    private static final double HEXAGON_HALF_WIDTH = 1.3336791159999999;
    /**
     * Twice HEXAGON_HALF_WIDTH, so the hexagon's far vertices sit at double the near x offset.
     */
    private static final double HEXAGON_WIDTH = 2.6673582319999998;
    /**
     * The y values 2.31 and -0.77 are BOND_LENGTH_CC plus and minus half of it (0.77).
     */
    private static DPoint3[] IDEAL_HEXAGON = {
        new DPoint3(                         0.0,  0.0, 0.0),
        new DPoint3(                         0.0, BOND_LENGTH_CC, 0.0),
        new DPoint3(          HEXAGON_HALF_WIDTH, 2.31, 0.0),
        new DPoint3(          HEXAGON_WIDTH, BOND_LENGTH_CC, 0.0),
        new DPoint3(          HEXAGON_WIDTH,  0.0, 0.0),
        new DPoint3(          HEXAGON_HALF_WIDTH, -0.77, 0.0)};

    // pentagon template
    // BOND_LENGTH_CC times cos 18 and sin 18 degrees
    private static final double PENTAGON_X_OFFSET = 1.4646324000000002;
    private static final double PENTAGON_Y_OFFSET = 0.47586;
    private static DPoint3[] IDEAL_PENTAGON = {
        new DPoint3(                         0.0,                  0.0,  0.0),
        new DPoint3(                         0.0,           BOND_LENGTH_CC,  0.0),
        new DPoint3(             PENTAGON_X_OFFSET,              2.01586,  0.0),
        new DPoint3(                   2.3698136,                 0.77,  0.0),
        new DPoint3(             PENTAGON_X_OFFSET,            -PENTAGON_Y_OFFSET,  0.0)};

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

    private int debugLevel = 0;
    FileOutputStream outputStream = null;
    private static final int DEFAULT_ERROR_MESSAGE_LEVEL = 1;
    private static int errorMessageLevel = 0;

    private int cleanCount = 0;

    private PartialOptimization optimizer = new PartialOptimization();

    static final int ATOM_RING_FLAG = 1;
    static final int FIXED_ATOM_MAP = 2;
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

    BondTable bondTable;
    int[] atomOrder;

    int[][] ringAtoms;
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
                    parityEnabled = false;
                    break;

                // "ts500" sets the partial limit to 500 and "t8000" the whole limit to 8000; both
                // are in milliseconds. With no digits, the chosen limit becomes 0.
                case 't':       // time limits
                    int j = i;
                    d = j + 1 < q.length() ? q.charAt(j + 1) : ' ';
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
                            errorMessageLevel = ch - '0';
                            i++;
                            continue;
                        }
                        errorMessageLevel = DEFAULT_ERROR_MESSAGE_LEVEL;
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
        Molecule template;
        int[] map;
        SubstructureSearch match = new SubstructureSearch();

        match.setIgnoreHybridization(true);
        match.setIgnoreCharge(true);
        match.setTarget(graph);

        for (int p = 0; p < ns; p++) {
            template = templates[p];

            // Templates that are not 2D or have no bonds are skipped. The first match that passes
            // both ring checks decides the result, and no later template is tried.
            if (template.getDim() != 2 || template.getBondCount() <= 0)
                continue;

            match.setQuery(template);
            boolean findFirst = match.findFirst();

            for (; findFirst; findFirst = match.findNext()) {
                map = match.getResult();
                if (matchesRingBonds(graph, template, map) && matchesRingBondsInSet(graph, template, map, smallRingBonds))
                    return Cleaner.partialClean(graph, template, map, options);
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
        // Above level 3, save.sdf is opened in the working directory, and the stream of an earlier
        // call is closed first. A failure to open it is ignored.
        if (debugLevel > 3)
            try {
                if (this.outputStream != null)
                    this.outputStream.close();
                this.outputStream = new FileOutputStream("save.sdf");
            } catch (IOException ioe) {}

        // Stereo clean replaces the whole process; timing and cleanCount are not touched.
        if (useStereoClean)
            return new Integer(graph.stereoClean() ? RESULT_SUCCESS : RESULT_FAILURE);

        startTime = System.currentTimeMillis();
        cleanCount++;

        int res = RESULT_SUCCESS;   // result flag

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
            mc = hasMulticenterSgroup(null, (Molecule)graph);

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
            // Both 2 and 3 from cleanCoordinates map to failure code 3, and a failed fragment stays
            // reported when later ones succeed.
            res = (j == RESULT_FAILURE) ? RESULT_FAILURE : ((j == RESULT_PARTIALCLEAN_FAILURE) ? RESULT_FAILURE : res);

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
            res = RESULT_FAILURE;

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


/*
 * Z coordinates are used as markers during cleaning, and per-molecule state is kept in instance
 * fields. One instance must therefore not clean two molecules at the same time.
 */

    static final double MARKED_Z = 3.0;
    // Z coordinate marking removed terminal hydrogens
    static final double REMOVED_H_Z = 5.0;

    private long elapsedTime = 0;
    private IntVector[] cageFragmentVectors = new IntVector[FULLERENE_TEMPLATES.length];

    private boolean singleAtomFlagDisabled = false;
    private boolean parityEnabled = true;
    private boolean skipPreparation = false;

    /**
     * 4999 is the value generateCoordinates treats as the default and scales by molecule size.
     */
    int bondLimit = DEFAULT_BOND_LIMIT;
    int[][] bondPairs;
    double[][] bondDistances;
    BitSet[] ringAtomSets;
    boolean[] bondInRing;
    int[][] atomRings;
    int[][] ringPairs;

    /**
     * Cleans the molecule in 2D.
     *
     * @return 0 on success, 2 if the fixed atoms lie in more than one fragment, 3 if the geometry could not be
     *         generated
     */
    int cleanCoordinates(MoleculeGraph graph, int[] atomFlags) {
        elapsedTime = System.currentTimeMillis();
        // A one-element array lets generateCoordinates and the ring placement clear the flag and
        // have the change seen at the end of this method.
        boolean[] singleAtomFlag = {!singleAtomFlagDisabled};
        int atomCount = graph.getAtomCount();
        if (atomCount < 2) {
            return RESULT_SUCCESS;
        }
        ringAtoms = graph.getCSSR();
        bondPairs = graph.getCtab();
        bondTable = graph.getBondTable();
        DPoint3 center = null;
        // The center is recorded only when the input coordinates are valid, and it is restored
        // only after a full clean.
        boolean keepCenter = hasValidCoordinates(graph);
        if (keepCenter) {
            center = graph.calcCenter();
        }
        int[] savedState = null;
        // The parities in the flags are in the index frame (getParity) when prepareMolecule reads a
        // 3D graph, or when preset ('2') ones are said to be ('w'; 'H' presets them by getParity
        // unless 'f' keeps the caller's).
        boolean globalParities = keepStereo ? invertParity && !(addHydrogens && keepParities) : graph.getDim() == 3;
        if (!skipPreparation) {
            savedState = prepareMolecule(graph, ringAtoms, bondTable, keepCenter, needsPartialClean, keepStereo);
        }
        // Z values serve as markers in this class, so values left over from earlier work are
        // cleared first.
        setAllZ(graph, 0.0);
        int[] fixedAtoms = getFixedAtomIndexes(graph);
        // When every atom is fixed there is nothing to place, so only the Z markers are cleared.
        if (fixedAtoms != null && fixedAtoms.length == atomCount) {
            setAllZ(graph, 0.0);
            return RESULT_SUCCESS;
        }
        boolean singleFixedAtom = fixedAtoms != null && fixedAtoms.length == 1;
        DPoint3 fixedLocation = null;
        if (singleFixedAtom) {
            MolAtom atom = graph.getAtom(fixedAtoms[0]);
            fixedLocation = atom.getLocation();
            atom.setZ(0.0);
        }
        // Partial clean needs at least two fixed atoms; a single fixed atom is handled by the
        // translation at the end.
        needsPartialClean = fixedAtoms != null && fixedAtoms.length > 1;
        if (debugLevel > 0) {
            System.err.println("The fragment needs partialClean " + needsPartialClean);
        }
        if (countFragments(graph, fixedAtoms) > 1) {
            if (debugLevel > 0) {
                System.err.println("The fixed indexes are located in more than one fragment");
            }
            setAllZ(graph, 0.0);
            return RESULT_PARTIALCLEAN_FAILURE;
        }
        // Placement of single atoms is turned off for a partial clean.
        if (needsPartialClean) {
            singleAtomFlag[0] = false;
        }
        MoleculeGraph work = graph;
        // Terminal hydrogens are stripped only for a full clean. The connection table, bond table
        // and rings are then taken from the copy so that all later indexes refer to it.
        if (!needsPartialClean) {
            work = withoutTerminalHydrogens(graph);
            bondPairs = work.getCtab();
            bondTable = work.getBondTable();
            ringAtoms = work.getCSSR();
        }
        if (!CleanUtil.removeCTflagFromSmallRings(work)) {
            System.err.println("Warning: TRANS ring bond in ring smaller than size 8. Stereo property is removed. ");
        }
        int bondCount = work.getBondCount();
        int workAtomCount = work.getAtomCount();
        // Two doubles per atom; 10 atoms give 20 entries.
        double[] originalPositions = new double[workAtomCount * 2];
        storeCoordinates(work, originalPositions);
        int[] workFlags = new int[workAtomCount];
        int ringCount = ringAtoms.length;
        int[] ringBondSize = new int[bondCount];
        ringAtomSets = new BitSet[ringCount];
        atomRings = new int[workAtomCount][];
        ringPairs = new int[ringCount][ringCount];
        bondInRing = new boolean[bondCount];
        initRingData(ringAtoms, work, ringBondSize, ringAtomSets, workFlags, atomRings, ringPairs, bondTable, bondInRing);
        work.setDim(2);
        bondDistances = new double[bondCount][bondCount];
        // One extra slot at the end is the ring system id counter read by assignRingSystemId. It
        // starts at 1, so with 5 atoms atomOrder[5] is 1, the first ring system gets id 1 and the
        // counter becomes 2.
        atomOrder = new int[work.getAtomCount() + 1];
        atomOrder[atomOrder.length - 1]++;
        boolean generated = generateCoordinates(work, singleAtomFlag, bondLimit, originalPositions, workFlags);
        // The two graphs differ when terminal hydrogens were removed. In that case the coordinates
        // are copied back by index, and all ring data is rebuilt for the full graph because every
        // index computed so far refers to the reduced copy.
        if (!work.equals(graph)) {
            if (debugLevel > 2) {
                System.err.println("EXPLICIT H in the molecule (atomcount " + graph.getAtomCount() + ")");
            }
            restoreMolecule(savedState, graph);
            copyLocations(work, graph);
            bondPairs = graph.getCtab();
            bondTable = graph.getBondTable();
            ringAtoms = graph.getCSSR();
            int fullRingCount = ringAtoms.length;
            int fullBondCount = graph.getBondCount();
            int fullAtomCount = graph.getAtomCount();
            atomRings = new int[fullAtomCount][];
            int[] fullOrder = new int[fullAtomCount + 1];
            // After this mapping, workFlags refers to the caller's array, which is indexed by the
            // full graph.
            mapAtomFlags(atomFlags, workFlags, fullOrder, atomOrder, graph);
            workFlags = atomFlags;
            atomOrder = fullOrder;
            bondInRing = new boolean[fullBondCount];
            initRingData(ringAtoms, graph, null, ringAtomSets, null, atomRings, null, bondTable, bondInRing);
            bondDistances = new double[fullBondCount][fullBondCount];
            placeIsolatedAtoms(graph, bondPairs, bondTable, bondDistances);
            optimizePartially(graph, bondPairs, bondTable, bondDistances, atomRings, bondInRing, ringAtoms, ringAtomSets,
                    optimizer);
        }
        // Added hydrogens get indexes past the old atom count, so atomRings is extended with empty
        // ring lists to keep every index valid.
        if (addHydrogens) {
            addImplicitHydrogens(graph, workFlags, bondPairs);
            bondPairs = graph.getCtab();
            bondTable = graph.getBondTable();
            int newBondCount = graph.getBondCount();
            bondDistances = new double[newBondCount][newBondCount];
            int newAtomCount = graph.getAtomCount();
            int[][] extendedRings = new int[newAtomCount][];
            System.arraycopy(atomRings, 0, extendedRings, 0, atomRings.length);
            for (int k = atomRings.length; k < newAtomCount; k++) {
                extendedRings[k] = new int[0];
            }
            atomRings = extendedRings;
            placeIsolatedAtoms(graph, bondPairs, bondTable, bondDistances);
            optimizePartially(graph, bondPairs, bondTable, bondDistances, atomRings, bondInRing, ringAtoms, null,
                    optimizer);
        }
        // The Z markers are cleared on the failure path as well.
        setAllZ(graph, 0.0);
        if (!generated) {
            if (errorMessageLevel == 1 || debugLevel > 0) {
                System.err.println("Geometry calculation failure");
                if (debugLevel > 0) {
                    saveMolecule(work, false, "clean_fail_" + cleanCount + ".mrv");
                }
            }
            // The flags are copied back to the caller even when generation failed.
            System.arraycopy(workFlags, 0, atomFlags, 0, workFlags.length);
            return RESULT_FAILURE;
        }
        if (singleAtomFlag[0]) {
            placeSingleAtoms(graph, bondPairs, bondTable, workFlags, atomOrder, ringAtoms, atomRings);
        }
        if (!needsPartialClean) {
            restoreCenter(center, graph);
        }
        if (parityEnabled) {
            graph.setDim(2);
            if (!setParities(graph, globalParities) && errorMessageLevel == 1) {
                System.err.println("setParity error");
            }
        }
        if (!skipWigglyBonds) {
            CleanUtil.setCTWigglyBond(graph);
        }
        if (singleFixedAtom) {
            // move the single fixed atom back to its original place
            CTransform3D transform = new CTransform3D();
            DPoint3 location = graph.getAtom(fixedAtoms[0]).getLocation();
            transform.setTranslation(fixedLocation.x - location.x, fixedLocation.y - location.y, 0.0);
            graph.transform(transform);
        }
        System.arraycopy(workFlags, 0, atomFlags, 0, workFlags.length);
        return RESULT_SUCCESS;
    }

    static MoleculeGraph withoutTerminalHydrogens(MoleculeGraph mol) {
        Molecule moc = new Molecule();
        mol.clonecopy(moc);
        boolean changed = false;
        int opts = -35;
        int na = moc.getAtomCount();
        // Bond counts are recorded before any removal, so removing one hydrogen cannot make
        // another one qualify.
        int[] connectivity = new int[na];
        // Walks from the highest index down so that removing atom i never shifts the index of an
        // atom still to be checked, and connectivity[i] and mol.getAtom(i) keep pointing at the
        // same original atom.
        for (int i = na - 1; i >= 0; i--) {
            connectivity[i] = moc.getAtom(i).getBondCount();
        }
        for (int i = na - 1; i >= 0; i--) {
            MolAtom a = moc.getAtom(i);
            if (a.getAtno() != 1) {
                continue;
            }
            if (connectivity[i] != 1) {
                continue;
            }

            if (a.getBondCount() != 1) {
                continue;
            }
            MolBond closerBond = null;
            int saved_bond_flags = 0;
            MolAtom conn = a.getLigand(0);
            int ligCount = conn.getBondCount();
            // If the neighbor has several double bonds, the last one scanned is the one whose
            // flags are saved.
            for (int j = 0; j < ligCount; j++) {
                MolBond lbond = conn.getBond(j);
                if (lbond.getType() == 2) {
                    // 0x1c0 is 448, the same mask used when the flags are written back below.
                    int bf = lbond.getFlags() & 0x1c0;
                    if (bf == 128 || bf == 64) {
                        // cis/trans given relative to the removed hydrogen is inverted
                        if (lbond.getCTAtom1() == a || lbond.getCTAtom4() == a) {
                            // Swaps the two values under the 0xc0 mask: 128 becomes 64 and 64
                            // becomes 128.
                            bf = (bf & 0xc0) ^ 0xc0;
                        }
                    }
                    saved_bond_flags = bf;
                    closerBond = lbond;
                }
            }

            moc.removeAtom(i, opts);
            // The original atom gets Z REMOVED_H_Z, which copyLocations uses to skip it when
            // mapping coordinates back.
            mol.getAtom(i).setZ(REMOVED_H_Z);

            changed = true;
            if (closerBond != null) {
                if (saved_bond_flags != 0) {
                    // Written after the removal, so the value left on the bond is the saved and
                    // possibly swapped one.
                    closerBond.setFlags(saved_bond_flags, 448);
                }
            }
        }
        // Returns the copy only when something was removed, otherwise the graph passed in;
        // cleanMolecule compares the result with its input to tell these cases apart.
        return changed ? moc : mol;
    }

    /**
     * Adds an explicit hydrogen to each flagged atom that has implicit hydrogens and only ring atom neighbors.
     */
    static void addImplicitHydrogens(MoleculeGraph graph, int[] atom_flags, int[][] atom_tab) {
        int na = graph.getAtomCount();
        for (int i = 0; i < na; i++) {
            if ((atom_flags[i] & 0x2000) == 0) {
                continue;
            }
            MolAtom a = graph.getAtom(i);
            int[] tab = atom_tab[i];

            int mark_state = a.getFlags() & 7;
            int good = 0;

            // ligand outside the rings
            for (int j : tab) {
                if ((atom_flags[j] & ATOM_RING_FLAG) == 0) {
                    good = 1;
                    break;
                }
            }

            // The low three flag bits must be neither 0 nor 7, every ligand must be a ring atom,
            // and the atom must carry implicit hydrogens. Atoms added here lie past na and are not
            // revisited.
            if ((mark_state != 0) && (mark_state != 7) && (good == 0) && (a.getImplicitHcount() > 0)) {
                MolAtom a2 = new MolAtom(1, 0, 0, 0);
                graph.add(a2);
                graph.add(new MolBond(a, a2, 1));

            }
        }
    }

    static MolAtom[] extendAtomArray(MolAtom[] atoms, MoleculeGraph graph, int start) {
        int na = graph.getAtomCount();
        MolAtom[] atoms2 = new MolAtom[na];
        System.arraycopy(atoms, 0, atoms2, 0, atoms.length);
        // If start is greater than atoms.length, the entries between them stay null.
        for (int i = start; i < na; i++) {
            atoms2[i] = graph.getAtom(i);
        }
        return atoms2;
    }

    // it must be matched by index
    static void copyLocations(MoleculeGraph moc, MoleculeGraph graph) {
        int na = graph.getAtomCount();
        int h = 0;
        for (int i = 0; i < na; i++) {
            MolAtom a = graph.getAtom(i);
            if (a.getZ() == REMOVED_H_Z) {
                continue;
            }
            a.setLocation(moc.getAtom(h++).getLocation());
        }
    }

    static void initRingData(int[][] ctab, MoleculeGraph graph, int[] ring_bond_size, BitSet[] ringAtomSets, int[] atom_flags, int[][] atomRings, int[][] ringOverLap, BondTable btab, boolean[] bondInRing) {
        // Aromatized on a clone so the caller's bond types are left unchanged.
        MoleculeGraph moc = (MoleculeGraph) graph.clone();
        // to detect aromatic bonds
        moc.aromatize();

        int aCount = graph.getAtomCount();

        int[] atomRings_Count = new int[atomRings.length];

        for (int i = atomRings.length - 1; i >= 0; i--) {
            // Sized for the worst case of an atom in every ring, then trimmed to the real count in
            // the loop below.
            atomRings[i] = new int[ctab.length];
        }

        for (int r = ctab.length - 1; r >= 0; r--) {
            int[] atom_ids = ctab[r];
            BitSet atomSet = null;

            if (ringAtomSets != null) {
                atomSet = new BitSet(aCount);
            }

            for (int i = atom_ids.length - 1; i >= 0; i--) {
                int atom_id = atom_ids[i];

                if (ringAtomSets != null) {
                    atomSet.set(atom_id);
                }

                if (atom_flags != null) {
                    atom_flags[atom_id] |= ATOM_RING_FLAG;
                    atom_flags[atom_id] |= hasAromaticBond(moc.getAtom(atom_id)) ? 256 : 0;
                }

                atomRings[atom_id][atomRings_Count[atom_id]++] = r;

            }
            if (ringAtomSets != null) {
                ringAtomSets[r] = atomSet;
            }

        }

        for (int i = atomRings.length - 1; i >= 0; i--) {

            int cnt = atomRings_Count[i];

            int[] rss = new int[cnt];

            System.arraycopy(atomRings[i], 0, rss, 0, cnt);

            atomRings[i] = rss;
        }

        // compute degree of overlaps in the ringsystems
        if ((ringAtomSets != null) && (ringOverLap != null)) {
            // Fills a symmetric matrix of shared atom counts; the diagonal is never written.
            for (int i = ctab.length - 1; i >= 0; i--) {
                BitSet atomset = ringAtomSets[i];
                for (int j = i - 1; j >= 0; j--) {
                    BitSet atom_set = (BitSet) ringAtomSets[j].clone();
                    atom_set.and(atomset);

                    int intersect_cnt = atom_set.cardinality();

                    ringOverLap[j][i] = intersect_cnt;
                    ringOverLap[i][j] = intersect_cnt;
                }

            }
        }

        for (int i = ctab.length - 1; i >= 0; i--) {
            int[] atom_ids = ctab[i];
            int ringSize = atom_ids.length;
            for (int j = ringSize - 1; j >= 0; j--) {
                int a1 = atom_ids[j];
                // Wraps around so the last ring atom is paired with the first; ring atoms must be
                // listed in cyclic order with a bond between neighbors.
                int a2 = atom_ids[(j + 1) % ringSize];

                int bindex = btab.getBondIndex(a1, a2);
                bondInRing[bindex] = true;

                // Keeps the smallest ring a bond belongs to; 0 means no ring has been seen yet.
                if ((ring_bond_size != null) && ((ring_bond_size[bindex] == 0) || (ring_bond_size[bindex] > ringSize))) {
                    ring_bond_size[bindex] = ringSize;
                }
            }
        }
    }

    /**
     * @return boolean true if coordinates are correctly generated
     */
    boolean generateCoordinates(MoleculeGraph graph, boolean[] local_singleAtomFlag, int final_depth, double[] original_positions, int[] atomFlags) {

        boolean result_fine = true;

        int na = graph.getAtomCount();

        if (na < 2) {
            MolAtom a0 = graph.getAtom(0);
            a0.setZ(FIXED_Z);
            return true;
        }

        // 4999 is the default depth and is scaled down for larger molecules; for example, 150
        // atoms gives 1249. Any other requested depth is used as given.
        if (final_depth == DEFAULT_BOND_LIMIT) {
            if (na < 50) {
                final_depth = DEFAULT_BOND_LIMIT;
            } else if (na < 100) {
                final_depth = 2499;
            } else if (na < 200) {
                final_depth = 1249;
            } else if (na < 400) {
                final_depth = 624;
            } else {
                final_depth = 100;
            }
        }

        if ((fixedIndexes != null) && (fixedIndexes.length > 0)) {

            boolean flagged = flagDummyAtoms(graph, atomFlags, debugLevel);
            if (!flagged) {
                if (debugLevel > 1) {
                    System.err.println("Collision of fixed atoms!");
                }

                restoreCoordinates(graph, original_positions);
                return false;
            }
        }

        // the fixed atoms were marked by flagDummyAtoms()
        markTerminalAtoms(graph, atomFlags, atomOrder);

        // Longest CHAIN
        int[][] pathDistances = new int[na][na];
        int[][] pathPredecessors = new int[na][na];
        int[] chain = extractLongestChain(atomFlags, bondTable, pathDistances, pathPredecessors);

        setAtomTypes(graph, atomFlags, bondPairs, atomOrder, debugLevel);

        markAmbiguousCenters(graph, bondPairs, atomFlags);

        if (ringAtoms.length > 0) {
            if (needsPartialClean) {
                setAllZ(graph, 0.0);

                result_fine = placeRingSystems(graph, bondPairs, bondTable, atomFlags, bondDistances, atomRings, ringPairs, ringAtoms, ringAtomSets, bondInRing, atomOrder, fragmentVectors,
                        cageFragmentVectors, allowRingFlip, ringNames, optimizer, debugLevel);

                restoreDummyAtoms(graph, atomFlags);
            } else {

                result_fine = placeRingSystemsTimed(graph, bondPairs, bondTable, atomFlags, bondDistances, atomRings, ringPairs, ringAtoms, ringAtomSets, bondInRing, atomOrder, fragmentVectors,
                        cageFragmentVectors, allowRingFlip, ringNames, debugLevel, optimizer, local_singleAtomFlag, startTime, timeLimitMillis, elapsedTime, partialTimeLimitMillis);

            }
        }

        // Checked before result_fine, so a timeout during ring placement returns false either way.
        if (isTimeLimitReached(startTime, timeLimitMillis, elapsedTime, partialTimeLimitMillis)) {
            return false;
        }

        if (debugLevel > 5) {
            printAtomFlags(atomFlags, atomOrder);
        }

        if (!result_fine) {
            return false;
        }

        fixStereoAtoms(graph, atomFlags, bondPairs, bondTable, bondDistances, atomOrder, atomRings, debugLevel);

        adjustChainAngles(chain, graph, atomFlags, bondPairs, bondTable, bondDistances, debugLevel);

        fixChains(graph, atomFlags, bondPairs, bondTable, bondDistances, atomOrder, debugLevel);

        fixRestAtoms(graph, atomFlags, bondPairs, bondTable, bondDistances, atomOrder, debugLevel);

        if (needsPartialClean) {

            placeIsolatedAtoms(graph, bondPairs, bondTable, bondDistances);

            placeRingAtoms(graph, bondPairs, bondTable, bondDistances, atomRings, ringAtoms, ringAtomSets, atomFlags, bondInRing);
        }

        // On timeout the coordinates are still set, with zero depth and no search parameters, but
        // the method reports failure.
        if (isTimeLimitReached(startTime, timeLimitMillis, elapsedTime, partialTimeLimitMillis)) {
            if (debugLevel > 0) {
                System.err.println("Time limit reached. Set coordinates without backtrack.");
            }

            // set non optimal positions
            setCoordinates(graph, atomFlags, bondPairs, bondTable, bondDistances, atomOrder, needsPartialClean, 0, 0, optimizer, 0, 0, 0, 0, 0, null, null, debugLevel);

            return false;
        }

        setCoordinates(graph, atomFlags, bondPairs, bondTable, bondDistances, atomOrder, needsPartialClean, bestScore, final_depth, optimizer, startTime, timeLimitMillis, elapsedTime,
                partialTimeLimitMillis, halfBondLengthSquared, pathDistances, pathPredecessors, debugLevel);

        if (final_depth > 0) {
            // push apart atoms that are too close
            separateCloseAtoms(graph, atomFlags, CLOSE_DIST_SQUARED);
        }

        if (final_depth > 0) {

            // A collapsed layout is replaced by a placement without search, and the method returns
            // false.
            if (checkMolCollapsion(graph, atomFlags)) {
                if (debugLevel > 0) {
                    System.err.println("Collapsion after coordinate generation. Set coordinates without backtrack.");
                }

                setCoordinates(graph, atomFlags, bondPairs, bondTable, bondDistances, atomOrder, needsPartialClean, 0, 0, optimizer, 0, 0, 0, 0, 0, null, null, debugLevel);

                return false;
            }
        }

        return true;
    }

    static void placeIsolatedAtoms(MoleculeGraph graph, int[][] bondPairs, BondTable bondTable, double[][] bondDistance) {

        int na = graph.getAtomCount();
        for (int a_id = 0; a_id < na; a_id++) {

            MolAtom a = graph.getAtom(a_id);

            // Only atoms whose Z is FIXED_Z get their angle terms set.
            if (a.getZ() == FIXED_Z) {
                setAngleTerms(a_id, bondPairs[a_id], bondTable, graph, bondDistance);
            }
        }
    }

    static void placeRingAtoms(MoleculeGraph graph, int[][] bondPairs, BondTable btab, double[][] bondDistance, int[][] atomRings, int[][] ringAtoms, BitSet[] ringAtomSets, int[] atom_flags,
            boolean[] bondInRing) {
        int na = graph.getAtomCount();
        for (int i = na - 1; i >= 0; i--) {

            int[] ligands = bondPairs[i];

            // Skips atoms without the 0x200 flag, atoms with the 0x8000 flag, and atoms whose
            // ligands are all marked.
            if ((atom_flags[i] & 0x200) == 0) {
                continue;
            }
            if ((atom_flags[i] & 0x8000) != 0) {
                continue;
            }

            if (!hasUnmarkedAtom(graph, ligands)) {
                continue;
            }

            placeNeighbors(i, bondPairs, btab, graph, bondDistance, atomRings, ringAtoms, ringAtomSets, atom_flags, false, bondInRing);
        }
    }

    /**
     * Places the ring systems of the molecule one after another.
     * 
     * @return false if a ring system cannot be placed
     */
    boolean placeRingSystems(MoleculeGraph graph, int[][] bondPairs, BondTable btab, int[] atomFlags, double[][] bondDistance, int[][] atomRings, int[][] ringPairs, int[][] ringAtoms,
            BitSet[] ringAtomSets, boolean[] bondInRing, int[] atomOrder, IntVector[] fragmentVectors, IntVector[] cageFragmentVectors, boolean allowRingFlip, String[] names,
            PartialOptimization optimizer, int debugLevel) {
        int ringCount = ringAtoms.length;
        int na = graph.getAtomCount();

        BitSet restRingSet = new BitSet(ringCount);

        // Assumes ringAtomSets has one entry per ring.
        for (int i = ringAtomSets.length - 1; i >= 0; i--) {
            restRingSet.set(i);
        }

        BitSet processedRingSet = new BitSet(ringCount);
        while (collectRingFragment(processedRingSet, restRingSet, ringPairs)) {
            if (debugLevel > 0) {
                System.err.println("Partial clean Ring System " + processedRingSet.toString() + "  " + restRingSet.toString());
            }

            assignRingSystemId(processedRingSet, ringAtoms, atomOrder);

            // we need atomsets for ring components
            BitSet ringSnakeBonds = new BitSet(graph.getBondCount());
            int[] ringSet_order = orderRingSets(ringAtomSets, processedRingSet, ringSnakeBonds, ringAtoms, atomFlags, graph);

            BitSet processedAtomSet = new BitSet(graph.getAtomCount());

            // fixed atoms with ring_system_Id
            boolean containsFixedAtom = containsMarkedRing(processedRingSet, ringAtoms, atomFlags);

            boolean isOK = true;

            if (containsFixedAtom) {
                isOK = placeRootSystem(graph, ringAtomSets, processedRingSet, bondDistance, ringAtoms, btab, processedAtomSet, atomRings, ringSnakeBonds, fragmentVectors, cageFragmentVectors,
                        allowRingFlip, names, debugLevel, optimizer, atomFlags, bondInRing);
            } else {
                double[] restored_rs = cleanRingSystem(graph, ringAtomSets, processedRingSet, processedAtomSet, ringAtoms, btab, ringSnakeBonds, fragmentVectors, cageFragmentVectors, allowRingFlip,
                        names, atomFlags, debugLevel, optimizer, null);

                if (restored_rs == null) {
                    return false;
                }

                int i = 0;
                for (int atom_id = processedAtomSet.nextSetBit(0); atom_id >= 0; atom_id = processedAtomSet.nextSetBit(atom_id + 1)) {

                    // restored_rs holds x, y pairs in ascending atom index. For atoms {3, 7},
                    // entries 0 and 1 go to atom 3 and entries 2 and 3 go to atom 7.
                    graph.getAtom(atom_id).setXYZ(restored_rs[i], restored_rs[i + 1], FIXED_Z);

                    i += 2;
                }
            }

            if (!isOK) {
                return false;
            }

            BitSet rSetA_Set = new BitSet(ringCount);
            for (int i = ringSet_order.length - 1; i >= 0; i--) {

                int ring_id = ringSet_order[i];
                rSetA_Set.clear();
                rSetA_Set.set(ring_id);

                BitSet ringAtomSet = new BitSet(na);

                double[] restoredCoords = cleanRingSystem(graph, ringAtomSets, rSetA_Set, ringAtomSet, ringAtoms, btab, ringSnakeBonds, fragmentVectors, cageFragmentVectors, allowRingFlip, names,
                        atomFlags, debugLevel, optimizer, null);

                if (restoredCoords == null) {
                    return false;
                }

                layoutRing(restoredCoords, graph, ringAtomSet, processedAtomSet, debugLevel);

                processedRingSet.or(rSetA_Set);
            }

            calcAtomAngles(graph, processedRingSet, ringAtoms, bondPairs, btab, bondDistance);

            placeRingNeighbors(graph, processedRingSet, ringAtoms, atomFlags, bondPairs, btab, bondDistance, atomRings, ringAtomSets, bondInRing);

            markNeighbors(graph, processedRingSet, ringAtoms);
            // Cleared so the next collectRingFragment call starts from an empty fragment.
            processedRingSet.clear();
        }

        return true;
    }

    boolean placeRingSystemsTimed(MoleculeGraph graph, int[][] bondPairs, BondTable btab, int[] atomFlags, double[][] bondDistance, int[][] atomRings, int[][] ringPairs, int[][] ringAtoms,
            BitSet[] ringAtomSets, boolean[] bondInRing, int[] atomOrder, IntVector[] fragmentVectors, IntVector[] cageFragmentVectors, boolean allowRingFlip, String[] names, int debugLevel,
            PartialOptimization optimizer, boolean[] local_singleAtomFlag, long startTime, long timeLimitMillis, long elapsedTime, long partialTimeLimitMillis) {

        int na = graph.getAtomCount();

        int ringCount = ringAtoms.length;

        BitSet restRingSet = new BitSet(ringCount);
        BitSet processedAtomSet;

        for (int i = ringAtomSets.length - 1; i >= 0; i--) {
            restRingSet.set(i);
        }

        BitSet processedRings = new BitSet(ringCount);

        while (collectRingFragment(processedRings, restRingSet, ringPairs)) {

            if (debugLevel > 0) {
                System.err.println("Ring System " + processedRings.toString() + "  rest rings in the molecule " + restRingSet.toString());
            }

            int ring_system_id = assignRingSystemId(processedRings, ringAtoms, atomOrder);

            BitSet ringSnakeBonds = new BitSet(graph.getBondCount());
            int[][] ringSets_order = groupRingSystems(ringAtomSets, processedRings, ringSnakeBonds, graph);

            BitSet subRingSet = new BitSet(ringCount);
            processedAtomSet = new BitSet(na);

            for (int i = ringSets_order.length - 1; i >= 0; i--) {

                if (isTimeLimitReached(startTime, timeLimitMillis, elapsedTime, partialTimeLimitMillis)) {
                    return false;
                }

                int[] ring_set_order = ringSets_order[i];
                if (debugLevel > 1) {
                    System.err.print("Set coordinates and attach rings: ");
                    for (int k = 0; k < ring_set_order.length; k++) {
                        System.err.print(ring_set_order[k] + " ");
                    }

                    System.err.println("\n     fixed rings " + processedRings);
                }

                subRingSet.clear();
                for (int j = 0; j < ring_set_order.length; j++) {

                    subRingSet.set(ring_set_order[j]);
                }

                BitSet ringAtomSet = new BitSet(na);

                double[] restoredCoords = cleanRingSystem(graph, ringAtomSets, subRingSet, ringAtomSet, ringAtoms, btab, ringSnakeBonds, fragmentVectors, cageFragmentVectors, allowRingFlip, names,
                        atomFlags, debugLevel, optimizer, local_singleAtomFlag);

                if (restoredCoords == null) {
                    return false;
                }
                // The first ring set has nothing placed to align with, so its coordinates are used
                // directly. Later sets are laid out against the atoms already processed.
                if (processedRings.cardinality() != 0) {
                    layoutRing(restoredCoords, graph, ringAtomSet, processedAtomSet, debugLevel);
                } else {
                    int k = 0;
                    for (int atom_id = ringAtomSet.nextSetBit(0); atom_id >= 0; atom_id = ringAtomSet.nextSetBit(atom_id + 1)) {
                        graph.getAtom(atom_id).setXYZ(restoredCoords[k], restoredCoords[k + 1], FIXED_Z);
                        k += 2;

                        processedAtomSet.set(atom_id);

                    }
                }
                if (ring_set_order.length == 1) {
                    processedRings.set(ring_set_order[0]);
                } else {
                    processedRings.or(subRingSet);
                }
            }

            assignRingSystemFlags(processedRings, ringAtomSets, graph, ring_system_id, atomOrder, atomFlags, debugLevel);

            calcAtomAngles(graph, processedRings, ringAtoms, bondPairs, btab, bondDistance);

            placeRingNeighbors(graph, processedRings, ringAtoms, atomFlags, bondPairs, btab, bondDistance, atomRings, ringAtomSets, bondInRing);

            markNeighbors(graph, processedRings, ringAtoms);
            processedRings.clear();
        }

        return true;
    }

    /**
     * Collects into processedRingSet the highest-index remaining ring and every remaining ring
     * linked to it through shared atoms, removing them from restRingSet. Returns false only when
     * no ring is left.
     */
    static boolean collectRingFragment(BitSet processedRingSet, BitSet restRingSet, int[][] ringPairs) {

        if (restRingSet.cardinality() == 0) {
            return false;
        }

        boolean continue_processing;
        int initial_ring_id = -1;

        for (int i = ringPairs.length - 1; i >= 0 && initial_ring_id < 0; i--) {

            if (restRingSet.get(i)) {
                processedRingSet.set(i);
                restRingSet.clear(i);
                initial_ring_id = i;

            }
        }

        // greedy merging of rings sharing atoms
        int count = 0;
        // Repeats until a pass adds nothing, so rings that touch the fragment only through a ring
        // added in the same pass are still picked up. Only indexes below the seed are scanned,
        // which is enough because the seed is the highest remaining ring.
        do {
            continue_processing = false;
            for (int j = initial_ring_id; j >= 0; j--) {
                if (!processedRingSet.get(j)) {
                    continue;
                }

                int[] ring_pairs_j = ringPairs[j];

                for (int k = initial_ring_id - 1; k >= 0; k--) {

                    if (!restRingSet.get(k)) {
                        continue;
                    }

                    int common_count = ring_pairs_j[k];
                    // ringPairs holds shared atom counts, so a ring joins when it shares at least
                    // one atom with a ring already in the fragment.
                    if (common_count > 0) {
                        processedRingSet.set(k);
                        restRingSet.clear(k);
                        continue_processing = true;
                    }
                }
            }
        }

        while (continue_processing);

        return true;
    }

    // gives the atoms of the processed rings a new ring system id, keeping the high flag bits
    static int assignRingSystemId(BitSet processedRingSet, int[][] ringAtoms, int[] atomOrder) {

        // The last slot of atomOrder is the counter for the next ring system id; it is
        // post-incremented, so every call hands out a fresh id.
        int ring_system_id = atomOrder[atomOrder.length - 1]++;

        for (int i = ringAtoms.length - 1; i >= 0; i--) {

            if (!processedRingSet.get(i)) {
                continue;
            }

            int[] ring_atoms = ringAtoms[i];
            for (int j = ring_atoms.length - 1; j >= 0; j--) {
                // Only the low 16 bits are replaced by the id and the higher bits are kept. For
                // example, 0x30005 with id 2 becomes 0x30002. Ids of 0x10000 or more would spill
                // into the kept bits.
                int highBits = (atomOrder[ring_atoms[j]]) & ~0xffff;
                atomOrder[ring_atoms[j]] = ring_system_id + highBits;
            }
        }

        return ring_system_id;
    }


/*
 * Class for 2D coordinate generation.
 */

    /*
     * This z value is given to placed atoms; placeRootSystem tests z == FIXED_Z to tell ring
     * system neighbours from others.
     */

  /**
   * Determines which ring sets should be fixed independently, selects these ring
   * sets and removes them from the ring set container
   *
   * @param rings  container with ring sets
   * @param rsSel  set of selected ring sets for construction process
   * @param selectedBonds bond selection extended by the connecting bonds
   * @param rct container of ring coordinates
   * @param flags atom flags
   * @param mgf MoleculeGraph with existing 2D structure
   * @return the array of selected ring sets
   */
  static int[] orderRingSets(BitSet[] rings, BitSet rsSel, BitSet selectedBonds, int[][] rct, int[] flags, MoleculeGraph mgf) {
      // An index is selected at most once because it is cleared from rsSel, so rings.length slots
      // suffice.
      int[] selectedRS = new int[rings.length];
      boolean[] smallRS = new boolean[rings.length];
      boolean[] frozenRS = new boolean[rings.length];
      for (int i = rings.length - 1; i >= 0; i--) {
          int[] ring = rct[i];
          // A ring set counts as frozen when every atom except ring[0] carries flag 0x200. Frozen
          // ring sets are never selected.
          frozenRS[i] = true;
          // the first atom of the ring is not checked
          for (int j = ring.length - 1; j > 0; j--) {
              if ((flags[ring[j]] & 0x200) == 0) {
                  frozenRS[i] = false;
                  break;
              }
          }
          //Determine smallRS array
          if (ring.length < 10) {
              smallRS[i] = true;
          }
      }
      int cc = 0;
      int step = 1;
      boolean found = false;
      do {
          found = false;
          for (int i = rings.length - 1; i >= 0; i--) {
              if (rsSel.get(i) && smallRS[i] && !frozenRS[i]) {
                  if (checkRingSetFusion(i, step, rings, rsSel, selectedBonds, mgf)) {
                      selectedRS[cc++] = i;
                      rsSel.clear(i);
                      found = true;
                  }
              }
          }
          // A pass that selects anything resets step to 1, because clearing a ring set from rsSel
          // changes the neighbour checks of the others. Otherwise step rises, and the loop ends
          // after a pass with step 2 selects nothing. Each successful pass clears at least one bit
          // of rsSel, so the loop terminates.
          if (found) {
              step = 1;
          } else {
              ++step;
          }
      } while (step < 3 || found);

      int[] sRS = new int[cc];
      System.arraycopy(selectedRS, 0, sRS, 0, cc);
      return sRS;
  }

  /**
   * checks the neighborhood of a given ring set regarding to possibility of separate treatment.
   * @param ringSet ringset index
   * @param fusionFactor director for fusion check
   * @param rings container with ring sets
   * @param rsSel container of available ring sets for selection procedure
   * @param selectedBonds bond selection that receives the connecting bond
   * @param mgf MoleculeGraph
   * @return true if ring set is separately transformable
   */
  static boolean checkRingSetFusion(int ringSet, int fusionFactor, BitSet[] rings, BitSet rsSel, BitSet selectedBonds, MoleculeGraph mgf) {
      BondTable bt = null;
      BitSet shared = new BitSet(rings[0].length());
      BitSet rCss = new BitSet(rings[0].length());
      BitSet rCs = new BitSet(rings[0].length());
      BitSet bSel = new BitSet(selectedBonds.size());
      shared.or(rings[ringSet]);
      boolean connection = false;
      for (int i = rings.length - 1; i >= 0; i--) {
          // Every other still-selectable ring set is compared. A neighbour sharing more than
          // fusionFactor atoms rejects the ring set at once. All other neighbours must share atoms
          // inside one common set, rCs, or false is returned.
          if (ringSet != i && rsSel.get(i)) {//i: neighbor ring set
              shared.and(rings[i]);
              int c = shared.cardinality();
              if (c > 0) {
                  if (c == fusionFactor) {
                      if (!connection) {
                          rCs.or(shared);
                          // Only a two-atom overlap records the bond between the shared atoms, and
                          // connection becomes true only if that bond exists.
                          if (c == 2) {
                              bt = bt == null ? mgf.getBondTable() : bt;
                              int aix = shared.nextSetBit(0); //first coming atom
                              int bix = bt.getBondIndex(aix, shared.nextSetBit(aix + 1)); //bond between atoms
                              if (bix >= 0) {
                                  bSel.set(bix);   //bond selected
                                  connection = true;
                              }
                          }
                      } else {
                          if (rCs.cardinality() < fusionFactor) {
                              rCss.or(shared);
                              rCss.or(rCs);
                              if (!rCss.equals(shared)) {
                                  return false;
                              }
                              rCs.or(shared);
                          } else {
                              rCss.or(rCs);
                              rCss.or(shared);
                              if (!rCss.equals(rCs)) {
                                  return false;
                              }
                          }
                      }
                  } else if (c > fusionFactor) {
                      return false; //no separate transformation
                  } else {//1 connection
                      if (!connection) {
                          rCs.or(shared);
                          connection = true;
                      } else {
                          rCss.or(rCs);
                          rCss.or(shared);
                          if (!rCss.equals(rCs)) {
                              return false; //no separate transformation
                          }
                          rCss.clear();
                      }
                  }
              }
              // and() above narrowed shared, so it is reset to this ring set's atoms before the
              // next neighbour.
              shared.or(rings[ringSet]);
          }
      }

      if (connection) {
          // The connecting bond goes into selectedBonds only when the ring set is accepted.
          selectedBonds.or(bSel);
      }
      return connection;
  }

  /**
   * Put a set of overlapping ring sets in groups.
   * Nodes removable from the overlap graph of the selected ring sets form a group.
   * Bonds between the atoms shared by the group and the remaining ring sets are
   * put in the bond selection. After that the group is removed from ring set selection.
   *
   * @param rings  container with ring sets
   * @param rsSel  set of selected ring sets for construction process
   * @param selectedBonds bond selection
   * @param mgf MoleculeGraph with existing 2D structure
   * @return the groups of overlapping ring sets
   */
  static int[][] groupRingSystems(BitSet[] rings, BitSet rsSel, BitSet selectedBonds, MoleculeGraph mgf) {
      int rn = rings.length;
      int[][] cc = new int[rn][]; //maximal size

      // There is one node per selected ring set, and its atom map holds the ring set index. Bond
      // order encodes the number of shared atoms: 1, 2, or 3 for three or more.
      MoleculeGraph smallRSOverlap = new MoleculeGraph();
      for (int i = 0; i < rn; i++) {
          if (rsSel.get(i)) {
              MolAtom a = new MolAtom(6);
              a.setAtomMap(i);
              smallRSOverlap.add(a);
          }
      }
      int acnt = smallRSOverlap.getAtomCount();
      BitSet cr = new BitSet();
      for (int i = 0; i < acnt; i++) {
          MolAtom a1 = smallRSOverlap.getAtom(i);
          BitSet rs1 = rings[a1.getAtomMap()];
          for (int j = i + 1; j < acnt; j++) {
              cr.clear();
              cr.or(rs1);
              MolAtom a2 = smallRSOverlap.getAtom(j);
              cr.and(rings[a2.getAtomMap()]);
              switch (cr.cardinality()) {
                  case 0:
                      break;
                  case 1:
                      smallRSOverlap.add(new MolBond(a1, a2, 1));
                      break;
                  case 2:
                      smallRSOverlap.add(new MolBond(a1, a2, 2));
                      break;
                  default:
                      smallRSOverlap.add(new MolBond(a1, a2, 3));
              }
          }
      }
      // Each pass takes one group out of the overlap graph and out of rsSel. cr then becomes the
      // atoms this group shares with the ring sets still selected, and bonds among those atoms are
      // added to selectedBonds. findRemovableNodes deletes the returned nodes, so smallRSOverlap
      // shrinks from pass to pass. The body runs at least once.
      int gix = 0;
      BitSet fs = new BitSet();
      do {
          fs.clear();
          cr.clear();
          int[] crp = findRemovableNodes(smallRSOverlap, rings); //removed atoms, bonds can be also removed
          for (int i = crp.length - 1; i >= 0; i--) {
              rsSel.clear(crp[i]);
              fs.or(rings[crp[i]]);
          }
          unionSets(cr, rings, rsSel);
          cr.and(fs);
          //mark bonds among the atoms shared with the remaining ring sets
          if (cr.cardinality() > 1) {
              markBondsAmong(cr, selectedBonds, mgf);
          }
          cc[gix++] = crp;
      } while (rsSel.cardinality() > 0);
      int[][] gr = new int[gix][];
      System.arraycopy(cc, 0, gr, 0, gix);
      return gr;
  }

  /**
   * Removes, in each smallest ring of the overlap graph, the bond following the
   * first repeated set of shared atoms.
   *
   * @param mgf  MoleculeGraph
   * @param rings ring sets selected for the transformation
   */
  static void removeSharedBonds(MoleculeGraph mgf, BitSet[] rings) {
      int[][] rc = mgf.getSSSR();
      // rs[j] holds the atoms shared by the ring sets at node j and at the next node around the
      // cycle, wrapping at the end. For the first pair of edges with equal shared sets, the bond
      // after the later edge is removed. Example: three ring sets meeting in one common atom form
      // a triangle with three equal shared sets, and cutting one edge breaks that cycle. The SSSR
      // is computed once, before any bond is removed.
      for (int i = 0; i < rc.length; i++) {
          int[] ring = rc[i];
          int ll = ring.length;
          BitSet[] rs = new BitSet[ll];
          int sa = 0, ea = 0;
          for (int j = 0; j < ll; j++) {
              sa = ring[j];
              ea = ring[(j + 1) % ll];
              int sm = mgf.getAtom(sa).getAtomMap();
              int em = mgf.getAtom(ea).getAtomMap();
              BitSet r = new BitSet();
              r.or(rings[sm]);
              r.and(rings[em]);
              rs[j] = r;
          }
          int p1 = -1;
          for (int j = 0; j < ll && p1 < 0; j++) {
              BitSet r = rs[j];
              for (int k = j + 1; k < ll && p1 < 0; k++) {
                  if (r.equals(rs[k])) {
                      p1 = k;
                  }
              }
          }
          if (p1 > -1) {
              sa = ring[p1];
              ea = ring[(p1 + 1) % ll];
              mgf.removeBond(mgf.getAtom(sa).getBondTo(mgf.getAtom(ea)));
          }
      }
  }

  /**
   * Join the bit sets of rings to a bit set
   *
   * @param target the BitSet to join the ring bit sets in
   * @param fs the component of ring bit set
   * @param rSet bit setwith set ring bits
   */
  static void unionSets(BitSet target, BitSet[] fs, BitSet rSet) {
      for (int i = rSet.nextSetBit(0); i >= 0; i = rSet.nextSetBit(i + 1)) {
          target.or(fs[i]);
      }
  }

  /**
   * Marks the bonds linking atoms of the given set.
   *
   * @param fs atoms to check for bonds
   * @param tb bond set to add bonds to
   * @param mgf parent MolGraph
   */
  static void markBondsAmong(BitSet fs, BitSet tb, MoleculeGraph mgf) {
      BondTable bt = mgf.getBondTable();
      for (int i = fs.nextSetBit(0); i >= 0; i = fs.nextSetBit(i + 1)) {
          for (int j = fs.nextSetBit(i + 1); j >= 0; j = fs.nextSetBit(j + 1)) {
              int bix = bt.getBondIndex(i, j);
              if (bix >= 0) {
                  tb.set(bix);
              }
          }
      }
  }

  /**
   * Finds atoms to remove from ring set system.
   * Removes a pendant node, a fragment without leaf nodes, the smallest part
   * cut off by a bond, or finally all remaining nodes, and returns their atomMaps.
   *
   * @param smallRSOverlap molgraph to check for leaf atoms
   * @param rings ring sets to get ring bonds removed
   * @return an array of component atomMap
   */
  static int[] findRemovableNodes(MoleculeGraph smallRSOverlap, BitSet[] rings) {
      int[] cra = null;
      MolAtom pend1 = null, pend2 = null;
      // The scan runs from the last atom. A pendant node on an order-1 edge is taken at once;
      // otherwise the lowest-indexed pendant node on an order-2 edge is kept as a fallback.
      for (int i = smallRSOverlap.getAtomCount() - 1; i >= 0; i--) {
          MolAtom a = smallRSOverlap.getAtom(i);
          if (a.getBondCount() == 1) {
              int bt = a.getBond(0).getType();
              if (bt == 1) {
                  pend1 = a;
                  break;
              } else if (bt == 2) {
                  pend2 = a;
              }
          }
      }
      if (pend1 != null) {
          smallRSOverlap.removeAtom(pend1);
          return new int[]{pend1.getAtomMap()};
      }
      if (pend2 != null) {
          smallRSOverlap.removeAtom(pend2);
          return new int[]{pend2.getAtomMap()};
      }
      // This is reached only when no pendant node exists.
      removeSharedBonds(smallRSOverlap, rings);
      MoleculeGraph[] ss = smallRSOverlap.findFrags(SelectionMolecule.class, 1);
      int s = ss.length;
      if (s != 1) {
          if (s > 2 && errorMessageLevel == 1) {
              System.err.println("Some unexpected situation in findRemovableNodes");
          }
          //if there is a fragment without leaf atom remove all atoms in that fragment
          for (int i = s - 1; i >= 0; i--) {
              MoleculeGraph mg = ss[i];
              boolean ok = false;
              for (int j = mg.getAtomCount() - 1; j >= 0; j--) {
                  MolAtom a = mg.getAtom(j);
                  if (a.getBondCount() == 1) {
                      ok = true;
                      break;
                  }
              }
              if (!ok) {
                  int[] atr = new int[mg.getAtomCount()];
                  for (int j = atr.length - 1; j >= 0; j--) {
                      MolAtom a = mg.getAtom(j);
                      atr[j] = a.getAtomMap();
                      smallRSOverlap.removeAtom(a);
                  }
                  return atr;
              }
          }
      }
      // Each bond of order 1 or 2 is cut on trial and then put back. asize keeps the smallest
      // fragment size seen over all trials. The first trial always sets found, so pend is non-null
      // whenever such a bond exists. An order-1 bond is also taken on a tie with the current
      // minimum; an order-2 bond is taken only for a strictly smaller fragment.
      int asize = Integer.MAX_VALUE;
      MolBond pend = null;
      for (int i = smallRSOverlap.getBondCount() - 1; i >= 0; i--) {
          MolBond b = smallRSOverlap.getBond(i);
          int bt = b.getType();
          if (bt < 3) {
              smallRSOverlap.removeBond(b);
              ss = smallRSOverlap.findFrags(SelectionMolecule.class, 1);
              boolean found = false;
              boolean probe = false;
              int s1 = ss.length;
              for (int j = 0; j < s1; j++) {
                  MoleculeGraph mg = ss[j];
                  int s2 = mg.getAtomCount();
                  if (s2 < asize) {
                      asize = s2;
                      found = true;
                  } else if (s2 == asize && !found) {
                      probe = true;
                  }
              }
              if (bt == 1 && (found || probe)) {//Single bonds are taken also if same size as the other Pendant group
                  pend = b;
              } else if (bt == 2 && (found)) {
                  pend = b;//Double only if smaller
              }
              smallRSOverlap.add(b);
          }
      }
      if (pend != null) {
          smallRSOverlap.removeBond(pend);
          ss = smallRSOverlap.findFrags(SelectionMolecule.class, 1);
          MoleculeGraph mg = null;
          for (int i = 0; i < ss.length; i++) {
              // The trial that set pend always produced a fragment of exactly asize atoms, either
              // as a new minimum or as a tie, so mg is found here.
              if (ss[i].getAtomCount() == asize) {
                  mg = ss[i];
                  break;
              }
          }
          cra = new int[asize];
          for (int i = asize - 1; i >= 0; i--) {
              MolAtom a = mg.getAtom(i);
              cra[i] = a.getAtomMap();
              smallRSOverlap.removeAtom(a);
          }
      } else { //no removable bond: take all remaining nodes
          int pcount = smallRSOverlap.getAtomCount();
          cra = new int[pcount];
          for (int i = pcount - 1; i >= 0; i--) {
              cra[i] = smallRSOverlap.getAtom(i).getAtomMap();
              smallRSOverlap.removeAtom(i);
          }
      }
      return cra;
  }

  /**
   * If spiro atoms are present and atoms coincide, the ring sets connected
   * by each spiro atom are arranged around the spiro atom.
   *
   * @param refAtomMaps   ring set indices
   * @param rings ring sets
   * @param mgf the molecule graph containing the coordinates
   * @param ringSystemId ring system id, the atom class checked for coinciding atoms
   * @param flags atom flags used by the coincidence check
   * @param rct atom flags that receive the spiro mark
   * @param debugLevel debug level
   * @see #arrangeSpiroRing
   **/
  static void assignRingSystemFlags(BitSet refAtomMaps,BitSet[] rings, MoleculeGraph mgf, int ringSystemId, int[] flags, int[] rct, int debugLevel)
  {
      IntVector[] spiroRingSets = null;
      IntVector spiroAtoms = new IntVector();

      // Nothing is done unless a spiro atom exists and coinciding atoms are found with tolerance
      // 0.0154.
      if((spiroRingSets = findSpiroAtoms(refAtomMaps, rings, spiroAtoms, rct)) == null || 
         !hasCoincidingAtomInClass(
             ringSystemId, mgf, flags, COINCIDENCE_TOLERANCE)) { 
         return; 
      }
      if (debugLevel > 2){ System.err.println("arrangeSpiroRingConnections" ); }

      // The first spiro atom is always visited. Only spiro atoms joining more than two ring sets
      // are rearranged. The loop stops once no coincidence remains or every spiro atom has been
      // visited.
      int sk = 0;
      do {
          int spiroAtom = spiroAtoms.get(sk);
          if (spiroRingSets[sk].size() > 2) {
              arrangeSpiroRing(spiroAtom,mgf,refAtomMaps,rings,spiroRingSets[sk]);
          }
          ++sk;
      } while (hasCoincidingAtomInClass(
               ringSystemId, mgf, flags, COINCIDENCE_TOLERANCE) && 
               sk<spiroAtoms.size());
  }


  /**
   * Finds the atoms shared by exactly one atom between pairs of selected ring sets,
   * marks them and collects the ring sets connected by each.
   */
  static IntVector[] findSpiroAtoms(BitSet refAtomMaps, BitSet[] rings, IntVector spiroAtoms, int[] rct)
  {
      // length() is the highest set bit plus one, so every selected index is covered.
      int fixedRingSetCount = refAtomMaps.length();
      IntVector[] spiroRingSets = new IntVector[0];

      BitSet refAtomSet = null;
      int rsi = rings[0].size();
      BitSet c = new BitSet(rsi);

      for (int i = 0; i < fixedRingSetCount; i++) {
         if (refAtomMaps.get(i)) {
             refAtomSet = rings[i];
             c.or(refAtomSet);
             for (int j = i + 1; j < fixedRingSetCount; j++) {
                  if (refAtomMaps.get(j)) {
                      c.and(rings[j]);
                      // Exactly one common atom marks a spiro atom, which gets flag 0x10000 in
                      // rct. spiroRingSets[k] lists the ring set indices joined by spiroAtoms[k];
                      // the two stay parallel, and spiroRingSets grows by one slot per new atom.
                      if (c.cardinality() == 1) {
                          int index = c.nextSetBit(0);
                          rct[index] |= 0x10000;
                          int pos = spiroAtoms.indexOf(index);
                          if (pos < 0) {
                              spiroAtoms.add(index);
                              IntVector joinedSets = new IntVector();
                              joinedSets.add(i);
                              joinedSets.add(j);
                              int itxl = spiroAtoms.size();
                              if (itxl > spiroRingSets.length) {
                                 IntVector[] tmpi = new IntVector[itxl];
                                 System.arraycopy(spiroRingSets, 0, tmpi, 0, itxl -1);
                                 spiroRingSets = tmpi;
                              }
                              spiroRingSets[itxl-1] = joinedSets;
                          } else {
                              IntVector hit = spiroRingSets[pos];
                              if (!hit.contains(i)) {
                                 hit.add(i);
                              }
                              if (!hit.contains(j)) {
                                 hit.add(j);
                              }
                          }
                      }
                      // and() narrowed c, so it is reset to ring set i before the next j.
                      c.or(refAtomSet);
                  }
              }
             c.clear();
         }
      }
      // null, rather than an empty array, signals that no spiro atom was found.
      return spiroRingSets.length == 0 ? null : spiroRingSets;
  }


  /**
   * Arrange rings to be radial to the spiro atom, then move them away from
   * the spiro atom.
   *
   * @param cp spiroatom
   * @param mgf MoleculeGraph containing the ring system
   * @param refAtomMaps bits of already fixed ring sets
   * @param rings all ring systems that have atoms belonging to all fixed ring sets
   * @param container container of rings that are connected by the spiroatom
   * @see #arrangeSpiroRingConnections
   */
  static void arrangeSpiroRing(int cp, MoleculeGraph mgf, BitSet refAtomMaps, BitSet[] rings, IntVector container) {
      MolAtom spiroAtom = mgf.getAtom(cp);
      int[] rs = container.toArray();
      int rsl = rs.length;
      BitSet[] rSetFamily = new BitSet[rsl];
      double[][] ringCenters = new double[rsl][];

      for (int i = 0; i < rsl; i++) {
          rSetFamily[i] = collectConnectedSets(rs[i], cp, refAtomMaps, rings);
          // The spiro atom must stay in place, so it is left out of the atoms that get moved.
          rSetFamily[i].clear(cp); //shrink ring set to exclude cp
          ringCenters[i] = coordinatesOf(rings[rs[i]], mgf);
      }
      // This is the angular spacing; with three ring sets, da is 2π/3, or 120 degrees. Ring set 0
      // keeps its direction. Ring set i is turned about the spiro atom until the direction to the
      // first two values from coordinatesOf lies at fixRingAngle + i*da.
      double da = Math.PI * 2 / rsl;
      DPoint3 dc = spiroAtom.getLocation();
      double fixRingAngle = dc.angle2D(ringCenters[0][0], ringCenters[0][1]);

      //1st Stage: Arrange rings around the spiro atom and place them.
      CTransform3D rt = new CTransform3D();
      for (int i = 1; i < rsl; i++) {
          double h = fixRingAngle + i * da;
          double sa = dc.angle2D(ringCenters[i][0], ringCenters[i][1]);
          rt.setIdentity();
          rt.setRotation(0, 0, 1, h - sa);
          rt.setRotationCenter(dc);
          transformAtoms(rSetFamily[i], mgf, rt);
      }

      //2nd Stage: Move rings away from the spiroatom
      for (int i = 0; i < rsl; i++) {
          // The point is recomputed because stage 1 moved the atoms. Each family, ring set 0
          // included, is then shifted by the vector from the spiro atom to that point, which moves
          // it outward.
          ringCenters[i] = coordinatesOf(rings[rs[i]], mgf);
          rt.setIdentity();
          rt.setTranslation(ringCenters[i][0] - dc.x, ringCenters[i][1] - dc.y, 0);
          transformAtoms(rSetFamily[i], mgf, rt);
      }
  }

  /**
   * Collects those ring sets that are connected to the start ring set without
   * passing through the specified atom.
   *
   * @param aStart  start ring set
   * @param aOut    atom to be excluded
   * @param active  refatomSet
   * @param rings   ring system
   * @return atoms of the ring sets linked to aStart
   * @see #arrangeSpiroRing
   */
  static BitSet collectConnectedSets(int aStart, int aOut, BitSet active, BitSet[] rings) {
      // This is a flood fill over the active ring sets. A ring set containing aOut is never added,
      // and passes repeat until one adds nothing. The result still holds aOut through
      // rings[aStart].
      BitSet cra = (BitSet) active.clone();
      BitSet res = new BitSet();
      res.or(rings[aStart]);
      cra.clear(aStart);
      int s = active.length();
      boolean again;
      do {
          again = false;
          for (int i = 0; i < s; i++) {
              if (cra.get(i)) {
                  BitSet ncr = rings[i];
                  if (!ncr.get(aOut) && res.intersects(ncr)) {
                      res.or(ncr);
                      cra.clear(i);
                      again = true;
                  }
              }
          }
      } while (again);
      return res;
  }

  /**
   * Checks if any of the rings in ringSet has at least an atom marked.
   *
   * @param ringSet   set of ring set indices to checked for mark
   * @param rings contains the ring atoms of the ring sets
   * @param rct atom flags
   * @return true if any ring has a marked atom
   */
  static boolean containsMarkedRing(BitSet ringSet, int[][] rings, int[] rct) {
      // An empty ringSet gives false; the first atom with flag 0x200 ends the search.
      for (int i = ringSet.length() - 1; i >= 0; i--) {
          if (ringSet.get(i)) {
              int[] ring = rings[i];
              for (int j = ring.length - 1; j >= 0; j--) {
                  if ((rct[ring[j]] & 0x200) != 0) {
                      return true;
                  }
              }
          }
      }
      return false;
  }


  /**
   * Places the root ring system using the atoms that already have coordinates.
   */
    boolean placeRootSystem(MoleculeGraph mgf, BitSet[] ringAtomSets, BitSet refSetId, double[][] angles, int[][] rings, BondTable bt, BitSet hasRSCoords, int[][] atomRings, BitSet selectedBonds, IntVector[] fragmentVectors, IntVector[] cageFragmentVectors, boolean allowRingFlip, String[] templateFiles, int debugLevel, PartialOptimization optimizer, int[] rct, boolean[] bondSelection)
  {
      if (debugLevel > 1 ) { System.err.println("setRootSystemFromPartialInfo "); }
      int asl = mgf.getAtomCount();
      int crr = -1;
      int refs = 0;
      // refs counts flagged atoms of the reference ring sets that enter hasRSCoords here, and crr
      // keeps the last one. Each atom is counted once, because it is added to hasRSCoords only
      // after the test.
      for (int i = refSetId.nextSetBit(0); i >= 0; i = refSetId.nextSetBit(i+1)) {
          if (!refSetId.get(i)) {
              continue;
          }
          int[] ring = rings[i];
          for (int j = ring.length - 1; j >= 0; j--) {
              int cur = ring[j];
              if (!hasRSCoords.get(cur) && (rct[cur] & 0x200) != 0) {
                  crr = cur;
                  ++refs;
              }
              hasRSCoords.set(cur);
          }
      }
      // factor is never below refs, so factor <= refs means every atom with coordinates is a
      // flagged anchor, and anchorList is filled exactly.
      int factor = hasRSCoords.cardinality();
      if ( factor <= refs ) {
        int[] anchorList = new int[refs];
        int pt = 0;
        for (int j= hasRSCoords.length()-1; j>=0; --j) {
            if (hasRSCoords.get(j)) {
                anchorList[pt++] = j;
            }
        }
        setZForAtoms(anchorList, mgf, FIXED_Z);
        return true;
      }
      if (refs == 1) {
          //ring substitution direction
          int[][] ct = mgf.getCtab();
          MolAtom ra = mgf.getAtom(crr);
          DPoint3 rac = ra.getLocation();
          double[] cp = cleanRingSystem(mgf, ringAtomSets, refSetId, hasRSCoords, rings, bt, selectedBonds, fragmentVectors, cageFragmentVectors, allowRingFlip, templateFiles, rct, debugLevel, optimizer, null);
          if (cp == null) {
              return false;
          }
          int p = 0;
          for (int i = hasRSCoords.nextSetBit(0); i >= 0; i = hasRSCoords.nextSetBit(i + 1)) {
              // cp holds x,y pairs in ascending atom index order, matching this iteration.
              mgf.getAtom(i).setXYZ(cp[p], cp[p + 1], FIXED_Z);
              p += 2;
          }

          DPoint3 actc = ra.getLocation();
          CTransform3D rt = new CTransform3D();
          rt.setTranslation(rac.x - actc.x, rac.y - actc.y, 0);
          for (int i = 0; i < asl; ++i) {
              if (hasRSCoords.get(i)) {
                  mgf.getAtom(i).transform(rt, false);
              }
          }
          double sa = 0, pha = 0;
          int one = -1, two = -1;
          calcAtomAngles(mgf, refSetId, rings, ct, bt, angles);
          placeNeighbors(crr, ct, bt, mgf, angles, atomRings, rings, ringAtomSets, rct, false, bondSelection);
          // A neighbour with z equal to FIXED_Z is treated as part of the ring system, and any
          // other as the substituent. If several neighbours are of one kind, the last one wins.
          for (int i : ct[crr]) {
              MolAtom na = mgf.getAtom(i);
              if (na.getZ() == FIXED_Z) { //horizontal and located in hasRSCoords
                  one = i;
                  pha = rac.angle2D(na.getX(), na.getY());
              } else {
                  two = i;
              }
          }
          if (one >= 0 && two >= 0) {
              double a1 = angles[bt.getBondIndex(one, crr)][bt.getBondIndex(two, crr)];
              MolAtom sa2 = mgf.getAtom(two);
              sa = rac.angle2D(sa2.getX(), sa2.getY());
              rt.setIdentity();
              // After this rotation the ring neighbour lies at direction sa - a1, so it makes
              // angle a1 with the substituent. Example: sa 90° and a1 120° put the ring neighbour
              // at -30°.
              rt.setRotation(0, 0, 1, sa - (pha + a1));
              rt.setRotationCenter(rac);
              for (int i = 0; i < asl; ++i) {
                  if (hasRSCoords.get(i)) {
                      mgf.getAtom(i).transform(rt, false);
                  }
              }
          }
          return true;
      }
      setSingleRingCoordinates(refSetId, mgf, rct, rings, hasRSCoords);
      // transf maps an atom index to its slot in crs, or to -1 for atoms without coordinates, and
      // crs interleaves x and y. Example: atoms 3 and 7 give transf[3]=0, transf[7]=1 and crs {x3,
      // y3, x7, y7}. hl marks flagged atoms as fixed.
      int[] transf = new int[asl];
      int fl = 0;
      boolean[] hl = new boolean[factor];
      double[] crs = new double[2 * factor];
      for (int l = 0; l < asl; ++l) {
          if (hasRSCoords.get(l)) {
              transf[l] = fl;
              MolAtom ma = mgf.getAtom(l);
              if ((rct[l] & 0x200) != 0) {
                  hl[fl] = true;
              }
              // fl is incremented between the two stores, so y lands right after x.
              crs[fl++*2] = ma.getX();
              crs[fl*2 - 1] = ma.getY();
          } else {
              transf[l] = -1;
          }
      }
      int blk = mgf.getBondCount();
      int[] pa = new int[blk], qa = new int[blk];
      int trb = 0;
      // Only bonds with both ends in hasRSCoords reach the minimiser, renumbered through transf.
      for (int i = 0; i < blk; ++i) {
          MolBond org = mgf.getBond(i);
          int p = mgf.indexOf(org.getAtom1());
          int q = mgf.indexOf(org.getAtom2());
          if (hasRSCoords.get(p) && hasRSCoords.get(q)) {
              pa[trb] = transf[p];
              qa[trb++] = transf[q];
          }
      }
      int[] p = new int[trb];
      System.arraycopy(pa, 0, p, 0, trb);
      int[] q = new int[trb];
      System.arraycopy(qa, 0, q, 0, trb);
      int[] itb = new int[1];
      itb[0] = 0;
      double[] sbeq = new double[crs.length];
      optimizer.bondAtoms1 = p;
      optimizer.bondAtoms2 = q;
      optimizer.fixedAtoms = hl;
      optimizer.bondTable = mgf.getBondTable(); //bond table
      try {
          optimizer.minimize(
                  crs, null, 1e-05, itb, sbeq, System.currentTimeMillis());
      } catch (Exception e) {
          // On failure, crs is not written back and false is returned.
          return false;
      }
      int dex = 0;
      // Coordinates are written back, and newly placed atoms get flag 0x200, only if the geometry
      // check passes; true is returned either way.
      if (checkRingGeometry(crs, transf, refSetId, rings, rct)) {
          for (int l = 0; l < asl; l++) {
              if (hasRSCoords.get(l)) {
                  MolAtom a = mgf.getAtom(l);
                  a.setXYZ(crs[dex * 2], crs[dex * 2 + 1], FIXED_Z);
                  if ((rct[l] & 0x200) == 0) {
                      rct[l] |= 0x200;
                  }
                  ++dex;
              }
          }
      }

      return true;

  }



/*
 * Computes 2D coordinates for ring systems and uses each atom's z value as a scratch mark: FIXED_Z
 * for atoms already placed, RING_SYSTEM_Z for atoms of the ring system being cleaned, and atom or
 * group indices while cleaning a multicenter system.
 */
    /*
     * Z value of atoms whose coordinates are already set
     */

    final static double SCALE_FIVE = 5.0;

    final static int FLAG_BIT_8 = 8;

    MoleculeGraph molGraph;
        
    final static int HELD_FIXED_FLAG = 1;

    final static int FLAG_BIT_2 = 2;

    /**
     * Checks every not 0x200 flagged atom of the given rings against the
     * ring coordinates.
     * @param coords serialized coordinates
     * @param atomMap maps ring atom indices to coordinate indices
     * @param ringSet indices of the rings to check
     * @param rings array of rings
     * @param flags atom flags
     * @return false if a check fails, otherwise true
     */
    static boolean checkRingGeometry(double[] coords, int[] atomMap, BitSet ringSet,
                                      int[][] rings, int[] flags)
    {
        // An empty ringSet checks nothing and returns true.
        for(int j = ringSet.nextSetBit(0); j >= 0; j = ringSet.nextSetBit(j + 1)){
            int[] ring = rings[j];
            double[] rc = new double[ring.length*2];
            // Copies the ring's points in ring order, so isRingPointValid sees them as consecutive
            // polygon vertices; atomMap turns a ring atom into its coordinate pair index.
            for(int i = ring.length-1; i >= 0; --i){
                int k = atomMap[ring[i]];
                rc[i*2] = coords[k*2];
                rc[i*2 + 1] = coords[k*2 + 1];
            }
            for(int i = ring.length-1; i >= 0; --i){
                // Atoms flagged 0x200 are never checked, so a bad position on one of them cannot
                // fail the test.
                if((flags[atomMap[ring[i]]] & 0x200) == 0 && !isPointOutsideHull(i, rc))
                    return false;
            }
        }
        return true;
    }

    /**
     * Places the atoms of a single ring onto a regular polygon aligned to the
     * already fixed atoms. Does nothing if more than one ring is given.
     * @param ringSet indices of the rings
     * @param graph a Molecule instance
     * @param flags atom flags
     * @param rings array of rings
     * @param atoms atoms to place
     */
    static void setSingleRingCoordinates(BitSet ringSet, MoleculeGraph graph, int[] flags,
                                int[][] rings, BitSet atoms)
    {
        // ringSet must not be empty: nextSetBit(0) would return -1 and rings[-1] would throw.
        if(ringSet.cardinality() > 1)
            return;
        int[] ring = rings[ringSet.nextSetBit(0)];
        int len = ring.length;
        double[] rcoords = new double[len*2];
        fillRegularPolygon(rcoords);
        double[] coords = new double[len*2];
        int k = 0;
        // Coordinates are packed in ascending atom order, not ring order, so every atom in atoms
        // must be a member of this ring.
        for(int j = atoms.nextSetBit(0); j >= 0; j = atoms.nextSetBit(j + 1)){
            int index = indexOfValue(ring, j);
            coords[k++] = rcoords[index*2];
            coords[k++] = rcoords[index*2 + 1];
        }
        alignToFixedAtoms(coords, ring, graph, flags, atoms);
        int i = 0;
        for(int j = atoms.nextSetBit(0); j >= 0; j = atoms.nextSetBit(j + 1)){
            MolAtom atom = graph.getAtom(j);
            // Atoms already at FIXED_Z or flagged 0x200 keep their position, but i still advances
            // so the pairs stay aligned with the first loop. Placed atoms get FIXED_Z, which marks
            // them fixed for later steps.
            if(atom.getZ() != FIXED_Z && (flags[j] & 0x200) == 0)
                atom.setXYZ(coords[i*2], coords[i*2 + 1], FIXED_Z);
            i++;
        }
    }

    /**
     * Transforms the given coordinates using the first two fixed ring atoms.
     * An atom is fixed if it is flagged with 0x200 or its z value is FIXED_Z.
     * @param coords serialized coordinates to transform
     * @param ring ring atom indices
     * @param graph a Molecule instance
     * @param flags atom flags
     * @param atoms atoms the coordinates belong to
     */
    static void alignToFixedAtoms(double[] coords, int[] ring, MoleculeGraph graph,
                                  int[] flags, BitSet atoms)
    {
        int len = ring.length;
        BitSet fixed = new BitSet(flags.length);
        for(int i = 0; i < len; i++){
            int c = ring[i];
            if((flags[c] & 0x200) != 0 || graph.getAtom(c).getZ() == FIXED_Z)
                fixed.set(c);
        }
        // The two anchors are the lowest-indexed fixed atoms, not the first two in ring order.
        // With one fixed atom the second index is -1, and with none both are -1.
        int first = fixed.nextSetBit(0);
        alignRingPair(first, fixed.nextSetBit(first + 1), coords, atoms, fixed,
                             true, graph, 0);
    }

    /**
     * Main coordinate cleaning routine for ring system.
     * The atoms of the given ring system are collected into a separate
     * molecule, cleaned and their coordinates are returned.
     * @param rings array of array of values each describing a ring
     */
    double[] cleanRingSystem(MoleculeGraph graph, BitSet[] ringAtomSets, BitSet rset,
                             BitSet mcuset, int[][] rings, BondTable bondTable, 
                             BitSet common, IntVector[] fragmentVectors, 
                             IntVector[] cageFragmentVectors, boolean allowRingFlip, 
                             String[] templateFiles, int[] flags, int debugLevel,
                             PartialOptimization optimizer, boolean[] status)
    {
        // if there is a single ring, don't convert to multicenter
        if (debugLevel > 2)
            System.err.println("\tRings in system "+rset.toString());
        boolean singleRing = false;
        if (rset.cardinality() == 1)
            singleRing = true;
        // A single planar ring skips the ring system copy and takes its layout from the ring
        // fragment.
        if(singleRing && !allowRingFlip)//CASE: one ring system
        {
            if (debugLevel > 2)
                System.err.println("\tTry one ring with cis trans ");
            int ringIndex = rset.nextSetBit(0);
            int[] ring = rings[ringIndex];
            double[] st = computeRingCoordinates(graph, ring, common, bondTable, debugLevel);
            mcuset.or(ringAtomSets[ringIndex]);
            // st is in ring order. bc lists the same points in ascending atom order of mcuset,
            // using each atom's position in ring to find its pair.
            double[] bc = new double[st.length];
            for(int i = 0, j = mcuset.nextSetBit(0); j >= 0;
                j = mcuset.nextSetBit(j + 1), i++){
                int l = indexOfValue(ring, j);
                bc[2*i] = st[2*l];
                bc[2*i + 1] = st[2*l + 1];
            }
            return bc;
        }
        //else mark the atoms of the ring system
        int ringb = 0;
        int M = 0;
        int n = graph.getAtomCount();

        // Tags every atom of the system with z == RING_SYSTEM_Z. The copy below is built from that
        // tag, so no atom may carry RING_SYSTEM_Z on entry, or atomMap would overflow.
        for( int j = rset.nextSetBit(0); j>=0; j = rset.nextSetBit(j+1)){
            int[] ring = rings[j];
            mcuset.or(ringAtomSets[j]);
            for( int i = ring.length-1; i>=0; --i ){//FOR: each atom in this ring component
                int c = ring[i];
                // Atoms shared by fused rings are counted once. For example, two six-membered
                // rings sharing a bond give 12 ring entries but M = 10.
                if(graph.getAtom(c).getZ() != RING_SYSTEM_Z){
                    graph.getAtom(c).setZ(RING_SYSTEM_Z);
                    M++;
                }
            }
        }
        SelectionMolecule mcload = new SelectionMolecule();
        //maps the atoms of the ring system to the graph atom indices
        int[] atomMap = new int[M];
        BitSet outerAtoms = new BitSet(M);//atoms having a ligand outside the ring system
        // Atoms are added in ascending graph index order. atomMap is later indexed by mcule atom
        // index, which assumes clonecopy keeps this order.
        for( int i = 0, j = 0; j < n; j++ ){//FOR: each graph atom
            MolAtom a = graph.getAtom(j);
            if( a.getZ() == RING_SYSTEM_Z ){//CASE: atom scaled
                mcload.add(a);
                if(isCommonElement(a))
                    ringb = 1;
                atomMap[i] = j;
                for(int k = 0; k < a.getBondCount(); k++){
                    // outerAtoms is indexed by mcule atom index and marks atoms with a neighbour
                    // outside the system.
                    if(a.getLigand(k).getZ() != RING_SYSTEM_Z){
                        outerAtoms.set(i);
                        break;
                    }
                }
                i++;
            }//end CASE: atom scaled
        }//end FOR: each graph atom
        // Only bonds with both ends inside the system are copied.
        for( int i = 0, j = graph.getBondCount(); i < j; i++ ){//FOR: each bond
            MolBond b = graph.getBond(i);
            MolAtom a = b.getAtom1();
            MolAtom l = b.getAtom2();
            if( a.getZ() == RING_SYSTEM_Z && l.getZ() == RING_SYSTEM_Z ){//CASE: bond in scale
                mcload.add(b);
            }//end CASE: bond in scale
        }//end FOR: each bond

        Molecule mcule = new Molecule();
        mcload.clonecopy(mcule);
        markBranchedHydrogens(mcule);
        mcule.setDim(0);

        //FOR: each intersection bond
        M = mcule.getBondCount();
        BitSet aromatic = new BitSet(M);
        for(int i = 0; i < M; i++){
            MolBond b = mcule.getBond(i);
            MolAtom a1 = b.getAtom1();
            int fromat = mcule.indexOf(a1); 
            MolAtom a2 = b.getAtom2();
            int toat = mcule.indexOf(a2);
            //search for connections
            MolAtom l1 = null;
            // l1 is some neighbour of a1 other than a2 within the copy. It stays null for a
            // terminal atom.
            if( a1.getBondCount() <= 1 )
                ;
            else if(a1.getLigand(0) == a2)
                l1 = a1.getLigand(1);
            else
                l1 = a1.getLigand(0);
            MolAtom l2 = null;
            if( a2.getBondCount() <= 1 )
                ;
            else if(a2.getLigand(0) == a1)
                l2 = a2.getLigand(1);
            else
                l2 = a2.getLigand(0);

            // Only double bonds with a further neighbour on both ends keep cis/trans bits. All
            // other copied bonds have bits 0xc0 cleared.
            if( l1 != null && l2 != null && b.getType() == 2 ){//CASE: o-o
                //get original bondindex
                int bondIndex = bondTable.getBondIndex(atomMap[fromat],atomMap[toat]); 
                if( (b.getFlags() & 0xc0) != 0 ){//CASE: bond has ez parity
                    int ll1 = mcule.indexOf(l1);
                    int ll2 = mcule.indexOf(l2);
                    MolBond ob = graph.getBond(bondIndex);
                    // transform the cis/trans flags of the original bond to the copy
                    b.setFlags(ob.transformCT(graph.getAtom(atomMap[ll1]), 
                                              graph.getAtom(atomMap[ll2]), 
                                              ob.getFlags()));
                }//end CASE: bond has ez parity
                else{//CASE: a=a--a=a
                    // common is indexed by graph bond index, but aromatic is indexed by mcule bond
                    // index.
                    if( common.get(bondIndex) )
                        aromatic.set(i);
                }//end CASE: a=a--a=a
            }//end CASE: o-o
            else b.setFlags(b.getFlags()&(~0xc0));
        }//end FOR: each intersection bond

        // commonBonds is the same object as aromatic, not a copy.
        BitSet commonBonds = aromatic;
        // The multicenter attempt runs only if some system atom passes isCommonElement and mcuset
        // does not already belong to a multicenter sgroup.
        if(ringb != 0 && !hasMulticenterSgroup(mcuset, (Molecule)graph)){//CASE: mcule has centric
            if (debugLevel > 2)
                System.err.println("\tCONVERT to MULTICENTER");
            if(cleanMulticenterSystem(mcule, graph, ringAtomSets, atomMap,
                                      optimizer, debugLevel)){
                if (debugLevel > 2)
                    System.err.println("\tMULTICENTER clean successful");
                for(int i = mcuset.nextSetBit(0); i >= 0; 
                    i = mcuset.nextSetBit(i + 1) ){
                    flags[i] |= 0x4000;
                }
                return getCoordinates(mcule);
            }
            if (debugLevel > 2)
                System.err.println("\tMULTICENTER clean fail or not necessary");
        }//end CASE: mcule has centric
        // cage system if the number of rings differs from the cyclomatic number
        M = mcule.getBondCount() - mcule.getAtomCount() + 1;
        // Compares the number of rings with the cyclomatic number, bonds - atoms + 1. Naphthalene
        // gives 11 - 10 + 1 = 2, matching its 2 rings. Cubane gives 12 - 8 + 1 = 5, so a set of 6
        // rings for it is treated as a cage.
        boolean isCage = (rset.cardinality() != M);
        if(debugLevel > 2)
            System.err.println("\tCAGE root system "+isCage+" common bonds "+
                               commonBonds.toString());
        if(isCage)//CASE: cage system
        {
            boolean[] cageTemplate = new boolean[1];
            if(!tryCageTemplates(commonBonds, outerAtoms, mcule, cageFragmentVectors, cageTemplate, debugLevel)){
                if(debugLevel > 1)
                    System.err.println("\tcage root template not found\n");
                setCageRingCoordinates( commonBonds, outerAtoms, mcule, optimizer, 
                                        debugLevel );
            }
            else{
                // status may be null. It is cleared only when a template supplied the layout.
                if(status != null)
                    status[0] = false;
            }
            // 0x2000 is set on every cage atom whether or not a template matched. 0x200000 is set
            // only when tryCageTemplates reported it through cageTemplate.
            for(int j = mcuset.nextSetBit(0); j >= 0; 
                j = mcuset.nextSetBit(j + 1) ){
                flags[j] |= 0x2000;
            }
            if(cageTemplate[0]){
                for(int j = mcuset.nextSetBit(0); j >= 0; 
                    j = mcuset.nextSetBit(j + 1) ){
                    flags[j] |= 0x200000;
                }
            }
            return getCoordinates(mcule);
        }//end CASE: cage system
        else{//CASE: template
            boolean template = tryTemplates(commonBonds, null, mcule, fragmentVectors, templateFiles, debugLevel);
            if(template){//CASE: template found
                if(debugLevel > 0 )System.err.println("\tCoordinate set from template");
                if(status != null)
                    status[0] = false;
                return getCoordinates(mcule);
            }//end CASE: template found
            else{//CASE: no template
                buildFromSimpleRings(mcule, commonBonds, optimizer, debugLevel);
                if(debugLevel > 0 )System.err.println("\tCoordinate set from simple rings");
                return getCoordinates(mcule);
            }//end CASE: no template
        }//end CASE: template
    }
    
    /**
     * Return the serialized coordinates of given graph
     * (x1,y1,x2,y2,x3,y3,...)
     * (z values are not returned)
     * @param graph a Molecule instance
     * @return serialized 2D coordinates
     */
    static double[] getCoordinates(MoleculeGraph graph)
    {
        // The result is in atom index order and drops z, so the z marks are not carried along.
        int n = graph.getAtomCount();
        double[] c = new double[2*n];
        for (int i = 0; i < n; i++){
            MolAtom a = graph.getAtom(i);
            c[2*i] = a.getX();
            c[2*i + 1] = a.getY();
        }
        return c;
    }
    
    /**
     * Set coordinates for one or conjunctive edge sharing cage rings. Place 
     * the largest ring found to a regular polygon then expand.
     * @param set cage root system common bonds
     * @param outerAtoms atoms used as colors in the largest ring search
     * @param graph a Molecule instance
     * @param optimizer optimization used if the layout needs it
     * @param debugLevel debug level
     */
    static void setCageRingCoordinates( BitSet set, BitSet outerAtoms,
                                                MoleculeGraph graph, PartialOptimization optimizer, int debugLevel) 
    {
        if(debugLevel > 1)
            System.err.println("setCoordinatesForCageRingSystem ");
        // The search starts from the first common bond, or otherwise from the first atom in
        // outerAtoms.
        int[] ring = getLargestSet(set, outerAtoms, graph);
        if( ring == null ){
            if(debugLevel > 1)
                System.err.println("getLargestSet fail");
            // Falls back to the first SSSR ring when the search is aborted at its step limit.
            ring = graph.getSSSR()[0];
        }
        double[] rcoords = new double[ring.length*2];
        fillRegularPolygon(rcoords);

        for(int i = 0; i < ring.length; i++){
            graph.getAtom(ring[i]).setXYZ(rcoords[i*2], rcoords[i*2+1], FIXED_Z);
        }

        int[][] sssr = graph.getSSSR();
        int scount = sssr.length;
        BitSet m = null;

        // The marked set is re-read on each pass, so chains placed in one pass can anchor rings in
        // the next. The loop ends only when every atom is marked.
        for(int n = graph.getAtomCount(); countMarkedAtoms(graph) != n;){
            m = markedAtomSet(graph);
            for(int i = 0; i < scount; i++){
                int[] sr = extractFusedPath(sssr[i], m);
                if(sr != null){
                    placeChainLinearly(sr, graph);
                }
            }
        }
        if(checkMolCollapsion(graph))
            separateOverlappingAtoms(graph);

        // Optimization runs only when the built layout has some bond away from the target length.
        if( !allBondsNearLength(1.8479999999999999, graph) ){//CASE: layout needs optimalization
            if(debugLevel > 4)
                System.err.println("setCoordinatesForCageRingSystem optimalization");
            optimizeCoordinates(graph, null, optimizer, 0, 0, debugLevel);
        }//end CASE: layout needs optimalization
    }

    /**
     * Returns first largest possible ring as int[] or null is no ring found.
     * Used by setCageRingCoordinates()
     * @param origo bonds, the first atom of the first one is the start of the search
     * @param colorset colored atoms
     * @param graph a Molecule instance
     * @return first largest possible ring as int[] or null is no ring found
     */
    static int[] getLargestSet( BitSet origo, BitSet colorset, MoleculeGraph graph )
    {
        int[][] adjmatrix = graph.getCtab();
        //collect startpoints
        int n=0;
        // With neither set given, the search starts at atom 0.
        if( origo != null && origo.cardinality() > 0 )//CASE: origo of sssr system given
            n=graph.indexOf(graph.getBond(origo.nextSetBit(0)).getAtom1());
        else if( colorset != null && colorset.cardinality() > 0 ){//CASE: colored set given
            n = colorset.nextSetBit(0);
        }

        IntVector largest = new IntVector();
        BitSet mset = new BitSet();

        IntVector path = new IntVector();

        // path holds the level at index 0 and the count of colored atoms on the chain at index 1.
        // Chain atoms start at index 2.
        path.add(0);    // level
        path.add(0);    // color
        if(findRingPath(n, -1, adjmatrix, path, mset, largest, colorset, 10000)){//CASE: search finished
            // Drops the color count, leaving only ring atoms.
            largest.remove(0);
            return largest.toArray(); 
        }//end CASE: search finished
        return null;
    }

    /**
     * Recursive algorithm to find the longest ring
     * @param node current node
     * @param parent parent of the current node
     * @param table adjacent matrix of the molecule
     * @param path actual chain, path[0]=level,path[1]=color
     * @param mset set of atoms already in chain
     * @param longest longest ring found
     * @param colorset molecule atoms colored bitset
     * @param maxlvl max. level of iteration
     * @return true if iteration at this node is finished, false on error
     */
    static boolean findRingPath( int node, int parent, int[][] table, 
                                         IntVector path, BitSet mset, IntVector longest, 
                                         BitSet colorset, int maxlvl ) 
    {
        // A revisited atom always ends this branch. It closes a ring only if it is the chain's
        // start atom, path[2].
        if (mset.get(node)){/* Have we already been here? */
            // Longer rings win. On equal length, the ring with more colored atoms wins, because
            // longest[0] holds its color count.
            if( path.size() > 2 && path.get(2) == node &&
                ( ( path.size()-1 > longest.size() ) || 
                  ( path.size()-1 == longest.size() && longest.get(0) < path.get(1) ) ) ){//CASE: longer ring found
                longest.clear();
                longest.addAll(path);
                longest.remove(0);
            }//end CASE: longer ring found
            return true;
        }
        path.add(node);

        int level = path.get(0);
        // Aborting returns false all the way up, so getLargestSet returns null.
        if(level > maxlvl)/* too many steps, no ring found */
            return false;
        path.set(0, ++level);
        mset.set(node);
        int n = path.get(1);
        if(colorset.get(node))
            path.set(1, ++n);/* color our current atom */

        /* Try every bond from this atom. */
        int bc = table[node].length;
        for(int i = 0; i < bc; i++){
            int bondatom1 = table[node][i];
            if(bondatom1 == parent)
                continue;// undirected graph turn back not allowed
            if(!findRingPath(bondatom1,node,table,path,mset, longest, colorset,maxlvl)) {/*Ouch. Progress stopped */
                return false; /* Nothing's going to work now. */
            }
        }/* for each connected atom */
        // Backtracking undoes the append, the visit mark and the coloring, so sibling branches can
        // reuse this atom.
        path.remove(path.size()-1);
        mset.clear(node);
        n = path.get(1);
        if(colorset.get(node))
            path.set(1, --n);/* We're moving. Un-color this atom */
        return true;
    }

    /**
     * Removes the collapsable atoms shared by several rings, groups the 
     * remaining basic fragments into multicenter groups if there are more 
     * than one, and cleans the molecule. The coordinates are copied back
     * into mcule.
     * @param mcule the ring system molecule
     * @param graph the original molecule
     * @param srset atom sets of the rings
     * @param atomMap maps mcule atom indices to original atom indices
     * @param optimizer optimization used if needed
     * @param debugLevel debug level
     * @return the result of the cleaning, false if the system is not
     * suitable
     */
    static boolean cleanMulticenterSystem( MoleculeGraph mcule, MoleculeGraph graph, 
                                                   BitSet[] srset, int[] atomMap, 
                                                   PartialOptimization optimizer,
                                                   int debugLevel )
    {
        //set z to the atom index so the basic fragments keep the original indices
        Molecule mcload = (Molecule) mcule.clone();
        int n=mcload.getAtomCount();
        // Each atom's z becomes its own index, so atoms inside the fragments found after removals
        // can be traced back to mcule indices.
        for(int i = n-1; i >= 0; --i){
            mcload.getAtom(i).setZ(i);
        }

        //save the set associated with the id
        BitSet[] setm = new BitSet[n];
        // ctab is taken from the unmodified mcule, so neighbour ids stay mcule indices after atoms
        // are removed from mcload.
        int[][] ctab = mcule.getCtab();
        int m = 0;
        boolean isRinghead[] = new boolean[n];
        // The loop runs in descending order so that removeAtom(i) leaves the lower indices still
        // to visit unchanged. setm is filled in this same descending order.
        for(int i=n-1; i>=0; --i){
            MolAtom a = mcload.getAtom(i);
            int[] ids = ctab[i];
            int[] orig = mapArray(ids, atomMap);
            if(isCommonElement(a) && allAtomsInSets(orig, srset)){//CASE: collapsable
                BitSet bset = new BitSet(n);
                for(int j = ids.length-1; j >= 0; --j)bset.set(ids[j]);

                isRinghead[i] = true;
                mcload.removeAtom(i);
                setm[m++] = bset;
            }//end CASE: collapsable
        }//end FOR: each atom in collapse mcule
        // With no collapsable atom the system is not treated as multicenter.
        if(m < 1)
            return false;//no collapsable atoms

        BitSet[] setid = new BitSet[m];
        System.arraycopy(setm,0,setid,0,m);
        MoleculeGraph[] basicfrags =mcload.findBasicFrags(SelectionMolecule.class);

        int bcount = basicfrags.length;
        boolean iscyclic = false;
        for(int i = 0; i < bcount && !iscyclic; ++i){
            if(basicfrags[i].getSSSR().length!=0)
                iscyclic = true;
        }
        // Returns false if no remaining fragment contains a ring.
        if(!iscyclic)
            return false;

        Molecule scaledmcule;
        boolean cleaned;
        if(bcount == 1){//CASE: single basic fragment, no multicenter
            scaledmcule =(Molecule)mcule.clone();
            BitSet detachedNeighbors = new BitSet();

            List deletedbonds = new ArrayList();
            MolAtom fatom=null;
            int oratcount = 0;
            for(int i=n-1; i>=0; --i){
                MolAtom a=scaledmcule.getAtom(i);
                if(isCommonElement(a)){//CASE: detach atom
                    oratcount++;
                    fatom=a;
                    int[] ids = ctab[i];
                    // Bonds are removed from the highest index down so ids[b] stays paired with
                    // bond b. This assumes a's bond order matches its ctab row.
                    for(int b = a.getBondCount()-1; b >= 0; --b){
                        MolBond mb = a.getBond(b);
                        deletedbonds.add(mb);
                        scaledmcule.removeBond(mb);
                        detachedNeighbors.set(ids[b]);
                    }
                }//end CASE: detach atom
            }
            cleaned = Cleaner.clean(scaledmcule,2,null);
            double[] center = coordinatesOf(detachedNeighbors, scaledmcule);

            // A single detached atom goes to the centre of its neighbours in detachedNeighbors.
            // With several, the bonds are restored and the layout optimized instead.
            if(oratcount == 1)fatom.setXYZ(center[0], center[1], 0);
            else{
                for(int i = deletedbonds.size()-1; i >= 0; --i)
                    scaledmcule.add((MolBond)deletedbonds.get(i));
                int[] fixedFlags = new int[n];
                for(int i = 0; i < n; i++){
                    // 0 marks detached atoms and 1 marks the rest.
                    fixedFlags[i] = isCommonElement(scaledmcule.getAtom(i)) ? 0 : 1;
                }
                optimizeCoordinates(scaledmcule, fixedFlags, optimizer, 8, 1, debugLevel);
            }
        }//end CASE: no multicenter
        else{//CASE: multicenter
            //mapping basicfragment and atom belongings
            scaledmcule = (Molecule)mcule.clone();
            for( int i = 0, j = basicfrags.length; i < j; i++ ){//FOR: each multicenter group
                MoleculeGraph actbf = basicfrags[i];
                int groupid = i;
                for(int k = actbf.getAtomCount()-1; k >= 0; --k){//FOR: each atom
                    // z still holds the mcule index set on mcload.
                    int index = (int)actbf.getAtom(k).getZ();
                    scaledmcule.getAtom(index).setZ(groupid);
                }//end FOR: each atom
            }//end FOR: each multicenter group
            clearCisTransFlags(scaledmcule);

            MulticenterSgroup[] sgroups = new MulticenterSgroup[bcount];
            BitSet[] setbf = new BitSet[bcount];
            for(int m1 = 0; m1 < bcount; ++m1){//FOR: each basic fragment
                sgroups[m1] = new MulticenterSgroup(scaledmcule);
                BitSet currbs = new BitSet();
                MoleculeGraph actbf = basicfrags[m1];
                for(int k=actbf.getAtomCount()-1; k>=0; --k){//FOR: each atom in fragment
                    MolAtom actat = actbf.getAtom(k);
                    int index = (int)actat.getZ();
                    currbs.set(index);
                    scaledmcule.setSgroupParent(scaledmcule.getAtom(index),sgroups[m1], true);
                }//end FOR: each atom in fragment
                sgroups[m1].addCentralAtom();
                setbf[m1] = currbs;
            }//end FOR: each basic fragment

            // ht is filled in the same descending order as setm, so ht[fn] belongs to the same
            // collapsed atom as setid[fn].
            int fn = 0;
            BitSet[] ht = new BitSet[m];
            BitSet ta=new BitSet(n);
            for(int i=n-1; i>=0; --i){//FOR: each collapsed atom
                if(!isRinghead[i])
                    continue;
                BitSet bs = new BitSet(n);
                for( int j = bcount-1; j >= 0; --j ){//FOR: each basic fragment
                    ta.clear();ta.or(setbf[j]);ta.and(setid[fn]);
                    // Only neighbours with at least two members in one fragment are routed to that
                    // fragment's central atom.
                    if(ta.cardinality() > 1)
                        bs.or(ta);
                }//end FOR: each basic fragment
                ht[fn++] = bs;
            }//end FOR: each collapsed atom

            int ri=0;
            IntVector ivm = new IntVector();
            // Same descending order again, so ht[ri] matches this atom.
            for(int i = n-1; i >= 0; --i ){//FOR: each collapsed atom
                MolAtom patom = scaledmcule.getAtom(i);
                if(!isRinghead[i])
                    continue;

                ivm.clear();
                int[] ids = ctab[i];
                //replace the bonds to the fragments by bonds to their central atoms
                for(int k = patom.getBondCount()-1; k >= 0; --k){
                    // Fragment atoms carry their group id in z. Other collapsed atoms do not,
                    // which is why !isRinghead[toid] guards the use of group.
                    int group = (int)patom.getLigand(k).getZ();
                    int toid = ids[k];
                    if(ht[ri].get(toid)){
                        scaledmcule.removeBond(patom.getBond(k));
                        // Bonds to other collapsed atoms are removed without a replacement. ivm
                        // keeps one new bond per group.
                        if(!isRinghead[toid] && !ivm.contains(group))
                            ivm.addElement(group);
                    }
                }
                for(int k = ivm.size()-1; k >= 0; --k){
                    MolAtom centralAtom = sgroups[ivm.get(k)].getCentralAtom();
                    scaledmcule.add(new MolBond(patom, centralAtom, 9));
                }
                ri++;
            }//end FOR: each collapsed atom
            m = 0;
            //remove the unlinked multicenter groups
            for(int i = bcount-1; i >= 0; --i){
                // A central atom with no bonds means no collapsed atom reaches that group, so the
                // group is dissolved.
                MulticenterSgroup actsg = sgroups[i];
                MolAtom na = actsg.getCentralAtom();
                if(na.getBondCount() == 0){//CASE: multicenter is unlinked
                    actsg.removeAtom(na);
                    scaledmcule.ungroupSgroup(actsg);
                    m++;
                }//end CASE: multicenter is unlinked
            }
            // If every group was dissolved, there is nothing to clean.
            if(bcount == m)
                return false;
            cleaned = Cleaner.clean(scaledmcule,2,null);
        }//end CASE: multicenter
        copyCoordinates(scaledmcule,mcule);
        return cleaned;
    }
    
    /**
     * Returns true if all the atoms in the array are part of at least two of
     * the given bitsets.
     * @param atoms 
     * @param setn 
     * @return true if all the atoms in the array are part of at least two of
     * the given bitsets
     */
    static boolean allAtomsInSets(int[] atoms, BitSet[] setn)
    {
        for(int j = 0; j < atoms.length; j++){//FOR: all ctab atoms
            int c = 0;
            int l = 0;
            // Counting stops at two. An empty atoms array returns true.
            for(; l < setn.length && c < 2; l++){
                if(setn[l].get(atoms[j]))
                    c++;
            }
            if(c < 2)
                return false;
        }//end FOR: all ctab atoms
        return true;
    }


    /**
     * Returns true if both arguments are in at least one set registered in
     * the setn bitset array. 
     * @param i 
     * @param j 
     * @param setn 
     * @return true if both arguments are in at least one set registered in
     * the setn bitset array
     */
    static boolean areInSameSet( int i, int j, BitSet[] setn ) 
    {
        for(BitSet bs : setn)
            if(bs.get(i) && bs.get(j))
                return true;
        return false;
    }

    /**
     * Copy the coordinates of source molecule atoms into the coordinates of
     * corresponding atoms in the destination molecule and set their z to 
     * FIXED_Z.
     * @param source 
     * @param dest 
     */
    static void copyCoordinates(MoleculeGraph source, MoleculeGraph dest)
    {
        // Atoms are paired by index over dest's atoms only, so extra atoms at the end of source
        // are ignored. Every copied atom is marked FIXED_Z.
        int n = dest.getAtomCount();
        DPoint3 pc = new DPoint3();
        for(int i = 0; i < n; ++i){
            MolAtom d = dest.getAtom(i);
            source.getAtom(i).getLocation(pc);
            d.setLocation(pc);
            d.setZ(FIXED_Z);
        }
    }

    /**
     * Build plane coordinates of the given ring system from its single rings.
     * @param mcule a Molecule instance
     * @param common common bonds
     * @param optimizer optimization used if the layout needs it
     * @param debugLevel debug level
     */
    void buildFromSimpleRings(MoleculeGraph mcule, BitSet common,
                              PartialOptimization optimizer, int debugLevel)
    {
        if(debugLevel > 2)
            System.err.println("\tTry build system from single rings, common bonds "+common);

        int[][] cssr = mcule.getCSSR();
        // Rings are joined in order of their length after sorting.
        sortByLength(cssr);
        if( !joinRings(mcule, cssr, common, optimizer, debugLevel)){//CASE: join from single rings failed
            if(debugLevel > 4)System.err.println("\tjoin from single rings failed");
            // Clears the fixed marks left by the failed join before building again.
            setAllZ(mcule, 0.0);
            buildFromSingleRings(mcule, cssr, common, debugLevel);
        }//end CASE: join from single rings failed
        else{
            if(debugLevel > 2)System.err.println("\tjoinFromSingleRings success");
        }
        if(debugLevel > 7){
            System.err.println("Molecule After SimpleRing build saved to save.sdf");
            saveToStream(cloneWithZMarks(mcule), null, outputStream, "After SimpleRing build");
        }
        if(checkMolCollapsion(mcule))
            separateOverlappingAtoms(mcule);

        if( !allBondsNearLength(1.8479999999999999, mcule) ){//CASE: structure needs optimalization
            if(debugLevel > 4)
                System.err.println("\tbuildFromSimpleRings optimalization");
            int atomCount = mcule.getAtomCount();
            int[] fixedFlags = new int[atomCount];
            // common is indexed by mcule bond index here. Atoms on common bonds get
            // HELD_FIXED_FLAG, which the optimization below holds fixed.
            for( int i = mcule.getBondCount()-1; i >= 0; --i ){//FOR: each common bond
                if( common.get(i) ){
                    MolBond b = mcule.getBond(i);
                    fixedFlags[mcule.indexOf(b.getAtom1())] |= HELD_FIXED_FLAG;
                    fixedFlags[mcule.indexOf(b.getAtom2())] |= HELD_FIXED_FLAG;
                }
            }//end FOR: each common bond
            optimizeCoordinates(mcule, fixedFlags, optimizer, 12, 1, debugLevel);
            if( debugLevel > 7 ){
                System.err.println("Molecule After optimalization saved to save.sdf");
                saveToStream(mcule, null, outputStream, "After SimpleRing build optimalization");
            }
        }//end CASE: structure needs optimalization
    }

    /*
     * Placed ring atoms get z = 2.0 in layoutRing, and alignRingAtom finds placed neighbours by
     * that exact value. Both use the literal rather than this constant.
     */

    private static final String[] FULLERENE_TEMPLATES = new String[]{
            "/beldetia/marvin/templates/bicycles.t",
            "/beldetia/marvin/templates/fullerenes.t",
            "/beldetia/marvin/templates/bridged_polycycles.t",
            "/beldetia/marvin/templates/cleancage.cxsmi"};

    static final int EIGHT = 8;

    // user template files are searched first, then the built-in templates
    static boolean tryTemplates(BitSet transBonds, BitSet outerAtoms, Molecule molecule, IntVector[] vectorArray, String[] templateFiles, int debugLevel) {
        if (debugLevel > 2) {
            System.err.println("\tTry from templates ");
        }

        int graphCode = hashGraph(molecule);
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

        int graphCode = hashGraph(molecule);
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

                    try {
                        // Records with an equal graph hash are only candidates. The loop keeps reading
                        // them until one passes matchTemplate. A false from readTemplateRecord means
                        // the file is exhausted, and the search moves to the next file.
                        do {
                            if (!readTemplateRecord(importer, targetMolecule, graphHashes, recordAddress, graphCode)) {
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
                        } while (!matchTemplate(molecule, targetMolecule, transBonds, outerAtoms, debugLevel));

                        if (debugLevel > 3) {
                            System.err.println("\tCoordinate set from template");
                        }

                        return true;
                    } finally {
                        molInputStream.close();
                    }
                }

                if (i != length - 1 && errorMessageLevel == 1) {
                    System.err.println("Cannot find template file " + templates[i]);
                }
            }

            return false;
        } catch (IOException ioException) {
            if (errorMessageLevel == 1) {
                System.err.println("Error in template file");
                ioException.printStackTrace();
            }

            return false;
        } catch (MRecordParseException parseException) {
            if (errorMessageLevel == 1) {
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
        int bondCountSum = 0;
        int product = 1;

        for (int i = 0; i < atomCount; ++i) {
            int currentBondCount = molecule.getAtom(i).getBondCount();
            bondCountSum += currentBondCount;
            product *= currentBondCount;
        }

        // Equal graphs always give equal hashes, but different graphs can collide, so candidates
        // are confirmed by substructure search. For three atoms with two bonds each, the sum is 6
        // and the product is 8. One atom without bonds makes the product 0, and the
        // multiplications wrap on int overflow.
        return bondCountSum | product | atomCount * 1013904223 | 1664525 * bondCount + 1013904223;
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

                    atomDifferentiatedGraphHashes.setElementAt(hashGraph(targetMolecule), recordAddress);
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
                // The masked flags are compared directly with the result of getStereoParity, so both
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

                    int bondStereoInTarget = getStereoParity(coordinates[0], coordinates[1], coordinates[2], coordinates[3]);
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

                if (getStereoParity(location[0], location[1], location[2], location[3]) != 128) {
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
        int count = 0;

        for (int i = bitSet.nextSetBit(0); i >= 0; i = bitSet.nextSetBit(i + 1)) {
            if (ring.get(map[i])) {
                ++count;
            }
        }

        return count;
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
    static void layoutRing(double[] coordinates, MoleculeGraph originalMolecule, BitSet ringAtomSet, BitSet fixedAtoms, int debugLevel) {
        if (debugLevel > 4) {
            System.err.println("connect to system ");
            System.err.println("ring atoms " + ringAtomSet + " fixed atoms " + fixedAtoms + " coordintates " + coordinates.length);
        }

        BitSet comparedAtoms = (BitSet) ringAtomSet.clone();
        comparedAtoms.and(fixedAtoms);
        if (comparedAtoms.cardinality() == 1) {
            alignRingAtom(comparedAtoms.nextSetBit(0), coordinates, ringAtomSet, originalMolecule);
        } else {
            int atomIndex1 = comparedAtoms.nextSetBit(0);
            int atomIndex2 = comparedAtoms.nextSetBit(atomIndex1 + 1);
            if (debugLevel > 4) {
                System.err.println(atomIndex1 + "-" + atomIndex2 + " common atoms");
            }

            alignRingPair(atomIndex1, atomIndex2, coordinates, ringAtomSet, fixedAtoms, false, originalMolecule, debugLevel);
        }

        int counter = 0;

        for (int atomIndex = ringAtomSet.nextSetBit(0); atomIndex >= 0; atomIndex = ringAtomSet.nextSetBit(atomIndex + 1)) {
            // z = 2.0 and the fixedAtoms bit mark the atom as placed for later rings.
            originalMolecule.getAtom(atomIndex).setXYZ(coordinates[counter * 2], coordinates[1 + counter * 2], FIXED_Z);
            ++counter;
            fixedAtoms.set(atomIndex);
        }

    }

    // moves the ring onto the shared atom and turns it away from the already placed neighbours
    static boolean alignRingAtom(int atomIndex, double[] coordinates, BitSet ringAtomSet, MoleculeGraph originalMolecule) {
        CTransform3D transformation = new CTransform3D();
        MolAtom atom = originalMolecule.getAtom(atomIndex);
        // An atom's pair index is the number of set bits below it. For example, with bits {3, 7,
        // 9}, atom 9 is pair 2.
        int index = countBitsBelow(ringAtomSet, atomIndex);
        transformation.setTranslation(atom.getX() - coordinates[2 * index], atom.getY() - coordinates[1 + 2 * index], 0.0D);
        transformPoints2D(coordinates, transformation);
        double[] centroid = ringCentroid(coordinates);
        double[] neighbourCenter = new double[2];
        int neighbourCount = 0;

        for (int i = atom.getBondCount() - 1; i >= 0; --i) {
            MolAtom ligand = atom.getLigand(i);
            if (ligand.getZ() == FIXED_Z) {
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

    static boolean alignRingPair(int atomIndex1, int atomIndex2, double[] coordinates, BitSet ringAtomSet, BitSet fixedAtoms, boolean otherSide, MoleculeGraph originalMolecule, int debugLevel) {
        CTransform3D transformation = new CTransform3D();
        MolAtom atom1 = originalMolecule.getAtom(atomIndex1);
        int index1 = countBitsBelow(ringAtomSet, atomIndex1);
        transformation.setTranslation(atom1.getX() - coordinates[2 * index1], atom1.getY() - coordinates[1 + 2 * index1], 0.0D);
        transformPoints2D(coordinates, transformation);
        DPoint3 location = atom1.getLocation();
        MolAtom atom2 = originalMolecule.getAtom(atomIndex2);
        int index2 = countBitsBelow(ringAtomSet, atomIndex2);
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
    static double[] computeRingCoordinates(MoleculeGraph originalMolecule, int[] ringAtomIndexes, BitSet selectedBonds, BondTable bondTable, int debugLevel) {
        int ringAtomCount = ringAtomIndexes.length;
        boolean isAromatic = true;
        BitSet transBonds = new BitSet();
        BitSet cisBonds = new BitSet();

        // ringAtomIndexes must list the ring in walk order. Each step looks at four consecutive
        // atoms, with wrap-around, and the bond between the middle two.
        for (int i = 0; i < ringAtomCount; ++i) {
            int firstAtomIndex = ringAtomIndexes[i];
            int secondAtomIndex = ringAtomIndexes[(i + 1) % ringAtomCount];
            int thirdAtomIndex = ringAtomIndexes[(i + 2) % ringAtomCount];
            int fourthAtomIndex = ringAtomIndexes[(i + 3) % ringAtomCount];
            int bondIndex = bondTable.getBondIndex(secondAtomIndex, thirdAtomIndex);
            MolBond bond = originalMolecule.getBond(bondIndex);
            if (bond.getType() == 2) {
                int stereo = bond.getFlags() & 448;
                if (stereo == 128 || stereo == 64) {
                    // The stereo is re-expressed relative to the ring neighbours on both sides of
                    // the bond, and then filed as cis or trans.
                    int flippedStereo = bond.transformCT(originalMolecule.getAtom(firstAtomIndex), originalMolecule.getAtom(fourthAtomIndex), stereo);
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
            setRingTemplateA(IDEAL_HEXAGON);

            int k;
            for (k = 0; k < 4; ++k) {
                ringCoordinates[2 * k] = IDEAL_HEXAGON[k].x;
                ringCoordinates[2 * k + 1] = IDEAL_HEXAGON[k].y;
            }

            // Hexagon points 0 to 3 become ring positions 0 to 3, and points 4 and 5 become
            // positions 8 and 9. The shifted copy's points 2 to 5 fill positions 4 to 7.
            ringCoordinates[16] = IDEAL_HEXAGON[4].x;
            ringCoordinates[17] = IDEAL_HEXAGON[4].y;
            ringCoordinates[18] = IDEAL_HEXAGON[5].x;
            ringCoordinates[19] = IDEAL_HEXAGON[5].y;
            // shift the hexagon to form the second half of the ten-membered ring
            transformation.setTranslation(IDEAL_HEXAGON[4].x, 0.0D, 0.0D);
            transformPoints(IDEAL_HEXAGON, transformation);

            for (k = 2; k < 6; ++k) {
                ringCoordinates[(k + 2) * 2] = IDEAL_HEXAGON[k].x;
                ringCoordinates[2 * (k + 2) + 1] = IDEAL_HEXAGON[k].y;
            }

            boolean transformed = transformCisTrans(originalMolecule, ringAtomIndexes, ringCoordinates, null, null, transBonds, cisBonds,
                    bondAtomSet(selectedBonds, originalMolecule), bondTable, debugLevel);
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
                coords = idealRingCoords(originalMolecule, ringAtomIndexes, ropeSize, selectedBonds, transBonds, cisBonds,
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
                coords = idealRingCoords(originalMolecule, ringAtomIndexes, ropeSize, selectedBonds, transBonds, cisBonds,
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
        return buildPolygonCoords(originalMolecule, ringAtomIndexes, selectedBonds, null, transBonds, cisBonds, bondTable, debugLevel);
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


/*
 * Ring coordinates travel as flat arrays: the i-th ring atom has x at index 2*i and y at 2*i+1,
 * and ring order is kept throughout.
 */

    /**
     * Lays a ring of atomIdxes.length atoms out as a regular polygon, then reflects single ring
     * atoms so that bonds in the trans set (double bonds plus bondsWithNonStereoParity) lose the
     * parity the polygon gave them. Triple and selected bonds are only used to decide which end of
     * a bond to move. Null bit sets count as empty.
     */
    private static double[] buildPolygonCoords(MoleculeGraph molecule, int[] atomIdxes, BitSet tripleBonds, BitSet doubleBonds, BitSet selectedBonds, BitSet bondsWithNonStereoParity, BondTable bonds, int logLevel) {

        int l = atomIdxes.length;
        double[] idealCoords = new double[l * 2];

        BitSet untrans = new BitSet();
        BitSet trans = new BitSet();
        if (tripleBonds != null) {
            untrans.or(tripleBonds);
        }
        if (selectedBonds != null) {
            untrans.or(selectedBonds);
        }
        if (doubleBonds != null) {
            trans.or(doubleBonds);
        }
        if (bondsWithNonStereoParity != null) {
            trans.or(bondsWithNonStereoParity);
        }
        if (logLevel > 3) {
            System.err.println("makeFromIdealPolygon l " + l);
        }

        if (logLevel > 3) {
            System.err.println("trans " + trans.toString());
        }

        // The polygon is built before the early returns, so an empty trans set or a ring over 64
        // atoms still gets the plain regular polygon.
        fillRegularPolygon(idealCoords);

        if (trans.cardinality() == 0) {
            return idealCoords;
        }
        // Rings of more than 64 atoms are never flipped. This message is printed whatever the log
        // level.
        if (l > 64) {
            System.err.println("64 limit reached in 2d clean");
            return idealCoords;
        }

        double[] a0 = new double[2];
        double[] b1 = new double[2];
        double[] c2 = new double[2];
        double[] d3 = new double[2];
        // Each flip is written back into idealCoords at once, so later steps read coordinates that
        // earlier steps already moved. Changing the loop order changes the layout.
        for (int i = 0; i < l; i++) {
            int a = atomIdxes[(i - 1 + l) % l];
            int b = atomIdxes[i];
            int c = atomIdxes[(i + 1) % l];
            int d = atomIdxes[(i + 2) % l];
            int i_1 = (i - 1 + l) % l;
            a0[0] = idealCoords[i_1 * 2];
            a0[1] = idealCoords[i_1 * 2 + 1];
            int i_2 = i;
            b1[0] = idealCoords[i_2 * 2];
            b1[1] = idealCoords[i_2 * 2 + 1];
            int i_3 = (i + 1) % l;
            c2[0] = idealCoords[i_3 * 2];
            c2[1] = idealCoords[i_3 * 2 + 1];
            int i_4 = (i + 2) % l;
            d3[0] = idealCoords[i_4 * 2];
            d3[1] = idealCoords[i_4 * 2 + 1];
            int bi = bonds.getBondIndex(b, c);
            int curStParity = getStereoParity(a0, b1, c2, d3);
            if (trans.get(bi) && curStParity != 64) {
                int bi0 = -1;
                int bi1 = bonds.getBondIndex(c, d);
                int bi2 = bonds.getBondIndex(a, b);
                int fi0 = i;
                // Picks the end of bond b-c to move. A neighbouring trans bond wins: c is moved
                // when c-d is trans, and b when a-b is trans. Failing that, the atom away from a
                // triple or selected bond is moved. The default is b.
                if (trans.get(bi1)) {
                    fi0 = i + 1;
                } else if (trans.get(bi2)) {
                    fi0 = i;
                } else if (untrans.get(bi1)) {
                    fi0 = i;
                } else if (untrans.get(bi2)) {
                    fi0 = i + 1;
                }

                // fi0 reaches l when i is l - 1, so every index taken from it is reduced with % l.
                int ai1 = atomIdxes[(fi0 - 1 + l) % l];
                int ai2 = atomIdxes[fi0 % l];
                int ai3 = atomIdxes[(fi0 + 1) % l];
                double[] flipped = new double[2];
                flipped[0] = idealCoords[(fi0 % l) * 2];
                flipped[1] = idealCoords[(fi0 % l) * 2 + 1];
                double[] neighbours = new double[4];
                neighbours[0] = idealCoords[((fi0 - 1 + l) % l) * 2];
                neighbours[1] = idealCoords[((fi0 - 1 + l) % l) * 2 + 1];
                neighbours[2] = idealCoords[((fi0 + 1) % l) * 2];
                neighbours[3] = idealCoords[((fi0 + 1) % l) * 2 + 1];

                // Only the chosen atom moves. It is mirrored across the line through its two ring
                // neighbours, so both of its ring bonds keep their lengths.
                reflectAcrossLine(neighbours[0], neighbours[1], neighbours[2], neighbours[3], flipped);

                idealCoords[(fi0 % l) * 2] = flipped[0];
                idealCoords[(fi0 % l) * 2 + 1] = flipped[1];
            }
        }
        return idealCoords;
    }

    /**
     * Fills the array with a regular polygon of side 1.54. Point 0 is at the origin and point 1 is
     * at (0, 1.54). Each later point is the point two back, rotated by the interior angle about
     * the previous point. Needs at least two points, since indices 0 to 3 are always written.
     */
    private static void fillRegularPolygon(double[] idealCoords) {
        int l = idealCoords.length / 2;
        CTransform3D absrot = new CTransform3D();
        // Interior angle of a regular l-gon, for example l = 6 gives pi - pi/3 = 120 degrees.
        double alpha = (Math.PI - ((Math.PI * 2) / l));
        idealCoords[0 * 2] = 0;
        idealCoords[0 * 2 + 1] = 0;
        idealCoords[1 * 2] = 0;
        idealCoords[1 * 2 + 1] = BOND_LENGTH_CC;
        DPoint3 tp = new DPoint3();
        DPoint3 rc = new DPoint3();
        for (int i = 2; i < l; i++) {
            int a = i - 2;
            int b = i - 1;
            int c = i;
            tp.x = idealCoords[a * 2];
            tp.y = idealCoords[a * 2 + 1];
            rc.x = idealCoords[b * 2];
            rc.y = idealCoords[b * 2 + 1];
            absrot.setIdentity();
            absrot.setRotation(0.0, 0.0, 1.0, alpha);
            absrot.setRotationCenter(rc);
            absrot.transform(tp);

            idealCoords[c * 2] = tp.x;
            idealCoords[c * 2 + 1] = tp.y;
        }
    }

    /**
     * Builds ring coordinates by walking the outline of a strip of translated hexagons, starting
     * from a pentagon corner when l is odd. For n >= 2 it writes 2n+6 points when l is even and
     * 2n+5 when l is odd. For example, n = 2 and even l give 10 points. A larger l leaves trailing
     * zeros, and a smaller one overruns the array.
     */
    static double[] idealRingCoords(MoleculeGraph molecule, int[] atomIdxes, int n, BitSet selectedBonds, BitSet transBonds, BitSet cisBonds, BondTable bonds, int logLevel) {

        int l = atomIdxes.length;
        double[] idealCoords = new double[l * 2];

        setRingTemplateA(IDEAL_HEXAGON);

        // Points already placed from the start template. It is 4 from the hexagon, or 3 from the
        // pentagon on odd rings.
        int filled = 4;
        if (l % 2 == 1) {
            setRingTemplateB(IDEAL_PENTAGON);

            CTransform3D trb = new CTransform3D();
            trb.setRotationCenter(new DPoint3(0, 0, 0));
            trb.setRotation(0.0, 0.0, 1.0, -Math.PI / 6);
            transformPoints(IDEAL_PENTAGON, trb);
            trb.setIdentity();
            trb.setTranslation(IDEAL_HEXAGON[4].x - IDEAL_PENTAGON[3].x, IDEAL_HEXAGON[4].y - IDEAL_PENTAGON[3].y, 0);
            transformPoints(IDEAL_PENTAGON, trb);

            filled = 3;
            for (int i = 0; i < filled; i++) {
                idealCoords[i * 2] = IDEAL_PENTAGON[i].x;
                idealCoords[i * 2 + 1] = IDEAL_PENTAGON[i].y;
            }
        } else {
            for (int i = 0; i < filled; i++) {
                idealCoords[i * 2] = IDEAL_HEXAGON[i].x;
                idealCoords[i * 2 + 1] = IDEAL_HEXAGON[i].y;
            }
        }

        // Points are read back from IDEAL_HEXAGON after each transformPoints call, so each read
        // must come after its transform.
        CTransform3D trb = new CTransform3D();
        trb.setTranslation(HEXAGON_WIDTH, 0D, 0D);
        int cnt = (n - 1) / 2;
        for (int i = 0; i < cnt; i++) {
            transformPoints(IDEAL_HEXAGON, trb);
            idealCoords[filled * 2] = IDEAL_HEXAGON[2].x;
            idealCoords[filled * 2 + 1] = IDEAL_HEXAGON[2].y;
            filled++;
            idealCoords[filled * 2] = IDEAL_HEXAGON[3].x;
            idealCoords[filled * 2 + 1] = IDEAL_HEXAGON[3].y;
            filled++;
        }

        idealCoords[filled * 2] = IDEAL_HEXAGON[4].x;
        idealCoords[filled * 2 + 1] = IDEAL_HEXAGON[4].y;
        filled++;
        // The parity of n decides whether the step down to the lower row goes right or left.
        if (n % 2 == 0) {
            trb.setTranslation(HEXAGON_HALF_WIDTH, -2.31, 0D);
        } else {
            trb.setTranslation(-HEXAGON_HALF_WIDTH, -2.31, 0D);
        }

        transformPoints(IDEAL_HEXAGON, trb);

        idealCoords[filled * 2] = IDEAL_HEXAGON[3].x;
        idealCoords[filled * 2 + 1] = IDEAL_HEXAGON[3].y;
        filled++;
        idealCoords[filled * 2] = IDEAL_HEXAGON[4].x;
        idealCoords[filled * 2 + 1] = IDEAL_HEXAGON[4].y;
        filled++;
        idealCoords[filled * 2] = IDEAL_HEXAGON[5].x;
        idealCoords[filled * 2 + 1] = IDEAL_HEXAGON[5].y;
        filled++;

        trb.setTranslation(-HEXAGON_WIDTH, 0D, 0D);
        cnt = (n / 2) - 1;
        for (int i = 0; i < cnt; i++) {
            transformPoints(IDEAL_HEXAGON, trb);
            idealCoords[filled * 2] = IDEAL_HEXAGON[4].x;
            idealCoords[filled * 2 + 1] = IDEAL_HEXAGON[4].y;
            filled++;
            idealCoords[filled * 2] = IDEAL_HEXAGON[5].x;
            idealCoords[filled * 2 + 1] = IDEAL_HEXAGON[5].y;
            filled++;
        }

        idealCoords[filled * 2] = IDEAL_HEXAGON[0].x;
        idealCoords[filled * 2 + 1] = IDEAL_HEXAGON[0].y;
        filled++;

        if (l % 2 == 1) {
            idealCoords[filled * 2] = IDEAL_PENTAGON[4].x;
            idealCoords[filled * 2 + 1] = IDEAL_PENTAGON[4].y;
        } else {
            idealCoords[filled * 2] = IDEAL_HEXAGON[1].x;
            idealCoords[filled * 2 + 1] = IDEAL_HEXAGON[1].y;
        }
        filled++;


        BitSet atomSelBonds = bondAtomSet(selectedBonds, molecule);

        // If the first layout does not satisfy transformCisTrans, it swaps positions i and l - i
        // for 1 <= i < (l + 1)/2, keeping position 0, and tries once more. null means both
        // attempts failed.
        if (!transformCisTrans(molecule, atomIdxes, idealCoords, null, null, transBonds, cisBonds, atomSelBonds, bonds, logLevel)) {
            for (int i = 1; i < (l + 1) / 2; i++) {
                double tmp = idealCoords[i * 2];
                idealCoords[i * 2] = idealCoords[(l - i) * 2];
                idealCoords[(l - i) * 2] = tmp;
                tmp = idealCoords[i * 2 + 1];
                idealCoords[i * 2 + 1] = idealCoords[(l - i) * 2 + 1];
                idealCoords[(l - i) * 2 + 1] = tmp;
            }
            if (!transformCisTrans(molecule, atomIdxes, idealCoords, null, null, transBonds, cisBonds, atomSelBonds, bonds, logLevel)) {
                return null;
            }
        }
        return idealCoords;

    }
    /*
     * mergeTwoRings stores this z on atoms it has placed, and placeChainLinearly skips atoms
     * carrying it. It works as a placed marker, not as a depth.
     */
    static final int ALL_ATOM_FLAGS_MASK = 63;

    /**
     * Lays out all rings and writes their coordinates into the molecule. Two small rings may be
     * handled by mergeTwoRings alone. Otherwise small rings are fused group by group, and rings of
     * at least MAX_RING_SIZE + 2 atoms are then fitted onto them.
     */
    private static boolean joinRings(MoleculeGraph molecule, int[][] rings, BitSet selBondSet, PartialOptimization po, int logLevel) {
        int n = rings.length;
        int[] sssrSizes = new int[n];
        for (int i = 0; i < n; i++) {
            sssrSizes[i] = rings[i].length;
        }

        BondTable bonds = molecule.getBondTable();
        int largeRingCount = 0;
        int lastLargeRing = -1;

        // Expects rings ordered with large rings first. Counting stops at the first small ring,
        // and lastLargeRing ends as the index of the last large ring, or -1 when there is none.
        for (int i = 0; i < n; i++) {
            if (sssrSizes[i] < MAX_RING_SIZE + 2) {
                break;
            }
            largeRingCount++;
            lastLargeRing = i;
        }
        BitSet[] sssrBonds = new BitSet[n];
        BitSet[] sssrAtoms = new BitSet[n];
        for (int i = n - 1; i >= 0; i--) {
            sssrBonds[i] = ringBondSet(rings[i], bonds);
            sssrAtoms[i] = atomIndexSet(rings[i]);
        }
        if (logLevel > 3) {
            System.err.println("\tjoinFromSingleRings sssr size " + n + " large rings " + largeRingCount);
        }

        // A failed merge is not an error. The general path below still runs.
        if (largeRingCount == 0 && n == 2) {
            // no large rings and two rings (mergeTwoRings needs both)
            if (mergeTwoRings(sssrBonds, selBondSet, molecule)) {
                if (logLevel > 3) {
                    System.err.println("mergeTwoRings success");
                }
                return true;
            }
        }

        double[][] ringCoords = new double[n][];

        for (int i = n - 1; i >= 0; i--) {
            ringCoords[i] = new double[rings[i].length * 2];
            fillRegularPolygon(ringCoords[i]);
        }

        boolean[] sssrRingSelRingVisited = new boolean[n];
        int[] sssrCommonSelCnt = countSharedRings(rings, lastLargeRing, sssrBonds);

        Vector ringGroups = collectRingGroups(molecule, rings, po, logLevel, n, lastLargeRing, sssrBonds, ringCoords, sssrRingSelRingVisited, sssrCommonSelCnt);

        if (largeRingCount == 0) {
            // no large rings
            applyRingCoordinates(molecule, rings, ringCoords);
            return true;
        }

        for (int i = n - 1; i >= 0; i--) {
            if (sssrSizes[i] < MAX_RING_SIZE + 2) {
                continue;
            }
            if (!layoutLargeRing(i, rings, ringCoords, sssrAtoms, ringGroups, molecule, logLevel)) {
                // Before unfolding, rings over 20 atoms get back a plain regular polygon in place
                // of whatever layoutLargeRing left.
                if (sssrSizes[i] > 20) {
                    fillRegularPolygon(ringCoords[i]);
                }
                unfoldFusedRings(i, overlappingLaterRings(i, sssrBonds), ringCoords, rings, ringGroups, sssrAtoms);
            }
            mergeSetsWithAtom(ringGroups, i);
        }
        if (logLevel > 7) {
            for (int i = 0; i < rings.length; i++) {
                String fName = "largeRing" + i + ".mrv";
                System.err.println("ring coordinates saved: " + fName);
                saveCoordinates(ringCoords[i], fName);
            }
        }
        applyRingCoordinates(molecule, rings, ringCoords);
        return true;
    }

    /**
     * Groups small rings (indices above lastLargeRing) that share bonds. Each group starts from the
     * unvisited ring with the most bond-sharing neighbours. Every set bit in a returned BitSet is
     * a ring index.
     */
    private static Vector collectRingGroups(MoleculeGraph molecule, int[][] rings, PartialOptimization po, int logLevel, int n, int lastLargeRing, BitSet[] sssrBonds, double[][] ringCoords, boolean[] sssrRingSelRingVisited, int[] sssrCommonSelCnt) {

        BitSet moleculeAtoms = new BitSet();
        Vector ringGroups = new Vector();
        int curSssr;
        while ((curSssr = findLargestUnvisited(sssrRingSelRingVisited, sssrCommonSelCnt, lastLargeRing)) >= 0) {
            BitSet ringGroup = new BitSet();
            sssrRingSelRingVisited[curSssr] = true;
            ringGroup.set(curSssr);

            // findBestRingPair returns Integer.MAX_VALUE when no visited ring still shares a bond
            // with an unvisited one, which closes the group.
            while (curSssr != Integer.MAX_VALUE) {
                if (logLevel > 6) {
                    System.err.println("\t\tInitial ring idx " + curSssr + " atom indexes " + Arrays.toString(rings[curSssr]));
                }
                BitSet vbs = new BitSet();
                BitSet jbs = sssrBonds[curSssr];
                vbs.or(jbs);
                moleculeAtoms.or(jbs);
                for (int ainc = n - 1; ainc > lastLargeRing; ainc--) {
                    if (sssrRingSelRingVisited[ainc]) {
                        continue;
                    }
                    jbs = sssrBonds[ainc];
                    // vbs becomes the bonds shared by the current and candidate ring. It is reset
                    // to the current ring's bonds after each candidate.
                    vbs.and(jbs);
                    moleculeAtoms.or(jbs);
                    joinRingPair(curSssr, ainc, molecule, rings, po, logLevel, ringCoords, sssrRingSelRingVisited, ringGroup, vbs);
                    vbs.clear();
                    vbs.or(sssrBonds[curSssr]);
                }

                curSssr = findBestRingPair(sssrRingSelRingVisited, rings, lastLargeRing, sssrBonds);
            }
            ringGroups.add(ringGroup);

            if (logLevel > 4) {
                System.err.println(ringGroup);
            }
        }
        return ringGroups;
    }

    private static void joinRingPair(int iRing, int jRing, MoleculeGraph molecule, int[][] rings, PartialOptimization po, int logLevel, double[][] ringCoords, boolean[] sssrRingSelRingVisited, BitSet ringGroup, BitSet vbs) {
        if (vbs.cardinality() > 0) {
            if (logLevel > 6) {
                System.err.println("\t\t  join ring idx " + jRing + " atom indexes " + Arrays.toString(rings[jRing]));
            }
            alignBondPair(ringCoords[iRing], ringCoords[jRing], rings[iRing], rings[jRing], vbs.nextSetBit(0), molecule);
            relaxOverlappingAtoms(jRing, vbs, ringCoords, rings, ringGroup, molecule, po, logLevel);
            sssrRingSelRingVisited[jRing] = true;
            ringGroup.set(jRing);
        }
    }

    /**
     * Uses rings 0 and 1 only, so sssrBonds needs at least two entries. Returns false, placing
     * nothing, when a selected bond is not on the outer perimeter. An empty selBondSet always
     * passes.
     */
    static boolean mergeTwoRings(BitSet[] sssrBonds, BitSet selBondSet, MoleculeGraph molecule) {
        int firstRing = 0;
        int secondRing = 1;
        BitSet singleBondSet = new BitSet();
        singleBondSet.or(sssrBonds[firstRing]);
        // The symmetric difference of the two bond sets is the outer perimeter, the bonds that lie
        // in exactly one ring.
        singleBondSet.xor(sssrBonds[secondRing]);
        for (int i = selBondSet.nextSetBit(0); i >= 0; i = selBondSet.nextSetBit(i + 1)) {
            if (!singleBondSet.get(i)) {
                return false;
            }
        }
        double[] tempCoords = new double[singleBondSet.cardinality() * 2];
        fillRegularPolygon(tempCoords);
        int i = singleBondSet.nextSetBit(0);
        MolBond bond = molecule.getBond(i);
        MolAtom a0 = bond.getAtom1();
        a0.setXYZ(tempCoords[0], tempCoords[1], FIXED_Z);
        singleBondSet.clear(i);
        int ti = 1;
        while ((a0 = nextLigandInSet(a0, molecule, singleBondSet)) != null) {
            a0.setXYZ(tempCoords[2 * ti], tempCoords[2 * ti + 1], FIXED_Z);
            ti++;
        }

        singleBondSet.clear();
        singleBondSet.or(sssrBonds[firstRing]);
        // The intersection gives the shared bonds, whose inner atoms are laid on a line between
        // the perimeter atoms at its ends.
        singleBondSet.and(sssrBonds[secondRing]);

        int[] commonAtomIdxes = traceRingAtoms(singleBondSet, molecule);
        placeChainLinearly(commonAtomIdxes, molecule);

        return true;
    }

    /**
     * Consumes the bond it follows by clearing it in bs, so a walk never steps back. Returns null
     * when no bond of a0 is left in bs.
     */
    static MolAtom nextLigandInSet(MolAtom a0, MoleculeGraph molecule, BitSet bs) {
        for (int i = 0; i < a0.getBondCount(); i++) {
            MolBond mb = a0.getBond(i);
            int index = molecule.indexOf(mb);
            if (bs.get(index)) {
                bs.clear(index);
                return a0.getLigand(i);
            }
        }
        return null;
    }

    /**
     * Puts the inner atoms of the chain at even steps on the segment between its two ends, shifted
     * a quarter step sideways. For example, ends (0,0) and (3,0) give (1, 0.25) and (2, 0.25). End
     * atoms and atoms whose z is already FIXED_Z stay where they are.
     */
    static void placeChainLinearly(int[] commonAtomIdxes, MoleculeGraph molecule) {
        int lastIndex = commonAtomIdxes.length - 1;
        double[] coords = new double[4];
        MolAtom a = molecule.getAtom(commonAtomIdxes[0]);
        coords[0] = a.getX();
        coords[1] = a.getY();
        a = molecule.getAtom(commonAtomIdxes[lastIndex]);
        coords[2] = a.getX();
        coords[3] = a.getY();
        double dx = (coords[2] - coords[0]) / lastIndex;
        double dy = (coords[3] - coords[1]) / lastIndex;
        for (int i = 1; i < lastIndex; i++) {
            a = molecule.getAtom(commonAtomIdxes[i]);
            if (a.getZ() == FIXED_Z) {
                continue;
            }
            a.setXYZ(coords[0] + i * dx - dy / 4, coords[1] + i * dy + dx / 4, FIXED_Z);
        }
    }

    /**
     * Orders the atoms of a connected bond set into a chain. The caller's set is not changed.
     */
    static int[] traceRingAtoms(BitSet ringAtomBonds, MoleculeGraph molecule) {

        // the chain is first extended at its end, then atoms found from the
        // start bond's first atom are inserted at its start
        IntVector iv = new IntVector();

        BitSet remainingBonds = (BitSet) ringAtomBonds.clone();
        BitSet usedAtoms = new BitSet();

        int bi = remainingBonds.nextSetBit(0);
        MolBond bond = molecule.getBond(bi);
        remainingBonds.clear(bi);

        int ai = molecule.indexOf(bond.getAtom1());
        iv.add(ai);
        usedAtoms.set(ai);
        MolAtom a0 = bond.getAtom2();

        ai = molecule.indexOf(a0);
        usedAtoms.set(ai);
        iv.add(ai);

        // Comparing with > 0 suffices: bond 0, when present, is the lowest set bit and so is
        // always the first bond taken and cleared.
        while ((bi = findBondIndexInSet(a0, remainingBonds, molecule)) > 0) {
            bond = molecule.getBond(bi);
            remainingBonds.clear(bi);
            a0 = bond.getAtom1();
            ai = molecule.indexOf(a0);
            if (!usedAtoms.get(ai)) {
                iv.add(ai);
                usedAtoms.set(ai);
                continue;
            }
            a0 = bond.getAtom2();
            ai = molecule.indexOf(a0);
            if (!usedAtoms.get(ai)) {
                iv.add(ai);
                usedAtoms.set(ai);
            }
        }

        a0 = molecule.getAtom(iv.get(0));

        while ((bi = findBondIndexInSet(a0, remainingBonds, molecule)) > 0) {
            bond = molecule.getBond(bi);
            remainingBonds.clear(bi);
            a0 = bond.getAtom1();
            ai = molecule.indexOf(a0);
            if (!usedAtoms.get(ai)) {
                iv.insertElementAt(ai, 0);
                usedAtoms.set(ai);
                continue;
            }
            a0 = bond.getAtom2();
            ai = molecule.indexOf(a0);
            if (!usedAtoms.get(ai)) {
                iv.insertElementAt(ai, 0);
                usedAtoms.set(ai);
            }
        }
        return iv.toArray();

    }

    /**
     * Returns the stretch of the ring that leaves bitSet, from the last atom inside to the first
     * atom back inside. For ring [1..6] and set {1, 2} it gives [2, 3, 4, 5, 6, 1]. Returns null
     * when every atom, or no atom, is in the set.
     */
    static int[] extractFusedPath(int[] pAtomIdx, BitSet bitSet) {
        int l = pAtomIdx.length;
        IntVector fusedRingPathVector = new IntVector();

        int lastOutsideIdx = -1;

        for (int i = 0; i < l; i++) {
            int cai = pAtomIdx[i];
            int nai = pAtomIdx[(i + 1) % l];
            if (!bitSet.get(nai) && bitSet.get(cai)) {
                lastOutsideIdx = i;
                break;
            }
        }

        if (lastOutsideIdx == -1) {
            return null;
        }

        for (int i = 0; i < l; i++) {
            int cai = pAtomIdx[(i + lastOutsideIdx) % l];
            int nai = pAtomIdx[(i + lastOutsideIdx + 1) % l];
            if (bitSet.get(nai) && !bitSet.get(cai)) {
                fusedRingPathVector.add(cai);
                fusedRingPathVector.add(nai);
                break;
            }
            fusedRingPathVector.add(cai);
        }

        return fusedRingPathVector.toArray();
    }

    static int findBondIndexInSet(MolAtom a0, BitSet ringAtomBonds, MoleculeGraph molecule) {
        int bc = a0.getBondCount();
        for (int i = 0; i < bc; i++) {
            MolBond b = a0.getBond(i);
            int bi = molecule.indexOf(b);
            if (ringAtomBonds.get(bi)) {
                return bi;
            }
        }
        return -1;
    }

    /**
     * For each ring above lastLargeRing, counts the other such rings sharing at least one bond with
     * it.
     */
    static int[] countSharedRings(int[][] sssrAtoms, int lastLargeRing, BitSet[] sssrBonds) {
        BitSet sharedBonds = new BitSet();
        int n = sssrAtoms.length;
        int[] sssrCommonSelCnt = new int[n];

        for (int i = n - 1; i > lastLargeRing; i--) {
            for (int j = n - 1; j > lastLargeRing; j--) {
                if (i == j) {
                    continue;
                }
                sharedBonds.clear();
                sharedBonds.or(sssrBonds[i]);
                sharedBonds.and(sssrBonds[j]);
                if (sharedBonds.cardinality() > 0) {
                    sssrCommonSelCnt[i]++;
                }
            }
        }

        return sssrCommonSelCnt;
    }

    /**
     * Looks only at pairs with exactly one visited ring and returns the visited one. A pair
     * sharing exactly one bond is taken at once; otherwise the smallest nonzero overlap wins.
     * Integer.MAX_VALUE means no such pair exists.
     */
    static int findBestRingPair(boolean[] visitedRings, int[][] sssr, int lastLargeRing, BitSet[] bonds) {
        BitSet sharedBonds = new BitSet();
        int n = sssr.length;
        int min = Integer.MAX_VALUE;
        int minIdx = Integer.MAX_VALUE;

        for (int i = n - 1; i > lastLargeRing; i--) {
            for (int j = i - 1; j > lastLargeRing; j--) {
                if (visitedRings[i] != visitedRings[j]) {
                    sharedBonds.clear();
                    sharedBonds.or(bonds[i]);
                    sharedBonds.and(bonds[j]);
                    int sharedCount = sharedBonds.cardinality();
                    if (sharedCount == 1) {
                        return visitedRings[i] ? i : j;
                    }
                    if (sharedCount > 0 && sharedCount < min) {
                        minIdx = visitedRings[i] ? i : j;
                        min = sharedCount;
                    }
                }
            }
        }
        return minIdx;
    }

    /**
     * Ties go to the highest index, because the scan runs downward and needs a strictly larger
     * count. Returns -1 once all rings above lastLargeRing are visited.
     */
    static int findLargestUnvisited(boolean[] visitedRings, int[] sssrCommonSelCnt, int lastLargeRing) {
        int n = visitedRings.length;
        int maxSelCnt = -1;
        int maxIdx = -1;
        for (int i = n - 1; i > lastLargeRing; i--) {
            if (!visitedRings[i] && sssrCommonSelCnt[i] > maxSelCnt) {
                maxSelCnt = sssrCommonSelCnt[i];
                maxIdx = i;
            }
        }
        return maxIdx;
    }

    /**
     * Rings are written last to first, so an atom shared by several rings ends with the
     * coordinates of its lowest-index ring. z is set to 0, which clears any FIXED_Z marker.
     */
    static void applyRingCoordinates(MoleculeGraph molecule, int[][] pAtomIdx, double[][] coords) {

        for (int i = pAtomIdx.length - 1; i >= 0; i--) {
            int[] rai = pAtomIdx[i];
            int n = rai.length;
            double[] rc = coords[i];

            for (int j = 0; j < n; j++) {
                int ai = rai[j];

                MolAtom a = molecule.getAtom(ai);
                a.setXYZ(rc[j * 2], rc[j * 2 + 1], 0.0);
            }
        }
    }

    /**
     * Takes the coordinates from the highest-index ring holding atom ai, skipping exceptRingIdx.
     * Returns a new two-element array, or null when no other ring holds the atom.
     */
    static double[] findAtomCoordinates(int ai, int exceptRingIdx, int[][] pAtomIdxes, double[][] coords) {
        for (int k = pAtomIdxes.length - 1; k >= 0; k--) {
            if (k == exceptRingIdx) {
                continue;
            }
            int[] rai = pAtomIdxes[k];
            int n = rai.length;
            for (int i = n - 1; i >= 0; i--) {
                if (rai[i] == ai) {
                    return new double[]{coords[k][i * 2], coords[k][i * 2 + 1]};
                }
            }
        }
        return null;
    }


	
	/*
	 * Placed and nudged atoms get this z before optimizeCoordinates; buildFromSingleRings writes
	 * the same value as a literal 2.
	 */
	static final double MEDIUM_DISTANCE = 5.0;
	static final double LARGE_DISTANCE = 10.0;

	private static boolean alignBondPair(double[] gp1, double[] v2, int[] gp1idx, 
			int[] v2idx, int b, MoleculeGraph gp2) {

		// Moves v2 (x,y pairs for the atoms in v2idx) so bond b lies on the same bond in gp1, then
		// picks its side of that bond. The method always returns true.
		MolBond bond = gp2.getBond(b);
		int p2 = gp2.indexOf(bond.getAtom1()), p3 = gp2.indexOf(bond.getAtom2());		
		double[] p = new double[8];
		//p[0] : shared point 1 in gp1, x coord
		//p[1] : shared point 1 in gp1, y coord
		//p[2] : shared point 2 in gp1, x coord
		//p[3] : shared point 2 in gp1, y coord
		//p[4] : shared point 1 in v2, x coord
		//p[5] : shared point 1 in v2, y coord
		//p[6] : shared point 2 in v2, x coord
		//p[7] : shared point 2 in v2, y coord

		for (int i = gp1idx.length - 1; i >= 0; --i) {
			// An atom missing from an index array leaves its p entries at 0, so the alignment then
			// uses the origin for it.
			if (gp1idx[i] == p2) {
				p[0] = gp1[2*i];
				p[1] = gp1[2*i+1];
			} else if (gp1idx[i] == p3) {
				p[2] = gp1[2*i];
				p[3] = gp1[2*i+1];
			}
		}
		for (int i = v2idx.length - 1; i >= 0; --i) {
			if (v2idx[i] == p2) {
				p[4] = v2[2*i];
				p[5] = v2[2*i+1];
			} else if (v2idx[i] == p3) {
				p[6] = v2[2*i];
				p[7] = v2[2*i+1];
			} 
		}

		CTransform3D t = new CTransform3D();
		t.setTranslation(p[0] - p[4], p[1] - p[5], 0.f);
		transformPoints2D(v2, t);
		// p[6] and p[7] are copies, not entries of v2, so the translation is applied to them by
		// hand before the rotation angle is measured from them.
		p[6] += p[0] - p[4];
		p[7] += p[1] - p[5];

		t.setIdentity();
		DPoint3 dp = new DPoint3();
		dp.x = p[0];
		dp.y = p[1];
		t.setRotation(0,0,1,dp.angle2D(p[2],p[3])-dp.angle2D(p[6],p[7]));
		t.setRotationCenter(dp);
		transformPoints2D(v2, t);

		// This leaves v2 on the far side of the shared bond from gp1. Reflecting across the bond
		// line keeps both bond atoms where they are.
		if (!reflectionIsCloser(p[0], p[1], p[2], p[3], gp1, v2))
			Clean2D.reflectAcrossLine(p[0], p[1], p[2], p[3], v2);
	
		return true;
	}

//-----------------------------------------------------------------------------
//. change one ring's atoms
//-----------------------------------------------------------------------------
	private static void relaxOverlappingAtoms(int ri, BitSet ring, double[][] rp, 
		int[][] rs, BitSet sr, MoleculeGraph gp, PartialOptimization optimization, int level) {

		int atomCount = gp.getAtomCount();
		double[] done = new double[atomCount*2];
		BitSet isDone = new BitSet(atomCount);
		int doneCount = 0;

		for (int i = sr.nextSetBit(0); i >= 0; i = sr.nextSetBit(i+1)) {
			int[] r = rs[i];
			for (int j = r.length-1; j >= 0; --j) {
				int idx = r[j];
				gp.getAtom(idx).setXYZ(rp[i][2*j], rp[i][2*j+1], 0);
				if (!isDone.get(idx)) {
					isDone.set(idx);
					done[doneCount++] = rp[i][2*j];
					done[doneCount++] = rp[i][2*j+1];
				}
			}
		}
		double[] vp = new double[doneCount];
		System.arraycopy(done, 0, vp, 0, vp.length);
	
		int[] vi = rs[ri];
		double[] rp1 = rp[ri];
		boolean anyReplace = false;

		double[] p = new double[2];
		double[] p2 = new double[2];

		for (int i = vi.length - 1; i >= 0; --i) {
			if (!isDone.get(vi[i])) {
				p2[0] = rp1[2*i];
				p2[1] = rp1[2*i+1];
				// vp holds x,y pairs, so j walks the y entries from the end and j-1 is the
				// matching x.
				for (int j = vp.length - 1; j >= 0; j -= 2) {
					p[1] = vp[j];
					p[0] = vp[j-1];
					// A squared distance under 0.0154 (about 0.124 apart) counts as overlapping an
					// atom already placed from another ring.
					if (distanceSquared(p, p2) < COINCIDENCE_TOLERANCE) {
						anyReplace = true;
						// The nudge is measured from the original position p2, so several overlaps
						// still shift the atom only once, by 0.077 in x and in y.
						rp1[2*i] = p2[0] + .077;
						rp1[2*i+1] = p2[1] + .077;
					}
				}
			}
		}
		if (anyReplace) {
			BitSet toReplace = new BitSet(atomCount);
			for (int i = vi.length - 1; i >= 0; --i) {			
				int idx = vi[i];
				if (!isDone.get(idx)) {
					gp.getAtom(idx).setXYZ(rp[ri][2*i], rp[ri][2*i+1], 0);
					toReplace.set(idx);
				}
			}
			int[] fixedFlags = new int[atomCount];

			for (int i = 0; i < atomCount; ++i) {
				MolAtom a = gp.getAtom(i);			
				// Placed atoms get flag 1 in fixedFlags and nudged atoms do not; both get FIXED_Z
				// before optimizeCoordinates.
				if (isDone.get(i)) {
					fixedFlags[i] = 1;
					a.setZ(Clean2D.FIXED_Z);
				} else if (toReplace.get(i)) {
					a.setZ(Clean2D.FIXED_Z);
				} 
			}

			optimizeCoordinates(gp, fixedFlags, optimization, 9, 1, level);
			// Only nudged atoms copy their optimized positions back into this ring's coordinates.
			for (int i = vi.length - 1; i >= 0; --i) {
				int idx = vi[i];
				if (toReplace.get(idx)) {
					MolAtom a = gp.getAtom(idx);
					rp[ri][2*i] = a.getX();
					rp[ri][2*i+1] = a.getY();
				}
			}
		}
	}		

	private static void buildFromSingleRings(MoleculeGraph gp, int[][] rs, BitSet rf
		, int level) {

		//place the last ring first, then add each ring that shares more than
		//one atom with the rings already placed.

		if (level > 2) {
			System.err.println("Try build from single rings ");
		}

		int rCount = rs.length;
		int atomCount = gp.getAtomCount();
		BitSet[] rb = new BitSet[rCount];
		for (int i = 0; i < rCount; ++i) {
			BitSet r = new BitSet(atomCount);
			int[] vi = rs[i];
			for (int j = vi.length - 1; j >= 0; --j) {
				r.set(vi[j]);
			}
			rb[i] = r;
		}

		BondTable btable = gp.getBondTable();
		boolean[] rfilled = new boolean[rCount];
		double[] rp = null;

		rp = computeRingCoordinates(gp, rs[rCount-1], rf, btable, level);
		int[] vi = rs[rCount-1];		
		for (int i = 0; i < vi.length; ++i) {
			gp.getAtom(vi[i]).setXYZ(rp[2*i], rp[2*i+1], 2);
		}

		rfilled[rCount - 1] = true;
		BitSet tf = new BitSet(atomCount);	
		tf.or(rb[rCount-1]);
		int tCount = 1;
		BitSet tempb = null;
		int[] polyAtom = null;

		// The loop ends only when every ring is filled. A ring that never shares more than one
		// atom with the placed rings keeps it running forever. With a single ring it runs once and
		// stops.
		do {
			for (int i = 0; i < rCount; ++i) {
				tempb = new BitSet(atomCount);
				tempb.or(tf);
				tempb.and(rb[i]);
				if (!rfilled[i] && (tempb.cardinality() > 1)) {
					//find a placed ring sharing more than one atom with ring i
					vi = rs[i];
					polyAtom = null;
					for (int j = 0; (j < rCount) && (polyAtom == null); ++j) {
						tempb.clear();
						tempb.or(rb[i]);
						tempb.and(rb[j]);
						if (rfilled[j] && (tempb.cardinality() > 1)) {
							polyAtom = rs[j];
						} 
					}
					// Afterwards vi[0] and vi[1] are both shared atoms, which is why k starts at
					// 1.
					rearrangeRingOrder(vi, polyAtom, tempb, gp);
					int rsize = vi.length;
					// This is the interior angle of a regular polygon; 6 atoms give pi - pi/3 =
					// 120 degrees.
					double ang = Math.PI - (2.f*Math.PI)/rsize;
					for (int k = 1; k < rsize; ++k) {
						int p2 = vi[k-1], p3 = vi[k], p4 = vi[(k+1) % rsize];
						placeAtomByAngle(gp, gp.getAtom(p2), gp.getAtom(p3), 
							gp.getAtom(p4), gp.getBond(btable.getBondIndex(p4,p3))
							, ang, false, 0);
					}

					rfilled[i] = true;
					++tCount;
					tf.or(rb[i]);
				}
			}
		} while(tCount<rCount);
	}


	private static BitSet ringBondSet(int[] vi, BondTable b) {
		BitSet ret = new BitSet();
		int vCount = vi.length;
		for (int i = 0; i < vCount; ++i) {
			// The last atom pairs with the first, closing the ring.
			ret.set(b.getBondIndex(vi[i], vi[(i + 1) % vCount]));
		}
		return ret;
	}

	private static BitSet atomIndexSet(int[] vi) {
		BitSet ret = new BitSet();
		for (int i = 0; i < vi.length; ++i) {
			ret.set(vi[i]);
		}
		return ret;
	}

	static boolean reflectionIsCloser(double cx, double cy, double ex, double ey
		, double[] rp1, double[] rp) {


		double[] c1 = new double[2];
		int i = 0;

		// Both the loop header and the body decrement i, so each pass reads one y and then one x.
		// The array must hold x,y pairs and have even length; an odd length reads index -1.
		for (i = rp1.length - 1; i >= 0; --i) {
			c1[1] += rp1[i--]; 
			c1[0] += rp1[i];
		}
		// This divides by the pair count, so rp1 {0,0, 2,0} gives the centroid (1,0). An empty
		// array divides 0.0 by 0 and gives NaN rather than throwing.
		c1[0] /= rp1.length/2;
		c1[1] /= rp1.length/2;
		double[] c2 = new double[2];
		for (i = rp.length - 1; i >= 0; ) {
			c2[1] += rp[i--];
			c2[0] += rp[i--];
		}
		c2[1] /= rp.length/2;
		c2[0] /= rp.length/2;

		//squared centroid distance before and after reflecting the first centroid
		double preMove = (c1[0] - c2[0]) * (c1[0] - c2[0]) + (c1[1] - c2[1]) * (c1[1] - c2[1]);
		reflectAcrossLine(cx, cy, ex, ey, c1);

		double postMove = (c1[0] - c2[0]) * (c1[0] - c2[0]) + (c1[1] - c2[1]) * (c1[1] - c2[1]);
	
		// True when mirroring the first set across the line would bring its centroid nearer the
		// second set's centroid.
		return preMove > postMove;
	}

//-----------------------------------------------------------------------------
//. change the vector of ring1's atoms
//-----------------------------------------------------------------------------
	static boolean layoutLargeRing(int ri, int[][] rs, double[][] rp, BitSet[] rb
		, Vector polygons, MoleculeGraph gp, int level) {

		if (level > 3) {
			System.err.println("\t\tlarge Ring From Polygons");
		}
		//1. find shared points
		//2. compute initial coordinates
		double[] np = null;

		int[] vi = rs[ri];
		int rsize = vi.length;
		BitSet rf = rb[ri], nb = new BitSet();
		BitSet pf = new BitSet(), cf = new BitSet();

		for (int i = rs.length - 1; i >= 0; --i) {
			if (rs[i].length < 10) {
				nb.clear();
				nb.or(rf);
				nb.and(rb[i]);
				if (nb.cardinality() > 1) {
					for (int j = 0; j < rsize; ++j) {
						int p2 = vi[(j-1+rsize)%rsize], p3 = vi[j], p4 = vi[(j+1)%rsize];
						// A shared atom whose two ring neighbours are also shared lies inside the
						// shared path (cf); one at an end of the path goes to pf.
						if (nb.get(p3)) {
							if (nb.get(p2) && (nb.get(p4))) {
								cf.set(p3);
							} else {
								pf.set(p3);
							}
						}
					}
				}
			}
		}

		BondTable btable = gp.getBondTable();
		np = computeRingCoordinates(gp, vi, null, btable, 0);
		boolean filled = transformCisTrans(gp, vi, np, pf, cf, null, null, null, btable, level );

		if (!filled) {
			double swap = 0;
			//mirror the ring coordinates
			for (int i = 1; i < (rsize+1)/2; ++i) {
				swap = np[2*i];
				np[2*i] = np[2*(rsize-i)];
				np[2*(rsize-i)] = swap;
				swap = np[2*i+1];
				np[2*i+1] = np[2*(rsize-i)+1];			
				np[2*(rsize-i)+1] = swap;
			}
			filled = transformCisTrans(gp, vi, np, pf, cf, null, null, null, btable, level );
		}
		if (level > 3) {
			System.err.println("large ring from polygons " + filled);
		}

		if (filled) {
			rp[ri] = np;
			for (int i = polygons.size() - 1; i >= 0; --i) {
				BitSet s = (BitSet)polygons.get(i);
				nb.clear();
				for (int j = s.nextSetBit(0); j >= 0 ; j = s.nextSetBit(j+1)) {
					nb.or(rb[j]);
				}
				nb.and(rf);
				int p2 = -1, p3 = -1;
				// p2 ends up as the first shared position in vi and p3 as the last.
				for (int j = 0; j < rsize; ++j) {
					if (nb.get(vi[j])) {
						if (p2==-1) p2 = j;
						else p3 = j;
					}
				}
				if (p2 >= 0 && p3 >= 0) {
					alignRingAtoms(p2, p3, rs, rp, ri, s);
					if (!fitsWithinTolerance(nb, rs, rp, ri, s)) {
						double px = rp[ri][2*p2], py = rp[ri][2*p2+1];
						double ppx = rp[ri][2*p3], ppy = rp[ri][2*p3+1];
						for(int j = s.nextSetBit(0); j >= 0; j = s.nextSetBit(j+1)) {
							Clean2D.reflectAcrossLine(px, py, ppx, ppy, rp[j]);
						}
					}
					// ri joins the polygon only after alignment, because alignRingAtoms moves
					// every ring in the set and rp[ri] is its reference.
					s.set(ri);
				}
			}
		}
		return filled;
	}

	static boolean fitsWithinTolerance(BitSet b, int[][] rs, double[][] rp, int ri, BitSet poly) {
		int[] vi = rs[ri];
		for (int i = 0, vn = vi.length; i < vn; ++i) {
			int p1 = vi[i];
			if (b.get(p1)) {
				double[] pi = {rp[ri][2*i], rp[ri][2*i+1]};
				double[] pi2 = findAtomCoordinates(p1, ri, rs, rp);
				// The test uses squared distance, so this threshold is about 0.513 in coordinate
				// units.
				if (((pi[0] - pi2[0])*(pi[0] - pi2[0]) + (pi[1] - pi2[1])*(pi[1] - pi2[1])) > CLOSE_DIST_SQUARED) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Marks each ring after ri that shares at least one atom with it; entries for ri and earlier
	 * rings stay false.
	 */
	private static boolean[] overlappingLaterRings(int ri, BitSet[] rfs) {
		int rL = rfs.length;
		boolean[] ans = new boolean[rL];
		BitSet rf = rfs[ri];

		BitSet rf2 = new BitSet();
		rf2.or(rf);

		for (int i = rL-1; i > ri; --i) {
			rf2.and(rfs[i]);

			if (rf2.cardinality() > 0) {
				ans[i] = true;
			}
			rf2.clear();
			rf2.or(rf);
		}
		return ans;
	}

	static void unfoldFusedRings(int ri, boolean[] fused, double[][] rp, int[][] rs
		, Vector polygons, BitSet[] rf) {

		int[] vi = rs[ri];
		int rsize = vi.length;
		boolean[] cf = new boolean[fused.length];
		BitSet ans = new BitSet(), temp = new BitSet();
		BitSet polygon = null;
		for (int i = fused.length-1; i >= 0; --i) {
			if (fused[i] && !cf[i]) {
				//rings fused with ri need a realign
				temp.clear();
				temp.or(rf[ri]);
				polygon = null;
				for (int j = polygons.size()-1; j >= 0; --j) {
					polygon = (BitSet)polygons.get(j);
					if (polygon.get(i)) {
						//found the polygon holding ring i
						break;
					}
					polygon = null;
				}
				if (polygon == null) {
					continue;
				}
				BitSet p2 = new BitSet();
				for (int j = polygon.nextSetBit(0); j >= 0; j = polygon.nextSetBit(j+1)) {
					p2.or(rf[j]);
					cf[j] = true;
				}
				temp.and(p2);
				int p3 = -1, p4 = -1;
				for (int j = rsize - 1; j >= 0; --j) {
					int i1 = vi[(j+rsize-1)%rsize];
					int i2 = vi[j];
					int i3 = vi[(j+1)%rsize];
					// p3 marks where a run of shared atoms starts in vi and p4 where it ends. A
					// lone shared atom only sets p3, so p4 stays -1 and nothing is aligned.
					if (p2.get(i2) && !p2.get(i1)) {
						p3 = j;
					} else if (p2.get(i2) && !p2.get(i3)) {
						p4 = j;
					}
				}
				if (p3 >= 0 && p4 >= 0) {
					BitSet r1 = new BitSet(rsize);
					r1.or(rf[ri]);
					double[] ringCenter = ringCentroidOfSet(rp[ri], vi, r1);

					double[] polyCenter = null;
					alignRingAtoms(p3, p4, rs, rp, ri, polygon); 

					double dist = 0;
					polyCenter = new double[2];
					int n = 0;
					for (int j = polygon.nextSetBit(0); j >= 0; j = polygon.nextSetBit(j+1)) {
						double[] ptmp = ringCentroid(rp[j]);
						polyCenter[0] += ptmp[0];
						polyCenter[1] += ptmp[1];
						++n;
					}
					polyCenter[0] /= n;
					polyCenter[1] /= n;
					dist = (ringCenter[0] - polyCenter[0])*(ringCenter[0] - polyCenter[0]) + (ringCenter[1] - polyCenter[1])*(ringCenter[1] - polyCenter[1]);
					dist = Math.sqrt(dist);
						
					double[] ptmp = new double[4];
					ptmp[0] = rp[ri][2*p3]; ptmp[1] = rp[ri][2*p3+1]; 
					ptmp[2] = rp[ri][2*p4]; ptmp[3] = rp[ri][2*p4+1];			
					for (int j = polygon.nextSetBit(0); j >= 0; j = polygon.nextSetBit(j+1)) {
						Clean2D.reflectAcrossLine(ptmp[0], ptmp[1], ptmp[2], ptmp[3]
							, rp[j]);
					}
					polyCenter[0] = 0;
					polyCenter[1] = 0;
					n = 0;
					for (int j = polygon.nextSetBit(0); j >= 0; j = polygon.nextSetBit(j+1)) {
						double[] ptmp2 = ringCentroid(rp[j]);
						polyCenter[0] += ptmp2[0];
						polyCenter[1] += ptmp2[1];
						++n;
					}		
					polyCenter[0] /= n;
					polyCenter[1] /= n;

					// This keeps whichever side puts the polygon's mean centroid farther from ri's
					// centroid; reflecting again across the same line restores the earlier
					// coordinates.
					if (dist > Math.sqrt((ringCenter[0] - polyCenter[0])*(ringCenter[0] - polyCenter[0]) + (ringCenter[1] - polyCenter[1])*(ringCenter[1] - polyCenter[1]))) {
						//reflect back.
						for (int j = polygon.nextSetBit(0); j >= 0; j = polygon.nextSetBit(j+1)) {
							Clean2D.reflectAcrossLine(ptmp[0], ptmp[1], ptmp[2], ptmp[3]
								, rp[j]);
						}
					}
					double[] rp2 = rp[ri];
					// ri's shared atoms then take the coordinates findAtomCoordinates returns, so
					// both copies agree.
					for (int j = rsize-1; j >= 0; --j) {
						if (p2.get(vi[j])) {
							double[] pcalc = findAtomCoordinates(vi[j],ri, rs, rp);
							rp2[2*j] = pcalc[0];
							rp2[2*j+1] = pcalc[1];
						}
					}
				} 
				polygon.set(ri);
			}
			ans.or(temp);
			cf[i] = true;
		}
	}

	static void mergeSetsWithAtom(Vector sets, int atom) {
		int sCount = sets.size();
				
		for (int i = 0; i < sCount; ++i) {
			BitSet b = (BitSet)sets.get(i);			
			if (b.get(atom)) {
				// It walks downward so removing element j does not shift the indices still to be
				// visited.
				for (int j = sCount-1; j >= i+1; --j) {					
					BitSet b2 = (BitSet)sets.get(j);
					if (b2.get(atom)) {
						b.or(b2);
						sets.removeElementAt(j);
					}
				}
				// Only the first set holding the atom absorbs the others; if no set holds it,
				// nothing changes.
				return;
			}
		}
	}

	//translate and rotate the polygon's rings so that ring positions p3, p4 are aligned.
	static void alignRingAtoms(int p3, int p4, int[][] rs, double[][] rp, int ri, BitSet poly) {
		double[] rp1 = rp[ri];
		int pi3 = rs[ri][p3];
		int pi4 = rs[ri][p4];

		double[] rft = findAtomCoordinates(pi3, ri, rs, rp);
		CTransform3D t = new CTransform3D();
		
		// This moves every ring of the polygon so atom pi3, as found by findAtomCoordinates, lands
		// on ri's position for it.
		t.setTranslation((rp1[2*p3] - rft[0]), rp1[2*p3+1] - rft[1], 0);
		for (int i = poly.nextSetBit(0); i >= 0; i = poly.nextSetBit(i+1)) {
			transformPoints2D(rp[i], t);
		}
		// pi4 is looked up again because the translation moved it; the rotation about pi3 then
		// turns it onto ri's direction to pi4.
		rft = findAtomCoordinates(pi4, ri, rs, rp);
		DPoint3 dp = new DPoint3();
		dp.x = rp1[2*p3];
		dp.y = rp1[2*p3+1];		
		t.setRotation(0.f, 0.f, 1.f, dp.angle2D(rp1[2*p4], rp1[2*p4+1]) - dp.angle2D(rft[0],rft[1]));
		t.setRotationCenter(dp);
		for (int i = poly.nextSetBit(0); i >= 0; i = poly.nextSetBit(i+1)) {
			transformPoints2D(rp[i], t);
		}
	}

	static void reflectAcrossLine(double x1, double y1, double x2, double y2, double[] rp) {
		double ux = 0, uy = 0, s = 0, s1 = 0;
		ux = x1 - x2; // p1 - p2
		uy = y1 - y2;
		// The two line points must differ; if s1 is 0, every coordinate becomes NaN.
		s1 = Math.sqrt(ux*ux+uy*uy);
		ux /= s1;
		uy /= s1;

		int i = 0;
		for (i = rp.length - 1; i >= 0; --i) {  
			double py = rp[i];
			double px = rp[i-1]; // (px,py) = pt
			// s is the projection onto the unit direction, and the result is twice the
			// perpendicular foot minus the point. For the line (0,0)-(1,0) and the point (2,3):
			// u=(-1,0), s=-2, foot (2,0), result (2,-3).
			s = (px-x1)*ux + (py-y1)*uy;
			rp[i] = -py + 2.f*(y1 + uy*s);
			rp[i-1] = -px + 2.f*(x1 + ux*s);
			--i;
		}
	}

	/**
	 * Rotates vi in place so the first cyclic pair with both atoms in b sits at 0 and 1: {a,b,c,d}
	 * with c,d in b becomes {c,d,a,b}. With no such pair, vi is unchanged and the result is false.
	 */
	static boolean rotateToSetEdge(int[] vi, MoleculeGraph gp, BitSet b) {	
		//idx such that idx, idx+1 are both in b...
		int vCount = vi.length;
		for (int i = 0; i < vCount; ++i) {
			int p1 = vi[i], p2 = vi[(i+1) % vCount];
			if (b.get(p1) && b.get(p2)) {
				//rotate
				int[] new_index = new int[vCount];
				System.arraycopy(vi, i, new_index, 0, vCount-i);
				System.arraycopy(vi, 0, new_index, vCount-i, i);
				System.arraycopy(new_index, 0, vi, 0, vCount);
				return true;
			}
		}
		return false;
	}


	private static void rearrangeRingOrder(int[] vi, int[] v2, BitSet b, MoleculeGraph g) {
		//if two rings are fused, and the second ring was
		//originally drawn in the opposite direction, then the ring-atoms
		//are reversed.
		int idx = -1, idx_n =-1;

		int vCount = vi.length;
		// Only non-wrapping pairs are tested here, while rotateToSetEdge also checks the
		// last-first pair.
		for (int j = 0; j < vCount-1; ++j) {
			int p1 = vi[j], p2 = vi[j+1];
			if (b.get(p1) && b.get(p2)) {
				idx = v2.length-1;
				while (idx >= 0 && v2[idx] != p1) { --idx; }
				if (idx < 0 && errorMessageLevel == 1) {
					System.err.println(" Error rearranging rings at idx loc" );
				}
				idx_n = v2.length-1;
				while (idx_n >= 0 && v2[idx_n] != p2) { --idx_n; }
				if (idx_n < 0 && errorMessageLevel == 1) {
					System.err.println(" Error rearrangingr rings at idx_n loc" );
				}
				vCount = v2.length;
				// p2 directly after p1 in v2 means both rings run the same way along the shared
				// edge.
				if ((idx+1) % vCount == idx_n) {
					reverseArray(vi);
				} else if (!((idx-1+vCount)%vCount == idx_n) && errorMessageLevel == 1) {
					System.err.println(" Error rearranging rings "+idx+" "+idx_n);
				}
				break;
			}
		}
			//now be sure that the shared sets are arranged at the ring's start.
		if (!rotateToSetEdge(vi, g, b) && errorMessageLevel == 1) {
			System.err.println(" Error rearrangingr rings" );
		}		
	}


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
	if (considerZ && a3.getZ() == FIXED_Z) return;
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
	final double bondLength = BOND_LENGTH_CC;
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
	    final int nni = ringAtoms[i];
	    final MolAtom nnAtomI = mol.getAtom(nni);
            // Only pairs of already placed neighbors get an angle; other entries keep their
            // previous values.
            if (nnAtomI.getZ() != FIXED_Z) {
                continue;
            }
            final int bondI = bt.getBondIndex(ai, nni);

           angloop:
            for (int j=i-1 ; j>=0 ; j--) {
		final int nnj = ringAtoms[j];
		final MolAtom nnAtomJ = mol.getAtom(nnj);
		if (nnAtomJ.getZ() != FIXED_Z)
		    continue angloop;
		final double angl = signedAngle(nnAtomI, atom, nnAtomJ);
                final int bondJ = bt.getBondIndex(ai, nnj);
                // Stored antisymmetrically, so angles[y][x] is always the negation of
                // angles[x][y].
                angles[bondI][bondJ] = angl;
                angles[bondJ][bondI] = -angl;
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
    static void placeRingNeighbors(final MoleculeGraph mol, final BitSet newRing,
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
        int placedNonRingCount = 0;        // placed neighbors which are in no ring
        final int[] ligandIds = new int[nnLen];
        final int[] placedNeighbors = new int[nnLen];
        int firstBondPos = -1;
        boolean hasTripleBond = false;
        int lastFreeNeighbor = -1;
        boolean hydrogensOnly = true;
	for (int i=0 ; i<nnLen ; i++) {
	    final int nnNo = neighbors[i];
	    final MolAtom nnAtom = mol.getAtom(nnNo);
	    if (nnAtom.getZ() == FIXED_Z) {
		ligandIds[ligandCount] = bt.getBondIndex(ati, nnNo);
		placedNeighbors[ligandCount] = nnNo;
                if (firstBondPos == -1) {
                    firstBondPos = i;
                }
		ligandCount++;
                if (atomRingTable[nnNo].length == 0) {
                    ++placedNonRingCount;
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
                    if (mol.getAtom(nnNo).getZ() != FIXED_Z) {
                        final int freeBond = bt.getBondIndex(ati, nnNo);
                        // The two free neighbors are spread unevenly at 1.15 and 1.85 steps, fj++
                        // letting the first branch run once; with a step of 80 degrees they go to
                        // 92 and 148.
                        final double drop = (fj == 1) ? fj++ * step * 1.15 : step * 1.85;
                        angles[ligandIds[0]][freeBond] = drop;
                        angles[freeBond][ligandIds[0]] = -drop;
                    }
                }
                propagateAngles(neighbors[firstBondPos], ati, bt, neighbors, angles);
            } else {
                setEvenlySpacedAngles(ati, firstBondPos, neighbors, mol, bt, step, ligandIds[0], angles);
            }
        } else if (ligandCount > 2) {
            final int atomRingCount = atomRingTable[ati].length;
            if (atomRingCount == 0) {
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
                if (atomRingCount == 1) {
                    // keep at most three placed ligands, only one of them a flagged one
                    int count = 0;
                    boolean fusedTaken = false;
                    // Compacts ligandIds to at most three placed ligands, at most one of them with
                    // fusedEdge set; firstBondPos follows the first one kept.
                    for (int i=0 ; i<ligandCount && count<3 ; i++) {
                        if ( ! fusedEdge[ligandIds[i]]) {
                            if (count == 0) {
                                firstBondPos = indexOfValue(neighbors, placedNeighbors[i]);
                            }
                            ligandIds[count++] = ligandIds[i];
                        } else if ( ! fusedTaken) {
                            if (count == 0) {
                                firstBondPos = indexOfValue(neighbors, placedNeighbors[i]);
                            }
                            ligandIds[count++] = ligandIds[i];
                            fusedTaken = true;
                        }
                    }
                    angle = angles[ligandIds[0]][ligandIds[1]];
                    fullAngle = angle;
                } else if (atomRingCount == 2) {
                    // skip the neighbors which share all rings of this atom
                    final int[] allRingsOfAti = atomRingTable[ati];
                    int count = 0;
                    int droppedBond = -1;
                    for (int i=0 ; i<ligandCount ; i++) {
                        // Neighbors lying in every ring of this atom are dropped; droppedBond keeps the
                        // last such bond for the straight-angle case.
                        if ( ! containsAll(allRingsOfAti, atomRingTable[placedNeighbors[i]])) {
                            if (count == 0) {
                                firstBondPos = indexOfValue(neighbors, placedNeighbors[i]);
                            }
                            ligandIds[count++] = ligandIds[i];
                        } else {
                            droppedBond = ligandIds[i];
                        }
                    }
                    angle = angles[ligandIds[0]][ligandIds[1]];
                    boolean reverseFlag = true;
                    // An angle of exactly plus or minus pi has no side, so its sign is taken from
                    // the dropped ring neighbor and the result is always reverted.
                    if (angle != Math.PI && angle != -Math.PI) {
                        reverseFlag = isOnSameSideAsRing(ati, bt, ringArray, allRingsOfAti, mol);
                    } else if (droppedBond >= 0) {
                        if (normalizeAngle(angles[ligandIds[0]][droppedBond]) > Math.PI) {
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
                            firstBondPos = indexOfValue(neighbors, placedNeighbors[j]);
                            fromJ = ligandIds[j];
                        }
                    }
                    ligandIds[0] = fromJ;

                    final double[] xyCoords = new double[ligandCount*2];
                    for (int j=0 ; j<ligandCount ; j++) {
                        final MolAtom tmpAtom = mol.getAtom(placedNeighbors[j]);
                        xyCoords[j*2] = tmpAtom.getX(); 
                        xyCoords[j*2+1] = tmpAtom.getY(); 
                    }
                    // If the atom lies inside the polygon of its placed neighbors the largest gap
                    // is used as is, otherwise its complement on the other side.
                    fullAngle = isPointInPolygon(xyCoords, new double[] {atom.getX(), atom.getY()})
                        ? angle : ((angle < 0) ? 2*Math.PI + angle : -2*Math.PI + angle);
                }
                // Overrides any complement chosen above.
                if (oneNei && placedNonRingCount == 1) {
                    fullAngle = angle;
                }
                setEvenlySpacedAngles(ati, firstBondPos, neighbors, mol, bt,
                                      fullAngle / noH, ligandIds[0], angles);
            }
        } else if (errorMessageLevel == 1) {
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
    static boolean isOnSameSideAsRing(int atomIndex, BondTable bt, int[][] ringArray,
                                      int[] atomRingTable, MoleculeGraph mol) {
        BitSet []ringBondSets    = new BitSet[atomRingTable.length];
        for (int r=atomRingTable.length-1 ; r>=0 ; --r) {
            ringBondSets[r] = ringBondSet(ringArray[atomRingTable[r]], bt);
        }
        BitSet chainBonds = new BitSet();
        for (int r=ringBondSets.length-1 ; r>=0 ; --r) {
            chainBonds.or(ringBondSets[r]);
        }
        // bonds common to all rings
        BitSet sharedBonds = new BitSet();
        BitSet intersection = new BitSet();
        // Every pass computes the same intersection of all ring bond sets.
        for (int r=ringBondSets.length-1 ; r>=0 ; --r) {
            intersection.clear();
            intersection.or(ringBondSets[r]);
            for (int j=ringBondSets.length-1 ; j>=0 ; --j) {
                intersection.and(ringBondSets[j]);
            }
            sharedBonds.or(intersection);
        }
        // Removing the bonds shared by all rings from their union leaves the bonds traceRingAtoms
        // follows.
        chainBonds.andNot(sharedBonds);
        final int[] ringChain = traceRingAtoms(chainBonds, mol);
	// If the atom is not in the chain, pos stays 0 and the first chain atom is dropped instead.
	int pos = 0;
	for (int j=0; j<ringChain.length; ++j) {
	    if (ringChain[j] == atomIndex) {
		pos = j;
		break;
	    }
	}
	// the chain without the atom itself
	final int[] ringChainClone = new int[ringChain.length-1];
	System.arraycopy(ringChain, 0, ringChainClone,    0, pos);
	System.arraycopy(ringChain, pos+1, ringChainClone, pos, ringChainClone.length-pos);
	final double[] chainCoords = new double[ringChainClone.length*2];
	int j = 0;
	for (int i=0; i<ringChainClone.length; ++i) {
	    final MolAtom atomi = mol.getAtom(ringChainClone[i]);
	    chainCoords[j++] = atomi.getX();
	    chainCoords[j++] = atomi.getY();
	}
	final MolAtom atom = mol.getAtom(atomIndex);
	return !isPointInPolygon(chainCoords, new double[] {atom.getX(), atom.getY()});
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
	    if (at.getLigand(l).getZ() == FIXED_Z) {
		inda[tcnt++] = l;
	    }
	}
	final int freeCount = bondCount - tcnt;
	final int[] indaClone = new int[tcnt];
	System.arraycopy(inda, 0, indaClone, 0, tcnt);
	// angles between consecutive placed ligands
	final double[] gapAngles = GeomUtil.calcAngleDiffs(GeomUtil.bondAngles(at, indaClone), indaClone, null);

        int gapCount = 0;
        final int placedCount = indaClone.length;
        for (int i=0 ; i<placedCount ; i++) {
            if ( !areInSameSet(nnd[indaClone[i]], nnd[indaClone[(i+1)%placedCount]], atbs)) {
		 ++gapCount;
	    }
	}
	// All placed ligands fall in one set: nothing is placed and no angle is written.
	if (gapCount <= 0) {
	    return false;
	}
	final int totalGaps = gapCount;
	// With five free ligands and two gaps each gap first gets 2; the last gap takes the rest, here
	// 3.
	int perGap = freeCount/gapCount;
        final int neighborCount = nnd.length;
	int firstSplitPos = -1;
        double angle = 0.0;
        int refBond = -1;
        int bii = 1;
        for (int i=0 ; i<placedCount ; i++) {
            final int nb = nnd[indaClone[i]];
            if ( !areInSameSet(nb, nnd[indaClone[(i+1)%placedCount]], atbs)) {
                --gapCount;
                if (firstSplitPos == -1) {
                    firstSplitPos = indexOfValue(nnd, nb);
                    refBond = bt.getBondIndex(nb, ati);
                }
                // the last gap takes the remaining ligands
                if (gapCount == 0) {
                    perGap = freeCount-(totalGaps-1)*perGap;
                }
                // Ligands divide their gap evenly; a 120 degree gap with two ligands puts them at
                // 40 and 80.
                final double incrementalAngl = gapAngles[i]/(perGap+1);
                int aid = 0;
                // bii is not reset, so the scan through nnd resumes after the last ligand placed
                // in the previous gap.
                for ( ; bii < neighborCount && aid < perGap ; bii++) {
                    final int nndk = nnd[(firstSplitPos+bii)%neighborCount];
                    if (mol.getAtom(nndk).getZ() != FIXED_Z) {
                        final int freeBond = bt.getBondIndex(ati, nndk);
                        aid++;
                        final double ligandAngle = aid*incrementalAngl + angle;
                        angles[refBond][freeBond] = ligandAngle;
                        angles[freeBond][refBond] = -ligandAngle;
                    }
                }
            }
            // angle sums the gaps passed since the first split, so every stored angle is measured
            // from refBond.
            if (firstSplitPos >= 0) {
                angle += gapAngles[i];
            }
	}
        propagateAngles(nnd[firstSplitPos], ati, bt, nnd, angles); 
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
                if (dist < COINCIDENCE_TOLERANCE) {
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
    static void setEvenlySpacedAngles( int atomIndex, int firstBondPos,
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
	    final int freeBond = bt.getBondIndex(atomIndex, nnNo);
	    final double drop1 = ++fj*angle;
	    angles[firstPointer][freeBond] = drop1;
	    angles[freeBond][firstPointer] = -drop1;
	}
        propagateAngles(nnd[firstBondPos],atomIndex,bt,nnd,angles);
    }

    

/*
 * Static helpers that classify atoms with bit flags in int arrays and adjust bond angles for a 2D
 * layout. The low 6 bits (0x3f) hold the type, and higher bits are markers.
 */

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
            final int bondType = mb.getType();
            if (bondType == 2 || bondType == 3)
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
        boolean[] longestPath = new boolean[natoms];
        // Each pass types the atoms of the current longest path with bit 2, which removes them
        // from the untyped atoms searched next. The loop ends once no untyped path has more than 3
        // atoms.
        while (measureLongestBranch(mg, dtb, atype, longestPath) > 3)
        {
            boolean changeid = false;
            for (int i = natoms - 1; i >= 0; i--)
            {
                if (!longestPath[i])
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
            int firstClass = -1;
            int secondClass = -1;
            int classCount = 0;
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
                if (firstClass == -1)
                {
                    classCount++;
                    firstClass = e;
                }
                else if (firstClass != e)
                {
                    // second equivalence class
                    if (secondClass == -1)
                    {
                        classCount++;
                        secondClass = e;
                    }
                    // a third class is enough
                    else if (secondClass != e)
                    {
                        classCount++;
                        break;
                    }
                }
            }
            // no usable neighbours, or some of them are equivalent
            if ((nnotsym == 0) || ((classCount < 3) && (nnotsym - classCount > 0)))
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
                    // the atom after the chunk, or the last atom at the end of the chain
                    int end = Math.min(i + 1, clen - 1);
                    v2[0] = points[end * 2];
                    v2[1] = points[end * 2 + 1];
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
                        v2[0] = points[end * 2];
                        v2[1] = points[end * 2 + 1];
                        double newDist = distanceSquared(v1, v2);
                        if (dist < newDist)
                        {
                            dist = newDist;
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

    private static int findAtomNotOfType(int type, int[] neighbors, int[] atomTypes)
    {
        // The scan runs from the end, so the last match is returned; -1 when there is none.
        int ind = -1;
        for (int i = neighbors.length - 1; i >= 0; i--)
        {
            int a = neighbors[i];
            if ((atomTypes[a] & 0x3f) != type)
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
    static int findLastFixedNeighbor(int aidx, int[] nbrv, MoleculeGraph mg)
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



    static final int ATOM_LIMIT=4999;

    /**
     * Sets the internal angles between the bond from prev to center and the
     * other bonds of center, then continues along the actual fragment.
     */
    static void setIntAng(int center, int prev, int next,
            MoleculeGraph molec, double[][] intAng, int[][] bondNeighborAtoms,
            BondTable bt, int[] frags, int[] atomFlags, int actFrag,
            boolean flip, int debugLevel) {

        int[] neighbors = bondNeighborAtoms[center];
        int bondCount = neighbors.length;
        MolAtom centerAtom = molec.getAtom(center);
        int effDegree = getEffectiveDegree(centerAtom);
        int refNextInFrag = -1;
        int oppIdx = next;
        int refIdx = -1;

        if (next >= 0) {
            for (int i = 0; i < bondCount; i++) {
                if (neighbors[i] == oppIdx) {
                    refIdx = i;
                    break;
                }
            }
            // An unknown next is dropped, and the reference is chosen as if none had been given.
            if (refIdx < 0) {
                System.err.println("Next index is badly specified in internal angle calculation, recalculating ...");
                next = -1;
            }

        }
        //if next<0, recalculate oppIdx
        if (next < 0) {
            //refNextInFrag>otherIdx
            int otherIdx = -1;
            for (int i = 0; i < bondCount; ++i) {
                int n = neighbors[i];
                int frag = (frags != null) ? (frags[n] & 0xffff) : - 1;
                boolean terminal = n != prev
                        && molec.getAtom(n).getZ() == 0.0;
                // The last in-fragment neighbour other than prev wins. Among the rest, an unplaced
                // neighbour without flag 4 is the fallback.
                if (frag == actFrag && (n != prev)) {
                    refNextInFrag = i;
                } else if ((atomFlags[n] & 4) == 0 && terminal) {
                    otherIdx = i;
                }
            }
            if (refNextInFrag < 0) {
                refNextInFrag = -1;
            }
            if (refNextInFrag < 0) {
                refIdx = otherIdx;
            } else {
                refIdx = refNextInFrag;
            }
            if (refIdx < 0) {
                // With no candidate, the first neighbour that is not prev is used.
                refIdx = (neighbors[0] == prev) ? 1 : 0;
            }
            // The modulo keeps the index inside the array when center has a single neighbour.
            oppIdx = neighbors[refIdx % bondCount]; //oppIdx
        }
        //center already placed: continue at the opposite atom
        if (centerAtom.getZ() > 0.0 && refNextInFrag >= 0) {
            setIntAng(oppIdx, center, -1, molec, intAng, bondNeighborAtoms, bt,
                    frags, atomFlags, actFrag,
                    (effDegree == 3) ? !flip : flip, debugLevel);
            return;
        }
        int previ;
        // Without a predecessor, the bond to the first neighbour is the reference that all other
        // angles are measured from.
        if (prev < 0) {
            prev = neighbors[0];
            previ = bt.getBondIndex(center, prev);
        } else {
            previ = bt.getBondIndex(center, prev);
        }
        MolBond inb = molec.getBond(previ);
        // Bonds are spread evenly around the center, e.g. 2π/3 (120 degrees) for effDegree 3. Only
        // the sign of fi is decided below, and it sets the turning direction.
        double fi = (Math.PI * 2) / effDegree;
        int r = inb.getFlags() & 0xc0;
        // This applies only when exactly one of the 0xc0 bits is set and prev has a second
        // neighbour to measure against. transformCT then gives the stereo value relative to idx
        // and oppIdx, and 128 is read as cis.
        if (r != 0 && r != 0xc0 && bondNeighborAtoms[prev].length > 1) {
            int idx = (bondNeighborAtoms[prev][0] == center)
                    ? bondNeighborAtoms[prev][1] : bondNeighborAtoms[prev][0];
            r = inb.transformCT(molec.getAtom(idx), molec.getAtom(oppIdx), r);
            boolean cis = r == 128;
            // The turn already taken at prev, inverted when cis, decides the sign. The new bond
            // bends the same way as the previous one or the opposite way.
            boolean rot = normalizeAngle(intAng[bt.getBondIndex(prev, idx)][previ]) > Math.PI ^ cis;
            fi = rot ? fi : -fi;
        } else {
            if (effDegree != 4 && (atomFlags[center] & 0x40000) != 0
                    && (atomFlags[prev] & 0x40000) != 0
                    && (atomFlags[oppIdx] & 0x40000) != 0) {
                double diff = getNeighbourAngle(prev, center, bondNeighborAtoms, bt, atomFlags, intAng, molec);
                // A zero angle means no reference path was found, and fi keeps its default sign.
                if (diff != 0.0) {
                    fi = (normalizeAngle(diff) < Math.PI) ? -fi : fi;
                }

            } else {
                fi = flip ? -fi : fi;
            }
        }

        if (debugLevel > 6) {
            System.err.println("   SetIntAng    prev " + (prev + 1)
                    + " center " + (center + 1) + "  fragId " + actFrag
                     + " h_edges " + effDegree
                    + "\n                CIS " + (r == 128)
                    + " flip " + flip + " refNextInFrag "
                    + ((refNextInFrag >= 0) ? neighbors[refNextInFrag] + 1 : -1)
                    + " oppIdx " + (oppIdx + 1) + " fi " + (fi));
        }

        if (oppIdx >= 0) {
            int oppi = bt.getBondIndex(center, oppIdx);
            // The opposite bond takes slot effDegree/2 (integer division). With effDegree 4 and fi
            // 90 degrees it lands at 180 and the others at 90 and 270. With effDegree 3 and fi 120
            // it lands at 120 and the remaining bond at 240.
            intAng[previ][oppi] = (effDegree / 2) * fi;
            intAng[oppi][previ] = -(effDegree / 2) * fi;
            if (debugLevel > 6) {
                System.err.println("   IntAng " + (prev + 1) + "-"
                        + (center + 1) + "-" + (oppIdx + 1) + " "
                        + ((effDegree / 2) * fi));
            }
            int l = 1;
            // The walk starts one after refIdx and stops before wrapping back. It visits every
            // neighbour except the opposite one, in cyclic order after it.
            for (int i = 1; i < bondCount; ++i) {
                int idx = neighbors[(i + refIdx) % bondCount];
                if (idx != prev) {
                    if (idx == oppIdx) {
                        System.err.println("   ERROR opposit should not be here ");
                    }
                    // Slot effDegree/2 belongs to the opposite bond, so the counter jumps over it
                    // and every bond gets a distinct multiple of fi.
                    if (l == (effDegree / 2)) {
                        ++l;
                    }
                    int ii = bt.getBondIndex(center, idx);
                    intAng[previ][ii] = l * fi;
                    intAng[ii][previ] = -l * fi;
                    if (debugLevel > 6) {
                        System.err.println("   IntAng " + (prev + 1) + "-"
                                + (center + 1) + "-" + (idx + 1) + " "
                                + (l * fi));
                    }
                    ++l;
                }
            }
        } else {
            int l = 1;
            for (int i = 0; i < bondCount; ++i) {
                int idx = neighbors[i];
                if (idx != prev) {
                    int ii = bt.getBondIndex(center, idx);
                    intAng[previ][ii] = l * fi;
                    intAng[ii][previ] = -l * fi;
                    if (debugLevel > 6) {
                        System.err.println("   IntAng " + (prev + 1) + "-"
                                + (center + 1) + "-" + (idx + 1) + " (" + previ
                                + ":" + ii + ") " + (l * fi));
                    }
                    ++l;
                }
            }
        }

        // This must run after all angles to prev are written, because the sibling angles are
        // derived from them.
        propagateAngles(prev, center, bt, neighbors, intAng);
        // z serves as a state mark: 0 means angles not set, 1 means angles set, 2 means fixed
        // coordinates. Atoms with flag bit 9 keep their z.
        if ((atomFlags[center] & 1 << 9) == 0) {
            centerAtom.setZ(1.0);
        }

        //recalculate for neighbors
        if (refNextInFrag >= 0) {
            // Toggling at every degree-3 atom makes a chain alternate sides. Recursion depth grows
            // with the length of the fragment chain.
            boolean fl = (effDegree == 3) ? !flip : flip;
            setIntAng(neighbors[refNextInFrag], center, -1, molec, intAng,
                    bondNeighborAtoms, bt, frags, atomFlags, actFrag, fl,
                    debugLevel);
        }
    }

    static final double getNeighbourAngle(int a0, int a1,
            int[][] bondNeighborAtoms, BondTable bt, int[] atomFlags,
            double[][] intAng, MoleculeGraph molec) {

        //node := (a0,a1) is directional
        int[] node = findFixedPath(a0, a1, bondNeighborAtoms, molec,
                atomFlags);

        //no suitable path
        if (node == null) {
            // 0.0 doubles as "no information", and the caller then ignores the result.
            return 0.0;
        }
        int ii = node[0];
        int jj = node[1];
        int v = -1;
        int[] neighbors = bondNeighborAtoms[ii];
        // The loop runs backwards and keeps the last match, so v is the earliest flagged neighbour
        // in the list other than jj.
        for (int i = neighbors.length - 1; i >= 0; --i) {
            int n = neighbors[i];
            if (n != jj && (atomFlags[n] & 0x40000) != 0) {
                v = n;
            }
        }
        if (v < 0) {
            return 0.0;
        }
        //now vertex and node is known
        //searching for edge
        int a = bt.getBondIndex(v, ii);
        int b = bt.getBondIndex(ii, jj);
        return intAng[a][b];
    }

    /*
     * Walks along ring atoms until an atom of effective degree 3 is found;
     * returns that atom and the atom it was reached from, or null.
     */
    static final int[] findFixedPath(int atom, int prev, int[][] bondNeighborAtoms,
            MoleculeGraph molec, int[] atomFlags) {
        if (getEffectiveDegree(molec.getAtom(atom)) == 3) {
            return new int[]{atom, prev};
        }
        int[] neighbors = bondNeighborAtoms[atom];
        // The walk follows the last-listed flagged neighbour that is not prev, and the first
        // degree-3 atom ends it.
        for (int i = neighbors.length - 1; i >= 0; --i) {
            int n = neighbors[i];
            if (n != prev && (atomFlags[n] & 0x40000) != 0) {
                return findFixedPath(n, atom, bondNeighborAtoms, molec, atomFlags);
            }
        }
        return null;
    }

    /*
     * Derives the angles between the other bonds of center from their
     * angles to the bond center-prev.
     */
    static void propagateAngles(int prev, int center, BondTable bt,
            int[] neighbors, double[][] intAng) {
        int length = neighbors.length;
        int previ = bt.getBondIndex(prev, center);
        for (int i = 0; i < length; ++i) {
            if (neighbors[i] != prev) {
                int ii = bt.getBondIndex(neighbors[i], center);
                double ang = intAng[previ][ii];
                for (int j = i + 1; j < length; ++j) {
                    if (neighbors[j] != prev) {
                        int jj = bt.getBondIndex(neighbors[j], center);
                        // Angles are antisymmetric: intAng[a][b] == -intAng[b][a]. With bonds at
                        // 120 and 240 degrees from prev, intAng[jj][ii] becomes -120 and
                        // intAng[ii][jj] becomes 120.
                        double diff = ang - intAng[previ][jj];
                        intAng[jj][ii] = diff;
                        intAng[ii][jj] = -diff;
                    }
                }
            }
        }
    }

    static void fixRestAtoms(MoleculeGraph molec,int[] atomFlags,
                                   int[][] bondNeighborAtoms,BondTable bt,
                                   double[][] intAng,int[] frags,int debugLevel)
    {
        int frag;
        int atomCount=molec.getAtomCount();
        if (debugLevel > 2) {
            System.err.println("Fix Rest Atoms");
        }
        for (int i=atomCount-1;i>=0;--i)
        {
            // Atoms are handled from the highest index down. setIntAng raises z unless flag bit 9
            // is set, so atoms handled earlier are skipped.
            if ((atomFlags[i] & 0x20)!=0 && molec.getAtom(i).getZ()==0.0) {//not fixed
                frag = (frags[i] & 0xffff);
                int j=findAtomNotOfType(0x20,bondNeighborAtoms[i],atomFlags);
                if (j >= 0) {
                    setIntAng(i,j,-1,molec,intAng,bondNeighborAtoms,bt,frags,atomFlags,frag,true,debugLevel);
                    if (debugLevel > 4) {
                        System.err.println("Fix SMALLFRAG " + (i+1) + " from atom " + (j+1));
                    }
                }
            }
        }

        for (int i=atomCount-1;i>=0;--i)
        {
            MolAtom a=molec.getAtom(i);
            if ((atomFlags[i] & 0x10)!=0 && a.getZ()==0.0) { //not fixed
                int from=-1;
                int neigh[] = bondNeighborAtoms[i];
                // The descending loop with overwrite leaves the earliest neighbour that lacks flag
                // 4.
                for (int k = neigh.length - 1; k >= 0; --k)
                    if ((atomFlags[neigh[k]] & 4)==0) from = neigh[k];
                boolean flip=true;
                if (from>=0) {
                    // The other neighbour is taken from the first two entries of from's list.
                    // Whether i lies beyond π from it sets flip.
                    int other=(bondNeighborAtoms[from][0]==i)?bondNeighborAtoms[from][1]:bondNeighborAtoms[from][0];
                    double diff=normalizeAngle(intAng[bt.getBondIndex(from,i)][bt.getBondIndex(from,other)]);
                    flip=diff>Math.PI;
                }
                if (debugLevel > 4) {
                    System.err.println("Fix LONEATOM " + (i+1) + " from atom " + (from+1));
                }
                // With actFrag -1 no neighbour counts as in-fragment, since a masked id from frags
                // is never negative. Only this atom is set, and no recursion follows.
                setIntAng(i,from,-1,molec,intAng,bondNeighborAtoms,bt,frags,atomFlags,-1,flip,debugLevel);
            }
        }
    }

    boolean setCoordinates(MoleculeGraph molec, int[] atomFlags,
            int[][] bondNeighborAtoms, BondTable bt, double[][] intAng,
            int[] frags, boolean Isomers, int maxcol, int step, PartialOptimization optimization,
            long begin,long last,long time1,long time2,
            double SpringFactor,
            int[][] drawAtoms, int[][] drawBonds, int debugLevel) {
        //step 0: only fix the fragments
        if (step==0) {
            fixFragments(molec,intAng,atomFlags,frags,bondNeighborAtoms,bt,Isomers);
            return true;
        }
        int atomCount = molec.getAtomCount();
        // This holds two values per atom (x, y), unlike the three per atom in bestX[1].
        double[] coords=new double[2*atomCount];

        storeCoordinates(molec, coords);
        boolean restoreAll = true; //true until all coordinates have been restored once

        if (Isomers == false) {
            relaxRingAngles(molec,atomFlags,frags,intAng,bondNeighborAtoms,bt,debugLevel);
        } else {
            prepareFixedAtoms(molec,atomFlags,frags,bondNeighborAtoms);
        }
        int bondCount = molec.getBondCount();
        double[][] intAngTmp = new double[bondCount][bondCount];
        if (debugLevel > 3)
        {
            System.err.println("    Saving the molecule to save.sdf ");
            saveToStream(molec,frags,outputStream,"Initial system");

        }

        IntVector startIndexes = new IntVector();

        collectCandidates(startIndexes, step, molec, bondNeighborAtoms,
                atomFlags, frags, Isomers);

        if (debugLevel > 4) {
            System.err.println(" startIndexes: ");
            for (int i = 0; i < startIndexes.size(); i++) {
                System.err.println("     fixed: " + (startIndexes.get(i) + 1));
            }
        }

        int solution = 1;
        //params: start index, collision level, atom limit, step, reached level, possibility count
        int[] params = new int[7];
        double[][] bestX = new double[][] {new double[1], null};
        double[][] intAngBest = new double[bondCount][bondCount];
        // Per the debug print, the codes are 0 success, 1 collision, 3 failure, 4 step limit and 5
        // bt limit. Only 1 and 4 lead to post-processing.
        while (solution != 0) {
            copyMatrix(intAng, intAngTmp);
            if (debugLevel > 1) {
                System.err.println("GenerateCoordinatesBT ");
            }
            params[0] = 0;
            params[1] = 0;
            params[2] = maxcol;
            params[3] = step;
            params[4] = 0;
            params[5] = 1;
            params[6] = 0;

            BitSet atomSet = new BitSet(atomCount);
            solution = searchFixedCoords(startIndexes, 0, molec, atomFlags,
                    bondNeighborAtoms, bt, intAngTmp, frags, Isomers,
                    debugLevel, outputStream, params, atomSet, SpringFactor);
            if (debugLevel > 2) {
                System.err.println(solution==0?"success":solution==4?"step limit":solution==5?"bt limit":solution==1?"collision":solution==3?"failure":" valami mas");
            }

            if (solution == 3) {
                return false;
            }
            //step limit or collision: postprocess some atoms
            if (solution == 4 || solution == 1) {
                if (isTimeLimitReached(begin, last, time1, time2)) {
                    return false;
                }
                // The first post-process restores all saved coordinates. Later rounds restore only
                // atoms not flagged 0x800 and not at z 2, keeping what earlier rounds fixed.
                if (restoreAll) {
                    if (debugLevel>2) System.err.println("Restore all coordinates");
                    setCoordinates(molec,atomFlags,coords,true);
                    restoreAll = false;
                } else {
                    if (debugLevel>2) System.err.println("Restore unfixed ring coordinates");
                    setCoordinates(molec,atomFlags,coords,false);
                }
                if (debugLevel>1) {
                    System.err.println("POSTPROCESS until level " + params[4] +
                            " collision found at level " + params[1]);
                    if (debugLevel > 3) {
                        saveToStream(molec, frags, outputStream,"PostProcess start");
                    }
                }
                // This reset ensures the first layout scored by saveBestCoords is stored; after
                // that, lower scores win.
                bestX[0][0] = Double.MAX_VALUE;
                params[0] = 0; // next start index
                // Post-processing enumerates only up to the deepest level the previous run
                // reached.
                params[2] = params[4]; // postProcessAtomLim
                params[5] = 1;
                params[1] = 0; // no collision found
                params[4] = 0; // reset max colpos level
                copyMatrix(intAng, intAngTmp);
                enumerateFixedCoords(startIndexes, 0, molec, atomFlags,
                        bondNeighborAtoms, bt, intAngTmp, frags, params, bestX, intAngBest,
                        Isomers, debugLevel, outputStream);
                double[] coord = bestX[1];
                int fixedCount = 0;
                //set best coordinates
                for (int i = 0; i < atomCount; i++) {
                    int id = i * 3;
                    MolAtom a = molec.getAtom(i);
                    // bestX[1] holds three values per atom: x, y and a mark. Mark 2 restores a
                    // fixed atom. Mark 3 restores the position but leaves z 0, so the atom is
                    // placed again. coord is null if no layout was saved.
                    if (coord != null &&
                            (coord[id + 2] == 2.0 || coord[id + 2] == 3.0)) {
                        a.setX(coord[id + 0]);
                        a.setY(coord[id + 1]);
                        a.setZ((coord[id + 2] == 3.0) ? 0.0 : FIXED_Z);
                    }
                    if (coord!=null && coord[id + 2] == 2.0) {
                        ++fixedCount;
                    }
                }

                if (debugLevel > 3) {
                    System.err.println("mol saved: BestCoord");
                    saveToStream(molec, frags, outputStream,"BestCoord");
                }
                // The angles must match the chosen layout before refining.
                copyMatrix(intAngBest, intAng);
                if (!refineCoordinates(molec, atomFlags, frags, drawAtoms, drawBonds,
                        bondNeighborAtoms, bt, intAng, fixedCount, optimization,
                        debugLevel,outputStream))
                {
                    return false;
                }
                placeIsolatedAtoms(molec, bondNeighborAtoms, bt, intAng);
                params[2] = maxcol;
                copyMatrix(intAng, intAngTmp);
                storeCoordinates(molec, coords);
                if (debugLevel > 3) {
                    System.err.println("mol saved: after PostProcess ");
                    saveToStream(molec, frags, outputStream,"after PostProcess");
                }
            }
            // The angles of this round are carried into intAng, so the next round starts from
            // them.
            copyMatrix(intAngTmp, intAng);
            startIndexes.removeAllElements();
            collectCandidates(startIndexes, step, molec, bondNeighborAtoms,
                    atomFlags, frags, Isomers);
        }
        // The stream is written only at this debug level, so it is closed only then, if it was
        // opened.
        if (debugLevel > 3 && outputStream != null) {
            try
            {
             outputStream.close();
            }
            catch (IOException ex) {}
    }
        return true;
    }



    static void fixFragments(MoleculeGraph mol,
                                   double[][] intAng,int[] atomFlags,
                                   int[] frags,int[][] bondNeighborAtoms,
                                   BondTable bt,boolean isomers)
    {
        if (isomers==false) {
            relaxRingAngles(mol,atomFlags,frags,intAng,bondNeighborAtoms,bt,0);
        } else {
            prepareFixedAtoms(mol,atomFlags,frags,bondNeighborAtoms);
        }
        //fix remaining fragments
        IntVector startIndexes = new IntVector();
        int stateLimit=10000;
        int actsize;
        // The loop ends only when collectCandidates returns no atoms.
        do {
            collectCandidates(startIndexes,stateLimit, mol,
                                     bondNeighborAtoms, atomFlags, frags, isomers);
            actsize=startIndexes.size();
            for (int vj=0;vj<actsize; ++vj) {
                int v = startIndexes.get(vj);
                fixRingSubtree(v,
                        findLastFixedNeighbor(v, bondNeighborAtoms[v], mol), -1,
                                        bondNeighborAtoms, bt,
                                        intAng, frags, atomFlags, mol, null,
                                        false, 0);
            }
            startIndexes.removeAllElements();
        } while (actsize > 0);
    }

    /*restores saved coordinates of fixed atoms
     *
     *fixall: all of them, else only those without flag 0x800 and not at z 2.0
     */
    static void setCoordinates(MoleculeGraph molec,int[] atomFlags,
            double[] coords,boolean fixall)
    {
        int atomCount=molec.getAtomCount();
        for (int i=0;i<atomCount;++i)
        {
            int j=i*2;
            MolAtom a=molec.getAtom(i);
            int flag = atomFlags[i];
            if ((flag&1)!=0 && (fixall || (flag&0x800)==0 && a.getZ()!=2.0)) {
                a.setX(coords[j]);
                a.setY(coords[j+1]);
            }
        }
    }
    static void enumerateFixedCoords(IntVector startIndexes, int actPos,
                                     MoleculeGraph molec, int[] atomFlags,
                                     int[][] bondNeighborAtoms, BondTable bt,
                                     double[][] intAng, int[] frags,
                                     int[] params,
                                     double[][] bestX, double[][] intAngBest,
                              boolean rings,int debugLevel, FileOutputStream ff) {
        int atomCount = molec.getAtomCount();
        int actAtom = startIndexes.get(actPos); //actual atom
        int[] neighbors = bondNeighborAtoms[actAtom];
        int startFix = params[0]; //startFix
        int postprocessAtomLim = params[2];
        int fixCount=params[3];
        int prevPos = findLastFixedNeighbor(actAtom, neighbors, molec);
        // This is only reported; the enumeration continues with prevPos -1.
        if (prevPos < 0) {
            System.err.println(" no fixed atom found for " + (actAtom + 1));
        }
        int arrangements = getFreeValence(actAtom,atomFlags,frags,neighbors,
                                           molec,rings);
        // Each start atom is tried in getFreeValence + 1 arrangements, and every
        // combination is searched. Three start atoms with three arrangements each reach the last
        // level 27 times.
        arrangements += 1; //prev atom is placed first
        int siz = startIndexes.size();
        BitSet placedAtoms = null;
        double[] p0 = null;
        for (int l = 0; l < arrangements; ++l) {
            if (l > 0) {
                params[5] += 1;
            } //one possibility
            // Only the first arrangement records the placed atoms. Later ones reuse that set
            // when resetting z.
            if (placedAtoms == null) { //BFS at first
                placedAtoms = new BitSet(atomCount);
                setCoordinatesForLigands(actAtom, prevPos, placedAtoms, new BitSet(molec.getBondCount()), frags,
                                  bondNeighborAtoms, bt, intAng, atomFlags,
                                  molec, debugLevel);
            } else {
                setCoordinatesForLigands(actAtom, prevPos, null,null, frags,
                                  bondNeighborAtoms, bt, intAng, atomFlags,
                                  molec, debugLevel);
            }
            if (actPos == siz - 1) { //finish all coordinates
                if (startFix == postprocessAtomLim) { //postprocess finished
                    saveBestCoords(molec, intAng, bestX, intAngBest, bondNeighborAtoms,
                                  atomFlags, frags, debugLevel, ff,params[5]);
                } else { //go deeper, more atom to postprocess
                    IntVector chIndexes = new IntVector();//changed startIndexes
                    collectCandidates(chIndexes, fixCount, molec, bondNeighborAtoms,
                       atomFlags, frags, rings);
                    if (chIndexes.size() > 0) {
                        // startFix is raised for the deeper search and restored afterwards, so
                        // sibling arrangements see the same level.
                        ++params[0]; //startFix++
                        enumerateFixedCoords(chIndexes, 0, molec, atomFlags,
                                     bondNeighborAtoms, bt,
                                     intAng, frags, params,
                                     bestX, intAngBest, rings, debugLevel, ff);
                        --params[0]; //startFix--
                    }
                    else { //if there is no candidate save best coords
                        saveBestCoords(molec, intAng, bestX, intAngBest, bondNeighborAtoms,
                               atomFlags, frags, debugLevel, ff, params[5]);
                    }
                }
            } else {
                enumerateFixedCoords(startIndexes, actPos + 1, molec, atomFlags,
                                     bondNeighborAtoms, bt,
                                     intAng, frags, params,
                                     bestX, intAngBest, rings, debugLevel, ff);
            }
            // Setting z back to 1 releases the atoms placed by this arrangement, so the next one
            // can place them again.
            setZForSet(1.0, placedAtoms, molec);
            // No angle change is made after the last arrangement.
            if (l < arrangements - 1) {
                changeInternalAngle(actAtom,atomFlags,frags,intAng,
                        bondNeighborAtoms,bt,molec,debugLevel);
            }
        }
        return;
   }//end of enumerateFixedCoords recursive function

    static void saveBestCoords(MoleculeGraph molec, double[][] intAng,
                               double[][] bestX, double[][] intAngBest,
                               int[][] bondNeighborAtoms,
                               int[] atomFlags, int[] frags, int debugLevel,
                               FileOutputStream outputStream, int levels) {
        double score = sumInverseDistances(molec, atomFlags);
        int atomCount = molec.getAtomCount();
        BitSet eqCoordAtoms = new BitSet(atomCount);
        for (int i = 0; i < atomCount; ++i) {
               if (molec.getAtom(i).getZ()==2.0) {
                   int label = (frags[i]&0xffff);
                   // A fixed atom with flag 1 and a matching neighbour marks its whole fragment.
                   // The eqCoordAtoms check skips atoms that are already marked.
                   if (!eqCoordAtoms.get(i) && ( atomFlags[i] & 1 ) != 0) {
                       if (hasMatchingNeighbor(i, label, bondNeighborAtoms[i],
                                               atomFlags, frags, molec)) {
                           for (int j = 0; j < atomCount; ++j) {
                               if ((frags[j]&0xffff) == label) {
                                   eqCoordAtoms.set(j);
                               }
                           }
                       }
                   }
               }
            }
        if (score < bestX[0][0]){
            if (debugLevel>4){
                System.err.println("mol saved: possible_bestc_"+levels);
                saveToStream(molec,frags,outputStream,"possible_bestc_"+levels);
            }
            bestX[0][0] = score;
            double[] coord = bestX[1];
            // The array is reused when its size fits, so the previous best is overwritten in
            // place.
            if (coord==null || coord.length != 3*atomCount) {
                coord = new double[3*atomCount];
            }
            for (int i = 0; i < atomCount; ++i) {
                MolAtom a = molec.getAtom(i);
                int id = i * 3;
                coord[id + 0] = a.getX();
                coord[id + 1] = a.getY();
                // Fragment members marked above that are not fixed themselves get mark 3.
                coord[id + 2] = (a.getZ()!=2.0 && eqCoordAtoms.get(i)) ? 3.0 : a.getZ();
            }
            bestX[1] = coord;
            // The angles are saved together with the coordinates, so both describe the same
            // layout.
            copyMatrix(intAng, intAngBest);
        }
    }//end of saveBestCoords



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
		int stateLimit      = traverse[3];
		int branchStates    = traverse[5];
		int actualFixedIdx = startIndexes.get(startLocalIdx);
		int[] fixedNeighbors = neighbors[actualFixedIdx];
		int fromIdx = findLastFixedNeighbor(actualFixedIdx, fixedNeighbors, molecule);

		if (fromIdx < 0) {
			if (errorMessageLevel == 1) System.err.println(" No from Idx found at level " +
				actualLevel + " fixed " + (actualFixedIdx + 1));
			return ISSUE;
		}

		int freeValence = getFreeValence(actualFixedIdx, atomFlags, connectedAtoms, fixedNeighbors, molecule, markSet);
		int actualPossibilities = freeValence + 1;
		// This is the running product of choices along the branch: with 6 states so far and a free
		// valence of 2 the result is 18. An atom already in markedFilling adds no factor, which is
		// why it is marked only after the count.
		int possibleStates = scaleCount(freeValence, actualFixedIdx, markedFilling, branchStates);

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
		// Stored in traverse so the next level reads it as branchStates and the caller reads it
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

		int result = 0;
		boolean newInserted = false;
		while (true) {
			if (debugLevel > 2) System.err.println("    Coordinate set, around atom  " + (actualFixedIdx + 1) + " level " + actualLevel + " poss " +
				actualPossibilities);
			while (true) {
				// A false result from hasCloseAtoms, or having no alternative left, leaves this
				// loop. A true result with alternatives left goes on to the next arrangement
				// below. newInserted is assigned only while result is RETREAT; otherwise it keeps
				// its last value.
				if (result == RETREAT && ! (newInserted = hasCloseAtoms(arrangedAtoms, arrangedBonds, connectedAtoms, molecule, scale))
					|| actualPossibilities <= 1) {
					// Inside this branch result is always RETREAT, because actualPossibilities > 1
					// can only get here through the first half of the outer test.
					if (! newInserted && result == RETREAT || actualPossibilities > 1) {
						// go on with the next start index or with a new set of candidates one level deeper
						if (startLocalIdx + 1 < startIndexes.size())  {
							result = searchFixedCoords(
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
							collectCandidates(startInd, stateLimit, molecule, neighbors, atomFlags, connectedAtoms, markSet);

							// With no candidates result stays RETREAT and is returned as is, the
							// same code an empty start list gives.
							if (startInd.size() > 0) {
								// The shared level counter is restored after the call, so later
								// start indexes at this level see the same level.
								traverse[0]++;
								result = searchFixedCoords(startInd, 0, molecule, atomFlags, neighbors, bondTable, bondCoords,
									connectedAtoms, markSet, debugLevel, outputStream, traverse, markedFilling, scale);
								traverse[0]--;
							}
						}
						// traverse[5] here is the state count left by the deeper calls.
						// HARD_START, or FORWARD with more states than traverse[3], unwinds this
						// level too. A FORWARD with few states breaks out, so this level tries its
						// next arrangement, or returns FORWARD once none are left.
						if (result != HARD_START && (result != FORWARD || traverse[5] <= traverse[3])) {
							if (result == HARD_FAILURE) return HARD_FAILURE;
							if (result == ISSUE) return ISSUE;
							if (result == RETREAT) return RETREAT;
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
				result = RETREAT;
			}
		}
	}

	static void releaseFixes(int startPoint, int upper, IntVector frame, int[] connectedAtoms, int[] atomFlags,
	  MoleculeGraph molecule, int debugLevel, FileOutputStream output) {
		// frame holds pairs: the fixed atom, then an atom whose label names the group to release.
		// upper is exclusive.
		for (int i = startPoint; i < upper; i = i + 2) {
			int fixedIdx = frame.get(i);
			int label = connectedAtoms[frame.get(i+1)] & 0xffff;
			resetLabelZ(label, molecule, connectedAtoms, atomFlags);  // unfix the atoms carrying this label
			// The label reset may have set the centre atom to z 1.0 as well. Unless it is flagged
			// 0x200 it is fixed again here, so this must come after the reset.
			if ((atomFlags[fixedIdx] & 0x200) == 0)
				molecule.getAtom(fixedIdx).setZ(FIXED_Z);
			if (debugLevel > 4  && output != null){
				System.err.println(" removed fix around atom " +(fixedIdx + 1) + " id " + label);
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

	static void relaxRingAngles(final MoleculeGraph molecule, int[] atomFlags,
	                           int[] connectedAtoms, double[][] bondCoords, int[][] neighbors,
	                           BondTable bondTable, int debugLevel) {
		int ringLabel = 0;
		int ringLabelSize = 0;
		int flaggedLabel = 0;
		int flaggedLabelSize = 0;
		int otherLabel = 0;
		int otherLabelSize = 0;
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
				if (ringLabelSize < marksCurrent) {
					ringLabelSize = marksCurrent;
					ringLabel = label;
				}
			}
			else if ((atomFlags[i] & 1) != 0){
				if (flaggedLabelSize < marksCurrent) {
					flaggedLabelSize = marksCurrent;
					flaggedLabel = label;
				}
			}
			else if (otherLabelSize < marksCurrent) {
				otherLabelSize = marksCurrent;
				otherLabel = label;
			}
		}
		// A ring label with more than one atom wins, then a label of flag-1 atoms, then any other
		// label. Fewer than two atoms give no start label.
		int bestLabel = ringLabelSize > 1? ringLabel:
			flaggedLabelSize > 1? flaggedLabel: otherLabel;
		int bestLabelSize = ringLabelSize > 1? ringLabelSize:
			flaggedLabelSize > 1? flaggedLabelSize: otherLabelSize;
		int startLabel = bestLabelSize < 2? -1: bestLabel;
		if (debugLevel > 3) {
			System.err.println("fixStartSystem id " + startLabel + " atomcount " +
				bestLabelSize); }
		// Without a ring or flag-1 group of two or more atoms, the first matching atom goes to the
		// origin and one neighbour goes on the x axis at the desired bond length. With no label,
		// the highest-index atom and its last neighbour are used.
		if (ringLabelSize <= 1 && flaggedLabelSize <=1) {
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
						int neighbour = neighbCur[k];
						if (startLabel == -1 ||
						    (connectedAtoms[neighbour] & 0xffff) == startLabel) {
							secondAtom = neighbour;
							molecule.getAtom(neighbour).setXYZ(
								molecule.getDesiredLength(
									molecule.getBond(bondTable.getBondIndex(i, neighbour))) ,0,
								FIXED_Z);
							if (debugLevel > 7) {System.err.println(" start fixed  " + (neighbour + 1));}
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
				final MolAtom atom = molecule.getAtom(i);
				atom.setZ(FIXED_Z);
				if (debugLevel > 7) {System.err.println(" start fixed  " +
					(i + 1) + " x " + atom.getX() + " " + atom.getY());
				}
			}
		}
	}



	/** Fixes the flagged atoms and, if fewer than two atoms are marked,
	 *  places a marked atom and its first neighbour.
	 */
	static void prepareFixedAtoms(final MoleculeGraph molecule, final int[] atomFlags,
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

			MolAtom fixedAtom = molecule.getAtom(fixedIdx);
			MolBond firstBond = fixedAtom.getBond(0);
			MolAtom secondAtom = molecule.getAtom(neighbors[fixedIdx][0]);

			double bondLength = molecule.getDesiredLength(firstBond);
			secondAtom.setXYZ(fixedAtom.getX() + bondLength, fixedAtom.getY(), FIXED_Z);
		}
	}

	/**
	 * Resolves collisions step by step; after too many steps the fixed coordinates are restored
	 * and an optimization is run instead.
	 * @return false if the optimization did not give distinct coordinates
	 */
	static boolean refineCoordinates(final MoleculeGraph molecule,final int[] atomFlags,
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
				final MolAtom atom = molecule.getAtom(i);

				if (atom.getZ() == FIXED_Z) {
					savedPos[fixCount++] = atom.getX();
					savedPos[fixCount++] = atom.getY();
				}
			}
		}
		int cycleLimit = 20;
		final double closeDistanceSq = CLOSE_DIST_SQUARED;
		while ((collision = fixCollisionPath(molecule, atomFlags,
					neighbors, ringNeighbors, connectedAtoms, closeDistanceSq)) != null &&
		    ++count < cycleLimit) {
			if (debugLevel > 2) System.err.println("     Collision at :" +
				(collision[0]+1) + " " + (collision[collision.length-1]+1));
			if (debugLevel > 4) {
				System.err.print("     Shortest path atom indexes :");
				for(i = collision.length-1; i>=0; i--) {
					System.err.print(" " + (collision[i] + 1));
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
				final MolAtom atom = molecule.getAtom(i);
				if (atom.getZ() == FIXED_Z) {
					atom.setX(savedPos[fixCount++]);
					atom.setY(savedPos[fixCount++]);
				}
			}
			optimizeCoordinates(molecule, atomFlags, cleanOptimization, 11, 1, debugLevel);
			if (! hasDistinctCoordinates(molecule,true)) {
				if (debugLevel > 2) System.err.println("     Optimization was not successfull");
				return false;
			}
		}
		for (i = 0; i < molAtomCount; i++) {
			final MolAtom atom = molecule.getAtom(i);
			if (atom.getZ() == FIXED_Z) {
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
	  final int[] path,
	  final int[] connectedAtoms,
	  final int debugLevel){

		// Starts at 0, not -1, so the two end cases below always lead to the angle change.
		int bendIndex = 0;
		int pathLength = path.length;
		if (pathLength < 3) return false;
		int prevAtom = -1;
		int bendAtom = -1;
		int nextAtom = -1;
		// An end atom with flag 4 and without 0x200 is bent at its neighbour in the path.
		if ( (atomFlags[path[0]] & 0x200) == 0 &&
		    (atomFlags[path[0]] & 4)!=0 ) {
			prevAtom = path[2];
			bendAtom = path[1];
			nextAtom = path[0];
		}
		else if ( (atomFlags[path[pathLength-1]] & 0x200) == 0 &&
		          (atomFlags[path[pathLength-1]] & 4)!=0) {
			prevAtom = path[pathLength-3];
			bendAtom = path[pathLength-2];
			nextAtom = path[pathLength-1];
		}
		else {
			bendIndex = findInternalBend(path, atomFlags);
			if (bendIndex != -1) {
				bendAtom = path[bendIndex];
				// bend towards the side that has no fixed atom
				if (! hasFlaggedNeighbourAlong(path, bendIndex, 1, atomFlags)) {
					prevAtom = path[bendIndex-1];
					nextAtom = path[bendIndex+1];
				}
				else if (! hasFlaggedNeighbourAlong(path, bendIndex, -1, atomFlags)) {
					nextAtom = path[bendIndex-1];
					prevAtom = path[bendIndex+1];
				}
				else bendIndex = -1;
			}
		}
		if (bendIndex != -1) {
			if (debugLevel > 4) System.err.println("\tInternal angle change: " +
				(prevAtom+1) + "-" + (bendAtom+1) + "-" + (nextAtom+1));
			// 0.3141592653589793 is π/10, that is 18 degrees.
			adjustInternalAngle(prevAtom, bendAtom, nextAtom,
				molecule.getAtom(bendAtom),
				0.3141592653589793,
				ringBonds, bondTable, bondCoords, molecule);
			return true;
		}
		return false;
	}

	/** Searches the path outward from its middle for a position where the angle can be changed.
	 @return the position in the path, or -1
	*/
	static int findInternalBend(  final int[] path, final int[] atomFlags) {
		int middle = path.length / 2;
		int offset = 0;
		int pos = middle;
		boolean goBelow = true;
		// Positions are tried from the middle, then below and above it in turn; for length 7 the
		// order is 3, 2, 4, 1, 5. The ends are never tried, and the search stops as soon as one
		// side reaches them.
		while (pos > 0 && pos < path.length - 1) {
			int flags = atomFlags[path[pos]];
			// True only if the atom and both of its path neighbours carry flag 2.
			boolean localCycle = (atomFlags[path[pos+1]] & flags
			                      & atomFlags[path[pos-1]] & 2) != 0;
			if ((flags & 0x20) != 0 || (flags & 0x10) != 0 || (flags & 6) == 6 || (flags & 0x80) != 0
			    || (flags & 8) != 0 && (flags & 0x400) == 0 || ! localCycle) {
				return pos;
			}
			// alternate below and above the middle
			if (goBelow) {
				offset++;
				pos = middle - offset;
			}
			else pos = middle + offset;
			goBelow = ! goBelow;
		}
		return -1;
	}

	/**
	 @return true if a fixed atom is found in path from idx on in the direction step
	 */
	static boolean hasFlaggedNeighbourAlong(  final int[] path, final int idx, final int step, final int[] atomFlags) {
		int length = path.length;
		int flags = 0;

		// step must be 1 or -1. The atom at idx itself is not tested.
		for (int i = idx+step; i >= 0 && i < length; i += step) {
			flags = atomFlags[path[i]];
			if ( (flags & 0x200) != 0)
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
		int fixedAtom = -1;
		int free = -1;
		int siblingAtom = -1;
		final int neighCount = neigh.length;
		// free is the first unfixed same-label neighbour met in this backward scan and siblingAtom
		// the second. The scan stops once a fixed one and the sibling are both known.
		for (i = neighCount-1; i >= 0 && (fixedAtom < 0 || siblingAtom < 0); i--) {
			int neighbour = neigh[i];
			if (molecule.getAtom(neighbour).getZ() == FIXED_Z) {
				fixedAtom = neighbour;
			}
			else if ((connectedAtoms[neighbour] & 0xffff) == ligLabel) {
				if (free == -1) free = neighbour;
				else siblingAtom = neighbour;
			}
		}
		if (fixedAtom != -1 && free != -1 && siblingAtom != -1) {
			int vecFix = bondTable.getBondIndex(edgeAtom, fixedAtom);
			int vecFix2 = bondTable.getBondIndex(edgeAtom, free);
			int vecFixSib = bondTable.getBondIndex(edgeAtom, siblingAtom);
			// bondCoords is indexed by two bond indexes, and adjustInternalAngle keeps [b][a] as
			// the negative of [a][b].
			double rot = bondCoords[vecFix][vecFix2];
			CTransform3D ct3d = new CTransform3D();
			MolAtom placedAtom  = molecule.getAtom(fixedAtom);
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


		}else if (errorMessageLevel == 1) System.err.println("Error in ringtransformation");
	}

	/**
	 * Changes the angle at edgeIdx between edgeIdxPre and edgeIdxNext by deltaAngle, spreads the
	 * other angles around edgeIdx and rotates the fixed atoms on the edgeIdxNext side.
	 */
	static void adjustInternalAngle(final int edgeIdxPre,
	                                final int edgeIdx,
	                                final int edgeIdxNext,
	                                final MolAtom edgeAtom,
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
		final int preIndex = indexOfValue(neigh, edgeIdxPre);
		int free = 1;
		int neighbour;
		double rot = 0;
		// Neighbours are visited in ring order after edgeIdxPre. An angle below π grows and one at
		// or above π shrinks. edgeIdxNext gets the whole delta and the others share it: with three
		// neighbours and π/10, each of the others gets π/20.
		for (;free < neighCount ; free++) {
			neighbour = neigh[(preIndex+free  )%neighCount];
			final int neighIndexer = bondTable.getBondIndex(edgeIdx, neighbour);
			if (neighbour == edgeIdxNext) {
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
		ct3d.setRotationCenter(edgeAtom.getLocation());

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
			int neighbour = ringBonds[edgeIdx][i];
			if ( ! members.get(neighbour))
				markConnectedAtoms(neighbour, ringBonds, members);
		}
	}


	/** Sets z to 1 for the atoms that carry the given label and are not flagged as fixed.
	 */
	private static void resetLabelZ(int label, final MoleculeGraph molecule,
	                                final int[] connectedAtoms, final int[] atomFlags) {
		final int molAtomCount = molecule.getAtomCount();
		for (int i = 0; i < molAtomCount ; i++) {
			// z 1.0 is FIXED_Z - 1, the same unplaced mark that searchFixedCoords uses.
			if ((connectedAtoms[i] & 0xffff) == label && (atomFlags[i] & 0x200) == 0)
				molecule.getAtom(i).setZ(1.0);
		}
	}

    /*
     * Atoms whose z equals this value count as already placed. The placement methods skip such
     * atoms and set this value on the atoms they fix. arrangeMultiCenters sets fragment z back to
     * 0 at the end.
     */
    static final int FLAG_SET = 1;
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
                                       int parentedge, int ringBondIndex, double angle,
                                       int fragid, int[] ringNodes, boolean collaps,
                                       int[][] neighbours, BondTable graphbonds,
                                       double[][] angles, int[] nodeFlags,
                                       MoleculeGraph graph, BitSet onBonds) {
        CTransform3D tm = new CTransform3D();
        double dlen = graph.getDesiredLength(graph.getBond(ringBondIndex));
        MolAtom parentAtom = graph.getAtom(parent);
        MolAtom patom = graph.getAtom(ringatom);
        MolAtom atom2 = graph.getAtom(start);
        double dx = parentAtom.getX() - patom.getX();
        double dy = parentAtom.getY() - patom.getY();
        double cs = Math.cos(angle);
        double sn = Math.sin(angle);
        // Rotates the ringatom-to-parent vector counterclockwise by angle, then scales it to the
        // desired bond length. For example, with ringatom at (0,0), parent at (1,0), angle = pi/2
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
    static int[] prepareMolecule(MoleculeGraph graph, int[][] neighbours,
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
                    parflag = graph.getStereo2(bond, a1, a2);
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
    static void restoreMolecule(int[] graphbonds, MoleculeGraph graph) {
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


/*
 * Coordinate generation and arrangement for 2D-MolecularGraphs.
 *
 */

	/*
	 * A z coordinate equal to this value marks an atom of the reduced graph as already placed. The
	 * marker is set after arranging and checked before arranging, and every translation here
	 * leaves z unchanged so the marker survives.
	 */

	/*
	 * Runtime modificable Temporary Debug Level.
	 */

	static final int NONE = 0;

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
	static boolean isMulticenterFragment(MoleculeGraph mol) {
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
	static int nextFragmentAtom(int matomidx, MoleculeGraph parent, MoleculeGraph[] graphList) {
		// Stays -1 when the multicenter atom has no bonds or all its ligands are already placed.
		int retFragment = -1;

		MolAtom matom = parent.getAtom(matomidx);
		int maxLigcnt = 0;

		for (int i = 0, cnt = matom.getBondCount(); i < cnt; ++i) {
			MolAtom ligand = matom.getLigand(i);
			// Atom indices of the parent double as indices into graphList.
			int ligandIdx = parent.indexOf(ligand);
			if (ligand.getZ() != FIXED_Z && ligand.getBondCount() > maxLigcnt) {
				maxLigcnt = ligand.getBondCount();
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
	static void arrangeFragment(MoleculeGraph[] graphList, MoleculeGraph mol, int multicenterPos_mol, Molecule mainMol, int[] graphOfAtom) {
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
		int otherAtomCount = otherMol_mp.getAtomCount();

		// Collect the multicenter atoms of the other graph whose sgroup
		// starts in the graph to move
		IntVector inPlatomIdx = new IntVector();
		IntVector multicSgroupIdx = new IntVector();
		int multicSgroup = -1;

		for (int i = 0; i < otherAtomCount; ++i) {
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
			if (errorMessageLevel == 1) {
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
	 *            the multicenter atom indexes in matomGraph
	 * @param trans
	 *            the transformation to use
	 * @param matomGraph
	 *            the graph holding the multicenter atoms
	 * @param mainMol
	 *            the molecule holding the sgroups
	 * @return the index of rotation step
	 */
	static int findBestRotationStep(MoleculeGraph mol, DPoint3 primMatomCenterDPoint3, int STEPS, IntVector multicSgroupIdx,
			IntVector inPlatomIdx, CTransform3D trans, MoleculeGraph matomGraph, Molecule mainMol) {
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
			double curResidues = sumSquaredDistances(multicSgroupIdx, mainMol, inPlatomIdx, matomGraph);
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
	static void arrangeSetFragment(MoleculeGraph[] graphlist, MoleculeGraph mol, int main, Molecule mainMol, int[] graphOfAtom) {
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
		int[] groupId = new int[sgroupCnt];
		int[] cardinality = new int[sgroupCnt + 1];
		int[] afMatoms = new int[sgroupCnt];
		int[] connectedPaths = new int[sgroupCnt];
		int groupCount = 0;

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
					groupId[i] = groupId[j];
					++cardinality[j];
					break;
				}
			}
			// Group ids start at 1, so 0 in groupId means the sgroup has not joined an earlier one.
			if (groupId[i] == 0) {
				groupId[i] = ++groupCount;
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
					if (groupId[i] == groupId[j]) {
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
			boolean occursLater = false;
			for (int j = i + 1; j < sgroupCnt; ++j) {
				if (connectedPaths[j] == primIndex) {
					occursLater = true;
					break;
				}
			}
			if (occursLater) {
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
				tr.setTranslation(loc.x - shared.getX(), loc.y - shared.getY(), 0);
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
		double[] innerCenter = new double[2];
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
				innerCenter[0] += cent.getX();
				innerCenter[1] += cent.getY();
			}
		}
		innerCenter[0] /= centcnt;
		innerCenter[1] /= centcnt;
		if (distanceSquared(center, innerCenter) < 0.077) {
			return 0;
		}
		return new DPoint3(center[0], center[1], 0).angle2D(innerCenter[0], innerCenter[1]);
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
	 * @param matomGraph
	 *            the graph holding the multicenter atoms.
	 * @return distance
	 */

	static double sumSquaredDistances(IntVector multicSgroupIdx, Molecule mainMol, IntVector inPlatomIdx, MoleculeGraph matomGraph) {
		double resid = 0;

		for (int mg = 0; mg < multicSgroupIdx.size(); ++mg) {
			// For each pair, this sums the squared distances from the reference atom to every
			// sgroup atom. With the atom at (0,0) and group atoms at (1,0) and (0,2), the sum is 1
			// + 4 = 5.
			MolAtom refAtom = matomGraph.getAtom(inPlatomIdx.get(mg));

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
	static double[] coordinatesOf(BitSet set, MoleculeGraph mol) {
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
	static double[] ringCentroid(double[] xy) {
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
	static double[] ringCentroidOfSet(double[] xy, int[] oatoms, BitSet markedAtoms) {
		double[] retval = { 0, 0 };
		for (int i = oatoms.length - 1; i >= 0; --i) {
			if (!markedAtoms.get(oatoms[i])) {
				continue;
			}
			retval[0] += xy[i * 2];
			retval[1] += xy[i * 2 + 1];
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
	static boolean setParities(MoleculeGraph graph, boolean inputIs3D) {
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
	static boolean areBonded(MolAtom src, MolAtom dest) {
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
	static int[] fixCollisionPath(MoleculeGraph mg, int[] newPath, int[][] pathLenMatrix, int[][] indexTable, int[] atomPairs, double inithreshold) {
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
		for (int pos = start; pos < end; ++pos) {
			if (retval) {
				break;
			}
			// The scan stops at the first pair whose leading entry differs from to.
			if (to != inList.get(pos)) {
				break;
			}
			// Entries come in pairs. The pre-increment moves to the partner entry, so the loop
			// advances two places per pair. The low 16 bits of the atomPairs entry are used as the
			// atom index.
			int atom = atomPairs[inList.get(++pos)];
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

/*
 * Class Clean2D is responsible for the 2D cleaning algorithm.
 */

    // Flags--------------------------------------------------------------------

    //--------------------Ring size constants-------------------------------------------------------------------------

    { // init block

        // Starts at the largest int so the first real score is always lower.
        bestScore = Integer.MAX_VALUE;
    }

    /*
     * When true, fixedIndexes must be non-null, since cleanGraph reads its length.
     */

    { // init block

        atomMarkEnabled = false;
    }

    { // init block

        fixedIndexes = null;
    }

    { // init block

        addHydrogens = false;
    }

    { // init block

        keepParities = false;
    }
    //-----------------------------------------------------------------------------------

    /**
     * Finds a pair of fixed bonds without common atoms which cross each other or lie closer
     * than the tolerance; the two bond indices are stored in result.
     */
    static boolean findCrossingBondPair(int label, MoleculeGraph g, int[] atClasses, double fuseTol, int[] result) {


        int count = g.getBondCount();
        MolBond b, c;
        MolAtom atom1;
        int ind1, ind1d, ind2, ind2d, mapclass, mapclassd;

        int atom1classSecond, atom2classSecond, atom1classSecondD, atom2classSecondD;

        boolean allatomsthird;
        for (int i = 0; i < count; i++) {
            b = g.getBond(i);
            atom1 = b.getAtom1();
            ind1 = g.indexOf(atom1);
            MolAtom atom2 = b.getAtom2();
            ind2 = g.indexOf(atom2);
            atom1classSecond = atClasses[ind1] & 0xFFFF;
            atom2classSecond = atClasses[ind2] & 0xFFFF;

            // mapclass is -1 unless both ends share a class. A pair of bonds lying wholly in the
            // same class is never reported.
            mapclass = atom1classSecond == atom2classSecond ? atom1classSecond : -1;
            // A label of -1 tests every bond. Otherwise at least one end of the first bond must
            // carry the label.
            if (label == -1 || atom1classSecond == label || atom2classSecond == label) {
                if ((atom1.getZ() == FIXED_Z) && (atom2.getZ() == FIXED_Z)) {

                    // 0 is starting bond
                    for (int j = 0; j < count; j++) {
                        c = g.getBond(j);
                        MolAtom atom1d = c.getAtom1();
                        ind1d = g.indexOf(atom1d);
                        MolAtom atom2d = c.getAtom2();
                        ind2d = g.indexOf(atom2d);

                        atom1classSecondD = atClasses[ind1d] & 0xFFFF;
                        atom2classSecondD = atClasses[ind2d] & 0xFFFF;

                        mapclassd = atom1classSecondD == atom2classSecondD ? atom1classSecondD : -1;
                        // Bonds sharing an atom always touch, so they are skipped.
                        if ((ind1 != ind1d) && (ind1 != ind2d) && (ind2 != ind1d) && (ind2 != ind2d)) {

                            if ((atom1d.getZ() == FIXED_Z) && (atom2d.getZ() == FIXED_Z) &&
                                    !(mapclass != -1 && mapclass == mapclassd)) {
                                allatomsthird = atLeastThreeEqual(atom1classSecond, atom2classSecond, atom1classSecondD, atom2classSecondD);
                                // A crossing is always reported. The closeness test is skipped
                                // when atLeastThreeEqual holds for the four end classes. The first
                                // pair found wins and is stored as {i, j}.
                                if (Clean2D.crossing(b, c) || (!allatomsthird && Clean2D.bondDistance(b, c) < fuseTol)) {
                                    if (result != null) {
                                        result[0] = i;
                                        result[1] = j;
                                    }
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    static boolean findCrossingBondPairFromBond
            (
                    int bnum, MoleculeGraph g, int[] atClasses, double crossingTol, int[] result
            ) {
        boolean allatomsthird;

        int count = g.getBondCount();
        MolBond bi = g.getBond(bnum);

        MolAtom atomI1 = bi.getAtom1();
        MolAtom atomI2 = bi.getAtom2();
        int index1 = g.indexOf(atomI1);
        int index2 = g.indexOf(atomI2);
        int atom1class = atClasses[index1] & 0xFFFF;
        int atom2class = atClasses[index2] & 0xFFFF;

        MolBond bj;
        MolAtom atomJ1, atomJ2;
        int atomJ1class, atomJ2class, jindex1, jindex2;
        int mapclass = atom1class == atom2class ? atom1class : -1;   // atommap class integer of both endpoints of the bond
        int mapclassJ;
        for (int j = 0; j < count; j++) {
            bj = g.getBond(j);
            atomJ1 = bj.getAtom1();
            jindex1 = g.indexOf(atomJ1);
            atomJ2 = bj.getAtom2();
            jindex2 = g.indexOf(atomJ2);
            atomJ1class = atClasses[jindex1] & 0xFFFF;
            atomJ2class = atClasses[jindex2] & 0xFFFF;
            mapclassJ = atomJ1class == atomJ2class ? atomJ1class : -1;       // atommap class integer of both endpoints of the jth bond

            if ((index1 != jindex1) && (index1 != jindex2) && (index2 != jindex1) && (index2 != jindex2)) {
                // Only bond j must be fixed. Bond bnum is tested whatever its z values.
                if ((atomJ1.getZ() == FIXED_Z) && (atomJ2.getZ() == FIXED_Z) &&
                        !(mapclass != -1 && mapclass == mapclassJ)) {

                    allatomsthird = atLeastThreeEqual(atom1class, atom2class, atomJ1class, atomJ2class);

                    if (crossing(bi, bj) || (!allatomsthird && Clean2D.bondDistance(bi, bj) < crossingTol)) {

                        if (result != null) {
                            result[0] = bnum;
                            result[1] = j;
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // is this bond crossing any bond in the molecule?
    static boolean crossesAnyBond(MolBond b1, MoleculeGraph g) {
        int bondCount = g.getBondCount();
        MolBond b2;
        for (int i = 0; i < bondCount; i++) {
            b2 = g.getBond(i);
            // b1 shares atoms with itself, so it is never tested against itself.
            if (!hasCommonAtom(b2, b1) && crossing(b2, b1)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasCommonAtom(MolBond bond1, MolBond bond2) {
        MolAtom atomIa = bond1.getAtom1();
        MolAtom atomIb = bond1.getAtom2();
        MolAtom atomJa = bond2.getAtom1();
        MolAtom atomJb = bond2.getAtom2();
        // True when the bonds share at least one endpoint.
        return !(!(atomIa == atomJa || atomIa == atomJb) &&
                !(atomIb == atomJa || atomIb == atomJb));
    }

    /**
     * Test if two fixed atoms are coinciding
     *
     * @param label    atom class to test, -1 for all
     * @param g        molecule graph
     * @param atClasse atom classes returned by makeAtomClasses() method
     * @param fuseTol  squared distance tolerance
     * @param args     if atoms are coinciding this array returns the two atom indices
     * @return true if coinciding atoms are found
     */
    public static boolean coincidingAtoms
    (
            int label,
            MoleculeGraph g,
            int[] atClasse,
            double fuseTol,
            int[] args
    ) {
        MolAtom a, b;

        int count = g.getAtomCount();
        int cA = -1;
        for (int i = 0; i < count; i++) {
            a = g.getAtom(i);
            if (atClasse != null) {
                cA = atClasse[i] & 0xFFFF;
            }
            // With classes given, only pairs of fixed atoms from different classes are reported,
            // which also excludes i equal to j. A label of -1 starts from every fixed atom.
            if ((atClasse != null && cA == label) || label == -1) {
                if (a.getZ() == FIXED_Z) {
                    for (int j = 0; j < count; j++) {
                        b = g.getAtom(j);
                        if (j != i && b.getZ() == FIXED_Z) { // fixed

                            if (atClasse == null || ((atClasse[j] & 0xFFFF) != cA)) {

                                if (dist2(a, b) < fuseTol) {
                                    if (args != null) {
                                        args[0] = i;
                                        args[1] = j;
                                    }

                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * tests if two different atoms of the given atom class lie closer than the tolerance,
     * not returning atom indices
     */

    static boolean hasCoincidingAtomInClass(int label, MoleculeGraph g, int[] atClasse, double fuseTol) {
        int count = g.getAtomCount();
        MolAtom a, b;
        int ca;
        int cb = -1;
        for (int j = 0; j < count; j++) {
            a = g.getAtom(j);
            ca = atClasse[j] & 0xFFFF;
            // Atoms need not be fixed, and any two distinct atoms of that
            // class within the tolerance count.
            if (ca == label) {
                for (int k = 0; k < count; k++) {
                    b = g.getAtom(k);
                    if ((j != k) && ((atClasse[k] & 0xFFFF) == ca)) {
                        if (dist2(a, b) < fuseTol) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    // is this atom coinciding with a fixed atom of another class?
    static boolean findCoincidingAtomForAtom(int indIn, MoleculeGraph g, int[] atClasse, double fixTol, int[] args) {
        int count = g.getAtomCount();
        MolAtom atomch = g.getAtom(indIn);
        MolAtom b;
        int ch = (atClasse[indIn] & 0xFFFF);
        for (int j = 0; j < count; j++) {
            b = g.getAtom(j);
            // Atom indIn itself need not be fixed. It is tested against fixed atoms of other
            // classes.
            if ((j != indIn) && (b.getZ() == FIXED_Z)) { // fixed
                if ((atClasse == null || ((atClasse[j] & 0xFFFF) != ch)) && (dist2(atomch, b) < fixTol)) {
                    if (args != null) {
                        args[0] = indIn;
                        args[1] = j;
                    }
                    return true;
                }

            }
        }
        return false;
    }


    static double sumInverseDistances(MoleculeGraph g, int[] flags) {

        double sum = 0;
        double xi, yi, dx, dy;
        int lengthA = g.getAtomCount();
        for (int i = 0; i < lengthA; i++) {
            MolAtom a = g.getAtom(i);
            int iflags = flags[i];

            if (a.getZ() == FIXED_Z) {

                xi = a.getX();
                yi = a.getY();

                // Only fixed atoms count, and each unordered pair is added once because j starts
                // above i.
                for (int j = i + 1; j < lengthA; j++) {
                    MolAtom b = g.getAtom(j);
                    int jflags = flags[j];

                    if (b.getZ() == FIXED_Z) {

                        dx = xi - b.getX();
                        dy = yi - b.getY();
                        double distSq = dx * dx + dy * dy;
                        // Pairs closer than the threshold are clamped so a single near-coincident
                        // pair cannot dominate the sum. Unflagged, the clamped term is about
                        // 15.18. With both atoms flagged 0x4 the value grows by 2.25 and the term
                        // drops to about 6.75.
                        if (distSq < VERY_CLOSE_DIST_SQUARED) {
                            // very close pairs are clamped; atoms flagged with 0x4 enlarge the clamp value
                            distSq = VERY_CLOSE_DIST_SQUARED;
                            int ibit = iflags & 0x4;
                            int jbit = jflags & 0x4;
                            if (ibit == 4) {
                                distSq *= 1.5;
                            }
                            if (jbit == 4) {
                                distSq *= 1.5;
                            }
                        }

                        sum += (1. / distSq);
                    }
                }
            }
        }
        return sum;

    }

    static boolean allBondsNearLength(double fuseTol, MoleculeGraph g) {
        double tolSq = fuseTol * fuseTol;

        double deviation;

        for (int i = g.getBondCount() - 1; i >= 0; i--) {
            MolBond bi = g.getBond(i);
            // This compares a squared bond length with 2.3716 against fuseTol squared. For
            // example, fuseTol 0.5 accepts squared lengths from 2.1216 to 2.6216. An empty bond
            // list returns true.
            deviation = Math.abs(Clean2D.dist2(bi.getAtom1(), bi.getAtom2()) - CCLENGTH2);

            if (deviation > tolSq) {
                return false;
            }
        }
        return true;
    }

    static void changeInternalAngleWithSet(int i, int[] flags, int[] atClasses, double[][] angles, int[][] neighs,
                                           BondTable bt, BitSet fset, MoleculeGraph g, int level) {
        // setZForSet is given 1.0 for fset before the angle change.
        setZForSet(1.0, fset, g);
        changeInternalAngle(i, flags, atClasses, angles, neighs, bt, g, level);
    }

    /**
     * Tries to flip stuff
     */

    static void changeInternalAngle(int idx, int[] flags, int[] atClasses, double[][] angles, int[][] neighs, BondTable bt, MoleculeGraph g, int level) {
        int[] neigbours = neighs[idx];

        int flagsidx = flags[idx];
        int l = neigbours.length;
        int cl = (atClasses[idx] & 0xFFFF);
        if (level > 5) {
            System.err.println(
                    "        changeInternalAngleAtFixed " + (idx + 1));
        }

        // Bit 1 of flags selects the ring flip. The stereo handling below uses bit 0x400.
        if (((flagsidx & 1) != 0) && hasMatchingNeighbor(idx, cl, neigbours, flags, atClasses, g)) {

            // If ring and if some neighbors have the same classes go for ringflip

            int inneigh = -1;
            // The loop runs backwards and keeps the first fixed atom it meets, so the ring flip
            // starts from the last fixed neighbour in neighbour order.
            for (int k = neigbours.length - 1; k >= 0; k--) {
                int newneigh = neigbours[k];
                if (inneigh < 0 && (((g.getAtom(newneigh)).getZ() == FIXED_Z))) {
                    inneigh = newneigh;
                }
            }
            // With no fixed neighbour there is no axis for the mirror, so the atom is left
            // unchanged.
            if (inneigh == -1) {
                if (errorMessageLevel == 1) {
                    System.err.println("No from atom found for ring flip");
                }
                return;
            }

            flipSubtreeAtoms(idx, inneigh, neighs, bt, atClasses, angles, flags, g);

            if (level > 5) {
                System.err.println(
                        "        Ring Internal Angle changed");
            }
        } else { // just negate all and if there is a bond which has stereoatom switch it

            if ((flagsidx & 0x400) != 0) {

                if (level > 5) {
                    System.err.println("        " + (idx + 1) + " STEREOATOM flip");
                }

                // The bits above the low 16 of an atom class hold a group number. Only the first
                // neighbour in the same group is flipped, because of the break below.
                int sgroup = atClasses[idx] >> 16;

                for (int k = 0; k < l; k++) {
                    int nb = neigbours[k];
                    if (sgroup == atClasses[nb] >> 16) {

                        if (level > 5) {
                            System.err.println("also flip STEREOATOM " + (nb + 1));
                        }

                        if ((flags[nb] & 1) != 0) {


                            int sz = neighs.length;
                            BitSet subtree = new BitSet(sz);
                            // idx is set before the subtree is collected and cleared afterwards,
                            // so idx is not part of the collected set.
                            subtree.set(idx);
                            markConnectedAtoms(nb, neighs, subtree);
                            subtree.clear(idx);
                            // keep only the fixed atoms of the subtree and release them temporarily
                            for (int i = 0; i < sz; i++) {
                                if (subtree.get(i)) {
                                    MolAtom ml = g.getAtom(i);
                                    if (ml.getZ() == FIXED_Z) {
                                        ml.setZ(1.0);
                                    } else {
                                        subtree.clear(i);
                                    }
                                }
                            }

                            MolAtom toFlip = g.getAtom(nb);
                            toFlip.setZ(FIXED_Z);

                            BitSet flipped = flipSubtreeAtoms(nb, idx, neighs, bt, atClasses, angles, flags, g);

                            // Atoms already mirrored by flipSubtreeAtoms are dropped. Only the
                            // remaining formerly fixed atoms get the extra rotation about the
                            // nb–idx axis and are fixed again.
                            subtree.andNot(flipped);
                            CTransform3D rotation = rotationBetweenAtoms(nb, idx, g);
                            int nb1 = subtree.nextSetBit(0);

                            while (nb1 >= 0) {

                                if (subtree.get(nb1)) {
                                    MolAtom ml = g.getAtom(nb1);
                                    ml.transform(rotation, false);
                                    ml.setZ(FIXED_Z);
                                }
                                nb1 = subtree.nextSetBit(nb1 + 1);
                            }
                            // nb was fixed only for the duration of the flip, and it ends with z
                            // 1.0.
                            toFlip.setZ(1.0);

                        } else {
                            negateAngleTerms(nb, neighs[nb], bt, angles);
                        }
                        break;
                    }
                }
            }

            // With fewer than four neighbours, negating the angle terms is enough. Otherwise the
            // angles around the fixed bond are rotated cyclically.
            if (l < 4) {
                negateAngleTerms(idx, neigbours, bt, angles);
            } else {
                int len = l - countMarkedLigands(g.getAtom(idx));
                int fixedBondIdx = 0;
                int inFixedAtIdx = 0;
                // store this data first, before the negation
                int[] neigBondIndices = new int[len];
                int[] neigAtomIndices = new int[len];
                double[] savedAngles = new double[len];
                int cnt = 0;

                for (int k = 0; k < l; k++) {
                    int nb = neigbours[k];

                    // If several neighbours are fixed, the last one in neighbour order decides
                    // fixedBondIdx and inFixedAtIdx.
                    if ((g.getAtom(nb).getZ() == FIXED_Z)) {

                        fixedBondIdx = bt.getBondIndex(idx, nb);
                        inFixedAtIdx = nb;
                    } else {
                        neigBondIndices[cnt] = bt.getBondIndex(idx, nb);  // index of the bond to a non-fixed neighbor
                        neigAtomIndices[cnt] = nb;  // index of the non-fixed neighbor
                        cnt += 1;
                    }
                }

                for (int k = 0; k < cnt; k++) {
                    savedAngles[k] = angles[fixedBondIdx][neigBondIndices[k]];
                }
                // Cyclic shift of the angles between the fixed bond and the non-fixed bonds. With
                // cnt 3, values a0 a1 a2 move to slots 1 2 0. Only the row of the fixed bond is
                // written, and nothing runs when cnt is 0.
                for (int k = 0; k < cnt; k++) {
                    angles[fixedBondIdx][neigBondIndices[(k + 1) % cnt]] =
                            savedAngles[k];
                }
                // now go through all recursively and negate angles as swithcing cw to ccw

                propagateAngles(inFixedAtIdx, idx, bt, neigbours, angles);
            }
        }
    }


    // mirror
    static BitSet flipSubtreeAtoms(int idx, int idxFrom, int[][] neighbours, BondTable bt, int[] atClasses, double[][] angles, int[] flags, MoleculeGraph g) {
        CTransform3D t;
        MolAtom toFlip;
        int cl = atClasses[idx] & 0xFFFF;
        int l = neighbours.length;
        boolean[] visited = new boolean[l];

        // l is the atom count here. Every atom of the class gets its angle terms negated. A
        // non-fixed one also spreads the negation through unflagged neighbours, and the shared
        // visited array keeps any atom from being negated twice.
        for (int i = 0; i < l; i++) {
            if ((atClasses[i] & 0xFFFF) == cl) {
                negateAngleTerms(i, neighbours[i], bt, angles);
                if ((g.getAtom(i)).getZ() != FIXED_Z) {

                    collectFlipAtoms(i, angles, neighbours, bt, flags, visited);
                }

            }
        }

        // The transform is built before any atom of the class moves. idx is the rotation centre
        // and stays in place.
        t = rotationBetweenAtoms(idx, idxFrom, g);
        BitSet retSet = new BitSet(l);
        for (int i = l - 1; i >= 0; i--) {
            if ((atClasses[i] & 0xFFFF) == cl) {

                retSet.set(i);
                toFlip = g.getAtom(i);
                toFlip.transform(t, false);
                toFlip.setZ(FIXED_Z);
            }
        }
        return retSet;
    }

    static void collectFlipAtoms(int i, double[][] angles, int[][] neighs, BondTable bt, int[] flags, boolean[] visited) {

        visited[i] = true;
        // recursively negate the angle terms of the reachable atoms which are not flagged with bit 1

        int[] nn = neighs[i];
        int nb;
        for (int nI = nn.length - 1; nI >= 0; nI--) {
            nb = nn[nI];

            // Atoms carrying bit 1 in flags are neither negated nor walked through, so they bound
            // the spread. The starting atom itself is negated by the caller.
            if (!visited[nb] && ((flags[nb] & 1) == 0)) {

                negateAngleTerms(nb, neighs[nb], bt, angles);

                collectFlipAtoms(nb, angles, neighs, bt, flags, visited);
            }
        }

    }

    static void negateAngleTerms(int i, int[] neigbours, BondTable bt, double[][] angles) {

        int l = neigbours.length;

        for (int n1I = 0; n1I < l; n1I++) {
            int indb1 = bt.getBondIndex(neigbours[n1I], i);
            double[] ar1 = angles[indb1];
            for (int n2I = n1I + 1; n2I < l; n2I++) {
                int indb2 = bt.getBondIndex(neigbours[n2I], i);

                // Keeps the angle matrix antisymmetric. If [b1][b2] was a and [b2][b1] was -a,
                // they become -a and a. Calling this twice restores the original values.
                double ang = ar1[indb2];
                ar1[indb2] = -ang;
                angles[indb2][indb1] = ang;
            }
        }
    }

    static CTransform3D rotationBetweenAtoms(int idx, int idxFrom, MoleculeGraph g) {
        // a mirror transformation
        MolAtom toFlip;

        toFlip = g.getAtom(idx);
        MolAtom from = g.getAtom(idxFrom);
        DPoint3 p1 = toFlip.getLocation();
        DPoint3 p2 = from.getLocation();

        return buildRotation(p1, p2);
    }

    static CTransform3D buildRotation(DPoint3 p1, DPoint3 p2) {
        // rotation by 180 degrees around the in-plane axis through p1 and p2
        CTransform3D t = new CTransform3D();
        // A 180-degree turn about an axis lying in the xy plane mirrors x and y across the line
        // through p1 and p2. It also maps z to 2*p1.z - z, so an atom at z 1.0 turned about a
        // centre at z 2.0 ends at z 3.0. Callers therefore reset z after every transform.
        t.setRotation(p1.x - p2.x, p1.y - p2.y, 0.0, Math.PI);
        t.setRotationCenter(p1);
        return t;
    }

    /**
     * Rotation of set
     *
     * @param rotationCenter the center of the rotation
     * @param rotateToPoint  the point defining the rotation axis together with the center
     * @param label          label for rotation of the set
     * @param atClasses      atom classes assigned to atoms
     * @param g              molecule the atoms to be rotated belong to
     */

    static void rotateAtomsOfClass
    (
            DPoint3 rotationCenter,
            DPoint3 rotateToPoint,
            int label,
            int atClasses[],
            MoleculeGraph g
    ) {
        CTransform3D t1 = buildRotation(rotationCenter, rotateToPoint);

        MolAtom toFlip;
        int zl;
        for (int i = g.getAtomCount() - 1; i >= 0; i--) {

            if ((atClasses[i] & 0xFFFF) == label) {
                toFlip = g.getAtom(i);

                // Record the fixed state before the transform, because the rotation changes z, and
                // z equal to FIXED_Z is what marks an atom as fixed.
                zl = toFlip.getZ() == FIXED_Z ? 1 : 0;
                toFlip.transform(t1, false);
                if (zl == 1) {
                    toFlip.setZ(FIXED_Z);
                } else {
                    toFlip.setZ(1.0);
                }

            }
        }
    }

    /**
     * Builds the working copy of the graph: optionally adds explicit hydrogens to stereo centers,
     * adds bonds for electron flows and redirects multicenter bonds.
     */

    MoleculeGraph cleanGraph(MoleculeGraph origin) {

        MoleculeGraph g;

        g = origin.getGraphUnion();

        if (addHydrogens) {

            int[][] ctab = g.getCtab();

            int siz = ctab.length;

            // Parities are read before any hydrogen is added. siz is taken from the ctab before
            // additions, so new hydrogens are never visited.
            int[] parities = new int[siz];

            for (int idx = 0; idx < siz; idx++) {
                parities[idx] = g.getParity(idx);

            }

            // all kept if not set otherwise
            if (!keepParities) {
                for (int idx = 0; idx < siz; idx++) {
                    MolAtom a = origin.getAtom(idx);

                    if (parities[idx] > 0) {
                        // Written to the atoms of origin, not of the union graph, under mask 7.
                        a.setFlags(parities[idx], 7);
                    }

                }
            }
            for (int idx = 0; idx < siz; idx++) {
                int par = parities[idx];

                if (par == 1 || par == 2) {

                    MolAtom stereoCenter = g.getAtom(idx);
                    if (stereoCenter.getImplicitHcount() > 0) {
                        boolean addH = false;
                        int[] neighs = ctab[idx];
                        for (int k = 0; k < neighs.length; k++) {

                            // A neighbour of degree 1 already gives the stereo centre a terminal
                            // ligand, so no hydrogen is added.
                            if (ctab[neighs[k]].length == 1) {
                                addH = true;
                                break;
                            }
                        }
                        // no hydrogen is added if the atom already has a neighbor of degree 1
                        if (!addH) {
                            MolAtom h = new MolAtom(1);
                            g.add(h);

                            g.add(new MolBond(stereoCenter, h, 1));
                        }
                    }
                }
            }


        }


        MoleculeGraph g1 = new MoleculeGraph();
        g.clonecopy(g1);
        // Atom maps are cleared so that only the marking below leaves a non-zero map.
        for (int i = g1.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = g1.getAtom(i);
            atom.setAtomMap(0);
        }

        // Both helpers take indices found in g or origin and use them in g1, so the atom order of
        // g1 must match.
        addFlowBonds(origin, g, g1);
        replaceMulticenterBonds(origin, g1);

        // fixed atoms marking
        if (atomMarkEnabled) {
            int n = fixedIndexes.length;
            for (int i = 0; i < n; i++) {
                // Fixed atoms get map 2.
                g1.getAtom(fixedIndexes[i]).setAtomMap(FIXED_ATOM_MAP);
            }
        }
        return g1;
    }

    static void addFlowBonds(MoleculeGraph origin, MoleculeGraph g, MoleculeGraph g1) {
        MDocument doc = origin.getDocument();
        if (doc != null) {
            for (int i = 0, atc = doc.getObjectCount(); i < atc; i++) {
                MObject obj = doc.getObject(i);

                if (obj instanceof MEFlow) {
                    MEFlow flow = (MEFlow) obj;
                    Object o2 = flow.getMolObject(1);
                    if (o2 instanceof MolAtom[]) {
                        MolAtom arr[] = (MolAtom[]) o2;
                        int ind1 = g.indexOf(arr[0]);
                        int ind2 = g.indexOf(arr[1]);
                        // Flow links are added as bonds of order 0 so they take part in the
                        // layout.
                        g1.add(new MolBond(g1.getAtom(ind1), g1.getAtom(ind2), 0));
                    } else if (o2 instanceof MolAtom) {
                        int ind1 = g.indexOf((MolAtom) o2);
                        MolAtom atom = g1.getAtom(ind1);

                        // For a single-atom target, the bond runs from the flow's object 0 to that
                        // atom.
                        o2 = flow.getMolObject(0);
                        if (o2 instanceof MolAtom) {
                            int ind2 = g.indexOf((MolAtom) o2);
                            MolAtom atom2 = g1.getAtom(ind2);
                            g1.add(new MolBond(atom2, atom, 0));
                        }
                    }
                }
            }
        }
    }

    static void replaceMulticenterBonds(MoleculeGraph origin, MoleculeGraph g1) {
        if (origin instanceof Molecule) {
            Molecule originMol = (Molecule) origin;
            // The array is indexed by originMol bond indices. Its entry is replaced below so that
            // later lookups at the same index find the new bond, not the removed one.
            MolBond[] gBondArray = g1.getBondArray();
            for (int j = 0; j < originMol.getSgroupCount(); ++j) {
                Sgroup sg = originMol.getSgroup(j);
                if (sg instanceof MulticenterSgroup) {
                    MulticenterSgroup msg = (MulticenterSgroup) sg;
                    MolAtom center = msg.getCentralAtom();
                    for (int bondInd = 0, bondCount = center.getBondCount(); bondInd < bondCount; ++bondInd) {
                        MolBond b = center.getBond(bondInd);
                        MolAtom groupAtom = findMulticenterAtom(b, center, originMol, g1, msg);
                        if (groupAtom != null) {
                            MolAtom centerInG = g1.getAtom(originMol.indexOf(center));
                            int bondInUIndex = originMol.indexOf(b);
                            MolBond gb = gBondArray[bondInUIndex];
                            MolAtom otherAtom = gb.getOtherAtom(centerInG);
                            // The bond to the central atom is redirected to the atom chosen for
                            // the group, keeping the original flags. The old bond is removed after
                            // the new one is added.
                            MolBond newBond = new MolBond(otherAtom, groupAtom, b.getFlags());
                            g1.add(newBond);
                            gBondArray[bondInUIndex] = newBond;
                            g1.removeBond(gb);
                        }
                    }
                }
            }
        }
    }

    static MolBond findBondInGraph(MolBond bond, Molecule bondMol, MoleculeGraph graph) {
        int atom1index = bondMol.indexOf(bond.getAtom1());
        int atom2index = bondMol.indexOf(bond.getAtom2());
        BondTable btable = graph.getBondTable();
        // Indices from bondMol are used directly in graph, so the atom order must agree. Returns
        // null when no bond joins the two atoms.
        int gBondIndex = btable.getBondIndex(atom1index, atom2index);
        return (gBondIndex >= 0) ? graph.getBond(gBondIndex) : null;
    }

    static MolAtom findMulticenterAtom(MolBond b, MolAtom centralAtom, Molecule originMol, MoleculeGraph g1, MulticenterSgroup msg) {
        // Find starting atom in subgroup
        MolAtom otherAtom = b.getOtherAtom(centralAtom);
        MolAtom startMA = findMulticenterAtom(otherAtom, originMol);
        int startIndex = originMol.indexOf(startMA);
        if (startIndex < 0) {
            if (errorMessageLevel == 1) {
                System.err.println("Some problem during multicenterBondSetup, close path finding");
            }
            return null;
        }
        int msgSize = msg.getAtomCount();
        // Create table for distances in Sgroup
        BitSet mcsgAtoms = new BitSet(msgSize);
        for (int k = 0; k < msgSize; ++k) {
            MolAtom sgAtom = msg.getAtom(k);
            if (sgAtom == centralAtom) {
                continue;
            }
            int index = originMol.indexOf(sgAtom);
            if (index >= 0) {
                mcsgAtoms.set(index);
            } else if (errorMessageLevel == 1) {
                System.err.println("Some problem during multicenterBondSetup, multicenter atom identification");
            }
        }
        // Find starting atom
        int[][] gCtab = g1.getCtab();
        int gAtomCount = g1.getAtomCount();
        IntVector vec = new IntVector();
        BitSet startBS = new BitSet(gAtomCount);
        startBS.set(startIndex);
        collectPaths(startIndex, gCtab, startBS, vec, mcsgAtoms);
        // Exactly one path must be found. No path or an ambiguous choice leaves the bond
        // unchanged.
        if (vec.size() != 1) {
            return null;
        }
        MolAtom startAtom = originMol.getAtom(vec.get(0));
        int sgStartIndex = msg.indexOf(startAtom);
        int lm = msg.getAtomCount();
        boolean[] visited = new boolean[lm];
        boolean[] visitedCycle = new boolean[lm];
        int pathsFoundInCycle[] = new int[]{1, 1};
        int[][] sgCtab = getSgroupCtab(msg);
        // Half the cycle length is the walk distance from the start atom to the group atom used as
        // the centre.
        int len = dfsPathLength(sgStartIndex, pathsFoundInCycle, sgCtab, visited, visitedCycle, null) / 2;

        // Find center in Sgroup
        int centerIndex = findAncestor(sgStartIndex, len, visited, sgCtab);
        if (centerIndex < 0) {
            if (errorMessageLevel == 1) {
                System.err.println("Some problem during multicenterBondSetup, center atom location");
            }
            return null;
        }
        // MulticenterSgroup center
        MolAtom msgCenter = msg.getAtom(centerIndex);
        // Find this atom in container graph
        return g1.getAtom(originMol.indexOf(msgCenter));
    }


/*
 * Improving 2D layout simple and aromatic rings.
 */

	static final int FLAG_BIT_0 = 1;
	static final int FLAG_BIT_3 = 8;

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
	static void optimizePartially(
		final MoleculeGraph molecule, 
		final int[][] graph, 
		final BondTable table, 
		final double[][] gdist, 
		final int[][] spm, 
		final boolean[] useFlag, 
		final int[][] occupation, 
		final BitSet[] sgroups, 
		final PartialOptimization structureCleaner) {
		
		final int atomCount = molecule.getAtomCount();

		int[][] pathLengths = null;
		int[][] prevAtoms = null;

		/*
		 * 1. positional optimization of terminal atoms
		 */
		
		for (int i = atomCount - 1; i >= 0; i--) {
			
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
		for (int i = atomCount - 1; i >= 0; i--) {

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
			for (int j = atomCount - 1; j >= 0; j--) {

				if (i == j) {
					continue;
				}
				
				final MolAtom simp2 = molecule.getAtom(j);
				
				/* only atoms lying too close to the hydrogen */
				final double sqrdist = dist2(simp1, simp2);
				// dist2 measures only X and Y, so the Z mark does not affect the test.
				if (sqrdist >= CLOSE_DIST_SQUARED) {
					continue;
				}

				/* shortest path data computed on first use */
				if (pathLengths == null) {
					prevAtoms = new int[atomCount][atomCount];
					pathLengths = new int[atomCount][atomCount];
					computeShortestPaths(table, pathLengths, prevAtoms);
				}

				// fixRingTorsion reads sp[2], so pathLengths[i][j] must be at least 2 here.
				int len = pathLengths[i][j] + 1;
				int[] sp = new int[len];

				buildPath(j, i, sp, prevAtoms);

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
		
		final int[] ligands = graph[focus];

		int base = findLastFixedNeighbor(focus, ligands, molecule);
		
		if (base == -1) {
			/* no base atom found: the first neighbor is placed one bond length along X */
			final MolAtom focusAtom = molecule.getAtom(focus);
			// In the fallback the first ligand becomes the base, one desired bond length along +X
			// from focus, marked with FIXED_Z.
			base = ligands[0];
			final MolAtom baseAtom = molecule.getAtom(base);

			/* length of a bond */
			final double bondLength = molecule.getDesiredLength(
					molecule.getBond(table.getBondIndex(focus, base)));
			baseAtom.setXYZ(focusAtom.getX() + bondLength, focusAtom.getY(), FIXED_Z);
		}

		final int bind = table.getBondIndex(focus, base);

		for (int k = ligands.length - 1; k >= 0; k--) {
			final int ligatm = ligands[k];
			final MolAtom ligand = molecule.getAtom(ligatm);
			
			if (ligatm == base) {
				continue;
			}
					
			// Ligands already carrying FIXED_Z keep their position.
			if (ligand.getZ() == FIXED_Z) {
				continue;
			}
					
			final int index = table.getBondIndex(focus, ligatm);
					
			final MolBond obond = molecule.getBond(index);
			// gdist is indexed by bond indices. This is the angle of the ligand's bond measured
			// from the base bond.
			final double angle = gdist[bind][index];

			placeAtomByAngle(
				molecule, molecule.getAtom(base), molecule.getAtom(focus), 
				molecule.getAtom(ligatm), obond, angle, true, 0);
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
		final double BEND_STEP = (Math.PI / 9);
		
		final MolAtom refatm1 = molecule.getAtom(from);

		final int spathlen = spath.length;

		// Setting Z to 0 removes the FIXED_Z mark from the atom that is about to move.
		refatm1.setZ(0D);

		// spath[1] must be bonded to from and, when to is a hydrogen, spath[spathlen - 2] must be
		// bonded to to. spath[2] is read, so the path needs at least three atoms.
		final int focus = spath[1];
		final int head = spath[2];
			
		final int[] focusLigands = graph[focus];
			
		final int headBond = table.getBondIndex(head, focus);
		final int fromBond = table.getBondIndex(focus, from);
		double fromAngle = gdist[headBond][fromBond];

		// Growing the magnitude keeps the sign. For example, 2.09 becomes about 2.44, and -2.09
		// becomes about -2.44.
		if (fromAngle < 0) {
			fromAngle -= BEND_STEP;
		} else {
			fromAngle += BEND_STEP;
		}

		placeAtomByAngle(
			molecule, molecule.getAtom(head), molecule.getAtom(focus), 
			molecule.getAtom(from), molecule.getBond(fromBond), fromAngle, true, 0);

		// The stored angle is set to the one actually placed before propagateAngles reads it, so
		// gdist and the coordinates agree.
		gdist[headBond][fromBond] = fromAngle;
		propagateAngles(head, focus, table, focusLigands, gdist);
		
		final MolAtom refatm2 = molecule.getAtom(to);
		
		/*
		 * If the other atom is a hydrogen, its bond is bent too,
		 * in the direction that moves it farther away.
		 */
		if (refatm2.getAtno() == 1) {

			refatm2.setZ(0D);
	
			final int focus1 = spath[spathlen - 2];
			final int head1 = spath[spathlen - 3];
			
			final int[] focus1Ligands = graph[focus1];
				
			final int prizma = table.getBondIndex(head1, focus1);
			final int pribind = table.getBondIndex(focus1, to);
			final double prang = gdist[prizma][pribind];

			// Both +20° and -20° are tried. The first placement only measures the distance. The
			// second is kept unless the first gave the larger distance, in which case the first is
			// placed again. On equal distances the -20° placement stays.
			placeAtomByAngle(
				molecule, molecule.getAtom(head1), molecule.getAtom(focus1), 
				molecule.getAtom(to), molecule.getBond(pribind), prang + BEND_STEP, true, 0);
			
			double plusDist = dist2(refatm1, refatm2);

			placeAtomByAngle(
				molecule, molecule.getAtom(head1), molecule.getAtom(focus1), 
				molecule.getAtom(to), molecule.getBond(pribind), prang - BEND_STEP, true, 0);
			
			gdist[prizma][pribind] = prang - BEND_STEP;
				
			/* backwards rotation */
			double minusDist = dist2(refatm1, refatm2);

			if (plusDist > minusDist) {
				placeAtomByAngle(
					molecule, molecule.getAtom(head1), molecule.getAtom(focus1), 
					molecule.getAtom(to), molecule.getBond(pribind), prang + BEND_STEP, true, 0);
				gdist[prizma][pribind] = prang + BEND_STEP;
			}

			propagateAngles(head1, focus1, table, focus1Ligands, gdist);
		}
		
		final double ds = dist2(refatm1, refatm2);

		// This uses the same squared-distance threshold as fixTerminalHydrogens. The second bend
		// adds +BEND_STEP to the angle already stored for the first bond, whatever its sign, so it
		// stacks on the bend above.
		if (ds < CLOSE_DIST_SQUARED) {
			// Atoms are still too close: bend the first bond once more

			refatm1.setZ(0D);

			final int lower = spath[1];
			final int upper = spath[2];
			
			final int[] lowerLigands = graph[lower];
				
			final int prizma = table.getBondIndex(upper, lower);
			final int pribind = table.getBondIndex(lower, from);
			final double prang = gdist[prizma][pribind];
			
			placeAtomByAngle(
				molecule, molecule.getAtom(upper), molecule.getAtom(lower), 
				molecule.getAtom(from), molecule.getBond(pribind), prang + BEND_STEP, true, 0);
				
			gdist[prizma][pribind] = prang + BEND_STEP;
				
			propagateAngles(upper, lower, table, lowerLigands, gdist);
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
	static int[] getFixedAtomIndexes(final MoleculeGraph molecule) {

		/* set t to marked atoms and remove marks */
		int l = 0;
		
		final int atypes = molecule.getAtomCount();
		final int[] b = new int[atypes];

		for (int i = 0; i < atypes; i++) {
			final MolAtom atom = molecule.getAtom(i);
			
			// Atom map 2 is consumed: the atom gets FIXED_Z and its map is reset to 0, so a second
			// call returns null. Indices come out in ascending order.
			if (atom.getAtomMap() == 2) {
				atom.setZ(FIXED_Z);
				atom.setAtomMap(0);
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
		
		int count = 0;
		
		for (int m = atom.getBondCount() - 1; m >= 0; m--) {
		
			final MolAtom ligand = atom.getLigand(m);
			
			if (ligand.getZ() == FIXED_Z) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Number of connected graph components to which the array of atoms belongs.
	 * 
	 * @param molecule
	 * @param atoms	array of atom indices
	 * @return 		-1 if atoms == null or no component ids are found;
	 * 				otherwise the number of distinct components
	 */
	static int countFragments(		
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
	 * @param atomSet an atom index set, or null
	 * @param hmol the molecule
	 * @return whether any multicenter Sgroup of the molecule contains an atom
	 * of <code>atomSet</code> (or any multicenter Sgroup exists if it is null)
	 */
	static boolean hasMulticenterSgroup(final BitSet atomSet, final Molecule hmol) {
		
		for (int k = 0; k < hmol.getSgroupCount(); k++) {
							
			final Sgroup sgroup = hmol.getSgroup(k);
								
			if (!(sgroup instanceof MulticenterSgroup)) {
				continue;
			}
			
			if (atomSet == null) { 
				/*
				 * If no index set is defined, 
				 * then any multicenter Sgroup will count.
				 */
				return true;
			}
								
			for (int m = 0, ms = sgroup.getAtomCount(); m < ms; m++) {
				if (atomSet.get(hmol.indexOf(sgroup.getAtom(m)))) {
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
	 * until the accumulated path step count reaches <code>limit</code>.
	 * @param candidates
	 * @param limit
	 * @param molecule
	 * @param graph
	 * @param atomicFeatures
	 * @param indexes
	 * @param ignoreAroCs
	 */
	static void collectCandidates(
		final IntVector candidates, 
		final int limit, 
		final MoleculeGraph molecule, 
		final int[][] graph, 
		final int[] atomicFeatures,
		final int[] indexes,
		final boolean ignoreAroCs) {
					
		int[] m, ligands;
		int ct;
							
		int l = 0;
		// count starts at 1 and is updated after each getFreeValence call. The method returns as soon as
		// count reaches limit, and the atom that pushed it there is not added.
		int count = 1;
							
		for (int atm = graph.length - 1; atm >= 0; atm--) {
			
			/* counting aligned atoms */
			if (molecule.getAtom(atm).getZ() != FIXED_Z) {
				continue;
			}
			
			boolean done = false;

			ligands = graph[atm]; // ligands of atm
			
			for (int k = ligands.length - 1; k >= 0; k--) {
				
				final int ligatm = ligands[k];
				final int aft = atomicFeatures[ligatm];
				
				if (molecule.getAtom(ligatm).getZ() != FIXED_Z) {
					
					// done limits each marked atom to one entry. An unmarked ligand next to
					// several marked atoms is added once for each of them.
					if (!done) {
						
						m = graph[atm];
						
						ct = getFreeValence(
							atm, atomicFeatures, indexes, m, molecule, ignoreAroCs);
						count = scaleCount(ct, -1, null, count);
						
						if (count >= limit) {
							return;
						}
						
						candidates.addElement(atm);
						
						done = true;
					}
					
					if (aft != 4) {
					
						m = graph[ligatm];
						
						ct = getFreeValence(
							ligatm, atomicFeatures, indexes, m, molecule, ignoreAroCs);
						count = scaleCount(ct, -1, null, count);
							
						if (count >= limit) {
							return;
						}
					
						candidates.addElement(ligatm);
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
		final int label, 
		final int[] ligands, 
		final int[] atomFlags, 
		final int[] labels, 
		final MoleculeGraph hmol) {
		
		for (int r = ligands.length - 1; r >= 0; r--) {
						
			final int ligand = ligands[r];
			final int ligandLabel = labels[ligand] & 0xffff;
			final MolAtom ligandAtom = hmol.getAtom(ligand);
						
			if (((atomFlags[ligand] & ATOM_RING_FLAG) != 0) && 
				(label == ligandLabel) && 
				ligandAtom.getZ() != FIXED_Z) {

				return true;
			}
		}

		return false;
	}
	
	/**
	 * Marks atoms labeled <code>stlabel</code> with Z = FIXED_Z
	 * and clears their 0x800 flag.
	 * @param stlabel
	 * @param labels				atom labels
	 * @param atomFlags 				atomic flags
	 * @param hmol
	 */
	static void markAtomsWithLabel(
		final int stlabel, 
		final int[] labels, 
		final int[] atomFlags, 
		final MoleculeGraph hmol) {
		
		final int fb = labels.length;

		for (int re = 0; re < fb; re++) {
			if ((labels[re] & 0xffff) == stlabel) {
				
				hmol.getAtom(re).setZ(FIXED_Z);
				
				atomFlags[re] &= ~0x800;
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
	 * @param labels atom labels
	 * @param atomFlags 	atomic flags
	 * @param hmol
	 * @param marked set of changed atoms
	 */
	static void setZForLabel(
		final double newz,
		final int stlabel, 
		final int[] labels, 
		final int[] atomFlags, 
		final MoleculeGraph hmol,
		final BitSet marked) {

		final int fb = labels.length;
		
		for (int re = 0; re < fb; re++) {
			
			// Only the low 16 bits hold the label.
			if ((labels[re] & 0xffff) != stlabel) {
				continue;
			}
				
			final MolAtom ca = hmol.getAtom(re);
			
			// The 0x800 flag is cleared even when Z already equals newz. marked only receives
			// atoms whose Z actually changed.
			atomFlags[re] &= ~0x800; 
			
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
	 * Counts elements in <code>labels</code> matching <code>stlabel</code>.
	 * @param stlabel
	 * @param labels
	 * @return
	 */
	static int countLabel(final int stlabel, final int[] labels) {

		int count = 0;

		for (int label : labels) {
			if ((label & 0xffff) == stlabel) {
				count++;
			}
		}
		
		return count;
	}

	/**
	 * All Z coordinates will be set to <code>z</code>.
	 * @param mol
	 * @param z
	 */
	static void setAllZ(final MoleculeGraph mol, final double z) {
		
		final int atypes = mol.getAtomCount();
		
		for (int i = 0; i < atypes; i++) {
			mol.getAtom(i).setZ(z);
		}
	}

	/**
	 * Changes the z coordinate of the atoms in <code>ats</code> 
	 * to <code>newZ</code>
	 * @param ats
	 * @param mol
	 * @param newZ
	 */
	static void setZForGroups(int[][] ats, final MoleculeGraph mol, final double newZ) {
		
		for (int k = ats.length - 1; k >= 0; k --) {
			
			setZForAtoms(ats[k], mol, newZ);
		}
	}
	
	/**
	 * @param ats array of the atoms
	 * @param mol
	 * @param newZ value to be set
	 */
	static void setZForAtoms(int[] ats, final MoleculeGraph mol, final double newZ) {
		
		for (int k = ats.length - 1; k >= 0; k --) {
			
			mol.getAtom(ats[k]).setZ(newZ);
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
		final int stride = vector.length / atypes;
		
		for (int k = 0; k < atypes; k ++) {
			final MolAtom a = mol.getAtom(k);

			final int j = k * stride;
			vector[j] = a.getX();

			if (stride > 1) {
				vector[j + 1] = a.getY();
			}
			
			if (stride > 2) {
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
		final int stride = vector.length / atypes;
	
		for (int k = 0; k < atypes; k ++) {
			
			final MolAtom a = mol.getAtom(k);
			
			final int j = k * stride;
			
			a.setXYZ(
				vector[j], 
				(stride > 1)? vector[j + 1] : 0,
				(stride > 2)? vector[j + 2] : 0);
		}

		return true;
	}
	
	/**
	 * Number of marked atoms.
	 * @param molecule
	 * @return
	 */
	static int countMarkedAtoms(final MoleculeGraph molecule) {
			
		final int atypes = molecule.getAtomCount();
		int count = 0;
		
		for (int i = 0; i < atypes; i++) {
			if (molecule.getAtom(i).getZ() == FIXED_Z) {
				count++;
			}
		}
		
		return count;
	}
	
	/**
	 * @param ring ring atoms in order
	 * @param mol
	 * @param sparse bond indices by atom pairs
	 * @return 	true if a double bond of the ring has stereo flag 64 or 128
	 * 			and gives 64 for its two ring neighbours
	 */
	static boolean hasBadDoubleBond(int[] ring, MoleculeGraph mol, int[][] sparse) {
		
		for (int k = 0, ks = ring.length; k < ks; k++) {
			final int prev = ring[k];
			// Indices wrap around, so the ring is treated as closed. The bond checked is
			// bondAtom1-bondAtom2, between prev and next. With three atoms, next equals prev.
			final int bondAtom1 = ring[(k + 1) % ks];
			final int bondAtom2 = ring[(k + 2) % ks];
			final int next = ring[(k + 3) % ks];
			final MolBond bond = mol.getBond(sparse[bondAtom1][bondAtom2]);

			if (bond.getType() == MolBond.DOUBLE) {
				// Only the values 64 and 128 under the mask qualify. 192 and all other values are
				// skipped.
				final int stereo = bond.getFlags() & 0x1c0;

				if ((stereo == 128) || 
					(stereo == 64)) {
					
					final int ct = 
						bond.transformCT(mol.getAtom(prev), mol.getAtom(next), stereo);

					if (ct == 64) {
						return true;
					}
				}
			}
		}
	
		return false;
	}

	/**
	 * Counting real ligands of <code>atom</code> using the bond types.
	 * 
	 * @param atom
	 * @return
	 */
	static int getEffectiveDegree(MolAtom atom) {
	
		int degree = atom.getBondCount();

		if (degree == 2) {
			int doubleBonds = 0;
	
			for (int i = 0; i < degree; i++) {
				int type = atom.getBond(i).getType();
			
				/* triple bond or bond type 9 */
				if ((type == MolBond.TRIPLE) || (type == 9)) {
					return 2;
				}

				if (type == MolBond.DOUBLE) {
					doubleBonds++;
				}
			}
						
			// Two double bonds also count as 2.
			if (doubleBonds == degree) {
				return 2;
			}
		}
		
		// This is reached with two bonds of other types, for example two single bonds. Atoms with
		// atno 5 to 8 or 14 to 16 outside contracted Sgroups then report 3. Every other count is
		// returned unchanged.
		if (degree == 2 && !isContractedSgroupAtom(atom) && !isCommonElement(atom)) {
			degree = 3;
		}
							
		return degree;
	}
	
	/**
	 * Finds the first element ne of indext such that mty[ne] has all bits of mask set.
	 * @param mask
	 * @param mty
	 * @param indext
	 * @return  element ne of indext or -1 if not found
	 */
	static int findMaskedIndex(int mask, int[] mty, int[] indext) {
	
		for (int k = 0, ks = indext.length; k < ks; k++) {
			if ((mty[indext[k]] & mask) == mask) {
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
		int[] result = new int[ks];
		// For example, a = {2, 0} and b = {5, 6, 7} give {7, 5}.
		for (int k = 0; k < ks; k++) {
				result[k] = b[a[k]];
			}
		return result;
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
	 * Counting up the set bits of <code>bits</code> lower than <code>h</code>.
	 * 
	 * @param bits		bitmask
	 * @param h		index limit (below)
	 * @return			number of flags ON below <code>h</code>
	 */
	static int countBitsBelow(final BitSet bits, final int h) {
	
		int count = 0;

		// The scan stops at the first set bit at or above h.
		for (
			int pl = bits.nextSetBit(0); 
			pl >= 0 && pl < h; 
			pl = bits.nextSetBit(pl + 1)) {
			count ++;
		}
				
		return count;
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
		double max = Double.MIN_VALUE;
		int maxIndex = 0;
				
		for (int r = vector.length - 1; r >= 0; r--) {
			if (vector[r] > max) {
				maxIndex = r;

				max = vector[r];
			}
		}
				
		return maxIndex;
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
	 * @param atoms			index set
	 * @param mol			molecule
	 * @param transform		transformation
	 */
	static void transformAtoms(
		final BitSet atoms,
		final MoleculeGraph mol, 
		final CTransform3D transform) {
		
		for (int i = 0; i < atoms.length(); i++) {
			if (atoms.get(i)) {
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
	 * @param transform
	 * @param stlabel
	 * @param pm
	 * @param mol
	 */
	static void transformUnmarkedLabeledAtoms(
		CTransform3D transform, int stlabel, int[] pm, MoleculeGraph mol) {
				
		for (int k = 0, ks = mol.getAtomCount(); k < ks; k++) {
			MolAtom atom = mol.getAtom(k);
									
			if ((pm[k] & 0xffff) == stlabel) {
				if ((atom.getZ() != FIXED_Z)) {
										
					atom.transform(transform, false);
				}
			}
		}
	}
		
			
	/**
	 * Clears the cis/trans flags (192) of all double bonds.
	 * @param mol		molecule
	 */
	static void clearCisTransFlags(MoleculeGraph mol) {
		for (int k = mol.getBondCount() - 1; k >= 0; k--) {
			MolBond bond = mol.getBond(k);
					
			if (bond.getType() == MolBond.DOUBLE) {
				bond.setFlags(0, 192); 
			}
		}
	}
		
	/**
	 * Sorts rows of matrix by length of rows, in descending order.
	 * 
	 * @param rows		rows to sort
	 */
	static void sortByLength(int[][] rows) {
	
		int el = rows.length;
		int[] lengths = new int[el];
	
		for (int j = 0; j < el; j++) {
			lengths[j] = rows[j].length;
		}

		ArrayTools.sortDescending(lengths, rows);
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


/*
 * Internal class that cleans Molecules by assigning 2D coordinates.
 */
    /*
     * Only atoms whose z equals exactly this value are separated, and with option 1 optimized;
     * optimized atoms get it written back.
     */

    // checks whether the atom (atomIndex) is in a ring, returns
    // true if the atom is NOT inside the ring ( can be connected to it )
    static boolean isOutsideRingSystem(int atomIndex, int[][] crings, int[] rings,
                               MoleculeGraph mol) {
        // find the smallest ring that this atom is in
        // compare this atom to this ring only

        int l = Integer.MAX_VALUE;
        int[] ring = null;
        // Only the smallest listed ring containing the atom is used; among equal sizes the first
        // in rings wins. If no listed ring contains the atom, the result is true.
        for (int i = 0; i < rings.length; i++) {
            if (crings[rings[i]].length < l) {
                if (indexOfValue(crings[rings[i]], atomIndex) >= 0) {
                    l = crings[rings[i]].length;
                    ring = crings[rings[i]];
                }
            }
        }
        if (ring != null) {
            // The polygon is the ring with this atom's vertex left out, so the test asks whether
            // the atom lies inside the shape spanned by its ring partners. The size assumes the
            // atom appears once in the ring.
            double[] coord1 = new double[2 * (ring.length - 1)];
            double[] coord2 = {
                    0, 0
            };
            int k = 0;
            for (int i = ring.length - 1; i >= 0; i--) {
                MolAtom atom = mol.getAtom(ring[i]);
                if (ring[i] == atomIndex) {
                    coord2[0] = atom.getX();
                    coord2[1] = atom.getY();
                } else {
                    coord1[k++] = atom.getX();
                    coord1[k++] = atom.getY();
                }
            }
            // true if the point (atomx, atomy) is OUTSIDE of this polygon
            return !isPointInPolygon(coord1, coord2);
        }

        return true;
    }

    static void separateCloseAtoms(MoleculeGraph mol, int[] atomFlags,
                                   double minDist2) {
        int nAtom = mol.getAtomCount();
        double mindist2;
        double d2;

        int j = 0;

        // first the atoms without the 0x200 flag, then the flagged ones
        for (int i = 0; i < nAtom; i++) {

            MolAtom a = mol.getAtom(i);
            if ((atomFlags == null || (atomFlags[i] & 0x200) == 0) &&
                a.getZ() == FIXED_Z) {
                int changeCounter = 0; // after 5 moves the atom is moved randomly

                j = -1;

                mindist2 = minDist2;
                // After every move of atom a the scan restarts at atom 0, since the move may bring
                // a close to an atom already checked. Only a moves, never b.
                do { // go through all atoms
                    j++;
                    MolAtom b = mol.getAtom(j);

                    if ((i != j) && (b.getZ() == FIXED_Z)) {
                        // square of the distance
                        d2 = dist2(a, b);

                        if (d2 < mindist2) { // to be separated
                            // The first five moves push a straight away from b; later ones pick a
                            // random direction, so atoms on the same spot or wedged between
                            // neighbours can get out.
                            if (changeCounter < STRAIGHT_NUDGE_COUNT) {
                                nudgeAtomApart(a, b, false);
                            } else {
                                nudgeAtomApart(a, b, true);
                            }
                            changeCounter++;

                            // repeat the test from the first atom
                            j = -1;
                        }
                    }
                    // atoms without the fixed z coordinate are not moved
                }
                while (j < nAtom - 1);
            } //go through all atoms
        }
        // The second pass moves the 0x200-flagged atoms after the others have been spread. With
        // null atomFlags both passes run on every atom.
        for (int i = 0; i < nAtom; i++) {

            MolAtom a = mol.getAtom(i);
            if ((atomFlags == null || (atomFlags[i] & 0x200) != 0) &&
                a.getZ() == FIXED_Z) {
                int changeCounter = 0; // after 5 moves the atom is moved randomly

                j = -1;

                mindist2 = minDist2;
                do { // go through all atoms
                    j++;
                    MolAtom b = mol.getAtom(j);

                    if ((i != j) && (b.getZ() == FIXED_Z)) {
                        // square of the distance
                        d2 = dist2(a, b);

                        if (d2 < mindist2) { // to be separated
                            if (changeCounter < STRAIGHT_NUDGE_COUNT) {
                                nudgeAtomApart(a, b, false);
                            } else {
                                nudgeAtomApart(a, b, true);
                            }
                            changeCounter++;

                            // repeat the test from the first atom
                            j = -1;
                        }
                    }
                    // atoms without the fixed z coordinate are not moved
                }
                while (j < nAtom - 1);
            } //go through all atoms
        }
    }

    static void nudgeAtomApart(MolAtom atom1, MolAtom atom2,
                               boolean randomChange) {
        double xa = atom1.getX();
        double ya = atom1.getY();
        if (!randomChange) {
            double xb = atom2.getX();
            double yb = atom2.getY();

            // Each call moves atom1 by 0.154 on both axes, away from atom2 by the sign of each
            // difference; a zero difference moves in the positive direction. Example: atom1 (1,
            // 1), atom2 (1, 2) gives (1.154, 0.846).
            double lx = xa - xb;
            double ly = ya - yb;

            // moving along the same direction in x
            double movx = (lx == 0) ? 1.0 : lx / Math.abs(lx);

            // moving along the same direction in y
            double movy = (ly == 0) ? 1.0 : ly / Math.abs(ly);

            xa = xa + movx * 0.1 * 1.54;
            ya = ya + movy * 0.1 * 1.54;
            atom1.setXYZ(xa, ya, atom1.getZ());
        } else {
            // Random step of length 0.154 in a uniformly chosen direction; z is kept.
            double angle = 2 * Math.PI * Math.random();

            xa = xa + 0.1 * 1.54 * Math.cos(angle);
            ya = ya + 0.1 * 1.54 * Math.sin(angle);
            atom1.setXYZ(xa, ya, atom1.getZ());
        }
    }

    private static boolean optimizeCoordinates(MoleculeGraph mg,
                                               int[] in1, PartialOptimization opt, int options,
                                               int fixedmask, int maxdebugLevel) {
        // The threshold is a squared distance: atoms closer than about 0.513 are pushed apart
        // before optimizing.
        separateCloseAtoms(mg, in1, CLOSE_DIST_SQUARED);

        // Option bits: 1 only atoms with z == FIXED_Z, 2 temporary hydrogens, 4 ring-shape groups,
        // 8 fixedmask atoms held fixed, 16 relative fixing.
        final boolean onlyFixedAtoms = (options & 1) != 0;
        final boolean addHds = (options & 2) != 0;
        final boolean fixSmallRingAngles = (options & 4) != 0;
        final boolean requireAbsFixedAtoms = (options & 8) != 0;
        final boolean requireRelFixedAtoms = (options & 16) != 0;

        if (maxdebugLevel > 5) {
            System.err.println("Optimization parameters:");
            System.err.println(
                    (onlyFixedAtoms ? "Only Fixed Atoms " : "") +
                    (addHds ? "Add Hydrogen atoms " : "") +
                    (fixSmallRingAngles ? "Force ideal small rings " : "") +
                    (requireAbsFixedAtoms ? "Absolute fixed atoms " : "") +
                    (requireRelFixedAtoms ? "Relative fixed atoms" : ""));
        }

        int ocount = mg.getAtomCount();

        if (addHds) {
            addHydrogens(mg, onlyFixedAtoms);
        }

        // count includes added hydrogens. atomMap maps a molecule atom index to its packed slot (x
        // at 2k, y at 2k + 1); unselected atoms keep 0, but bonds to them are skipped below, so
        // that value is never read.
        int count = mg.getAtomCount();
        boolean[] fixedAtoms = new boolean[count];
        int[] atomMap = new int[count];
        double[] coords = new double[count * 2];
        int ind = 0;
        for (int i = 0; i < count; i++) {
            MolAtom a = mg.getAtom(i);
            if (!onlyFixedAtoms || a.getZ() == FIXED_Z) {
                coords[ind++] = a.getX();
                coords[ind++] = a.getY();
                atomMap[i] = ind / 2 - 1;

                // in1 covers only the original atoms, so added hydrogens are never fixed. The
                // 0x200 bit always fixes an atom; fixedmask bits do so only with option 8.
                if (in1 != null && i < ocount) {
                    if ((in1[i] & 0x200) != 0 ||
                        (requireAbsFixedAtoms && (in1[i] & fixedmask) != 0)) {
                        fixedAtoms[ ind / 2 - 1] = true;
                    }
                }
            }
        }
        // Trims the arrays to the selected atoms so their lengths match what the optimizer
        // receives.
        if (onlyFixedAtoms) {
            double[] coords2 = new double[ind];
            System.arraycopy(coords, 0, coords2, 0, ind);
            coords = coords2;

            boolean[] fa2 = new boolean[ind / 2];
            System.arraycopy(fixedAtoms, 0, fa2, 0, ind / 2);
            fixedAtoms = fa2;
        }
        // With nothing selected there is nothing to move, which counts as success.
        if (coords.length == 0) {
            if (maxdebugLevel > 5) {
                System.err.println("No atoms selected for optimization.");
            }
            return true;
        }

        ind = 0;
        int bcount = mg.getBondCount();
        int[] ba1 = new int[bcount];
        int[] ba2 = new int[bcount];
        for (int i = 0; i < bcount; i++) {
            MolBond b = mg.getBond(i);
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            // Bond ends are stored as packed atom slots, not molecule indices.
            if (!onlyFixedAtoms || (a1.getZ() == FIXED_Z && a2.getZ() == FIXED_Z)) {
                int a1i = mg.indexOf(a1);
                int a2i = mg.indexOf(a2);
                ba1[ind] = atomMap[a1i];
                ba2[ind] = atomMap[a2i];
                ind++;
            }
        }
        if (onlyFixedAtoms) {
            int[] ia2 = new int[ind];
            System.arraycopy(ba1, 0, ia2, 0, ind);
            ba1 = ia2;
            ia2 = new int[ind];
            System.arraycopy(ba2, 0, ia2, 0, ind);
            ba2 = ia2;
        }

        // collect the small rings (fewer than MAX_RING_SIZE + 2 atoms)
        int[][] groups = null;
        if (fixSmallRingAngles) {
            // get all rings in the molecule( fragment );
            int[][] crings = mg.getCSSR();
            if (onlyFixedAtoms) {
                // The optimizer works on packed slots: ring atoms are mapped to them, and a ring
                // with an unselected atom is left out.
                List<int[]> selected = new ArrayList<>();
                for (int[] ring : crings) {
                    int j = 0;
                    while (j < ring.length && mg.getAtom(ring[j]).getZ() == FIXED_Z) {
                        ring[j] = atomMap[ring[j]];
                        j++;
                    }
                    if (j == ring.length) {
                        selected.add(ring);
                    }
                }
                crings = selected.toArray(new int[0][]);
            }

            //find out how many small rings the molecule contains
            int rc = 0;
            for (int i = 0; i < crings.length; i++) {
                int k = crings[i].length;
                // Small rings have at most MAX_RING_SIZE + 1 atoms, 9 with the current value.
                if (k < MAX_RING_SIZE + 2) {
                    rc++;
                }
            }
            groups = new int[rc][];
            for (int i = 0, k = 0; i < crings.length; i++) {
                if (crings[i].length < MAX_RING_SIZE + 2) {
                    groups[k++] = crings[i];
                }
            }
            int gl = groups.length;
            double[] rs = new double[gl];
            for (int i = 0; i < gl; i++) {
                // Circumradius of a regular n-gon with side 1.54 is 0.77 / sin(π/n). Example: n =
                // 6 gives 0.77 / 0.5 = 1.54; n = 4 gives about 1.089.
                rs[i] = 0.77d / Math.sin(Math.PI / groups[i].length);
            }
            opt.groupRadii = rs;
            opt.groupCenterX = new double[gl];
            opt.groupCenterY = new double[gl];
        }

        int[] am1 = null;
        int[] am2 = null;
        double[] lengths = null;
        // in1 must not be null here, as collectRingBonds reads its length.
        if (!onlyFixedAtoms && requireRelFixedAtoms) {
            IntVector atompairs = new IntVector();
            bcount = collectRingBonds(mg, in1, fixedmask, atompairs);
            am1 = new int[bcount];
            am2 = new int[bcount];
            lengths = new double[bcount];
            int index = 0;
            for (int i = 0; i < atompairs.size(); i++) {
                int ai1 = atompairs.get(i);
                if (ai1 < 0) {
                    continue;
                }
                i++;
                int ai2 = atompairs.get(i);
                am1[index] = ai1;
                am2[index] = ai2;

                MolAtom a1 = mg.getAtom(ai1);
                MolAtom a2 = mg.getAtom(ai2);
                double x = a1.getX() - a2.getX();
                double y = a1.getY() - a2.getY();

                lengths[index] = Math.sqrt(x * x + y * y);
                index++;
            }
        }

        int[] iterations = new int[1];
        iterations[0] = 0;
        double[] pc = new double[coords.length];

        opt.bondAtoms1 = ba1;
        opt.bondAtoms2 = ba2;
        opt.fixedAtoms = fixedAtoms;
        // Bond lookups in the optimizer use packed slots, as the bond ends do.
        int[][] slotPairs = new int[ba1.length][];
        for (int i = 0; i < ba1.length; i++) {
            slotPairs[i] = new int[] {ba1[i], ba2[i]};
        }
        opt.bondTable = new BondTable(coords.length / 2, slotPairs);
        opt.groups = groups;
        opt.extraAtoms1 = am1;
        opt.extraAtoms2 = am2;
        opt.extraDistances = lengths;

        boolean ok = true;

        try {
            // Any exception from minimize marks the run as failed instead of propagating; iterations[0]
            // is reported below as the iteration count.
            opt.minimize(coords, null, 0.00001, iterations, pc, System.currentTimeMillis());
        } catch (Exception ex) {
            if (maxdebugLevel > 0) {
                System.err.println("Optimization failed");
            }
            ok = false;
        }

        if (maxdebugLevel > 7) {
            System.err.println("Optimization: " + coords.length + " atoms");
            System.err.println(" Iterations " + iterations[0]);
        }

        // Added hydrogens are removed before the failure check, so the molecule gets its original
        // atom count back even when minimize throws. Removing from the highest index down keeps
        // the indices of the remaining added atoms valid.
        if (addHds) {
            for (int i = count - 1; i >= ocount; i--) {
                mg.removeAtom(i, -33);
            }
        }

        if (!ok) {
            return false;
        }

        // Coordinates are read back in the order they were packed. Added hydrogens sit after
        // ocount, so their optimized positions are dropped. On a NaN, the atoms already written
        // keep their new positions.
        for (int i = 0, j = 0; i < ocount; i++) {
            MolAtom a = mg.getAtom(i);
            if (!onlyFixedAtoms || a.getZ() == FIXED_Z) {
                double x = coords[j++];
                double y = coords[j++];
                if (Double.isNaN(x) || Double.isNaN(y)) {
                    // Problems occured during optimization!
                    if (maxdebugLevel > 0) {
                        System.err.println("Optimization failed");
                    }
                    return false;
                } else {
                    a.setXYZ(x, y, FIXED_Z);
                }
            }
        }
        return true;
    }

    static void addHydrogens(MoleculeGraph mg, boolean onlyFixedAtoms) {
        int count = mg.getAtomCount();

        // count is taken before adding, so new hydrogens never get hydrogens of their own. Only
        // atoms with fewer than three bonds and no triple bond get one hydrogen each.
        for (int i = 0; i < count; i++) {
            MolAtom a = mg.getAtom(i);

            int bc = a.getBondCount();
            boolean triple = false; // this will be true if a triple bond is present

            // NO H atoms to atoms with a triple bond
            for (int j = 0; j < bc && !triple; j++) {
                MolBond b = a.getBond(j);
                int type = b.getType();
                if (type == 3) {
                    triple = true;
                }
            }

            if (triple || bc >= 3) {
                continue;
            }
            if (onlyFixedAtoms && a.getZ() != FIXED_Z) {
                continue;
            }

            double[] ang = AtomBranchCoords.branchAngles2d(a, 1);

            // angle to add the hydrogen
            double alpha = ang[0] + ang[1];

            // The hydrogen goes 1.54 away, in the direction given by the sum of the two values
            // from branchAngles2d.
            double x = a.getX() + 1.54 * Math.cos(alpha);
            double y = a.getY() + 1.54 * Math.sin(alpha);

            // With onlyFixedAtoms the hydrogen gets FIXED_Z so the selection in
            // optimizeCoordinates includes it.
            double z = onlyFixedAtoms ? FIXED_Z : 0;
            MolAtom newH = new MolAtom(1, x, y, z);
            MolBond newHB = new MolBond(a, newH);

            mg.add(newH);
            mg.add(newHB);
        }

    }

    static int collectRingBonds(MoleculeGraph mg, int[] mark,
                                int fixedBit, IntVector pairs) {
        MoleculeGraph fgm = (MoleculeGraph) mg.clone();
        // Removing from the end keeps the indices of atoms not yet visited unchanged. Atoms past
        // the marks (added hydrogens) are removed too.
        for (int i = fgm.getAtomCount() - 1; i >= 0; i--) {
            if (i >= mark.length || (mark[i] & fixedBit) == 0) {
                fgm.removeAtom(i);
            }
        }

        // indexes maps an atom index in fgm back to mg; both keep ascending order.
        int[] indexes = new int[fgm.getAtomCount()];
        int an = 0;
        for (int i = 0; i < mark.length; i++) {
            if ((mark[i] & fixedBit) != 0) {
                indexes[an++] = i;
            }
        }

        MoleculeGraph[] gs = fgm.findFrags(SelectionMolecule.class, 1);
        int separators = 0;
        for (int j = 0; j < gs.length; j++) {
            MoleculeGraph gm = gs[j];
            for (int i = 0; i < gm.getAtomCount(); i++) {
                MolAtom atom = gm.getAtom(i);
                int ac = atom.getBondCount();
                // Atoms with at most one bond are skipped as centers, but their bonds are still
                // added from the other end.
                if (ac <= 1) {
                    continue;
                }
                int atomIdx = indexes[fgm.indexOf(atom)];
                for (int bi = 0; bi < ac; bi++) {
                    addBondPair(atomIdx,
                            indexes[fgm.indexOf(atom.getLigand(bi))], pairs);
                }
            }
            // A -1 closes each fragment once the list is non-empty; a fragment adding no pairs can
            // leave two -1 in a row, which readers skip.
            if (pairs.size() > 0) {
                pairs.add(-1);
                separators++;
            }
        }

        // Returns the number of pairs.
        return (pairs.size() - separators) / 2;
    }

    static void addBondPair(int i1, int i2, IntVector pairs) {

        // Pairs are unordered: (a, b) and (b, a) count as the same. The scan steps over -1
        // separators.
        boolean isNew = true;
        for (int i = 0; i < pairs.size(); i++) {
            int ai1 = pairs.get(i);
            if (ai1 < 0) {
                continue;
            }
            i++;
            int ai2 = pairs.get(i);
            if ((ai1 == i1 && ai2 == i2) || (ai1 == i2 && ai2 == i1)) {
                isNew = false;
                break;
            }
        }
        if (isNew) {
            pairs.add(i1);
            pairs.add(i2);
        }
    }

    //---------------------- some helper functions
    // the clean function uses ----------------------------------------


    static void placeSingleAtoms(MoleculeGraph mol,
                                            int[][] alres, BondTable bTable,
                                            int[] embed, int[] shortestPathsToSets,
                                            int[][] crings, int[][] atomrings) {
        // The threshold is the ring count plus one, so with rings the chain alignment wins only
        // when one level has more marked atoms than there are rings.
        if (alignToMajorAxis(alres, bTable, mol, embed, shortestPathsToSets, crings.length + 1)) {
            return;
        }
        CTransform3D rot = new CTransform3D();
        if (crings != null && crings.length > 0) {
            // calculate new orientation from the ring system: start from the
            // rings of the atom that is in the most rings

            int[] sring = null;
            // Picks the atom in the most rings, at least two; on ties the highest index wins, as
            // the scan runs downward with a strict comparison.
            for (int i = atomrings.length - 1; i >= 0; i--) {
                int l = atomrings[i].length;
                if (l > 1 && (sring == null || l > sring.length)) {
                    sring = atomrings[i];
                }
            }

            // No atom is shared by two rings: the first ring is turned about its centroid so its
            // most-bonded atom lies along the Y axis.
            if (sring == null) {
                DPoint3 p = new DPoint3();
                MolAtom first = null;
                int[] ring = crings[0];
                for (int i = ring.length - 1; i >= 0; i--) {
                    MolAtom a = mol.getAtom(ring[i]);
                    p.x += a.getX();
                    p.y += a.getY();
                    if (first == null || (first.getBondCount() < a.getBondCount())) {
                        first = a;
                    }
                }
                p.x /= ring.length;
                p.y /= ring.length;

                rot.setRotation(0, 0, 1, (Math.PI / 2) - p.angle2D(first.getX(),
                                                                   first.getY()));
                //orienting along the Y axis
                rot.setRotationCenter(p);
                mol.transform(rot);
            } else {

                IntVector svec = new IntVector(); // ring indices of the ring system
                for (int i = sring.length - 1; i >= 0; i--) {
                    svec.addElement(sring[i]);
                }

                // svec grows while it is iterated, so this collects every ring reachable through
                // shared atoms, each once.
                for (int ia = 0; ia < svec.size(); ia++) {
                    int cc = svec.get(ia);
                    int[] ring = crings[cc];
                    for (int io = ring.length - 1; io >= 0; io--) {
                        int atno = ring[io];
                        int[] rg2 = atomrings[atno];
                        for (int ir2 = rg2.length - 1; ir2 >= 0; ir2--) {
                            if (!svec.contains(rg2[ir2])) {
                                svec.addElement(rg2[ir2]);
                            }
                        }
                    }
                }

                // sring holds at least two rings, so cCompts has at least two rows for the
                // rotation below.
                int vlen = svec.size();
                double[][] cCompts = new double[vlen][2];

                for (int ia = 0; ia < vlen; ia++) {
                    int cc = svec.get(ia);
                    int[] ring = crings[cc];
                    for (int io = ring.length - 1; io >= 0; io--) {
                        MolAtom a = mol.getAtom(ring[io]);
                        cCompts[ia][0] += a.getX();
                        cCompts[ia][1] += a.getY();
                    }
                    cCompts[ia][0] /= ring.length;
                    cCompts[ia][1] /= ring.length;
                }
                //
                // places the pair of ring centers that are the farthest from
                // each other to the start of the array
                //
                if (cCompts.length > 2) {
                    moveFarthestPairFirst(cCompts);
                }

                DPoint3 cc = new DPoint3(cCompts[0][0], cCompts[0][1], 0.0);

                // Turns about the first center so the line to the second center becomes
                // horizontal.
                rot.setRotation(0, 0, 1, -cc.angle2D(cCompts[1][0], cCompts[1][1]));
                rot.setRotationCenter(cc);
                mol.transform(rot);
            }

        } else {
            // With no rings the threshold is 0, so the chain alignment is always tried.
            alignToMajorAxis(alres, bTable, mol, embed, shortestPathsToSets, 0);
        }

    }

    //---------
    static void restoreCenter(DPoint3 origin, MoleculeGraph mgraph) {
        CTransform3D tr = new CTransform3D();
        // A null origin leaves the molecule in place; only x and y are shifted.
        if (origin != null) {
            DPoint3 center = mgraph.calcCenter();
            tr.setIdentity();
            // the center of the graph is moved to origin
            tr.setTranslation(origin.x - center.x, origin.y - center.y, 0);
            mgraph.transform(tr);
        }

    }

    /**
     * @param   minTermHeightForPrincipalAlignment  lets change the weight of PrincipalAlignment
     */
    static boolean alignToMajorAxis(int[][] alres, BondTable bTable,
                                    MoleculeGraph mgraph,
                                    int[] embed, int[] shortestPathsToSets,
                                    int minTermHeightForPrincipalAlignment) {
        int natoms = embed.length;

        // The last entry holds the level count; other entries carry their level in the low 16
        // bits, which must stay below that count.
        int maxHeight = shortestPathsToSets[shortestPathsToSets.length - 1];

        int[] bks = new int[maxHeight]; // number of marked atoms on each level

        for (int i = 0; i < natoms; i++) {
            int s = shortestPathsToSets[i] & 0xffff;
            if ((embed[i] & 2) != 0) {
                if (s > 0) {
                    bks[s]++;
                }
            }
        }
        int maxl = 0;
        int pickup = -1;
        // Level 0 is never picked; on ties the lowest level wins.
        for (int i = 1; i < maxHeight; i++) {
            if (bks[i] > maxl) {
                maxl = bks[i];
                pickup = i;
            }
        }

        if (maxl < minTermHeightForPrincipalAlignment) {
            return false;
        }

        boolean otherSide = false;
        // Reached only with threshold 0. Falls back to atoms with the 0x20 bit; the last such atom
        // decides the level, and the rotation gets an extra π/6.
        if (maxl == 0) {
            // if no level has marked atoms
            // chose the level that has atoms with the 0x20 bit


            for (int i = 0; i < natoms; i++) {
                int s = shortestPathsToSets[i] & 0xffff;
                if ((embed[i] & 0x20) != 0) {
                    if (s > 0) {
                        pickup = s;
                        otherSide = true;
                    }
                }
            }
        }
        MolAtom start = null;
        MolAtom next = null;
        if (pickup > 0) {
            int firstAtom = -1;
            for (int i = 0; i < natoms; i++) {
                int s = shortestPathsToSets[i] & 0xffff;
                if (s == pickup) {
                    firstAtom = i;
                    break;
                }
            }
            if (firstAtom < 0) {
                return false;
            }
            // looking for the (first) chain atom on each side

            int neighbor = findNeighborWithLabel(pickup, alres[firstAtom], shortestPathsToSets);

            if (neighbor < 0) {
                return false;
            }

            // The chain through firstAtom is walked to both ends: chainEnd away from neighbor,
            // next away from firstAtom.
            int chainEnd = findChainEnd(pickup, firstAtom,
                                        neighbor, alres, shortestPathsToSets);
            // With an even count on the picked level, start moves one more step to a same-level
            // neighbor of the chain end.
            if (maxl % 2 == 0) {
                if (!otherSide) {
                    chainEnd = findNeighborWithLabel(pickup, alres[chainEnd], shortestPathsToSets);
                }
            }
            start = mgraph.getAtom(chainEnd);
            next = mgraph.getAtom(findChainEnd(pickup, neighbor,
                                               firstAtom, alres, shortestPathsToSets));

        } else {
            // Without a level, only a three-atom molecule is handled: its atoms with one bond
            // become start and next.
            if (natoms != 3) {
                return false;
            } else {

                for (int i = 0; i < natoms; i++) {
                    MolAtom tatom = mgraph.getAtom(i);
                    if (tatom.getBondCount() == 1) {
                        if (start == null) {
                            start = tatom;
                        } else if (next == null) {
                            next = tatom;
                        }
                    }
                }
            }
        }
        DPoint3 sloc = start.getLocation();
        double rotAngle = sloc.angle2D(next.getX(), next.getY());
        if (otherSide == true) {
            rotAngle -= Math.PI / 6;
        }
        CTransform3D rot = new CTransform3D();
        rot.setIdentity();
        rot.setRotation(0, 0, 1, -rotAngle);
        rot.setRotationCenter(sloc);
        mgraph.transform(rot);

        return true;

    }

    /**
     * Follows the first matching ligand from the end of the list, never stepping straight back,
     * and returns the last atom reached; recursion depth equals chain length.
     */
    static int findChainEnd(int level, int index, int comeFrom,
                            int[][] alres, int[] shortestPathsToSets) {
        int[] lgs = alres[index]; // look to the ligands
        for (int i = lgs.length - 1; i >= 0; i--) {
            int rep = lgs[i];
            // follow the ligand with the same label, not going back
            if ((shortestPathsToSets[rep] & 0xffff) == level &&
                comeFrom != rep) {
                return findChainEnd(level, rep, index, alres, shortestPathsToSets);
            }
        }
        return index;
    }

    static int findNeighborWithLabel(int level, int[] ligands,
                                     int[] shortestPathsToSets) {
        // Returns the last ligand in the list on the wanted level, or -1.
        for (int i = ligands.length - 1; i >= 0; i--) {
            if ((shortestPathsToSets[ligands[i]] & 0xffff) == level) {
                return ligands[i];
            }
        }
        return -1;
    }

    static void moveFarthestPairFirst(double[][] points) {
        // the 0 and 1 element will point to the farthest pair

        int len = points.length;
        double maxDistSquared = 0;
        int ia = -1;
        int ib = -1;
        double[] pair = null;
        double d = 0;
        // Needs at least two points at nonzero distance, otherwise ia and ib stay -1. Ties keep
        // the first pair found.
        for (int i = 0; i < len - 1; i++) {
            double[] ai = points[i];
            for (int j = i + 1; j < len; j++) {
                d = distanceSquared(ai, points[j]);
                if (maxDistSquared < d) {
                    maxDistSquared = d;
                    ia = i;
                    ib = j;
                }
            }
        }
        // The swaps stay correct when ia is 1: the first moves the old first point to slot 1, the
        // second moves it on to slot ib.
        pair = points[0];
        points[0] = points[ia];
        points[ia] = pair;
        pair = points[1];
        points[1] = points[ib];
        points[ib] = pair;
    }

    // spreads the compact arrays dha and dp over places and alres,
    // skipping atoms with z == 5.0
    static void mapAtomFlags(int[] places, int[] dha, int[] alres, int[] dp,
                             MoleculeGraph mol) {
        int l = 0;
        int s = places.length;
        for (int i = 0; i < s; i++) {
            // Atoms with z exactly 5.0 take no entry from the compact arrays and keep their old
            // values; l advances only for the others.
            if (mol.getAtom(i).getZ() != 5.0) {
                places[i] = dha[l];
                alres[i] = dp[l++];
            }
        }
        //the last element is always copied.
        alres[alres.length - 1] = dp[dp.length - 1];
    }

    // just for two dimensions
    static boolean isPointInPolygon(double[] polygon, double[] point) {
        boolean r = false;
        double px = point[0];
        double py = point[1];
        int len = polygon.length / 2;

        for (int i = 0, j = len - 1; i < len; j = i++) {
            // Half-open test on y: a vertex counts for only one of its two edges, and horizontal
            // edges never pass, so the division below never has a zero denominator.
            if ((polygon[i * 2 + 1] <= py && py < polygon[j * 2 + 1]) ||
                (polygon[j * 2 + 1] <= py &&
                 py < polygon[i * 2 + 1])) {
                // Even-odd rule: each edge crossed by the ray from the point toward +x toggles the
                // result; polygon holds x0, y0, x1, y1, ...
                if (px <
                    ((polygon[j * 2] - polygon[i * 2]) *
                     (py - polygon[i * 2 + 1]) / (polygon[j * 2 + 1] - polygon[i * 2 + 1])) +
                    polygon[i * 2]) {
                    r = !r;
                }
            }
        }
        return r;
    }

/*
 * The <tt>Clean2D</tt> class contains methods for generating 2D structure.
 */

    static final double SCALE_TWO = 2;

    /*
     * Rings smaller than this size are treated as small rings.
     */

    final static int FLAG_TWO = 2;

    final static int FLAG_FOUR = 4;

    /**
     * Hexagonal ring size.
     */
    final static int HEXAGON_SIZE = 6;

    static final int COUNT_LIMIT = 4999;

    /**
     * Returns the distance between two bonds in 2D.
     *
     * @param bond1 first bond
     * @param bond2 second bond
     * @return the distance
     */
    static double bondDistance(MolBond bond1, MolBond bond2) {
        MolAtom a1 = bond1.getAtom1();
        MolAtom a2 = bond1.getAtom2();
        MolAtom a3 = bond2.getAtom1();
        MolAtom a4 = bond2.getAtom2();
        double x1 = a1.getX();
        double y1 = a1.getY();
        double x2 = a2.getX();
        double y2 = a2.getY();
        double x3 = a3.getX();
        double y3 = a3.getY();
        double x4 = a4.getX();
        double y4 = a4.getY();

        double distance = 999;
        double s;
        double candidate;

        double dxA = x2 - x1;
        double dyA = y2 - y1;
        double dxB = x4 - x3;
        double dyB = y4 - y3;

        double lengthASquared = dxA * dxA + dyA * dyA;
        double lengthA = Math.sqrt(lengthASquared);

        double lengthBSquared = dxB * dxB + dyB * dyB;
        double lengthB = Math.sqrt(lengthBSquared);

        // perpendicular distances of endpoints whose foot lies on the other bond
        s = (dxA * (x3 - x1) + dyA * (y3 - y1)) / lengthASquared;

        if (s >= 0.0 && s <= 1.0) {
            distance = Math.min(distance,
                    Math.abs((dyA * (x3 - x1) - dxA * (y3 - y1)) / lengthA));
        }

        s = (dxA * (x4 - x1) + dyA * (y4 - y1)) / lengthASquared;

        if (s >= 0.0 && s <= 1.0) {
            distance = Math.min(distance,
                    Math.abs((dyA * (x4 - x1) - dxA * (y4 - y1)) / lengthA));
        }

        s = (dxB * (x1 - x3) + dyB * (y1 - y3)) / lengthBSquared;

        if (s >= 0.0 && s <= 1.0) {
            distance = Math.min(distance,
                    Math.abs(
                    (dyB * (x1 - x3) - dxB * (y1 - y3)) / lengthB));
        }

        s = (dxB * (x2 - x3) + dyB * (y2 - y3)) / lengthBSquared;

        if (s >= 0.0 && s <= 1.0) {
            distance = Math.min(distance,
                    Math.abs(
                    (dyB * (x2 - x3) - dxB * (y2 - y3)) / lengthB));
        }

        // 999 is the "nothing found" start value, so any result of 998 or more also falls through
        // to the endpoint phase.
        if (distance < 998) {
            return distance;
        }

        // no perpendicular foot on the other bond: use endpoint distances
        s = (dxA * (x3 - x1) + dyA * (y3 - y1)) / lengthA;

        if (s < 0.0) {
            candidate = Math.sqrt(
                    (x1 - x3) * (x1 - x3) + (y1 - y3) * (y1 - y3));
        } else {
            if (s > 1.0) {
                candidate = Math.sqrt(
                        (x2 - x3) * (x2 - x3) + (y2 - y3) * (y2 - y3));
            } else {
                candidate = (dyA * (x3 - x1) - dxA * (y3 - y1)) / lengthA;
            }
        }
        distance = Math.abs(candidate);

        s = (dxA * (x4 - x1) + dyA * (y4 - y1)) / lengthA;

        if (s < 0.0) {
            candidate = Math.sqrt(
                    (x1 - x4) * (x1 - x4) + (y1 - y4) * (y1 - y4));
        } else {
            if (s > 1.0) {
                candidate = Math.sqrt(
                        (x2 - x4) * (x2 - x4) + (y2 - y4) * (y2 - y4));
            } else {
                candidate = (dyA * (x4 - x1) - dxA * (y4 - y1)) / lengthA;
            }
        }
        distance = Math.min(distance, Math.abs(candidate));

        s = (dxB * (x1 - x3) + dyB * (y1 - y3)) / lengthB;

        if (s < 0.0) {
            candidate = Math.sqrt(
                    (x3 - x1) * (x3 - x1) + (y3 - y1) * (y3 - y1));
        } else {
            if (s > 1.0) {
                candidate = Math.sqrt(
                        (x4 - x1) * (x4 - x1) + (y4 - y1) * (y4 - y1));
            } else {
                candidate = (dyB * (x1 - x3) - dxB * (y1 - y3)) / lengthB;
            }
        }
        distance = Math.min(distance, Math.abs(candidate));

        s = (dxB * (x2 - x3) + dyB * (y2 - y3)) / lengthB;

        if (s < 0.0) {
            candidate = Math.sqrt(
                    (x3 - x2) * (x3 - x2) + (y3 - y2) * (y3 - y2));
        } else {
            if (s > 1.0) {
                candidate = Math.sqrt(
                        (x4 - x2) * (x4 - x2) + (y4 - y2) * (y4 - y2));
            } else {
                candidate = (dyB * (x2 - x3) - dxB * (y2 - y3)) / lengthB;
            }
        }
        distance = Math.min(distance, Math.abs(candidate));

        return distance;
    }

    /**
     * <code>crossing</code> returns <code>true</code> if the two bonds
     * cross, <code>false</code> otherwise.
     */
    public static boolean crossing(MolBond bond1, MolBond bond2) {
        double delta = 0.01;
        MolAtom b1a1 = bond1.getAtom1();
        MolAtom b1a2 = bond1.getAtom2();
        MolAtom b2a1 = bond2.getAtom1();
        MolAtom b2a2 = bond2.getAtom2();
        double x11 = b1a1.getX();
        double x12 = b1a2.getX();
        double y11 = b1a1.getY();
        double y12 = b1a2.getY();
        double x21 = b2a1.getX();
        double x22 = b2a2.getX();
        double y21 = b2a1.getY();
        double y22 = b2a2.getY();
        double minX = x11;
        double maxX = x12;
        double minY = y11;
        double maxY = y12;
        double OminX = x21;
        double OmaxX = x22;
        double OminY = y21;
        double OmaxY = y22;
        if (x12 < x11) {
            minX = x12;
            maxX = x11;
        }
        if (x22 < x21) {
            OminX = x22;
            OmaxX = x21;
        }
        // interval overlap tests on x
        if (!rangesOverlap(minX, maxX, OminX, OmaxX)) {
            return false;
        }
        if (y12 < y11) {
            minY = y12;
            maxY = y11;
        }
        if (y22 < y21) {
            OminY = y22;
            OmaxY = y21;
        }
        if (!rangesOverlap(minY, maxY, OminY, OmaxY)) {
            return false;
        }
        double dx1 = x12 - x11;
        double dx2 = x22 - x21;
        double dy1 = y12 - y11;
        double dy2 = y22 - y21;
        // A vertical bond gives an infinite slope. A zero-length bond gives NaN, which equals
        // nothing, so it never counts as parallel.
        double m1 = dy1 / dx1;
        double m2 = dy2 / dx2;
        double xi = 0.0;

        // Equal slopes with overlapping boxes are reported as crossing even when the bonds lie
        // side by side. Two vertical bonds also land here, as infinity equals infinity.
        if (m1 == m2) {
            return true;// parallel lines
        }
        if (dx1 != 0 && dx2 != 0) {
            // x of the intersection of the two lines, solved from y11 + m1(x - x11) = y21 + m2(x -
            // x21).
            xi = (x11 * m1 - x21 * m2 + y21 - y11) / (m1 - m2);
        } else {
            if (dx1 == 0) {
                xi = x12;// bond1 is vertical
            }
            if (dx2 == 0) { // bond2 is vertical
                xi = x21;
            }
        }

        // further range comparison
        if (xi >= minX - delta && xi <= maxX + delta
                && xi >= OminX - delta && xi <= OmaxX + delta) {
            return true;
        }
        return false;
    }

    static boolean rangesOverlap(final double rangeAStart,
            final double rangeAEnd,
            final double rangeBStart,
            final double rangeBEnd) {
        // Intervals are closed, and each start must not exceed its end. Touching ends count, so
        // [0, 1] and [1, 2] overlap.
        if (rangeAStart <= rangeBStart) {
            if (rangeAEnd >= rangeBStart) {
                return true;
            } else {
                return false;
            }
        } else if (rangeAStart <= rangeBEnd) {
            return true;
        }
        return false;
    }

    /**
     * <code>atLeastThreeEqual</code> tells if at least three of the four
     * values are equal.
     */
    static boolean atLeastThreeEqual(int n1,
            int n2,
            int n3,
            int n4) {
        // Counts the equal pairs among the six possible ones. Three equal values make three pairs
        // and all four make six. Two matched pairs such as (1, 1, 2, 2) make only two and give
        // false.
        int nEqualNo = 0;

        if (n1 == n2) {
            nEqualNo++;
        }

        if (n1 == n3) {
            nEqualNo++;
        }

        if (n1 == n4) {
            nEqualNo++;
        }

        if (n2 == n3) {
            nEqualNo++;
        }

        if (n2 == n4) {
            nEqualNo++;
        }

        if (n3 == n4) {
            nEqualNo++;
        }

        return (nEqualNo > 2) ? true : false;
    }

    /**
     * <code>normalizeAngle</code> maps the angle into [0, 2*PI);
     * NaN gives 0.
     */
    static double normalizeAngle(double angle) {
        if (Double.isNaN(angle)) {
            return 0.0;
        }
        // Java's % keeps the sign of the dividend, so angles below -2*PI are still negative after
        // one step and recurse. Example: -7 becomes -0.717, then 5.566. An infinite angle yields
        // NaN here and ends as 0 on the next call.
        angle = (angle + 2 * Math.PI) % (2 * Math.PI);
        return (angle >= 0.0) ? angle : normalizeAngle(angle);
    }

    static double zeroIfTiny(double d) {
        // The band is open: exactly 0.001 or -0.001 is kept, and NaN passes through unchanged.
        return (d < 0.001 && d > -0.001) ? 0 : d;
    }

    /**
     * <code>copyMatrix</code> Fast matrix copy.
     *
     * @param fromMatrix <code>double[][]</code> source matrix
     * @param toMatrix <code>double[][]</code> target matrix
     */
    static void copyMatrix(final double[][] fromMatrix,
            final double[][] toMatrix) {
        // Assumes a square source, since the row count is also used as the column count. Every
        // target row must be at least that long.
        int squareSize = fromMatrix.length;

        for (int i = squareSize - 1; i >= 0; --i) {
            System.arraycopy(fromMatrix[i], 0, toMatrix[i], 0, squareSize);
        }
    }

    /**
     * <code>isTimeLimitReached</code> checks whether a time limit has been
     * exceeded. If a session time limit is set, only that one is checked.
     *
     * @param startTime <code>long</code> reference value for
     * the session start.
     * @param sessionTimeLimit <code>long</code> time amount
     * in msec allowed for the session.
     * @param startSH <code>long</code> reference value
     * for the search algorithm start
     * @param timeLimitSH <code>long</code> time amount
     * in msec allowed for the search algorithm
     * @return true if the checked time limit has been exceeded
     */
    static boolean isTimeLimitReached(final long startTime,
            final long sessionTimeLimit,
            final long startSH,
            final long timeLimitSH) {
        // A positive session limit wins, and the search limit is then ignored. Zero or negative
        // limits mean no limit. The comparison is strict, so a limit counts as reached only once
        // it is exceeded.
        if (sessionTimeLimit > 0) {
            boolean status = startTime + sessionTimeLimit
                    < System.currentTimeMillis();
            if (status && Clean2D.errorMessageLevel == 1) {
                // Integer division prints whole seconds, so 1500 ms shows as "1s".
                System.err.println("Time limit "
                        + sessionTimeLimit / 1000 + "s reached.");
            }
            return status;
        }
        if (timeLimitSH > 0) {
            boolean status = startSH + timeLimitSH
                    < System.currentTimeMillis();
            if (status && Clean2D.errorMessageLevel == 1) {
                System.err.println("Time limit "
                        + timeLimitSH / 1000 + "s reached.");
            }
            return status;
        }
        return false;
    }

    /**
     * Fills an array with the coordinates of a given acyclic fragment.
     * The first atom is placed at (0, 0), the second at (1.54, 0), and each
     * further atom is placed from the two preceding ones using the angle
     * between their bonds. The function does not check for errors.
     *
     * @param atomIndices <code>int[]</code> atom indices of the chain
     * @param xy <code>double[]</code> coordinates of the atoms will go here,
     * it is assumed that the array is long enough to receive the coordinates.
     * For the ith atom its assigned coordinates, x and y,
     * will be at 2i and 2i+1 positions respectively.
     * @param bondTable <code>BondTable</code>
     * @param angles <code>double[][]</code> angles indexed by bond indices
     */
    static final void placeChainCoordinates(final int[] atomIndices,
            final double[] xy,
            final BondTable bondTable,
            final double[][] angles,
            final MoleculeGraph moleculeGraph) {
        double[] last1Coords = new double[2];// (i-2)th atom coordinates
        double[] last2Coords = new double[2];// (i-1)th atom coordinates
        double[] currentCoords = new double[2];// currently placed atom coords
        int nofAtoms = atomIndices.length;

        // Seeds the first two atoms one 1.54 bond apart along x. These four entries are written
        // even for a one-atom chain, so xy needs at least four.
        xy[0] = 0.0;
        xy[1] = 0.0;
        xy[2] = 1.54;
        xy[3] = 0.0;

        for (int i = 2; i < nofAtoms; i++) {
            int atomIndex0 = atomIndices[i - 2];
            int atomIndex1 = atomIndices[i - 1];
            int atomIndex2 = atomIndices[i];
            // Consecutive atoms of the chain must be bonded, since the angle table is indexed by
            // the two bond indices around the middle atom.
            double angle = angles[bondTable.getBondIndex(atomIndex0,
                    atomIndex1)][bondTable.getBondIndex(atomIndex1,
                    atomIndex2)];

            last1Coords[0] = xy[(i - 2) * 2];
            last1Coords[1] = xy[(i - 2) * 2 + 1];
            last2Coords[0] = xy[(i - 1) * 2];
            last2Coords[1] = xy[(i - 1) * 2 + 1];
            // The scratch arrays are reused on every step; the result is copied into xy before the
            // next iteration overwrites it.
            placeByRotation(last1Coords, last2Coords, currentCoords, angle);
            xy[i * 2] = currentCoords[0];
            xy[i * 2 + 1] = currentCoords[1];
        }
    }

    /**
     * <code>isCompact</code> rotates the coordinates so that the first and
     * the last atoms lie on a horizontal line, then tells if the smaller
     * side ratio of the bounding box is below the given limit.
     *
     * @param xy <code>double[]</code> coordinates
     * @param nofAtoms <code>int</code> number of atoms
     * @param compactLimit ratio limit
     * @return <code>boolean</code> true if the ratio is below the limit
     */
    static final boolean isCompact(final double xy[],
            final int nofAtoms,
            final double compactLimit) {
        DPoint3 atom0 = new DPoint3(xy[0], xy[1], 0);
        double lastAngle = atom0.angle2D(xy[2 * nofAtoms - 2],
                xy[2 * nofAtoms - 1]);

        // Rotates the caller's xy in place about the first atom by minus the angle to the last
        // atom, so those two atoms end up level.
        final CTransform3D transform = new CTransform3D();
        transform.setIdentity();
        //rotates back
        transform.setRotation(0.0, 0.0, 1.0, -lastAngle);
        transform.setRotationCenter(atom0);
        transformPoints2D(xy, transform);

        //[0] - min x, [1] - max x, [2] - min y, [3] - max y
        double[] extreme = {1000, -1000, 1000, -1000};

        for (int i = 0; i < nofAtoms; i++) {
            double x = xy[2 * i];
            double y = xy[2 * i + 1];
            if (x > extreme[1]) {
                extreme[1] = x;
            }
            if (x < extreme[0]) {
                extreme[0] = x;
            }
            if (y > extreme[3]) {
                extreme[3] = y;
            }
            if (y < extreme[2]) {
                extreme[2] = y;
            }
        }

        // Width over height, inverted when above 1, so the ratio lies in [0, 1] and a smaller
        // value is a more elongated box. Example: a box 6 wide and 2 tall gives 3, then 1/3.
        double ratio = Math.abs((extreme[1] - extreme[0])
            / (extreme[3] - extreme[2]));
        ratio = (ratio > 1.0) ? 1 / ratio : ratio;

        return (ratio < compactLimit) ? true : false;
    }

    /**
     * Hexagon ring template.
     * <code>setRingTemplateA</code>
     *
     * @param xyz an <code>array of DPoint3</code> value
     */
    static void setRingTemplateA(DPoint3[] xyz) {
        // A regular hexagon with 1.54 sides, starting with a vertical edge up from the origin:
        // 1.3336791 is 1.54 * cos 30 degrees and 2.31 is 1.54 + 0.77. The points must already
        // exist; only their fields are set.
        xyz[0].x = 0.0;//atom 0
        xyz[0].y = 0.0;
        xyz[0].z = 0.0;
        xyz[1].x = 0.0;//atom 1
        xyz[1].y = BOND_LENGTH_CC;
        xyz[1].z = 0.0;
        xyz[2].x = HEXAGON_HALF_WIDTH;//atom 2
        xyz[2].y = 2.31;
        xyz[2].z = 0.0;
        xyz[3].x = HEXAGON_WIDTH;//atom 3
        xyz[3].y = BOND_LENGTH_CC;
        xyz[3].z = 0.0;
        xyz[4].x = HEXAGON_WIDTH;//atom 4
        xyz[4].y = 0.0;
        xyz[4].z = 0.0;
        xyz[5].x = HEXAGON_HALF_WIDTH;//atom 5
        xyz[5].y = -0.77;
        xyz[5].z = 0.0;
    }

    /**
     * Pentagon ring template.
     * <code>setRingTemplateB</code>
     *
     * @param ringCoords an <code>array of dpoints</code> value
     */
    static void setRingTemplateB(DPoint3[] ringCoords) {
        // A regular pentagon with 1.54 sides, again starting with a vertical edge: 1.4646324 is
        // 1.54 * cos 18 degrees, 0.47586 is 1.54 * sin 18 degrees, and 2.3698136 adds 1.54 * sin
        // 36 degrees.
        ringCoords[0].x = 0.0;//atom 0
        ringCoords[0].y = 0.0;
        ringCoords[0].z = 0.0;

        ringCoords[1].x = 0.0;//atom 1
        ringCoords[1].y = BOND_LENGTH_CC;
        ringCoords[1].z = 0.0;

        ringCoords[2].x = PENTAGON_X_OFFSET;//atom 2
        ringCoords[2].y = 2.01586;
        ringCoords[2].z = 0.0;

        ringCoords[3].x = 2.3698136;//atom 3
        ringCoords[3].y = 0.77;
        ringCoords[3].z = 0.0;

        ringCoords[4].x = PENTAGON_X_OFFSET;//atom 4
        ringCoords[4].y = -PENTAGON_Y_OFFSET;
        ringCoords[4].z = 0.0;
    }

    /**
     * Checks if the <code>moleculeGraph</code> is collapsed.
     * See {@link #checkMolCollapsion(MoleculeGraph, int[])}.
     *
     * @param moleculeGraph source molecule
     */
    public static boolean checkMolCollapsion(final MoleculeGraph moleculeGraph) {
        return checkMolCollapsion(moleculeGraph, null);
    }

    /**
     * Checks if the <code>moleculeGraph</code> is collapsed, that is if an atom
     * has undefined coordinates or two or more atoms have nearly the same
     * coordinates. Pairs where both atoms are flagged as fixed are skipped.
     *
     * @param moleculeGraph to be checked
     * @param atomTypes int[] with the atom flags (can be null)
     * @return true if the molecule is collapsed.
     */
    public static boolean checkMolCollapsion(final MoleculeGraph moleculeGraph,
                                            final int[] atomTypes) {
        final int nofAtoms = moleculeGraph.getAtomCount();

        for (int i = 0; i < nofAtoms; i++) {
            MolAtom atom1 = moleculeGraph.getAtom(i);
            double x1 = atom1.getX();
            double y1 = atom1.getY();

            // An undefined coordinate on atom i counts as collapse whatever its flag.
            if (Double.isNaN(x1) || Double.isNaN(y1)) {
                return true;
            }

            // Without atomTypes every atom is treated as changeable. When atomTypes is given, it
            // must cover every atom index.
            boolean atom1Changeable = atomTypes == null || ((atomTypes[i] & 0x2000) == 0);
            for (int j = i + 1; j < nofAtoms; j++) {
                MolAtom atom2 = moleculeGraph.getAtom(j);
                double x2 = atom2.getX();
                double y2 = atom2.getY();

                boolean atom2Changeable = atomTypes == null || ((atomTypes[j] & 0x2000) == 0);
                // The test is a square box, not a circle: both |dx| and |dy| must be under 0.0154,
                // one hundredth of the 1.54 bond length. A NaN on atom j counts only when at least
                // one of the two atoms lacks the 0x2000 flag.
                if ((atom1Changeable || atom2Changeable) && (
                        (Double.isNaN(x2) || Double.isNaN(y2))
                        || ((Math.abs(x1 - x2) < COINCIDENCE_TOLERANCE)
                                && (Math.abs(y1 - y2) < COINCIDENCE_TOLERANCE)))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gives coordinates to atoms with undefined ones and moves apart atoms
     * that nearly coincide, restarting the scan after every change.
     *
     * @param moleculeGraph the molecule to modify
     */
    static void separateOverlappingAtoms(final MoleculeGraph moleculeGraph) {
        // One tenth of the 1.54 bond length. Each atom given a coordinate is placed one step
        // further along that axis than the previous one, starting from 0.
        final double step = 0.15400000000000003;
        double collisionXPlus = 0.0;
        double collisionYPlus = 0.0;
        int nofAtoms = moleculeGraph.getAtomCount();
        int i0 = 0;
        do {
            boolean isReiterationAfterCollision = false;
            MolAtom a1 = moleculeGraph.getAtom(i0);
            double x1 = a1.getX();
            double y1 = a1.getY();
            if (Double.isNaN(x1)) {
                a1.setX(collisionXPlus);
                collisionXPlus += step;
                isReiterationAfterCollision = true;
            }
            if (Double.isNaN(y1)) {
                a1.setY(collisionYPlus);
                collisionYPlus += step;
                isReiterationAfterCollision = true;
            }
            // The scan stops at the first change because x1 and y1 may then be stale. The outer
            // loop restarts from atom 0, so the method ends only after a full pass with no change.
            for (int i1 = i0 + 1; (i1 < nofAtoms)
                    && (!isReiterationAfterCollision); i1++) {
                MolAtom a2 = moleculeGraph.getAtom(i1);
                double x2 = a2.getX();
                double y2 = a2.getY();
                if (Double.isNaN(x2)) {
                    a2.setX(collisionXPlus);
                    x2 = a2.getX();
                    collisionXPlus += step;
                    isReiterationAfterCollision = true;
                }
                if (Double.isNaN(y2)) {
                    a2.setY(collisionYPlus);
                    y2 = a2.getY();
                    collisionYPlus += step;
                    isReiterationAfterCollision = true;
                }
                boolean collided = ((Math.abs(x1 - x2) < COINCIDENCE_TOLERANCE)
                        && (Math.abs(y1 - y2) < COINCIDENCE_TOLERANCE));
                if (collided) {
                    // Moves the second atom 0.0154 + 0.154 = 0.1694 diagonally from the first. Any
                    // new collision this causes is found on the rescan.
                    a2.setX(x1 + COINCIDENCE_TOLERANCE + step);
                    a2.setY(y1 + COINCIDENCE_TOLERANCE + step);
                    isReiterationAfterCollision = true;
                }
            }
            i0++;
            if (isReiterationAfterCollision) {
                i0 = 0;
            }
        } while (i0 < nofAtoms);
    }

    static boolean hasOverlappingMolecules(final MoleculeGraph[] molecules) {
        final int moleculesNo = molecules.length;

        for (int i1 = 0; i1 < moleculesNo; i1++) {
            MoleculeGraph mi = molecules[i1];
            DPoint3 miC = mi.calcCenter();
            for (int i2 = i1 + 1; i2 < moleculesNo; i2++) {
                MoleculeGraph mj = molecules[i2];
                // Only molecules with the same atom count are compared; centres closer than 0.154
                // count as overlapping.
                if (mi.getAtomCount() == mj.getAtomCount()) {
                    DPoint3 mjC = mj.calcCenter();

                    double distance = miC.distance2D(mjC);
                    if (distance < 0.154) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Collects the bonds whose both atoms carry the 0x200000 flag, and moves
     * the nearly vertical ones among them to the positions of the last
     * remaining non-vertical ones, then reorders the bonds of the molecule
     * accordingly.
     *
     * @param moleculeGraph <code>Molecule</code>
     * @param flags <code>int[]</code>
     */
    static void sortBondsForStereo(final MoleculeGraph moleculeGraph,
                                   final int[] flags) {
        BitSet chiralBonds = null;
        BitSet verticalChiralBonds = null;

        final int nofBonds = moleculeGraph.getBondCount();

        for (int i = 0; i < nofBonds; i++) {
            final MolBond bond = moleculeGraph.getBond(i);
            final MolAtom atom1 = bond.getAtom1();
            final MolAtom atom2 = bond.getAtom2();
            final int ai1Ind = moleculeGraph.indexOf(atom1);
            final int ai2Ind = moleculeGraph.indexOf(atom2);
            final int a1Flag = flags[ai1Ind];
            final int a2Flag = flags[ai2Ind];

            // flags is indexed by atom index and must cover every atom. Only bonds with both atoms
            // carrying 0x200000 are considered.
            if ((a1Flag & 0x200000) != 0
                    && (a2Flag & 0x200000) != 0) {
                if (chiralBonds == null) {
                    chiralBonds = new BitSet(nofBonds);
                }
                chiralBonds.set(i);
                final double deltaX = Math.abs(atom1.getX() - atom2.getX());
                // Vertical means the x coordinates differ by at most 0.001; the y difference is
                // not looked at.
                boolean vertical = deltaX <= 0.001;
                if (vertical) {
                    if (verticalChiralBonds == null) {
                        verticalChiralBonds = new BitSet(nofBonds);
                    }
                    verticalChiralBonds.set(i);
                }
            }
        }
        if (verticalChiralBonds != null) {
            MolBond[] bondArray = new MolBond[nofBonds];
            for (int i = 0; i < nofBonds; i++) {
                bondArray[i] = moleculeGraph.getBond(i);
            }

            // After this, chiralBonds holds only the flagged bonds that are not vertical. It is
            // never null here, because every vertical bond was also flagged.
            chiralBonds.xor(verticalChiralBonds);

            for (int i1 = verticalChiralBonds.nextSetBit(0); i1 >= 0;
                    i1 = verticalChiralBonds.nextSetBit(i1 + 1)) {
                // Each vertical flagged bond, taken in ascending order, trades places with the
                // highest-indexed flagged non-vertical bond not yet used. Clearing that bit
                // consumes it. Example: flagged bonds 1 (vertical), 3 and 5 put bond 5 at position
                // 1 and bond 1 at position 5. The loop stops once no unused non-vertical bond lies
                // above i1; an empty set gives length() 0 and so i2 of -1.
                int i2 = chiralBonds.length() - 1;
                if (i2 <= i1) {
                    break;
                }
                //swaps the two bonds
                chiralBonds.clear(i2);
                // Both sides are read from moleculeGraph rather than bondArray. A vertical index
                // and a non-vertical index are each used at most once, so no swapped entry is read
                // again.
                bondArray[i1] = moleculeGraph.getBond(i2);
                bondArray[i2] = moleculeGraph.getBond(i1);
            }
            moleculeGraph.sortBondsAccordingTo(bondArray);
        }
    }

    /**
     * Returns the BitSet of bonds which belong to a ring with size
     * less then MAX_RING_SIZE.
     *
     * @param mol <code>Molecule</code> whose rings are traversed
     * @return a <code>BitSet</code> value with bits set for the bonds
     * of the small rings.
     */
    static BitSet smallRingBonds(final Molecule mol) {
        final BitSet smallRingBonds = new BitSet();
        final BondTable bondTable = mol.getBondTable();
        final int[][] ringsTopol = mol.getSSSR();

        for (int i1 = 0; i1 < ringsTopol.length; i1++) {
            final int[] atoms = ringsTopol[i1];
            final int ringSize = atoms.length;

            if (ringSize < MAX_RING_SIZE) {
                for (int i2 = 0; i2 < ringSize; i2++) {
                    // The ring's atoms are taken in cyclic order, so consecutive pairs plus the
                    // last-to-first pair give all ring bonds; a 6-ring sets 6 bits. MAX_RING_SIZE
                    // itself is excluded, so rings of up to 7 atoms count.
                    int bi = bondTable.getBondIndex(atoms[i2],
                            atoms[(i2 + 1) % ringSize]);
                    smallRingBonds.set(bi);
                }
            }
        }
        return smallRingBonds;
    }

    /**
     * Checks if the mapped bonds which can be cis/trans and are not in
     * <code>ctBonds</code> have the same cis/trans configuration in both
     * graphs. For bonds of the mirror with only one mapped atom a hydrogen
     * is added to the template and the mapping is extended with it.
     *
     * @param template <code>MoleculeGraph</code> reference
     * @param mirror <code>MoleculeGraph</code> mirror image for checking
     * @param smiMirror2smiTempIndexMap <code>int[]</code> table which maps indices
     * from the mirror atoms to the template atoms
     * @param ctBonds <code>BitSet</code> template bonds to skip
     * @return true if they have the same stereo
     */
    static boolean matchesRingBondsInSet(
            final MoleculeGraph template,
            final MoleculeGraph mirror,
            final int[] smiMirror2smiTempIndexMap,
            final BitSet ctBonds) {
        // Changes both template, which gains hydrogens and bonds, and smiMirror2smiTempIndexMap.
        // Negative map entries mean unmapped atoms.
        final int nofBonds = mirror.getBondCount();

        //- add hydrogens for bonds with only one mapped atom
        for (int i = 0; i < nofBonds; i++) {
            final MolBond mirrorBond = mirror.getBond(i);
            final MolAtom mirrorBondA1 = mirrorBond.getAtom1();
            final MolAtom mirrorBondA2 = mirrorBond.getAtom2();

            final int mirrorBondA1Ind = mirror.indexOf(mirrorBondA1);
            final int mirrorBondA2Ind = mirror.indexOf(mirrorBondA2);

            final int smilesIndex1 =
                    smiMirror2smiTempIndexMap[mirrorBondA1Ind];
            final int smilesIndex2 =
                    smiMirror2smiTempIndexMap[mirrorBondA2Ind];

            int wedgeAtomId = -1;

            if (smilesIndex1 < 0 && smilesIndex2 >= 0) {
                MolAtom newAtom = new MolAtom(1);
                MolBond newBond = new MolBond(newAtom, template.getAtom(smilesIndex2), 1);
                template.add(newAtom);
                template.add(newBond);
                wedgeAtomId = template.getAtomCount() - 1;
                // Storing the new index makes later bonds through the same mirror atom see it as
                // mapped, so each such atom gets one hydrogen. Bonds with both ends unmapped are
                // left alone.
                smiMirror2smiTempIndexMap[mirrorBondA1Ind] = wedgeAtomId;
            } else if (smilesIndex1 >= 0 && smilesIndex2 < 0) {
                MolAtom newAtom = new MolAtom(1);
                MolBond newBond = new MolBond(newAtom, template.getAtom(smilesIndex1), 1);
                template.add(newAtom);
                template.add(newBond);
                wedgeAtomId = template.getAtomCount() - 1;
                smiMirror2smiTempIndexMap[mirrorBondA2Ind] = wedgeAtomId;
            }
        }

        // Taken only after the hydrogens are added, so the table includes the new bonds.
        final BondTable templBondTable = template.getBondTable();

        //- compare the cis/trans configuration of the mapped bonds
        for (int i = 0; i < nofBonds; i++) {
            final MolBond mirrorBond = mirror.getBond(i);
            final MolAtom mirrorBondA1 = mirrorBond.getAtom1();
            final MolAtom mirrorBondA2 = mirrorBond.getAtom2();

            final int mirrorBondA1Ind = mirror.indexOf(mirrorBondA1);
            final int mirrorBondA2Ind = mirror.indexOf(mirrorBondA2);

            final int smilesIndex1 =
                    smiMirror2smiTempIndexMap[mirrorBondA1Ind];
            final int smilesIndex2 =
                    smiMirror2smiTempIndexMap[mirrorBondA2Ind];

            final MolAtom[] mirrorBondFullCT;
            int stereo2D;

            if (smilesIndex1 >= 0 && smilesIndex2 >= 0) {
                //check the bond for stereo

                int bondIndex = templBondTable.getBondIndex(smilesIndex1, smilesIndex2);

                // ctBonds is indexed by template bond index; bonds listed there are not compared.
                if (template.canBeCT(smilesIndex1, smilesIndex2, false)
                        && !ctBonds.get(bondIndex)) {
                    mirrorBondFullCT = new MolAtom[4];
                    mirrorBondFullCT[0] = mirrorBond.getCTAtom1();
                    mirrorBondFullCT[3] = mirrorBond.getCTAtom4();

                    // A bond whose mirror side lacks either outer cis/trans atom is skipped and
                    // counts as consistent.
                    if ((mirrorBondFullCT[0] != null) && (mirrorBondFullCT[3] != null)) {
                        stereo2D = mirrorBond.calcStereo2(mirrorBondFullCT[0], mirrorBondFullCT[3]);

                        int smilesCtInd1 = mirror.indexOf(mirrorBondFullCT[0]);
                        int smilesCtInd2 = mirror.indexOf(mirrorBondFullCT[3]);
                        int smiles2smarts1 = smiMirror2smiTempIndexMap[smilesCtInd1];
                        int smiles2smarts2 = smiMirror2smiTempIndexMap[smilesCtInd2];

                        MolBond bondTemp1 = template.getBond(bondIndex);
                        MolAtom ctA1 = template.getAtom(smiles2smarts1);
                        MolAtom ctA2 = template.getAtom(smiles2smarts2);
                        int parity2 = bondTemp1.calcStereo2(ctA1, ctA2);

                        // The first differing result ends the check with false.
                        if (parity2 != stereo2D) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Sets the atomic number of hydrogens having more than one bond to 131.
     *
     * @param mol the molecule to modify
     */
    static void markBranchedHydrogens(final Molecule mol) {
        final int nofAtoms = mol.getAtomCount();

        for (int i = 0; i < nofAtoms; i++) {
            MolAtom atom = mol.getAtom(i);

            // Only hydrogens with two or more bonds are changed; singly bonded ones keep atomic
            // number 1.
            if (atom.getBondCount() > 1 && atom.getAtno() == 1) {
                atom.setAtno(131);
            }
        }
    }

    /**
     * Returns a clone of the molecule with all Z coordinates set to 2.0.
     *
     * @return MoleculeGraph
     */
    static MoleculeGraph cloneWithZMarks(final MoleculeGraph inMolGraph) {
        MoleculeGraph intLocMolGraph = (MoleculeGraph) inMolGraph.clone();

        for (MolAtom a : intLocMolGraph.getAtomArray()) {
            // saveToStream keeps only atoms whose Z is exactly 2.0, so this marks every atom of
            // the clone for it.
            a.setZ(FIXED_Z);// for SDF mask specification
        }
        return intLocMolGraph;
    }

    /**
     * Prints the SMILES of the molecule to the standard error, with atom maps
     * taken from the low 16 bits of the given values.
     */
    static void printSmiles(final MoleculeGraph moleculeGraph,
            final int[] mapping) throws IOException {
        final Molecule mapg = (Molecule) moleculeGraph.clone();

        for (int i = 0; i < mapg.getAtomCount(); i++) {
            // The low 16 bits become the atom map, e.g. 0x10005 gives 5. mapping needs an entry
            // for each atom, and the molecule must be a Molecule for the cast.
            mapg.getAtom(i).setAtomMap(mapping[i] & 0xffff);
        }
        System.err.println(MolExporter.exportToFormat(mapg, "smiles"));
    }

    static void saveMolFile(final MoleculeGraph moleculeGraph) 
            throws IOException {
        byte[] bbuf;
        try (FileOutputStream out1 = new FileOutputStream("save1.sdf")) {
            Molecule mol = (Molecule) moleculeGraph.clone();
            bbuf = MolExporter.exportToBinFormat(mol, "mol");
            if (bbuf != null) {
                try {
                    out1.write(bbuf);
                    System.err.println(" mol saved to save1.sdf");
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Saves the given molecule to the given file.
     *
     * @param mol The molecule to save.
     * @param fileName The name of the result file.
     */
    static void saveToFile(final MoleculeGraph mol, final String fileName) {
        saveMolecule(mol, false, fileName);
    }

    /**
     * Writes the atoms with Z coordinate 2.0 of the molecule to the stream
     * in SDF format, or to "save.sdf" if no stream is given.
     *
     * @param mg input Molecule
     * @param map not used
     * @param stream <code>OutputStream</code>
     * @param name <code>String</code> the molecule name
     */
    static void saveToStream(final MoleculeGraph mg,
            final int[] map, OutputStream stream, String name) {
        OutputStream opened = null;
        if (stream == null) {
            try {
                stream = opened = new FileOutputStream("save.sdf");
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        Molecule mol = (Molecule) mg.clone();
        //- for saving rearranged atoms and built bonds
        for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
            // Maps are set before any atom is removed, so the atoms that remain keep their 1-based
            // index in the input; input atom 3 carries map 4.
            mol.getAtom(i).setAtomMap(i + 1);
        }

        //- keep only the atoms with Z coordinate 2.0
        for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
            MolAtom a1 = mol.getAtom(i);
            // An exact comparison, so only the 2.0 mark survives. Walking backwards keeps the
            // indices still to visit valid after a removal.
            if (a1.getZ() != FIXED_Z) {
                mol.removeAtom(a1);
            }
        }

        //- apply change of dimensions
        applyDimMask(2, mol);
        // Z served only as the keep mark, so it is reset afterwards.
        setAllZ(mol, 0.0);

        mol.setProperty("Name", name);

        try (OutputStream toClose = opened) {
            byte[] buf = MolExporter.exportToBinFormat(mol, "sdf");
            if (buf != null) {
                stream.write(buf);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


  /**
   *  Sets the dimension bits of the molecule flags through reflection.
   */
private static void applyDimMask(int dim, Molecule mol) {
		try{
			// The fields are looked up only on the direct superclass of the runtime class. If they
			// are not declared there, the exception is printed and the flags stay unchanged.
			Field dimMaskField = mol.getClass().getSuperclass().getDeclaredField("DIM_MASK");
			dimMaskField.setAccessible(true);
			int dimMask = dimMaskField.getInt(mol);

			Field flagsField = mol.getClass().getSuperclass().getDeclaredField("flags");
			flagsField.setAccessible(true);
			int flags = flagsField.getInt(mol);
			flagsField.setInt(mol, (flags & ~dimMask) | (dim  & dimMask));
		}catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

  static final int ATOM_PRIORITY_FLAG = 0x8;
  /** mask used to distinguish lone atoms */
  static final int ATOM_LONE_FLAG = 0x10;
  /** mask used to distinguish small fragmented atoms */
  static final int ATOM_SMALL_FRAG_FLAG = 0x20;

  /** mask used to distinguish degenerate atoms     */
  static final int ATOM_DEGENERATE_FLAG = 0x40;
  /** mask used to distinguish topological branch start flags */
  static final int ATOM_BRANCH_START_FLAG = 0x80;
  static final int ATOM_CHAIN_FLAG = 0x100;

  /** mask used to distinguish fixed atoms */
  static final int ATOM_STEREO_FIXED_FLAG = 0x400;

  /**
   *  This class optimizes the 2D coordinates of a partly fixed molecule by
   *  an FRPR minimization.
   */
  private class PartialOptimization extends FRPRMinimalization {
    private final static int MAX_ANGLE_ATOMS = 20;
    private final static int MAX_RING_SIZE = 5;
    private final static int MAX_PAIR_SEARCH = 20;
    private final static int MAX_ITERATIONS = 1000;
    private final static double BOND_LENGTH = 1.54;

    private final static double ANGLE_TARGET_WEIGHT = 3.0;

    /**
     * 21.3444 is the square of 4.62, three times BOND_LENGTH (3 × 1.54), so only non-bonded pairs
     * closer than three bond lengths repel.
     */
    private double squaredCutoff = 21.3444;

    private int[] bondAtoms1;
    private int[] bondAtoms2;
    private BondTable bondTable;
    private boolean[] fixedAtoms;

    private int[][] groups;
    private double[] groupRadii;
    private double[] groupCenterX;
    private double[] groupCenterY;
    
    private int[] extraAtoms1;
    private int[] extraAtoms2;
    private double[] extraDistances;
    
    @Override
    double energy(double[] point) throws Exception {
    	double bondOpt = 0.0;
    	double nonBondMinimalization = 0.0;
    	double angleOpt = 0.0;
    	double extraOpt = 0.0;
      /*
       *  Bond length term.
       */
      int i;
      int bondCount = bondAtoms1.length;
      for (i = 0; i < bondCount; i ++) {
        int i1 = bondAtoms1[i];
        int i2 = bondAtoms2[i];
        double dx = point[i1 * 2] - point[i2 * 2];
        double dy = point[i1 * 2 + 1] - point[i2 * 2 + 1];
        double dist = Math.sqrt(dx * dx + dy * dy);
        double dp = dist - BOND_LENGTH;
        bondOpt += dp * dp;
      }
      bondOpt *= 20.0;

      int pointCount = point.length / 2;
      /*
       *  Penalises too near not bonded atoms.
       */
      for (i = 0; i < pointCount; i++) {
        for (int j = i + 1; j < pointCount; j++) {
          if (bondTable.getBondIndex(i, j) < 0) {
            double dx = point[i * 2] - point[j * 2];
            double dy = point[i * 2 + 1] - point[j * 2 + 1];
            double distSq = dx * dx + dy * dy;
            // Coincident non-bonded atoms would make 1 / distSq infinite, so the energy evaluation
            // is aborted with an exception instead.
            if (distSq == 0) {
            	 throw new Exception("division by zero: In optimization f function elements " + i + " " + j );
            }
            // Beyond the cutoff a pair adds nothing, so the repulsion has a finite range.
            if (distSq < squaredCutoff) {
               nonBondMinimalization += 1.0 / distSq;   
            }      
          }
            
        }
      }

      
      nonBondMinimalization *= 5;

      // keeps the atoms of each group on a circle around the group's center
      if ( groups != null ) {
    	  // First pass: each group center is the plain mean of its atom positions. It is stored so
    	  // the gradient can reuse it, so energy must run before gradient for the centers to be
    	  // current.
    	  int groupCount = groups.length;
    	  for (i = 0; i < groupCount; i++) {
    		  int[] group = groups[i];
    		  int groupSize = group.length;
    		  double cx = 0.0;
    		  double cy = 0.0;
    		  for (int j = 0; j < groupSize; j++) {
    			  int atom = group[j];
    			  cx += point[atom * 2];
    			  cy += point[atom * 2 + 1];
    		  }  		  
    		  cx /= groupSize;
    		  cy /= groupSize;
    		  groupCenterX[i] = cx;
    		  groupCenterY[i] = cy;
    	  }
    	  
    	  // Second pass: each atom is penalised by the squared difference between its distance
    	  // from the center and the group's radius, weighted by 20.
    	  for (i = 0; i < groupCount; i++) {
    		  int groupSize = groups[i].length;
    		  int[] group = groups[i];
    		  double sumDiffSq = 0.0;
    		  for (int j = 0; j < groupSize; j++) {
    			  int atom = group[j];
                  double dx = point[atom * 2] - groupCenterX[i];
                  double dy = point[atom * 2 + 1] - groupCenterY[i];
                  double dr = Math.sqrt(dx * dx + dy * dy) - groupRadii[i];
          		  sumDiffSq += dr * dr;  
    		  }
    		  
    		  angleOpt += 20.0 * sumDiffSq;
    	  }
      }

      if (extraAtoms1 != null) {
          int extraCount = extraAtoms1.length;
          for (i = 0; i < extraCount; i ++) {
              int i1 = extraAtoms1[i];
              int i2 = extraAtoms2[i];
              double dx = point[i1 * 2] - point[i2 * 2];
              double dy = point[i1 * 2 + 1] - point[i2 * 2 + 1];
              double dpd = Math.sqrt(dx * dx + dy * dy) - extraDistances[i];
              extraOpt += dpd * dpd;
            }
          }
        extraOpt *= 1000.0;

      return bondOpt + nonBondMinimalization + angleOpt + extraOpt;
    }

    @Override
    double[] gradient(double[] point, double[] gradient) {

      /*
       *  get the force effecting to each atoms
       */
      double BOND_WEIGHT = 40.0;
      int bondCount = bondAtoms1.length;
      int i, i1, i2;
      for (i = 0; i < bondCount; i++) {
        i1 = bondAtoms1[i];
        i2 = bondAtoms2[i];
        double dx = point[i1 * 2] - point[i2 * 2];
        double dxSquared = dx * dx;
        double dy = point[i1 * 2 + 1] - point[i2 * 2 + 1];
        double dist = Math.sqrt(dxSquared + dy * dy);
        // 40 is the derivative factor of the 20·(d - L)² bond term in energy: 40·(d - L)·dx / d.
        // Keep the two weights in step.
        double dp = BOND_WEIGHT * (dist - BOND_LENGTH) * (1 / dist);
        dx = dp * dx;
        dy = dp * dy;

        /*
         *  only the ending atoms that are not fixed get the gradient value
         */
        if (!fixedAtoms[i1]) {
          gradient[i1 * 2] += dx;
          gradient[i1 * 2 + 1] += dy;
        }
        if (!fixedAtoms[i2]) {
          gradient[i2 * 2] -= dx;
          gradient[i2 * 2 + 1] -= dy;
        }
      }

      int pointCount = point.length / 2;
      double NONBOND_M = -10.0;

      for (i = 0; i < pointCount; i++) {
        for (int j = i + 1; j < pointCount; j++) {

          /*
           *  performs this check only if the given atom pair is not bonded
           */
          if (bondTable.getBondIndex(i, j) < 0 && !(fixedAtoms[i] && fixedAtoms[j])) {
            double dx = point[i * 2] - point[j * 2];
            double dy = point[i * 2 + 1] - point[j * 2 + 1];
            double distSq = dx * dx + dy * dy;

            if (distSq < squaredCutoff) {
              distSq = distSq * distSq;
              // This is the derivative of 5 / d² per coordinate, -10·dx / d⁴, so NONBOND_M must
              // stay at -2 times the factor 5 used in energy. distSq has just been squared to give
              // d⁴.
              double dp = NONBOND_M / distSq;
              dx = dp * dx;
              dy = dp * dy;
              if (!fixedAtoms[i]) {
                gradient[i * 2] += dx;
                gradient[i * 2 + 1] += dy;
              }
              if (!fixedAtoms[j]) {
                gradient[j * 2] -= dx;
                gradient[j * 2 + 1] -= dy;
              }
            }
          }
        }
      }
      
      /*
       * Pulls the not fixed atoms of each group towards the group's radius.
       */
      double ANGLE_TARGET_WEIGHT = 40.0;
      if ( groups != null ) {
    	  int groupCount = groups.length;
        for (i = 0; i < groupCount; i++) {
          int[] group = groups[i];
          int groupSize = group.length;
          // The factor (n - 1) / n comes from the center being the mean of the group, so it moves
          // by 1/n of each atom's step; for a group of 4 the weight is 40 × 3 / 4 = 30. The 40 is
          // twice the 20 used in energy.
          double dp = ANGLE_TARGET_WEIGHT *  (groupSize - 1) / groupSize;
          for (int j = 0; j < groupSize; j++) {
            i1 = group[j];
            if (!fixedAtoms[i1]) {
                double dx = point[i1 * 2] - groupCenterX[i];
                double dy = point[i1 * 2 + 1] - groupCenterY[i];
                double dist = Math.sqrt(dx * dx + dy * dy);
                // An atom sitting exactly on the center would divide by zero below, so the
                // distance is replaced by EPSILON.
                dist = (dist == 0.0) ? FRPRMinimalization.EPSILON : dist;
                // the error is the length difference to the required radius
                double error = dp * (dist - groupRadii[i]) / dist;
  
                double deltax = error * dx;
                double deltay = error * dy;
                gradient[i1 * 2] += deltax;
                gradient[i1 * 2 + 1] += deltay;
              }
            }
          }
      }
      
      if (extraAtoms1 != null) {
          // 2000 is twice the 1000 weight of the extra distance term in energy.
          double EXTRABONDWEIGHT = 2000.0;
          int extraCount = extraAtoms1.length;
          for (i = 0; i < extraCount; i++) {
            i1 = extraAtoms1[i];
            i2 = extraAtoms2[i];
            double dx = point[i1 * 2] - point[i2 * 2];
            double dxSquared = dx * dx;
            double dy = point[i1 * 2 + 1] - point[i2 * 2 + 1];
            double dist = Math.sqrt(dxSquared + dy * dy);
            double dp = EXTRABONDWEIGHT * (dist - extraDistances[i]) * (1 / dist);
            dx = dp * dx;
            dy = dp * dy;

            if (!fixedAtoms[i1]) {
              gradient[i1 * 2] += dx;
              gradient[i1 * 2 + 1] += dy;
            }
            if (!fixedAtoms[i2]) {
              gradient[i2 * 2] -= dx;
              gradient[i2 * 2 + 1] -= dy;
            }
          }
        }  
      
      return gradient;
    }
  }


  /**
   *  Saves the molecule mol to the file fileName in the format given by its extension.
   *  If onlyMarked then atoms whose Z is not 2 are removed. The z coordinates are zeroed
   *  before saving.
   */
  static void saveMolecule(MoleculeGraph mol,
          boolean onlyMarked, String fileName) {
    OutputStream os = null;

    // The format is the text after the last dot. A name without a dot yields the whole name as the
    // format.
    String format = fileName.substring(fileName.lastIndexOf(".") + 1);
    try {
      os = new FileOutputStream(fileName);
    } catch (IOException ex) {
      ex.printStackTrace();
      return;
    }
    MolAtom molatom;
    Molecule fmol = null;

    if (mol instanceof Molecule) {
      // The molecule is cloned so that renumbering and atom removal do not touch the caller's
      // molecule.
      fmol = (Molecule) mol.clone();

      // Atom maps are set to the 1-based index before any removal, so the saved atoms keep their
      // original numbers.
      for (int i = fmol.getAtomCount() - 1; i >= 0; --i) {
        fmol.getAtom(i).setAtomMap(i + 1);
      }

      if (onlyMarked) {
        // The loop runs backwards so removing an atom does not shift the indexes still to be
        // visited.
        for (int i = fmol.getAtomCount() - 1; i >= 0; --i) {
          molatom = fmol.getAtom(i);
          if (molatom.getZ() != FIXED_Z) {
        	  fmol.removeAtom(molatom);
          }
        }
      }

      setAllZ(fmol, 0.);
      if (fmol.getDim() < 2) {
    	  applyDimMask(2,fmol);
      }
      String text = null;

      try {
    	text = MolExporter.exportToFormat(fmol, format);
      } catch (IOException exc) {
        exc.printStackTrace();
      }
      
      if (text != null) {
        try {
          os.write(text.getBytes());
          System.err.println(" mol saved to " + fileName);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    } else {
      double mdata[];

      mdata = new double[mol.getAtomCount() * 2];
      for (int i = 0; i < mdata.length / 2; ++i) {
        MolAtom a = mol.getAtom(i);
        mdata[2 * i] = a.getX();
        mdata[2 * i + 1] = a.getY();
      }
      saveCoordinates(mdata, fileName);

    }
    try {
      os.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   *  Saves the 2D points p as a closed ring of atoms.
   */
  static void saveCoordinates(double[] p, String fileName) {

    Molecule mol = new Molecule();
    int pc = p.length / 2;

    for (int i = 0; i < pc; i++) {
      mol.add(new MolAtom(p[i * 2], p[i * 2 + 1]));
    }
    // Atom i is bonded to atom (i + 1) % pc, so the last point closes the ring. For 3 points the
    // bonds are 0-1, 1-2 and 2-0.
    for (int i = 0; i < pc; i++) {
      MolAtom a1 = mol.getAtom(i);
      MolAtom a2 = mol.getAtom((i + 1) % pc);

      mol.add(new MolBond(a1, a2));
    }
  	saveMolecule(mol, false, fileName);
  }

  /**
   *  Returns the title of a molecule.
   */
  static String getTitle(MoleculeGraph mg) {
    String title = null;
    Molecule mol = null;

    try {
      mol = (Molecule) mg;
      // The first property, in property order, whose key contains "name" or "id" wins. Without
      // one, the SMILES export is the title.
      for (int i = 0; i < mol.getPropertyCount(); i++) {
        String name = mol.getPropertyKey(i);

        if (name.indexOf("name") != -1) {
          return MPropHandler.convertToString(mol.properties(), name);
        }
        if (name.indexOf("id") != -1) {
          return MPropHandler.convertToString(mol.properties(), name);
        }
      }
      title = MolExporter.exportToFormat(mol, "smiles:S");
    } catch (Exception ex) {
      title = "The molecule cannot be represented as SMILES";
    }
    return title;
  }

  /**
   *  Print flags of atoms in readable state with their
   *  borderatom ids.
   */
  static void printAtomFlags(int[] a, int[] borderAtom) {
    int f, id, stereoId;

    for (int i = 0; i < a.length; i++) {
      f = a[i];
      // Each borderAtom entry packs the id in its low 16 bits and the stereo id in the bits above.
      // The shift is signed, so a negative entry gives a negative stereo id.
      id = (borderAtom != null) ? (borderAtom[i] & 0x0000FFFF) : NONE;
      stereoId = (borderAtom != null) ? (borderAtom[i] >> 16) : NONE;
      System.err.println(i + 1 + " id " + id
              + " stereoID " + stereoId + " "
              + (((f & ATOM_RING_FLAG) != NONE) ? "RINGATOM " : "") + (((f & ATOM_BRANCH_START_FLAG) != NONE) ? "BRANCHSTART " : "") + (((f & 0x2) != NONE) ? "CHAINATOM " : "")
               + (((f & 0x4) != NONE) ? "TERMINALATOM " : "") + (((f & 0x8) != NONE) ? "STEREOATOM " : "") + (((f & ATOM_STEREO_FIXED_FLAG) != NONE) ? "STEREO_FIXED " : "") 
               + (((f & ATOM_LONE_FLAG) != NONE) ? "LONEATOM " : "") + (((f & ATOM_SMALL_FRAG_FLAG) != NONE) ? "SMALLFRAG " : "") + (((f & 0x1000) != NONE) ? "LONEDBSTEREO " : "") 
               + (((f & 0x200) != NONE) ? "FIXED_AT_PARTIALCLEAN " : "") + (((f & 0x800) != NONE) ? "PARTIALLY_FIXED " : "")
               + (((f & ATOM_DEGENERATE_FLAG) != NONE) ? "DEGENERATE " : "") + (((f & 0x40000) != NONE) ? "LONGESTCHAIN " : "")
               );
    }
  }


  static void printFlags(int f) {
    System.err.println(" "
            + (((f & ATOM_RING_FLAG) != NONE) ? "RINGATOM " : "") + (((f & ATOM_BRANCH_START_FLAG) != NONE) ? "BRANCHSTART " : "") + (((f & 0x2) != NONE) ? "CHAINATOM " : "")
             + (((f & 0x4) != NONE) ? "TERMINALATOM " : "") + (((f & 0x8) != NONE) ? "STEREOATOM " : "") + (((f & ATOM_STEREO_FIXED_FLAG) != NONE) ? "STEREO_FIXED " : "") 
             + (((f & ATOM_LONE_FLAG) != NONE) ? "LONEATOM " : "") + (((f & ATOM_SMALL_FRAG_FLAG) != NONE) ? "SMALLFRAG " : "") + (((f & 0x1000) != NONE) ? "LONEDBSTEREO " : "") 
             + (((f & 0x200) != NONE) ? "FIXED_AT_PARTIALCLEAN " : "") + (((f & 0x800) != NONE) ? "PARTIALLY_FIXED " : "") + 
             (((f & ATOM_DEGENERATE_FLAG) != NONE) ? "DEGENERATE " : "") + (((f & 0x40000) != NONE) ? "LONGESTCHAIN " : "")
             );
  }

  /** prints the indexes of fixed atoms */
  static void printFixedAtoms(MoleculeGraph mol) {
    StringBuffer s = new StringBuffer("Fixed atom indexes :");

    for (int i = 0; i < mol.getAtomCount(); i++) {
      if (isFixedAtom(mol.getAtom(i))) {
        s.append(i + 1 + " ");
      }
    }
    System.err.println(s.toString());
  }
  
  /** checks if the atom is marked as fixed (Z = 2) */
  static boolean isFixedAtom(MolAtom a) {
    // An exact comparison is used: only a Z of exactly 2.0 marks an atom as fixed.
    return a.getZ() == FIXED_Z;
  }

  static void printAnglesAt(int ai, MoleculeGraph mol, double[][] angles) {
    int[] nb = mol.getCtab()[ai];

    for (int j = 0; j < nb.length; j++) {
      for (int k = 0; k < nb.length; k++) {
        printAngle(nb[j], ai, nb[k], mol, angles);
      }
    }
  }

  static void printAngle(int n1, int ai, int n2, MoleculeGraph mol, double[][] angles) {
    BondTable bt = mol.getBondTable();
    int i1 = bt.getBondIndex(n1, ai);
    int i2 = bt.getBondIndex(ai, n2);
    if (i1 >= 0 && i2 >= 0) {
      System.out.println(n1 + 1 + "-" + (ai + 1) + "-" + (n2 + 1) + " " + angles[i1][i2]);
    }
  }

  static void printAnglesAround(int ai, int ni, MoleculeGraph mol, double[][] angles) {
    int[][] ctab = mol.getCtab();
    BondTable bt = mol.getBondTable();

    int[] nb = ctab[ai];
    // ni must be a neighbour of ai; otherwise ibond is -1 and indexing the angles fails.
    int ibond = bt.getBondIndex(ai, ni);

    for (int j = 0; j < nb.length; j++) {
      if (nb[j] != ni) {
        int jbond = bt.getBondIndex(ai, nb[j]);
        System.out.println(ni + 1 + "-" + (ai + 1) + "-" + (nb[j] + 1) + " " + angles[ibond][jbond]);
      }
    }
  }

  static void printAllAngles(MoleculeGraph mol, double[][] angles) {
    int[][] ctab = mol.getCtab();
    BondTable bt = mol.getBondTable();

    for (int ai = 0; ai < ctab.length; ai++) {
      int[] nb = ctab[ai];
      // Every atom needs at least one neighbour, otherwise nb[0] throws. Angles are printed only
      // between the first neighbour and each other one.
      int ibond = bt.getBondIndex(ai, nb[0]);
      for (int ni = 1; ni < nb.length; ni++) {
        int jbond = bt.getBondIndex(ai, nb[ni]);
        System.out.println(nb[0] + 1 + "-" + (ai + 1) + "-" + (nb[ni] + 1) + " " + angles[ibond][jbond]);
      }
    }
  }

  static void printBitSets(Vector bs) {
    for (int i = 0; i < bs.size(); i++) {
      BitSet b = (BitSet) bs.get(i);

      System.err.println(i + "th " + b);
    }
  }

  static void printIntMatrix(int[][] m) {
    for (int i = 0; i < m.length; i++) {
      printIntArray(m[i]);
    }
  }

  static void printIntArray(int[] a) {
    for (int i = 0; i < a.length; i++) {
      System.err.print(a[i] + " ");
    }
    System.err.println();
  }

  static void printBooleanArray(boolean[] a) {
    for (int i = 0; i < a.length; i++) {
      if (a[i]) {
        System.err.print(i + " ");
      }
    }
    System.err.println();
  }

  static void printAtomIndexes(MolAtom[] a, MoleculeGraph mg) {
    for (int i = 0; i < a.length; i++) {
      System.err.print(mg.indexOf(a[i]) + " ");
    }
    System.err.println();
  }
  
  static void printAtomZ(MoleculeGraph mg) {
    for (int i = 0; i < mg.getAtomCount(); i++) {
      MolAtom ma = mg.getAtom(i);
      System.err.println(i + " " + ma.getZ());
    }
  }

  
  static void printDoubleArray(double[] a) {
    for (int i = 0; i < a.length; i++) {
      System.err.print(a[i] + " ");
    }
    System.err.println();
  }

  static void printDoubleMatrix(double[][] a) {
    for (int i = 0; i < a.length; i++) {
      for (int j = 0; j < a[i].length; j++) {
        System.err.print(a[i][j] + " ");
      }
      System.err.println();
    }
  }

  static void printBond(int bi, MoleculeGraph mol) {
    MolBond mb = mol.getBond(bi);
    System.err.println((mol.indexOf(mb.getAtom1()) + 1) + "-" + (mol.indexOf(mb.getAtom2()) + 1));
  }

  static void printCoordinates(double[] p, int pc) {
    // A non-positive pc prints every point in p.
    if (pc <= 0) {
      pc = p.length / 2;
    }
    for (int i = 0; i < pc; i++) {
      System.err.println(p[i * 2] + " " + p[i * 2 + 1]);
    }
    System.err.println();
  }

  static void printBitMask(long f) {
    for (int i = 0; i < 64; i++) {
      // 1L keeps the shift in long arithmetic, so bits 32 to 63 are tested correctly.
      long mask = 1L << i;

      if ((f & mask) == mask) {
        System.err.print(i + " ");
      }
    }
    System.err.println();
  }

  /** print out the indexes of fixed atoms Z=2*/
  static void printFixedIndexes(MoleculeGraph mol) {
    System.err.println("Fixed indexes ");
    // Indexes are printed 1-based, from the last atom down.
    for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
      if (mol.getAtom(i).getZ() == FIXED_Z) {
        System.err.print((i + 1) + " ");
      }
    }
    System.err.println();
  }

  static String arrayToString(Object[] o) {
    StringBuffer b = new StringBuffer();

    for (int i = 0; i < o.length; i++) {
      b.append(" " + o[i]);
    }
    return b.toString();
  }

  static String intVectorToString(IntVector iv) {
    StringBuffer b = new StringBuffer();

    for (int i = 0; i < iv.size(); i++) {
      // Indexes are printed 1-based.
      b.append(" " + (iv.get(i) + 1));
    }
    return b.toString();
  }

  static String getCisTransName(int stereo) {
    // Only bits 0xc0 matter. 192 means both bits are set, 128 and 64 each mean one of them.
    stereo = stereo & 0xc0;
    if (stereo == 192) {
      return "CISTRANS";
    }
    if (stereo == 128) {
      return "CIS";
    }
    if (stereo == 64) {
      return "TRANS";
    }
    return "";
  }

  /**
   *  Computes shortest path.
   *
   *@param  dist  int array containing distance between nodes
   *@param  prev  int array containing the predecessor node on the shortest path
   */
  private static void computeShortestPaths(BondTable bt, int[][] dist,
          int[][] prev) {
    int atomCount = bt.getAtomCount();
    int i;
    int j;
    int k;

    for (i = 0; i < atomCount; i++) {
      for (j = i + 1; j < atomCount; j++) {
        if (bt.getBondIndex(i,j)!=-1) {
          dist[i][j] = 1;
          dist[j][i] = 1;
          // prev[i][j] is the atom before j on the path from i. For a chain 0-1-2 the result is
          // dist[0][2] = 2 and prev[0][2] = 1.
          prev[i][j] = i;
          prev[j][i] = j;
        } else {
          // atomCount stands for unreachable, since it is larger than any real path length (at
          // most atomCount - 1). The diagonal is not written, so the caller's arrays must hold 0
          // at dist[i][i], as new int arrays do.
          dist[i][j] = atomCount;
          dist[j][i] = atomCount;
          prev[i][j] = -1;
          prev[j][i] = -1;
        }
      }
    }

    // Floyd–Warshall relaxation: k must be the outermost loop so each pass may route through atoms
    // 0..k only.
    for (k = 0; k < atomCount; k++) {
      for (i = 0; i < atomCount; i++) {
        for (j = 0; j < atomCount; j++) {
          int distToPred = (dist[i][k]) + (dist[k][j]);
          if (distToPred < dist[i][j]) {
            dist[i][j] = distToPred;
            prev[i][j] = prev[k][j];
          }
        }
      }
    }
  }

  /**
   *  Builds the path between v1 and v3.
   *
   *@param  v1    atom.
   *@param  v3    atom.
   *@param  paths the path between v1 and v3 containing atom indexes.
   *@param  pred predecessors of the atoms on the shortest paths
   *@return the number of atoms in the path
   */
  private static int buildPath(int v1, int v3, int[] paths,
          int[][] pred) {
    int j = 0;

    // The walk goes backwards from v3 using the predecessors, so the path is stored in reverse
    // with v3 first and v1 last. For the chain 0-1-2, v1 = 0 and v3 = 2 gives [2, 1, 0] and
    // returns 3. If v3 is unreachable or equals v1, only v1 is stored and 1 is returned.
    for (int v = v3; (pred[v1][v] != -1) && (v1 != v);
            v = pred[v1][v]) {
      paths[j++] = v;
    }
    paths[j++] = v1;
    return j;
  }

  public static void printMol(MoleculeGraph mol) {
    System.err.println(mol);

    System.err.println("Dim " + mol.getDim());
    System.err.println("Atoms :" + mol.getAtomCount());
    System.err.println("Bonds :" + mol.getBondCount());

    for (int i = 0; i < mol.getAtomCount(); ++i) {
      MolAtom a = mol.getAtom(i);
      System.err.println(i + " atom " + a.toString() + " " + a.getLocation());
    }
    MolAtom a1, a2;

    for (int i = 0; i < mol.getBondCount(); ++i) {
      MolBond b = mol.getBond(i);

      a1 = b.getAtom1();
      a2 = b.getAtom2();
      System.err.println("bond " + i + ": " + mol.indexOf(a1) + " " + mol.indexOf(a2));
    }
  }
}
