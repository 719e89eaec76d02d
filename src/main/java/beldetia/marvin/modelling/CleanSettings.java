package beldetia.marvin.modelling;

import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MolExporter;
import beldetia.marvin.modelling.debug.SimpleVerbosePrinter;
import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.diag.Instrumentation;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings of one 3D clean call: the options parsed from the option string, the molecule and
 * the progress monitor. Options are groups in square brackets, e.g. "[CA 5][timelimit 60]"; inside
 * a group the tokens are separated by white space, '=', '{' or '}'. A word outside brackets is a
 * group of its own, so "E" and "S{fine}" also work.
 */
public class CleanSettings {

    /** Property key of the clean status: 1 ok, 2 failed, 3 aborted. */
    public static final String STATUS_KEY = "CLEAN3D_STATUS";

    /** Default number of conformers kept under [CA] without a count. */
    public static final int DEFAULT_CONFORMER_COUNT = 10;

    /** Number of builder trials (distance geometry embeddings) per clean. */
    public static final int DEFAULT_TRIAL_COUNT = 10;

    /** The verbose printers of the clean. */
    public enum Verbosers {
        GENERAL("general");

        private final String name;

        Verbosers(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private final Molecule m;
    /**
     * The deadline counts from construction, not from option parsing.
     */
    private final long startMillis = System.currentTimeMillis();

    private boolean prehydrogenize = false;
    private boolean caGiven = false;
    private int reportedConformerCount = 1;
    private boolean energyGiven = false;
    /**
     * -1 means no time limit.
     */
    private long timeLimitMillis = -1;
    private int cleanerToUse = 0;

    /** The monitor is not kept: MProgressMonitor declares no member to call. */
    public CleanSettings(Molecule m, MProgressMonitor monitor) {
        this.m = m;
    }

    /**
     * Splits the options into groups, consumes the settings (reinvoked, prehydrogenize,
     * timelimit, help, CA, E; debug and trace are acted on and passed on) and returns the other
     * groups, each as {name, arg1, ...}, for Clean3D's own loop.
     */
    public String[][] tokenizeOptions(String opts) {
        List<String[]> rest = new ArrayList<>();
        for (String[] g : splitGroups(opts)) {
            String name = g[0];
            int numArgs = g.length - 1;
            // These names take no arguments; extras are warned about and ignored. Only "help"
            // matches in any case.
            if (name.equals("reinvoked") || name.equals("prehydrogenize") || name.equals("E")
                    || name.equalsIgnoreCase("help")) {
                if (numArgs > 0) {
                    System.err.println("Argument ignored for option [" + name + "]");
                }
                prehydrogenize |= name.equals("prehydrogenize");
                energyGiven |= name.equals("E");
            } else if (name.equalsIgnoreCase("timelimit")) {
                // NaN fails s > 0, so a missing, extra, non-numeric, zero or negative argument
                // only warns and keeps the previous limit.
                double s = numArgs == 1 ? parse(g[1]) : Double.NaN;
                if (s > 0) {
                    // The floor of 1 ms keeps a tiny positive limit such as 0.0001 s from becoming
                    // 0.
                    timeLimitMillis = Math.max(1, (long) (s * 1000));
                } else {
                    System.err.println("Bad argument for option [timelimit]: give the limit in seconds.");
                }
            } else if (name.equals("CA")) {
                caGiven = true;
                // A [CA] without a count, or with a bad one, uses 10. A later [CA] overrides an
                // earlier one.
                reportedConformerCount = DEFAULT_CONFORMER_COUNT;
                if (numArgs > 0) {
                    double n = numArgs == 1 ? parse(g[1]) : Double.NaN;
                    // Only whole numbers of at least 1 are accepted, so "5.0" is accepted and
                    // "2.5" is not.
                    if (n >= 1 && n == Math.floor(n)) {
                        reportedConformerCount = (int) n;
                    } else {
                        System.err.println("Bad argument for option [CA]: give the number of conformers, "
                            + DEFAULT_CONFORMER_COUNT + " is used.");
                    }
                }
            } else {
                // debug and trace take effect here and are also passed on in rest.
                if (name.equalsIgnoreCase("debug")) {
                    CleanArgs.setDebug(System.err);
                } else if (name.equalsIgnoreCase("trace")) {
                    CleanArgs.cltracer = new CleanArgs.Tracer(System.err);
                }
                // Names not handled above are passed on unchecked.
                rest.add(g);
            }
        }
        return rest.toArray(new String[0][]);
    }

    private static double parse(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** The option groups of opts: bracketed groups, and each word outside brackets. */
    static List<String[]> splitGroups(String opts) {
        List<String[]> groups = new ArrayList<>();
        int i = 0;
        int n = opts.length();
        while (i < n) {
            char c = opts.charAt(i);
            int end;
            String text;
            if (c == '[') {
                // An unclosed '[' takes the rest of the string, and i = n + 1 ends the loop.
                end = opts.indexOf(']', i + 1);
                if (end < 0) {
                    end = n;
                }
                text = opts.substring(i + 1, end);
                i = end + 1;
            } else if (Character.isWhitespace(c)) {
                i++;
                continue;
            } else {
                end = i;
                // A bare word ends at white space or '[', so "E[CA 5]" gives the groups {E} and
                // {CA, 5}.
                while (end < n && !Character.isWhitespace(opts.charAt(end)) && opts.charAt(end) != '[') {
                    end++;
                }
                text = opts.substring(i, end);
                i = end;
            }
            List<String> tokens = new ArrayList<>();
            // '=', '{' and '}' act as separators: "timelimit=60" gives {timelimit, 60}. Groups
            // left empty, such as "[]", are dropped.
            for (String t : text.split("[\\s={}]+")) {
                if (!t.isEmpty()) {
                    tokens.add(t);
                }
            }
            if (!tokens.isEmpty()) {
                groups.add(tokens.toArray(new String[0]));
            }
        }
        return groups;
    }

    /** A printer for the given part of the clean; null, as no verbose option is named. */
    public VerbosePrinter getVerbosePrinter(String id) {
        return null;
    }

    /** The printer of the given kind; its level is 0 (silent), as no verbose option is named. */
    public SimpleVerbosePrinter getVerbosePrinter(Verbosers v) {
        // A new printer is made on each call.
        return new SimpleVerbosePrinter(v.getName(), 0, System.err);
    }

    /** The input molecule as SMILES, or "" when it cannot be exported. */
    public String getSourceSmiles() {
        try {
            return MolExporter.exportToFormat(m, "smiles");
        } catch (IOException e) {
            return "";
        }
    }

    /** 0 fuse builder, 1 Minkowski builder, 2 no build, 3 FFF builder, other: random coordinates. */
    public int getOptionCleanerToUse() {
        return cleanerToUse;
    }

    public void setCleanerToUse(int cleaner) {
        this.cleanerToUse = cleaner;
    }

    public boolean isOptionPrehydrogenizeGiven() {
        return prehydrogenize;
    }

    /** 0: always build; 1: build only when the input is not 3D; other: never build. */
    public int getOptionCleanForce() {
        return 0;
    }

    public boolean isOptionCAGiven() {
        return caGiven;
    }

    /** Number of conformers to report: the [CA] count, 1 without [CA]. */
    public int getReportedConformerCount() {
        return reportedConformerCount;
    }

    public void setSingleReportedConformer() {
        reportedConformerCount = 1;
    }

    public boolean isOptimizeResultsRequired() {
        return true;
    }

    /** Relative energy tolerance of the final force field optimization. */
    public double getOptLimitFinaloptValue() {
        return 1e-8;
    }

    public boolean isOptionEgiven() {
        return energyGiven;
    }

    /** No instrumentation is collected. */
    public Instrumentation getInst() {
        return null;
    }

    /** Writes the clean status (1 ok, 2 failed, 3 aborted) into the molecule under STATUS_KEY. */
    public void storeProperties(int code) {
        m.setProperty(STATUS_KEY, Integer.toString(code));
    }

    /**
     * Tells the progress monitor that the work is done. MProgressMonitor declares no member, so
     * there is nothing to call.
     */
    public void closeProgress() {
    }

    /** The time (System.currentTimeMillis) at which the clean must stop, from [timelimit]. */
    public long getDeadlineMillis() {
        // Long.MAX_VALUE stands for no deadline.
        return timeLimitMillis < 0 ? Long.MAX_VALUE : startMillis + timeLimitMillis;
    }

    /** Builder trials: DEFAULT_TRIAL_COUNT, or the conformer count if that is larger. */
    public int getTrialCount() {
        // For example, [CA 25] gives 25 trials, while [CA 3] or no [CA] gives 10.
        return Math.max(DEFAULT_TRIAL_COUNT, caGiven ? reportedConformerCount : 1);
    }
}
