package beldetia.calculations.clean;

import beldetia.struc.Molecule;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class SerializedIterator implements MoleculeIterator {

    private ObjectInputStream inputStream;

    public SerializedIterator(InputStream inputStream) throws IOException {
        this.inputStream = new ObjectInputStream(inputStream);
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
        return next() != null;
    }
}
