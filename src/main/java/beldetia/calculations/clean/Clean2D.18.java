package beldetia.calculations.clean;
import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.formats.MolExporter;
import beldetia.marvin.io.MPropHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.BitSet;
import java.util.Vector;

public class Clean2D implements StereoConstants {

	  FileOutputStream outputStream = null;
  
  static final double FIXED_Z = 2.0;
  static final double SCALE_THREE = 3.0;
  static final double FIVE = 5.0;
  static final double SCALE_TEN = 10.0;

  /**
   *  Sets the dimension bits of the molecule flags through reflection.
   */
private static void applyDimMask(int clean_dim, Molecule tmp) {
		try{
			// The fields are looked up only on the direct superclass of the runtime class. If they
			// are not declared there, the exception is printed and the flags stay unchanged.
			Field DIM_MASK_FIELD = tmp.getClass().getSuperclass().getDeclaredField("DIM_MASK");
			DIM_MASK_FIELD.setAccessible(true);
			int mdim = DIM_MASK_FIELD.getInt(tmp);

			Field FlagsField = tmp.getClass().getSuperclass().getDeclaredField("flags");
			FlagsField.setAccessible(true);
			int tmpflags = FlagsField.getInt(tmp);
			FlagsField.setInt(tmp, (tmpflags & mdim) | (clean_dim  & mdim));
		}catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

  static final int ATOM_RING_FLAG = 0x1;
  static final int MAX_RING_SIZE = 8;

  static final int ATOM_PRIORITY_FLAG = 0x8;
  /** mask used to distinguish lone atoms */
  static final int ATOM_LONE_FLAG = 0x10;
  /** mask used to distinguish small fragmented atoms */
  static final int ATOM_SMALL_FRAG_FLAG = 0x20;
  /** all atom flags like above */
  static final int ALL_ATOM_FLAGS_MASK = 0x3F;

  /** mask used to distinguish degenerate atoms     */
  static final int ATOM_DEGENERATE_FLAG = 0x40;
  /** mask used to distinguish topological branch start flags */
  static final int ATOM_BRANCH_START_FLAG = 0x80;
  static final int ATOM_CHAIN_FLAG = 0x100;

  /** mask used to distinguish fixed atoms */
  static final int ATOM_STEREO_FIXED_FLAG = 0x400;


  static final int NONE = 0;


  int bestScore = Integer.MAX_VALUE;

  
  static final int ATOM_LIMIT = 4999;

  /**
   *  This class optimizes the 2D coordinates of a partly fixed molecule by
   *  an FRPR minimization.
   */
  private class PartialOptimization extends FRPRMinimalization {
    private final static int MAX_ANGLE_ATOMS = 20;
    private final static int MAX_RING_SIZE = 5;
    private final static int MAX_PAIR_SEARCH = 20;
    private final static int MAX_ITERATIONS = 1000;
    private final static double BOND_LENGTH = 1.54;

    private final static double ANGLE_TARGET_WEIGHT = 3.0;

    /**
     * 21.3444 is the square of 4.62, three times BOND_LENGTH (3 × 1.54), so only non-bonded pairs
     * closer than three bond lengths repel.
     */
    private double squaredCutoff = 21.3444;

    private int[] bondAtoms1;
    private int[] bondAtoms2;
    private BondTable bondTable;
    private boolean[] fixedAtoms;

    private int[][] groups;
    private double[] groupRadii;
    private double[] groupCenterX;
    private double[] groupCenterY;
    
    private int[] extraAtoms1;
    private int[] extraAtoms2;
    private double[] extraDistances;
    
    @Override
    double energy(double[] point) throws Exception {
    	double bondOpt = 0.0;
    	double nonBondMinimalization = 0.0;
    	double angleOpt = 0.0;
    	double extraOpt = 0.0;
      /*
       *  Bond length term.
       */
      int i;
      int bondCount = bondAtoms1.length;
      for (i = 0; i < bondCount; i ++) {
        int i1 = bondAtoms1[i];
        int i2 = bondAtoms2[i];
        double dx = point[i1 * 2] - point[i2 * 2];
        double dy = point[i1 * 2 + 1] - point[i2 * 2 + 1];
        double dist = Math.sqrt(dx * dx + dy * dy);
        double dp = dist - BOND_LENGTH;
        bondOpt += dp * dp;
      }
      bondOpt *= 20.0;

      int pointCount = point.length / 2;
      /*
       *  Penalises too near not bonded atoms.
       */
      for (i = 0; i < pointCount; i++) {
        for (int j = i + 1; j < pointCount; j++) {
          if (bondTable.getBondIndex(i, j) < 0) {
            double dx = point[i * 2] - point[j * 2];
            double dy = point[i * 2 + 1] - point[j * 2 + 1];
            double distSq = dx * dx + dy * dy;
            // Coincident non-bonded atoms would make 1 / distSq infinite, so the energy evaluation
            // is aborted with an exception instead.
            if (distSq == 0) {
            	 throw new Exception("division by zero: In optimization f function elements " + i + " " + j );
            }
            // Beyond the cutoff a pair adds nothing, so the repulsion has a finite range.
            if (distSq < squaredCutoff) {
               nonBondMinimalization += 1.0 / distSq;   
            }      
          }
            
        }
      }

      
      nonBondMinimalization *= 5;

      // keeps the atoms of each group on a circle around the group's center
      if ( groups != null ) {
    	  // First pass: each group center is the plain mean of its atom positions. It is stored so
    	  // the gradient can reuse it, so energy must run before gradient for the centers to be
    	  // current.
    	  int groupCount = groups.length;
    	  for (i = 0; i < groupCount; i++) {
    		  int[] group = groups[i];
    		  int groupSize = group.length;
    		  double cx = 0.0;
    		  double cy = 0.0;
    		  for (int j = 0; j < groupSize; j++) {
    			  int atom = group[j];
    			  cx += point[atom * 2];
    			  cy += point[atom * 2 + 1];
    		  }  		  
    		  cx /= groupSize;
    		  cy /= groupSize;
    		  groupCenterX[i] = cx;
    		  groupCenterY[i] = cy;
    	  }
    	  
    	  // Second pass: each atom is penalised by the squared difference between its distance
    	  // from the center and the group's radius, weighted by 20.
    	  for (i = 0; i < groupCount; i++) {
    		  int groupSize = groups[i].length;
    		  int[] group = groups[i];
    		  double sumDiffSq = 0.0;
    		  for (int j = 0; j < groupSize; j++) {
    			  int atom = group[j];
                  double dx = point[atom * 2] - groupCenterX[i];
                  double dy = point[atom * 2 + 1] - groupCenterY[i];
                  double dr = Math.sqrt(dx * dx + dy * dy) - groupRadii[i];
          		  sumDiffSq += dr * dr;  
    		  }
    		  
    		  angleOpt += 20.0 * sumDiffSq;
    	  }
      }

      if (extraAtoms1 != null) {
          int num_1 = extraAtoms1.length;
          for (i = 0; i < num_1; i ++) {
              int i1 = extraAtoms1[i];
              int i2 = extraAtoms2[i];
              double dx = point[i1 * 2] - point[i2 * 2];
              double dy = point[i1 * 2 + 1] - point[i2 * 2 + 1];
              double dpd = Math.sqrt(dx * dx + dy * dy) - extraDistances[i];
              extraOpt += dpd * dpd;
            }
          }
        extraOpt *= 1000.0;

      double result =  bondOpt + nonBondMinimalization + angleOpt;
      return result;
    }

    @Override
    double[] gradient(double[] point, double[] gradient) {

      /*
       *  get the force effecting to each atoms
       */
      double BOND_WEIGHT = 40.0;
      int bondCount = bondAtoms1.length;
      int i, i1, i2;
      for (i = 0; i < bondCount; i++) {
        i1 = bondAtoms1[i];
        i2 = bondAtoms2[i];
        double dx = point[i1 * 2] - point[i2 * 2];
        double dx_do = dx * dx;
        double dy = point[i1 * 2 + 1] - point[i2 * 2 + 1];
        double dist = Math.sqrt(dx_do + dy * dy);
        // 40 is the derivative factor of the 20·(d - L)² bond term in energy: 40·(d - L)·dx / d.
        // Keep the two weights in step.
        double dp = BOND_WEIGHT * (dist - BOND_LENGTH) * (1 / dist);
        dx = dp * dx;
        dy = dp * dy;

        /*
         *  only the ending atoms that are not fixed get the gradient value
         */
        if (!fixedAtoms[i1]) {
          gradient[i1 * 2] += dx;
          gradient[i1 * 2 + 1] += dy;
        }
        if (!fixedAtoms[i2]) {
          gradient[i2 * 2] -= dx;
          gradient[i2 * 2 + 1] -= dy;
        }
      }

      int pointCount = point.length / 2;
      double NONBOND_M = -10.0;

      for (i = 0; i < pointCount; i++) {
        for (int j = i + 1; j < pointCount; j++) {

          /*
           *  performs this check only if the given atom pair is not bonded
           */
          if (bondTable.getBondIndex(i, j) < 0 && !(fixedAtoms[i] && fixedAtoms[j])) {
            double dx = point[i * 2] - point[j * 2];
            double dy = point[i * 2 + 1] - point[j * 2 + 1];
            double distSq = dx * dx + dy * dy;

            if (distSq < squaredCutoff) {
              distSq = distSq * distSq;
              // This is the derivative of 5 / d² per coordinate, -10·dx / d⁴, so NONBOND_M must
              // stay at -2 times the factor 5 used in energy. distSq has just been squared to give
              // d⁴.
              double dp = NONBOND_M / distSq;
              dx = dp * dx;
              dy = dp * dy;
              if (!fixedAtoms[i]) {
                gradient[i * 2] += dx;
                gradient[i * 2 + 1] += dy;
              }
              if (!fixedAtoms[j]) {
                gradient[j * 2] -= dx;
                gradient[j * 2 + 1] -= dy;
              }
            }
          }
        }
      }
      
      /*
       * Pulls the not fixed atoms of each group towards the group's radius.
       */
      double ANGLE_TARGET_WEIGHT = 40.0;
      if ( groups != null ) {
    	  int groupCount = groups.length;
        for (i = 0; i < groupCount; i++) {
          int[] group = groups[i];
          int groupSize = group.length;
          // The factor (n - 1) / n comes from the center being the mean of the group, so it moves
          // by 1/n of each atom's step; for a group of 4 the weight is 40 × 3 / 4 = 30. The 40 is
          // twice the 20 used in energy.
          double dp = ANGLE_TARGET_WEIGHT *  (groupSize - 1) /(double) groupSize;
          for (int j = 0; j < groupSize; j++) {
            i1 = group[j];
            if (!fixedAtoms[i1]) {
                double dx = point[i1 * 2] - groupCenterX[i];
                double dy = point[i1 * 2 + 1] - groupCenterY[i];
                double dist = Math.sqrt(dx * dx + dy * dy);
                // An atom sitting exactly on the center would divide by zero below, so the
                // distance is replaced by EPSILON.
                dist = (dist == 0.0) ? FRPRMinimalization.EPSILON : dist;
                // the error is the length difference to the required radius
                double error = dp * (dist - groupRadii[i]) / dist;
  
                double deltax = error * dx;
                double deltay = error * dy;
                gradient[i1 * 2] += deltax;
                gradient[i1 * 2 + 1] += deltay;
              }
            }
          }
      }
      
      if (extraAtoms1 != null) {
          // 2000 is twice the 1000 weight of the extra distance term in energy.
          double EXTRABONDWEIGHT = 2000.0;
          int num_1 = extraAtoms1.length;
          for (i = 0; i < num_1; i++) {
            i1 = extraAtoms1[i];
            i2 = extraAtoms2[i];
            double dx = point[i1 * 2] - point[i2 * 2];
            double dx_do = dx * dx;
            double dy = point[i1 * 2 + 1] - point[i2 * 2 + 1];
            double dist = Math.sqrt(dx_do + dy * dy);
            double dp = EXTRABONDWEIGHT * (dist - extraDistances[i]) * (1 / dist);
            dx = dp * dx;
            dy = dp * dy;

            if (!fixedAtoms[i1]) {
              gradient[i1 * 2] += dx;
              gradient[i1 * 2 + 1] += dy;
            }
            if (!fixedAtoms[i2]) {
              gradient[i2 * 2] -= dx;
              gradient[i2 * 2 + 1] -= dy;
            }
          }
        }  
      
      return gradient;
    }
  }


  /**
   *  Saves the molecule mol to the file s in the format given by its extension.
   *  If yf then atoms whose Z is not 2 are removed. The z coordinates are zeroed
   *  before saving.
   */
  static void saveMolecule(MoleculeGraph mol,
          boolean yf, String s) {
    OutputStream os = null;

    // The format is the text after the last dot. A name without a dot yields the whole name as the
    // format.
    String ft = s.substring(s.lastIndexOf(".") + 1);
    try {
      os = new FileOutputStream(s);
    } catch (IOException ex) {}
    MolAtom molatom;
    Molecule fmol = null;

    if (mol instanceof Molecule) {
      // The molecule is cloned so that renumbering and atom removal do not touch the caller's
      // molecule.
      fmol = (Molecule) ((Molecule) (mol)).clone();

      // Atom maps are set to the 1-based index before any removal, so the saved atoms keep their
      // original numbers.
      for (int i = fmol.getAtomCount() - 1; i >= 0; --i) {
        fmol.getAtom(i).setAtomMap(i + 1);
      }

      if (yf) {
        // The loop runs backwards so removing an atom does not shift the indexes still to be
        // visited.
        for (int i = fmol.getAtomCount() - 1; i >= 0; --i) {
          molatom = fmol.getAtom(i);
          if (molatom.getZ() != 2.) {
        	  fmol.removeAtom(molatom);
          }
        }
      }

      setAllZ(fmol, 0.);
      if (fmol.getDim() < 2) {
    	  applyDimMask(2,fmol);
      }
      String ws = null;

      try {
    	ws = MolExporter.exportToFormat(fmol, ft);
      } catch (IOException exc) {
        exc.printStackTrace();
      }
      
      if (ws != null) {
        try {
          os.write(ws.getBytes());
          System.err.println(" mol saved to " + s);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    } else {
      double mdata[];

      mdata = new double[mol.getAtomCount() * 2];
      for (int i = 0; i < mdata.length / 2; ++i) {
        MolAtom a = mol.getAtom(i);
        mdata[2 * i] = a.getX();
        mdata[2 * i + 1] = a.getY();
      }
      saveCoordinates(mdata, s);

    }
  }

  /**
   *  Saves the 2D points p as a closed ring of atoms.
   */
  static void saveCoordinates(double[] p, String s) {

    Molecule mol = new Molecule();
    int pc = p.length / 2;

    for (int i = 0; i < pc; i++) {
      mol.add(new MolAtom(p[i * 2], p[i * 2 + 1]));
    }
    // Atom i is bonded to atom (i + 1) % pc, so the last point closes the ring. For 3 points the
    // bonds are 0-1, 1-2 and 2-0.
    for (int i = 0; i < pc; i++) {
      MolAtom a1 = mol.getAtom(i);
      MolAtom a2 = mol.getAtom((i + 1) % pc);

      mol.add(new MolBond(a1, a2));
    }
  	saveMolecule(mol, false, s);
  }

  /**
   *  Returns the title of a molecule.
   */
  static String getTitle(MoleculeGraph mg) {
    String title = null;
    Molecule mol = null;

    try {
      mol = (Molecule) mg;
      // The first property, in property order, whose key contains "name" or "id" wins. Without
      // one, the SMILES export is the title.
      for (int i = 0; i < mol.getPropertyCount(); i++) {
        String name = mol.getPropertyKey(i);

        if (name.indexOf("name") != -1) {
          return MPropHandler.convertToString(mol.properties(), name);
        }
        if (name.indexOf("id") != -1) {
          return MPropHandler.convertToString(mol.properties(), name);
        }
      }
      title = MolExporter.exportToFormat(mol, "smiles:S");
    } catch (Exception ex) {
      title = "The molecule cannot be represented as SMILES";
    }
    return title;
  }

  /**
   *  Print flags of atoms in readable state with their
   *  borderatom ids.
   */
  static void printAtomFlags(int[] a, int[] borderAtom) {
    int f, id, stereoId;

    for (int i = 0; i < a.length; i++) {
      f = a[i];
      // Each borderAtom entry packs the id in its low 16 bits and the stereo id in the bits above.
      // The shift is signed, so a negative entry gives a negative stereo id.
      id = (borderAtom != null) ? (borderAtom[i] & 0x0000FFFF) : NONE;
      stereoId = (borderAtom != null) ? (borderAtom[i] >> 16) : NONE;
      System.err.println(i + 1 + " id " + id
              + " stereoID " + stereoId + " "
              + (((f & ATOM_RING_FLAG) != NONE) ? "RINGATOM " : "") + (((f & ATOM_BRANCH_START_FLAG) != NONE) ? "BRANCHSTART " : "") + (((f & 0x2) != NONE) ? "CHAINATOM " : "")
               + (((f & 0x4) != NONE) ? "TERMINALATOM " : "") + (((f & 0x8) != NONE) ? "STEREOATOM " : "") + (((f & ATOM_STEREO_FIXED_FLAG) != NONE) ? "STEREO_FIXED " : "") 
               + (((f & ATOM_LONE_FLAG) != NONE) ? "LONEATOM " : "") + (((f & ATOM_SMALL_FRAG_FLAG) != NONE) ? "SMALLFRAG " : "") + (((f & 0x1000) != NONE) ? "LONEDBSTEREO " : "") 
               + (((f & 0x200) != NONE) ? "FIXED_AT_PARTIALCLEAN " : "") + (((f & 0x800) != NONE) ? "PARTIALLY_FIXED " : "")
               + (((f & ATOM_DEGENERATE_FLAG) != NONE) ? "DEGENERATE " : "") + (((f & 0x40000) != NONE) ? "LONGESTCHAIN " : "")
               );
    }
  }


  static void printFlags(int f) {
    System.err.println(" "
            + (((f & ATOM_RING_FLAG) != NONE) ? "RINGATOM " : "") + (((f & ATOM_BRANCH_START_FLAG) != NONE) ? "BRANCHSTART " : "") + (((f & 0x2) != NONE) ? "CHAINATOM " : "")
             + (((f & 0x4) != NONE) ? "TERMINALATOM " : "") + (((f & 0x8) != NONE) ? "STEREOATOM " : "") + (((f & ATOM_STEREO_FIXED_FLAG) != NONE) ? "STEREO_FIXED " : "") 
             + (((f & ATOM_LONE_FLAG) != NONE) ? "LONEATOM " : "") + (((f & ATOM_SMALL_FRAG_FLAG) != NONE) ? "SMALLFRAG " : "") + (((f & 0x1000) != NONE) ? "LONEDBSTEREO " : "") 
             + (((f & 0x200) != NONE) ? "FIXED_AT_PARTIALCLEAN " : "") + (((f & 0x800) != NONE) ? "PARTIALLY_FIXED " : "") + 
             (((f & ATOM_DEGENERATE_FLAG) != NONE) ? "DEGENERATE " : "") + (((f & 0x40000) != NONE) ? "LONGESTCHAIN " : "")
             );
  }

  /** prints the indexes of fixed atoms */
  static void printFixedAtoms(MoleculeGraph mol) {
    StringBuffer s = new StringBuffer("Fixed atom indexes :");

    for (int i = 0; i < mol.getAtomCount(); i++) {
      if (isFixedAtom(mol.getAtom(i))) {
        s.append(i + 1 + " ");
      }
    }
    System.err.println(s.toString());
  }
  
  /** checks if the atom is marked as fixed (Z = 2) */
  static boolean isFixedAtom(MolAtom a) {
    // An exact comparison is used: only a Z of exactly 2.0 marks an atom as fixed.
    return a.getZ() == FIXED_Z;
  }

  static void printAnglesAt(int ai, MoleculeGraph mol, double[][] angles) {
    int[] nb = mol.getCtab()[ai];

    for (int j = 0; j < nb.length; j++) {
      for (int k = 0; k < nb.length; k++) {
        printAngle(nb[j], ai, nb[k], mol, angles);
      }
    }
  }

  static void printAngle(int n1, int ai, int n2, MoleculeGraph mol, double[][] angles) {
    BondTable bt = mol.getBondTable();
    int i1 = bt.getBondIndex(n1, ai);
    int i2 = bt.getBondIndex(ai, n2);
    if (i1 >= 0 && i2 >= 0) {
      System.out.println(n1 + 1 + "-" + (ai + 1) + "-" + (n2 + 1) + " " + angles[i1][i2]);
    }
  }

  static void printAnglesAround(int ai, int ni, MoleculeGraph mol, double[][] angles) {
    int[][] ctab = mol.getCtab();
    BondTable bt = mol.getBondTable();

    int[] nb = ctab[ai];
    // ni must be a neighbour of ai; otherwise ibond is -1 and indexing the angles fails.
    int ibond = bt.getBondIndex(ai, ni);

    for (int j = 0; j < nb.length; j++) {
      if (nb[j] != ni) {
        int jbond = bt.getBondIndex(ai, nb[j]);
        System.out.println(ni + 1 + "-" + (ai + 1) + "-" + (nb[j] + 1) + " " + angles[ibond][jbond]);
      }
    }
  }

  static void printAllAngles(MoleculeGraph mol, double[][] angles) {
    int[][] ctab = mol.getCtab();
    BondTable bt = mol.getBondTable();

    for (int ai = 0; ai < ctab.length; ai++) {
      int[] nb = ctab[ai];
      // Every atom needs at least one neighbour, otherwise nb[0] throws. Angles are printed only
      // between the first neighbour and each other one.
      int ibond = bt.getBondIndex(ai, nb[0]);
      for (int ni = 1; ni < nb.length; ni++) {
        int jbond = bt.getBondIndex(ai, nb[ni]);
        System.out.println(nb[0] + 1 + "-" + (ai + 1) + "-" + (nb[ni] + 1) + " " + angles[ibond][jbond]);
      }
    }
  }

  static void printBitSets(Vector bs) {
    for (int i = 0; i < bs.size(); i++) {
      BitSet b = (BitSet) bs.get(i);

      System.err.println(i + "th " + b);
    }
  }

  static void printIntMatrix(int[][] m) {
    for (int i = 0; i < m.length; i++) {
      printIntArray(m[i]);
    }
  }

  static void printIntArray(int[] a) {
    for (int i = 0; i < a.length; i++) {
      System.err.print(a[i] + " ");
    }
    System.err.println();
  }

  static void printBooleanArray(boolean[] a) {
    for (int i = 0; i < a.length; i++) {
      if (a[i]) {
        System.err.print(i + " ");
      }
    }
    System.err.println();
  }

  static void printAtomIndexes(MolAtom[] a, MoleculeGraph mg) {
    for (int i = 0; i < a.length; i++) {
      System.err.print(mg.indexOf(a[i]) + " ");
    }
    System.err.println();
  }
  
  static void printAtomZ(MoleculeGraph mg) {
    for (int i = 0; i < mg.getAtomCount(); i++) {
      MolAtom ma = mg.getAtom(i);
      System.err.println(i + " " + ma.getZ());
    }
  }

  
  static void printDoubleArray(double[] a) {
    for (int i = 0; i < a.length; i++) {
      System.err.print(a[i] + " ");
    }
    System.err.println();
  }

  static void printDoubleMatrix(double[][] a) {
    for (int i = 0; i < a.length; i++) {
      for (int j = 0; j < a[i].length; j++) {
        System.err.print(a[i][j] + " ");
      }
      System.err.println();
    }
  }

  static void printBond(int bi, MoleculeGraph mol) {
    MolBond mb = mol.getBond(bi);
    System.err.println((mol.indexOf(mb.getAtom1()) + 1) + "-" + (mol.indexOf(mb.getAtom2()) + 1));
  }

  static void printCoordinates(double[] p, int pc) {
    // A non-positive pc prints every point in p.
    if (pc <= 0) {
      pc = p.length / 2;
    }
    for (int i = 0; i < pc; i++) {
      System.err.println(p[i * 2] + " " + p[i * 2 + 1]);
    }
    System.err.println();
  }

  static void printBitMask(long f) {
    for (int i = 0; i < 64; i++) {
      // 1L keeps the shift in long arithmetic, so bits 32 to 63 are tested correctly.
      long mask = 1L << i;

      if ((f & mask) == mask) {
        System.err.print(i + " ");
      }
    }
    System.err.println();
  }

  /** print out the indexes of fixed atoms Z=2*/
  static void printFixedIndexes(MoleculeGraph mol) {
    System.err.println("Fixed indexes ");
    // Indexes are printed 1-based, from the last atom down.
    for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
      if (mol.getAtom(i).getZ() == FIXED_Z) {
        System.err.print((i + 1) + " ");
      }
    }
    System.err.println();
  }

  static String arrayToString(Object[] o) {
    StringBuffer b = new StringBuffer();

    for (int i = 0; i < o.length; i++) {
      b.append(" " + o[i]);
    }
    return b.toString();
  }

  static String intVectorToString(IntVector iv) {
    StringBuffer b = new StringBuffer();

    for (int i = 0; i < iv.size(); i++) {
      // Indexes are printed 1-based.
      b.append(" " + (iv.get(i) + 1));
    }
    return b.toString();
  }

  static String getCisTransName(int stereo) {
    // Only bits 0xc0 matter. 192 means both bits are set, 128 and 64 each mean one of them.
    stereo = stereo & 0xc0;
    if (stereo == 192) {
      return "CISTRANS";
    }
    if (stereo == 128) {
      return "CIS";
    }
    if (stereo == 64) {
      return "TRANS";
    }
    return "";
  }

  /**
   *  Computes shortest path.
   *
   *@param  dist  int array containing distance between nodes
   *@param  prev  int array containing the predecessor node on the shortest path
   */
  private static void computeShortestPaths(BondTable bt, int[][] dist,
          int[][] prev) {
    int atomCount = bt.getAtomCount();
    int i;
    int j;
    int k;

    for (i = 0; i < atomCount; i++) {
      for (j = i + 1; j < atomCount; j++) {
        if (bt.getBondIndex(i,j)!=-1) {
          dist[i][j] = 1;
          dist[j][i] = 1;
          // prev[i][j] is the atom before j on the path from i. For a chain 0-1-2 the result is
          // dist[0][2] = 2 and prev[0][2] = 1.
          prev[i][j] = i;
          prev[j][i] = j;
        } else {
          // atomCount stands for unreachable, since it is larger than any real path length (at
          // most atomCount - 1). The diagonal is not written, so the caller's arrays must hold 0
          // at dist[i][i], as new int arrays do.
          dist[i][j] = atomCount;
          dist[j][i] = atomCount;
          prev[i][j] = -1;
          prev[j][i] = -1;
        }
      }
    }

    // Floyd–Warshall relaxation: k must be the outermost loop so each pass may route through atoms
    // 0..k only.
    for (k = 0; k < atomCount; k++) {
      for (i = 0; i < atomCount; i++) {
        for (j = 0; j < atomCount; j++) {
          int distToPred = (dist[i][k]) + (dist[k][j]);
          if (distToPred < dist[i][j]) {
            dist[i][j] = distToPred;
            prev[i][j] = prev[k][j];
          }
        }
      }
    }
  }

  /**
   *  Builds the path between v1 and v3.
   *
   *@param  v1    atom.
   *@param  v3    atom.
   *@param  paths the path between v1 and v3 containing atom indexes.
   *@param  pred predecessors of the atoms on the shortest paths
   *@return the number of atoms in the path
   */
  private static int buildPath(int v1, int v3, int[] paths,
          int[][] pred) {
    int j = 0;

    // The walk goes backwards from v3 using the predecessors, so the path is stored in reverse
    // with v3 first and v1 last. For the chain 0-1-2, v1 = 0 and v3 = 2 gives [2, 1, 0] and
    // returns 3. If v3 is unreachable or equals v1, only v1 is stored and 1 is returned.
    for (int v = v3; (pred[v1][v] != -1) && (v1 != v);
            v = pred[v1][v]) {
      paths[j++] = v;
    }
    paths[j++] = v1;
    return j;
  }

  public static void printMol(MoleculeGraph mol) {
    System.err.println(mol);

    System.err.println("Dim " + mol.getDim());
    System.err.println("Atoms :" + mol.getAtomCount());
    System.err.println("Bonds :" + mol.getBondCount());

    for (int i = 0; i < mol.getAtomCount(); ++i) {
      MolAtom a = mol.getAtom(i);
      System.err.println(i + " atom " + a.toString() + " " + a.getLocation());
    }
    MolAtom a1, a2;

    for (int i = 0; i < mol.getBondCount(); ++i) {
      MolBond b = mol.getBond(i);

      a1 = b.getAtom1();
      a2 = b.getAtom2();
      System.err.println("bond " + i + ": " + mol.indexOf(a1) + " " + mol.indexOf(a2));
    }
  }
}
