package beldetia.struc.sgroup;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

public class MulticenterSgroup extends Sgroup {
    public MulticenterSgroup(Molecule parent) {
    }
}
