/*
 * Adapts a record importer to MoleculeIterator. The stream is wrapped once, at construction, and
 * next and skip both advance that same importer by one record, so the two calls share one read
 * position.
 */
package beldetia.calculations.clean;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.InputStream;

/** Reads the molfile and SD records of a stream, one Molecule each. */
public class FileIterator implements MoleculeIterator {

    private MRecordImporter importer;

    public FileIterator(InputStream inputStream) {
        this.importer = new MRecordImporter(new MolInputStream(inputStream), null);
    }

    @Override
    public Molecule next() throws IOException {
        try {
            return importer.readMol(new Molecule());
        } catch (MRecordParseException e) {
            // A parse failure is rethrown as IOException, which is the only checked exception next
            // declares, and the parse error is kept as the cause.
            throw new IOException(e);
        }
    }

    @Override
    public boolean skip() throws IOException {
        return importer.skipRecord() != null;
    }
}
