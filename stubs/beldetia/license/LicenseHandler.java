// STAND-IN: this class stands in for a licence service that is not part of this project.
// It answers "not licensed" to every question and reads no files, environment or keys.
package beldetia.license;

/** Stand-in for the licence service: every licence question is answered with false. */
public class LicenseHandler {

    private static final LicenseHandler INSTANCE = new LicenseHandler();

    private LicenseHandler() {
    }

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    /** Always false: no product is licensed through this stand-in. */
    public boolean isLicensed(String name) {
        return false;
    }
}
