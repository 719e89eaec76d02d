package beldetia.struc;

import beldetia.core.util.BondTable;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A molecule: a graph with a name, string properties, the format it was read from and S-groups.
 */
public class Molecule extends MoleculeGraph {
    private static final long serialVersionUID = 1L;

    private String name;
    private String inputFormat;
    private final LinkedHashMap<String, String> props = new LinkedHashMap<>();
    private final List<Sgroup> sgroups = new ArrayList<>();
    private boolean guiContracted;

    public Molecule() {
    }

    /** A deep copy of the same runtime class. */
    @Override
    public Object clone() {
        Molecule m = (Molecule) super.clone();
        copyMoleculeData(m);
        return m;
    }

    void copyMoleculeData(Molecule m) {
        m.name = name;
        m.inputFormat = inputFormat;
        m.props.putAll(props);
        if (!sgroups.isEmpty()) {
            throw new UnsupportedOperationException("not yet: cloning S-groups");
        }
    }

    /** A typed deep copy. */
    public Molecule cloneMolecule() {
        return (Molecule) clone();
    }

    /**
     * The bonds of the SSSR rings as a bit set packed most significant bit first: bond bi is bit
     * 63 - bi % 64 of word bi / 64.
     */
    public long[] getSSSRBondSetInLong() {
        long[] bits = new long[(getBondCount() + 63) / 64];
        BondTable bt = getBondTable();
        for (int[] ring : getSSSR()) {
            for (int k = 0; k < ring.length; k++) {
                int bi = bt.getBondIndex(ring[k], ring[(k + 1) % ring.length]);
                bits[bi / 64] |= 1L << (63 - bi % 64);
            }
        }
        return bits;
    }

    /** The number of fragments of the given type; 1 = basic fragments (connected by bonds). */
    public int getFragCount(int type) {
        if (type != 1) {
            throw new IllegalArgumentException("unknown fragment type " + type);
        }
        return componentCount();
    }

    // ---------------------------------------------------------------- name, format, properties

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The format the molecule was imported from, or null. */
    public String getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String fmt) {
        inputFormat = fmt;
    }

    /** The property container: a Map&lt;String, String&gt; in insertion order. */
    public Object properties() {
        return props;
    }

    public int getPropertyCount() {
        return props.size();
    }

    public String getPropertyKey(int i) {
        int k = 0;
        for (String key : props.keySet()) {
            if (k++ == i) {
                return key;
            }
        }
        throw new IndexOutOfBoundsException("property " + i + " of " + props.size());
    }

    public void setProperty(String key, String value) {
        props.put(key, value);
    }

    // ---------------------------------------------------------------- S-groups (later issue)

    public int getSgroupCount() {
        return sgroups.size();
    }

    public Sgroup getSgroup(int i) {
        throw new UnsupportedOperationException("not yet: Molecule.getSgroup (S-groups)");
    }

    public Sgroup[] getSgroupArray() {
        throw new UnsupportedOperationException("not yet: Molecule.getSgroupArray (S-groups)");
    }

    public Sgroup[] getSortedSgroups() {
        throw new UnsupportedOperationException("not yet: Molecule.getSortedSgroups (S-groups)");
    }

    public int indexOf(Sgroup sg) {
        throw new UnsupportedOperationException("not yet: Molecule.indexOf(Sgroup) (S-groups)");
    }

    public void setSgroupParent(MolAtom a, MulticenterSgroup sg, boolean add) {
        throw new UnsupportedOperationException("not yet: Molecule.setSgroupParent (S-groups)");
    }

    public void ungroupSgroup(int i) {
        throw new UnsupportedOperationException("not yet: Molecule.ungroupSgroup(int) (S-groups)");
    }

    public void ungroupSgroup(MulticenterSgroup sg) {
        throw new UnsupportedOperationException("not yet: Molecule.ungroupSgroup (S-groups)");
    }

    public boolean isExpandable(int opts) {
        throw new UnsupportedOperationException("not yet: Molecule.isExpandable (S-groups)");
    }

    public void expandSgroups(int opts) {
        throw new UnsupportedOperationException("not yet: Molecule.expandSgroups (S-groups)");
    }

    public MulticenterSgroup findContainingMulticenterSgroup(MolAtom a) {
        throw new UnsupportedOperationException(
                "not yet: Molecule.findContainingMulticenterSgroup (S-groups)");
    }

    public boolean isGUIContracted() {
        return guiContracted;
    }

    public void setGUIContracted(boolean c) {
        throw new UnsupportedOperationException("not yet: Molecule.setGUIContracted (S-groups)");
    }
}
