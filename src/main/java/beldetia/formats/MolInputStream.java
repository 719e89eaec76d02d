package beldetia.formats;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * A buffered molecule input stream; the record importer reading it recognises the format from
 * the records themselves (MDL molfile or SD file).
 */
public class MolInputStream extends BufferedInputStream {
    /**
     * This only adds buffering; MRecordImporter reads it as ISO-8859-1 text.
     */
    public MolInputStream(InputStream in) {
        super(in);
    }
}
