package beldetia.common.util;

import java.io.InputStream;

/** Access to the library's environment: resources shipped with it. */
public class BasicEnvironment {
    private BasicEnvironment() {
    }

    /**
     * Opens a resource shipped beside the given class; an absolute name ("/beldetia/...") is
     * looked up from the class path root. Returns null when the resource is absent.
     */
    public static InputStream getResourceAsStream(Class<?> c, String name) {
        // The caller owns the returned stream and must close it.
        return c.getResourceAsStream(name);
    }
}
