package beldetia.marvin.modelling;

import beldetia.marvin.modelling.debug.debugPrintout;

import java.io.PrintStream;

/**
 * The static option state of the 3D clean. reset() clears it at the start of every call; the
 * option parser (CleanSettings.tokenizeOptions) switches on debug output and tracing.
 */
public class CleanArgs {

    /** Build sequence of the fuse builder: 1 balanced, 2 unbalanced. */
    public static int OPT_FRAGSEQUENCE = 1;
    /** Set when the options contain [reinvoked]. */
    public static boolean CLEANER_REINVOKED = false;
    /** Optimizer selection: 1 or 2 ([optimizer 0] / [optimizer 1]). */
    public static int OPT_OPTIMIZERTOUSE = 2;
    /** Set by [nolookup]: skip the fragment database lookup. */
    public static boolean OPT_CLEAN_SKIPDBLOOKUP = false;
    /** The tracer of the current call; null unless [trace] is given. */
    public static Tracer cltracer = null;

    /**
     * The printout is static, so it is shared by every clean in the JVM until reset() runs.
     */
    private static debugPrintout debug = null;

    private CleanArgs() {
    }

    /** Clears the options, the debug printout and the tracer. */
    public static void reset() {
        // These values must match the field initialisers, or a reset call would differ from a
        // first call.
        OPT_FRAGSEQUENCE = 1;
        CLEANER_REINVOKED = false;
        OPT_OPTIMIZERTOUSE = 2;
        OPT_CLEAN_SKIPDBLOOKUP = false;
        cltracer = null;
        debug = null;
    }

    /** Drops data kept only for a reinvoked clean; the 3D chain keeps none. */
    public static void resetReinvokeDependents() {
    }

    /** Prints the option help to stderr when the options contain "help". */
    public static void checkToPrintHelpMessage(String opts) {
        // This is a case-insensitive substring test, so any option text containing "help" prints
        // the help. Null opts throw.
        if (opts.toLowerCase().contains("help")) {
            System.err.println(getDefaultHelpMessage());
        }
    }

    /** The debug printout, or null when [debug] was not given. */
    public static debugPrintout getDebug() {
        return debug;
    }

    /** Called by the option parser for [debug]: debug output goes to stderr. */
    public static void setDebug(PrintStream out) {
        // Each [debug] replaces the printout and so restarts its indentation level.
        debug = new debugPrintout(out);
    }

    /** The tracer, or null when [trace] was not given. */
    public static Tracer getTracer() {
        return cltracer;
    }

    /** Verbose messages are printed while debugging. */
    public static boolean doVerbose() {
        // Verbose output is tied to the [debug] option.
        return debug != null;
    }

    public static void verbose(String s) {
        // This prints unconditionally; callers check doVerbose() first.
        System.err.println("Clean3D: " + s);
    }

    public static String getDefaultHelpMessage() {
        return String.join("\n",
            "3D clean options; groups in square brackets, e.g. \"[S fine][timelimit 60]\":",
            "  [S n]             clean strategy: 0 none, 1|fast (default), 2|nofaulty, 3|fine, 5",
            "  [fm c [r [rb]]]   fragment multipliers (also [CPfragmulti ...])",
            "  [np]              start a new parameter set (also [nextparamset])",
            "  [acceptfault]     accept structures with faulty stereo",
            "  [optimizer 0|1]   optimizer selection",
            "  [fragsequence 1|2] build sequence: 1 balanced, 2 unbalanced",
            "  [nolookup]        skip the fragment database lookup",
            "  [prehydrogenize]  add explicit H atoms before the clean",
            "  [timelimit s]     time limit in seconds",
            "  [E]               store the force field energy (kcal/mol) on the molecule",
            "  [CA n]            keep n conformers (default 10) and store them on the molecule",
            "  [CPminmet x] [CPeps x] [CPonet b] [skipbuild] [debug] [trace] [help]");
    }

    /** Traces the tasks of a clean and the exceptions they raise to stderr. */
    public static class Tracer {
        private final PrintStream out;

        public Tracer(PrintStream out) {
            this.out = out;
        }

        public void changeTaskID(int id) {
            out.println("Clean3D trace: task " + id);
        }

        public void reportException(Throwable e) {
            out.println("Clean3D trace: " + e);
        }

        public void close() {
            // This only flushes; the stream, normally stderr, stays open.
            out.flush();
        }
    }
}
