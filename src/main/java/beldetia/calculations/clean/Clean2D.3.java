package beldetia.calculations.clean;
import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;
import java.util.BitSet;

/**
 * Class for 2D coordinate generation.
 */
public class Clean2D implements StereoConstants {

    private static int debugLevel2 = 0;
    /**
     * This z value is given to placed atoms; placeRootSystem tests z == FIXED_Z to tell ring
     * system neighbours from others.
     */
    static final double FIXED_Z = 2.;
    static final double SCALE_THREE = 3.;
    static final double FIVE = 5.;
    static final double SCALE_TEN = 10.;

    static final int MAX_RING_SIZE = 8;

  /**
   * Determines which ring sets should be fixed independently, selects these ring
   * sets and removes them from the ring set container
   *
   * @param rings  container with ring sets
   * @param rsSel  set of selected ring sets for construction process
   * @param validAtoms bond selection extended by the connecting bonds
   * @param rct container of ring coordinates
   * @param flags atom flags
   * @param mgf MoleculeGraph with existing 2D structure
   * @return the array of selected ring sets
   */
  static int[] selectRingSets(BitSet[] rings, BitSet rsSel, BitSet validAtoms, int[][] rct, int[] flags, MoleculeGraph mgf) {
      // An index is selected at most once because it is cleared from rsSel, so rings.length slots
      // suffice.
      int[] selectedRS = new int[rings.length];
      boolean[] smallRS = new boolean[rings.length];
      boolean[] frozenRS = new boolean[rings.length];
      for (int i = rings.length - 1; i >= 0; i--) {
          int[] ring = rct[i];
          // A ring set counts as frozen when every atom except ring[0] carries flag 0x200. Frozen
          // ring sets are never selected.
          frozenRS[i] = true;
          // the first atom of the ring is not checked
          for (int j = ring.length - 1; j > 0; j--) {
              if ((flags[ring[j]] & 0x200) == 0) {
                  frozenRS[i] = false;
                  break;
              }
          }
          //Determine smallRS array
          if (ring.length < 10) {
              smallRS[i] = true;
          }
      }
      int cc = 0;
      int step = 1;
      boolean found = false;
      do {
          found = false;
          for (int i = rings.length - 1; i >= 0; i--) {
              if (rsSel.get(i) && smallRS[i] && !frozenRS[i]) {
                  if (checkRingSetFusion(i, step, rings, rsSel, validAtoms, mgf)) {
                      selectedRS[cc++] = i;
                      rsSel.clear(i);
                      found = true;
                  }
              }
          }
          // A pass that selects anything resets step to 1, because clearing a ring set from rsSel
          // changes the neighbour checks of the others. Otherwise step rises, and the loop ends
          // after a pass with step 2 selects nothing. Each successful pass clears at least one bit
          // of rsSel, so the loop terminates.
          if (found) {
              step = 1;
          } else {
              ++step;
          }
      } while (step < 3 || found);

      int[] sRS = new int[cc];
      System.arraycopy(selectedRS, 0, sRS, 0, cc);
      return sRS;
  }

  /**
   * checks the neighborhood of a given ring set regarding to possibility of separate treatment.
   * @param ringSet ringset index
   * @param fusionFactor director for fusion check
   * @param rings container with ring sets
   * @param rsSel container of available ring sets for selection procedure
   * @param validAtoms bond selection that receives the connecting bond
   * @param mgf MoleculeGraph
   * @return true if ring set is separately transformable
   */
  static boolean checkRingSetFusion(int ringSet, int fusionFactor, BitSet[] rings, BitSet rsSel, BitSet validAtoms, MoleculeGraph mgf) {
      BondTable bt = null;
      BitSet shared = new BitSet(rings[0].length());
      BitSet rCss = new BitSet(rings[0].length());
      BitSet rCs = new BitSet(rings[0].length());
      BitSet bSel = new BitSet(validAtoms.size());
      shared.or(rings[ringSet]);
      boolean connection = false;
      for (int i = rings.length - 1; i >= 0; i--) {
          // Every other still-selectable ring set is compared. A neighbour sharing more than
          // fusionFactor atoms rejects the ring set at once. All other neighbours must share atoms
          // inside one common set, rCs, or false is returned.
          if (ringSet != i && rsSel.get(i)) {//i: neighbor ring set
              shared.and(rings[i]);
              int c = shared.cardinality();
              if (c > 0) {
                  if (c == fusionFactor) {
                      if (!connection) {
                          rCs.or(shared);
                          // Only a two-atom overlap records the bond between the shared atoms, and
                          // connection becomes true only if that bond exists.
                          if (c == 2) {
                              bt = bt == null ? mgf.getBondTable() : bt;
                              int aix = shared.nextSetBit(0); //first coming atom
                              int bix = bt.getBondIndex(aix, shared.nextSetBit(aix + 1)); //bond between atoms
                              if (bix >= 0) {
                                  bSel.set(bix);   //bond selected
                                  connection = true;
                              }
                          }
                      } else {
                          if (rCs.cardinality() < fusionFactor) {
                              rCss.or(shared);
                              rCss.or(rCs);
                              if (!rCss.equals(shared)) {
                                  return false;
                              }
                              rCs.or(shared);
                          } else {
                              rCss.or(rCs);
                              rCss.or(shared);
                              if (!rCss.equals(rCs)) {
                                  return false;
                              }
                          }
                      }
                  } else if (c > fusionFactor) {
                      return false; //no separate transformation
                  } else {//1 connection
                      if (!connection) {
                          rCs.or(shared);
                          connection = true;
                      } else {
                          rCss.or(rCs);
                          rCss.or(shared);
                          if (!rCss.equals(rCs)) {
                              return false; //no separate transformation
                          }
                          rCss.clear();
                      }
                  }
              }
              // and() above narrowed shared, so it is reset to this ring set's atoms before the
              // next neighbour.
              shared.or(rings[ringSet]);
          }
      }

      if (connection) {
          // The connecting bond goes into validAtoms only when the ring set is accepted.
          validAtoms.or(bSel);
      }
      return connection;
  }

  /**
   * Put a set of overlapping ring sets in groups.
   * Nodes removable from the overlap graph of the selected ring sets form a group.
   * Bonds between the atoms shared by the group and the remaining ring sets are
   * put in the bond selection. After that the group is removed from ring set selection.
   *
   * @param rings  container with ring sets
   * @param rsSel  set of selected ring sets for construction process
   * @param validAtoms bond selection
   * @param mgf MoleculeGraph with existing 2D structure
   * @return the groups of overlapping ring sets
   */
  static int[][] groupRingSystems(BitSet[] rings, BitSet rsSel, BitSet validAtoms, MoleculeGraph mgf) {
      int rn = rings.length;
      int[][] cc = new int[rn][]; //maximal size

      // There is one node per selected ring set, and its atom map holds the ring set index. Bond
      // order encodes the number of shared atoms: 1, 2, or 3 for three or more.
      MoleculeGraph smallRSOverlap = new MoleculeGraph();
      for (int i = 0; i < rn; i++) {
          if (rsSel.get(i)) {
              MolAtom a = new MolAtom(6);
              a.setAtomMap(i);
              smallRSOverlap.add(a);
          }
      }
      int acnt = smallRSOverlap.getAtomCount();
      BitSet cr = new BitSet();
      for (int i = 0; i < acnt; i++) {
          MolAtom a1 = smallRSOverlap.getAtom(i);
          BitSet rs1 = rings[a1.getAtomMap()];
          for (int j = i + 1; j < acnt; j++) {
              cr.clear();
              cr.or(rs1);
              MolAtom a2 = smallRSOverlap.getAtom(j);
              cr.and(rings[a2.getAtomMap()]);
              switch (cr.cardinality()) {
                  case 0:
                      break;
                  case 1:
                      smallRSOverlap.add(new MolBond(a1, a2, 1));
                      break;
                  case 2:
                      smallRSOverlap.add(new MolBond(a1, a2, 2));
                      break;
                  default:
                      smallRSOverlap.add(new MolBond(a1, a2, 3));
              }
          }
      }
      // Each pass takes one group out of the overlap graph and out of rsSel. cr then becomes the
      // atoms this group shares with the ring sets still selected, and bonds among those atoms are
      // added to validAtoms. findRemovableNodes deletes the returned nodes, so smallRSOverlap
      // shrinks from pass to pass. The body runs at least once.
      int gix = 0;
      BitSet fs = new BitSet();
      do {
          fs.clear();
          cr.clear();
          int[] crp = findRemovableNodes(smallRSOverlap, rings); //removed atoms, bonds can be also removed
          for (int i = crp.length - 1; i >= 0; i--) {
              rsSel.clear(crp[i]);
              fs.or(rings[crp[i]]);
          }
          unionSets(cr, rings, rsSel);
          cr.and(fs);
          //mark bonds among the atoms shared with the remaining ring sets
          if (cr.cardinality() > 1) {
              markBondsAmong(cr, validAtoms, mgf);
          }
          cc[gix++] = crp;
      } while (rsSel.cardinality() > 0);
      int[][] gr = new int[gix][];
      System.arraycopy(cc, 0, gr, 0, gix);
      return gr;
  }

  /**
   * Removes, in each smallest ring of the overlap graph, the bond following the
   * first repeated set of shared atoms.
   *
   * @param mgf  MoleculeGraph
   * @param rings ring sets selected for the transformation
   */
  static void removeSharedBonds(MoleculeGraph mgf, BitSet[] rings) {
      int[][] rc = mgf.getSSSR();
      // rs[j] holds the atoms shared by the ring sets at node j and at the next node around the
      // cycle, wrapping at the end. For the first pair of edges with equal shared sets, the bond
      // after the later edge is removed. Example: three ring sets meeting in one common atom form
      // a triangle with three equal shared sets, and cutting one edge breaks that cycle. The SSSR
      // is computed once, before any bond is removed.
      for (int i = 0; i < rc.length; i++) {
          int[] ring = rc[i];
          int ll = ring.length;
          BitSet[] rs = new BitSet[ll];
          int sa = 0, ea = 0;
          for (int j = 0; j < ll; j++) {
              sa = ring[j];
              ea = ring[(j + 1) % ll];
              int sm = mgf.getAtom(sa).getAtomMap();
              int em = mgf.getAtom(ea).getAtomMap();
              BitSet r = new BitSet();
              r.or(rings[sm]);
              r.and(rings[em]);
              rs[j] = r;
          }
          int p1 = -1;
          for (int j = 0; j < ll && p1 < 0; j++) {
              BitSet r = rs[j];
              for (int k = j + 1; k < ll && p1 < 0; k++) {
                  if (r.equals(rs[k])) {
                      p1 = k;
                  }
              }
          }
          if (p1 > -1) {
              sa = ring[p1];
              ea = ring[(p1 + 1) % ll];
              mgf.removeBond(mgf.getAtom(sa).getBondTo(mgf.getAtom(ea)));
          }
      }
  }

  /**
   * Join the bit sets of rings to a bit set
   *
   * @param target the BitSet to join the ring bit sets in
   * @param fs the component of ring bit set
   * @param rSet bit setwith set ring bits
   */
  static void unionSets(BitSet target, BitSet[] fs, BitSet rSet) {
      for (int i = rSet.nextSetBit(0); i >= 0; i = rSet.nextSetBit(i + 1)) {
          target.or(fs[i]);
      }
  }

  /**
   * Marks the bonds linking atoms of the given set.
   *
   * @param fs atoms to check for bonds
   * @param tb bond set to add bonds to
   * @param mgf parent MolGraph
   */
  static void markBondsAmong(BitSet fs, BitSet tb, MoleculeGraph mgf) {
      BondTable bt = mgf.getBondTable();
      for (int i = fs.nextSetBit(0); i >= 0; i = fs.nextSetBit(i + 1)) {
          for (int j = fs.nextSetBit(i + 1); j >= 0; j = fs.nextSetBit(j + 1)) {
              int bix = bt.getBondIndex(i, j);
              if (bix >= 0) {
                  tb.set(bix);
              }
          }
      }
  }

  /**
   * Finds atoms to remove from ring set system.
   * Removes a pendant node, a fragment without leaf nodes, the smallest part
   * cut off by a bond, or finally all remaining nodes, and returns their atomMaps.
   *
   * @param smallRSOverlap molgraph to check for leaf atoms
   * @param rings ring sets to get ring bonds removed
   * @return an array of component atomMap
   */
  static int[] findRemovableNodes(MoleculeGraph smallRSOverlap, BitSet[] rings) {
      int[] cra = null;
      MolAtom pend1 = null, pend2 = null;
      // The scan runs from the last atom. A pendant node on an order-1 edge is taken at once;
      // otherwise the lowest-indexed pendant node on an order-2 edge is kept as a fallback.
      for (int i = smallRSOverlap.getAtomCount() - 1; i >= 0; i--) {
          MolAtom a = smallRSOverlap.getAtom(i);
          if (a.getBondCount() == 1) {
              int bt = a.getBond(0).getType();
              if (bt == 1) {
                  pend1 = a;
                  break;
              } else if (bt == 2) {
                  pend2 = a;
              }
          }
      }
      if (pend1 != null) {
          smallRSOverlap.removeAtom(pend1);
          return new int[]{pend1.getAtomMap()};
      }
      if (pend2 != null) {
          smallRSOverlap.removeAtom(pend2);
          return new int[]{pend2.getAtomMap()};
      }
      // This is reached only when no pendant node exists.
      removeSharedBonds(smallRSOverlap, rings);
      MoleculeGraph[] ss = smallRSOverlap.findFrags(SelectionMolecule.class, 1);
      int s = ss.length;
      if (s != 1) {
          if (s > 2 && debugLevel2 == 1) {
              System.err.println("Some unexpected situation in findRemovableNodes");
          }
          //if there is a fragment without leaf atom remove all atoms in that fragment
          for (int i = s - 1; i >= 0; i--) {
              MoleculeGraph mg = ss[i];
              boolean ok = false;
              for (int j = mg.getAtomCount() - 1; j >= 0; j--) {
                  MolAtom a = mg.getAtom(j);
                  if (a.getBondCount() == 1) {
                      ok = true;
                      break;
                  }
              }
              if (!ok) {
                  int[] atr = new int[mg.getAtomCount()];
                  for (int j = atr.length - 1; j >= 0; j--) {
                      MolAtom a = mg.getAtom(j);
                      atr[j] = a.getAtomMap();
                      smallRSOverlap.removeAtom(a);
                  }
                  return atr;
              }
          }
      }
      // Each bond of order 1 or 2 is cut on trial and then put back. asize keeps the smallest
      // fragment size seen over all trials. The first trial always sets found, so pend is non-null
      // whenever such a bond exists. An order-1 bond is also taken on a tie with the current
      // minimum; an order-2 bond is taken only for a strictly smaller fragment.
      int asize = Integer.MAX_VALUE;
      MolBond pend = null;
      for (int i = smallRSOverlap.getBondCount() - 1; i >= 0; i--) {
          MolBond b = smallRSOverlap.getBond(i);
          int bt = b.getType();
          if (bt < 3) {
              smallRSOverlap.removeBond(b);
              ss = smallRSOverlap.findFrags(SelectionMolecule.class, 1);
              boolean found = false;
              boolean probe = false;
              int s1 = ss.length;
              for (int j = 0; j < s1; j++) {
                  MoleculeGraph mg = ss[j];
                  int s2 = mg.getAtomCount();
                  if (s2 < asize) {
                      asize = s2;
                      found = true;
                  } else if (s2 == asize && !found) {
                      probe = true;
                  }
              }
              if (bt == 1 && (found || probe)) {//Single bonds are taken also if same size as the other Pendant group
                  pend = b;
              } else if (bt == 2 && (found)) {
                  pend = b;//Double only if smaller
              }
              smallRSOverlap.add(b);
          }
      }
      if (pend != null) {
          smallRSOverlap.removeBond(pend);
          ss = smallRSOverlap.findFrags(SelectionMolecule.class, 1);
          MoleculeGraph mg = null;
          for (int i = 0; i < ss.length; i++) {
              // The trial that set pend always produced a fragment of exactly asize atoms, either
              // as a new minimum or as a tie, so mg is found here.
              if (ss[i].getAtomCount() == asize) {
                  mg = ss[i];
                  break;
              }
          }
          cra = new int[asize];
          for (int i = asize - 1; i >= 0; i--) {
              MolAtom a = mg.getAtom(i);
              cra[i] = a.getAtomMap();
              smallRSOverlap.removeAtom(a);
          }
      } else { //no removable bond: take all remaining nodes
          int pcount = smallRSOverlap.getAtomCount();
          cra = new int[pcount];
          for (int i = pcount - 1; i >= 0; i--) {
              cra[i] = smallRSOverlap.getAtom(i).getAtomMap();
              smallRSOverlap.removeAtom(i);
          }
      }
      return cra;
  }

  /**
   * If spiro atoms are present and atoms coincide, the ring sets connected
   * by each spiro atom are arranged around the spiro atom.
   *
   * @param refAtomMaps   ring set indices
   * @param rings ring sets
   * @param mgf the molecule graph containing the coordinates
   * @param cpaSize size passed to the coincidence check
   * @param flags atom flags used by the coincidence check
   * @param rct atom flags that receive the spiro mark
   * @param line debug level
   * @see #arrangeSpiroRing
   **/
  static void arrangeSpiroRingConnections(BitSet refAtomMaps,BitSet[] rings, MoleculeGraph mgf, int cpaSize, int[] flags, int[] rct, int line)
  {
      IntVector[] consoleatoms = null;
      IntVector spiroAtoms = new IntVector();

      // Nothing is done unless a spiro atom exists and coinciding atoms are found with tolerance
      // 0.0154.
      if((consoleatoms = findSpiroAtoms(refAtomMaps, rings, spiroAtoms, rct)) == null || 
         !hasCoincidingAtomInClass(
             cpaSize, mgf, flags, 0.0154)) { 
         return; 
      }
      if (line > 2){ System.err.println("arrangeSpiroRingConnections" ); }

      // The first spiro atom is always visited. Only spiro atoms joining more than two ring sets
      // are rearranged. The loop stops once no coincidence remains or every spiro atom has been
      // visited.
      int sk = 0;
      do {
          int spiroAtom = spiroAtoms.get(sk);
          if (consoleatoms[sk].size() > 2) {
              arrangeSpiroRing(spiroAtom,mgf,refAtomMaps,rings,consoleatoms[sk]);
          }
          ++sk;
      } while (hasCoincidingAtomInClass(
               cpaSize, mgf, flags, 0.0154) && 
               sk<spiroAtoms.size());
  }


  /**
   * Finds the atoms shared by exactly one atom between pairs of selected ring sets,
   * marks them and collects the ring sets connected by each.
   */
  static IntVector[] findSpiroAtoms(BitSet refAtomMaps, BitSet[] rings, IntVector integers, int[] rct)
  {
      // length() is the highest set bit plus one, so every selected index is covered.
      int fixedRingSetCount = refAtomMaps.length();
      IntVector[] consoleatoms = new IntVector[0];

      BitSet refAtomSet = null;
      int rsi = rings[0].size();
      BitSet c = new BitSet(rsi);

      for (int i = 0; i < fixedRingSetCount; i++) {
         if (refAtomMaps.get(i)) {
             refAtomSet = rings[i];
             c.or(refAtomSet);
             for (int j = i + 1; j < fixedRingSetCount; j++) {
                  if (refAtomMaps.get(j)) {
                      c.and(rings[j]);
                      // Exactly one common atom marks a spiro atom, which gets flag 0x10000 in
                      // rct. consoleatoms[k] lists the ring set indices joined by integers[k]; the
                      // two stay parallel, and consoleatoms grows by one slot per new atom.
                      if (c.cardinality() == 1) {
                          int index = c.nextSetBit(0);
                          rct[index] |= 0x10000;
                          int pos = integers.indexOf(index);
                          if (pos < 0) {
                              integers.add(index);
                              IntVector tmp = new IntVector();
                              tmp.add(i);
                              tmp.add(j);
                              int itxl = integers.size();
                              if (itxl > consoleatoms.length) {
                                 IntVector[] tmpi = new IntVector[itxl];
                                 System.arraycopy(consoleatoms, 0, tmpi, 0, itxl -1);
                                 consoleatoms = tmpi;
                              }
                              consoleatoms[itxl-1] = tmp;
                          } else {
                              IntVector hit = consoleatoms[pos];
                              if (!hit.contains(i)) {
                                 hit.add(i);
                              }
                              if (!hit.contains(j)) {
                                 hit.add(j);
                              }
                          }
                      }
                      // and() narrowed c, so it is reset to ring set i before the next j.
                      c.or(refAtomSet);
                  }
              }
             c.clear();
         }
      }
      // null, rather than an empty array, signals that no spiro atom was found.
      return consoleatoms.length == 0 ? null : consoleatoms;
  }


  /**
   * Arrange rings to be radial to the spiro atom, then move them away from
   * the spiro atom.
   *
   * @param cp spiroatom
   * @param mgf MoleculeGraph containing the ring system
   * @param refAtomMaps bits of already fixed ring sets
   * @param rings all ring systems that have atoms belonging to all fixed ring sets
   * @param container container of rings that are connected by the spiroatom
   * @see #arrangeSpiroRingConnections
   */
  static void arrangeSpiroRing(int cp, MoleculeGraph mgf, BitSet refAtomMaps, BitSet[] rings, IntVector container) {
      MolAtom spiroAtom = mgf.getAtom(cp);
      int[] rs = container.toArray();
      int rsl = rs.length;
      BitSet[] rSetFamily = new BitSet[rsl];
      double[][] ringTrajectories = new double[rsl][];

      for (int i = 0; i < rsl; i++) {
          rSetFamily[i] = collectConnectedSets(rs[i], cp, refAtomMaps, rings);
          // The spiro atom must stay in place, so it is left out of the atoms that get moved.
          rSetFamily[i].clear(cp); //shrink ring set to exclude cp
          ringTrajectories[i] = coordinatesOf(rings[rs[i]], mgf);
      }
      // This is the angular spacing; with three ring sets, da is 2π/3, or 120 degrees. Ring set 0
      // keeps its direction. Ring set i is turned about the spiro atom until the direction to the
      // first two values from coordinatesOf lies at fixRingAngle + i*da.
      double da = Math.PI * 2 / rsl;
      DPoint3 dc = spiroAtom.getLocation();
      double fixRingAngle = dc.angle2D(ringTrajectories[0][0], ringTrajectories[0][1]);

      //1st Stage: Arrange rings around the spiro atom and place them.
      CTransform3D rt = new CTransform3D();
      for (int i = 1; i < rsl; i++) {
          double h = fixRingAngle + i * da;
          double sa = dc.angle2D(ringTrajectories[i][0], ringTrajectories[i][1]);
          rt.setIdentity();
          rt.setRotation(0, 0, 1, h - sa);
          rt.setRotationCenter(dc);
          transformAtoms(rSetFamily[i], mgf, rt);
      }

      //2nd Stage: Move rings away from the spiroatom
      for (int i = 0; i < rsl; i++) {
          // The point is recomputed because stage 1 moved the atoms. Each family, ring set 0
          // included, is then shifted by the vector from the spiro atom to that point, which moves
          // it outward.
          ringTrajectories[i] = coordinatesOf(rings[rs[i]], mgf);
          rt.setIdentity();
          rt.setTranslation(ringTrajectories[i][0] - dc.x, ringTrajectories[i][1] - dc.y, 0);
          transformAtoms(rSetFamily[i], mgf, rt);
      }
  }

  /**
   * Collects those ring sets that are connected to the start ring set without
   * passing through the specified atom.
   *
   * @param aStart  start ring set
   * @param aOut    atom to be excluded
   * @param active  refatomSet
   * @param rings   ring system
   * @return atoms of the ring sets linked to aStart
   * @see #arrangeSpiroRing
   */
  static BitSet collectConnectedSets(int aStart, int aOut, BitSet active, BitSet[] rings) {
      // This is a flood fill over the active ring sets. A ring set containing aOut is never added,
      // and passes repeat until one adds nothing. The result still holds aOut through
      // rings[aStart].
      BitSet cra = (BitSet) active.clone();
      BitSet res = new BitSet();
      res.or(rings[aStart]);
      cra.clear(aStart);
      int s = active.length();
      boolean again;
      do {
          again = false;
          for (int i = 0; i < s; i++) {
              if (cra.get(i)) {
                  BitSet ncr = rings[i];
                  if (!ncr.get(aOut) && res.intersects(ncr)) {
                      res.or(ncr);
                      cra.clear(i);
                      again = true;
                  }
              }
          }
      } while (again);
      return res;
  }

  /**
   * Checks if any of the rings in ringSet has at least an atom marked.
   *
   * @param ringSet   set of ring set indices to checked for mark
   * @param rings contains the ring atoms of the ring sets
   * @param rct atom flags
   * @return true if any ring has a marked atom
   */
  static boolean containsMarkedRing(BitSet ringSet, int[][] rings, int[] rct) {
      // An empty ringSet gives false; the first atom with flag 0x200 ends the search.
      for (int i = ringSet.length() - 1; i >= 0; i--) {
          if (ringSet.get(i)) {
              int[] ring = rings[i];
              for (int j = ring.length - 1; j >= 0; j--) {
                  if ((rct[ring[j]] & 0x200) != 0) {
                      return true;
                  }
              }
          }
      }
      return false;
  }


  /**
   * Places the root ring system using the atoms that already have coordinates.
   */
    boolean placeRootSystem(MoleculeGraph mgf, BitSet[] rcs, BitSet refSetId, double[][] angles, int[][] rings, BondTable bt, BitSet hasRSCoords, int[][] rai, BitSet rSelection, IntVector[] potAtms, IntVector[] rsg, boolean refGroup, String[] params, int recLevel, PartialOptimization mh, int[] rct, boolean[] bondSelection)
  {
      if (recLevel > 1 ) { System.err.println("setRootSystemFromPartialInfo "); }
      int asl = mgf.getAtomCount();
      int crr = -1;
      int refs = 0;
      // refs counts flagged atoms of the reference ring sets that enter hasRSCoords here, and crr
      // keeps the last one. Each atom is counted once, because it is added to hasRSCoords only
      // after the test.
      for (int i = refSetId.nextSetBit(0); i >= 0; i = refSetId.nextSetBit(i+1)) {
          if (!refSetId.get(i)) {
              continue;
          }
          int[] ring = rings[i];
          for (int j = ring.length - 1; j >= 0; j--) {
              int cur = ring[j];
              if (!hasRSCoords.get(cur) && (rct[cur] & 0x200) != 0) {
                  crr = cur;
                  ++refs;
              }
              hasRSCoords.set(cur);
          }
      }
      // factor is never below refs, so factor <= refs means every atom with coordinates is a
      // flagged anchor, and anchorList is filled exactly.
      int factor = hasRSCoords.cardinality();
      if ( factor <= refs ) {
        int[] anchorList = new int[refs];
        int pt = 0;
        for (int j= hasRSCoords.length()-1; j>=0; --j) {
            if (hasRSCoords.get(j)) {
                anchorList[pt++] = j;
            }
        }
        setZForAtoms(anchorList, mgf, FIXED_Z);
        return true;
      }
      if (refs == 1) {
          //ring substitution direction
          int[][] ct = mgf.getCtab();
          MolAtom ra = mgf.getAtom(crr);
          DPoint3 rac = ra.getLocation();
          double[] cp = cleanRingSystem(mgf, rcs, refSetId, hasRSCoords, rings, bt, rSelection, potAtms, rsg, refGroup, params, rct, recLevel, mh, null);
          if (cp == null) {
              return false;
          }
          int p = 0;
          for (int i = hasRSCoords.nextSetBit(0); i >= 0; i = hasRSCoords.nextSetBit(i + 1)) {
              // cp holds x,y pairs in ascending atom index order, matching this iteration.
              mgf.getAtom(i).setXYZ(cp[p], cp[p + 1], FIXED_Z);
              p += 2;
          }

          DPoint3 actc = ra.getLocation();
          CTransform3D rt = new CTransform3D();
          rt.setTranslation(rac.x - actc.x, rac.y - actc.y, 0);
          for (int i = 0; i < asl; ++i) {
              if (hasRSCoords.get(i)) {
                  mgf.getAtom(i).transform(rt, false);
              }
          }
          double sa = 0, pha = 0;
          int one = -1, two = -1;
          calcAtomAngles(mgf, refSetId, rings, ct, bt, angles);
          placeNeighbors(crr, ct, bt, mgf, angles, rai, rings, rcs, rct, false, bondSelection);
          // A neighbour with z equal to FIXED_Z is treated as part of the ring system, and any
          // other as the substituent. If several neighbours are of one kind, the last one wins.
          for (int i : ct[crr]) {
              MolAtom na = mgf.getAtom(i);
              if (na.getZ() == FIXED_Z) { //horizontal and located in hasRSCoords
                  one = i;
                  pha = rac.angle2D(na.getX(), na.getY());
              } else {
                  two = i;
              }
          }
          if (one >= 0 && two >= 0) {
              double a1 = angles[bt.getBondIndex(one, crr)][bt.getBondIndex(two, crr)];
              MolAtom sa2 = mgf.getAtom(two);
              sa = rac.angle2D(sa2.getX(), sa2.getY());
              rt.setIdentity();
              // After this rotation the ring neighbour lies at direction sa - a1, so it makes
              // angle a1 with the substituent. Example: sa 90° and a1 120° put the ring neighbour
              // at -30°.
              rt.setRotation(0, 0, 1, sa - (pha + a1));
              rt.setRotationCenter(rac);
              for (int i = 0; i < asl; ++i) {
                  if (hasRSCoords.get(i)) {
                      mgf.getAtom(i).transform(rt, false);
                  }
              }
          }
          return true;
      }
      setSingleRingCoordinates(refSetId, mgf, rct, rings, hasRSCoords);
      // transf maps an atom index to its slot in crs, or to -1 for atoms without coordinates, and
      // crs interleaves x and y. Example: atoms 3 and 7 give transf[3]=0, transf[7]=1 and crs {x3,
      // y3, x7, y7}. hl marks flagged atoms as fixed.
      int[] transf = new int[asl];
      int fl = 0;
      boolean[] hl = new boolean[factor];
      double[] crs = new double[2 * factor];
      for (int l = 0; l < asl; ++l) {
          if (hasRSCoords.get(l)) {
              transf[l] = fl;
              MolAtom ma = mgf.getAtom(l);
              if ((rct[l] & 0x200) != 0) {
                  hl[fl] = true;
              }
              // fl is incremented between the two stores, so y lands right after x.
              crs[fl++*2] = ma.getX();
              crs[fl*2 - 1] = ma.getY();
          } else {
              transf[l] = -1;
          }
      }
      int blk = mgf.getBondCount();
      int[] pa = new int[blk], qa = new int[blk];
      int trb = 0;
      // Only bonds with both ends in hasRSCoords reach the minimiser, renumbered through transf.
      for (int i = 0; i < blk; ++i) {
          MolBond org = mgf.getBond(i);
          int p = mgf.indexOf(org.getAtom1());
          int q = mgf.indexOf(org.getAtom2());
          if (hasRSCoords.get(p) && hasRSCoords.get(q)) {
              pa[trb] = transf[p];
              qa[trb++] = transf[q];
          }
      }
      int[] p = new int[trb];
      System.arraycopy(pa, 0, p, 0, trb);
      int[] q = new int[trb];
      System.arraycopy(qa, 0, q, 0, trb);
      int[] itb = new int[1];
      itb[0] = 0;
      double[] sbeq = new double[crs.length];
      mh.bondAtoms1 = p;
      mh.bondAtoms2 = q;
      mh.fixedAtoms = hl;
      mh.bondTable = mgf.getBondTable(); //bond table
      try {
          mh.minimize(
                  crs, null, 1e-05, itb, sbeq, System.currentTimeMillis());
      } catch (Exception e) {
          // On failure, crs is not written back and false is returned.
          return false;
      }
      int dex = 0;
      // Coordinates are written back, and newly placed atoms get flag 0x200, only if the geometry
      // check passes; true is returned either way.
      if (checkRingGeometry(crs, transf, refSetId, rings, rct)) {
          for (int l = 0; l < asl; l++) {
              if (hasRSCoords.get(l)) {
                  MolAtom a = mgf.getAtom(l);
                  a.setXYZ(crs[dex * 2], crs[dex * 2 + 1], FIXED_Z);
                  if ((rct[l] & 0x200) == 0) {
                      rct[l] |= 0x200;
                  }
                  ++dex;
              }
          }
      }

      return true;

  }


}
