package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.util.myList;

/**
 * The fuse builder. Without a fragment database it hands the build on to the distance geometry
 * builder; the parameter sets (fragment multipliers) have no meaning there and are not kept.
 */
public class InvokeFAFBuildCalculation extends InvokeMinkowskiCalculation {

    /**
     * Empty body: the parameters are dropped and the inherited build runs unchanged.
     */
    public void setParams(myList params) {
    }
}
