package beldetia.struc.graphics;

import beldetia.struc.MObject;

/**
 * An electron flow arrow. Its source and target are each a MolAtom or a MolAtom[] pair
 * (a bond or an incipient bond).
 */
public class MEFlow extends MObject {
    private static final long serialVersionUID = 1L;

    /**
     * Index 0 holds the source and index 1 the target. The object types are not checked here.
     */
    private final Object[] ends = new Object[2];

    public MEFlow(Object source, Object target) {
        ends[0] = source;
        ends[1] = target;
    }

    /** k = 0 gives the source and k = 1 the target. */
    public Object getMolObject(int k) {
        // Any k other than 0 or 1 throws ArrayIndexOutOfBoundsException.
        return ends[k];
    }
}
