package beldetia.marvin.modelling.build.fafuse;

/**
 * The fuse builder's parameters. The builder itself is not part of this project: the fuse
 * builder hands the build on to the distance geometry builder (InvokeFAFBuildCalculation).
 */
public class FuseBuilder {

    /** One parameter set of the fuse builder: fragment multipliers and stereo acceptance. */
    public static class CleanParams implements Cloneable {
        public boolean ACCEPT_STEREO_NOK = false;
        public int OPT_CP_FRAGMULTI_CHAIN = 1;
        public int OPT_CP_FRAGMULTI_RING = 1;
        public int OPT_CP_FRAGMULTI_RINGBEFORECLOSE = 1;
        public int OPT_CP_FRAGMULTI_MAX = 1;

        public CleanParams() {
        }

        /**
         * All fields are primitives, so super.clone() gives a fully independent parameter set.
         */
        @Override
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                // This is unreachable, because the class implements Cloneable.
                throw new AssertionError(e);
            }
        }
    }
}
