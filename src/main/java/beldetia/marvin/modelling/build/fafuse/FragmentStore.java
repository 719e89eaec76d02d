package beldetia.marvin.modelling.build.fafuse;

import beldetia.marvin.modelling.struc.myMolecule;

import java.util.Arrays;

/**
 * The build sequence of a molecule: which atoms each build command places. The 3D chain builds
 * the whole molecule at once, so there is one command, 0, holding all atoms.
 */
public class FragmentStore {

    public Seq seq;

    public FragmentStore(myMolecule mol) {
        this.seq = new Seq(mol);
    }

    /** The build sequence over one molecule. */
    public static class Seq {
        public myMolecule mol;

        Seq(myMolecule mol) {
            this.mol = mol;
        }

        /** The atoms placed by a build command; command 0 places all atoms. */
        public int[] getAtomsForCommand(int command) {
            if (command != 0) {
                throw new IllegalArgumentException("no build command " + command);
            }
            // The atom count comes from mol.anum, and command 0 returns 0..n-1 in order.
            int[] atoms = new int[mol.anum.length];
            for (int i = 0; i < atoms.length; i++) {
                atoms[i] = i;
            }
            return atoms;
        }

        /** Maps each atom of the molecule to its index in fragAtoms, -1 for atoms outside. */
        public int[] getAtomsToFragAtomsTable(int[] fragAtoms) {
            // Every fragAtoms entry must be an atom index below mol.anum.length. For a duplicate
            // entry, the later position wins.
            int[] table = new int[mol.anum.length];
            Arrays.fill(table, -1);
            for (int i = 0; i < fragAtoms.length; i++) {
                table[fragAtoms[i]] = i;
            }
            return table;
        }
    }
}
