/*
 * Tests of 2D cleaning for composite structures: reaction components with their arrow, an R-group
 * root with its members, and a molecule with an electron-flow object. Helpers build carbon chains
 * or rings with every atom at the default place. They compute axis-aligned bounding boxes and
 * check that each graph's bonds are 1.54 long and that no two graphs' boxes overlap.
 */
package beldetia.calculations.clean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MEFlow;
import org.junit.jupiter.api.Test;

class ReactionCleanTest {

    /** n carbons, all at the origin, in a chain (or a ring). */
    private static Molecule chain(int n, boolean ring) {
        Molecule m = new Molecule();
        for (int i = 0; i < n; i++) {
            m.add(new MolAtom(6));
            if (i > 0) {
                m.add(new MolBond(m.getAtom(i - 1), m.getAtom(i)));
            }
        }
        if (ring) {
            m.add(new MolBond(m.getAtom(n - 1), m.getAtom(0)));
        }
        return m;
    }

    /** {minX, maxX, minY, maxY}. */
    private static double[] box(MoleculeGraph g) {
        // The start values are extremes, so the first atom sets all four bounds; a graph with no
        // atoms returns them unchanged.
        double[] b = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            b[0] = Math.min(b[0], a.getX());
            b[1] = Math.max(b[1], a.getX());
            b[2] = Math.min(b[2], a.getY());
            b[3] = Math.max(b[3], a.getY());
        }
        return b;
    }

    /** The graphs' boxes are pairwise apart and each graph's bonds are about 1.54 long. */
    private static void assertLaidOutApart(MoleculeGraph... gs) {
        for (int i = 0; i < gs.length; i++) {
            for (int k = 0; k < gs[i].getBondCount(); k++) {
                MolBond b = gs[i].getBond(k);
                assertEquals(1.54, b.getAtom1().getLocation().distance2D(b.getAtom2().getLocation()), 0.05);
            }
            for (int j = i + 1; j < gs.length; j++) {
                double[] a = box(gs[i]);
                double[] c = box(gs[j]);
                // Two boxes are apart when one lies wholly to the left of, right of, below or
                // above the other; boxes that touch count as overlapping, since the comparisons
                // are strict.
                assertTrue(a[1] < c[0] || c[1] < a[0] || a[3] < c[2] || c[3] < a[2], i + " overlaps " + j);
            }
        }
    }

    @Test
    void reactionComponentsAreArrangedLeftToRightWithTheArrowBetween() {
        RxnMolecule rxn = new RxnMolecule();
        // The reactants are a six-ring and a three-chain, and the product is a nine-chain.
        Molecule r1 = chain(6, true);
        Molecule r2 = chain(3, false);
        Molecule p = chain(9, false);
        rxn.addComponent(r1, RxnMolecule.REACTANTS);
        rxn.addComponent(r2, RxnMolecule.REACTANTS);
        rxn.addComponent(p, RxnMolecule.PRODUCTS);

        assertTrue(Cleaner.clean(rxn, 2, null));
        assertLaidOutApart(r1, r2, p);
        double reactantsEnd = Math.max(box(r1)[1], box(r2)[1]);
        double productsStart = box(p)[0];
        // Every reactant box must end left of the product box.
        assertTrue(reactantsEnd < productsStart);
        DPoint3[] arrow = rxn.getReactionArrow();
        assertNotNull(arrow);
        // The arrow must point left to right, with its tail after the reactants and its head
        // before the product.
        assertTrue(reactantsEnd < arrow[0].x && arrow[0].x < arrow[1].x && arrow[1].x < productsStart);
    }

    @Test
    void rgroupRootAndMembersAreLaidOutApart() {
        RgMolecule rg = new RgMolecule();
        Molecule root = chain(5, false);
        rg.setRoot(root);
        Molecule m1 = chain(2, false);
        Molecule m2 = chain(6, true);
        // Both members belong to R-group 1, so the check also covers two members of the same
        // group.
        rg.addRgroupMember(1, m1);
        rg.addRgroupMember(1, m2);

        assertTrue(Cleaner.clean(rg, 2, null));
        assertLaidOutApart(root, m1, m2);
    }

    /** An electron flow's ends are laid out as if bonded; the molecule gets no bond from it. */
    @Test
    void electronFlowEndsAreLaidOutAsBonded() {
        // Form 0 builds the flow from two atoms; form 1 builds it from the O and an array holding
        // O and C.
        for (int form = 0; form < 2; form++) {
            Molecule m = chain(2, false);
            MolAtom c = m.getAtom(1);
            m.add(new MolAtom(8));
            // The carbon gets a double-bonded O, atom 2; the hydroxyl O, atom 3, gets no bond.
            // That leaves two bonds in the molecule.
            m.add(new MolBond(c, m.getAtom(2), 2));
            MolAtom oh = new MolAtom(8);
            m.add(oh);
            // The molecule is wrapped in an MDocument so that it can hold the flow object.
            new MDocument(m).addObject(form == 0 ? new MEFlow(oh, c) : new MEFlow(oh, new MolAtom[] {oh, c}));

            assertTrue(Cleaner.clean(m, 2, null));
            // After the clean there are still two bonds, yet the free O sits at bond length, 1.54,
            // from the carbon.
            assertEquals(2, m.getBondCount());
            assertEquals(1.54, oh.getLocation().distance2D(c.getLocation()), 0.05, "form " + form);
        }
    }
}
