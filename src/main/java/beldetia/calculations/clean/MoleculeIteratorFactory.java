/*
 * Builds a molecule iterator over a given input stream for one input format.
 */
package beldetia.calculations.clean;

import java.io.IOException;
import java.io.InputStream;

public interface MoleculeIteratorFactory {
    MoleculeIterator createIterator(InputStream inputStream) throws IOException;

}
