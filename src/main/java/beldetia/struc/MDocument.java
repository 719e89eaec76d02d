package beldetia.struc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A molecule together with graphical objects such as electron flow arrows.
 */
public class MDocument implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<MObject> objects = new ArrayList<>();

    /** A document owning the given graph; the graph's getDocument() returns it. */
    public MDocument(MoleculeGraph mol) {
        // Only the back link is stored; the document keeps no field for the graph, and a later
        // MDocument built on the same graph takes the link over.
        mol.document = this;
    }

    public void addObject(MObject o) {
        objects.add(o);
    }

    public int getObjectCount() {
        return objects.size();
    }

    public MObject getObject(int i) {
        return objects.get(i);
    }
}
