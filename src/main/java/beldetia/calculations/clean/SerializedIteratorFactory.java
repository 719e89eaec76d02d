/*
 * Registers the serialized-stream reader so the locator can pick it.
 */
package beldetia.calculations.clean;

import java.io.IOException;
import java.io.InputStream;

/**
 * The locator matches this string against the requested input type.
 */
@TemplateType(type = "serialized")
public class SerializedIteratorFactory implements MoleculeIteratorFactory {

    @Override
    public MoleculeIterator createIterator(InputStream is) throws IOException {
        return new SerializedIterator(is);
    }
}
