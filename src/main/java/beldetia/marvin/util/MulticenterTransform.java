package beldetia.marvin.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps multicenter S-groups sensible around a 3D clean. A central atom is bonded to the metal
 * but not to its group's atoms, so the builder would place the group apart from the metal. Before
 * the build each atom bonded to a central atom is bonded to every member of its group (the
 * explicit hapto form); afterwards those bonds are removed and each central atom is put back at
 * the centre of its group's atoms. A molecule without multicenter S-groups is left as it is.
 */
public class MulticenterTransform {

    /** The bonds transformMulticenters added, removed again by restoreMulticenters. */
    private final List<MolBond> added = new ArrayList<>();

    public MulticenterTransform() {
    }

    /**
     * Bonds each non-central neighbour of a central atom to every member of the group it is not
     * yet bonded to. The bonds are coordinate bonds (type 9), which count for no valence, so the
     * implicit hydrogens stay as they are. The atom list is not changed.
     */
    public void transformMulticenters(Molecule m) {
        for (int s = 0; s < m.getSgroupCount(); s++) {
            Sgroup sg = m.getSgroup(s);
            MolAtom central = sg instanceof MulticenterSgroup ? ((MulticenterSgroup) sg).getCentralAtom() : null;
            for (int k = 0; central != null && k < central.getBondCount(); k++) {
                MolAtom metal = central.getLigand(k);
                for (int i = 0; metal.getAtno() != 137 && i < sg.getAtomCount(); i++) {
                    MolAtom a = sg.getAtom(i);
                    // Skips the neighbour itself and pairs already bonded, so no self-bond or
                    // duplicate bond is added.
                    if (a != metal && metal.getBondTo(a) == null) {
                        MolBond b = new MolBond(metal, a, 9);
                        m.add(b);
                        added.add(b);
                    }
                }
            }
        }
    }

    /** Removes the bonds the transform added and puts each central atom at its group's centroid. */
    public void restoreMulticenters(Molecule m) {
        for (int i = added.size() - 1; i >= 0; i--) {
            m.removeBond(added.get(i));
        }
        // Cleared so a second restore removes nothing, and the instance can wrap another build.
        added.clear();
        for (int s = 0; s < m.getSgroupCount(); s++) {
            Sgroup sg = m.getSgroup(s);
            // A group without atoms would divide by zero below.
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
            // The centroid is the plain mean of the members' coordinates, unweighted.
            central.setXYZ(x / n, y / n, z / n);
        }
    }
}
