package beldetia.struc;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * A reaction. Its own atom and bond lists hold every component's atoms and bonds, so the reaction
 * is the union of its components; reactants, agents and products are molecules sharing those
 * atoms and bonds.
 */
public class RxnMolecule extends Molecule {
    private static final long serialVersionUID = 1L;

    /**
     * These values index comps, so they must stay 0, 1 and 2 to match the three lists the
     * constructor creates.
     */
    public static final int REACTANTS = 0;
    public static final int AGENTS = 1;
    public static final int PRODUCTS = 2;

    /** Gap between the components and the arrow's ends. */
    private static final double ARROW_GAP = 1.0;

    private final List<List<Molecule>> comps = new ArrayList<>();
    private DPoint3[] arrow;

    public RxnMolecule() {
        for (int i = 0; i < 3; i++) {
            comps.add(new ArrayList<>());
        }
    }

    /**
     * Adds m as a component of the given kind (REACTANTS, AGENTS or PRODUCTS); its atoms and bonds
     * join the reaction, which becomes their parent.
     */
    public void addComponent(Molecule m, int type) {
        // A type outside 0..2 throws IndexOutOfBoundsException before any atom joins. Adding the
        // same molecule twice lists it twice as a component.
        comps.get(type).add(m);
        for (int i = 0, n = m.getAtomCount(); i < n; i++) {
            // Atoms and bonds already in the reaction, for example shared with another component,
            // are not added a second time.
            if (indexOf(m.getAtom(i)) < 0) {
                add(m.getAtom(i));
            }
        }
        for (int i = 0, n = m.getBondCount(); i < n; i++) {
            if (indexOf(m.getBond(i)) < 0) {
                add(m.getBond(i));
            }
        }
    }

    public int getReactantCount() {
        return comps.get(REACTANTS).size();
    }

    public Molecule getReactant(int i) {
        return comps.get(REACTANTS).get(i);
    }

    public int getAgentCount() {
        return comps.get(AGENTS).size();
    }

    public Molecule getAgent(int i) {
        return comps.get(AGENTS).get(i);
    }

    public int getProductCount() {
        return comps.get(PRODUCTS).size();
    }

    public Molecule getProduct(int i) {
        return comps.get(PRODUCTS).get(i);
    }

    /** Removes the atom from the reaction and from the component holding it. */
    @Override
    public void removeAtom(int i, int cleanupFlags) {
        // Read before any removal, because removing shifts the indices of the later atoms.
        MolAtom a = getAtom(i);
        for (List<Molecule> l : comps) {
            for (Molecule m : l) {
                int j = m.indexOf(a);
                if (j >= 0) {
                    // The component gets cleanup flags 0. The caller's flags apply only to the
                    // reaction's own removal below.
                    m.removeAtom(j, 0);
                }
            }
        }
        super.removeAtom(i, cleanupFlags);
    }

    @Override
    public void removeBond(MolBond b) {
        for (List<Molecule> l : comps) {
            for (Molecule m : l) {
                m.removeBond(b);
            }
        }
        super.removeBond(b);
    }

    @Override
    public void setDim(int d) {
        super.setDim(d);
        for (List<Molecule> l : comps) {
            for (Molecule m : l) {
                m.setDim(d);
            }
        }
    }

    /**
     * Places the arrow between the reactants' right edge and the products' left edge, at the mean
     * height of the two sides; null when either side is empty.
     */
    public void recalcReactionArrow() {
        double[] r = bounds(comps.get(REACTANTS));
        double[] p = bounds(comps.get(PRODUCTS));
        if (r == null || p == null) {
            arrow = null;
            return;
        }
        // The mean of the two sides' vertical centres. Reactants spanning y 0..2 and products y
        // 4..6 give (2 + 10) / 4 = 3.
        double y = ((r[1] + r[3]) + (p[1] + p[3])) / 4;
        double x1 = r[2] + ARROW_GAP;
        double x2 = p[0] - ARROW_GAP;
        // When the sides overlap or are closer than the two gaps, the arrow starts at x1 and gets
        // a fixed length of 3.08.
        if (x2 <= x1) {
            x2 = x1 + 2 * 1.54;
        }
        arrow = new DPoint3[] {new DPoint3(x1, y, 0), new DPoint3(x2, y, 0)};
    }

    /** Copies of the arrow's start and end, or null when there is no arrow. */
    public DPoint3[] getReactionArrow() {
        // Returns new points, so callers cannot move the stored arrow.
        return arrow == null ? null : new DPoint3[] {new DPoint3(arrow[0]), new DPoint3(arrow[1])};
    }

    /** {minx, miny, maxx, maxy} of the atoms of the molecules, or null when there are none. */
    private static double[] bounds(List<Molecule> ms) {
        double[] b = null;
        for (Molecule m : ms) {
            for (int i = 0, n = m.getAtomCount(); i < n; i++) {
                MolAtom a = m.getAtom(i);
                if (b == null) {
                    b = new double[] {a.getX(), a.getY(), a.getX(), a.getY()};
                } else {
                    b[0] = Math.min(b[0], a.getX());
                    b[1] = Math.min(b[1], a.getY());
                    b[2] = Math.max(b[2], a.getX());
                    b[3] = Math.max(b[3], a.getY());
                }
            }
        }
        return b;
    }

    @Override
    public Object clone() {
        // Originals are paired with copies by index, so the clone's atom and bond lists must keep
        // this reaction's order.
        RxnMolecule c = (RxnMolecule) super.clone();
        IdentityHashMap<MolAtom, MolAtom> amap = new IdentityHashMap<>();
        IdentityHashMap<MolBond, MolBond> bmap = new IdentityHashMap<>();
        for (int i = 0; i < getAtomCount(); i++) {
            amap.put(getAtom(i), c.getAtom(i));
        }
        for (int i = 0; i < getBondCount(); i++) {
            bmap.put(getBond(i), c.getBond(i));
        }
        for (int t = 0; t < 3; t++) {
            for (Molecule m : comps.get(t)) {
                // Each component is rebuilt from the clone's own atoms and bonds through the maps,
                // so it does not refer to this reaction's objects.
                Molecule cm = new Molecule();
                for (int i = 0; i < m.getAtomCount(); i++) {
                    cm.addShared(amap.get(m.getAtom(i)));
                }
                for (int i = 0; i < m.getBondCount(); i++) {
                    cm.addShared(bmap.get(m.getBond(i)));
                }
                cm.setDim(m.getDim());
                c.comps.get(t).add(cm);
            }
        }
        // getReactionArrow copies the points, so the clone's arrow moves independently of this
        // one.
        c.arrow = getReactionArrow();
        return c;
    }
}
