package beldetia.marvin.modelling.debug;

import java.io.PrintStream;

/** Prints the progress messages of one part of the 3D clean, tagged with that part's id. */
public class VerbosePrinter {

    private final String id;
    private final PrintStream out;

    public VerbosePrinter(String id, PrintStream out) {
        this.id = id;
        this.out = out;
    }

    /**
     * This prints every call; whether to print is decided by whoever holds the printer.
     */
    public void print(String s) {
        out.println("[" + id + "] " + s);
    }
}
