/*
 * Writes each message as one line to a stream, tagged with the printer's name, when its level is
 * no higher than the maximum level fixed at construction.
 */
package beldetia.marvin.modelling.debug;

import java.io.PrintStream;

/** Prints messages up to a verbosity level; level 0 prints nothing. */
public class SimpleVerbosePrinter {

    private final String name;
    private final int maxLevel;
    private final PrintStream out;

    public SimpleVerbosePrinter(String name, int maxLevel, PrintStream out) {
        this.name = name;
        this.maxLevel = maxLevel;
        this.out = out;
    }

    public boolean isVerbosityLevelEnabled(int level) {
        // Levels up to maxLevel are enabled: with maxLevel 2, levels 1 and 2 print and level 3 is
        // dropped.
        return level <= maxLevel;
    }

    public void print(int level, String s) {
        if (isVerbosityLevelEnabled(level)) {
            // The bracketed name comes first, e.g. "[general] text".
            out.println("[" + name + "] " + s);
        }
    }

    public int getMaxEnabledLevel() {
        return maxLevel;
    }
}
