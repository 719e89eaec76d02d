/*
 * Reads molecules back from a Java object-serialization stream, one readObject call per molecule,
 * with a class filter set on the stream.
 */
package beldetia.calculations.clean;

import beldetia.struc.Molecule;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;

public class SerializedIterator implements MoleculeIterator {

    /** The model classes and the JDK types their fields hold; anything else is refused. */
    private static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(
            "beldetia.**;java.util.ArrayList;java.util.HashMap;java.util.LinkedHashMap;java.util.IdentityHashMap;"
            + "java.util.Map$Entry;java.lang.Object;java.lang.Number;java.lang.Integer;java.lang.Long;"
            + "java.lang.Double;java.lang.Boolean;!*");

    private ObjectInputStream inputStream;

    public SerializedIterator(InputStream inputStream) throws IOException {
        this.inputStream = new ObjectInputStream(inputStream);
        // Sets the filter before any readObject call, so every object read by next is checked
        // against it.
        this.inputStream.setObjectInputFilter(FILTER);
    }

    @Override
    public Molecule next() throws IOException {
        try {
            return (Molecule) inputStream.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } catch (EOFException e) {
            return null;
        }
    }

    @Override
    public boolean skip() throws IOException {
        // Reads and discards one molecule, returning false once the stream is exhausted.
        return next() != null;
    }
}
