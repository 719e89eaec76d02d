/*
 * Picks a molecule iterator by format name using the factories that ServiceLoader finds.
 */
package beldetia.calculations.clean;

import java.io.IOException;
import java.io.InputStream;
import java.util.ServiceLoader;

public final class MoleculeIteratorLocator {

    public static MoleculeIterator loadIterator(InputStream is, String inputType) throws IOException {
        for (MoleculeIteratorFactory moleculeIteratorFactory : ServiceLoader.load(MoleculeIteratorFactory.class)) {
            TemplateType templateTypeAnnotation = moleculeIteratorFactory.getClass().getAnnotation(TemplateType.class);
            // The first factory, in ServiceLoader order, whose annotation type equals the
            // requested name wins. If no factory matches, the method returns null.
            if (inputType.equals(templateTypeAnnotation.type())) {
                return moleculeIteratorFactory.createIterator(is);
            }
        }
        return null;
    }

}
