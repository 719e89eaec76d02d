package beldetia.marvin.modelling.interfacing;

/** The FFF builder: hands the build on to the distance geometry builder. */
public class InvokeFFFBuildCalculation extends InvokeMinkowskiCalculation {
}
