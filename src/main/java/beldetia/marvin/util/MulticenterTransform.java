package beldetia.marvin.util;

import beldetia.struc.Molecule;

/**
 * Prepares multicenter S-groups for a 3D clean and restores them afterwards. The 3D build treats
 * a multicenter central atom like any other atom, so the molecule is left as it is.
 */
public class MulticenterTransform {

    public MulticenterTransform() {
    }

    /** Nothing to change before the build: central atoms are built as ordinary atoms. */
    public void transformMulticenters(Molecule m) {
    }

    /** Nothing to restore: the molecule was not changed by transformMulticenters. */
    public void restoreMulticenters(Molecule m) {
    }
}
