package beldetia.core.spi;

import beldetia.struc.Molecule;

/** The 3D clean as a service: help text and the conformers stored on a molecule. */
public interface Clean3DIface {

    /** Help text of the 3D clean options. */
    String getHelpMessage();

    /** True when the molecule carries a well-formed conformers descriptor. */
    boolean checkStructure(Molecule m);

    /** True when the molecule carries a conformers descriptor at all. */
    boolean checkDescriptorPresence(Molecule m);

    /** The conformers stored in the molecule's descriptor, one molecule each. */
    Molecule[] retrieveConformers(Molecule m);

    /** The conformers of the molecule: those of its descriptor, or the molecule itself if it is 3D. */
    Molecule[] calcConformers(Molecule m);
}
