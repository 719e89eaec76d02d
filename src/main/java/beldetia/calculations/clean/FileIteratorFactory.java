/*
 * Creates a fresh FileIterator over each given stream, registered under the "file" template type.
 */
package beldetia.calculations.clean;

import java.io.IOException;
import java.io.InputStream;

@TemplateType(type = "file")
public class FileIteratorFactory implements MoleculeIteratorFactory {

    @Override
    public MoleculeIterator createIterator(InputStream is) throws IOException {
        return new FileIterator(is);
    }
}
