/*
 * Generates 3D coordinates for a molecule and, on request, optimizes it, computes its energy and
 * stores several conformers. optimization3D checks for reentry and empty input, resets the static
 * option state, and wraps runClean between the multicenter transform and its restore. runClean
 * reads the option tokens into static option fields and into a list of fragment-builder parameter
 * sets. It then picks a builder, optionally optimizes and computes energy, and writes results and
 * a status code back through a CxnMoleculeInput wrapper. The nested FragmentOptimizer gives a
 * fragment of a stored molecule, with its own atom and bond numbering, to a coordinate optimizer.
 * Most options are static fields, so every instance and call shares them.
 */
package beldetia.calculations.clean;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.common.util.MProgressMonitor;
import beldetia.core.spi.Clean3DIface;
import beldetia.formats.MolExporter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.build.fafuse.FragmentStore;
import beldetia.marvin.modelling.build.fafuse.FuseBuilder;
import beldetia.marvin.modelling.debug.SimpleVerbosePrinter;
import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.diag.Instrumentation;
import beldetia.marvin.modelling.interfacing.CalculationAbortedException;
import beldetia.marvin.modelling.interfacing.CalculationFailedException;
import beldetia.marvin.modelling.interfacing.CxnMoleculeAdapter;
import beldetia.marvin.modelling.interfacing.CxnMoleculeInput;
import beldetia.marvin.modelling.interfacing.InvokeCalculation;
import beldetia.marvin.modelling.interfacing.InvokeFAFBuildCalculation;
import beldetia.marvin.modelling.interfacing.InvokeFFFBuildCalculation;
import beldetia.marvin.modelling.interfacing.InvokeMinkowskiCalculation;
import beldetia.marvin.modelling.interfacing.MultipleConformerResult;
import beldetia.marvin.modelling.interfacing.OptimizerCalculation;
import beldetia.marvin.modelling.interfacing.RandomCoordinatesCalculation;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.linalg.multiDim;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.myList;
import beldetia.marvin.util.MulticenterTransform;
import beldetia.struc.Molecule;

import java.io.IOException;


/**
 * The public entry point is optimization3D. The other Clean3DIface methods only delegate to
 * ConformersDescriptor or CleanArgs.
 */
public class Clean3D implements Clean3DIface
{

	/**
	 * Threshold that askLocalCoordinates compares a squared basis-vector norm against before
	 * normalizing.
	 */
	public static final double EPS=0.0001;

     /**
      * Cleared by reset() at the start of each optimization3D call.
      */
     public static int OPT_counter_dreidingvdwcount =0;
     /**
      * Runs after the reentry check in optimization3D, so clearing noCleanReinvoke here cannot
      * bypass that check. It leaves the OPT_CP_* values, OPT_DEBUG_SKIPBUILD and the license flags
      * alone, so values set by options carry over into later calls.
      */
     public static void reset(){
    	 OPT_counter_dreidingvdwcount =0;
    	 noCleanReinvoke = false;
    	 CleanArgs.reset();
     }

     /**
      * Called only when the option text does not contain "[reinvoked]".
      */
     public static void resetReinvokeDependents(){
    	 CleanArgs.resetReinvokeDependents();
     }

     public static boolean OPT_killflags = true;

	/**
	 * The CPminmet, CPeps and CPonet options set these three static values. reset() does not
	 * restore them, so a value stays in force for later calls until an option sets it again.
	 */
	public static double OPT_CP_MINMET = 2;
	public static double OPT_CP_MINORTHOCANDIDATE = 0.2;
	public static double OPT_CP_EPS = 0.0001;
	public static boolean OPT_CP_ONETORSION = true;
	public static boolean OPT_CP_SKIP_NONPLACED_WISHES = true;
	public static boolean OPT_CP_OPTIMIZEONLYTHELASTRINGCLOSE = false;


	static double defaultScaleA = 20;
	static double defaultScaleB = 100;
	static double defaultScaleC = 10000;

	public static boolean OPT_CP_NOTORSIONIFDETERMINED = true;
	public static boolean OPT_CP_RICTENABLED = true; 
	/**
	 * Set by the "skipbuild" option and never cleared in this class.
	 */
	public static boolean OPT_DEBUG_SKIPBUILD = false;


	/**
	 * skipLicenseCheck sets both flags, and only on its first call, because nothing here clears
	 * skipOneLicenseCheckRequested.
	 */
	protected static boolean skipOneLicenseCheck = false;
	protected static boolean skipOneLicenseCheckRequested = false;

	boolean cleanInProgress = false;

	//when set, a new call of optimization3D is refused
	public static boolean noCleanReinvoke =false;
	private boolean enabled=true;


	public Clean3D(){
	}


    /**
     * Prints the message and throws UnsupportedOperationException. The option loop runs before
     * runClean's try block, so the exception leaves runClean before any build step. It passes
     * through optimization3D's finally, which still restores the multicenters.
     */
    private void reportOptionError(String msg)  {
    	System.err.println("ERROR IN OPTIONS: "+msg);
    	throw new UnsupportedOperationException(msg);
    }


	/**
	 * Needs exactly one argument, "1" or "2", copied as the same number into
	 * CleanArgs.OPT_FRAGSEQUENCE. Any other count or value ends in reportOptionError. The debug
	 * argument is not used.
	 */
	private void applyFragSequenceOption(int numArgs,debugPrintout debug,String s1) {
		if(numArgs==0){reportOptionError("No argument given for option [fragsequence]. Use 1 for balanced or 2 for unbalanced");}
		if(numArgs>1){reportOptionError("Too many argument given for option [fragsequence]. Use 1 for balanced or 2 for unbalanced");}
		if(s1.equalsIgnoreCase("1")){
			CleanArgs.OPT_FRAGSEQUENCE=1;
		}
		else if(s1.equalsIgnoreCase("2")){
			CleanArgs.OPT_FRAGSEQUENCE=2;
		}
		else{
			reportOptionError("Invalid argument given for option [fragsequence]. Use 1 for balanced or 2 for unbalanced");
		}
	}




	/**
	 * Accepts the option only with no arguments and then marks the clean as reinvoked.
	 */
	private void applyReinvokedOption(int numArgs,debugPrintout debug,String s1) {
		if(numArgs>0){reportOptionError("An argument passed for option [reinvoked].");}
		CleanArgs.CLEANER_REINVOKED = true;
	}

	/**
	 * Maps the user value to the internal one with an offset of one: "0" becomes 1 (with a
	 * warning) and "1" becomes 2. The argument-count check comes after the value is applied, so
	 * "optimizer 1 x" stores 2 and then throws.
	 */
	private void applyOptimizerOption(int numArgs,debugPrintout debug,String s1){
		if(numArgs == 0){ reportOptionError("No optimizer selection argument given for option [optimizer]. Use 0 or 1");}

		if(s1.equalsIgnoreCase("0")){
			CleanArgs.OPT_OPTIMIZERTOUSE=1;
			System.err.println("Warning! Using IS optimizer not recommended.");
		}
		else if(s1.equalsIgnoreCase("1")){
			CleanArgs.OPT_OPTIMIZERTOUSE=2;
		}
		else{
			reportOptionError("Missing or invalid optimizer selection in option [optimizer]. Use 0 or 1");
		}
		if(numArgs>1){reportOptionError("More than 1 argument given for option [optimizer].");}
	}




	/**
	 * Handles the optimizer and fragsequence options;
	 * returns true if the option was one of them.
	 */
	private boolean handleOption(String[] value,debugPrintout debug){
		// Index 0 is the option name and the rest are its arguments. An empty token array gives s0
		// "" and numArgs -1, which matches no option, so the method returns false.
		String s0 = value.length>0 ? value[0] : "";
		int numArgs=value.length-1;
		String s1 = numArgs>=1 ? value[1] : "";
		String s2 = numArgs>=2 ? value[2] : "";
		String s3 = numArgs>=3 ? value[3] : "";
		String s4 = numArgs>=4 ? value[4] : "";
		String s5 = numArgs>=5 ? value[5] : "";

		// Both names are compared ignoring case. A true return means the loop in runClean does no
		// further checks on this token.
		if(s0.equalsIgnoreCase("optimizer")){
			applyOptimizerOption(numArgs,debug,s1);
			return true;
		}
		else if(s0.equalsIgnoreCase("fragsequence")){
			applyFragSequenceOption(numArgs,debug,s1);
			return true;
		}
		return false;
	}


     /**
      * Returns 0 on success and 1 when the clean ended in any exception flagged by runClean.
      * Option errors are thrown instead of returned.
      */
     public int optimization3D(Molecule m,String opts,MProgressMonitor progrMoni) {
 		// While noCleanReinvoke is set, any other call into optimization3D is refused until the
 		// running clean clears the flag.
 		if(noCleanReinvoke==true){
 			throw new UnsupportedOperationException("Clean3D reentry disabled");
 		}

    	// A null or atom-free molecule counts as done. A non-null empty molecule is still marked
    	// as 3D, and 0 is returned without reading the options.
    	if(m==null||m.getAtomCount()==0){
    		if(m!=null){
    			m.setDim(3);
    		}
    		return 0;
    	}
    	// A null option string is treated as empty, so the later indexOf and tokenizing need no
    	// null checks.
    	if(opts==null){opts="";}

        // The reinvoked flag is set after reset(), and it is decided from the raw option text, not
        // from the tokens.
        reset();
        CleanArgs.CLEANER_REINVOKED =false;
        if(opts.indexOf("[reinvoked]")>=0){
        	CleanArgs.CLEANER_REINVOKED =true;
        }
        if(CleanArgs.CLEANER_REINVOKED==false){
        	resetReinvokeDependents();
        }


    	//3D generation here!
		MulticenterTransform mcNodeTransform=new MulticenterTransform();
		// Multicenter atoms are transformed before the clean and restored afterwards, also when an
		// option error ends the clean.
		mcNodeTransform.transformMulticenters(m);
		
		// The finally block restores the multicenters whether runClean returns, throws an option
		// error or fails in any other way.
		try{
			return runClean(m,opts,progrMoni);
		}
		finally{
			mcNodeTransform.restoreMulticenters(m);
		}
     }



     
     /**
      * Flow: tokenize options, apply them, choose a default strategy, optionally add H atoms,
      * build, optimize, compute energy, store conformers, handle failures, store the status code,
      * then clear noCleanReinvoke and close the tracer. Returns 1 if any exception was caught,
      * else 0.
      */
     private int runClean(Molecule m,String opts,MProgressMonitor progrMoni){

         // CleanSettings holds the molecule, the monitor and the option state. Its tokenizer gives
         // one String array per option, with the name first and its arguments after.
         CleanSettings cleanSettings=new CleanSettings(m,progrMoni);
         String[][]optionTokens=cleanSettings.tokenizeOptions(opts);
         VerbosePrinter vp=cleanSettings.getVerbosePrinter("C3Dstart");
         SimpleVerbosePrinter verb=cleanSettings.getVerbosePrinter(CleanSettings.Verbosers.GENERAL);
         if(verb.isVerbosityLevelEnabled(1)){
        	 verb.print(1,"3D generation invoked, opts="+opts);
        	 if(verb.isVerbosityLevelEnabled(2)){
                 verb.print(2,"Input structure: "+cleanSettings.getSourceSmiles());
                 verb.print(2,"Verbose level configuration for different verbose printers:");
                 for(CleanSettings.Verbosers v:CleanSettings.Verbosers.values()){
            		 verb.print(2,"    printer: "+v.getName()+" level: "+cleanSettings.getVerbosePrinter(v).getMaxEnabledLevel());
            	 }
        	 }
         }


     	// Receives the untokenized option string.
     	CleanArgs.checkToPrintHelpMessage(opts);

     	debugPrintout debug = CleanArgs.getDebug();

     	// When debug output is active, reentry is blocked for the rest of this run. A nested
     	// optimization3D call then throws, and the flag is cleared near the end of runClean.
     	if(debug!=null && debug.getWillPrint()) {
     		System.err.println("WARNING: Clean reentry disabled");
     		noCleanReinvoke = true;
     	}


    	String s0,s1,s2,s3;
        boolean cleanStrategySet =false;
    	// The list starts with one default parameter set. params always points at the set that
    	// later options change, which is normally the last entry.
    	FuseBuilder.CleanParams params = new FuseBuilder.CleanParams();
    	myList paramList = new myList(10);
        paramList.add(params);

        if(vp!=null){
        	vp.print("Process remaining options");
        }

    	if(debug!=null)debug.incLevel("Process options");
    	// Tokens are applied in the order given. "np" appends a clone, so later options such as
    	// "fm" or "acceptfault" change only the new set. Example: "fm 3", "np", "fm 9",
    	// "acceptfault" gives two sets, the first with multiplier 3 and the second with 9 that
    	// accepts faulty structures.
    	for(int i=0;i<optionTokens.length;i++){
    		s0= optionTokens[i].length>0 ? optionTokens[i][0] : "";
    		int numArgs=optionTokens[i].length-1;
    		s1 = numArgs>=1 ? optionTokens[i][1] : "";
    		s2 = numArgs>=2 ? optionTokens[i][2] : "";
    		s3 = numArgs>=3 ? optionTokens[i][3] : "";
    		String s4 = numArgs>=4 ? optionTokens[i][4] : "";
    		String s5 = numArgs>=5 ? optionTokens[i][5] : "";


    		// Options handled here never reach the branches below.
    		if(handleOption(optionTokens[i],debug)==true){
    			//processed then its all
    		}
    		else if(s0.equals("S")){
    			// Each accepted value calls setCleanStrategy, which may append sets, and params is
    			// then reset to the last list entry. "S 0" changes nothing but still counts as
    			// set, so it suppresses the default strategy. An unknown value, "4" included, only
    			// prints a warning, so the default may still be applied later.
    			if(s1.equals("0")){
    				cleanStrategySet = true;
    				setCleanStrategy(0,paramList,debug,cleanSettings);
    			}
    			else if(s1.equals("1") || s1.equals("fast")){
    				setCleanStrategy(1,paramList,debug,cleanSettings);
    				cleanStrategySet=true;
    			}
    			else if(s1.equals("2") || s1.equals("nofaulty")){
        			cleanStrategySet=true;
    				setCleanStrategy(2,paramList,debug,cleanSettings);
    			}
    			else if(s1.equals("3") || s1.equals("fine")){
    				setCleanStrategy(3,paramList,debug,cleanSettings);
    				cleanStrategySet=true;
    			}
    			else if(s1.equals("5")){
        			cleanStrategySet=true;
    				setCleanStrategy(5,paramList,debug,cleanSettings);
    			}
    			else{
        			// The strategy stays unset, so the default strategy 1 is applied after the
        			// loop if the fuse builder is in use.
        			System.err.println("Invalid clean strategy: "+s1);
    				System.err.println("Default strategy will be used");
    			}
    			//update output param
    			params = (FuseBuilder.CleanParams)paramList.get(paramList.size()-1);
    		}
    		else if(s0.equalsIgnoreCase("nolookup")){
    			// Sets a static flag that reset() does not clear within this class.
    			CleanArgs.OPT_CLEAN_SKIPDBLOOKUP = true;
    		}
    		else if(s0.equalsIgnoreCase("debug")||s0.equalsIgnoreCase("trace")){
    		}
    		else if(s0.equalsIgnoreCase("skipbuild")){
    			OPT_DEBUG_SKIPBUILD = true;
    			if(debug!=null)debug.println("[skipbuild] Skip build steps.");
    		}
    		else if(s0.equals("CPminmet")){
    			// A missing argument parses "" and fails like bad text. Either way the previous
    			// value stays and only messages are printed.
    			try{
    				OPT_CP_MINMET = Double.parseDouble(s1);
    	    		if(debug!=null)debug.println("[CPminmet] OPT_CP_MINMET="+OPT_CP_MINMET);
    			}catch(Exception e){
    				if(debug!=null)debug.println("[CPminmet] parse error.");
    				System.err.println("Bad [CPminmet] argumantum.");
    			}
    		}
    		else if(s0.equals("CPeps")){
    			try{
    				OPT_CP_EPS = Double.parseDouble(s1);
    	    		if(debug!=null)debug.println("[CPeps] OPT_CP_EPS="+OPT_CP_EPS);
    			}catch(Exception e){
    				if(debug!=null)debug.println("[CPeps] parse error.");
    				System.err.println("Bad [CPeps] argumantum.");
    			}
    		}
    		else if(s0.equals("CPonet")){
    			// Boolean.valueOf gives true only for "true" in any letter case. Any other text,
    			// or a missing argument, sets false.
    			OPT_CP_ONETORSION = Boolean.valueOf(s1);
    			if(debug!=null)debug.println("[CPonet] OPT_CP_ONETORSION="+OPT_CP_ONETORSION);
    		}
    		else if(s0.equalsIgnoreCase("nextparamset") || s0.equalsIgnoreCase("np")){
    			// The clone starts with the current set's values and becomes the set that later
    			// options change.
    			params = (FuseBuilder.CleanParams)params.clone();
    			paramList.add(params);
    			if(debug!=null)debug.println("[nextparamset] Parameter list new item");
    		}
    		else if(s0.equalsIgnoreCase("acceptfault")){
    			// Changes only the current set, the last one appended by "np" or a strategy.
    			params.ACCEPT_STEREO_NOK = true;
    			if(debug!=null)debug.println("[acceptfault] Accept any structure generated");
    		}
    		else if(s0.equals("CPfragmulti") || s0.equalsIgnoreCase("fm") ){
    			// The first argument sets all three multipliers, the second overrides ring and
    			// ring-before-close, and the third overrides only ring-before-close. Example: "fm
    			// 9 3" gives chain 9, ring 3, ring-before-close 3 and max 9. "CPfragmulti" is
    			// case-sensitive; "fm" is not.
    			try{
    				// Values before a non-numeric argument stay set; the rest keep their values.
    				if(numArgs>=1){
    					int fm = Integer.parseInt(optionTokens[i][1]);
    					params.OPT_CP_FRAGMULTI_CHAIN = fm;
    					params.OPT_CP_FRAGMULTI_RING  = fm;
    					params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = fm;
    				}
    				if(numArgs>=2){
    					int fm = Integer.parseInt(optionTokens[i][2]);
    					params.OPT_CP_FRAGMULTI_RING = fm;
    					params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = fm;
    				}
    				if(numArgs>=3){
    					int fm = Integer.parseInt(optionTokens[i][3]);
    					params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = fm;
    				}
    			}catch(Exception e){
    				if(debug!=null)debug.println("[CPfragmulti] parse error.");
    				System.err.println("Bad [CPfragmulti] argumantum.");
    			}
    			// Runs even after a parse error, so MAX always matches the largest of the three
    			// values now stored. Example: "fm 9 x" leaves all three at 9 and MAX at 9.
    			params.OPT_CP_FRAGMULTI_MAX = Math.max(Math.max(params.OPT_CP_FRAGMULTI_CHAIN,
    					params.OPT_CP_FRAGMULTI_RING),params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE);
        		if(debug!=null){
        			debug.println("[CPfragmulti]");
        			debug.println("    OPT_CP_FRAGMULTI_CHAIN="+params.OPT_CP_FRAGMULTI_CHAIN);
        			debug.println("    OPT_CP_FRAGMULTI_RING="+params.OPT_CP_FRAGMULTI_RING);
        			debug.println("    OPT_CP_FRAGMULTI_RINGBEFORECLOSE="+params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE);
        		}
    		}
    		else{
    			// Unknown names are reported and skipped; they do not stop the run.
    			System.err.println("Unknown Clean3D option: "+s0);
    		}
    	}
    	if(debug!=null)debug.decLevel();


    	// The default strategy is used only when no S option was accepted and cleaner 0, the fuse
    	// builder, is selected.
    	if(!cleanStrategySet && cleanSettings.getOptionCleanerToUse()==0){
    		if(vp!=null){
    			vp.print("Clean strat not set, set.");
    		}
        	setCleanStrategy(1,paramList,debug,cleanSettings);
    	}



    	    InvokeCalculation buildParticipant=null;
    	    InvokeCalculation optimizeEnergyParticipant=null;
    	    InvokeCalculation energyParticipant=null;
    	    Molecule inputClone=null;
    	    int addedHAtoms=0;
    	    // The clone keeps the structure without added H atoms, for printing if the clean
    	    // fails.
    	    if(cleanSettings.isOptionPrehydrogenizeGiven()){
    	    	if(vp!=null){
    	    		vp.print("Hydrogenize input structure");
    	    	}
    	    	inputClone=m.cloneMolecule();
    	    	// Starts from the negated count, so adding the new count gives the difference.
    	    	// Example: 10 atoms before and 14 after gives -10 + 14 = 4.
    	    	int previousAtomCount=-m.getAtomCount();
    	    	Hydrogenize.addHAtoms(m);
    	    	addedHAtoms=previousAtomCount+m.getAtomCount();
    	    	if(vp!=null){
    	    		vp.print("Added "+addedHAtoms+" explicit H atoms.");
    	    	}
    	    }
    	    // Builder, optimizer and energy results are all written back to m through this
    	    // wrapper.
    	    CxnMoleculeInput cs=new CxnMoleculeInput(m);

    	    boolean cleanRequired=false;
    	    // Cleaner 2 means no coordinate generation. Force mode 0 always builds, mode 1 builds
    	    // only when the input is not yet 3D, and any other mode value leaves cleanRequired
    	    // false.
    	    if(cleanSettings.getOptionCleanerToUse()!=2){
    	    	switch(cleanSettings.getOptionCleanForce()){
    	    		case 0:{
    	    			if(vp!=null){
    	    				vp.print("Clean3D will be invoked");
    	    			}
    	    			cleanRequired=true;
    	    			break;
    	    		}
           	    	case 1:{
           	    		cleanRequired=!cs.isMolecule3D();
           	    		if(vp!=null){
           	    			vp.print("Clean only non 3D structures. Clean reqquired: "+cleanRequired);
           	    		}
           	    		break;
           	    	}
    	    	}
    	    }
    	    else{
    			if(vp!=null){
    				vp.print("No clean3D will be invoked");
    			}
    	    }

            MultipleConformerResult localMinimaResult=null;
            boolean exceptionFlag=false;
            boolean failedFlag=false;
            boolean abortedFlag=false;

              if(CleanArgs.getTracer()!=null){
              	CleanArgs.getTracer().changeTaskID(2);
              	CleanArgs.getDebug();
              }


            //License required if CA is between options
    	    boolean gc = LicenseHandler.getInstance().isLicensed("Conformation Plugin Group");
    	    // Falls back to one conformer only when there is no progress monitor, the license
    	    // check fails, more than one conformer was asked for and the CA option is given. With
    	    // a progress monitor, no limit is applied here.
    	    if(progrMoni==null && !gc && cleanSettings.getReportedConformerCount()!=1 && cleanSettings.isOptionCAGiven()==true){
    	    	System.err.println("Error! License not set for Conformers Plugin");
    	    	System.err.println("Only the lowest energy found conformer will be given back.");
    	    	cleanSettings.setSingleReportedConformer();
    	    }
    	    

            // Any exception in build, optimization, energy or storage skips the remaining steps,
            // including storeConformer, and sets the flags handled below.
            try{
            	if(cleanRequired){
            		if(buildParticipant==null){
            			if(vp!=null){
            				vp.print("Construct builder");
            			}
                		InvokeCalculation inv;

                		// Cleaner 3 builds with the FFF builder and 0 with the fuse builder, the
                		// only one given the parameter list. Cleaner 1 uses the Minkowski builder
                		// with a warning.
                		switch(cleanSettings.getOptionCleanerToUse()){
                		    case 3:{
                    			if(vp!=null){
                    				vp.print("Construct FFF builder");
                    			}
                		    	InvokeFFFBuildCalculation fffBuilder = new InvokeFFFBuildCalculation();
                		    	fffBuilder.setSettings(cleanSettings);
                		    	inv = fffBuilder;
                		    	break;
                		    }
                			case 0:{
                    			if(vp!=null){
                    				vp.print("Construct fuse builder");
                    			}
                			    InvokeFAFBuildCalculation fafBuilder = new InvokeFAFBuildCalculation();
                			    fafBuilder.setParams(paramList);
                				fafBuilder.setSettings(cleanSettings);
                			    inv=fafBuilder;
                			    break;
                			}
                			case 1:{
                    			if(vp!=null){
                    				vp.print("Construct Minkowski builder");
                    			}
                				System.err.println("WARNING! Using old coordinate generator is not supported.");
                				InvokeMinkowskiCalculation minkowskiBuilder = new InvokeMinkowskiCalculation();
                				minkowskiBuilder.setSettings(cleanSettings);
                				inv = minkowskiBuilder;
                				break;
                			}
                			// Any other cleaner value reaches this branch. Cleaner 2 cannot,
                			// because it leaves cleanRequired false.
                			default:{
                				inv=new RandomCoordinatesCalculation();
                				System.err.println("WARNING! Using random coordinate calculations");
                			}
                		}
                		
                		
                			if(vp!=null){
                				vp.print("Construct molecule adapter");
                			}
                			// The adapter passes the wrapped calculation to invoke, which takes
                			// the molecule input and returns a MultipleConformerResult.
                			buildParticipant = new CxnMoleculeAdapter(inv);

            			
            		}
        			if(vp!=null){
        				vp.print("Invoke actual building process");
        			}
        			if(verb.isVerbosityLevelEnabled(1)){
        				verb.print(1, "Start coordinate generation");
        			}
    				// The cast assumes the builder returns a MultipleConformerResult, which the
    				// optimization and storage steps below then use.
    				localMinimaResult=(MultipleConformerResult)buildParticipant.invoke(cs);
        			if(verb.isVerbosityLevelEnabled(1)){
        				verb.print(1, "Coordinate generation finished");
            			if(verb.isVerbosityLevelEnabled(2)){
                            verb.print(2,"  Generated conformer count: "+(localMinimaResult.size()));
            			}
        			}
        			if(vp!=null){
        				vp.print("Building process returned");
        			}
 
            	}

    	    	// Optimization runs when nothing was built, so the input structure is optimized.
    	    	// It also runs when the build result's limit is negative or above the final limit.
    	    	// Example: limit 0.5 against a final value 0.1 optimizes further, while 0.05 does
    	    	// not.
    	    	if(cleanSettings.isOptimizeResultsRequired()){
        			if(vp!=null){
        				vp.print("Check for optimization");
        			}
    	    		boolean optRequred=false;
    	    		if(localMinimaResult==null){
    	    			optRequred=true;
    	    		}
    	    		else if(localMinimaResult.getOptLimit()<0.){
    	    			optRequred=true;
    	    		}
    	    		else if(localMinimaResult.getOptLimit()>cleanSettings.getOptLimitFinaloptValue()){
    	    			optRequred=true;
    	    		}

    	    		if(optRequred){
            			if(vp!=null){
            				vp.print("Optimization required");
            			}
    	    	    	if(optimizeEnergyParticipant==null){
    	        			if(vp!=null){
    	        				vp.print("Construct optimizer");
    	        			}
    	    				// Gets the final limit from the settings, so a result it returns
    	    				// passes the limit check above.
    	    				OptimizerCalculation optCalc=new OptimizerCalculation(2);
    	    				optCalc.setOptLimit(cleanSettings.getOptLimitFinaloptValue());
    	    				optCalc.setCleanSettings(cleanSettings);
    	    				optimizeEnergyParticipant= new CxnMoleculeAdapter(optCalc);
    	    			}
    	    			if(localMinimaResult==null){
                			if(vp!=null){
                				vp.print("Optimize input structure");
                			}
    	    				localMinimaResult=(MultipleConformerResult)optimizeEnergyParticipant.invoke(cs,false);
    	    			}
    	    			else{
                			if(vp!=null){
                				vp.print("Optimize (further) generated structure");
                			}
    	    				localMinimaResult=(MultipleConformerResult)optimizeEnergyParticipant.invoke(localMinimaResult,false);
    	    			}
    	    		}
    	    	}
    		
        		
        		
        		// Stores the first conformer's energy if the result already has energies.
        		// Otherwise a separate calculation runs on the result, or on the input when
        		// nothing was built.
        		if(cleanSettings.isOptionEgiven()){
        			if(vp!=null){
        				vp.print("Check for additional energy calculation");
        			}
        			
        			if(localMinimaResult!=null && localMinimaResult.isEnergyAvailable()){
            			if(vp!=null){
            				vp.print("Energy already calculated");
            			}
        				cs.storeEnergy(localMinimaResult.getEnergy(0));
        			}
        			else{
            			if(vp!=null){
            				vp.print("Energy calculation required");
            			}
        	    		if(energyParticipant==null){
        	    			if(vp!=null){
        	    				vp.print("Construct force field");
        	    			}
        	    			OptimizerCalculation optEnergyCalc=new OptimizerCalculation(1);
    						optEnergyCalc.setCleanSettings(cleanSettings);
        	    			energyParticipant=new CxnMoleculeAdapter(optEnergyCalc);
        	    		}
        	    		if(localMinimaResult==null){
        	    			//calculate energy on input structure
                			if(vp!=null){
                				vp.print("Invoke energy calculation on input structure");
                			}
        	    			cs.storeEnergy( ((MultipleConformerResult)energyParticipant.invoke(cs)).getEnergy(0) );
        	    		}
        	    		else{
        	    			//calculate energy on generated (and maybe optimized) structure
                			if(vp!=null){
                				vp.print("Invoke energy calculation on generated/optimized structure");
                			}
        	    			cs.storeEnergy( ((MultipleConformerResult)energyParticipant.invoke(localMinimaResult)).getEnergy(0) );
        		    		}
        	    		}
        			}
        		

            	// Runs only if all steps above finished without an exception. The CA flag is
            	// passed with the result when the conformers are stored.
            	if(localMinimaResult!=null){
        			if(vp!=null){
        				vp.print("Store generated 3D coordinates");
        			}
                	cs.storeConformer(localMinimaResult,cleanSettings.isOptionCAGiven());
            	}
    	    }
            catch (CalculationFailedException e) {
        		// Failed calculations set both the caller flag and the failed flag, which leads to
        		// status code 2 and the failure printout below.
        		if(vp!=null){
        			vp.print("Clean failed.");
        		}
        		
            	if(verb.isVerbosityLevelEnabled(1)){
    				verb.print(1, "Calculation failed.");
    			}
            	
            	//inform caller
            	exceptionFlag=true;
            	//inform calculation stack
            	failedFlag=true;
				
				if(CleanArgs.getTracer()!=null){
					CleanArgs.getTracer().reportException(e);
				}
			}
            catch (CalculationAbortedException e) {
        		// Aborts set the aborted flag, which leads to status code 3 and an aborted energy
        		// mark instead of a failed one.
        		if(vp!=null){
        			vp.print("Clean aborted.");
        		}
            	//inform caller
            	exceptionFlag=true;
            	//inform calculation stack
            	abortedFlag=true;
				
				if(CleanArgs.getTracer()!=null){
					CleanArgs.getTracer().reportException(e);
				}
				if(verb.isVerbosityLevelEnabled(1)){
    				verb.print(1, "Calculation aborted.");
    			}
    	    	
    	    	System.err.println("Timelimit exceeded. Try to increase timelimit with option [timelimit]");
			}
            catch (Exception e) {
        		//inform caller
        		exceptionFlag=true;
        		//inform calculation stack
        		failedFlag=true;
            	// Any other exception counts as a failure. It prints the molecule's SMILES without
            	// H atoms, from its current, possibly hydrogenized, state.
            	if(cleanSettings.getInst()!=null)cleanSettings.getInst().addFlag(new Instrumentation.ExceptionReported(e));
    	    	System.err.print("Exception in Clean3D. Failed structure:");
    	    	try{
    	    		System.err.println(MolExporter.exportToFormat(m, "smiles:-H"));
    	    	}catch(IOException subE){
    	    		System.err.println(" structure can not be exported to smiles format.");
    	    		subE.printStackTrace();
    	    	}
	    	    e.printStackTrace();
				
				if(CleanArgs.getTracer()!=null){
					CleanArgs.getTracer().reportException(e);
				}
			}
			// Shared follow-up for CalculationFailedException and other exceptions: mark the
			// energy failed if E was asked for, then print the structure.
			if(failedFlag){
				
				if(cleanSettings.isOptionEgiven()){
					cs.storeEnergyFailed();
				}

				System.err.println("Clean failed.");

						try{
							// Prints the structure before H atoms were added when the input was
							// hydrogenized, otherwise the current molecule.
							Molecule printMolecule=m;
							if(inputClone!=null){
								printMolecule=inputClone;
							}
							System.err.println(MolExporter.exportToFormat(printMolecule, "smiles"));
						}
						catch(Exception subE){
							if(cleanSettings.getInst()!=null)cleanSettings.getInst().addFlag(new Instrumentation.ExceptionReported(subE));
							System.err.println("Structure print failed.");
							if(subE.getMessage()!=null){
								System.err.println("Exception: "+subE.getMessage());
								subE.printStackTrace();
							}
						}
					}


            // Reached only through CalculationAbortedException.
            if(abortedFlag){
					if(cleanSettings.isOptionEgiven()){
 						cs.storeEnergyAborted();
 					}
            }


            //remove the H atoms added before the failed clean
            if(exceptionFlag){
            	// Removes the last addedHAtoms atoms, which restores the input only if addHAtoms
            	// appended the new H atoms at the end. After a successful clean the added H atoms
            	// stay in m.
            	if(addedHAtoms > 0){
	            	for(int h=0;h<addedHAtoms;h++){
	            		m.removeAtom(m.getAtomCount()-1);
	            	}
            	}
            }

            	// 1 means success, 3 aborted and 2 failed. The flags never combine, because each
            	// catch sets only one of them.
            	int code=1;
            	if(abortedFlag){code=3;}
            	else if(failedFlag){code=2;}
                cleanSettings.storeProperties(code);



    	    cleanSettings.closeProgress();
    	    	 
    	    // Ends the reentry block set when debug output is active. Option errors thrown earlier
    	    // never reach this line.
    	    noCleanReinvoke = false;

    	    if(CleanArgs.cltracer!=null){
    	    	CleanArgs.cltracer.close();
    	    }
    	    
            // Aborts and failures both return 1; the status code stored above tells them apart.
            return exceptionFlag?1:0;
         }


    
    
    /**
     * Changes the last parameter set in the list and may append clones after it. Only strategy 1
     * also selects the fuse builder.
     */
    public void setCleanStrategy(int strategy,myList paramList,debugPrintout debug,CleanSettings cleanSettings){
		if(debug!=null){
			debug.println("Set clean strategy to "+strategy);
		}
		// Earlier entries in the list stay unchanged, so sets made by earlier options run before
		// those added by the strategy.
		FuseBuilder.CleanParams params = (FuseBuilder.CleanParams)paramList.get(paramList.size()-1);
    	switch(strategy){
        	case 0:{
        		if(debug!=null){
        			debug.println("0: No strategy.");
        		}
        		break;
        	}
        	case 1:{
        		if(debug!=null){
        			debug.println("1 (fast): default strategy");
        		}
                cleanSettings.setCleanerToUse(0);
                // j runs 1, 3, 9, 27, 81, 243. Because j never equals 729, a clone is appended
                // after every value, 243 included. Starting from one set, the list ends with seven
                // entries for these multipliers, the seventh a copy of the 243 set.
                for(int j=1;j<=243;j=j*3){
                	params.OPT_CP_FRAGMULTI_CHAIN=j;
                	params.OPT_CP_FRAGMULTI_RING=j;
                	params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE=j;
                	params.OPT_CP_FRAGMULTI_MAX=j;
                	params.ACCEPT_STEREO_NOK = false;
                	if(j!=729){
                		params = (FuseBuilder.CleanParams)params.clone();
                		paramList.add(params);
                	}
                }
                // Changes only that trailing 243 copy, so the last attempt accepts faulty stereo
                // while the six before it do not.
                params.ACCEPT_STEREO_NOK = true;
        		break;
        	}
        	case 2:{
        		if(debug!=null){
        			debug.println("2 (nofaulty): default strategy with no acceptance of faulty structures");
        		}
                // j runs 3, 9, 27, 81, 243. No clone follows 243, so five sets result, none of
                // which accepts faulty structures.
                for(int j=3;j<=243;j=j*3){
                	params.OPT_CP_FRAGMULTI_CHAIN=j;
                	params.OPT_CP_FRAGMULTI_RING=j;
                	params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE=j;
                	params.OPT_CP_FRAGMULTI_MAX=j;
                	params.ACCEPT_STEREO_NOK = false;
                	if(j!=243){
                		params = (FuseBuilder.CleanParams)params.clone();
                		paramList.add(params);
                	}
                }
        		break;
        	}
        	case 5:{
        		if(debug!=null){
        			debug.println("5: Fast only generation with no acceptance of faulty structures");
        		}
                params.OPT_CP_FRAGMULTI_CHAIN=1;
                params.OPT_CP_FRAGMULTI_RING=1;
                params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE=1;
                params.OPT_CP_FRAGMULTI_MAX=1;
                params.ACCEPT_STEREO_NOK = false;
        		break;
        	}
        	case 3:{
        		if(debug!=null){
        			debug.println("3 (fine): fine search: ifnd low energy conformer");
        		}
                // j runs 27, 81, 243, giving three sets without fault acceptance.
                for(int j=27;j<=243;j=j*3){
                	params.OPT_CP_FRAGMULTI_CHAIN=j;
                	params.OPT_CP_FRAGMULTI_RING=j;
                	params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE=j;
                	params.OPT_CP_FRAGMULTI_MAX=j;
                	params.ACCEPT_STEREO_NOK = false;
                	if(j!=243){
                		params = (FuseBuilder.CleanParams)params.clone();
                		paramList.add(params);
                	}
                }
        		break;
        	}
        	// Strategy 4 throws here. Strategy values not listed change nothing.
        	case 4:{
        		throw new UnsupportedOperationException();
        	}

        	default : {
           	}
        }
    }


	@Override
	public String getHelpMessage() {
		return CleanArgs.getDefaultHelpMessage();
	}


	@Override
	public boolean checkStructure(Molecule m) {
		return ConformersDescriptor.checkConformersDescriptor(m, false);
	}


	@Override
	public boolean checkDescriptorPresence(Molecule m) {
		return ConformersDescriptor.checkDescriptorPresence(m, false);
	}


	@Override
	public Molecule[] retrieveConformers(Molecule m) {
		return ConformersDescriptor.constructConformers(m);
	}


	/**
	 * Only the first call on any instance sets the flags, because both are static and the
	 * requested flag is never cleared here.
	 */
	public void skipLicenseCheck() {
		if(!skipOneLicenseCheckRequested){
			skipOneLicenseCheckRequested = true;
			skipOneLicenseCheck = true;
		}
	}

	@Override
	public Molecule[] calcConformers(Molecule m) {
		return ConformersDescriptor.getConformers(m, false);
	}
    /**
     * Wraps one fragment of the FragmentStore's molecule with fragment-local atom and bond
     * numbers. Coordinates are read and written through a multiDim store once setStoreMultiDim is
     * called. The get* methods return the internal arrays, so a caller's changes to them change
     * this object.
     */
    public static class FragmentOptimizer implements Opt3D.MolCT{

    	FragmentStore store = null;
    	int command = 0;
    	/**
    	 * fragmentAtoms maps a local index to a molecule atom. atomToFragAtom maps a molecule atom
    	 * to its local index, or -1 when the atom is outside the fragment.
    	 */
    	int fragmentAtoms[] = null;
    	int atomToFragAtom[] = null;
    	int atomNumbers[] = null;
    	int bondOrders[] = null;
    	int bondAtom1[] = null;
    	int bondAtom2[] = null;
    	/**
    	 * Parallel per-atom tables: for local atom a, slot k holds a neighbor's local index, the
    	 * local bond index and that bond's order.
    	 */
    	int ctabAtoms[][] = null;
    	int ctabBonds[][] = null;
    	int ctabBondOrders[][] = null;

    	/**
    	 * Scratch buffers handed out by the get*Scratch methods and filled by askCoordinates and
    	 * askLocalCoordinates.
    	 */
    	double tmpACoords[] = null;
    	double tmpLocalACoords[][] = null;
    	int tmpInt[] = null;

    	double tmpLocalDerivate[][];


    	/**
    	 * Prints the fragment as HTML tables through the debug printer. It needs the arrays built
    	 * by the constructor.
    	 */
    	public void printout(debugPrintout b){
    		b.println("fragmentAtoms:");
    		b.printVector(this.fragmentAtoms);
    		b.println("AtomTFragment proj:");
    		b.printVector(this.atomToFragAtom);
    		b.print("<CENTER><B>Atoms</B></CENTER>");
    		b.print("Atoms: "+fragmentAtoms.length+"");
    		b.print("<TABLE BORDER=1><TR><TD></TD><TD><B>No</B></TD></TR>");
    		for(int i=0; i<fragmentAtoms.length;i++){
    			b.print("<TR><TD><B>"+i+"</B></TD><TD>"+atomNumbers[i]+"</TD></TR>");
    		}
    		b.print("</TABLE>");
    		b.print("<CENTER><B>BONDS</B></CENTER>");
    		b.print("Bonds: "+bondAtom1.length+"");
    		b.print("<TABLE BORDER=1><TR><TD></TD><TD><B>A1</B></TD><TD><B>A2</B></TD><TD><B>Len</B></TD><TD><B>Type</B></TD><TD><B>Ring info</B></TD></TR>");
    		for(int bond=0; bond<bondAtom1.length;bond++){
    			b.print("<TR><TD><B>"+bond+"</B></TD><TD>"+bondAtom1[bond]+"</TD><TD>"+bondAtom2[bond]+"</TD><TD>"+this.bondOrders[bond]+"</TD></TR>");
    		}
    		b.print("</TABLE>");
    		b.print("<CENTER><B>CTAB and BLIST</B></CENTER>");
    		b.print("<TABLE BORDER=1><TR><TD><B>Atom</B></TD><TD><B>Connected atoms</B></TD><TD><B>Connected bonds</B></TD><TD><B>Connected bond orders</B></TD></TR>");
    		for(int atom=0; atom<ctabAtoms.length;atom++){
    			b.print("<TR><TD><B>"+atom+"</B></TD><TD>");
    			for(int x=0; x<ctabAtoms[atom].length;x++){
    				b.print(""+ctabAtoms[atom][x]+(x<(ctabAtoms[atom].length-1)?", ":""));
    			}
    			b.print("</TD><TD>");
    			for(int x=0; x<ctabBonds[atom].length;x++){
    				b.print(""+ctabBonds[atom][x]+(x<(ctabBonds[atom].length-1)?", ":""));
    			}
    			b.print("</TD><TD>");
    			for(int x=0; x<ctabBondOrders[atom].length;x++){
    				b.print(""+ctabBondOrders[atom][x]+(x<(ctabBonds[atom].length-1)?", ":""));
    			}
    			b.print("</TD></TR>");
    		}
    		b.print("</TABLE>");
    	}

    	multiDim coordinateStore = null;
    	boolean useFragmentLocal = false;
    	int dimension = 0;

    	/**
    	 * Either table may be passed in. Missing ones are derived from the store's sequence for
    	 * this command.
    	 */
    	public FragmentOptimizer(FragmentStore store, int command, int fragmentAtoms[], int atomToFragAtom[]){
    		this.store = store;
    		this.command = command;
    		if(fragmentAtoms!=null){
    			this.fragmentAtoms = fragmentAtoms;
    		}
    		else{
    			this.fragmentAtoms = this.store.seq.getAtomsForCommand(command);

    		}
    		if(atomToFragAtom!=null){
    			this.atomToFragAtom = atomToFragAtom;
    		}
    		else{
    			// The parameter is reassigned too, because the neighbor loops below read the
    			// parameter rather than the field.
    			atomToFragAtom = this.store.seq.getAtomsToFragAtomsTable(this.fragmentAtoms);
    			this.atomToFragAtom = atomToFragAtom;
    		}

    		myMolecule mol = this.store.seq.mol;

    		// Element numbers come from the molecule's anum array, in fragment order.
    		this.atomNumbers = new int[this.fragmentAtoms.length];

    		for(int i=0; i<this.atomNumbers.length; i++){
    			this.atomNumbers[i] = mol.anum[this.fragmentAtoms[i]];
    		}

    		// Two passes are made: first count bonds with both ends inside the fragment to size
    		// the arrays, then fill them. Example: with atoms 4, 7, 9 mapped to 0, 1, 2, bond 4–7
    		// becomes 0–1, and a bond from 7 to an atom outside is dropped.
    		int bondCount = 0;

    		for(int bond = 0; bond < mol.b; bond++){
    			if(this.atomToFragAtom[mol.bat[0][bond]]!=-1 && this.atomToFragAtom[mol.bat[1][bond]]!=-1){
    				bondCount++;
    			}
    		}

    		this.bondOrders = new int[bondCount];
    		this.bondAtom1 = new int[bondCount];
    		this.bondAtom2 = new int[bondCount];


    		// ctabBonds and ctabBondOrders are filled later by matching each bond to its neighbor
    		// slot.
    		this.ctabAtoms = new int[this.fragmentAtoms.length][];
    		this.ctabBonds = new int[this.fragmentAtoms.length][];
    		this.ctabBondOrders = new int[this.fragmentAtoms.length][];

    		{
    			int boNew = 0;
    			for(int bond = 0; bond < mol.b; bond++){
    				if(this.atomToFragAtom[mol.bat[0][bond]]!=-1 && this.atomToFragAtom[mol.bat[1][bond]]!=-1){
    					this.bondOrders[boNew] = mol.getBondOrder(bond);
    					this.bondAtom1[boNew] = this.atomToFragAtom[mol.bat[0][bond]];
    					this.bondAtom2[boNew] = this.atomToFragAtom[mol.bat[1][bond]];
    					boNew++;
    				}
    			}

    			// Neighbors outside the fragment are skipped, so each local atom's row holds only
    			// neighbors inside it.
    			for(int atom = 0; atom<this.fragmentAtoms.length; atom++){
    				int fragatom = this.fragmentAtoms[atom];
    				int cCount = 0;
    				for(int con = 0; con < mol.ctab[fragatom]. length; con++){
    					if(atomToFragAtom[mol.ctab[fragatom][con]]!=-1){
    						cCount++;
    					}
    				}

    				this.ctabAtoms[atom] = new int[cCount];
    				this.ctabBonds[atom] = new int[cCount];
    				this.ctabBondOrders[atom] = new int[cCount];

    				int tmpCtCount = 0;
    				for(int con = 0; con < mol.ctab[fragatom]. length; con++){
    					if(atomToFragAtom[mol.ctab[fragatom][con]]!=-1){
    						this.ctabAtoms[atom][tmpCtCount] = atomToFragAtom[mol.ctab[fragatom][con]];

    						tmpCtCount++;
    					}
    				}
    			}
    			// For each bond, finds the slot of the other end in both end atoms' rows and
    			// records the bond index and order there. This needs mol.ctab to list the same
    			// neighbors as mol.bat, so each row has a matching slot.
    			for(int bl = 0; bl < bondCount; bl++){
    				boolean done = false;
    				int count = 0;
    				while(!done){
    					if(this.ctabAtoms[bondAtom1[bl]][count] == bondAtom2[bl]){
    						this.ctabBonds[bondAtom1[bl]][count] = bl;
    						this.ctabBondOrders[bondAtom1[bl]][count] = bondOrders[bl];
    						done = true;
    					}
    					count++;
    					if(count>=this.ctabAtoms[bondAtom1[bl]].length) done=true;
    				}
    				done = false;
    				count = 0;


    				while(!done){
    					if(this.ctabAtoms[bondAtom2[bl]][count] == bondAtom1[bl]){
    						this.ctabBonds[bondAtom2[bl]][count] = bl;
    						this.ctabBondOrders[bondAtom2[bl]][count] = bondOrders[bl];
    						done = true;
    					}
    					count++;
    					if(count>=this.ctabAtoms[bondAtom2[bl]].length) done=true;
    				}
    			}
    		}
    	}

    	public static final int COORD_MULTIDIM = 1;
    	/**
    	 * Stays -1 until setStoreMultiDim is called. Until then the coordinate methods do nothing
    	 * and getMetric returns zeros.
    	 */
    	int storeMode = -1;

    	/**
    	 * Returns one metric factor per dimension from the store, used by the projection in
    	 * askLocalCoordinates.
    	 */
    	public double[] getMetric(){
    		double metric[] = new double[dimension];
    		if(storeMode==COORD_MULTIDIM){
    			//multidim metric
    			for(int dim=0; dim<dimension; dim++){
    				metric[dim] = this.coordinateStore.getM(dim);
    			}
    		}
    		return metric;
    	}



    	/**
    	 * With fragment-local numbering, atom is a local index mapped through fragmentAtoms.
    	 * Otherwise it is a molecule atom number. coords must hold at least dimension values;
    	 * extra entries are zeroed, so with dimension 3 and length 4, coords[3] becomes 0.
    	 */
    	public void askCoordinates(int atom, double[]coords){
    		if(this.storeMode==COORD_MULTIDIM){
    			int atomc;
    			if(this.useFragmentLocal){//use fragment local atom numbers
    				atomc = this.fragmentAtoms[atom];
    			}
    			else{//use atom numbers of original molecule
    				atomc=atom;
    			}

    			for(int dim=0; dim<dimension; dim++){
    				coords[dim]=this.coordinateStore.getV(atomc, dim);
    			}
    			//possible that given coords arr is larger than dimension
    			//then set higher dims to zero :
    			for(int clear=dimension; clear<coords.length; clear++){
    				coords[clear]=0.;
    			}
    		}
    	}

    	/**
    	 * Writes the contents of tmpACoords, so the caller fills the array from
    	 * getAtomCoordinateScratch first.
    	 */
    	@Override
    	public void setCoordinates(int atom){
    		if(this.storeMode==COORD_MULTIDIM){
    			int atomc;
    			if(this.useFragmentLocal){//use fragment local atom numbers
    				atomc = this.fragmentAtoms[atom];
    			}
    			else{//use atom numbers of original molecule
    				atomc=atom;
    			}

    			for(int dim=0; dim<dimension; dim++){
    				this.coordinateStore.putV(atomc, dim, this.tmpACoords[dim]);
    			}
    		}
    	}

    	/**
    	 * Loads the atom into the shared scratch array, which the next call overwrites.
    	 */
    	@Override
    	public void askCoordinates(int atom){
    		this.askCoordinates(atom, this.tmpACoords);
    	}

    	/**
    	 * Reads the atoms listed in tmpInt[0..count-1] into rows of tmpLocalACoords. For up to 3
    	 * dimensions the coordinates are copied, so count must be at most 4, the scratch row
    	 * count.
    	 */
    	@Override
    	public void askLocalCoordinates(int count){
    		if(dimension<=3){
    			for(int a=0; a<count; a++){
    				this.askCoordinates(this.tmpInt[a], this.tmpLocalACoords[a]);
    			}
    		}
    		else{
    			//project the higher dimensional coordinates to a local 3D frame
    			for(int dim=0; dim<3; dim++){
    				// Above 3 dimensions the first atom is placed at the origin. At most four
    				// atoms are projected; with count 1 only the origin is set.
    				this.tmpLocalACoords[0][dim]=0.;
    			}
    			if(count>1){
    				if(count>4){
    					count=4;
    				}
    				double metric[] = getMetric();
    				double coords[][] = new double[count][dimension];
    				for(int a=0; a<count; a++){
    					this.askCoordinates(this.tmpInt[a], coords[a]);
    				}
    				// Builds an orthonormal basis under the metric from the offsets to the first
    				// atom, removing from each offset its part along earlier basis vectors.
    				double basis[][] = new double[count-1][];
    				for(int a=0; a<count-1; a++){
    					basis[a] = V.minus(coords[a+1], coords[0]);
    					for(int prev=0; prev<a; prev++){
    						V.minusWriteBackToa(basis[a], V.dot(V.dotUsingMetric(basis[a], basis[prev], metric), basis[prev]));
    					}
    					// The absolute value keeps the square root defined when the metric product
    					// is negative. Vectors with squared norm at or below EPS are not
    					// normalized.
    					double norm2 = V.dotUsingMetric(basis[a], metric);
    					if(Math.abs(norm2)>EPS){
    						V.normalize(basis[a], Math.sqrt(Math.abs(norm2)));
    					}
    				}
    				// Atom a+1 gets components only along the first count-1 basis vectors. Atom 1
    				// lies on the x axis, atom 2 in the xy plane, and atom 3 is general. Example:
    				// count 2 and an offset of metric length 1.5 give atom 1 the coordinates (1.5,
    				// 0, 0).
    				for(int a=0; a<count-1; a++){
    					for(int dim=0; dim<3; dim++){
    						this.tmpLocalACoords[a+1][dim] = dim<count-1 ? V.dotUsingMetric(V.minus(coords[a+1], coords[0]), basis[dim], metric) : 0.;
    					}
    				}
    			}
    		}
    	}

    	/**
    	 * Must be called before coordinate access and before the first getAtomCoordinateScratch
    	 * call, because that array is sized from dimension when it is first allocated.
    	 */
    	public void setStoreMultiDim(multiDim store,boolean fragmentAtomOrder, int dimension){
    		this.coordinateStore = store;
    		this.useFragmentLocal=fragmentAtomOrder;
    		this.dimension = dimension;
    		this.storeMode=COORD_MULTIDIM;
    	}

    	/**
    	 * Does nothing; derivative updates need no action here.
    	 */
    	@Override
    	public void derivateUpdatedNotification(){
    	}


		@Override
		public double[] getAtomCoordinateScratch() {
			// Allocated once with the dimension current at that moment. A call before
			// setStoreMultiDim gives a zero-length array, and that array is kept.
			if(tmpACoords==null){
				tmpACoords = new double[this.dimension];
			}
			return(tmpACoords);
		}
		@Override
		public double[][] getAtomLocalCoordinateScratch() {
			if(tmpLocalACoords==null){
				tmpLocalACoords = new double[4][3];
			}
			return(tmpLocalACoords);
		}
		@Override
		public int[] getAtomNumberScratch() {
			if(tmpInt==null){
				tmpInt = new int[4];
			}
			return(tmpInt);
		}
		/**
		 * Returns the element numbers in local atom order.
		 */
		@Override
		public int[] getAtomNumbers() {
			return(this.atomNumbers);
		}
		@Override
		public int[] getBAtom1() {
			return(this.bondAtom1);
		}
		@Override
		public int[] getBAtom2() {
			return(this.bondAtom2);
		}
		@Override
		public int[][] getBOlist() {
			return(this.ctabBondOrders);
		}
		/**
		 * Scans atom's neighbor row for atom2 and returns the local bond index, or -1 if they are
		 * not bonded. Example: row {1, 2} with bonds {0, 3} gives getBond(0, 2) = 3.
		 */
		@Override
		public int getBond(int atom, int atom2) {
			int bond = -1;
			for(int slot = 0; slot < this.ctabAtoms[atom].length && bond==-1; slot++){
				if(this.ctabAtoms[atom][slot] == atom2){
					bond = this.ctabBonds[atom][slot];
				}
			}
			return(bond);
		}
		@Override
		public int[] getBondOrders() {
			return(this.bondOrders);
		}
		@Override
		public int[][] getCtab() {
			return(this.ctabAtoms);
		}
		@Override
		public double[][] getLocalDerivateScratch() {
			if(this.tmpLocalDerivate==null){
				this.tmpLocalDerivate = new double[4][3];
			}
			return(this.tmpLocalDerivate);
		}
		@Override
		public int[][] getBList() {
			return(this.ctabBonds);
		}

	}


}
