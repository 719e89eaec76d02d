package beldetia.marvin.io;

import java.util.Map;

/** Turns molecule property values into text. */
public class MPropHandler {
    private MPropHandler() {
    }

    /**
     * @param properties a molecule's property container (Molecule.properties(), a Map)
     * @param key the property's key
     * @return the value as text, or null when the key is absent
     */
    public static String convertToString(Object properties, String key) {
        // This throws ClassCastException when properties is not a Map. An absent key and a null
        // value both give null.
        Object v = ((Map<?, ?>) properties).get(key);
        return v == null ? null : v.toString();
    }
}
