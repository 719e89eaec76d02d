package beldetia.struc.sgroup;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.Map;

/**
 * A group of atoms bonded to other structure as a whole through its central atom (atno 137),
 * for example a ring bonded to a metal. The central atom is in the molecule, not among the
 * members.
 */
public class MulticenterSgroup extends Sgroup {
    private static final long serialVersionUID = 1L;

    private MolAtom centralAtom;

    /** An empty group of the molecule, without central atom. */
    public MulticenterSgroup(Molecule parent) {
        super(parent);
    }

    /**
     * Creates the central atom at the members' centre and appends it to the molecule, unless the
     * group has one.
     */
    public void addCentralAtom() {
        if (centralAtom == null) {
            // The centre is taken once, so moving the members later does not move the central
            // atom.
            DPoint3 c = getSgroupGraph().calcCenter();
            // z is 0 whatever the members' z.
            centralAtom = new MolAtom(137, c.x, c.y, 0);
            parentMol.add(centralAtom);
        }
    }

    /** The central atom, or null. */
    public MolAtom getCentralAtom() {
        return centralAtom;
    }

    /** Drops a member; the central atom leaves the molecule with it. */
    @Override
    public void removeAtom(MolAtom a) {
        // The central atom is not a member, so it must be caught before the member removal. It is
        // cleared first: if the molecule's removal calls back here, the second call takes the
        // member branch.
        if (a == centralAtom) {
            centralAtom = null;
            parentMol.removeAtom(a);
        } else {
            super.removeAtom(a);
        }
    }

    @Override
    protected Sgroup copyTo(Molecule m, Map<MolAtom, MolAtom> map) {
        MulticenterSgroup c = new MulticenterSgroup(m);
        copyAtomsTo(c, map);
        // A central atom missing from map leaves the copy without one.
        c.centralAtom = centralAtom == null ? null : map.get(centralAtom);
        return c;
    }
}
