package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.util.myList;

/**
 * The fuse builder. Without a fragment database it hands the build on to the distance geometry
 * builder; the parameter sets (fragment multipliers) are kept but not read.
 */
public class InvokeFAFBuildCalculation extends InvokeMinkowskiCalculation {

    private myList params;

    public void setParams(myList params) {
        this.params = params;
    }
}
