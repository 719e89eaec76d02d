package beldetia.struc;

import java.io.Serializable;

/**
 * Base type of the objects a document holds besides its molecule.
 */
public class MObject implements Serializable {
    /**
     * No fields of its own; subclasses carry all the state a document stores.
     */
    private static final long serialVersionUID = 1L;
}
