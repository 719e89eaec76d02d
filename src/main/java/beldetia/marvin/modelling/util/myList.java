package beldetia.marvin.modelling.util;

import java.util.ArrayList;

/** A plain list of objects (the clean parameter sets of Clean3D). */
public class myList extends ArrayList<Object> {

    /**
     * ArrayList is Serializable, so the subclass fixes its own version id.
     */
    private static final long serialVersionUID = 1L;

    public myList(int initialCapacity) {
        super(initialCapacity);
    }
}
