package beldetia.marvin.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

/**
 * Keeps multicenter S-groups sensible around a 3D clean. The build treats a central atom like
 * any other atom; afterwards each central atom is put back at the centre of its group's atoms.
 * A molecule without multicenter S-groups is left as it is.
 */
public class MulticenterTransform {

    public MulticenterTransform() {
    }

    /** Nothing to change before the build: central atoms are built as ordinary atoms. */
    public void transformMulticenters(Molecule m) {
    }

    /** Puts each multicenter central atom at the centroid of its group's atoms. */
    public void restoreMulticenters(Molecule m) {
        for (int s = 0; s < m.getSgroupCount(); s++) {
            Sgroup sg = m.getSgroup(s);
            if (!(sg instanceof MulticenterSgroup) || sg.getAtomCount() == 0) {
                continue;
            }
            MolAtom central = ((MulticenterSgroup) sg).getCentralAtom();
            if (central == null) {
                continue;
            }
            double x = 0, y = 0, z = 0;
            int n = sg.getAtomCount();
            for (int i = 0; i < n; i++) {
                MolAtom a = sg.getAtom(i);
                x += a.getX();
                y += a.getY();
                z += a.getZ();
            }
            central.setXYZ(x / n, y / n, z / n);
        }
    }
}
