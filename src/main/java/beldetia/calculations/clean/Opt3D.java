/*
 * Opt3D minimizes coordinates stored as a flat array of dimension components per atom.
 * evaluateEnergy and evaluateGradient sum weighted half-square deviations of active pair distances
 * from targets chosen through metricFlags, add a steep penalty below minDistance and add a box
 * term on components from firstFreeDim up. gradMin or findMin then run the inherited minimize and
 * keep three components per atom. The nested Dreiding class types atoms from DreidingParms and
 * sums DreidingEqn bond, angle, torsion, inversion, van der Waals and hydrogen-bond terms through
 * MolCT on shared scratch buffers. MMOptimization hands Dreiding energies and gradients, scaled by
 * one constant, to the optimizer.
 */
package beldetia.calculations.clean;

import beldetia.core.util.BondTable;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.Pinger;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.text.DecimalFormat;
import java.util.BitSet;

// ====================================================
// Class Opt3D : Implements 3D version of the optimization algorithms
// ====================================================
public class Opt3D extends Optimization {
  /**
   * Static, so one flag governs logging for every Opt3D, Dreiding and MMOptimization instance; the
   * Dreiding constructor overwrites it from its debug printer.
   */
  public static boolean dodebug = false;
  static final double PI = Math.PI;
  
  static final double trigonalAngle   = 2.0*PI/3.0;
  /**
   * Angles are in radians; idealAngle reads trigonalAngleAlt, piAngleAlt2 and tetrahedralAngle
   * from this group.
   */
  static final double tetrahedralAngle= 1.9106119;
  static final double rightAngle      = PI/2.0;
  
  static final double trigonalAngleAlt= 2.0*PI/3.0;
  static final double piAngleAlt      = PI;
  static final double rightAngleAlt   = PI/2.0;
  static final double piAngleAlt2     = PI;

  // Toplogical distance based weights
  static final double oneTwoWeight   =      5.0; // 1,2 
  /**
   * evaluateEnergy and evaluateGradient pick these weights from metricFlags codes 1 to 4 (5.0,
   * 2.0, 1.0, 0.05); code 0 uses weightNotConn instead.
   */
  static final double oneThreeWeight =      2.0; // 1,3
  static final double oneFourWeight  =      1.0; // 1,4
  static final double ignorableWeight=      0.05; // geminal not neighbor, ring closure...

  // Overall weights for torsion & gem.
  static double weightNotConn=             50.0;
  /**
   * Static and mutable, so setWeight_dimension on one instance changes the value seen by every
   * instance.
   */
  static double weightDimension=   0.1; // Hyperdimension penalty
  /**
   * Coordinates beyond firstFreeDim cost boxWeight*x*x/2 while |x| stays within boxLimit; past
   * that the energy clamps x to boxLimit.
   */
  static double boxWeight      =   0.001; // Weight for distancing in fourth dimension
  static double boxLimit       =   100.0; // Distantion unit in 4th dimension
  /**
   * Applied instead of the pair weight when a squared distance falls below minDistance squared,
   * making near-overlaps dominate the energy.
   */
  static double penaltyWeight   =  1e6;

  /**
   * Compared in squared form, so pairs count as too close when their weighted squared distance is
   * under 0.25.
   */
  static double minDistance  = 0.50; // min distnace threshold
  
  /**
   * Used as R in verletStep, where the gradient is scaled by R*R, that is 0.01 per step.
   */
  static final double relaxStep=0.1; // time step for fake molecular dynamics
  /**
   * Half-width of the central difference in numericGradient; each coordinate is moved by plus and
   * minus this step.
   */
  static double numericStep  = 1.e-5;
  static final int    noAtom = -1;

  // ----------------------------------------------------
  // Molecule data
  // ----------------------------------------------------
  SelectionMolecule molecule; // Molecule
  /**
   * Row i lists the atom indices bonded to atom i; totalEnergy walks it for 1,2 and 1,3 paths.
   */
  int[][] ctab;
  /**
   * Maps an atom pair to a bond index; a negative index means the pair is not bonded, which
   * bondError and bondErrorDerivative treat as zero error.
   */
  BondTable bondTable;

  // ----------------------------------------------------
  // Optimization data
  // ----------------------------------------------------
  double[][] desiredMetric; // Desired metric between atoms
  /**
   * Both desiredMetric and metricFlags store only pairs j>i, packed so row i holds pair (i, j) at
   * column j-i-1.
   */
  double[][] metricFlags;    // Flag for the type of objective function
  /**
   * An entry of -1 removes the atom from every pair and box term in the energy and gradient.
   */
  int  [] activeAtoms;    // Flag for active atms
  /**
   * In totalEnergy a set bit j in set i marks a pair that skips the non-bonded inverse-root term.
   */
  BitSet[] neighborSets;
  /**
   * Per-component weights multiplied into squared differences and norms; the array needs at least
   * dimension entries.
   */
  double[]  metricWeights;
  /**
   * Number of components per atom; atom i occupies coordinates[i*dimension] to
   * coordinates[i*dimension+dimension-1].
   */
  int dimension;
  
  /**
   * Components from this index up to dimension-1 carry the box penalty and are checked by
   * exceedsThreshold.
   */
  int firstFreeDim;

  // ====================================================
  // Constructor
  // ====================================================
  public Opt3D(
	  SelectionMolecule  inputmolecule, 
	  double[][] desiredMetric,
	  double[][] metricFlags, 
	  BitSet[]    neighbors,
	  int    [] activeAtoms, 
	  int dimension,
	  double[] inMetricWeights, 
	  int    inFirstFreeDim,
	  debugPrintout outputR
  ) {
	debugOutput = outputR;
	
    // ----------------------------------------------------
    // Initialize the optimization parameters and weights
    // ----------------------------------------------------
    this.molecule = inputmolecule; 
    this.dimension= dimension;
    this.neighborSets = neighbors;
    this.metricWeights=inMetricWeights;
    this.firstFreeDim=inFirstFreeDim;
    
    // ----------------------------------------------------
    // Initialize the molecule data
    // ----------------------------------------------------
    int atNum=this.molecule.getAtomCount();
    this.ctab=new int[atNum][];
    bondTable=BondTable.createBondTable(atNum);
    // These assignments replace the arrays created just above, so later reads use the molecule's
    // connection table and bond table.
    this.ctab=this.molecule.getCtab();
    this.bondTable=this.molecule.getBondTable();
    
    // ----------------------------------------------------
    // Initialize the disgtance matrixces
    // ----------------------------------------------------
    this.activeAtoms=activeAtoms;
    // The arrays are kept by reference, so later changes by the caller are seen by every energy
    // and gradient evaluation.
    this.desiredMetric=desiredMetric;
    this.metricFlags   =metricFlags;
    
    // Sets the inherited iteration cap and gradient mode before any minimize call uses them.
    this.maxIterations=10000;
    this.analyticGradients=true;
  }
  
  /**
   * Writes the static weight through this reference, so the change reaches every instance.
   */
  public void setWeight_dimension(double weight) {
    this.weightDimension=weight;
  }
  /**
   * Like setWeight_dimension, this writes a static field shared by all instances.
   */
  public void setWeight_not_conn(double weight) {
    this.weightNotConn=weight;
  }
  
  // ----------------------------------------------------
  // Method to execute Minimization
  // ----------------------------------------------------
  public double[][] gradMin(
	  int dim, 
      double[] coordinates,
      double tolerance,
      long t
  ) {
	// Runs the inherited minimize on the flat coordinate array in place, then copies the first
	// three components of each atom into a new atoms-by-3 array.
	double delta=tolerance;
    // The dim argument is replaced by the configured dimension, so the stride used below always
    // matches the array layout.
    dim=dimension;
    
    // A one-element array lets minimize report the number of iterations it used back to this
    // caller.
    int[] iterations=new int[1];
    iterations[0]=0;
    
    // ----------------------------------------------------
    // Main minimization loop
    // ----------------------------------------------------
    minimize(
    	coordinates,
    	delta,
    	iterations,
    	t
    );
    
    if (dodebug) 
      debugOutput.println("Ossziteracio "+iterations[0]);
    
    // Only x, y and z survive; with dim 4, atom 2 reads coordinates[8], [9] and [10] and drops
    // [11].
    double[][] coords=new double[molecule.getAtomCount()][3];
    for (int i=0; i<molecule.getAtomCount(); i++) {
      for (int j=0; j<3; j++) {
        coords[i][j]=coordinates[i*dim + j];
      }
    }
    return coords;
  }

  
  // ----------------------------------------------------
  // Method to execute Minimization
  // ----------------------------------------------------
  public double[][] findMin(
      double[] coordinates,
      double tolerance,
      long t
  ) {
	
	// Does the same work as gradMin but takes the stride from the field directly and logs the
	// metric weights when debugging.
	double delta=tolerance;
    int dim=dimension;
    
    int[] iterations=new int[1];
    iterations[0]=0;
    
    if (dodebug) {
      debugOutput.println("Metric");
      debugOutput.printVector(metricWeights);
    }
 
    // ----------------------------------------------------
    // Main minimization loop
    // ----------------------------------------------------
    minimize(
    	coordinates,
    	delta,
    	iterations,
    	t
    );
    if (dodebug) 
      debugOutput.println("Ossziteracio "+iterations[0]);
    
    boolean hasnothandledatoms=false;
    double[][] coords=new double[molecule.getAtomCount()][3];
    if (hasnothandledatoms) {
      if (dodebug) {
        debugOutput.println("Perturbacio utan ");
        debugOutput.printVector(coordinates);
      }
      iterations[0]=0;
      
      // ----------------------------------------------------
      // Main minimization loop
      // ----------------------------------------------------
      minimize(
      	coordinates,
      	delta,
      	iterations,
      	t
      );
    }
    
    
    // Copies the first three of every dim components per atom, so any extra dimensions are
    // discarded from the result.
    for (int i=0; i<molecule.getAtomCount(); i++) {
      for (int j=0; j<3; j++) {
        coords[i][j]=coordinates[i*dim + j];
      }
    }
    return coords;
  }

 // ----------------------------------------------------
 // Calculate the energy
 // ----------------------------------------------------
  @Override
  double evaluateEnergy(double[] coords) {
	    // Sums, over active pairs i<j, a weighted half-square deviation between actual and target
	    // distance, plus a box term for each coordinate from firstFreeDim upward.
	    int dim=dimension;
	    int atnum=molecule.getAtomCount();

	    double E=0.0;
	    double mindistances=0.0;
	    for (int i=0; i<atnum; i++) {
	      // Atoms marked -1 are skipped both as the first and as the second member of a pair, and
	      // they get no box term.
	      if (activeAtoms[i]==-1)
	        continue;
	      for (int j=i+1; j<atnum; j++) { /* Forward model */
	        if (activeAtoms[j]==-1)
	          continue;

	        // ----------------------------------------------------
	        // Calculation of 1,2 distances
	        // Calculation of 1,3 distances
	        // Calculation of 1,4 and ringclosure distances
	        // Calculation of geminal distances
	        // ----------------------------------------------------
	        double wt=0;
	        // Index into the packed upper triangle; for i=2 and j=5 the pair sits in column 2 of
	        // row 2.
	        int flag=j-i-1;

	        // The flag code picks the weight: 0 gives weightNotConn, 1 to 4 give the topological
	        // weights.
	        if (this.metricFlags[i][flag]==0) { // Geminal & nonconnected
	          wt=weightNotConn;
	        } else 
	          if (this.metricFlags[i][flag]==1) { // 1-2 bond angle
	            wt=oneTwoWeight;
	          } else 
	          if (this.metricFlags[i][flag]==2) { // 1-3 bond angle
	            wt=oneThreeWeight;
	          } else 
	          if (this.metricFlags[i][flag]==3) { // 1-4, ring closure distances.
	            wt=oneFourWeight;
	          } else 
	          if (this.metricFlags[i][flag]==4) { // Acceptable as ignorable
	            wt=ignorableWeight;
	          } else 
	          if (dodebug) {
	            debugOutput.reportError("ERROR: Invalid metrid flag for " + i+ " " + j + " " + metricFlags[i][flag]);
	          }

	        // Squared distance weighted per component by metricWeights, so it is compared with
	        // squared targets.
	        double currentdistance=weightedDistanceSq(i, j, dim, coords);
	        double desireddistance;
	        
	        if (this.metricFlags[i][flag]==0) { /* Stericy out not bonded atoms */
	          // Flag 0 pairs only repel: the target is max(6, current), so a pair already at
	          // squared distance 6 or more costs nothing, while one at 4 has target 6.
	          desireddistance=Math.max(6.0, currentdistance);
	        } else {
	          desireddistance=this.desiredMetric[i][flag];
	          // A negative target aborts the whole evaluation and returns 0 for the energy, not
	          // just for this pair.
	          if (desireddistance<0.0) {
	            if (dodebug) {
	              debugOutput.reportError("ERROR: Invalid desired metrid for " + i+ " " + j);
	            }
	            return(0.0);
	          } 
	        }

	        // ----------------------------------------------------
	        // Shifted harmonic oscillator on the distances
	        // ----------------------------------------------------
	        if (currentdistance>=(minDistance * minDistance)) {
	          // Square roots turn the squared values into distances; for a flag 0 pair at squared
	          // distance 4, diff = sqrt(6)-2 = 0.449 and E grows by 50*0.2018/2 = 5.04.
	          double distdiff=Math.abs(Math.sqrt(currentdistance) - Math.sqrt(desireddistance));
	          E+=wt * distdiff * distdiff / 2.0;
	        } else {
	          // For a squared distance of 0.09 the distance is 0.3, diff = 0.2 and E grows by
	          // 1e6*0.04/2 = 20000; a zero or negative value keeps the square-root form instead.
	          double distdiff=Math.sqrt(minDistance * minDistance - currentdistance);
	          if (currentdistance>0.0)
	            distdiff=Math.abs(Math.sqrt(currentdistance)-minDistance);
	          E+=penaltyWeight * distdiff * distdiff / 2.0;

	          if (currentdistance<=0.0 && dodebug) {
	            debugOutput.println("ERROR: Invalid actual metrid for " + i+" "+j + " " + currentdistance + " "+E);
	          }
	        }
	      }

	      // ----------------------------------------------------
	      // Extra penalty for flat 2D
	      // ----------------------------------------------------
	      for (int k=firstFreeDim; k<dim; k++) {
	        double pen=weightDimension * Math.min(Math.abs(coords[i * dim + k]), 0.0);
	        // The magnitude is clamped at boxLimit; x = 150 gives curD = 100 and adds
	        // 0.001*10000/2 = 5.
	        double curD=Math.min(Math.abs(coords[i * dim + k]), boxLimit); // boxLimit distancing...
	        E+=boxWeight * curD * curD / 2.0 + pen;
	      }
	    }
	    return E;
  }
  
  
  /** 
   * Helper function for gradient evaluatoin
   */
  void accumulateGradient(double[] gradient, int i, int j, double[] coords, double w, int dim) {
	  // Adds to atom i's gradient w times the derivative of the weighted distance to atom j with
	  // respect to i's coordinates; callers pass the scalar dE/d(distance) as w.
	  double[] u1=new double[dim];
	  double[] u2=new double[dim];
	  for (int k=0; k<dim; k++) {
	    u1[k]=coords[i*dim + k];
	    u2[k]=coords[j*dim + k];
	  }
	  // The difference points from atom j to atom i, so a positive w pushes descent to move i
	  // toward j.
	  double[] uu=minus(u1, u2);
	  // Dividing by the weighted norm makes the vector unit in the weighted metric; when both
	  // atoms coincide the norm is zero and the components become non-finite.
	  normalizeWeighted(uu,this.metricWeights);
	  for (int k=0; k<dim; k++) {
		    // Multiplying by the component weight again completes the derivative of sqrt(sum
		    // w_k*d_k^2), which is w_k*d_k/norm.
		    gradient[i*dim + k]+=uu[k]*w*this.metricWeights[k];
	  } 
  }

 // ----------------------------------------------------
 // Calculate the ANALYYTIC gradient
 // ONLY FOR LEAST SQUARE /ABS VALUE)
 // ----------------------------------------------------
  @Override
  double[] evaluateGradient(double[] coords) {
	    // Mirrors evaluateEnergy term by term, but accumulates derivatives into dE instead of
	    // energies; dE has the same flat layout as the coordinates.
	    int dim=dimension;
	    int atnum=molecule.getAtomCount();
	    double E=0.0;
	    double mindistances=0.0;
	    double[] dE=new double[coords.length];
	    for (int i=0; i<atnum; i++) {
	      if (activeAtoms[i]==-1)
	        continue;
	      for (int j=i+1; j<atnum; j++) { /* Forward model */
	        if (activeAtoms[j]==-1)
	          continue;

	        // ----------------------------------------------------
	        // Calculation of 1,2 distances
	        // Calculation of 1,3 distances
	        // Calculation of 1,4 and ringclosure distances
	        // Calculation of geminal distances
	        // ----------------------------------------------------
	        double wt=0;
	        // Same packed upper-triangle index and flag-to-weight mapping as in evaluateEnergy.
	        int flag=j-i-1;
	        if (this.metricFlags[i][flag]==0) { // Geminal & nonconnected
	          wt=weightNotConn;
	        } else if (this.metricFlags[i][flag]==1) { // 1-2 bond angle
	          wt=oneTwoWeight;
	        } else if (this.metricFlags[i][flag]==2) { // 1-3 bond angle
	          wt=oneThreeWeight;
	        } else if (this.metricFlags[i][flag]==3) { // 1-4, ring closure distances.
	          wt=oneFourWeight;
	        } else if (this.metricFlags[i][flag]==4) { // Acceptable as ignorable
	          wt=ignorableWeight;
	        } else if (dodebug) {
	          debugOutput.println("ERROR: Invalid metrid flag for " + i+ " " + j);
	        }

	        // ----------------------------------------------------
	        // Calculate the actual distances and distance error
	        // ----------------------------------------------------
	        double currentdistance=weightedDistanceSq(i, j, dim, coords);
	        if (currentdistance<=0.0) {
	          double negativeDistance=-Math.sqrt(-currentdistance)*penaltyWeight;
	        }

	        double desireddistance;
	        // As in the energy, flag 0 pairs take max(6, current) as the target, so pairs beyond
	        // that have zero difference and zero force.
	        if (this.metricFlags[i][flag]==0) { 
	          // Geminal & not connected distances are
	          // always steriecally out.
	          desireddistance=Math.max(6.0, currentdistance);
	        } else {
	          desireddistance=this.desiredMetric[i][flag];
	          if (desireddistance<0.0) {
	            if (dodebug) {
	              debugOutput.println("ERROR: Invalid desired metrid for " + i+" "+ j);
	            }
	            // A negative target ends the evaluation and returns the gradient accumulated so
	            // far.
	            return(dE);
	          }
	        }

	        // ----------------------------------------------------
	        // Least square error eval
	        // ----------------------------------------------------
	        if (currentdistance>=(minDistance * minDistance)) { // . . . good distances
	          // The derivative of wt/2*(r-r0)^2 is wt*(r-r0); calling accumulateGradient for (i,
	          // j) and then (j, i) gives the two atoms equal and opposite contributions.
	          double distdiff=Math.sqrt(currentdistance) - Math.sqrt(desireddistance);
	          accumulateGradient(dE, i, j, coords, wt * distdiff, dim);
	          accumulateGradient(dE, j, i, coords, wt * distdiff, dim);
	          E+=wt * distdiff * distdiff / 2.0;
	        } else { // Too close eval
	          // For an overlap at squared distance 0.09 this is 0.3-0.5 = -0.2, so the 1e6 penalty
	          // drives the atoms apart.
	          double distdiff=-Math.sqrt(minDistance * minDistance - currentdistance);
	          if (currentdistance>0.0)
	            distdiff=Math.sqrt(currentdistance) - minDistance;
	          double pen=penaltyWeight;
	          accumulateGradient(dE, i, j, coords, pen * distdiff, dim);
	          accumulateGradient(dE, j, i, coords, pen * distdiff, dim);
	          E+=pen * distdiff * distdiff / 2.0;

	          if (currentdistance<=0.0 && dodebug) {
	            debugOutput.println("ERROR: Invalid actual metrid for " + i+" "+j + " "+currentdistance);
	          }
	        }
	      }

	      // ----------------------------------------------------
	      // Additional error calculation for the forced flatness
	      // ----------------------------------------------------
	      for (int k=firstFreeDim; k<dim; k++) {
	        // Inside boxLimit the slope is boxWeight*x, matching the quadratic energy; beyond it a
	        // constant weightDimension*sign(x) is used, so x = -150 adds -0.1.
	        double pen=boxWeight * coords[i * dim + k];			// l2 penalty function based
	        if(Math.abs(coords[i * dim + k])>boxLimit){ // Linear penalty function based            
	        	pen= weightDimension * coords[i * dim + k]/Math.abs(coords[i * dim + k]);
	        }
	        dE[i * dim + k] += pen;
	      }        

	    }
	    return dE;
  }
  
  // ----------------------------------------------------
  // Function : totalEnergy
  // Does the same as the upper functions but uses different style.
  // ----------------------------------------------------
  double totalEnergy(double[] coords) {
    // Alternative energy built from the connection table rather than the packed metric arrays,
    // using bond lengths and ideal angles from the molecule.
    int dim=dimension;
    int atnum=molecule.getAtomCount();
    double E=0.0;
    for (int i=0; i<atnum; i++) {
      if (activeAtoms[i]==-1)
        continue;

      // -- 1,2 distances ----------------------------------//
      for (int u=0; u<ctab[i].length; u++) {
        // The j>i test counts each bond once and skips inactive partners.
        int j=ctab[i][u];
        if (j>i && activeAtoms[j]!=-1) {
          E+=oneTwoWeight * bondError(i, j, weightedDistanceSq(i, j, dim, coords));
        }

        // -- 1,3 distances -------------------------//
        for (int v=0; v<ctab[j].length; v++) {
          // Walks i-j-k paths through every neighbour j of i; the k>i test drops the return path
          // to i and counts each 1,3 pair once from its lower index.
          int k=ctab[j][v];
          if (k>i && activeAtoms[k]!=-1) {
            E+=oneThreeWeight * angleError(i, j, k, weightedDistanceSq(i, k, dim, coords));
          }
        }
      }

      // -- Geminal distances and all distances in general
      for (int j=i+1; j<atnum; j++) {
        // Pairs outside neighborSets[i] add weightNotConn/sqrt(d); at squared distance 4 that is
        // 50*0.5 = 25.
        if (!(this.neighborSets[i].get(j)) && activeAtoms[i]!=-1) {
          double curD=weightedDistanceSq(i, j, dim, coords);
          // NOT bonded differences: 1/Sqrt(curD)
          E+=weightNotConn * inverseRootAbs(curD);
        }
      }
      
      // Extra components are penalized quadratically here, weightDimension*x*x, with no box limit.
      for (int k=firstFreeDim; k<dim; k++) {
        double curD=coords[i * dim + k] * coords[i * dim + k];
        E+=weightDimension * curD;
      }
    }
    return E;
  }


  // ----------------------------------------------------
  // Numeric evaluation of the energy and the gradients
  // ----------------------------------------------------
  double[] numericGradient(double[] coords) {
    // Estimates each component of the energy gradient by central differences of evaluateEnergy;
    // the result goes into tempdE.
    int dim=dimension;
    int atnum=molecule.getAtomCount();
    double[] dE=new double[coords.length];
    double[] tempdE=new double[coords.length];
    if (dodebug) {
      debugOutput.println("Start Numeric Gradient ");
    }
    for (int i=0; i<atnum; i++) {
      for (int k=0; k<dim; k++) {
        // The coordinate is moved +h, then -2h, then +h, so it ends where it started; the slope
        // (E2-E1)/(2h) has error of order h squared.
        coords[i*dim + k]+=numericStep;
        double E2=evaluateEnergy(coords);
        coords[i*dim + k]-=2*numericStep;
        double E1=evaluateEnergy(coords);
        tempdE[i*dim + k]+=(E2-E1)/(2*numericStep);
        coords[i*dim + k]+=numericStep; // go back to let optimizeStep change			
      }
      if (activeAtoms[i]!=-1) {
        // -- 1,2 distance gradient -------------------------//
        for (int u=0; u<ctab[i].length; u++) {
          int j=ctab[i][u];
          double wdsq;
          if (j>i && activeAtoms[j]!=-1) {
            wdsq=weightedDistanceSq(i, j, dim, coords);
            accumulateGradient(dE, i, j, coords, oneTwoWeight * bondErrorDerivative(i, j, wdsq), dim);
          }

          // -- 1,3 distances -------------------------//
          for (int v=0; v<ctab[j].length; v++) {
            int k=ctab[j][v];
            if (k>i && activeAtoms[k]!=-1) {
              wdsq=weightedDistanceSq(i, k, dim, coords);
              accumulateGradient(dE, i, k, coords, oneThreeWeight * angleErrorDerivative(i, j, k, wdsq), dim);
            }
          }
        }
      }

      // -- Geminal distances --//
      for (int j=0; j<atnum; j++) {
        if (!(this.neighborSets[i].get(j)) && activeAtoms[i]!=-1) {
          double wdsq=weightedDistanceSq(i, j, dim, coords);
          accumulateGradient(dE, i, j, coords, weightNotConn * negativeInverse(wdsq), dim);
        }
      }

    // -- vertical distances --//
      for (int k=firstFreeDim; k<dim; k++) {
        double slope=2*coords[i * dim + k];
        dE[i * dim + k] += weightDimension * slope;
      }
    }

    if (dodebug) {
      debugOutput.println("Complete Numeric Gradient ");
    }
    return tempdE; /* Alternative */
  }

  
  // ----------------------------------------------------
  // Calculate the bond length error of two bnonded atoms
  // ----------------------------------------------------
  double bondError(int i, int j, double currentdistance) {
    // Squared deviation of the current distance from the molecule's desired length of the bond; a
    // pair without a bond returns 0.
    int bondNum=bondTable.getBondIndex(i, j);
    if (bondNum<0)
      return 0.0;
    MolBond bond=molecule.getBond(bondNum);
    double desireddistance=molecule.getDesiredLength(bond);
    // The value passed in is a squared distance; 2.25 with desired 1.4 gives (1.5-1.4)^2 = 0.01.
    double tDist=Math.sqrt(Math.abs(currentdistance)) - desireddistance;
    return tDist * tDist;
  }
  

  /**
   * Derivative of the bond length error of two bonded atoms
   */
  double bondErrorDerivative(int i, int j, double currentdistance) {
    // Derivative of bondError with respect to the distance itself, 2*(r - r0), returned without
    // any weight.
    int bondNum=bondTable.getBondIndex(i, j);
    if (bondNum<0)
      return 0.0;
    MolBond bond=molecule.getBond(bondNum);
    double desireddistance=molecule.getDesiredLength(bond);
    double tDist=(Math.sqrt(Math.abs(currentdistance)) - desireddistance);
    return 2*tDist;
  }

  
  // ----------------------------------------------------
  // Calculate the angle error of three bnonded atoms
  //
  // i <--- j <---> k
  // ----------------------------------------------------
  double angleError(int i, int j, int k, double currentdistance) {
    // Compares the i-k distance with the one implied by the two desired bond lengths and the ideal
    // angle at the middle atom j.
    MolBond ij=molecule.getBond(bondTable.getBondIndex(i, j));
    MolBond jk=molecule.getBond(bondTable.getBondIndex(j, k));
    
    double lij=molecule.getDesiredLength(ij);
    double ljk=molecule.getDesiredLength(jk);
    
    double theta=idealAngle(molecule.getAtom(j).getHybridizationState());
    double ljkX=ljk*Math.sin(theta);
    double ljkZ=ljk*Math.cos(theta);
    // This equals lij^2 + ljk^2 - 2*lij*ljk*cos(theta); with both lengths 1.5 and theta = pi it
    // gives 9, an ideal 1,3 distance of 3.0.
    double idealRIK2=ljkX*ljkX+(lij-ljkZ)*(lij-ljkZ);
    double ik=Math.sqrt(Math.abs(currentdistance)), idealRIK=Math.sqrt(idealRIK2);
    return (ik-idealRIK)*(ik-idealRIK);
  }

  /**
   * Derivative of angle error for one angle.
   */
  double angleErrorDerivative(int i, int j, int k, double d) {
    // Repeats the ideal-distance construction of angleError and returns the derivative 2*(r -
    // ideal) with respect to the distance.
    MolBond ij=molecule.getBond(bondTable.getBondIndex(i, j));
    MolBond jk=molecule.getBond(bondTable.getBondIndex(j, k));
    double lij=molecule.getDesiredLength(ij);
    double ljk=molecule.getDesiredLength(jk);
    double theta=idealAngle(molecule.getAtom(j).getHybridizationState());
    double ljkX=ljk*Math.sin(theta);
    double ljkZ=ljk*Math.cos(theta);
    double idealRIK2=ljkX*ljkX+(lij-ljkZ)*(lij-ljkZ);
    double ik=Math.sqrt(Math.abs(d)), idealRIK=Math.sqrt(idealRIK2);
    return 2.0*(ik-idealRIK);
  }

  
  // ----------------------------------------------------
  // Additional error for 1,4 distances
  // ----------------------------------------------------
  double oneFourError(int i, int j, int k, int l, double d) {
    // Compares a squared 1,4 distance with the sum of the three squared bond lengths; lengths of
    // 1.5 give 6.75, so d = 5 returns 1.75.
    MolBond ij=molecule.getBond(bondTable.getBondIndex(i, j));
    MolBond jk=molecule.getBond(bondTable.getBondIndex(j, k));
    MolBond kl=molecule.getBond(bondTable.getBondIndex(k, l));
    
    double lij=molecule.getDesiredLength(ij);
    double ljk=molecule.getDesiredLength(jk);
    double lkl=molecule.getDesiredLength(kl);
    
    double maxDist2=lij*lij+ljk*ljk+lkl*lkl;
    return (d>maxDist2) ? (d-maxDist2) : maxDist2-d;
  }
  
  /** 
   * Derivative of additional error for 1,4 distances
   */
  double oneFourErrorDerivative(int i, int j, int k, int l, double d) {
    // Returns plus or minus sqrt(|d|), with the sign given by which side of the squared-length sum
    // d lies.
    MolBond ij=molecule.getBond(bondTable.getBondIndex(i, j));
    MolBond jk=molecule.getBond(bondTable.getBondIndex(j, k));
    MolBond kl=molecule.getBond(bondTable.getBondIndex(k, l));
    
    double lij=molecule.getDesiredLength(ij);
    double ljk=molecule.getDesiredLength(jk);
    double lkl=molecule.getDesiredLength(kl);
    
    double maxDist2=lij*lij+ljk*ljk+lkl*lkl;
    return (d>maxDist2) ? Math.sqrt(Math.abs(d)) :  -Math.sqrt(Math.abs(d));
  }

  
  // ----------------------------------------------------
  // Quick definitive functions
  // ----------------------------------------------------
  double inverseRootAbs(double d) {
    // The absolute value keeps a negative input from producing NaN; an input of zero yields
    // positive infinity.
    return 1.0/Math.sqrt(Math.abs(d));
  }

  /**
   * Returns -1/d; an input of zero yields an infinite value.
   */
  double negativeInverse(double d) {
    return -1.0/d;
  }


  // ----------------------------------------------------
  // idealAngle :
  // This function returns the ideal angle between the
  // bonds X--R and  R--Y, depending on the hybridiozation of R.
  // ----------------------------------------------------
  double idealAngle(int hybridization) {
    // Maps hybridization codes to angles: 2 to pi, 3 to the trigonal angle, 4 to the tetrahedral
    // angle; any other code returns 0.
    if (hybridization==2)
      return piAngleAlt2;
    if (hybridization==3)
      return trigonalAngleAlt;
    if (hybridization==4)
      return tetrahedralAngle;
    if (dodebug) {
      debugOutput.println("Oh my God, I don't know the hybridization");
    }
    return 0.0;
  }
  
  
  // ----------------------------------------------------
  // weightedDistanceSq: a weighted distance function
  /**
   * Currently both horizontal and vertical distances are normally weighted
   * 
   */
  double weightedDistanceSq(int i, int j, int dim, double[] coords) {
    // Sums weighted squared component differences over all dim components; differences (1, 0, 0,
    // 2) with weights (1, 1, 1, 0.1) give 1 + 0.4 = 1.4.
    double weightK;
    int horizontalDimension=dim;
    double dS=0;
    double[] metricweight=metricWeights;
    for (int k=0; k<horizontalDimension; k++) {
      double c1=coords[i * dim + k];
      double c2=coords[j * dim + k];
      weightK=metricweight[k];
      dS+=(c1-c2)*(c1-c2) * weightK;
    }
    return dS;
  }


  // ----------------------------------------------------
  // normalizeWeighted : normalize vectors by weights
  // ----------------------------------------------------
  static void normalizeWeighted(double[] u, double[] metricweight) {
    // Divides u in place by its weighted norm; the absolute value guards the square root, and a
    // zero vector divides by zero and yields NaN.
    double Norm2=0;
    for (int i=0; i<u.length; i++) {
      Norm2+=u[i]*u[i] * metricweight[i];
    }
    double Norm=Math.sqrt(Math.abs(Norm2));
    for (int i=0; i<u.length; i++) {
      u[i]/=Norm;
    }
  }


  // ----------------------------------------------------
  // normalize : normalize vectors by modulus
  // ----------------------------------------------------
  static void normalize(double[] u) {
    // Plain Euclidean normalization in place; a zero vector yields NaN components.
    double Norm2=0;
    for (int i=0; i<u.length; i++) {
      Norm2+=u[i]*u[i];
    }
    double Norm=Math.sqrt(Norm2);
    for (int i=0; i<u.length; i++) {
      u[i]/=Norm;
    }
  }
  

  // ----------------------------------------------------
  // weightednorm : weighted norm of a distance metric
  // ----------------------------------------------------
  static double weightedNorm(double[] u, double[] metricweight) {
    // Returns the same weighted norm that normalizeWeighted divides by, without changing u.
    double Norm2=0;
    for (int i=0; i<u.length; i++) {
      Norm2+=u[i]*u[i] * metricweight[i];
    }
    double Norm=Math.sqrt(Math.abs(Norm2));
    return Norm;
  }
  

  // ----------------------------------------------------
  // vector minus : Vector subtraction.
  // ----------------------------------------------------
  public static double[] minus(double[] u, double[] v) {
    // Returns a new array of u.length entries; v must be at least as long as u.
    double[] w=new double[u.length];
    for (int k=0; k<u.length; k++) {
      w[k]=u[k]-v[k];
    }
    return(w);
  }
  

  // ----------------------------------------------------
  // vector minus : Vector subtraction.
  // ----------------------------------------------------
  public static double[] minus(double[] u, double[] v, int i, int j, int dimension) {
    // Subtracts atom j's block of v from atom i's block of u for a stride of dimension; with
    // dimension 3, i = 1 and j = 0 it compares u[3..5] with v[0..2].
    double[] w=new double[dimension];
    for (int k=0; k<dimension; k++) {
      w[k]=u[i*dimension + k]-v[j*dimension + k];
    }
    return(w);
  }
  

  // ----------------------------------------------------
  // norma : function to normalize vectors'
  // ----------------------------------------------------
  public static void norma(double[] u) {
    // Unlike normalize, a zero vector is left as zeros because the inverse stays 0.
    double n2=0;
    for (int i=0; i<u.length; i++)
      n2+=u[i]*u[i];
    double n=Math.sqrt(n2), inv=0.0;
    if (n>0.0)
      inv=1.0/n;
    for (int i=0; i<u.length; i++)
      u[i]*=inv;
  }
 

  // ----------------------------------------------------
  // Checks whether any coordinate beyond the first free
  // dimension exceeds the threshold (absolute value)
  // ----------------------------------------------------
  boolean exceedsThreshold(double[] coords, double threshold) {
    // Stops at the first extra-dimension component whose magnitude exceeds the threshold;
    // components below firstFreeDim are never inspected.
    for (int i=0; i<molecule.getAtomCount(); i++) {
      for (int k=firstFreeDim; k<dimension; k++) {
        if (Math.abs(coords[i * dimension + k])>threshold) {
          return true;
        }
      }
    }
    return false;
  }
  

  // ----------------------------------------------------
  // Exchange coordinates to get the largest extents
  // into the first three dimensions
  // ----------------------------------------------------
  void sortAxesByExtent(double[] coords, double[] weights, int n, int coordDim, int dim) {
    // The array is read as coords[j*n + i], where i selects one of n columns and j one of dim
    // rows; the method moves the three columns with the largest absolute sums to columns 0, 1 and
    // 2.
    if (dodebug) {
      debugOutput.println(dim +" atom "+coords.length/n);
    }
    
    // Get extents 
    double[] weightOfAtoms=new double[n];
    // Only columns with a positive weight get a score; others keep 0.
    for (int i=0; i<n; i++) {
      double weightAtom=0;
      if (weights[i]>0) {
        for (int j=0; j<dim; j++)
          weightAtom+=Math.abs(coords[j * n + i]);
        weightOfAtoms[i]=weightAtom;
      }
    }
    

    // Select the largest extents one by one
    for (int k=0; k<3; k++) {
      // Each pass picks the highest remaining score; scores {2, 7, 5, 1} end with original columns
      // 1, 2 and 0 in front.
      int kD=-1;
      double kW=-1;
      for (int i=0; i<n; i++) {
        if (kW<weightOfAtoms[i]) {
          kD=i;
          kW=weightOfAtoms[i];
        }
      }
      for (int j=0; j<dim; j++) {
        double T=coords[j * n + k];
        coords[j * n + k]=coords[j * n + kD];
        coords[j * n + kD]=T;
      }
      // The weights travel with their columns so later weight checks stay aligned.
      double T=weights[k];
      weights[k]=weights[kD];
      weights[kD]=T;
      // The chosen score is parked at the column it left and slot k is set to 0, so that column is
      // not chosen again.
      weightOfAtoms[kD]=weightOfAtoms[k];
      weightOfAtoms[k]=0.0;
    }
  }
  

  // ----------------------------------------------------
  // Fake molecular dynamics function to solve the problem
  // ----------------------------------------------------
  static void verletStep(
		  double[] oldCoords, 
		  double[] coords, 
		  double[] newCoords, 
		  double[] d, 
		  double R, 
		  int n, 
		  int dim) {
    
	// Position Verlet step x_new = 2x - x_old - g*R*R, with the gradient acting as the force; x =
	// 1, x_old = 0.9, g = 5 and R = 0.1 give 1.05.
	for (int i=0; i<n; i++) {
      for (int k=0; k<dim; k++) {
          newCoords[i * dim + k] = 2 * coords[i * dim + k] - oldCoords[i * dim + k] - d[i * dim + k] * R * R;
      }
    }
  }

  
  // ----------------------------------------------------
  // relaxCoords : relaxation with fake molecular dynamics
  // ----------------------------------------------------
  void relaxCoords(double[] coords, int steps, double R) {
    // Runs a fixed number of Verlet-style steps with the analytic gradient, updating coords in
    // place and pushing each step into the molecule.
    int dim=dimension;
    int length=coords.length;	
    double[] oldCoords=new double[length];
    double[] newCoords=new double[length];
    double[] d=new double[length];
    // Starting oldCoords equal to coords gives the first step zero velocity.
    System.arraycopy(coords, 0, oldCoords, 0, length);
    
    for (int i=0; i<steps; i++) {
      double[] gradients=evaluateGradient(coords);
      verletStep(oldCoords, coords, newCoords, gradients, R, length/dim, dim);
      // The current positions must move to oldCoords before newCoords overwrite them, or the
      // velocity term would be lost.
      System.arraycopy(coords, 0, oldCoords, 0, length);
      System.arraycopy(newCoords, 0, coords, 0, length);
      // Writes x, y and z of every atom back into the molecule after each step.
      applyCoords(molecule, coords, dim);
    }
  }
  

  // ----------------------------------------------------
  // relax and return coords
  // ----------------------------------------------------
  double[][]  relaxToCoords(double[] coords, int steps) {
    // Relaxes with step relaxStep, then returns the first three components of each atom as a new
    // atoms-by-3 array.
    relaxCoords(coords, steps, relaxStep);
    int dim=dimension;
    double[][] result=new double[molecule.getAtomCount()][3];
    for (int i=0; i<molecule.getAtomCount(); i++) {
      for (int k=0; k<3; k++) {
        result[i][k]=coords[i*dim + k];
      }
    }
    return result;     
  }


  // ----------------------------------------------------
  // Apply coords to molecule
  // ----------------------------------------------------
  static void applyCoords(SelectionMolecule m, double[] coords, int dim) {
    // dim is the optimizer's dimension: the stride of coords; the first three values are x, y, z.
    int N=m.getAtomCount();
    // Coordinates beyond the third component are never written to the atoms.
    for (int i=0; i<N; i++) {
      m.getAtom(i).setXYZ(coords[i*dim], coords[i*dim+1], coords[i*dim+2]);
    }
  }  
  
  /**
   * acos with the argument clamped to [-1, 1].
   * 
   * @param aThis the input to acos
   * @return acos( min(1.0,max(-1.0,input)) )
   */
  public static double Mathacos(double aThis) {
    // Input a hair above 1 due to rounding, such as 1.0000001, returns 0 instead of NaN.
    return Math.acos(Math.max(-1.0, Math.min(1.0, aThis)));
  }

  // ----------------------------------------------------
  // Class to handle the parameters for the force field
  // ----------------------------------------------------
  public static class DreidingParms {  
    /**
     * This is the highest valid type index (a_P_non = 57), not the count. The parameter arrays
     * have MaxAtomType + 1 entries.
     */
    public static int MaxAtomType=57;
    /**
     * Each constant is an index into every parameter array below (Type, Hybr, Ocol, BondRadius,
     * angles, vdW), so a new type needs an entry at the same position in all of them.
     */
    public static int a_H__ = 0;
    public static int a_H_HB = 1;
    public static int a_H__b = 2;
    public static int a_B_3 = 3;
    public static int a_B_2 = 4;
    public static int a_C_3 = 5;
    public static int a_C_R = 6;
    public static int a_C_2 = 7;
    public static int a_C_1 = 8;
    public static int a_N_3 = 9;
    public static int a_N_R = 10;
    public static int a_N_2 = 11;
    public static int a_N_1 = 12;
    public static int a_O_3 = 13;
    public static int a_O_R = 14;
    public static int a_O_2 = 15;
    public static int a_O_1 = 16;
    public static int a_F__ = 17;
    public static int a_Al3 = 18;
    public static int a_Si3 = 19;
    public static int a_P_3 = 20;
    public static int a_S_3 = 21;
    public static int a_Cl_ = 22;
    public static int a_Ga3 = 23;
    public static int a_Ge3 = 24;
    public static int a_As3 = 25;
    public static int a_Se3 = 26;
    public static int a_Br_ = 27;
    public static int a_In3 = 28;
    public static int a_Sn3 = 29;
    public static int a_Sb3 = 30;
    public static int a_Te3 = 31;
    public static int a_I__ = 32;
    public static int a_Na_ = 33;
    public static int a_Ca_ = 34;
    public static int a_Fe_ = 35;
    public static int a_Zn_ = 36;
    public static int a_C_R1 = 37;
    public static int a_C_34 = 38;
    public static int a_C_33 = 39;
    public static int a_C_32 = 40;
    public static int a_C_31 = 41;
    // plus for Li
    public static int a_Li__ = 42;
    // Default
    public static int a_default = 43;
    // non hypervalent atoms
    public static int a_S_non = 44;
    public static int a_Al_non = 45;
    public static int a_Si_non = 46;
    public static int a_Ga_non = 47;
    public static int a_Ge_non = 48;
    public static int a_As_non = 49;
    public static int a_Se_non = 50;
    public static int a_In_non = 51;
    public static int a_Sn_non = 52;
    public static int a_Sb_non = 53;
    public static int a_Te_non = 54;
    public static int a_Fe_non = 55;
    public static int a_Zn_non = 56;
    public static int a_P_non = 57;    

    /**
     * Labels in index order, used in debug tables and by PrintParams.
     */
    public static String[] Type=new String[] {
      "H__",
      "H_HB",
      "H__b",
      "B_3",
      "B_2",
      "C_3",
      "C_R",
      "C_2",
      "C_1",
      "N_3",
      "N_R",
      "N_2",
      "N_1",
      "O_3",
      "O_R",
      "O_2",
      "O_1",
      "F__",
      "Al3",
      "Si3",
      "P_3",
      "S_3",
      "Cl_",
      "Ga3",
      "Ge3",
      "As3",
      "Se3",
      "Br_",
      "In3",
      "Sn3",
      "Sb3",
      "Te3",
      "I__",
      "Na_",
      "Ca_",
      "Fe_",
      "Zn_",
      "C_R1",
      "C_34",
      "C_33",
      "C_32",
      "C_31",
      "Li__",
      "default",
      "S_non",
      "a_Al_non",
      "a_Si_non",
      "a_Ga_non",
      "a_Ge_non",
      "a_As_non",
      "a_Se_non",
      "a_In_non",
      "a_Sn_non",
      "a_Sb_non",
      "a_Te_non",
      "a_Fe_non",
      "a_Zn_non",
      "a_P_non"
    };
    
    /**
     * Per-type hybridization code, values 1 to 3; Torsion sums it for the two middle atoms and
     * OneCenterAngle checks the center for 2.
     */
    public static int[] Hybr=new int[] { 
      1, 1, 1, 3, 2, 3, 2, 2, 1, 3, 2, 2, 1, 3, 2, 2, 1, 1,
      3, 3, 3, 3, 1, 3, 3, 3, 3, 1, 3, 3, 3, 3,
      1, 1, 1, 1, 1, 2, 3, 3, 3, 3, 1, 3, 3, 3,
      3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3
    };
    
    /**
     * True for the O, S, Se and Te types (indices 13 to 16, 21, 26, 31, 44, 50 and 54); Torsion
     * reads it for the two middle atoms.
     */
    public static boolean[] Ocol=new boolean[] { 
      false, false, false, false, false, false, false, false, false, false, false,
      false, false, true, true, true, true, false, false, false, false, true, false, false, false, false,
      true, false, false, false, false, true, false, false, false, false, false, false, false, false, false,
      false, false, false, true, false, false, false, false, false, true, false, false, false, true, false,
      false, false
    };
    
    // Covalent bond radii in Angstrom
    public static double[] BondRadius=new double[] { 
      0.330,  // H
      0.330,  // H
      0.510,  // H
      0.880,  // B
      0.790,  // B
      0.770,  // C  
      0.700,  // C
      0.670,  // C  
      0.602,  // C
      0.702,  // N
      0.650,  // N
      0.615,  // N
      0.556,  // N
      0.660,  // O
      0.660,  // O
      0.560,  // O
      0.528,  // O
      0.611,  // F
      1.047,  // Al 
      0.937,  // Si
      0.890,  // P
      1.040,  // S
      0.997,  // Cl
      1.210,  // Ga
      1.210,  // Ge
      1.210,  // As
      1.210,  // Se
      1.167,  // Br
      1.390,  // In
      1.373,  // Sn
      1.432,  // Sb
      1.280,  // Te
      1.360,  // I
      1.860,  // Na
      1.940,  // Ca
      1.285,  // Fe
      1.330,  // Zn
      0.700,  // C
      0.770,  
      0.770,  
      0.770,  
      0.770,
      1.100,  // Li
      1.500,  // default   
      1.04,  //  S_non
      1.047,  //  a_Al_non
      0.937,  //  a_Si_non
      1.210,  //  a_Ga_non
      1.210,  //  a_Ge_non
      1.210,  //  a_As_non
      1.210,  //  a_Se_non
      1.390,  //  a_In_non
      1.373,  //  a_Sn_non
      1.432,  //  a_Sb_non
      1.280,  //  a_Te_non
      1.285,  //  a_Fe_non
      1.33,  //  a_Zn_non
      .89, // a_P_non
    };
    
    /**
     * Cosine of each type's equilibrium angle for AngleCosE; an entry of exactly -1.0 switches to
     * the linear form.
     */
    public static double[] CosAngle=new double[] { 
      -1.0, -1.0, 0.0, -0.333329702763402, -0.5, -0.333329702763402, -0.5, -0.5,
      -1.0, -0.287360519849712, -0.5, -0.5, -1.0, -0.250548973879778, -0.5, -0.5, -1.0, -1.0,
      -0.333329702763402, -0.333329702763402, -0.0575640269595672, -0.0366437087065559, -1.0,
      -0.333329702763402, -0.333329702763402, -0.0366437087065559, -0.0104717841162455, -1.0,
      -0.333329702763402, -0.333329702763402, -0.0279216387235686, -0.00523596383141964, -1.0, 0.0, 0.0, 0.0,
      -0.333329702763402, -0.5, -0.333329702763402, -0.333329702763402, -0.333329702763402,
      -0.333329702763402, -1.0, -1.0, -1.0, -1.0, -1.0, -1.0, -1.0, -1.0, -1.0, -1.0, -1.0, -1.0, -1.0, -1.0,
      -1.0, -1.0
    };
    
    // in radian
    public static double[] AngleInRadian=new double[] { 
      3.14159265, 3.14159265, 1.57079633, 1.91062939, 2.0943951, 1.91062939,
      2.0943951, 2.0943951, 3.14159265, 1.86226631, 2.0943951, 2.0943951, 3.14159265, 1.8240436, 2.0943951,
      2.0943951, 3.14159265, 3.14159265, 1.91062939, 1.91062939, 1.62839219, 1.60744824, 3.14159265,
      1.91062939, 1.91062939, 1.60744824, 1.5812683, 3.14159265, 1.91062939, 1.91062939, 1.59872159,
      1.57603231, 3.14159265, 1.57079633, 1.57079633, 1.57079633, 1.91062939, 2.0943951, 1.91062939,
      1.91062939, 1.91062939, 1.91062939, 3.14159265, 3.14159265, 3.14159265, 3.14159265, 3.14159265,
      3.14159265, 3.14159265, 3.14159265, 3.14159265, 3.14159265, 3.14159265, 3.14159265, 3.14159265,
      3.14159265, 3.14159265, 3.14159265
    };

    /**
     * Equilibrium angles in degrees, read only by PrintParams; AngleE uses AngleInRadian.
     */
    public static double[] Angle=new double[] { 
      180.0,
      180.0, 
      90.0,
      109.471,
      120.0, // sp2
      109.471, // sp3
      120.0,
      120.0,
      180, // sp1
      106.7,
      120.0,
      120.0,
      180.,
      104.51,
      120.0,
      120.0,
      180, // sp1
      180,
      109.471,
      109.471,
      93.3,
      92.1,
      180.,
      109.471,
      109.471,
      92.1,
      90.6,
      180.,
      109.471,
      109.471,
      91.6,
      90.3,
      180,
      90,
      90,
      90,
      109.471,
      120.0,
      109.471,
      109.471,
      109.471,
      109.471,
      180.,
      180.,
      180.,
      180.,
      180.,
      180.,
      180.,
      180.,
      180.,
      180.,
      180.,
      180.,
      180.,
      180.,
      180.,
      180.
    };
     

    // ====================================================
    // Van der Waals parameters
    // Unit in Angstrom
    // Depth of the well is the interaction energy
    // ====================================================
    public static double[] vdWR0=new double[] { 
      3.195,  // H__ 
      3.195,  // H_HB
      3.195,  // H__b
      4.020,  // B_3 
      4.020,  // B_2 
      3.8983,  // C_3 
      3.8983,  // C_R 
      3.8983,  // C_2 
      3.8983,  // C_1 
      3.6621,  // N_3 
      3.6621,  // N_R 
      3.6621,  // N_2 
      3.6621,  // N_1 
      3.4046,  // O_3 
      3.4046,  // O_R 
      3.4046,  // O_2 
      3.4046,  // O_1 
      3.472,  // F_ 
      4.390,  // Al3
      4.270,  // Si3
      4.150,  // P_3
      4.030,  // S_3
      3.9503,  // Cl_
      4.390,  // Ga
      4.270,  // Ge
      4.150,  // As
      4.030,  // Se
      3.950,  // Br_
      4.590,  // In
      4.470,  // Sn
      4.350,  // Sb
      4.230,  // Te
      4.150,  // I_ 
      3.144,  // Na_
      3.472,  // Ca_
      1*4.540,  // Fe_
      1*4.540,  // Zn_
      4.230,
      4.237,//[a_C_34]
      4.1524,//[a_C_33]
      4.0677,//[a_C_32]
      3.983,//[a_C_31]
      3.195,  // Li_
      4.000,
      4.03,//a_S_non
      4.390,//a_Al_non
      4.270,//a_Si_non
      4.390,//a_Ga_non
      4.270,//a_Ge_non
      4.150,//a_As_non
      4.030,//a_Se_non
      4.590,//a_In_non
      4.470,//a_Sn_non
      4.350,//a_Sb_non
      4.230,//a_Te_non
      4.540,//a_Fe_non
      4.540,//a_Zn_non
      4.15,//a_P_non
    };
    
    /**
     * Exponent parameter for vDWexp only, averaged arithmetically between two types.
     */
    public static double[] vdWKhi0=new double[] { 
      12.382,  // H__ 
      12.000,  // H_HB
      12.382,  // H__b
      14.230,  // B_3 
      14.230,  // B_2 
      14.034,  // C_3 
      14.034,  // C_R 
      14.034,  // C_2 
      14.034,  // C_1 
      13.843,  // N_3 
      13.843,  // N_R 
      13.843,  // N_2 
      13.843,  // N_1 
      13.483,  // O_3 
      13.483,  // O_R 
      13.483,  // O_2 
      13.483,  // O_1 
      14.444,  // F_ 
      12.,  // Al3
      12.,  // Si3
      12.,  // P_3
      12.,  // S_3
      13.861,  // Cl_
      12.,  // Ga
      12.,  // Ge
      12.,  // As
      12.,  // Se
      12.,  // Br_
      12.,  // In
      12.,  // Sn
      12.,  // Sb
      12.,  // Te
      12.,  // I_ 
      12.,  // Na_
      12.,  // Ca_
      12.,  // Fe_
      12.,  // Zn_
      14.034,
      12., //[a_C_34]
      12., //[a_C_33]
      12., //[a_C_32]
      12., //[a_C_31]
      12.,  // Li_
      12., 
      12., //a_S_non
      12.,//a_Al_non
      12.,//a_Si_non
      12.,//a_Ga_non
      12.,//a_Ge_non
      12.,//a_As_non
      12.,//a_Se_non
      12.,//a_In_non
      12.,//a_Sn_non
      12.,//a_Sb_non
      12.,//a_Te_non
      12.,//a_Fe_non
      12.,//a_Zn_non
      12.,//a_P_non
    };    


    /**
     * Well depth per type; unlike pairs combine by geometric mean, so C_3 with O_3 gives
     * sqrt(0.0951*0.0957), about 0.0954.
     */
    public static double[] vdWD0=new double[] { 
      0.0152,  // H__
      0.0001,  // H_HB
      0.0152,  // H__b
      0.0950,  // B_3 
      0.0950,  // B_2 
      0.0951,  // C_3 
      0.0951,  // C_R 
      0.0951,  // C_2 
      0.0951,  // C_1 
      0.0774,  // N_3 
      0.0774,  // N_R 
      0.0774,  // N_2 
      0.0774,  // N_1 
      0.0957,  // O_3 
      0.0957,  // O_R 
      0.0957,  // O_2 
      0.0957,  // O_1 
      0.0725,  // F_ 
      0.310,   // Al3
      0.310,   // Si3
      0.320,   // P_3
      .3440,   // S_3
      0.2833,  // Cl_
      0.400,   // Ga
      0.400,   // Ge
      0.410,   // As
      .4300,   // Se
      0.370,   // Br_
      0.550,   // In
      0.550,   // Sn
      0.550,   // Sb
      0.570,   // Te
      0.510,   // I_ 
      0.500,   // Na_
      0.0500,  // Ca_
      0.0550,  // Fe_
      0.0550,  // Zn_
      0.1356,
      0.3016,//[a_C_34]
      0.250,//[a_C_33]
      0.1984,//[a_C_32]
      0.1984,//[a_C_31]
      0.0152,  // Li_
      0.0550,
      0.344,//a_S_non
      .31,//a_Al_non
      .31,//a_Si_non
      0.4,//a_Ga_non
      0.4,//a_Ge_non
      0.41,//a_As_non
      0.43,//a_Se_non
      0.55,//a_In_non
      0.55,//a_Sn_non
      0.55,//a_Sb_non
      .57,//a_Te_non
      0.0550,//a_Fe_non
      0.0550,//a_Zn_non
      0.32
    };
    
      
    // ================================================
    // Torsion parameters
    // [E=V/2*(1-cos(N*(theta-Psi)))]
    // ================================================ 
    public static double Tors33V=2.;
    /**
     * Each group gives barrier V, periodicity N and phase Psi; Torsion reads only V, N and the
     * _rad phase.
     */
    public static int    Tors33N=3;
    public static double Tors33Psi=180.;
    public static double Tors33Psi_rad  =  PI;
    
    public static double Tors23V =1.0;
    public static int    Tors23N =6;
    public static double Tors23Psi=0.;
    public static double Tors23Psi_rad  =  0.0;
    
    public static double Tors22V = 45.;
    public static int    Tors22N = 2;
    public static double Tors22Psi= 180.;
    public static double Tors22Psi_rad  =  PI;
    
    public static double Tors22resV=25.;
    public static int    Tors22resN=2;
    public static double Tors22resPsi=180.;
    public static double Tors22resPsi_rad  =  PI;
    
    public static double Tors22sinV =5.;
    public static int    Tors22sinN =2;
    public static double Tors22sinPsi=180.;
    public static double Tors22sinPsi_rad  =  PI;
    
    public static double Tors22sinArV =10.;
    public static int    Tors22sinArN =2;
    public static double Tors22sinArPsi=180.;
    public static double Tors22sinArPsi_rad  =  PI;
    
    public static double Tors11V =0.0;
    public static int    Tors11N =0 ;
    public static double Tors11Psi=0.0;
    public static double Tors11Psi_rad  =  0.0;
    
    public static double Tors3O3OV =2.;
    public static int    Tors3O3ON =2;
    public static double Tors3O3OPsi=90.;
    public static double Tors3O3OPsi_rad  =  PI/2.0;
    
    public static double Tors3O2V =2.;
    public static int    Tors3O2N =2;
    public static double Tors3O2Psi=180.;
    public static double Tors3O2Psi_rad  =  PI;
    
    public static double Tors332V =1.;
    public static int    Tors332N =3;
    public static double Tors332Psi=180.;
    public static double Tors332Psi_rad  =  PI;
    

    // ================================================    
    // % default if it is not mentioned:
    public static double defaultscale = 0.3;
    /**
     * Multiplies the angle force constant when the center type is a_default or higher.
     */
    public static double defaultAngleScale = 0.1;  
    // ================================================

    
    public static double bond_delta=0.01;
    
    // Harmonic potential parameters
    public static double bond_K=70.*10.0 ;
    public static double bond_D=7.*10.0;
    /**
     * Angle force constant for AngleE and AngleCosE, equal to 100 before scaling.
     */
    public static double angle_K=20.*5;
    
    // ======================================
    // Inversion weights: 2 ways
    // ======================================
    public static double invK =40;
    /**
     * invK drives the 1 - cos form used for every inversion center except C_31.
     */
    public static double invPsi0=0.0;
    
    /**
     * C_31 centers use a harmonic term in the cosine of the inversion angle around invCcosPsi0
     * with force constant invC.
     */
    public static double invC =59.9935;
    public static double invCPsi0=54.74;
    public static double invCcosPsi0=0.5772877;
    
    /**
     * Well depth and equilibrium donor-acceptor distance for Hbond.
     */
    public static double HydDhb=9.5;
    public static double HydRhb=2.75;
    
    /**
     * Counts entries of NAlist whose atomic number equals at; NAlist {3, 5, 8} with atomic numbers
     * 7, 1 and 7 and at = 7 gives 2.
     */
    public static int NeighAt(int[] NAlist, int[] anum, int at) {
      int cit=0;
      for (int ia=0; ia<NAlist.length; ia++) { // sum of numofthisAtom
        int jat=NAlist[ia];
        if (anum[jat]==at)
          cit++;
      }
      return cit;
    }
    
    /**
     * Reduces a per-neighbour code list to a hybridization code; GetType passes each atom's row of
     * the list handed to GetTypes.
     */
    public static int GetHybr(int[] naList) {
      // Exactly two entries, both 4, count as code 1 before the scan.
      if (naList.length==2 && naList[0]==4 && naList[1]==4)
        return 1;
      
      // The first entry equal to 6, 4 or 3 decides (1, 2 or 4), so order matters: {3, 4} gives 4
      // while {4, 3} gives 2; a list with none of these gives 3.
      int Hybr=3;
      for (int i=0, n=naList.length; i<n; i++) {
        if (naList[i]==6)
          return 1;
        if (naList[i]==4)
          return 2;
        if (naList[i]==3)
          return 4;
      }
      return Hybr;
    }
    
    /**
     * Chooses AT1 when the neighbour count is below MaxN; silicon with 4 neighbours and MaxN 5
     * gets Si3, with 5 it gets Si_non.
     */
    public static int setAtTyp(int AT1, int AT2, int axN, int MaxN) {
      return (axN<MaxN ? AT1 : AT2);
    }
    
    /**
     * Assigns one type from the atomic number, the neighbour list and the per-neighbour code list;
     * unlisted elements keep a_default.
     */
    public static int GetType(int[] anum, int[][] NeibAtom,
        int[][] NAtomList, int atnum) {
      int a=a_default;
      int iat=atnum;
      int actZ=anum[iat];
      int[] Neigh=NeibAtom[iat];
      int[] NAlist=NAtomList[iat];
      
      switch (actZ) {
        case 1:
          // Later checks win: two boron neighbours give H__b, but one N, O, F, S or Cl neighbour
          // gives H_HB.
          a=a_H__; // H_
          if (NeighAt(Neigh,anum,5)==2)
            a=a_H__b; // bridging H between borons
          if (NeighAt(Neigh,anum,7)==1)
            a=a_H_HB; // H_HB
          if (NeighAt(Neigh,anum,8)==1)
            a=a_H_HB;
          if (NeighAt(Neigh,anum,9)==1)
            a=a_H_HB;
          if (NeighAt(Neigh,anum,16)==1)
            a=a_H_HB;
          if (NeighAt(Neigh,anum,17)==1)
            a=a_H_HB;
          break;
          
        case 3:
          a=a_Li__;
          break;
        
        case 5:
          if (GetHybr(NAlist)==3)
            a=a_B_3;
          if (GetHybr(NAlist)==2)
            a=a_B_2;
          if (GetHybr(NAlist)==4)
            a=a_B_2;
          break;
          
        case 6:
          // Code 3 picks C_3 down to C_34 by neighbour count from 4 to 0; codes 2, 4 and 1 then
          // override with C_2, C_R or C_R1, and C_1.
          a=a_C_3;
          if (GetHybr(NAlist)==3) {
            if (Neigh.length==4)
              a=a_C_3;
            if (Neigh.length==3)
              a=a_C_31;
            if (Neigh.length==2)
              a=a_C_32;
            if (Neigh.length==1)
              a=a_C_33;
            if (Neigh.length==0)
              a=a_C_34;
          }
          if (GetHybr(NAlist)==2)
            a=a_C_2; // C_2
          if (GetHybr(NAlist)==4) {
            a=a_C_R; // C_R
            if (Neigh.length==2)
              a=a_C_R1;
          }
          if (GetHybr(NAlist)==1)
            a=a_C_1; // C_1
          break;
          
        case 7: /*-------- N ---------*/
          // A code-3 nitrogen with fewer than four neighbours becomes N_2 when any neighbour's own
          // list yields code 2 or 4.
          if (GetHybr(NAlist)==3) {
            a=a_N_3;
            if (Neigh.length<4) { // not quarternal
              for (int bait=0; bait<Neigh.length; bait++) {
                if (GetHybr(NAtomList[Neigh[bait]])==2)
                  a=a_N_2;
                if (GetHybr(NAtomList[Neigh[bait]])==4)
                  a=a_N_2;
              }
            }
          }
          if (GetHybr(NAlist)==2)
            a=a_N_2;
          if (GetHybr(NAlist)==4)
            a=a_N_R;
          if (GetHybr(NAlist)==1)
            a=a_N_1;
          break;
          
        case 8:
          // The same promotion as nitrogen, but only for oxygen with fewer than three neighbours.
          if (GetHybr(NAlist)==3) {
            a=a_O_3;
            if (Neigh.length<3) {
              for (int bait=0; bait<Neigh.length; bait++) {
                if (GetHybr(NAtomList[Neigh[bait]])==2)
                  a=a_O_2;
                if (GetHybr(NAtomList[Neigh[bait]])==4)
                  a=a_O_2;
              }
            }
          }
          if (GetHybr(NAlist)==2)
            a=a_O_2;
          if (GetHybr(NAlist)==4)
            a=a_O_R;
          if (GetHybr(NAlist)==1)
            a=a_O_1;
          break;
          
        case 9:
          a=a_F__; // F_
          break;
          
        case 11:
          a=a_Na_; // Na_
          break;
          
        case 13:
          // Group 13 to 16 elements switch to their _non type at five or more neighbours; Fe, Zn,
          // Sn, Sb and Te switch at four.
          a=setAtTyp(a_Al3,a_Al_non,Neigh.length,5);
          break;
          
        case 14:
          a=setAtTyp(a_Si3,a_Si_non,Neigh.length,5);
          break;

        case 15:
          a=setAtTyp(a_P_3,a_P_non,Neigh.length,5);
          break;
        case 16:
          a=setAtTyp(a_S_3,a_S_non,Neigh.length,5);
          break;
          
        case 17:
          a=a_Cl_;
          break;
          
        case 20:
          a=a_Ca_;
          break;
          
        case 26: /*--------------- IRON -------------*/
          a=setAtTyp(a_Fe_,a_Fe_non,Neigh.length,4);
          break;
          
        case 30: /*--------------- Zn ---------------*/
          a=setAtTyp(a_Zn_,a_Zn_non,Neigh.length,4);
          break;
          
        case 31: /*--------------- Ga ---------------*/
          a=setAtTyp(a_Ga3,a_Ga_non,Neigh.length,5);
          break;
          
        case 32: /*--------------- Ge ---------------*/
          a=setAtTyp(a_Ge3,a_Ge_non,Neigh.length,5);
          break;
          
        case 33: /*--------------- As ---------------*/
          a=setAtTyp(a_As3,a_As_non,Neigh.length,5);
          break;
          
        case 34: /*--------------- Se ---------------*/
          a=setAtTyp(a_Se3,a_Se_non,Neigh.length,5);
          break;
          
        case 35:
          a=a_Br_;
          break;
          
        case 49: /*--------------- In ---------------*/
          a=setAtTyp(a_In3,a_In_non,Neigh.length,5);
          break;
          
        case 50: /*--------------- Sn ---------------*/
          a=setAtTyp(a_Sn3,a_Sn_non,Neigh.length,4);
          break;
          
        case 51: /*--------------- Sb ---------------*/
          a=setAtTyp(a_Sb3,a_Sb_non,Neigh.length,4);
          break;
          
        case 52: /*--------------- Te ---------------*/
          a=setAtTyp(a_Te3,a_Te_non,Neigh.length,4);
          break;
          
        case 53:
          a=a_I__;
          break;
          
        // Any other atomic number keeps a_default, which later scales bond, angle and torsion
        // terms down.
        default:
          break;
      }
      return a;
    }
    
    /**
     * Returns a new array holding GetType for every atom, in atom order.
     */
    public static int[] GetTypes(int[] anum, int[][] NeibAtom,
        int[][] NAtomList) {
      int i;
      int len=anum.length;
      int[] Alist=new int[len];
      for (i=0; i<len; i++) {
        Alist[i]=GetType(anum, NeibAtom, NAtomList, i);
      }
      return Alist;
    }
  
    /**
     * Prints one row per type index up to MaxAtomType, with padding chosen from the clipped string
     * lengths.
     */
    public static void PrintParams() {
      DecimalFormat df=new DecimalFormat("000.000");
      DecimalFormat df1=new DecimalFormat("0.000");
      System.out.println("  No   |Type| Bond | Angle |vdWr0|vdwD0|");
      System.out.println("------------------------------------------------");
      int i;
      for (i=0; i<=DreidingParms.MaxAtomType; i++) {
        System.out.println(
            clip0(df.format((double)i)) +
            "|" +
            DreidingParms.Type[i] +
            (DreidingParms.Type[i].length()==3 ? " |" : "|") +
            clip0(df1.format(DreidingParms.BondRadius[i]))
            + ((clip0(df1.format(DreidingParms.BondRadius[i])).length()==5) ? " |" : "|") + 
            clip0(df1.format(DreidingParms.Angle[i]))
            + ( clip0(df1.format(DreidingParms.Angle[i])).length()==6 ? " |" : "|" )  +
            clip0(df1.format(DreidingParms.vdWR0[i]))
            + ( clip0(df1.format(DreidingParms.vdWR0[i])).length()==6 ? " |" : "|" )  +
            clip0(df1.format(DreidingParms.vdWD0[i])) +
            "| "
        );
      }
    }
    
    /**
     * Blanks leading zeros except the one before the point and trailing decimal zeros, and the
     * point itself when nothing follows; "000.500" becomes "  0.5  " and "005.000" becomes "  5
     * ".
     */
    public static String clip0(String s) {
      String S;
      if (s.length()>0) {
        char[] chr=s.toCharArray();
        boolean f0=true;
        int idx=0;
        while (f0 && idx<chr.length) {
          if (chr[idx]=='0') {
            if ((idx<chr.length-1 && chr[idx+1] != '.'))
              chr[idx]=' ';
          } else
            f0=false;
          idx++;
        }
        boolean pointdecimal=false;
        for (int i=0; i<chr.length && !pointdecimal; i++) {
          pointdecimal=pointdecimal | chr[i]=='.';
        }
        if (pointdecimal) {
          int i=chr.length-1;
          boolean goodcontinue=true;
          while (goodcontinue && i>0) {
            boolean isalttarzex=chr[i]=='0';
            if (isalttarzex)
              chr[i]=' ';
            else {
              if (chr[i]=='.') {
                chr[i]=' ';
              }
              goodcontinue=false;
            }
            i--;
          }
        }
        S=String.valueOf(chr);
      } else
        S=s;
      return S;
    }


  }

  // ----------------------------------------------------------------
  // OBJECT Dreiding: MM molecular mechnical calculations
  // ----------------------------------------------------------------
  public static class Dreiding {
    /**
     * Topology arrays come from MolCT; anum holds Dreiding types while Anum holds atomic numbers,
     * so the two must not be swapped.
     */
    MolCT mol=null;
    int []       ai=null;
    int []        anum=null;
    int [][]      NeibAtom=null;
    int []        bu=null;
    int []        bv=null;
    int []        bondi=null;
    int [][]      BMjk=null;
    int [][]      NAtomList=null;
    int []        Anum=null;
    double [][]   scratchCoords=null;
    double [][]   bondvectors=null;
    double [][]   u_vectors=null;
    double [][]   nuv=null;
    double [][]   wvVec=null;
    double []     Energy=null;
    /**
     * Tolerance for ifzero: magnitudes strictly under 1e-6 count as zero.
     */
    double        asmall=1.E-6;
    /**
     * Number of 3-vectors in nuv and rows in wvVec; a single term must not use more slots than
     * this.
     */
    int FreeSlots=10;
    /**
     * Cursor into nuv; each term resets it to 0 and advances it per temporary vector, so terms
     * cannot be interleaved.
     */
    int tmp;
    double        [][]    deriv=null;
    /**
     * Set by the getEnergy overloads and read by the term methods: cosine angle form, exponential
     * vdW, and whether to accumulate deriv.
     */
    boolean       cosForAngle=false;
    boolean expForVdW=false;
    boolean derivRequested=false;
    boolean hbondDisabled=false;
    debugPrintout debug=null;
    BitSet[]           neighborSets=null;
    /**
     * Set when any total-energy term fails the isDoubleOK check and cleared only by
     * clearCorrupted.
     */
    private boolean corrupted = false;
    
    /**
     * Reads the topology from MolCT once, sizes the scratch buffers and assigns types from atomic
     * numbers, connection table and bond-order list.
     */
    public Dreiding(
        MolCT cita,
        debugPrintout debugR
    ) 
    {
      this.debug=debugR;
      // Writes the enclosing class's static flag, so the last constructed instance sets logging
      // for all instances.
      dodebug=this.debug!=null&&this.debug.getWillPrint();
      if (dodebug)
        this.debug.println("Dreiding initialization.");

      mol=cita;
      NeibAtom=mol.getCtab();

      bu=mol.getBAtom1();
      bv=mol.getBAtom2();
      bondi=mol.getBondOrders();
      
      BMjk=mol.getBOlist();
      NAtomList=mol.getBList();
      Anum=mol.getAtomNumbers();
      ai=mol.getAtomNumberScratch();
      scratchCoords=mol.getAtomLocalCoordinateScratch();
      // One row per bond holding x, y, z and length; u_vectors holds the unit direction of the
      // same bond.
      bondvectors=new double[bu.length][4]; //(x, y, z, dist)
      u_vectors=new double[bu.length][3];
      nuv=new double[FreeSlots][3]; //(x, y, z)
      wvVec=new double[FreeSlots][4]; //(x, y, z, dist)

      // Two-slot result buffer (energy, derivative) shared by bond, angle, torsion, inversion and
      // vdW evaluations.
      Energy=new double[2]; //E, dE
      deriv=new double[Anum.length][3];
      // Types are derived from the bond-order list, which GetHybr reads as its per-neighbour
      // codes.
      anum=DreidingParms.GetTypes(Anum, NeibAtom, BMjk);
      if (dodebug) {
        this.debug.println("Atomic numbers ");
        this.debug.Tstart();
        this.debug.Trow();
        this.debug.TprintBC("#");
        this.debug.TprintBC("anum");
        this.debug.TprintBC("Type");
        this.debug.TprintBC("Types");
        this.debug.TprintBC("Hybr");
        for (int i=0; i<Anum.length; i++) {
          this.debug.Trow();
          this.debug.TprintBC(""+i);
          this.debug.Tprint(""+Anum[i]);
          this.debug.Tprint(""+DreidingParms.Type[anum[i]]);
          this.debug.Tprint(""+anum[i]);
          this.debug.Tprint(""+DreidingParms.Hybr[anum[i]]);
        }
        this.debug.Tstop();
      }
    }

    /**
     * Returns the internal accumulator, so callers see it change on the next evaluation with
     * derivatives.
     */
    public double [][] getDeriv() {
      return this.deriv;
    }
    public int [] getTypes() {
      return this.anum;
    }
    public int [][] getCTab() {
      return this.NeibAtom;
    }
    public int [] getBAtom1() {
      return this.bu;
    }
    public int [] getBAtom2() {
      return this.bv;
    }
    public int [][] getBList() {
      return this.NAtomList;
    }
    public int [][] getBOList() {
      return this.BMjk;
    }
    public int [] getBondOrders() {
      return this.bondi;
    }
    public int [] getAnum() {
      return this.Anum;
    }
    public MolCT getMol() {
      return mol;
    }

    /**
     * With coords true, builds a new Molecule from atomic numbers, the current positions and the
     * bond list; otherwise delegates to myMolecule.constructMolecule.
     */
    public Molecule getTopologyMol(boolean coords) {
      Molecule mol;
      if (coords) {
        int atomCount=this.NeibAtom.length;
        mol=new Molecule();
        for (int ia=0; ia<atomCount; ia++) {
          MolAtom a=new MolAtom(this.Anum[ia]);
          // The atom index goes into the shared index scratch before askLocalCoordinates(1), and
          // the position is read back from row 0 of the coordinate scratch.
          ai[0]=ia;
          this.mol.askLocalCoordinates(1);
          a.setXYZ(this.scratchCoords[0][0], this.scratchCoords[0][1], this.scratchCoords[0][2]);
          mol.add(a);
        }
        for (int ib=0; ib<this.bu.length; ib++) {
          MolBond b=new MolBond(mol.getAtom(this.bu[ib]), mol.getAtom(this.bv[ib]));
          mol.add(b);
        }
      } else {
        mol=myMolecule.constructMolecule(this.getMol());
      }
      return mol;
    }

    /**
     * Fills the index scratch with up to four atoms and asks MolCT for that many positions; unused
     * slots get 0 but are not requested.
     */
    public void getCoords(int i, int j, int k, int l, int atomsToAsk) {
      ai[0]=i;
      ai[1]=j;
      ai[2]=k;
      ai[3]=l;
      mol.askLocalCoordinates(atomsToAsk);
    }

    public void getCoords(int i, int j, int k, int l) {
      getCoords(i, j, k, l, 4);
    }

    public void getCoords(int i, int j, int k) {
      getCoords(i, j, k, 0, 3);
    }

    public void getCoords(int i, int j) {
      getCoords(i, j, 0, 0, 2);
    }

    /**
     * Equilibrium length: sum of both bond radii minus bond_delta.
     */
    public double getDesiredBondLength(int ai, int aj) {
      return DreidingEqn.Bond(anum[ai], anum[aj]);
    }

    public static void mul(double[] a, double b, double[] dest) {
      int dim=3;
      for (int i=0; i<dim; i++) {
        dest[i]=a[i]*b;
      }
    }

    public static void add(double[] a, double[] b, double[] dest) {
      int dim=3;
      for (int i=0; i<dim; i++) {
        dest[i]=a[i]+b[i];
      }
    }

    /**
     * Stores position(ai) minus position(aj) and its length in result; atoms at (1, 2, 2) and the
     * origin give length 3.
     */
    public  void getBondLength(int ai, int aj, double[] result) {
      this.getCoords(ai, aj);
      result[0]=this.scratchCoords[0][0]-this.scratchCoords[1][0];
      result[1]=this.scratchCoords[0][1]-this.scratchCoords[1][1];
      result[2]=this.scratchCoords[0][2]-this.scratchCoords[1][2];
      result[3]=Math.sqrt(result[0]*result[0]+result[1]*result[1]+result[2]*result[2]);
    }

    public static double getScalar(double[] a, double[] b) {
      return a[0]*b[0]+a[1]*b[1]+a[2]*b[2];
    }

    /**
     * Cross product a x b; dest must be a different array from a and b, since its entries are
     * written while they are still read.
     */
    public static void getVector(double[] a, double[] b, double[] dest) {
      dest[0]=a[1]*b[2]-a[2]*b[1];
      dest[1]=a[2]*b[0]-a[0]*b[2];
      dest[2]=a[0]*b[1]-a[1]*b[0];
    }

    /**
     * A zero vector gives an infinite multiplier and non-finite output; u and v may be the same
     * array.
     */
    public static void Normalize(double[] u, double[] v) {
      //Input vector u, output vector v
      int dim=u.length;
      double u2=0.0;
      for (int i=0; i<dim; i++) {
        u2+=u[i]*u[i];
      }
      double mul=1.0/Math.sqrt(u2);
      mul(u, mul, v);
    }

      
    public void CpVec(double[] a, double[] scratch) {
      for (int i=0; i<a.length; i++) {
        scratch[i]=a[i];
      }
    }

    /**
     * True for atomic numbers 21 to 30, 39 to 48, 57 to 80 and 89 to 112.
     */
    public boolean ifTransitionMetal(int atnum) {
      int A=this.Anum[atnum];
      if (A>=21 && A<=30)
        return true;
      if (A>=39 && A<=48)
        return true;
      if (A>=71 && A<=80)
        return true;
      if (A>=103 && A<=112)
        return true;
      if (A>=57 && A<=70)
        return true;
      if (A>=89 && A<=102)
        return true;
      return false;
    }

    /**
     * Cosine between two cached bond directions, each optionally reversed, using nuv slots 0 and
     * 1.
     */
    public double getCosAngle(int bu, int bv, boolean wdot, boolean wvdot) {
      this.CpVec(this.u_vectors[bu], this.nuv[0]);
      this.CpVec(this.u_vectors[bv], this.nuv[0+1]);
      if (wdot)
        this.mul(this.nuv[0], -1., this.nuv[0]);
      if (wvdot)
        this.mul(this.nuv[0+1], -1., this.nuv[0+1]);
      return (this.getScalar(this.nuv[0], this.nuv[0+1])
          );
    }

    /**
     * Cosine of the angle at aj between the directions to ai and to ak, from freshly requested
     * positions.
     */
    public double getCosAngle(int ai, int aj, int ak) {
      this.getBondLength(ai, aj, this.wvVec[0]);
      this.getBondLength(ak, aj, this.wvVec[0+1]);
      return (this.getScalar(this.wvVec[0], this.wvVec[0+1])
          /(this.wvVec[0][3]*this.wvVec[0+1][3])
          );
    }

    /**
     * Dihedral across three cached bond directions with optional reversals; the clamp before acos
     * keeps rounding from giving NaN, and the result lies in 0 to pi.
     */
    public double getDihed(int bu, int bv, int bw, boolean wu, boolean wv, boolean wvdot) {
      double[] vcn=new double[3];
      double[] vpn=new double[3];

      CpVec(this.u_vectors[bu], this.nuv[0]);
      CpVec(this.u_vectors[bv], this.nuv[0+1]);
      CpVec(this.u_vectors[bw], this.nuv[0+2]);

      if (wu)
        this.mul(this.nuv[0], -1.0, this.nuv[0]);
      if (wv)
        this.mul(this.nuv[0+1], -1.0, this.nuv[0+1]);
      if (wvdot)
        this.mul(this.nuv[0+2], -1.0, this.nuv[0+2]);

      // Negating this dot product makes cosw the cosine of the second bond angle with both bonds
      // read from the shared middle atom.
      double cosu=this.getScalar(this.nuv[0],this.nuv[0+1]);
      double cosw=-1.0*this.getScalar(this.nuv[0+2],this.nuv[0+1]);
      double sinu=java.lang.Math.sqrt(1.0-cosu*cosu);
      double sinw=java.lang.Math.sqrt(1.0-cosw*cosw);

      getVector(this.nuv[0],this.nuv[0+1],vcn);
      getVector(this.nuv[0+2],this.nuv[0+1],vpn);

      double cosinedihed=(getScalar(vcn,vpn)/(sinu*sinw)); // cos(dihedral)
      cosinedihed=Math.min(1.0,Math.max(-1.0,cosinedihed) );
      double dihedR=Math.acos(cosinedihed);
      if (dodebug)
        this.debug.println("bi,bj,bk "+bu+" "+bv+" "+bw+"  "+"TORSION:"+(java.lang.Math.toDegrees(dihedR)));
      return dihedR;
    }

    /**
     * Inversion term for three bonds meeting at one center; the value goes into the shared Energy
     * buffer and derivatives go to deriv when requested.
     */
    public double getInversionAngle(int u,int v,int w,int anum){
      double[] result=Energy;
      tmp=0;
      double[] cu=nuv[tmp];
      tmp++;
      double[] cv=nuv[tmp];
      tmp++;
      double[] cw=nuv[tmp];
      
      CpVec(u_vectors[u],cu);
      CpVec(u_vectors[v],cv);
      CpVec(u_vectors[w],cw);
      int center=0,wEnd=0,vEnd=0,uEnd=0;
      // u_vectors point from the bv atom to the bu atom; these cases find the shared atom and
      // reverse u and v as needed so both point away from it.
      if(bu[u]==bu[v]) {
        mul(cu,-1.0,cu);mul(cv,-1.0,cv);
        center=bu[u];vEnd=bv[v];uEnd=bv[u];
      }
      if(bu[u]==bv[v]) {
        mul(cu,-1.0,cu);
        center=bu[u];vEnd=bu[v];uEnd=bv[u];
      }
      if(bv[u]==bu[v]) {
        mul(cv,-1.0,cv);
        center=bv[u];vEnd=bv[v];uEnd=bu[u];
      }
      if(bv[u]==bv[v]) {
        center=bv[u];vEnd=bu[v];uEnd=bu[u];
      }
      if(bv[w]==center) {
        wEnd=bu[w];
      }
      if(bu[w]==center)  { // all three bonds point away from the center
        mul(cw,-1.0,cw);
        wEnd=bv[w];
      }
      if(dodebug) {
        debug.println("u: " +center + " ->"+uEnd );
        debug.println("w: " +center + " ->"+wEnd );
        debug.println("v: " +center + " ->"+vEnd );
        debug.println("Atom numbers  : " + uEnd + ", "+
                                center + ", " + 
                                vEnd + ", "+
                                wEnd
        );
        debug.println("Bond numbers  : " + u + " "+
                                      w+" "+
                                      v
        );
      }
      // sinuv is the sine of the u-v angle; when it is near zero the plane is undefined and the
      // method returns 0 without touching Energy.
      double cosedniuv=getScalar(cu,cv);
      double sin2uv=1.0-cosedniuv*cosedniuv;
      double sinuv=java.lang.Math.sqrt(sin2uv);
      if(ifzero(sinuv)) {
        return 0.;
      }
      tmp++;
      double[] crossnv=nuv[tmp];
      tmp++;
      double[] uv=nuv[tmp];
      // uv is the unit normal of the u-v plane.
      getVector(cu,cv,crossnv);
      mul(crossnv,1.0/sinuv,uv);
      
      // The sine of the inversion angle is the component of w along that normal, clamped to [-1,
      // 1].
      double invSin=Math.min(1.0,Math.max(-1.0,getScalar(cw, uv)));
      double invCos=java.lang.Math.sqrt(1.0-invSin*invSin);
      
      // The cosine is made negative when w leans toward u + v, so the sign tells which side of the
      // plane the third bond sits on.
      if((getScalar(cu,cw)+getScalar(cv,cw))>0.0) {
        invCos=-invCos;
      }
      
      tmp++;
      double[] vvp=nuv[tmp];
      mul(uv,-invSin,vvp);
      add(cw,vvp,vvp);
      Normalize(vvp,vvp);
      
      tmp++;
      double[] uppwpv=nuv[tmp];
      add(cu,cv,uppwpv);
      Normalize(uppwpv,uppwpv);
      getScalar(vvp,uppwpv);
      
      // Energy is a shared buffer. result aliases it, so any later call that writes Energy
      // overwrites this result.
      DreidingEqn.Inversion(anum,invCos,invSin,result);
      
      // Derivative vectors for the three outer atoms are each scaled by a third of dE; the center
      // gets minus their sum, so the net contribution cancels.
      if(this.derivRequested) {
        tmp++;
        double[] cup=nuv[tmp];
        tmp++;
        double[] cvp=nuv[tmp];
        getVector(cv,cw,cup);
        getVector(cw,cu,cvp);
        double cscw=1.0/(invCos*sinuv);
        double cscww=invSin/invCos;
        double cscwwsin2=cscww/sin2uv;
        double lu=bondvectors[u][3];
        double lw=bondvectors[w][3];
        double lv=bondvectors[v][3];
        
        for(int d=0;d<3;d++) {
          double derw=(cscw*crossnv[d]-cscww*cw[d])/lw;
          double deru=(cscw*cup[d]-cscwwsin2*(cu[d]-cosedniuv*cv[d]))/lu;
          double derv=(cscw*cvp[d]-cscwwsin2*(cv[d]-cosedniuv*cu[d]))/lv;
          double derc=-(deru+derw+derv);
          deriv[wEnd][d]+=(derw*result[1]/3.0);
          deriv[uEnd][d]+=(deru*result[1]/3.0);
          deriv[vEnd][d]+=(derv*result[1]/3.0);
          deriv[center][d]+=(derc*result[1]/3.0);
        }
      }        
      if(dodebug) {
        debug.println("Bondangle uv: "+java.lang.Math.toDegrees(Math.acos(cosedniuv)));          
        debug.println("u: " +cu[0] +" "+cu[1] + " " + cu[2]);
        debug.println("v: " +cv[0] +" "+cv[1] + " " + cv[2]);
        debug.println("w: " +cw[0] +" "+cw[1] + " " + cw[2]);
        debug.println("inv_sin:" + invSin + " inv_cos: " + invCos);
        debug.println("Energy: "+ result[0] + " Derivateive:"+result[1]);
        debug.println("length nuv : " +(uv[0]*uv[0]+uv[1]*uv[1]+uv[2]*uv[2]));
        double sign=1.0;
        if(invSin<0.0)sign=-1.0;
        double inversionAngle=Math.acos(invCos)*sign;
        debug.println("<b> The inversion angle: " + java.lang.Math.toDegrees(inversionAngle)+" </b>");
        debug.println("lasttmp: " + tmp + " alltmp:" + FreeSlots);
        debug.printHR();
      }
      
      return result[0];
    }
    
    /**
     * Reads bond lengths from bondvectors, so getEnergyComponents must have refreshed them from
     * current positions first.
     */
    public double getBondEnergy() {
       double E=0.0;
       double[] R=Energy;

       if (dodebug) {
        this.debug.println("Run through bonds:");
        this.debug.Tstart();
        this.debug.Trow();
        this.debug.TprintBC("i");
        this.debug.TprintBC("m-n");
        this.debug.TprintBC("Type[m]");
        this.debug.TprintBC("Type[n]");
        this.debug.TprintBC("order");
        this.debug.TprintBC("length");
        this.debug.TprintBC("energy E[0]");
        this.debug.TprintBC("derivate E[1]");
       }
       for (int i=0;i<bu.length;i++) {
         int m=bu[i],n=bv[i];
         DreidingEqn.Bond(anum[m],anum[n],bondi[i],bondvectors[i][3],R);
         if (dodebug) {
           this.debug.Trow();
           this.debug.TprintBC(i);
           this.debug.TprintC(m+" - "+n);
           this.debug.TprintC(DreidingParms.Type[anum[m]]);
           this.debug.TprintC(DreidingParms.Type[anum[n]]);
           this.debug.TprintC(""+bondi[i]);
           this.debug.TprintC(""+(bondvectors[i][3]));
           this.debug.TprintC(""+(R[0]));
           this.debug.TprintC(""+(R[1]));
         }
         E+=R[0];
         if (derivRequested) {
          for (int d=0;d<3;d++) {
           // u points from atom n to atom m, so stretching moves m along +u and n along -u, and
           // the two entries cancel.
           deriv[m][d]+=(u_vectors[i][d]*R[1]);
           deriv[n][d]+=(u_vectors[i][d]*-R[1]);
          }
         }
       }
       if (dodebug)
        this.debug.Tstop();
       return(E);
    }


    public double getBondEnergy(int i) {
       double E=0.0;
       double[] R=Energy;
       if (dodebug) {
        this.debug.println("Run through bonds:");
        this.debug.Tstart();
        this.debug.Trow();
        this.debug.TprintBC("i");
        this.debug.TprintBC("m-n");
        this.debug.TprintBC("Type[m]");
        this.debug.TprintBC("Type[n]");
        this.debug.TprintBC("order");
        this.debug.TprintBC("length");
        this.debug.TprintBC("energy");
       }
       // Bonds of one atom come from its row in the bond-index and bond-order lists, so each bond
       // of the atom is counted once here.
       int m=i;
       for (int j=0;j<NeibAtom[m].length;j++) {
         int b=NAtomList[m][j];
         int n=NeibAtom[m][j];
         DreidingEqn.Bond(anum[m],anum[n],BMjk[m][j],bondvectors[b][3],R);

         E+=R[0];
         if (dodebug) {
           this.debug.Trow();
           this.debug.TprintBC(j);
           this.debug.TprintC(m+" - "+n);
           this.debug.TprintC(DreidingParms.Type[anum[m]]);
           this.debug.TprintC(DreidingParms.Type[anum[n]]);
           this.debug.TprintC(""+bondi[j]);
           this.debug.TprintC(""+(bondvectors[b][3]));
           this.debug.TprintC(""+(R[0]));
         }
       }
       if (dodebug)
        this.debug.Tstop();
       return(E);
    }

    public double getEquilibriumBondLength(int ai, int bi) {
      return (DreidingEqn.Bond(anum[ai], anum[bi]));
    }

    public boolean ifnullvector(double[] a) {
      double l=java.lang.Math.sqrt(a[0]*a[0]+a[1]*a[1]+a[2]*a[2]);
      return(ifzero(l));
    }

    /**
     * True only for values strictly between -1e-6 and +1e-6.
     */
    public boolean ifzero(double a) {
      boolean ifzero=false;
      if (0.0-this.asmall<a && 0.0+this.asmall>a) {
        ifzero=true;
      }
      return(ifzero);
    }

    /**
     * Angle term for two bonds sharing one atom; anum is the center's type, and firstcall only
     * decides whether orientation messages are logged.
     */
    public double OneCenterAngle(int bu1,int bv1,int anum,boolean firstcall) {
      if (dodebug&&!firstcall)
        this.debug.println("Calculate analitical derivatives for angle");
      tmp=0;
      double[] ui=this.nuv[tmp];
      tmp++;
      double[] vi=this.nuv[tmp];
      CpVec(this.u_vectors[bu1],ui);
      CpVec(this.u_vectors[bv1],vi);
      int o=0,m=0,n=0; // center and end atoms

      // The four cases locate the shared atom o and the ends m and n, reversing u or v so both
      // point from o outward.
      if(this.bu[bu1]==this.bv[bv1]) {
        mul(ui,-1.,ui);
        if (dodebug&&!firstcall)
          this.debug.println("U inverted");
        m=this.bv[bu1];
        o=this.bu[bu1];
        n=this.bu[bv1];
      }
      if(this.bu[bv1]==this.bv[bu1]){
        if (dodebug&&!firstcall)
          this.debug.println(vi[0]+" "+vi[1]+" "+vi[2]);
        if (dodebug&&!firstcall)
          this.debug.println("V inverted"); 
        mul(vi,-1.,vi);
        if (dodebug&&!firstcall)
          this.debug.println(vi[0]+" "+vi[1]+" "+vi[2]);
        m=this.bu[bu1];
        o=this.bv[bu1];
        n=this.bv[bv1];
      }
      if(this.bv[bv1]==this.bv[bu1]){
        if (dodebug&&!firstcall)
          this.debug.println("No inversion");     
        m=this.bu[bu1];
        o=this.bv[bu1];
        n=this.bu[bv1];
      }
      if(this.bu[bv1] == this.bu[bu1]) {
        mul(vi,-1.,vi); mul(ui,-1.,ui);
        if (dodebug&&!firstcall)
          this.debug.println("U&V inverted");
        m=this.bv[bu1];
        o=this.bu[bu1];
        n=this.bv[bv1];
      }
      if (dodebug) {
        this.debug.println(" bAtom1[bu] "+this.bu[bu1]+" bAtom2[bu] "+this.bv[bu1]);        
        this.debug.println(" bAtom1[bv] "+this.bu[bv1]+" bAtom2[bv] "+this.bv[bv1]);        
        this.debug.println(" bu"+bu1+" bv "+bv1);
        this.debug.println(" o " +o+" m "+m+" n "+n+" ");
      }
        
      // Returns 0 when the center's hybridization code is 2 and either end is a transition metal.
      if(DreidingParms.Hybr[this.anum[o]]==2 && 
          (this.ifTransitionMetal(m) || this.ifTransitionMetal(n))) {
        if (dodebug)
          this.debug.println("Transition metal compexed with aromatic ligand; return 0");        
        return (0.0);
      }

      // The dot product is clamped so acos does not return NaN when rounding pushes it past 1.
      double cosine=Math.max(-1.0,Math.min(1.0,getScalar(ui,vi)));
      double angle=Math.acos(cosine);
      if (dodebug) {
        this.debug.println("<b>bondangle (deg):"+debugPrintout.formatNumber((angle*180.0)/Math.PI)+"</b>");
      }
      double[] Pot=Energy; /*E,d*/

      // AngleCosE and AngleE both fill Pot with energy and derivative with respect to the angle.
      if (this.cosForAngle) {
        System.err.println("Bond angle with cos");
        DreidingEqn.AngleCosE(anum,cosine,Pot);
      } else {
        DreidingEqn.AngleE(anum,angle,m,o,n,Pot);
      }

      // w = u x v is the bend axis; when u and v are parallel it is rebuilt from fixed helper
      // vectors so the normalization does not divide by zero.
      if (this.derivRequested) {
        tmp++;
        double[] wu=nuv[tmp];
        getVector(ui,vi,wu);
        if (ifnullvector(wu)) {
          if (dodebug)
            this.debug.println("U,V parallel:");
          tmp++;
          double[] instableVector=nuv[tmp];
          instableVector[0] = 1.0; instableVector[1] = -1.0; instableVector[2] = 1.0;
          getVector(ui, instableVector, wu);
          if (ifnullvector(wu)) {
            if (dodebug)
              this.debug.println("U [1,-1,1] parallel:");
            instableVector[0] = -1.0; instableVector[1] = 1.0; instableVector[2] = 1.0;
            getVector(ui, instableVector, wu);
          }
        }
        Normalize(wu,wu);

        tmp++;
        double[] uppwsvp=(nuv[tmp]);
        tmp++;
        double[] vppwpv=(nuv[tmp]);
        // u x w and w x v over each bond length give the angle's gradient at the two ends; the
        // center gets minus their sum.
        getVector(ui,wu,uppwsvp);
        mul(uppwsvp,1./bondvectors[bu1][3],uppwsvp);
        getVector(wu,vi,vppwpv);
        mul(vppwpv,1./bondvectors[bv1][3],vppwpv);

        if (dodebug) {
          this.debug.printHR();
          this.debug.println("length of w:"+(wu[0]*wu[0]+wu[1]*wu[1]+wu[2]*wu[2]));
          this.debug.println("w: " +wu[0] +" "+wu[1] + " " + wu[2]);
          this.debug.println("u: " +ui[0] + " " + ui[1] + " " + ui[2]);
          this.debug.println("v: " +vi[0] + " " + vi[1] + " " + vi[2]);
          this.debug.println("wv:"+vppwpv[0]+" "+vppwpv[1]+" "+vppwpv[2]);
        }
        for (int i=0;i<3;i++) {
          deriv[m][i]+=(uppwsvp[i]*Pot[1]);
          deriv[o][i]-=(uppwsvp[i]+vppwpv[i])*Pot[1];
          deriv[n][i]+=(vppwpv[i]*Pot[1]);
        }
      }
      return Pot[0];
    }


    /*-------------------------- H bond calculations ---------------------*/
    public double OneCenterHbond(int acceptor, int donor, int hydrogen) {
      // uu1 points from the hydrogen to the acceptor, uu2 from the hydrogen to the donor, and
      // hbvector from the acceptor toward the donor with length len.
      getBondLength(acceptor,hydrogen,wvVec[0]);
      this.tmp=0;
      double[] uu1=this.nuv[this.tmp];
      mul(wvVec[this.tmp],1.0/wvVec[this.tmp][3],uu1);
      
      this.tmp++;
      getBondLength(donor,hydrogen,this.wvVec[this.tmp]);
      double[] uu2=this.nuv[this.tmp];
      mul(wvVec[this.tmp],1.0/wvVec[this.tmp][3],uu2);
      
      this.tmp++;
      getBondLength(donor,acceptor,this.wvVec[this.tmp]);
      double[] hbvector=this.nuv[this.tmp];
      double len=wvVec[this.tmp][3];
      mul(wvVec[this.tmp],1.0/len,hbvector);
      
      // Cosine of the donor-H-acceptor angle at the hydrogen, clamped for acos.
      double cos_theta=Math.max(-1.0,Math.min(1.0,getScalar(uu1,uu2)));
      double[] result=new double[3];
      DreidingEqn.Hbond(len,cos_theta,result);
      if (dodebug) {
        this.debug.printHR();
        this.debug.println("<b>donor-H-acceptor angle:"+  Math.toDegrees(java.lang.Math.acos(  cos_theta))+"</b>");
        this.debug.println("Energy:"+result[0]);
        this.debug.println("Energy:"+result[1]);
        this.debug.println("Energy:"+result[2]);
        this.debug.println("z:");
        this.debug.printVector(hbvector);
      }

      // result[1] is dE/d(len) and acts along the donor-acceptor line with opposite signs on the
      // two atoms.
      if (derivRequested) {
        for (int i=0;i<3;i++) {
          deriv[donor][i]+=hbvector[i]*result[1];
          deriv[acceptor][i]+=hbvector[i]*-result[1];
        }
        if (dodebug) {
          for (int i=0;i<deriv.length;i++) {
            this.debug.println("D:"+deriv[i][0]);            
            this.debug.println("D:"+deriv[i][1]);            
            this.debug.println("D:"+deriv[i][2]);            
          }
        }
        this.tmp++;
        double[] uaub=(this.nuv[this.tmp]); // u x v
        // The angular part uses result[2] with the hydrogen as center, following the same
        // construction as OneCenterAngle.
        getVector(uu1,uu2,uaub);
        if (ifnullvector(uaub)) {
          if (dodebug)
            this.debug.println("U,V parallel:");    
          this.tmp++;
          double[] instableVector=this.nuv[this.tmp];
          instableVector[0] = 1.0; instableVector[1] = -1.0; instableVector[2] = 1.0;
          getVector(uu1, instableVector, uaub);
          if (ifnullvector(uaub)) {
            if (dodebug)
              this.debug.println("U [1,-1,1] parallel:");    
            instableVector[0] = -1.0; instableVector[1] = 1.0; instableVector[2] = 1.0;
            getVector(uu1, instableVector, uaub);
          }
        }
        Normalize(uaub,uaub);

        this.tmp++;
        double[] uuplusv=(nuv[this.tmp]);
        this.tmp++;
        double[] psi=(nuv[this.tmp]);

        getVector(uu1,uaub,uuplusv); mul(uuplusv,1./wvVec[0][3],uuplusv);
        getVector(uaub,uu2,psi); mul(psi,1./wvVec[1][3],psi);
        if (dodebug) {
          this.debug.println("length of w:"+(uaub[0]*uaub[0]+uaub[1]*uaub[1]+uaub[2]*uaub[2]));
          this.debug.println("w: " +uaub[0] +" "+uaub[1] + " " + uaub[2]);
          this.debug.println("u: " +uu1[0] + " " + uu1[1] + " " + uu1[2]);
          this.debug.println("v: " +uu2[0] + " " + uu2[1] + " " + uu2[2]);
          this.debug.println("wv:"+psi[0]+" "+psi[1]+" "+psi[2]);
        }
        for (int i=0; i<3; i++) {
          deriv[acceptor][i]+=uuplusv[i]*result[2];
          deriv[hydrogen][i]-=((uuplusv[i]+psi[i])*result[2]);
          deriv[donor][i]+=(psi[i]*result[2]);
        }
        if (dodebug) {
          for (int i=0; i<deriv.length; i++) {
            this.debug.println("D:"+deriv[i][0]);            
            this.debug.println("D:"+deriv[i][1]);            
            this.debug.println("D:"+deriv[i][2]);            
          }
          this.debug.printHR();
        }
      }

      return result[0];
    }

    /**
     * Visits every unordered pair of neighbours of every atom, so an atom with four neighbours
     * contributes six angles typed by the center.
     */
    public double getAngleEnergy() {
      double E=0.0;
      if (dodebug) {
        this.debug.printB("Run through angles:"); 
        this.debug.Tstart(); 
        this.debug.Trow();
        this.debug.TprintBC("aj");
        this.debug.TprintBC("ai");
        this.debug.TprintBC("ak");
        this.debug.TprintBC("bond1");
        this.debug.TprintBC("bond2");
        this.debug.TprintBC("aj T");
        this.debug.TprintBC("ai T");
        this.debug.TprintBC("ak T");
        this.debug.TprintBC("angle0");
        this.debug.TprintBC("?");
      }

      for (int j=0;j<Anum.length;j++) {
        int anum=this.anum[j]; // Angle type
        int aj=j;
        for (int i=0;i<NeibAtom[j].length;i++) {
          int ai=this.NeibAtom[j][i];
          int bond1=this.NAtomList[j][i];
          for (int k=i+1;k<NeibAtom[j].length;k++) {
            int ak=this.NeibAtom[j][k];
            int bond2=this.NAtomList[j][k];
            if (dodebug) {
              this.debug.Trow();
              this.debug.TprintBC(""+ai);
              this.debug.TprintBC(""+aj);
              this.debug.TprintBC(""+ak);
              this.debug.TprintC(bond1+" ("+bu[bond1]+"-"+bv[bond1]+")");
              this.debug.TprintC(bond2+" ("+bu[bond2]+"-"+bv[bond2]+")");
              this.debug.TprintC(DreidingParms.Type[this.anum[ai]]+" ("+this.anum[ai]+")");
              this.debug.TprintC(DreidingParms.Type[this.anum[aj]]+" ("+this.anum[aj]+")");
              this.debug.TprintC(DreidingParms.Type[this.anum[ak]]+" ("+this.anum[ak]+")");
              this.debug.Tprint(debugPrintout.formatNumber(DreidingParms.AngleInRadian[anum]*180.0/Math.PI));
              this.debug.print("<TD>");
            }
            E+=this.OneCenterAngle(bond1,bond2,anum,true);
            if (dodebug)
              this.debug.print("</TD>");
          }
        }
      }
      if (dodebug) {
        this.debug.Tstop();
      }
      return E;
    }


    public double getAngleEnergy(int aj) {
      double E=0.;
      double e1[]=Energy;
      int a=this.NeibAtom[aj].length;
      // Angles centered on aj come first; the loop below adds angles centered on each neighbour m
      // that use the bond m-aj.
      if(a>1) {
        boolean bondDir=false;
        for(int i=0;i<a-1;i++) {
          int bs=NAtomList[aj][i];
          bondDir=(bu[bs]==aj);
          for(int k=i+1;k<a;k++) {
            int bs2=this.NAtomList[aj][k];
            bondDir=(this.bu[bs2]==aj);
            E+=this.OneCenterAngle(bs,bs2,anum[aj],false);
          }
        }
      }
      // angles centered on the neighbours that contain the bond to this atom
      for(int i=0;i<a;i++) {
        // For each neighbour m, b_m is the bond back to aj and bsd holds the other bonds of m; the
        // slot belonging to aj is skipped when pairing.
        int m=this.NeibAtom[aj][i];
        int a2=this.NeibAtom[m].length;
        int[] bsd=new int[a2];
        int b_m=0;
        boolean[] BsD=new boolean[a2];
        if(a2>1){
          for(int k=0;k<a2;k++) {
            int at3=this.NeibAtom[m][k];
            if(at3!=aj) {
              bsd[k]=this.NAtomList[m][k];
              BsD[k]=(bu[bsd[k]]==m);
            }
            if(at3==aj) {
              b_m=this.NAtomList[m][k];
            }
          }
          for(int l=0;l<a2;l++) {
            if(this.NeibAtom[m][l]!=aj) {
              E+=this.OneCenterAngle(b_m,bsd[l],anum[m],false);
            }
          }
        }
      }
      return(E);
    }

    public double getDihedEnergy() {
      double E=0,RetEn;
      double[] ret=Energy;

      if (dodebug) {this.debug.println("Run through dihedrals (ENERGY) :");}
      // Every bond is treated as a central torsion bond, with its bond order passed on to choose
      // parameters.
      for(int i=0;i<bu.length;i++){ //bonds
        if (dodebug) {this.debug.println("F O R   B O N D :"+i);}
        RetEn=getDihedEnergyAroundBond(i,bondi[i]);
        E+=RetEn;
      }
      return E;
    }
    
    public double getDihedEnergyAroundBond(int bI, int bO) {
      double E=0;
      double[] ret=Energy;
      // Torsions are formed from every neighbour of a2 except a3 and every neighbour of a3 except
      // a2.
      int a2=bv[bI];
      int a3=bu[bI];
      int n2=this.NeibAtom[a2].length;
      int n3=this.NeibAtom[a3].length;
      if(n2>1&&n3>1) {
        // Number of torsions around the bond; Torsion divides the barrier by it, so a bond between
        // two four-neighbour atoms gives 9 torsions at V/9.
        int nijkl=(n2-1)*(n3-1);
        for(int l=0;l<n2;l++) {
          if(NeibAtom[a2][l]!=a3) {
            int b_bj=this.NAtomList[a2][l];
            for(int m=0;m<n3;m++) {
              if(NeibAtom[a3][m]!=a2) {
                ret[0]=OneCenterDihedral(b_bj,bI,this.NAtomList[a3][m],bO,nijkl,ret);
                E+=ret[0];
              }
            }
          }
        }
      }
      return E;
    }
    
    public double OneCenterDihedral(
        int bu1,
        int bd,
        int bd2,
        int bi,
        int nijkl,
        double[] k
    ) {
      // bd is the central bond, bu1 the outer bond at the atom2 end and bd2 the outer bond at the
      // atom3 end; bi is the central bond order.
      int atom1=0,atom4=0,atom2=0,atom3=0;
      tmp=0;
      double[] u=nuv[tmp];
      tmp++;
      double[] v=nuv[tmp];
      tmp++;
      double[] w=nuv[tmp];

      CpVec(this.u_vectors[bu1],u);
      CpVec(this.u_vectors[bd],v);
      CpVec(this.u_vectors[bd2],w);

      // These cases find the shared atom of bd and bd2, name atom2 to atom4, and reverse v and w
      // so the chain reads atom1-atom2-atom3-atom4.
      if(this.bu[bd]==this.bv[bd2]) {
        atom3=bv[bd2]; atom4=bu[bd2]; atom2=bv[bd];
        if(dodebug) this.debug.println("No inversion on v and w");
      }
      if(this.bu[bd]==this.bu[bd2]) {
        atom3=bu[bd2]; atom4=bv[bd2];
        mul(w,-1.0,w);
        atom2=bv[bd];
        if(dodebug) this.debug.println("v has to be inverted");
      }
      if(this.bv[bd]==this.bu[bd2]) {
        atom3=bv[bd]; atom4=bv[bd2]; atom2=bu[bd];
        mul(w,-1.0,w);
        mul(v,-1.0,v);
        if(dodebug) this.debug.println("v and  w has to be inverted");
      }
      if(this.bv[bd]==this.bv[bd2]) {
        atom3=bv[bd2]; atom4=bu[bd2];
        mul(v,-1.0,v);
        atom2=bu[bd];
        if(dodebug) this.debug.println("w has to be inverted");
      }
      // atom1 is the end of bu1 that is not atom2; u is reversed when needed so it points from
      // atom1 toward atom2.
      if(bv[bu1]==atom2) {
        atom1=bu[bu1];
        if(dodebug) this.debug.println("No inversion on u");
      }
      if(bu[bu1]==atom2) {
        atom1=bv[bu1];
        if(dodebug) this.debug.println("u has to be inverted");
        mul(u,-1.0,u);
      }
      if(dodebug) {
        this.debug.println("u: "+bu[bu1]+" "+bv[bu1]);
        this.debug.println("w: "+bu[bd]+" "+bv[bd]);
        this.debug.println("v: "+bu[bd2]+" "+bv[bd2]);
      }
                        
      // A torsion touching a transition metal at any of its four atoms returns 0 without writing
      // k.
      if(!ifTransitionMetal(atom1)&&!ifTransitionMetal(atom4)&&!ifTransitionMetal(atom2)&&!ifTransitionMetal(atom3)) {
        tmp++;
        double[] uu1 = nuv[tmp];
        tmp++;
        double[] uu2 = nuv[tmp];
        getVector(u,v,uu1);
        getVector(w,v,uu2);
        double cosu=Math.max(-1.0,Math.min(1.0,getScalar(u,v)));
        double cosw=Math.max(-1.0,Math.min(1.0,-1.0*getScalar(w,v)));
        double sinu2=1.0-cosu*cosu;
        double sinw2=1.0-cosw*cosw;
        double sinu=java.lang.Math.sqrt(sinu2);
        double sinw=java.lang.Math.sqrt(sinw2);
        // A nearly linear bond angle makes the torsion undefined, so energy and derivative are set
        // to 0 here.
        if (ifzero(sinu)) {k[0]=0.0;k[1]=0.0;return 0.0;}
        if (ifzero(sinw)) {k[0]=0.0;k[1]=0.0;return 0.0;}
        
        double cos_di=Math.min(1.0,Math.max(-1.0,getScalar(uu1,uu2)/(sinu*sinw))); // cos(dihedral)
        // The sign of u along w x v decides whether the dihedral is taken as positive or negative.
        double sinde=Math.min(1.0,Math.max(-1.0,getScalar(u,uu2)/sinw)); // sign of the dihedral
        double unusedTerm=0.0;
        double sgn;
        if(sinde<=0.0) sgn=-1.0;
        else sgn=1.0;
        double dihedal=Math.acos(cos_di)*sgn;

        // Torsion fills k with the energy share and dE/d(dihedral) for the four atom types.
        DreidingEqn.Torsion(anum[atom1],anum[atom2],anum[atom3],anum[atom4],bi,dihedal,nijkl,k);

        if(this.derivRequested) {
          double l1=bondvectors[bu1][3];
          double l2=bondvectors[bd][3];
          double l3=bondvectors[bd2][3];
          double unused1=0.0;
          double unused2=0.0;
          double unused3=0.0;

          // Gradients at atom1 and atom4 follow the two plane normals; the two middle atoms take
          // the balancing terms.
          for(int d=0;d<3;d++) {
            double derda=uu1[d]/l1/sinu2*k[1];
            double derdw=uu2[d]/l3/sinw2*k[1];
            double derdv=(uu1[d]*cosu/(l2*sinu2)+uu2[d]*cosw/(l2*sinw2))*k[1];
            deriv[atom1][d]+=derda;
            deriv[atom4][d]-=derdw;
            deriv[atom2][d]=deriv[atom2][d]-derda+derdv;
            deriv[atom3][d]=deriv[atom3][d]+derdw-derdv;
          }
          if(dodebug) {
            this.debug.println("Atom numbers  : " + atom1+ ", "+
                                           atom2+ ", " + 
                                           atom3+ ", "+
                                           atom4
            );
            this.debug.println("Bond numbers  : " + bu1+ " "+
                                           bd+" "+
                                           bd2
            );
            this.debug.println("Dihedral angle:"+Math.toDegrees(dihedal) );
            this.debug.println("Sign          :"+sgn );
            this.debug.println("Energy        :"+k[0]);
            this.debug.println("dE/d(dihed)   :"+k[1]);
            this.debug.println("Three bond lengths:"+l1+" "+l2+" "+l3);
            this.debug.println("Two bond angles:"+ Math.toDegrees(  java.lang.Math.acos( cosu ) )+"  "+ Math.toDegrees( java.lang.Math.acos(cosw) ) );
            this.debug.printHR();
          }
        }
        return k[0];
      }
      return 0.0;
    }

    public double getDihedEnergy(int at) { /*One center dihedral*/
      double E=0,RetEn;
      double []  k=Energy;
      int a1=at;
      // Collects torsions around each bond of the atom, then around each bond of its neighbours
      // that does not lead back to it.
      int n1=this.NeibAtom[a1].length;
      if(n1>1) {
        for(int l=0;l<n1;l++) {
          int a2=this.NeibAtom[a1][l];
          int bondOrder=this.BMjk[a1][l];
          RetEn=getDihedEnergyAroundBond(this.NAtomList[a1][l],bondOrder);
          E+=RetEn;
        }
        if(dodebug) {
          this.debug.println("Partial dihedral energy if the atom is in the middle:"+E);
        }
      }
      int[] NA=this.NeibAtom[a1];
      for(int x=0;x<NA.length;x++) {
        int a2=this.NeibAtom[at][x];
        int n2=this.NeibAtom[a2].length;
        if(dodebug)
          debug.println("nj at the terminal:"+n2);
        if(n2>1) {
          for(int l=0;l<n2;l++) {
            if(this.NeibAtom[a2][l]!=at) {
              int bondOrder=this.BMjk[a2][l];
              RetEn=getDihedEnergyAroundBond(this.NAtomList[a2][l],bondOrder);
              E+=RetEn;
              if(dodebug) {
                this.debug.println("Partial dihedral energy if the atom is at the terminal:"+E);
              }
            }
          }
        }
      }
      return E;
    }

    public double OneCenterInversion(int i) {
      double E0=0;
      double Etmp=0.;
      // Each of the three bond orderings is evaluated and weighted 1/3; only the first three bonds
      // of atom i are used.
      for(int k=0;k<3;k++) {
        Etmp+=getInversionAngle(NAtomList[i][(k)%3],NAtomList[i][(k+1)%3],
            NAtomList[i][(k+2)%3],anum[i]) /3.;
      }
      return(Etmp);
    }

    public double getInversionEnergy() {
      double E=0.0;

      for(int i=0;i<Anum.length;i++) {
        // Inversion applies only to atoms with exactly three neighbours that are not typed N_3 or
        // P_3.
        if(NeibAtom[i].length==3 &&
           anum[i]!=DreidingParms.a_N_3 &&
           anum[i]!=DreidingParms.a_P_3
        ) {
          E=OneCenterInversion(i)+E;
        }
      }
      return(E);
    }

    /**
     * Inversion energy of one atom and its neighbours
     * */
    public double getInversionEnergy(int a) {
      // Covers the atom itself and each of its neighbours that passes the same three-neighbour and
      // type test.
      double E=0.0;

      int centrat=a;
      int centrince=NeibAtom[centrat].length;
      if(NeibAtom[a].length==3 && anum[a]!=DreidingParms.a_N_3 && anum[a]!=DreidingParms.a_P_3) {
        E=OneCenterInversion(a)+E;
      }
      for(int i=0;i<centrince;i++) {
        int ai=NeibAtom[a][i];
        if(NeibAtom[ai].length==3 &&
           anum[ai]!=DreidingParms.a_N_3 &&
           anum[ai]!=DreidingParms.a_P_3
        ) E=OneCenterInversion(ai)+E;
      }
      return(E);
    }

    public boolean isMetal(int atomType) {
      // True for type indices 18 to 21, 23 to 25, 28 to 36, and a_default (43) and above.
      if(atomType==DreidingParms.a_default) {
        return true;
      }
      if(atomType>17&&atomType<22) {
        return true;
      }
      if(atomType>22&&atomType<26) {
        return true;
      }
      if(atomType>27&&atomType<37) {
        return true;
      }
      if(atomType>=DreidingParms.a_default) {
        return true;
      }
      return(false);
    }

    /**
     * True if the atoms are the same, bonded, or share a common non-metal neighbour.
     */
    boolean isBondedWithin2(int i,int j) {
      if(i==j) {return(true); }
      int[] c1=NeibAtom[i];
      int[] c2=NeibAtom[j];
      for(int k=0;k<c1.length;k++)
        if(c1[k]==j) return(true);
      // contact counts common neighbours and metal1 counts those whose type isMetal accepts.
      int contact=0;
      int metal1=0;
      for(int a=0;a<c1.length;a++) {
        for(int b=0;b<c2.length;b++) {
          if(c1[a]==c2[b]) {
            contact++;
            int metal=c1[a];
            if(isMetal(anum[metal])) {
              metal1++;
            }
          }
        }
      }
      // When every common neighbour is a metal, the pair is treated as not within two bonds, so a
      // shared metal center does not exclude vdW.
      if(metal1>=1&&metal1==contact) {
        return(false);
      }
      if(contact>0) {
        return(true);
      }
      return(false);
    }

    public boolean Neihgbor(int aa,int aa2) {
      // Built lazily on first call and never rebuilt; bit j in set i marks a pair not within two
      // bonds, which is the pair that gets vdW.
      if(neighborSets==null) {
        neighborSets=new BitSet[NeibAtom.length];
        for(int i=0;i<neighborSets.length;i++) {
          neighborSets[i]=new BitSet();
        }
        for(int i=0;i<neighborSets.length;i++)
          for(int j=i;j<neighborSets.length;j++)
            if( !isBondedWithin2(i,j) ) {
              neighborSets[i].set(j);
              neighborSets[j].set(i);
            }
      }
      // True for the same atom, bonded pairs and pairs sharing a non-metal neighbour; such pairs
      // skip vdW.
      return(  !neighborSets[aa].get(aa2) );
    }

    public double getVdWEnergy() { // Calculates vdW potential energy
      double E=0.0;
      double[] R=Energy;

      if (dodebug) {
        this.debug.println("Run through vdW:");
        this.debug.Tstart();
        this.debug.Trow();
        this.debug.TprintBC("A1");
        this.debug.TprintBC("A2");
        this.debug.TprintBC("Bond R");
        this.debug.TprintBC("E");
      }
      // Pairs i<j that Neihgbor rejects get a vdW term from the current distance.
      for(int i=0;i<this.mol.getAtomNumbers().length-1;i++) {
        for(int j=i+1;j<Anum.length;j++) {
          if(!this.Neihgbor(i,j)) {
            getBondLength(i,j,this.wvVec[0]);
            double d=this.wvVec[0][3];
            double[] u=this.nuv[0];
            // u points from atom j to atom i, so dE/dd pushes i along +u and j along -u.
            mul(this.wvVec[0],1.0/d,u);
            if(expForVdW) DreidingEqn.vDWexp(anum[i],anum[j],d,R);
            else DreidingEqn.vDW(anum[i],anum[j],d,R);
            E+=R[0];
            if (derivRequested) {
              for(int dj=0;dj<3;dj++) {
                deriv[i][dj]+=(u[dj]*R[1]);
                deriv[j][dj]+=(u[dj]*-R[1]);
              }
            }

            if (dodebug) {
              this.debug.Trow();
              this.debug.TprintBC(""+i);
              this.debug.TprintBC(""+j);
              this.debug.Tprint(debugPrintout.formatNumber(d));
              this.debug.Tprint(debugPrintout.formatNumber(R[0]));
            }
          }
        }
      }
      if (dodebug)
        this.debug.Tstop();
      return E;
    }


    public double getVdWEnergy(int iat) { // Calculates vdW potential energy of one atom
      double E=0.0;
      double[] R=Energy;
      if (dodebug) {
        this.debug.println("Run through vdW:");
      }
      int i=iat;
      // Includes every partner of the atom; j equal to iat is skipped because Neihgbor treats an
      // atom as its own neighbour.
      for(int j=0;j<mol.getAtomNumbers().length;j++) {
        if(!this.Neihgbor(i,j)) {
          getBondLength(i,j,this.wvVec[0]);
          double d=this.wvVec[0][3];
          if(dodebug)
            this.debug.println("vdW for:"+i+" "+j+" "+d);

          if(expForVdW) DreidingEqn.vDWexp(anum[i],anum[j],d,R);
          else DreidingEqn.vDW(anum[i],anum[j],d,R);
          E+=R[0];
        }
      }
      return E;
    }

    public boolean ifAcceptor(int atI) {
      // Acceptors are N_3 atoms with fewer than four neighbours, and any atom with atomic number 8
      // or 9.
      if((anum[atI]==DreidingParms.a_N_3&&NeibAtom[atI].length<4)
         ||Anum[atI]==8||Anum[atI]==9) {
        return(true);
      }else{
        return(false);
      }
    }
    
    /**
     * getHydBondEnergy: Compute the hydrogen bond energy contribution over the molecule.
     *
     * on the D-H...A (D donor, H bond hydrogen, A acceptor)
     */
    public double getHydBondEnergy() {
      double E=0;
      
      // When disabled, the H-bond term is 0 and no derivatives are added.
      if(hbondDisabled)
        return(E);
      
      int anum_hyd=DreidingParms.a_H_HB;

      for(int i=0;i<Anum.length;i++) {
        if( anum[i]== anum_hyd ) { //H_HB - HYDROGEN atom
          // The first listed neighbour of an H_HB hydrogen is taken as its donor.
          int D=NeibAtom[i][0];
          for(int j=0;j<Anum.length;j++) {
            // Acceptors within two bonds of the donor, or equal to it, are excluded.
            if(ifAcceptor(j)&&j!=D && !isWithinTwoBonds(D,j) ) {
              int A=j;
              if(dodebug) {
                this.debug.println("Donor (allmol): "+DreidingParms.Type[anum[D]]+" Acceptor(allmol): "+DreidingParms.Type[anum[A]]);
              }
              E+=OneCenterHbond(A,D,i);
            }
          }
        }
      }
      return(E);
    }

    private boolean isWithinTwoBonds(int D,int j) {
      // True when j is a neighbour of D or a neighbour of one of D's neighbours; D itself also
      // matches through those neighbours' lists.
      boolean ret = false;
      for (int i=0;i<NeibAtom[D].length;i++) {
        if (NeibAtom[D][i]==j) {
          ret=true;
          break;
        }
        int junction = NeibAtom[D][i]; // Check atoms adjecent to bond partners.
        for (int ii=0;ii<NeibAtom[junction].length;ii++) {
          if (NeibAtom[junction][ii]==j) {
            ret=true;
            break;
          }
        }
      }
      return ret;
    }

    public void setDisableHBond(boolean disabled) {
      // Only sets the flag read by getHydBondEnergy; the change is logged when CleanArgs is
      // verbose.
      if (CleanArgs.doVerbose()) CleanArgs.verbose("H-bond disable flag: "+disabled);
      hbondDisabled = disabled;
    }

    public double getHydBondEnergy(int i) {
      // Any non-negative index is rejected with UnsupportedOperationException before any work is
      // done.
      if (i>-1) {
        throw new UnsupportedOperationException();
      }
      System.err.println("getHydBondEnergy(atomi) was called!!!!");
      double E=0;
      double[] dummy=new double[3];
      int anum_hyd=DreidingParms.a_H_HB;
      if(anum[i]==anum_hyd) {
        int D=NeibAtom[i][0];
        for(int j=0;j<Anum.length;j++) {
          if(ifAcceptor(j)&&j!=D) {
            getBondLength(D,j,this.wvVec[0]);
            double len=wvVec[0][3];
            double cos_theta=getCosAngle(D,i,j); //given: donor proton acceptor
            DreidingEqn.Hbond(len,cos_theta,dummy);
            E+=dummy[0];
            if(dodebug) {
              this.debug.println("This atom is the Hydrogen in the hbond");
              this.debug.println("Angle: "+Math.toDegrees(Math.acos(cos_theta)));
              this.debug.println("E: "+dummy[0]);
              this.debug.println("Donor: "+DreidingParms.Type[anum[D]]+" Acceptor: "+DreidingParms.Type[anum[j]]);
            }
          }
        }
      }
      if(ifAcceptor(i)) {
        int O=i;
        for(int j=0;j<Anum.length;j++) {
          if(anum[j]==anum_hyd) {
            int D=NeibAtom[j][0];
            if(D!=O) {
              getBondLength(D,O,this.wvVec[0]);
              double len=wvVec[0][3];
              double cos_theta=getCosAngle(D,j,O); //given: donor proton acceptor
              DreidingEqn.Hbond(len,cos_theta,dummy);
              E+=dummy[0];
              if(dodebug) {
                this.debug.println("This atom is the acceptor in the hbond");
                this.debug.println("Angle: "+Math.toDegrees(Math.acos(cos_theta)));
                this.debug.println("E: "+dummy[0]);
                this.debug.println("Donor: "+DreidingParms.Type[anum[D]]+" Acceptor: "+DreidingParms.Type[anum[O]]);
              }
            }
          }
        }
      }
      for(int i2=0;i2<NeibAtom[i].length;i2++) {
        if(anum[NeibAtom[i][i2]]==anum_hyd) {
          int D=i; //donor
          int l=NeibAtom[i][i2];
          for(int y=0;y<Anum.length;y++) { //loop looking for acceptor
            if(ifAcceptor(y)&&y!=D) {
              int A=y;
              getBondLength(D,A,this.wvVec[0]);
              double len=wvVec[0][3];
              double cos_theta=getCosAngle(D,l,A); //given: donor proton acceptor
              DreidingEqn.Hbond(len,cos_theta,dummy);
              E+=dummy[0];
              if(dodebug) {
                this.debug.println("This atom is the donor in the hbond");
                this.debug.println("Angle: "+Math.toDegrees(Math.acos(cos_theta)));
                this.debug.println("E: "+dummy[0]);
                this.debug.println("Donor: "+DreidingParms.Type[anum[D]]+" Acceptor: "+DreidingParms.Type[anum[A]]);
              }
            }
          }
        }
      }
      return(E);
    }

    public double getEnergy(int atI) {
      return getEnergy(atI,false,false);
    }
    public double getEnergy(int atI,boolean useCos,boolean useExp) {
      // Per-atom energy: sums the six components touching atAtom and clears derivRequested
      // afterwards.
      cosForAngle = useCos;
      expForVdW = useExp;
      double[] Components=getEnergyComponents(atI);
      double E=0.0;
      derivRequested=false;
      for (int i=0;i<Components.length;i++) {
        E=E+Components[i];
      }
      if(dodebug)
        this.debug.println("Dreiding energy for atom: "+atI+" "+E);
      return(E);
    }
    public double[] getEnergyComponents(int Atom) {
      // Saves the cached vectors of the atom's bonds so they can be restored after the local
      // recompute.
      double[][] n=new double[NeibAtom[Atom].length][4];
      double[][] np=new double[NeibAtom[Atom].length][3];
      for (int i=0;i<n.length;i++) {
        int e=NAtomList[Atom][i];
        for (int ip=0;ip<4;ip++)
          n[i][ip]=bondvectors[e][ip];
        for (int ip=0;ip<3;ip++)
          np[i][ip]=u_vectors[e][ip];
      }

      if(dodebug)
        this.debug.incLevel("Calculating bond vectors");
      // Recalculate the bond vectors around the atom
      for (int i=0;i<NeibAtom[Atom].length;i++) {
        // Only the bonds of this atom are refreshed from current positions; other bonds keep their
        // cached values.
        int b=NAtomList[Atom][i];
        getBondLength(bu[b],bv[b],bondvectors[b]);
        for (int j=0;j<3;j++)
          u_vectors[b][j]=bondvectors[b][j]/bondvectors[b][3];
        if(dodebug) {
          this.debug.println("Precalculated bondvector cooordinates and length for atoms "+bu[b]+" "+bv[b]);
          this.debug.printVector(bondvectors[b]);
        }
      }
      if(dodebug)
        this.debug.decLevel();

      // Calculate Dreiding-energy
      if (dodebug) {
        this.debug.println(" Single atomic Energy calculation from:");
      }
      double[] R=new double[6];

      if (dodebug)
        this.debug.incLevel("Bond");
      // Term order fixes the meaning of the result: bond, angle, dihedral, inversion, vdW, H-bond.
      R[0]=getBondEnergy(Atom);
      if (dodebug) {this.debug.decLevel();this.debug.println("dE = "+R[0]);}

      if (dodebug)
        this.debug.incLevel("Angle");
      R[1]=getAngleEnergy(Atom);
      if (dodebug) {this.debug.decLevel();this.debug.println("dE = "+R[1]);}

      if (dodebug)
        this.debug.incLevel("Dihedral for atom "+Atom);
      R[2]=getDihedEnergy(Atom);
      if (dodebug) {this.debug.decLevel();this.debug.println("dE = "+R[2]);}
      
      if (dodebug)
        this.debug.incLevel("Inversion");
      R[3]=getInversionEnergy(Atom);
      if (dodebug) {this.debug.decLevel();this.debug.println("dE = "+R[3]);}
      
      if (dodebug)
        this.debug.incLevel("VdW");
      R[4]=getVdWEnergy(Atom);
      if (dodebug) {this.debug.decLevel();this.debug.println("dE = "+R[4]);}
      
      if (dodebug)
        this.debug.incLevel("HBond_numerical");
      R[5]=getHydBondEnergy(Atom);
      if (dodebug) {this.debug.decLevel();this.debug.println("dE = "+R[5]);}

      // Restore the saved bond vectors
      for (int i=0;i<n.length;i++) {
        // Restoring the saved vectors leaves the whole-molecule cache as it was before this
        // per-atom call.
        int e=NAtomList[Atom][i];
        for (int ip=0;ip<4;ip++)
          bondvectors[e][ip]=n[i][ip];
        for (int ip=0;ip<3;ip++)
          u_vectors[e][ip]=np[i][ip];
      }


      return(R);
    }
    public double getEnergy() {
      // Energy without derivatives, harmonic angles and the 12-6 vdW form.
      return getEnergy(false,false,false);
    }
    public double getEnergy(boolean deriv) {
      return getEnergy(deriv,false,false);
    }
    public double getEnergy(boolean wderiv,boolean useCos,boolean useExp) {
      // The three flags persist on the instance until the next getEnergy call sets them again.
      derivRequested=wderiv;
      cosForAngle=useCos;
      expForVdW=useExp;
      if (dodebug) {
        this.debug.printB("getEnergy()");
        this.debug.println("derivatesRequested: "+wderiv);
        this.debug.println("cosForAngle: "+useCos);
        this.debug.println("expForVdW: "+useExp);
      }
      double E=0.0;
      // Any exception in a term makes the energy positive infinity, so the caller sees a failed
      // evaluation rather than an exception.
      try {
        double[] Components=getEnergyComponents();
        for (int i=0;i<Components.length;i++) {
          E=E+Components[i];
        }
        if(dodebug)
          this.debug.println("Dreiding energy: "+E);
      } catch (Exception e) {
        if (CleanArgs.doVerbose()) {
          CleanArgs.verbose("Exception in Dreiding: "+e.getMessage());
          e.printStackTrace();
        }
        E=Double.POSITIVE_INFINITY;
      }
      return(E);
    }
    
    public void clearCorrupted() {
      corrupted = false;
    }
    public boolean getCorrupted() {
      return corrupted;
    }
    private void setCorrupted() {
      if (CleanArgs.doVerbose()) CleanArgs.verbose("Dreiding parameters corrupted");
      corrupted = true;
    }
    
    /**
     * Refreshes every bond vector, clears the derivative accumulators when needed, then computes
     * the six terms in the same order as the per-atom version.
     */
    public double[] getEnergyComponents() {
      if(dodebug) {
        this.debug.incLevel("Calculating bond vectors");
        this.debug.printB("Precalculated bondvector cooordinates and lengtg");
        this.debug.Tstart();
        this.debug.Trow();
        this.debug.TprintBC(2,"Atom 1,2");
        this.debug.TprintBC("AllBonds");
        this.debug.TprintBC("AllNormalizedBonds");
      }
      // Every term reads bondvectors and u_vectors, so this refresh must run before any of them.
      for (int j=0;j<bu.length;j++) {
        getBondLength(bu[j],bv[j],bondvectors[j]);
        for (int i=0;i<3;i++)
          u_vectors[j][i]=bondvectors[j][i]/bondvectors[j][3];
        if(dodebug) {
          this.debug.Trow();
          this.debug.Tprint(""+bu[j]);
          this.debug.Tprint(""+bv[j]);
          String s="";
          for (int k=0;k<bondvectors[j].length;k++) {
            s+=debugPrintout.formatNumber(bondvectors[j][k])+" ";
          }
          this.debug.Tprint(s);
          s="";
          for (int k=0;k<u_vectors[j].length;k++) {
            s+=debugPrintout.formatNumber(u_vectors[j][k])+" ";
          }
          this.debug.Tprint(s);
        }
      }
      if(dodebug) {
        this.debug.Tstop();
        this.debug.decLevel();
      }
      // Clearing is needed because every term adds into deriv with +=.
      if (derivRequested) {
        double[][] derivateslist=mol.getLocalDerivateScratch();
        for (int i=0;i<derivateslist.length;i++)
          for (int j=0;j<derivateslist[i].length;j++)
            derivateslist[i][j]=0.0;
        for (int i=0;i<deriv.length;i++)
          for (int j=0;j<deriv[i].length;j++)
            deriv[i][j]=0.0;
      }

      // Calculate Dreiding-energy
      if (dodebug) {
        this.debug.println(" Total molecular Energy calculation from:");
      }

      double[] R=new double[6];

      if (dodebug)
        this.debug.incLevel("Bond");
      R[0]=getBondEnergy();
      // A term failing the isDoubleOK check marks the instance corrupted; its value is still kept
      // in R.
      if (!U.isDoubleOK(R[0])) {
        if (CleanArgs.doVerbose()) CleanArgs.verbose("Bond energy failed;");
        setCorrupted();
      }
      if (dodebug) {this.debug.decLevel();this.debug.println("dE = "+R[0]);}

      if (dodebug) {this.debug.incLevel("Angle");}
      R[1]=getAngleEnergy();
      if (!U.isDoubleOK(R[1])) {
        if (CleanArgs.doVerbose()) CleanArgs.verbose("Angle energy failed;");
        setCorrupted();
      }
      if (dodebug) {this.debug.decLevel();this.debug.println("dE = "+R[1]);}

      if (dodebug) {this.debug.incLevel("Dihedral for all atoms");}
      R[2]=getDihedEnergy();
      if (!U.isDoubleOK(R[2])) {
        if (CleanArgs.doVerbose()) CleanArgs.verbose("Dihedral energy failed;");
        setCorrupted();
      }
      if (dodebug) {this.debug.decLevel();this.debug.println("dE = "+R[2]);}
      
      if (dodebug) {this.debug.incLevel("Inversion");}
      R[3]=getInversionEnergy();
      if (!U.isDoubleOK(R[3])) {
        if (CleanArgs.doVerbose()) CleanArgs.verbose("Inversion energy failed;");
        setCorrupted();
      }
      if (dodebug) {this.debug.decLevel();this.debug.println("dE = "+R[3]);}
      
      if (dodebug) {this.debug.incLevel("VdW");}
      R[4]=getVdWEnergy();
      if (!U.isDoubleOK(R[4])) {
        if (CleanArgs.doVerbose()) CleanArgs.verbose("VdW energy failed;");
        setCorrupted();
      }
      if (dodebug) {this.debug.decLevel();this.debug.println("dE = "+R[4]);}
      
      if (dodebug) {this.debug.incLevel("HBond");}
      R[5]=getHydBondEnergy();
      if (!U.isDoubleOK(R[5])) {
        if (CleanArgs.doVerbose()) CleanArgs.verbose("H-Bond energy failed;");
        setCorrupted();
      }
      if (dodebug) {this.debug.decLevel();this.debug.println("dE = "+R[5]);}

      if (dodebug) {
        this.debug.incLevel("Actual analitical derivatives");
        for (int i=0;i<deriv.length;i++)
          for (int j=0;j<deriv[i].length;j++)
            this.debug.println(""+deriv[i][j]);
        this.debug.decLevel();
        this.debug.incLevel("Allbonds");
        for (int j=0;j<bu.length;j++) {
          this.debug.printVector(bondvectors[j]);
          this.debug.printVector(u_vectors[j]);          
        }
        this.debug.decLevel();
      }
      return(R);
    }
    

  }//dreiding class


  // --------------------------------------------------------------------------------
  // MolCT: defines the interaction between the molecule (or the object containing
  //        the molecule coordinates and the topology) and the Dreiding mechanics engine.
  // --------------------------------------------------------------------------------
  public static interface MolCT {
    /**
     * Dreiding writes atom indices into the index scratch and then calls askLocalCoordinates(n) to
     * get their positions in rows 0 to n-1 of the local coordinate scratch.
     */
    int[] getAtomNumberScratch();
    double[][] getAtomLocalCoordinateScratch();
    double[] getAtomCoordinateScratch();
    double[][] getLocalDerivateScratch();
    void askLocalCoordinates(int numberofatoms);
    /**
     * askCoordinates loads one atom into the coordinate scratch and setCoordinates writes that
     * scratch back for the atom; MMOptimization pairs them this way.
     */
    void askCoordinates(int atom);
    void setCoordinates(int atom);
    void derivateUpdatedNotification();
    int[] getAtomNumbers();
    int[] getBondOrders();
    int[] getBAtom1();
    int[] getBAtom2();
    int[][] getCtab();
    int[][] getBOlist();
    int[][] getBList();
    int getBond(int bondbegin,int bondend);
  }
  
  // ----------------------------------------------------------------
  // OBJECT MMOptimization: MM molecular mechnical calculations
  // implements an VN->R interface to be derived to a function
  // ----------------------------------------------------------------
  public static class MMOptimization 
  implements Optimization.FunctionOptimization {
    /**
     * MM is the force field being evaluated; mol is the same MolCT it reads positions from.
     */
    public debugPrintout debug=null;
    MolCT mol=null;
    /**
     * Shared scratch of one atom's coordinates; its length coordDim is the stride of r and of
     * gradients.
     */
    double[] coords=null;
    public Dreiding MM=null;
    int atNum=0;
    int coordDim=0;
    /**
     * Flat variable vector of atNum*coordDim values; atom a occupies r[a*coordDim] to
     * r[a*coordDim+coordDim-1].
     */
    double[] r;
    double[] gradients;
    /**
     * Step for the central differences in NumericGradients and GetDFunction.
     */
    public double dX=1e-6;
    /**
     * Every energy and gradient handed to the optimizer is multiplied by conv, so values and
     * slopes stay consistent.
     */
    double conv=0.0015936001019904065;
    /**
     * Optional callbacks, pinged around coordinate updates and at each function evaluation; either
     * may be null.
     */
    Pinger molUpdatePing=null;
    Pinger functEvalPing=null;
    
    /**
     * Reuses an existing force field and takes its MolCT, so both objects share the same
     * coordinates and scratch.
     */
    public MMOptimization(Dreiding inMM,debugPrintout DEBUG) {
      this.debug=DEBUG;
      boolean dodebug=Opt3D.dodebug;
      if (dodebug) {debug.println("MMOptimization constructor invoked.");}
      mol=inMM.getMol();
      coords=mol.getAtomCoordinateScratch();
      if (dodebug) {debug.println("Atomic numbers:"); debug.printVector(mol.getAtomNumbers());}
      MM=inMM;
      atNum=mol.getAtomNumbers().length;
      coordDim=coords.length;
    }
    /**
     * Builds a new Dreiding on the given MolCT; the atom count and stride come from that MolCT.
     */
    public MMOptimization(MolCT inMol,debugPrintout DEBUG) {
      this.debug=DEBUG;
      boolean dodebug=Opt3D.dodebug;
      if (dodebug) {this.debug.println("MMOptimization constructor invoked.");}
      this.mol=inMol;
      this.coords=mol.getAtomCoordinateScratch();
      if (dodebug) {this.debug.println("Atomic numbers:"); this.debug.printVector(mol.getAtomNumbers());}
      if (dodebug) {this.debug.incLevel("Invoke Dreiding constructor.");}
      this.MM=new Dreiding(this.mol,this.debug); //FF construction
      if (dodebug){this.debug.decLevel();}
      this.atNum=mol.getAtomNumbers().length;
      this.coordDim=this.coords.length;
    }

    /**
     * Copies r into the molecule atom by atom through the scratch; the last setCoordinates for
     * each atom carries all of its components.
     */
    public void UpdateCoords() {
      if(dodebug&&debug!=null) { debug.println("Before update"); }
      if(molUpdatePing!=null) molUpdatePing.ping();
      if(dodebug&&debug!=null) { debug.incLevel("New coordinates:");
        debug.Tstart(); debug.Trow(); debug.TprintBC("Atom"); debug.TprintBC("Old"); debug.TprintBC("New");
      }
      for(int a=0;a<this.atNum;a++) {
        String stmp="";
        String nct="";
        if(dodebug&&debug!=null) { mol.askCoordinates(a);
          for(int i=0;i<coordDim;i++) stmp=stmp+TextUtils.formatNumber((coords[i]))+" ";
        }
        for(int ct2=0;ct2<coordDim;ct2++) {
          coords[ct2]=this.r[a*coordDim+ct2];
          mol.setCoordinates(a);
          if(dodebug&&debug!=null) nct=nct+TextUtils.formatNumber(coords[ct2])+" ";
        }
        if(dodebug&&debug!=null) { debug.Trow(); debug.TprintBC(a); debug.Tprint(stmp); debug.Tprint(nct); }
      }
      if(dodebug&&debug!=null) { debug.Tstop(); debug.decLevel(); }
      if(dodebug&&debug!=null) { debug.println("After update"); }
      if(molUpdatePing!=null) molUpdatePing.ping();
    }
    
    /**
     * The pinger is called before and after each UpdateCoords.
     */
    public void setMolUpdatePing(Pinger aMolUpdatePing) {
      molUpdatePing= aMolUpdatePing;
    }
    /**
     * The pinger is called at the start of each GetFunction.
     */
    public void setFunctEvalPing(Pinger aFunctEvalPing) {
      functEvalPing= aFunctEvalPing;
    }
    
    // Bits: 0 energy, 1 gradients, 2 numeric gradients, 3 update coordinates
    @Override
    public double GetFunction(BitSet bs) {
      // Bit 3 pushes r into the molecule before anything is evaluated, so the result reflects the
      // current variables.
      if(functEvalPing!=null) functEvalPing.ping();
      if(dodebug&&debug!=null) { debug.incLevel("Function evaluation:"); }
      BitSet LocalE=bs;
      double Energy=0;

      if(LocalE.get(3)) { UpdateCoords(); }
      // Bits 0 and 1 without 2 give energy with analytic gradients; bit 0 alone or with 2 gives
      // energy only; bit 1 alone still evaluates with derivatives.
      if(LocalE.get(0)&&LocalE.get(1)&&(!LocalE.get(2))) {
        if(dodebug&&debug!=null) { debug.println("Get the energy and the analytic gradients"); }
        Energy=MM.getEnergy(LocalE.get(1));
        setAnaliticGradients();
      }else if(LocalE.get(0)) {
        if(dodebug&&debug!=null) { debug.println("Get the energy no gradient"); }
        Energy=MM.getEnergy();
      } else if(LocalE.get(1)&&!LocalE.get(2)) {
        Energy=MM.getEnergy(LocalE.get(1));
        setAnaliticGradients();
        if(dodebug&&debug!=null) { debug.println("Get the analytic gradient, no energy"); }
      }
      
      // Bits 1 and 2 together add numeric gradients, so bits {0, 1, 2} give the plain energy plus
      // finite-difference gradients.
      if(LocalE.get(1)&&LocalE.get(2)) {
        if(dodebug&&debug!=null) { debug.println("Numeric gradient started"); }
        NumericGradients();
      }
      if(dodebug&&debug!=null) { debug.decLevel(); }
      
      // Returns 0 when no energy branch ran; otherwise the energy times conv.
      return(Energy*conv);
    }

    /**
     * AnaliticGradients:
     *        Copies the scaled analytic gradients into the given array.
     * @param grad        new gradients.
     */
    public void AnaliticGradients(double[][] grad) {
      // Fills the caller's atoms-by-3 array with the force field derivatives scaled by conv.
      for(int a1=0;a1<mol.getAtomNumbers().length;a1++){
        for(int b=0;b<3;b++) {
          grad[a1][b]=MM.getDeriv()[a1][b]*conv;
        }
      }
    }

    /**
     * Writes into gradients, which must already exist through getGradientsScratch; it assumes
     * three components per atom.
     */
    public void setAnaliticGradients() {
      for(int i=0;i<mol.getAtomNumbers().length;i++) {
        for(int j=0;j<3;j++) {
            gradients[i*3+j]=MM.getDeriv()[i][j]*conv;
        }
      }
    }

    /**
     * Prints analytic and numeric gradients side by side and then ends the process with
     * System.exit(0).
     */
    public void CompareGradients(double[][] NumGrad){
      if(dodebug&&debug!=null) {
        double[][] rows=new double[3][3];
        debug.incLevel("Gradients");
        debug.println("Numeric / Analitic / Diff ");
        double[] summt=new double[3];
        double[] aana=new double[3];
        for(int n_i=0;n_i<mol.getAtomNumbers().length;n_i++) {
            for(int dim=0;dim<3;dim++) {
                int index=n_i*3+dim;
                summt[dim]+=NumGrad[n_i][dim];
                aana[dim]+=gradients[index];
                double diff=(gradients[index]-NumGrad[n_i][dim]);
                rows[dim][0]=gradients[index];
                rows[dim][1]=NumGrad[n_i][dim];
                rows[dim][2]=diff;
            }
            debug.printMatrix(rows);
        }
        debug.printHR();
        debug.println("summs (anal):"+summt[0]+" "+summt[1]+" "+summt[2]);
        debug.println("summs (numer):"+aana[0]+" "+aana[1]+" "+aana[2]);
        debug.decLevel();
      }
      double summ=0.;
      System.err.println("Anal / Num / Diff ");
      for(int n_i=0;n_i<mol.getAtomNumbers().length;n_i++) {
          for(int dim=0;dim<3;dim++) {
              int index=n_i*3+dim;
              double diff=NumGrad[n_i][dim]-(gradients[index]);
              summ += diff;
              System.err.println(" "+NumGrad[n_i][dim]+" "+gradients[index]+" "+diff);
          }
      }
      System.err.println("summ: "+summ);
      System.exit(0);
    }

    /**
     * Copies an atoms-by-3 array into gradients and prints every entry to standard error.
     */
    public void MvGrad(double[][] grad){
      for(int a=0;a<mol.getAtomNumbers().length;a++) {
          for(int i=0;i<3;i++) {
              int cc=a*3+i;
              gradients[cc]=grad[a][i];
              System.err.println(""+cc+". "+gradients[cc]);
          }
      }
    }
    /**
     * For each atom and component, evaluates the per-atom energy at +dX and -dX, restores the
     * coordinate, and stores the scaled central difference.
     */
    public void NumericGradients() {
      if(dodebug) { debug.incLevel("Numeric gradient evaluation:"); }
      for(int a=0;a<atNum;a++) {
        mol.askCoordinates(a);
        for(int i=0;i<this.coordDim;i++) {
          coords[i]+=dX;
          mol.setCoordinates(a);
          if(dodebug) { debug.incLevel("getEnergy, E1"); }
          double E=MM.getEnergy(a);
          if(dodebug) { debug.decLevel(); }
          
          coords[i]-=2.0*dX;
          mol.setCoordinates(a);
          if(dodebug) { debug.incLevel("getEnergy, E2");}
          double E2=MM.getEnergy(a);
          if(dodebug) { debug.decLevel(); }
          
          coords[i]+=dX;
          mol.setCoordinates(a);
          // The coordinate is back at its start before this store, so later atoms see unchanged
          // positions.
          gradients[a*coordDim+i]=(E-E2)/(2.0*dX)*conv;
        }
      }
      if(dodebug) { debug.decLevel(); }
    }

    /**
     * Allocates gradients on first use with atNum*coordDim entries and returns the same array
     * afterwards.
     */
    @Override
    public double[] getGradientsScratch() {
      if(gradients==null) {
        gradients=new double[atNum*coordDim];
      }
      if(dodebug) {
        debug.printVector(this.gradients);
      }
      return(gradients);
    }

    /**
     * initVar : reloads the variable set from the molecule coordinates.
     */
    public void initVar() {
      // Requires r to exist through getVariablesScratch; then refreshes it from the molecule.
      if(r==null) {
        System.err.println("Invalid var init request");
        throw new UnsupportedOperationException();
      }
      for(int a=0;a<atNum;a++) {
        for(int i=0;i<coordDim;i++) {
          mol.askCoordinates(a);
          r[a*coordDim+i]=coords[i];
        }
      }
    }
    /**
     * Allocates r on first use and reloads it from the molecule on every call, so callers get the
     * current coordinates.
     */
    @Override
    public double[] getVariablesScratch() {
      if(r==null) {
        r=new double[atNum*coordDim];
      }
      if(dodebug) { this.debug.incLevel("Starting coordinates:"); }
      for(int a=0;a<atNum;a++) {
        for(int i=0;i<coordDim;i++) {
          mol.askCoordinates(a);
          r[a*coordDim+i]=coords[i];
        }
        if(dodebug) { this.debug.printVector(coords); }
      }
      if(dodebug) { this.debug.decLevel(); }
      return(r);
    }

    @Override
    public debugPrintout getDebug() { return this.debug; }
    /**
     * The block size is the number of coordinates per atom.
     */
    @Override
    public int GetBlockSize() { return this.coordDim; }
    /**
     * Evaluates the energy at r + X*U, then subtracts the step again and updates the molecule,
     * leaving r and the molecule as they were.
     */
    @Override
    public double GetXFunction(double X,double[] U) {
      BitSet bs=new BitSet(4); bs.set(0); // get Energy only
      for(int i=0;i<r.length;i++) this.r[i]+=X*U[i];
      UpdateCoords();
      double E=GetFunction(bs);
      for(int i=0;i<r.length;i++) this.r[i]-=X*U[i];
      UpdateCoords();
      return(E);
    }
    
    /**
     * Central difference of GetXFunction along U with half-width dX: (E(X+dX) - E(X-dX))/(2*dX).
     */
    @Override
    public double GetDFunction(double X,double U[]) {
      double dE=0.0;
      dE=(GetXFunction(X+dX,U)-GetXFunction(X-dX,U))/(2*dX);
      return(dE);
    }

  }//MMOptimization

  /**
   * Static formulas for the Dreiding terms; each fills a caller-supplied array with energy and
   * derivatives, reading parameters from DreidingParms.
   */
  public static class DreidingEqn {

    /** returns the equilibrium 1,2 bond distance from the two bond radii */
    public static double Bond(int a, int b) {
      // Two C_3 atoms give 0.77 + 0.77 - 0.01 = 1.53.
      return DreidingParms.BondRadius[a]+DreidingParms.BondRadius[b]-DreidingParms.bond_delta;
    }
    
    /** Returns the energy of the bond in R[0] and its derivative in R[1]. */
    public static void Bond(int a, int b, int order,double dist, double[] R) {
      // Harmonic stretch with K = bond_K*order/2, scaled by 0.3 when either type is a_default.
      R[0]=0.0;
      R[1]=0.0;
      double xo=0.0,K=0.0,scale=1.0;
      int deftyp=DreidingParms.a_default;
      if(a==deftyp||b==deftyp) scale=DreidingParms.defaultscale; // DEFAULT case
      xo=DreidingParms.BondRadius[a]+DreidingParms.BondRadius[b]-DreidingParms.bond_delta;
      // Bond order 2 gives K = 700; a C_3-C_3 order-2 bond at 1.63 gives E = 0.5*700*0.01 = 3.5
      // and dE/dr = 70.
      K=DreidingParms.bond_K*(order/2.0)*scale;
      R[0]=0.5*K*(dist-xo)*(dist-xo);
      R[1]=K*(dist-xo);
    }
  
    /**
     * Angle energy in terms of the cosine; R[1] is returned as the derivative with respect to the
     * angle.
     */
    public static void AngleCosE(int angletype,double cosine, double[] R){
      R[0]=0.0;
      R[1]=0.0;
      double cosT_0=DreidingParms.CosAngle[angletype];
      double sine=java.lang.Math.sqrt(1.0-cosine*cosine);
      double scale=1.0;
      if(angletype==DreidingParms.a_default) scale=DreidingParms.defaultAngleScale;
      double K=DreidingParms.angle_K*scale;
      double d=0.0;
      // For linear types, E = K*(1 + cos), which is zero at 180 degrees.
      if(cosT_0==(-1.0)) {
        R[0]=K*(1.0+cosine);
        R[1]=(-1.0)*K*sine;
      } else {
        // Dividing by sin^2 of the equilibrium angle matches curvature to the angle-harmonic form;
        // cos0 = -0.5 gives Kmod = 100/0.75, about 133.3.
        double Kmod=K/(1-cosT_0*cosT_0); //Modified k force constant calculation.
        double dc=cosine-cosT_0;
        R[0]=0.5*Kmod*dc*dc;
        R[1]=(-1.0)*Kmod*dc*sine;
      }
    }

    /**
     * Harmonic in the angle: C_3 at 2.0 rad deviates by about 0.0894, giving E of about 0.40 and
     * dE/dangle of about 8.94.
     */
    public static void AngleE(int angletype,double angle,int am,int ao,int an,double[] R){
      R[0]=0.0;
      R[1]=0.0;
      double xo;
      double d=0.0,K=0.0,scale=1.0;
      xo=DreidingParms.AngleInRadian[angletype];
      if(angletype>=DreidingParms.a_default) scale=DreidingParms.defaultAngleScale;
      K=DreidingParms.angle_K*scale;
      d=angle-xo;
      
      // Prints K and the deviation when CleanArgs supplies a debug printer.
      debugPrintout de=CleanArgs.getDebug(); if (de!=null) de.println("K="+K+" x="+d);
      R[0]=0.5*K*d*d;
      R[1]=(K*d);
    }

    /**
     * True when both types are C_R or N_R in any combination.
     */
    public static boolean GetArom(int BT,int BTMA1){
      if(BT==DreidingParms.a_C_R&&BTMA1==DreidingParms.a_C_R) return(true);
      if(BT==DreidingParms.a_C_R&&BTMA1==DreidingParms.a_N_R) return(true);
      if(BT==DreidingParms.a_N_R&&BTMA1==DreidingParms.a_C_R) return(true);
      if(BT==DreidingParms.a_N_R&&BTMA1==DreidingParms.a_N_R) return(true);
      return(false);
    }

    /**
     * Chooses barrier, periodicity and phase from the hybridization codes of the middle types j
     * and m; later blocks override earlier ones, and unmatched cases keep K = 0.
     */
    public static void Torsion(int i,int j,int m,int n,int bi,double angle,int nijkl,double[] ret){
      double xo=0.0,K=0.0;
      int in=0;
      ret[0]=0.0;
      ret[1]=0.0;
      double Hi=DreidingParms.Hybr[i];
      double Hj=DreidingParms.Hybr[j];
      double Hm=DreidingParms.Hybr[m];
      double Hn=DreidingParms.Hybr[n];
      boolean colj=DreidingParms.Ocol[j];
      boolean colm=DreidingParms.Ocol[m];
      // Hybridization sum 6 selects sp3-sp3 parameters, unless both middle types are in the Ocol
      // group.
      if(Hj+Hm==6.0) { //sp3-sp3
        if(colj&&colm) {
          K=DreidingParms.Tors3O3OV;
          in=DreidingParms.Tors3O3ON;
          xo=DreidingParms.Tors3O3OPsi_rad;
        }else{
          K=DreidingParms.Tors33V;
          in=DreidingParms.Tors33N;
          xo=DreidingParms.Tors33Psi_rad;
        }
      }
      
      // Sum 5 uses the Tors23 set when an outer atom and its middle neighbour both have code 2,
      // otherwise Tors332.
      if(Hj+Hm==5.0){
        if(Hi==2.0&&Hj==2.0||Hn==2.0&&Hm==2.0){
          K=DreidingParms.Tors23V;
          in=DreidingParms.Tors23N;
          xo=DreidingParms.Tors23Psi_rad;
          if(colj&&Hj==3.0&&!colm||colm&&Hm==3.0&&!colj){
            K=DreidingParms.Tors3O2V;
            in=DreidingParms.Tors3O2N;
            xo=DreidingParms.Tors3O2Psi_rad;
          }
        }else{
          K=DreidingParms.Tors332V;
          in=DreidingParms.Tors332N;
          xo=DreidingParms.Tors332Psi_rad;
        }
      }

      // Two code-2 middle atoms choose by bond order: 2 gives Tors22sin (Tors22sinAr when both are
      // C_R or N_R), 3 gives Tors22res, 4 gives Tors22; other orders keep the previous settings.
      if(Hj==2.0&&Hm==2.0) {
        switch(bi){ 
        case 2:
          if(GetArom(j,m)){
            K=DreidingParms.Tors22sinArV;
            in=DreidingParms.Tors22sinArN;
            xo=DreidingParms.Tors22sinArPsi_rad;
            break;
          }
          K=DreidingParms.Tors22sinV;
          in=DreidingParms.Tors22sinN;
          xo=DreidingParms.Tors22sinPsi_rad;
          break;
        case 3:
          K=DreidingParms.Tors22resV;
          in=DreidingParms.Tors22resN;
          xo=DreidingParms.Tors22resPsi_rad;
          break;
        case 4:
          K=DreidingParms.Tors22V;
          in=DreidingParms.Tors22N;
          xo=DreidingParms.Tors22Psi_rad;
          break;
        default:
          break;
        }
      }
      
      double scale=1.0;
      // A default type on either middle atom overrides everything with the Tors3O3O set at 0.3
      // scale.
      if(j==DreidingParms.a_default||m==DreidingParms.a_default) { // DEFAULT case
        scale=DreidingParms.defaultscale;
        K=DreidingParms.Tors3O3OV;
        in=DreidingParms.Tors3O3ON;
        xo=DreidingParms.Tors3O3OPsi_rad;
      }
      double V=K*scale;
      // energy is split among the nijkl torsions around the bond
      ret[0]=0.5*V/nijkl*(1.0-java.lang.Math.cos(in*(angle-xo))); // E
      // For C_3-C_3 with 9 torsions, an angle of 0 gives E = 0.5*2/9*2, about 0.222, and an angle
      // of pi gives 0.
      ret[1]=0.5*V/nijkl*in*java.lang.Math.sin(in*(angle-xo)); // Q
    }

    /**
     * Inversion energy.
     * @param anum atom type of the center
     * @param A    cosine of the inversion angle
     * @param B    sine of the inversion angle
     * @param k    receives the energy in k[0] and the derivative in k[1]
     */
    public static void Inversion(int anum,double A,double B,double[] k){
      // A and B are the cosine and sine of the inversion angle; a planar center (A = 1) costs
      // nothing outside C_31.
      k[0]=0.;
      k[1]=0.;

      if(anum==DreidingParms.a_C_31) {
        double C=DreidingParms.invC;
        double d=A-DreidingParms.invCcosPsi0;
        k[0]=0.5*C*d*d; // E
        k[1]=(-1.0)*C*d*B; // Q
      } else {
        double W=DreidingParms.invK;
        k[0]=W*(1.0-A); // E
        k[1]=W*B; // Q
      }
    }

    /**
     * Repeated multiplication by |pow|, inverted for negative powers; intPow(2, -3) = 0.125, and
     * pow = 0 returns 1.
     */
    public static double intPow(double base,int pow) {
      double v=1.0;
      int n=Math.abs(pow);
      for(int i=0;i<n;i++) v=v*base;
      return (pow>0)?v:1/v;
    }

    /* Lennard-Jones 12-6 Van der Waals potential */
    public static void vDW(int i,int j,double current_d,double[] R) {
      // Increments the static counter named on Clean3D on every call; at d = R0 the energy is -Dij
      // and the derivative is 0.
      Clean3D.OPT_counter_dreidingvdwcount++;
      R[0]=0.0;
      R[1]=0.0;
      double Dij=0.0,R0ij=0.0;
      if(i==j) {
          Dij=DreidingParms.vdWD0[i];
          R0ij=DreidingParms.vdWR0[i];
      }else{
          Dij=java.lang.Math.sqrt(DreidingParms.vdWD0[i]*DreidingParms.vdWD0[j]);
          R0ij=(DreidingParms.vdWR0[i]+DreidingParms.vdWR0[j])/2.;
      }
      // Unlike atom types combine by geometric mean depth and arithmetic mean radius.
      double rset=current_d/R0ij;
      R[0]=Dij*(intPow(rset,-12)-2.0*intPow(rset,-6));
      R[1]=(Dij*

              (2.0*(6.0*intPow(R0ij,6)/ (intPow(current_d,7)))-
          ((12.0*intPow(R0ij,12)/(intPow(current_d,13))))));
      if (CleanArgs.doVerbose()&&(!U.isDoubleOK(R[0])||!U.isDoubleOK(R[1]))) {
        CleanArgs.verbose("VDW r="+current_d+" ro="+rset+" r0="+R0ij+" E[0]="+R[0]+" E[1]="+R[1]);
      }
    }

    /* Exponential-6 Van der Waals potential */
    public static void vDWexp(int i,int j,double current_d,double[] R){
      // Radii combine by geometric mean here and khi by arithmetic mean, unlike vDW.
      R[0]=0.0;
      R[1]=0.0;
      Clean3D.OPT_counter_dreidingvdwcount++;
      double Dij=0.0,R0ij=0.0,khi=0.0;
      if(i==j) {
        Dij=DreidingParms.vdWD0[i];
        R0ij=DreidingParms.vdWR0[i];
        khi=DreidingParms.vdWKhi0[i];
      }else{
        Dij=java.lang.Math.sqrt(DreidingParms.vdWD0[i]*DreidingParms.vdWD0[j]);
        R0ij=java.lang.Math.sqrt(DreidingParms.vdWR0[i]*DreidingParms.vdWR0[j]);
        khi=(DreidingParms.vdWKhi0[i]+DreidingParms.vdWKhi0[j])/2.;
      }
      double rset=current_d/R0ij;
      // With khi = 12, frk = 1 and rrpk = 2, so at rset = 1 the energy is Dij*(1 - 2) = -Dij.
      double frk=6.0/(khi-6.0);
      double rrpk=khi/(khi-6.0);
      double expkhi=java.lang.Math.exp(khi*(1-rset));
      /* Potential energy */
      R[0]=Dij*(frk*expkhi-rrpk*intPow(rset,-6));
      R[1]=Dij*(6.0*rrpk*intPow(rset,-7)/R0ij-expkhi*khi*frk/R0ij);
    }

    public static void Hbond(double len,double cos_Donor_Acceptor,double[] k) {
      // Fills energy, dE/d(len) and the angular derivative; len = Rh with cos = -1 gives E =
      // 9.5*(5 - 6) = -9.5.
      k[0]=0.0; k[1]=0.0; k[2]=0.0;
      double Dh=DreidingParms.HydDhb;
      double Rh=DreidingParms.HydRhb;

      double x=Rh/len;
      
      double sin_Donor_Acceptor=java.lang.Math.sqrt(1.0-cos_Donor_Acceptor*cos_Donor_Acceptor);
      // The cos^4 factor removes the attraction as the donor-H-acceptor angle approaches 90
      // degrees.
      k[0]=Dh*(5.*intPow(x,12)-6.*intPow(x,10))*intPow(cos_Donor_Acceptor,4); //energy
      k[1]=Dh*60.*(intPow(Rh,10)/intPow(len,11)-intPow(Rh,12)/intPow(len,13))*intPow(cos_Donor_Acceptor,4);
      k[2]=(-4.0)*Dh*((-6.0)*intPow(x,10)+5.0*intPow(x,12))*intPow(cos_Donor_Acceptor,3)*sin_Donor_Acceptor;
    }
  }

}
