/*
 * Contract for reading molecules one at a time from an input source.
 */
package beldetia.calculations.clean;

import beldetia.struc.Molecule;

import java.io.IOException;

public interface MoleculeIterator {
    Molecule next() throws IOException;

    boolean skip() throws IOException;
}
