package beldetia.marvin.modelling.debug;

import beldetia.marvin.modelling.TextUtils;

import java.io.PrintStream;

/**
 * Debug output of the 3D clean: indented lines, nested levels and simple tables written as plain
 * text to a stream. Only created when the [debug] option is given.
 */
public class debugPrintout {

    private final PrintStream out;
    /**
     * The indentation is two spaces per level.
     */
    private int level = 0;
    private final StringBuilder row = new StringBuilder();
    /**
     * While inTable is set, cells collect in row until it is flushed.
     */
    private boolean inTable = false;

    public debugPrintout(PrintStream out) {
        this.out = out;
    }

    /** True: a printout exists only when debugging is on. */
    public boolean getWillPrint() {
        return true;
    }

    private String indent() {
        return "  ".repeat(level);
    }

    /** Prints the title and opens a nested level. */
    public void incLevel(String title) {
        println(title);
        level++;
    }

    public void decLevel() {
        // Extra decLevel() calls stop at 0.
        if (level > 0) {
            level--;
        }
    }

    public void println(String s) {
        // A pending table row is written first, so output keeps its call order.
        flushRow();
        out.println(indent() + s);
    }

    public void print(String s) {
        // Inside a table the text joins the current cell without a tab; outside, it is written
        // without indentation or newline.
        if (inTable) {
            row.append(s);
        } else {
            out.print(s);
        }
    }

    /** Prints a line meant to stand out (a heading). */
    public void printB(String s) {
        println("** " + s + " **");
    }

    /** Prints a horizontal rule. */
    public void printHR() {
        println("-".repeat(40));
    }

    public void reportError(String s) {
        println("ERROR: " + s);
    }

    public void printVector(int[] v) {
        StringBuilder b = new StringBuilder("[");
        // A null vector prints as "[]".
        for (int i = 0; v != null && i < v.length; i++) {
            b.append(i > 0 ? " " : "").append(v[i]);
        }
        println(b.append("]").toString());
    }

    public void printVector(double[] v) {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; v != null && i < v.length; i++) {
            b.append(i > 0 ? " " : "").append(formatNumber(v[i]));
        }
        println(b.append("]").toString());
    }

    public void printMatrix(double[][] m) {
        for (double[] r : m) {
            printVector(r);
        }
    }

    /** Starts a table: cells are collected per row and written tab-separated. */
    public void Tstart() {
        flushRow();
        inTable = true;
    }

    /** Starts a new table row. */
    public void Trow() {
        flushRow();
    }

    public void Tstop() {
        flushRow();
        inTable = false;
    }

    /** A header cell. */
    public void TprintBC(String s) {
        cell(s);
    }

    public void TprintBC(int i) {
        cell(Integer.toString(i));
    }

    /** A header cell spanning span columns. */
    public void TprintBC(int span, String s) {
        cell(s);
        // A span of n adds n - 1 empty cells so later cells stay aligned; span 3 with "x" gives
        // "x\t\t".
        for (int i = 1; i < span; i++) {
            cell("");
        }
    }

    public void Tprint(String s) {
        cell(s);
    }

    /** A centred cell. */
    public void TprintC(String s) {
        // No centring is done, so this is the same as Tprint.
        cell(s);
    }

    private void cell(String s) {
        // Tabs go only between cells, never before the first.
        if (row.length() > 0) {
            row.append('\t');
        }
        row.append(s);
    }

    private void flushRow() {
        // An empty row prints nothing, so repeated Trow() calls add no blank lines; a row of a
        // single "" cell is also dropped.
        if (row.length() > 0) {
            out.println(indent() + row);
            row.setLength(0);
        }
    }

    /** The number with four decimals, with a dot as separator whatever the locale. */
    public static String formatNumber(double d) {
        return TextUtils.formatNumber(d);
    }
}
