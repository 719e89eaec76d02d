package beldetia.calculations.clean;
import beldetia.core.util.BondTable;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import java.util.BitSet;
import java.util.Vector;

public class Clean2D implements StereoConstants {
	
	/**
	 * Placed and nudged atoms get this z before optimizeCoordinates; buildFromSingleRings writes
	 * the same value as a literal 2.
	 */
	static final double FIXED_Z = 2.0;
	static final double MEDIUM_DISTANCE = 5.0;
	static final double LARGE_DISTANCE = 10.0;
	private static int debugLevel2 = 0;
	static final int MAX_RING_SIZE = 8;

	private static boolean alignBondPair(double[] gp1, double[] v2, int[] gp1idx, 
			int[] v2idx, int b, MoleculeGraph gp2) {

		// Moves v2 (x,y pairs for the atoms in v2idx) so bond b lies on the same bond in gp1, then
		// picks its side of that bond. The method always returns true.
		MolBond bond = gp2.getBond(b);
		int p2 = gp2.indexOf(bond.getAtom1()), p3 = gp2.indexOf(bond.getAtom2());		
		double[] p = new double[8];
		//p[0] : shared point 1 in gp1, x coord
		//p[1] : shared point 1 in gp1, y coord
		//p[2] : shared point 2 in gp1, x coord
		//p[3] : shared point 2 in gp1, y coord
		//p[4] : shared point 1 in v2, x coord
		//p[5] : shared point 1 in v2, y coord
		//p[6] : shared point 2 in v2, x coord
		//p[7] : shared point 2 in v2, y coord

		for (int i = gp1idx.length - 1; i >= 0; --i) {
			// An atom missing from an index array leaves its p entries at 0, so the alignment then
			// uses the origin for it.
			if (gp1idx[i] == p2) {
				p[0] = gp1[2*i];
				p[1] = gp1[2*i+1];
			} else if (gp1idx[i] == p3) {
				p[2] = gp1[2*i];
				p[3] = gp1[2*i+1];
			}
		}
		for (int i = v2idx.length - 1; i >= 0; --i) {
			if (v2idx[i] == p2) {
				p[4] = v2[2*i];
				p[5] = v2[2*i+1];
			} else if (v2idx[i] == p3) {
				p[6] = v2[2*i];
				p[7] = v2[2*i+1];
			} 
		}

		CTransform3D t = new CTransform3D();
		t.setTranslation(p[0] - p[4], p[1] - p[5], 0.f);
		transformPoints2D(v2, t);
		// p[6] and p[7] are copies, not entries of v2, so the translation is applied to them by
		// hand before the rotation angle is measured from them.
		p[6] += p[0] - p[4];
		p[7] += p[1] - p[5];

		t.setIdentity();
		DPoint3 dp = new DPoint3();
		dp.x = p[0];
		dp.y = p[1];
		t.setRotation(0,0,1,dp.angle2D(p[2],p[3])-dp.angle2D(p[6],p[7]));
		t.setRotationCenter(dp);
		transformPoints2D(v2, t);

		// This leaves v2 on the far side of the shared bond from gp1. Reflecting across the bond
		// line keeps both bond atoms where they are.
		if (!reflectionIsCloser(p[0], p[1], p[2], p[3], gp1, v2))
			Clean2D.reflectAcrossLine(p[0], p[1], p[2], p[3], v2);
	
		return true;
	}

//-----------------------------------------------------------------------------
//. change one ring's atoms
//-----------------------------------------------------------------------------
	private static void relaxOverlappingAtoms(int ri, BitSet ring, double[][] rp, 
		int[][] rs, BitSet sr, MoleculeGraph gp, PartialOptimization optimization, int level) {

		int atomCount = gp.getAtomCount();
		double[] done = new double[atomCount*2];
		BitSet isDone = new BitSet(atomCount);
		int doneCount = 0;

		for (int i = sr.nextSetBit(0); i >= 0; i = sr.nextSetBit(i+1)) {
			int[] r = rs[i];
			for (int j = r.length-1; j >= 0; --j) {
				int idx = r[j];
				gp.getAtom(idx).setXYZ(rp[i][2*j], rp[i][2*j+1], 0);
				if (!isDone.get(idx)) {
					isDone.set(idx);
					done[doneCount++] = rp[i][2*j];
					done[doneCount++] = rp[i][2*j+1];
				}
			}
		}
		double[] vp = new double[doneCount];
		System.arraycopy(done, 0, vp, 0, vp.length);
	
		int[] vi = rs[ri];
		double[] rp1 = rp[ri];
		boolean anyReplace = false;

		double[] p = new double[2];
		double[] p2 = new double[2];

		for (int i = vi.length - 1; i >= 0; --i) {
			if (!isDone.get(vi[i])) {
				p2[0] = rp1[2*i];
				p2[1] = rp1[2*i+1];
				// vp holds x,y pairs, so j walks the y entries from the end and j-1 is the
				// matching x.
				for (int j = vp.length - 1; j >= 0; j -= 2) {
					p[1] = vp[j];
					p[0] = vp[j-1];
					// A squared distance under 0.0154 (about 0.124 apart) counts as overlapping an
					// atom already placed from another ring.
					if (distanceSquared(p, p2) < 0.0154) {
						anyReplace = true;
						// The nudge is measured from the original position p2, so several overlaps
						// still shift the atom only once, by 0.077 in x and in y.
						rp1[2*i] = p2[0] + .077;
						rp1[2*i+1] = p2[1] + .077;
					}
				}
			}
		}
		if (anyReplace) {
			BitSet toReplace = new BitSet(atomCount);
			for (int i = vi.length - 1; i >= 0; --i) {			
				int idx = vi[i];
				if (!isDone.get(idx)) {
					gp.getAtom(idx).setXYZ(rp[ri][2*i], rp[ri][2*i+1], 0);
					toReplace.set(idx);
				}
			}
			int[] atomIndex = new int[atomCount];

			for (int i = 0; i < atomCount; ++i) {
				MolAtom a = gp.getAtom(i);			
				// Placed atoms get flag 1 in atomIndex and nudged atoms do not; both get FIXED_Z
				// before optimizeCoordinates.
				if (isDone.get(i)) {
					atomIndex[i] = 1;
					a.setZ(Clean2D.FIXED_Z);
				} else if (toReplace.get(i)) {
					a.setZ(Clean2D.FIXED_Z);
				} 
			}

			optimizeCoordinates(gp, atomIndex, optimization, 9, 1, level);
			// Only nudged atoms copy their optimized positions back into this ring's coordinates.
			for (int i = vi.length - 1; i >= 0; --i) {
				int idx = vi[i];
				if (toReplace.get(idx)) {
					MolAtom a = gp.getAtom(idx);
					rp[ri][2*i] = a.getX();
					rp[ri][2*i+1] = a.getY();
				}
			}
		}
	}		

	private static void buildFromSingleRings(MoleculeGraph gp, int[][] rs, BitSet rf
		, int level) {

		//place the last ring first, then add each ring that shares more than
		//one atom with the rings already placed.

		if (level > 2) {
			System.err.println("Try build from single rings ");
		}

		int rCount = rs.length;
		int atomCount = gp.getAtomCount();
		BitSet[] rb = new BitSet[rCount];
		for (int i = 0; i < rCount; ++i) {
			BitSet r = new BitSet(atomCount);
			int[] vi = rs[i];
			for (int j = vi.length - 1; j >= 0; --j) {
				r.set(vi[j]);
			}
			rb[i] = r;
		}

		BondTable btable = gp.getBondTable();
		boolean[] rfilled = new boolean[rCount];
		double[] rp = null;

		rp = computeRingCoordinates(gp, rs[rCount-1], rf, btable, level);
		int[] vi = rs[rCount-1];		
		for (int i = 0; i < vi.length; ++i) {
			gp.getAtom(vi[i]).setXYZ(rp[2*i], rp[2*i+1], 2);
		}

		rfilled[rCount - 1] = true;
		BitSet tf = new BitSet(atomCount);	
		tf.or(rb[rCount-1]);
		int tCount = 1;
		BitSet tempb = null;
		int[] polyAtom = null;

		// The loop ends only when every ring is filled. A ring that never shares more than one
		// atom with the placed rings keeps it running forever. With a single ring it runs once and
		// stops.
		do {
			for (int i = 0; i < rCount; ++i) {
				tempb = new BitSet(atomCount);
				tempb.or(tf);
				tempb.and(rb[i]);
				if (!rfilled[i] && (tempb.cardinality() > 1)) {
					//find a placed ring sharing more than one atom with ring i
					vi = rs[i];
					polyAtom = null;
					for (int j = 0; (j < rCount) && (polyAtom == null); ++j) {
						tempb.clear();
						tempb.or(rb[i]);
						tempb.and(rb[j]);
						if (rfilled[j] && (tempb.cardinality() > 1)) {
							polyAtom = rs[j];
						} 
					}
					// Afterwards vi[0] and vi[1] are both shared atoms, which is why k starts at
					// 1.
					rearrangeRingOrder(vi, polyAtom, tempb, gp);
					int rsize = vi.length;
					// This is the interior angle of a regular polygon; 6 atoms give pi - pi/3 =
					// 120 degrees.
					double ang = Math.PI - (2.f*Math.PI)/rsize;
					for (int k = 1; k < rsize; ++k) {
						int p2 = vi[k-1], p3 = vi[k], p4 = vi[(k+1) % rsize];
						placeAtomByAngle(gp, gp.getAtom(p2), gp.getAtom(p3), 
							gp.getAtom(p4), gp.getBond(btable.getBondIndex(p4,p3))
							, ang, false, 0);
					}

					rfilled[i] = true;
					++tCount;
					tf.or(rb[i]);
				}
			}
		} while(tCount<rCount);
	}


	private static BitSet ringBondSet(int[] vi, BondTable b) {
		BitSet ret = new BitSet();
		int vCount = vi.length;
		for (int i = 0; i < vCount; ++i) {
			// The last atom pairs with the first, closing the ring.
			ret.set(b.getBondIndex(vi[i], vi[(i + 1) % vCount]));
		}
		return ret;
	}

	private static BitSet atomIndexSet(int[] vi) {
		BitSet ret = new BitSet();
		for (int i = 0; i < vi.length; ++i) {
			ret.set(vi[i]);
		}
		return ret;
	}

	static boolean reflectionIsCloser(double cx, double cy, double ex, double ey
		, double[] rp1, double[] rp) {


		double[] c1 = new double[2];
		int i = 0;

		// Both the loop header and the body decrement i, so each pass reads one y and then one x.
		// The array must hold x,y pairs and have even length; an odd length reads index -1.
		for (i = rp1.length - 1; i >= 0; --i) {
			c1[1] += rp1[i--]; 
			c1[0] += rp1[i];
		}
		// This divides by the pair count, so rp1 {0,0, 2,0} gives the centroid (1,0). An empty
		// array divides 0.0 by 0 and gives NaN rather than throwing.
		c1[0] /= rp1.length/2;
		c1[1] /= rp1.length/2;
		double[] c2 = new double[2];
		for (i = rp.length - 1; i >= 0; ) {
			c2[1] += rp[i--];
			c2[0] += rp[i--];
		}
		c2[1] /= rp.length/2;
		c2[0] /= rp.length/2;

		//squared centroid distance before and after reflecting the first centroid
		double preMove = (c1[0] - c2[0]) * (c1[0] - c2[0]) + (c1[1] - c2[1]) * (c1[1] - c2[1]);
		reflectAcrossLine(cx, cy, ex, ey, c1);

		double postMove = (c1[0] - c2[0]) * (c1[0] - c2[0]) + (c1[1] - c2[1]) * (c1[1] - c2[1]);
	
		// True when mirroring the first set across the line would bring its centroid nearer the
		// second set's centroid.
		return preMove > postMove;
	}

//-----------------------------------------------------------------------------
//. change the vector of ring1's atoms
//-----------------------------------------------------------------------------
	static boolean layoutLargeRing(int ri, int[][] rs, double[][] rp, BitSet[] rb
		, Vector bs, MoleculeGraph gp, int level) {

		if (level > 3) {
			System.err.println("\t\tlarge Ring From Polygons");
		}
		//1. find shared points
		//2. compute initial coordinates
		double[] np = null;

		int[] vi = rs[ri];
		int rsize = vi.length;
		BitSet rf = rb[ri], nb = new BitSet();
		BitSet pf = new BitSet(), cf = new BitSet();

		for (int i = rs.length - 1; i >= 0; --i) {
			if (rs[i].length < 10) {
				nb.clear();
				nb.or(rf);
				nb.and(rb[i]);
				if (nb.cardinality() > 1) {
					for (int j = 0; j < rsize; ++j) {
						int p2 = vi[(j-1+rsize)%rsize], p3 = vi[j], p4 = vi[(j+1)%rsize];
						// A shared atom whose two ring neighbours are also shared lies inside the
						// shared path (cf); one at an end of the path goes to pf.
						if (nb.get(p3)) {
							if (nb.get(p2) && (nb.get(p4))) {
								cf.set(p3);
							} else {
								pf.set(p3);
							}
						}
					}
				}
			}
		}

		BondTable btable = gp.getBondTable();
		np = computeRingCoordinates(gp, vi, null, btable, 0);
		boolean filled = transformCisTrans(gp, vi, np, pf, cf, null, null, null, btable, level );

		if (!filled) {
			double swap = 0;
			//mirror the ring coordinates
			for (int i = 1; i < (rsize/2); ++i) {
				swap = np[2*i];
				np[2*i] = np[2*(rsize-i)];
				np[2*(rsize-i)] = swap;
				swap = np[2*i+1];
				np[2*i+1] = np[2*(rsize-i)+1];			
				np[2*(rsize-i)+1] = swap;
			}
			filled = transformCisTrans(gp, vi, np, pf, cf, null, null, null, btable, level );
		}
		if (level > 3) {
			System.err.println("large ring from polygons " + filled);
		}

		if (filled) {
			rp[ri] = np;
			for (int i = bs.size() - 1; i >= 0; --i) {
				BitSet s = (BitSet)bs.get(i);
				nb.clear();
				for (int j = s.nextSetBit(0); j >= 0 ; j = s.nextSetBit(j+1)) {
					nb.or(rb[j]);
				}
				nb.and(rf);
				int p2 = -1, p3 = -1;
				// p2 ends up as the first shared position in vi and p3 as the last.
				for (int j = 0; j < rsize; ++j) {
					if (nb.get(vi[j])) {
						if (p2==-1) p2 = j;
						else p3 = j;
					}
				}
				if (p2 >= 0 && p3 >= 0) {
					alignRingAtoms(p2, p3, rs, rp, ri, s);
					if (!fitsWithinTolerance(nb, rs, rp, ri, s)) {
						double px = rp[ri][2*p2], py = rp[ri][2*p2+1];
						double ppx = rp[ri][2*p3], ppy = rp[ri][2*p3+1];
						for(int j = s.nextSetBit(0); j >= 0; j = s.nextSetBit(j+1)) {
							Clean2D.reflectAcrossLine(px, py, ppx, ppy, rp[j]);
						}
					}
					// ri joins the polygon only after alignment, because alignRingAtoms moves
					// every ring in the set and rp[ri] is its reference.
					s.set(ri);
				}
			}
		}
		return filled;
	}

	static boolean fitsWithinTolerance(BitSet b, int[][] rs, double[][] rp, int ri, BitSet poly) {
		int[] vi = rs[ri];
		for (int i = 0, vn = vi.length; i < vn; ++i) {
			int p1 = vi[i];
			if (b.get(p1)) {
				double[] pi = {rp[ri][2*i], rp[ri][2*i+1]};
				double[] pi2 = findAtomCoordinates(p1, ri, rs, rp);
				// The test uses squared distance, so this threshold is about 0.513 in coordinate
				// units.
				if (((pi[0] - pi2[0])*(pi[0] - pi2[0]) + (pi[1] - pi2[1])*(pi[1] - pi2[1])) > 0.2635111111111111) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Marks each ring after ri that shares at least one atom with it; entries for ri and earlier
	 * rings stay false.
	 */
	private static boolean[] overlappingLaterRings(int ri, BitSet[] rfs) {
		int rL = rfs.length;
		boolean[] ans = new boolean[rL];
		BitSet rf = rfs[ri];

		BitSet rf2 = new BitSet();
		rf2.or(rf);

		for (int i = rL-1; i > ri; --i) {
			rf2.and(rfs[i]);

			if (rf2.cardinality() > 0) {
				ans[i] = true;
			}
			rf2.clear();
			rf2.or(rf);
		}
		return ans;
	}

	static void realignSharedRings(int ri, boolean[] fused, double[][] rp, int[][] rs
		, Vector pf, BitSet[] rf) {

		int[] vi = rs[ri];
		int rsize = vi.length;
		boolean[] cf = new boolean[fused.length];
		BitSet ans = new BitSet(), temp = new BitSet();
		BitSet temp2 = null;
		for (int i = fused.length-1; i >= 0; --i) {
			if (fused[i] && !cf[i]) {
				//rings fused with ri need a realign
				temp.clear();
				temp.or(rf[ri]);
				temp2 = null;
				for (int j = pf.size()-1; j >= 0; --j) {
					temp2 = (BitSet)pf.get(j);
					if (temp2.get(i)) {
						//found the polygon holding ring i
						break;
					}
					temp2 = null;
				}
				if (temp2 == null) {
					continue;
				}
				BitSet p2 = new BitSet();
				for (int j = temp2.nextSetBit(0); j >= 0; j = temp2.nextSetBit(j+1)) {
					p2.or(rf[j]);
					cf[j] = true;
				}
				temp.and(p2);
				int p3 = -1, p4 = -1;
				for (int j = rsize - 1; j >= 0; --j) {
					int i1 = vi[(j+rsize-1)%rsize];
					int i2 = vi[j];
					int i3 = vi[(j+1)%rsize];
					// p3 marks where a run of shared atoms starts in vi and p4 where it ends. A
					// lone shared atom only sets p3, so p4 stays -1 and nothing is aligned.
					if (p2.get(i2) && !p2.get(i1)) {
						p3 = j;
					} else if (p2.get(i2) && !p2.get(i3)) {
						p4 = j;
					}
				}
				if (p3 >= 0 && p4 >= 0) {
					BitSet r1 = new BitSet(rsize);
					r1.or(rf[ri]);
					double[] box = ringCentroidOfSet(rp[ri], vi, r1);

					double[] p5 = null;
					alignRingAtoms(p3, p4, rs, rp, ri, temp2); 

					double dist = 0;
					p5 = new double[2];
					int n = 0;
					for (int j = temp2.nextSetBit(0); j >= 0; j = temp2.nextSetBit(j+1)) {
						double[] ptmp = ringCentroid(rp[j]);
						p5[0] += ptmp[0];
						p5[1] += ptmp[1];
						++n;
					}
					p5[0] /= n;
					p5[1] /= n;
					dist = (box[0] - p5[0])*(box[0] - p5[0]) + (box[1] - p5[1])*(box[1] - p5[1]);
					dist = Math.sqrt(dist);
						
					double[] ptmp = new double[4];
					ptmp[0] = rp[ri][2*p3]; ptmp[1] = rp[ri][2*p3+1]; 
					ptmp[2] = rp[ri][2*p4]; ptmp[3] = rp[ri][2*p4+1];			
					for (int j = temp2.nextSetBit(0); j >= 0; j = temp2.nextSetBit(j+1)) {
						Clean2D.reflectAcrossLine(ptmp[0], ptmp[1], ptmp[2], ptmp[3]
							, rp[j]);
					}
					p5[0] = 0;
					p5[1] = 0;
					n = 0;
					for (int j = temp2.nextSetBit(0); j >= 0; j = temp2.nextSetBit(j+1)) {
						double[] ptmp2 = ringCentroid(rp[j]);
						p5[0] += ptmp2[0];
						p5[1] += ptmp2[1];
						++n;
					}		
					p5[0] /= n;
					p5[1] /= n;

					// This keeps whichever side puts the polygon's mean centroid farther from ri's
					// centroid; reflecting again across the same line restores the earlier
					// coordinates.
					if (dist > Math.sqrt((box[0] - p5[0])*(box[0] - p5[0]) + (box[1] - p5[1])*(box[1] - p5[1]))) {
						//reflect back.
						for (int j = temp2.nextSetBit(0); j >= 0; j = temp2.nextSetBit(j+1)) {
							Clean2D.reflectAcrossLine(ptmp[0], ptmp[1], ptmp[2], ptmp[3]
								, rp[j]);
						}
					}
					double[] rp2 = rp[ri];
					// ri's shared atoms then take the coordinates findAtomCoordinates returns, so
					// both copies agree.
					for (int j = rsize-1; j >= 0; --j) {
						if (p2.get(vi[j])) {
							double[] pcalc = findAtomCoordinates(vi[j],ri, rs, rp);
							rp2[2*j] = pcalc[0];
							rp2[2*j+1] = pcalc[1];
						}
					}
				} 
				temp2.set(ri);
			}
			ans.or(temp);
			cf[i] = true;
		}
	}

	static void mergeSetsWithAtom(Vector sets, int atom) {
		int sCount = sets.size();
				
		for (int i = 0; i < sCount; ++i) {
			BitSet b = (BitSet)sets.get(i);			
			if (b.get(atom)) {
				// It walks downward so removing element j does not shift the indices still to be
				// visited.
				for (int j = sCount-1; j >= i+1; --j) {					
					BitSet b2 = (BitSet)sets.get(j);
					if (b2.get(atom)) {
						b.or(b2);
						sets.removeElementAt(j);
					}
				}
				// Only the first set holding the atom absorbs the others; if no set holds it,
				// nothing changes.
				return;
			}
		}
	}

	//translate and rotate the polygon's rings so that ring positions p3, p4 are aligned.
	static void alignRingAtoms(int p3, int p4, int[][] rs, double[][] rp, int ri, BitSet poly) {
		double[] rp1 = rp[ri];
		int pi3 = rs[ri][p3];
		int pi4 = rs[ri][p4];

		double[] rft = findAtomCoordinates(pi3, ri, rs, rp);
		CTransform3D t = new CTransform3D();
		
		// This moves every ring of the polygon so atom pi3, as found by findAtomCoordinates, lands
		// on ri's position for it.
		t.setTranslation((rp1[2*p3] - rft[0]), rp1[2*p3+1] - rft[1], 0);
		for (int i = poly.nextSetBit(0); i >= 0; i = poly.nextSetBit(i+1)) {
			transformPoints2D(rp[i], t);
		}
		// pi4 is looked up again because the translation moved it; the rotation about pi3 then
		// turns it onto ri's direction to pi4.
		rft = findAtomCoordinates(pi4, ri, rs, rp);
		DPoint3 dp = new DPoint3();
		dp.x = rp1[2*p3];
		dp.y = rp1[2*p3+1];		
		t.setRotation(0.f, 0.f, 1.f, dp.angle2D(rp1[2*p4], rp1[2*p4+1]) - dp.angle2D(rft[0],rft[1]));
		t.setRotationCenter(dp);
		for (int i = poly.nextSetBit(0); i >= 0; i = poly.nextSetBit(i+1)) {
			transformPoints2D(rp[i], t);
		}
	}

	static void reflectAcrossLine(double x1, double y1, double x2, double y2, double[] rp) {
		double ux = 0, uy = 0, s = 0, s1 = 0;
		ux = x1 - x2; // p1 - p2
		uy = y1 - y2;
		// The two line points must differ; if s1 is 0, every coordinate becomes NaN.
		s1 = Math.sqrt(ux*ux+uy*uy);
		ux /= s1;
		uy /= s1;

		int i = 0;
		for (i = rp.length - 1; i >= 0; --i) {  
			double py = rp[i];
			double px = rp[i-1]; // (px,py) = pt
			// s is the projection onto the unit direction, and the result is twice the
			// perpendicular foot minus the point. For the line (0,0)-(1,0) and the point (2,3):
			// u=(-1,0), s=-2, foot (2,0), result (2,-3).
			s = (px-x1)*ux + (py-y1)*uy;
			rp[i] = -py + 2.f*(y1 + uy*s);
			rp[i-1] = -px + 2.f*(x1 + ux*s);
			--i;
		}
	}

	/**
	 * Rotates vi in place so the first cyclic pair with both atoms in b sits at 0 and 1: {a,b,c,d}
	 * with c,d in b becomes {c,d,a,b}. With no such pair, vi is unchanged and the result is false.
	 */
	static boolean rotateToSetEdge(int[] vi, MoleculeGraph gp, BitSet b) {	
		//idx such that idx, idx+1 are both in b...
		int vCount = vi.length;
		for (int i = 0; i < vCount; ++i) {
			int p1 = vi[i], p2 = vi[(i+1) % vCount];
			if (b.get(p1) && b.get(p2)) {
				//rotate
				int[] new_index = new int[vCount];
				System.arraycopy(vi, i, new_index, 0, vCount-i);
				System.arraycopy(vi, 0, new_index, vCount-i, i);
				System.arraycopy(new_index, 0, vi, 0, vCount);
				return true;
			}
		}
		return false;
	}


	private static void rearrangeRingOrder(int[] vi, int[] v2, BitSet b, MoleculeGraph g) {
		//if two rings are fused, and the second ring was
		//originally drawn in the opposite direction, then the ring-atoms
		//are reversed.
		int idx = -1, idx_n =-1;

		int vCount = vi.length;
		// Only non-wrapping pairs are tested here, while rotateToSetEdge also checks the
		// last-first pair.
		for (int j = 0; j < vCount-1; ++j) {
			int p1 = vi[j], p2 = vi[j+1];
			if (b.get(p1) && b.get(p2)) {
				idx = v2.length-1;
				while (idx >= 0 && v2[idx] != p1) { --idx; }
				if (idx < 0 && debugLevel2 == 1) {
					System.err.println(" Error rearranging rings at idx loc" );
				}
				idx_n = v2.length-1;
				while (idx_n >= 0 && v2[idx_n] != p2) { --idx_n; }
				if (idx_n < 0 && debugLevel2 == 1) {
					System.err.println(" Error rearrangingr rings at idx_n loc" );
				}
				vCount = v2.length;
				// p2 directly after p1 in v2 means both rings run the same way along the shared
				// edge.
				if ((idx+1) % vCount == idx_n) {
					reverseArray(vi);
				} else if (!((idx-1+vCount)%vCount == idx_n) && debugLevel2 == 1) {
					System.err.println(" Error rearranging rings "+idx+" "+idx_n);
				}
				break;
			}
		}
			//now be sure that the shared sets are arranged at the ring's start.
		if (!rotateToSetEdge(vi, g, b) && debugLevel2 == 1) {
			System.err.println(" Error rearrangingr rings" );
		}		
	}
}
