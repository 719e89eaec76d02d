package beldetia.calculations.clean;

import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.MulticenterSgroup;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Computes 2D coordinates for ring systems and uses each atom's z value as a scratch mark: FIXED_Z
 * for atoms already placed, SCALE_TEN for atoms of the ring system being cleaned, and atom or
 * group indices while cleaning a multicenter system.
 */
public class Clean2D implements StereoConstants
{   
    /**
     * Z value of atoms whose coordinates are already set
     */
    final static double FIXED_Z = 2.0;

    final static double SCALE_THREE = 3.0;

    final static double SCALE_FIVE = 5.0;

    /** Z value marking the atoms of the ring system being collapsed */
    final static double SCALE_TEN = 10.0;

    /** Stream used for debug output of intermediate molecules */
    FileOutputStream outputStream = null;

    final static int FLAG_BIT_8 = 8;

    MoleculeGraph molGraph;
        
    final static int FLAG_BIT_1 = 1;

    final static int FLAG_BIT_2 = 2;

    final static int FLAG_BIT_4 = 4;

    /**
     * Checks every not 0x200 flagged atom of the given rings against the
     * ring coordinates.
     * @param coords serialized coordinates
     * @param atomMap maps ring atom indices to coordinate indices
     * @param ringSet indices of the rings to check
     * @param rings array of rings
     * @param flags atom flags
     * @return false if a check fails, otherwise true
     */
    static boolean areRingPointsValid(double[] coords, int[] atomMap, BitSet ringSet,
                                      int[][] rings, int[] flags)
    {
        // An empty ringSet checks nothing and returns true.
        for(int j = ringSet.nextSetBit(0); j >= 0; j = ringSet.nextSetBit(j + 1)){
            int[] ring = rings[j];
            double[] rc = new double[ring.length*2];
            // Copies the ring's points in ring order, so isRingPointValid sees them as consecutive
            // polygon vertices; atomMap turns a ring atom into its coordinate pair index.
            for(int i = ring.length-1; i >= 0; --i){
                int k = atomMap[ring[i]];
                rc[i*2] = coords[k*2];
                rc[i*2 + 1] = coords[k*2 + 1];
            }
            for(int i = ring.length-1; i >= 0; --i){
                // Atoms flagged 0x200 are never checked, so a bad position on one of them cannot
                // fail the test.
                if((flags[atomMap[ring[i]]] & 0x200) == 0 && !isRingPointValid(i, rc))
                    return false;
            }
        }
        return true;
    }

    /**
     * Places the atoms of a single ring onto a regular polygon aligned to the
     * already fixed atoms. Does nothing if more than one ring is given.
     * @param ringSet indices of the rings
     * @param graph a Molecule instance
     * @param flags atom flags
     * @param rings array of rings
     * @param atoms atoms to place
     */
    static void placeSingleRing(BitSet ringSet, MoleculeGraph graph, int[] flags,
                                int[][] rings, BitSet atoms)
    {
        // ringSet must not be empty: nextSetBit(0) would return -1 and rings[-1] would throw.
        if(ringSet.cardinality() > 1)
            return;
        int[] ring = rings[ringSet.nextSetBit(0)];
        int len = ring.length;
        double[] rcoords = new double[len*2];
        fillRegularPolygon(rcoords);
        double[] coords = new double[len*2];
        int k = 0;
        // Coordinates are packed in ascending atom order, not ring order, so every atom in atoms
        // must be a member of this ring.
        for(int j = atoms.nextSetBit(0); j >= 0; j = atoms.nextSetBit(j + 1)){
            int index = indexOfValue(ring, j);
            coords[k++] = rcoords[index*2];
            coords[k++] = rcoords[index*2 + 1];
        }
        alignToFixedAtoms(coords, ring, graph, flags, atoms);
        int i = 0;
        for(int j = atoms.nextSetBit(0); j >= 0; j = atoms.nextSetBit(j + 1)){
            MolAtom atom = graph.getAtom(j);
            // Atoms already at FIXED_Z or flagged 0x200 keep their position, but i still advances
            // so the pairs stay aligned with the first loop. Placed atoms get FIXED_Z, which marks
            // them fixed for later steps.
            if(atom.getZ() != FIXED_Z && (flags[j] & 0x200) == 0)
                atom.setXYZ(coords[i*2], coords[i*2 + 1], FIXED_Z);
            i++;
        }
    }

    /**
     * Transforms the given coordinates using the first two fixed ring atoms.
     * An atom is fixed if it is flagged with 0x200 or its z value is FIXED_Z.
     * @param coords serialized coordinates to transform
     * @param ring ring atom indices
     * @param graph a Molecule instance
     * @param flags atom flags
     * @param atoms atoms the coordinates belong to
     */
    static void alignToFixedAtoms(double[] coords, int[] ring, MoleculeGraph graph,
                                  int[] flags, BitSet atoms)
    {
        int len = ring.length;
        BitSet fixed = new BitSet(flags.length);
        for(int i = 0; i < len; i++){
            int c = ring[i];
            if((flags[c] & 0x200) != 0 || graph.getAtom(c).getZ() == FIXED_Z)
                fixed.set(c);
        }
        // The two anchors are the lowest-indexed fixed atoms, not the first two in ring order.
        // With one fixed atom the second index is -1, and with none both are -1.
        int first = fixed.nextSetBit(0);
        transformCoordinates(first, fixed.nextSetBit(first + 1), coords, atoms, fixed,
                             true, graph, 0);
    }

    /**
     * Main coordinate cleaning routine for ring system.
     * The atoms of the given ring system are collected into a separate
     * molecule, cleaned and their coordinates are returned.
     * @param rings array of array of values each describing a ring
     */
    double[] cleanRingSystem(MoleculeGraph graph, BitSet[] srset, BitSet rset,
                             BitSet mcuset, int[][] rings, BondTable cssr, 
                             BitSet common, IntVector[] regsize, 
                             IntVector[] spiroAtoms, boolean nonPlane, 
                             String[] tga, int[] flags, int cleaningMethod,
                             PartialOptimization fr, boolean[] status)
    {
        // if there is a single ring, don't convert to multicenter
        if (cleaningMethod > 2)
            System.err.println("\tRings in system "+rset.toString());
        boolean u = false;
        if (rset.cardinality() == 1)
            u = true;
        // A single planar ring skips the ring system copy and takes its layout from the ring
        // fragment.
        if(u && !nonPlane)//CASE: one ring system
        {
            if (cleaningMethod > 2)
                System.err.println("\tTry one ring with cis trans ");
            int u1 = rset.nextSetBit(0);
            int[] ring = rings[u1];
            double[] st = collectRingFragment(graph, ring, common, cssr, cleaningMethod);
            mcuset.or(srset[u1]);
            // st is in ring order. bc lists the same points in ascending atom order of mcuset,
            // using each atom's position in ring to find its pair.
            double[] bc = new double[st.length];
            for(int i = 0, j = mcuset.nextSetBit(0); j >= 0;
                j = mcuset.nextSetBit(j + 1), i++){
                int l = indexOfValue(ring, j);
                bc[2*i] = st[2*l];
                bc[2*i + 1] = st[2*l + 1];
            }
            return bc;
        }
        //else mark the atoms of the ring system
        int ringb = 0;
        int M = 0;
        int n = graph.getAtomCount();

        // Tags every atom of the system with z == SCALE_TEN. The copy below is built from that
        // tag, so no atom may carry SCALE_TEN on entry, or atomMap would overflow.
        for( int j = rset.nextSetBit(0); j>=0; j = rset.nextSetBit(j+1)){
            int[] ring = rings[j];
            mcuset.or(srset[j]);
            for( int i = ring.length-1; i>=0; --i ){//FOR: each atom in this ring component
                int c = ring[i];
                // Atoms shared by fused rings are counted once. For example, two six-membered
                // rings sharing a bond give 12 ring entries but M = 10.
                if(graph.getAtom(c).getZ() != SCALE_TEN){
                    graph.getAtom(c).setZ(SCALE_TEN);
                    M++;
                }
            }
        }
        SelectionMolecule mcload = new SelectionMolecule();
        //maps the atoms of the ring system to the graph atom indices
        int[] atomMap = new int[M];
        BitSet atomfixed = new BitSet(M);//atoms having a ligand outside the ring system
        // Atoms are added in ascending graph index order. atomMap is later indexed by mcule atom
        // index, which assumes clonecopy keeps this order.
        for( int i = 0, j = 0; j < n; j++ ){//FOR: each graph atom
            MolAtom a = graph.getAtom(j);
            if( a.getZ() == SCALE_TEN ){//CASE: atom scaled
                mcload.add(a);
                if(isCommonElement(a))
                    ringb = 1;
                atomMap[i] = j;
                for(int k = 0; k < a.getBondCount(); k++){
                    // atomfixed is indexed by mcule atom index and marks atoms with a neighbour
                    // outside the system.
                    if(a.getLigand(k).getZ() != SCALE_TEN){
                        atomfixed.set(i);
                        break;
                    }
                }
                i++;
            }//end CASE: atom scaled
        }//end FOR: each graph atom
        // Only bonds with both ends inside the system are copied.
        for( int i = 0, j = graph.getBondCount(); i < j; i++ ){//FOR: each bond
            MolBond b = graph.getBond(i);
            MolAtom a = b.getAtom1();
            MolAtom l = b.getAtom2();
            if( a.getZ() == SCALE_TEN && l.getZ() == SCALE_TEN ){//CASE: bond in scale
                mcload.add(b);
            }//end CASE: bond in scale
        }//end FOR: each bond

        Molecule mcule = new Molecule();
        mcload.clonecopy(mcule);
        markBranchedHydrogens(mcule);
        mcule.setDim(0);

        //FOR: each intersection bond
        M = mcule.getBondCount();
        BitSet aromatic = new BitSet(M);
        for(int i = 0; i < M; i++){
            MolBond b = mcule.getBond(i);
            MolAtom a1 = b.getAtom1();
            int fromat = mcule.indexOf(a1); 
            MolAtom a2 = b.getAtom2();
            int toat = mcule.indexOf(a2);
            //search for connections
            MolAtom l1 = null;
            // l1 is some neighbour of a1 other than a2 within the copy. It stays null for a
            // terminal atom.
            if( a1.getBondCount() <= 1 )
                ;
            else if(a1.getLigand(0) == a2)
                l1 = a1.getLigand(1);
            else
                l1 = a1.getLigand(0);
            MolAtom l2 = null;
            if( a2.getBondCount() <= 1 )
                ;
            else if(a2.getLigand(0) == a1)
                l2 = a2.getLigand(1);
            else
                l2 = a2.getLigand(0);

            // Only double bonds with a further neighbour on both ends keep cis/trans bits. All
            // other copied bonds have bits 0xc0 cleared.
            if( l1 != null && l2 != null && b.getType() == 2 ){//CASE: o-o
                //get original bondindex
                int cssrIndex = cssr.getBondIndex(atomMap[fromat],atomMap[toat]); 
                if( (b.getFlags() & 0xc0) != 0 ){//CASE: bond has ez parity
                    int ll1 = mcule.indexOf(l1);
                    int ll2 = mcule.indexOf(l2);
                    MolBond ob = graph.getBond(cssrIndex);
                    // transform the cis/trans flags of the original bond to the copy
                    b.setFlags(ob.transformCT(graph.getAtom(atomMap[ll1]), 
                                              graph.getAtom(atomMap[ll2]), 
                                              ob.getFlags()));
                }//end CASE: bond has ez parity
                else{//CASE: a=a--a=a
                    // common is indexed by graph bond index, but aromatic is indexed by mcule bond
                    // index.
                    if( common.get(cssrIndex) )
                        aromatic.set(i);
                }//end CASE: a=a--a=a
            }//end CASE: o-o
            else b.setFlags(b.getFlags()&(~0xc0));
        }//end FOR: each intersection bond

        // collapse is the same object as aromatic, not a copy.
        BitSet collapse = aromatic;
        // The multicenter attempt runs only if some system atom passes isCommonElement and mcuset
        // does not already belong to a multicenter sgroup.
        if(ringb != 0 && !hasMulticenterSgroup(mcuset, (Molecule)graph)){//CASE: mcule has centric
            if (cleaningMethod > 2)
                System.err.println("\tCONVERT to MULTICENTER");
            if(cleanMulticenterSystem(mcule, graph, srset, atomMap,
                                      fr, cleaningMethod)){
                if (cleaningMethod > 2)
                    System.err.println("\tMULTICENTER clean successful");
                for(int i = mcuset.nextSetBit(0); i >= 0; 
                    i = mcuset.nextSetBit(i + 1) ){
                    flags[i] |= 0x4000;
                }
                return getCoordinates(mcule);
            }
            if (cleaningMethod > 2)
                System.err.println("\tMULTICENTER clean fail or not necessary");
        }//end CASE: mcule has centric
        // cage system if the number of rings differs from the cyclomatic number
        M = mcule.getBondCount() - mcule.getAtomCount() + 1;
        // Compares the number of rings with the cyclomatic number, bonds - atoms + 1. Naphthalene
        // gives 11 - 10 + 1 = 2, matching its 2 rings. Cubane gives 12 - 8 + 1 = 5, so a set of 6
        // rings for it is treated as a cage.
        boolean u1 = (rset.cardinality() != M);
        if(cleaningMethod > 2)
            System.err.println("\tCAGE root system "+u1+" common bonds "+
                               collapse.toString());
        if(u1)//CASE: cage system
        {
            boolean[] cageTemplate = new boolean[1];
            if(!tryCageTemplates(collapse, atomfixed, mcule, spiroAtoms, cageTemplate, cleaningMethod)){
                if(cleaningMethod > 1)
                    System.err.println("\tcage root template not found\n");
                setCageRingCoordinates( collapse, atomfixed, mcule, fr, 
                                        cleaningMethod );
            }
            else{
                // status may be null. It is cleared only when a template supplied the layout.
                if(status != null)
                    status[0] = false;
            }
            // 0x2000 is set on every cage atom whether or not a template matched. 0x200000 is set
            // only when tryCageTemplates reported it through cageTemplate.
            for(int j = mcuset.nextSetBit(0); j >= 0; 
                j = mcuset.nextSetBit(j + 1) ){
                flags[j] |= 0x2000;
            }
            if(cageTemplate[0]){
                for(int j = mcuset.nextSetBit(0); j >= 0; 
                    j = mcuset.nextSetBit(j + 1) ){
                    flags[j] |= 0x200000;
                }
            }
            return getCoordinates(mcule);
        }//end CASE: cage system
        else{//CASE: template
            boolean template = tryTemplates(collapse, null, mcule, regsize, tga, cleaningMethod);
            if(template){//CASE: template found
                if(cleaningMethod > 0 )System.err.println("\tCoordinate set from template");
                if(status != null)
                    status[0] = false;
                return getCoordinates(mcule);
            }//end CASE: template found
            else{//CASE: no template
                buildFromSimpleRings(mcule, collapse, fr, cleaningMethod);
                if(cleaningMethod > 0 )System.err.println("\tCoordinate set from simple rings");
                return getCoordinates(mcule);
            }//end CASE: no template
        }//end CASE: template
    }
    
    /**
     * Return the serialized coordinates of given graph
     * (x1,y1,x2,y2,x3,y3,...)
     * (z values are not returned)
     * @param graph a Molecule instance
     * @return serialized 2D coordinates
     */
    static double[] getCoordinates(MoleculeGraph graph)
    {
        // The result is in atom index order and drops z, so the z marks are not carried along.
        int n = graph.getAtomCount();
        double[] c = new double[2*n];
        for (int i = 0; i < n; i++){
            MolAtom a = graph.getAtom(i);
            c[2*i] = a.getX();
            c[2*i + 1] = a.getY();
        }
        return c;
    }
    
    /**
     * Set coordinates for one or conjunctive edge sharing cage rings. Place 
     * the largest ring found to a regular polygon then expand.
     * @param set cage root system common bonds
     * @param fr atoms used as colors in the largest ring search
     * @param graph a Molecule instance
     * @param fr1 optimization used if the layout needs it
     * @param cleaningMethod debug level
     */
    static void setCageRingCoordinates( BitSet set, BitSet fr,
                                                MoleculeGraph graph, PartialOptimization fr1, int cleaningMethod) 
    {
        if(cleaningMethod > 1)
            System.err.println("setCoordinatesForCageRingSystem ");
        // The search starts from the first common bond, or otherwise from the first atom in fr.
        int[] ring = getLargestSet(set, fr, graph);
        if( ring == null ){
            if(cleaningMethod > 1)
                System.err.println("getLargestSet fail");
            // Falls back to the first SSSR ring when the search is aborted at its depth limit.
            ring = graph.getSSSR()[0];
        }
        double[] rcoords = new double[ring.length*2];
        fillRegularPolygon(rcoords);

        for(int i = 0; i < ring.length; i++){
            graph.getAtom(ring[i]).setXYZ(rcoords[i*2], rcoords[i*2+1], FIXED_Z);
        }

        int[][] sssr = graph.getSSSR();
        int scount = sssr.length;
        BitSet m = null;

        // The marked set is re-read on each pass, so chains placed in one pass can anchor rings in
        // the next. The loop ends only when every atom is marked.
        for(int n = graph.getAtomCount(); countMarkedAtoms(graph) != n;){
            m = markedAtomSet(graph);
            for(int i = 0; i < scount; i++){
                int[] sr = extractFusedPath(sssr[i], m);
                if(sr != null){
                    placeChainLinearly(sr, graph);
                }
            }
        }
        if(checkMolCollapsion(graph))
            separateOverlappingAtoms(graph);

        // Optimization runs only when the built layout has some bond away from the target length.
        if( !allBondsNearLength(1.8479999999999999, graph) ){//CASE: layout needs optimalization
            if(cleaningMethod > 4)
                System.err.println("setCoordinatesForCageRingSystem optimalization");
            optimizeCoordinates(graph, null, fr1, 0, 0, cleaningMethod);
        }//end CASE: layout needs optimalization
    }

    /**
     * Returns first largest possible ring as int[] or null is no ring found.
     * Used by setCageRingCoordinates()
     * @param origo bonds, the first atom of the first one is the start of the search
     * @param colorset colored atoms
     * @param graph a Molecule instance
     * @return first largest possible ring as int[] or null is no ring found
     */
    static int[] getLargestSet( BitSet origo, BitSet colorset, MoleculeGraph graph )
    {
        int[][] adjmatrix = graph.getCtab();
        //collect startpoints
        int n=0;
        // With neither set given, the search starts at atom 0.
        if( origo != null && origo.cardinality() > 0 )//CASE: origo of sssr system given
            n=graph.indexOf(graph.getBond(origo.nextSetBit(0)).getAtom1());
        else if( colorset != null && colorset.cardinality() > 0 ){//CASE: colored set given
            n = colorset.nextSetBit(0);
        }

        IntVector largest = new IntVector();
        BitSet mset = new BitSet();

        IntVector path = new IntVector();

        // path holds the level at index 0 and the count of colored atoms on the chain at index 1.
        // Chain atoms start at index 2.
        path.add(0);    // level
        path.add(0);    // color
        if(findRingPath(n, -1, adjmatrix, path, mset, largest, colorset, 10000)){//CASE: search finished
            // Drops the color count, leaving only ring atoms.
            largest.remove(0);
            return largest.toArray(); 
        }//end CASE: search finished
        return null;
    }

    /**
     * Recursive algorithm to find the longest ring
     * @param node current node
     * @param parent parent of the current node
     * @param table adjacent matrix of the molecule
     * @param path actual chain, path[0]=level,path[1]=color
     * @param mset set of atoms already in chain
     * @param longest longest ring found
     * @param colorset molecule atoms colored bitset
     * @param maxlvl max. level of iteration
     * @return true if iteration at this node is finished, false on error
     */
    static boolean findRingPath( int node, int parent, int[][] table, 
                                         IntVector path, BitSet mset, IntVector longest, 
                                         BitSet colorset, int maxlvl ) 
    {
        // A revisited atom always ends this branch. It closes a ring only if it is the chain's
        // start atom, path[2].
        if (mset.get(node)){/* Have we already been here? */
            // Longer rings win. On equal length, the ring with more colored atoms wins, because
            // longest[0] holds its color count.
            if( path.size() > 2 && path.get(2) == node &&
                ( ( path.size()-1 > longest.size() ) || 
                  ( path.size()-1 == longest.size() && longest.get(0) < path.get(1) ) ) ){//CASE: longer ring found
                longest.clear();
                longest.addAll(path);
                longest.remove(0);
            }//end CASE: longer ring found
            return true;
        }
        path.add(node);

        int level = path.get(0);
        // Aborting returns false all the way up, so getLargestSet returns null.
        if(level > maxlvl)/* too deep, no ring found */
            return false;
        path.set(0, level++);
        mset.set(node);
        int n = path.get(1);
        if(colorset.get(node))
            path.set(1, ++n);/* color our current atom */

        /* Try every bond from this atom. */
        int bc = table[node].length;
        for(int i = 0; i < bc; i++){
            int bondatom1 = table[node][i];
            if(bondatom1 == parent)
                continue;// undirected graph turn back not allowed
            if(!findRingPath(bondatom1,node,table,path,mset, longest, colorset,maxlvl)) {/*Ouch. Progress stopped */
                return false; /* Nothing's going to work now. */
            }
        }/* for each connected atom */
        // Backtracking undoes the append, the visit mark and the coloring, so sibling branches can
        // reuse this atom.
        path.remove(path.size()-1);
        mset.clear(node);
        n = path.get(1);
        if(colorset.get(node))
            path.set(1, --n);/* We're moving. Un-color this atom */
        return true;
    }

    /**
     * Removes the collapsable atoms shared by several rings, groups the 
     * remaining basic fragments into multicenter groups if there are more 
     * than one, and cleans the molecule. The coordinates are copied back
     * into mcule.
     * @param mcule the ring system molecule
     * @param graph the original molecule
     * @param srset atom sets of the rings
     * @param atomMap maps mcule atom indices to original atom indices
     * @param FRed optimization used if needed
     * @param cleaningMethod debug level
     * @return the result of the cleaning, false if the system is not
     * suitable
     */
    static boolean cleanMulticenterSystem( MoleculeGraph mcule, MoleculeGraph graph, 
                                                   BitSet[] srset, int[] atomMap, 
                                                   PartialOptimization FRed,
                                                   int cleaningMethod )
    {
        //set z to the atom index so the basic fragments keep the original indices
        Molecule mcload = (Molecule) mcule.clone();
        int n=mcload.getAtomCount();
        // Each atom's z becomes its own index, so atoms inside the fragments found after removals
        // can be traced back to mcule indices.
        for(int i = n-1; i >= 0; --i){
            mcload.getAtom(i).setZ(i);
        }

        //save the set associated with the id
        BitSet[] setm = new BitSet[n];
        // ctab is taken from the unmodified mcule, so neighbour ids stay mcule indices after atoms
        // are removed from mcload.
        int[][] ctab = mcule.getCtab();
        int m = 0;
        boolean isRinghead[] = new boolean[n];
        // The loop runs in descending order so that removeAtom(i) leaves the lower indices still
        // to visit unchanged. setm is filled in this same descending order.
        for(int i=n-1; i>=0; --i){
            MolAtom a = mcload.getAtom(i);
            int[] ids = ctab[i];
            int[] orig = mapArray(ids, atomMap);
            if(isCommonElement(a) && allAtomsInSets(orig, srset)){//CASE: collapsable
                BitSet bset = new BitSet(n);
                for(int j = ids.length-1; j >= 0; --j)bset.set(ids[j]);

                isRinghead[i] = true;
                mcload.removeAtom(i);
                setm[m++] = bset;
            }//end CASE: collapsable
        }//end FOR: each atom in collapse mcule
        // With no collapsable atom the system is not treated as multicenter.
        if(m < 1)
            return false;//no collapsable atoms

        BitSet[] setid = new BitSet[m];
        System.arraycopy(setm,0,setid,0,m);
        MoleculeGraph[] basicfrags =mcload.findBasicFrags(SelectionMolecule.class);

        int bcount = basicfrags.length;
        boolean iscyclic = false;
        for(int i = 0; i < bcount && !iscyclic; ++i){
            if(basicfrags[i].getSSSR().length!=0)
                iscyclic = true;
        }
        // Returns false if no remaining fragment contains a ring.
        if(!iscyclic)
            return false;

        Molecule scaledmcule;
        boolean u;
        if(bcount == 1){//CASE: single basic fragment, no multicenter
            scaledmcule =(Molecule)mcule.clone();
            BitSet blength = new BitSet();

            List deletedbonds = new ArrayList();
            MolAtom fatom=null;
            int oratcount = 0;
            for(int i=n-1; i>=0; --i){
                MolAtom a=scaledmcule.getAtom(i);
                if(isCommonElement(a)){//CASE: detach atom
                    oratcount++;
                    fatom=a;
                    int[] ids = ctab[i];
                    // Bonds are removed from the highest index down so ids[b] stays paired with
                    // bond b. This assumes a's bond order matches its ctab row.
                    for(int b = a.getBondCount()-1; b >= 0; --b){
                        MolBond mb = a.getBond(b);
                        deletedbonds.add(mb);
                        scaledmcule.removeBond(mb);
                        blength.set(ids[b]);
                    }
                }//end CASE: detach atom
            }
            u = Cleaner.clean(scaledmcule,2,null);
            double[] pid = centerOfSet(blength, scaledmcule);

            // A single detached atom goes to the centre of the neighbours collected in blength.
            // With several, the bonds are restored and the layout optimized instead.
            if(oratcount == 1)fatom.setXYZ(pid[0], pid[1], 0);
            else{
                for(int i = deletedbonds.size()-1; i >= 0; --i)
                    scaledmcule.add((MolBond)deletedbonds.get(i));
                int[] rset = new int[n];
                for(int i = 0; i < n; i++){
                    // 0 marks detached atoms and 1 marks the rest.
                    rset[i] = isCommonElement(scaledmcule.getAtom(i)) ? 0 : 1;
                }
                optimizeCoordinates(scaledmcule, rset, FRed, 8, 1, cleaningMethod);
            }
        }//end CASE: no multicenter
        else{//CASE: multicenter
            //mapping basicfragment and atom belongings
            scaledmcule = (Molecule)mcule.clone();
            for( int i = 0, j = basicfrags.length; i < j; i++ ){//FOR: each multicenter group
                MoleculeGraph actbf = basicfrags[i];
                int groupid = i;
                for(int k = actbf.getAtomCount()-1; k >= 0; --k){//FOR: each atom
                    // z still holds the mcule index set on mcload.
                    int index = (int)actbf.getAtom(k).getZ();
                    scaledmcule.getAtom(index).setZ(groupid);
                }//end FOR: each atom
            }//end FOR: each multicenter group
            clearAromaticFlags(scaledmcule);

            MulticenterSgroup[] sgroups = new MulticenterSgroup[bcount];
            BitSet[] setbf = new BitSet[bcount];
            for(int m1 = 0; m1 < bcount; ++m1){//FOR: each basic fragment
                sgroups[m1] = new MulticenterSgroup(scaledmcule);
                BitSet currbs = new BitSet();
                MoleculeGraph actbf = basicfrags[m1];
                for(int k=actbf.getAtomCount()-1; k>=0; --k){//FOR: each atom in fragment
                    MolAtom actat = actbf.getAtom(k);
                    int index = (int)actat.getZ();
                    currbs.set(index);
                    scaledmcule.setSgroupParent(scaledmcule.getAtom(index),sgroups[m1], true);
                }//end FOR: each atom in fragment
                sgroups[m1].addCentralAtom();
                setbf[m1] = currbs;
            }//end FOR: each basic fragment

            // ht is filled in the same descending order as setm, so ht[fn] belongs to the same
            // collapsed atom as setid[fn].
            int fn = 0;
            BitSet[] ht = new BitSet[m];
            BitSet ta=new BitSet(n);
            for(int i=n-1; i>=0; --i){//FOR: each collapsed atom
                if(!isRinghead[i])
                    continue;
                BitSet bs = new BitSet(n);
                for( int j = bcount-1; j >= 0; --j ){//FOR: each basic fragment
                    ta.clear();ta.or(setbf[j]);ta.and(setid[fn]);
                    // Only neighbours with at least two members in one fragment are routed to that
                    // fragment's central atom.
                    if(ta.cardinality() > 1)
                        bs.or(ta);
                }//end FOR: each basic fragment
                ht[fn++] = bs;
            }//end FOR: each collapsed atom

            int ri=0;
            IntVector ivm = new IntVector();
            // Same descending order again, so ht[ri] matches this atom.
            for(int i = n-1; i >= 0; --i ){//FOR: each collapsed atom
                MolAtom patom = scaledmcule.getAtom(i);
                if(!isRinghead[i])
                    continue;

                ivm.clear();
                int[] ids = ctab[i];
                //replace the bonds to the fragments by bonds to their central atoms
                for(int k = patom.getBondCount()-1; k >= 0; --k){
                    // Fragment atoms carry their group id in z. Other collapsed atoms do not,
                    // which is why !isRinghead[toid] guards the use of group.
                    int group = (int)patom.getLigand(k).getZ();
                    int toid = ids[k];
                    if(ht[ri].get(toid)){
                        scaledmcule.removeBond(patom.getBond(k));
                        // Bonds to other collapsed atoms are removed without a replacement. ivm
                        // keeps one new bond per group.
                        if(!isRinghead[toid] && !ivm.contains(group))
                            ivm.addElement(group);
                    }
                }
                for(int k = ivm.size()-1; k >= 0; --k){
                    MolAtom nm1 = sgroups[ivm.get(k)].getCentralAtom();
                    scaledmcule.add(new MolBond(patom, nm1, 9));
                }
                ri++;
            }//end FOR: each collapsed atom
            m = 0;
            //remove the unlinked multicenter groups
            for(int i = bcount-1; i >= 0; --i){
                // A central atom with no bonds means no collapsed atom reaches that group, so the
                // group is dissolved.
                MulticenterSgroup actsg = sgroups[i];
                MolAtom na = actsg.getCentralAtom();
                if(na.getBondCount() == 0){//CASE: multicenter is unlinked
                    actsg.removeAtom(na);
                    scaledmcule.ungroupSgroup(actsg);
                    m++;
                }//end CASE: multicenter is unlinked
            }
            // If every group was dissolved, there is nothing to clean.
            if(bcount == m)
                return false;
            u = Cleaner.clean(scaledmcule,2,null);
        }//end CASE: multicenter
        copyCoordinates(scaledmcule,mcule);
        return u;
    }
    
    /**
     * Returns true if all the atoms in the array are part of at least two of
     * the given bitsets.
     * @param atoms 
     * @param setn 
     * @return true if all the atoms in the array are part of at least two of
     * the given bitsets
     */
    static boolean allAtomsInSets(int[] atoms, BitSet[] setn)
    {
        for(int j = 0; j < atoms.length; j++){//FOR: all ctab atoms
            int c = 0;
            int l = 0;
            // Counting stops at two. An empty atoms array returns true.
            for(; l < setn.length && c < 2; l++){
                if(setn[l].get(atoms[j]))
                    c++;
            }
            if(c < 2)
                return false;
        }//end FOR: all ctab atoms
        return true;
    }


    /**
     * Returns true if both arguments are in at least one set registered in
     * the setn bitset array. 
     * @param i 
     * @param j 
     * @param setn 
     * @return true if both arguments are in at least one set registered in
     * the setn bitset array
     */
    static boolean areInSameSet( int i, int j, BitSet[] setn ) 
    {
        for(BitSet bs : setn)
            if(bs.get(i) && bs.get(j))
                return true;
        return false;
    }

    /**
     * Copy the coordinates of source molecule atoms into the coordinates of
     * corresponding atoms in the destination molecule and set their z to 
     * FIXED_Z.
     * @param source 
     * @param dest 
     */
    static void copyCoordinates(MoleculeGraph source, MoleculeGraph dest)
    {
        // Atoms are paired by index over dest's atoms only, so extra atoms at the end of source
        // are ignored. Every copied atom is marked FIXED_Z.
        int n = dest.getAtomCount();
        DPoint3 pc = new DPoint3();
        for(int i = 0; i < n; ++i){
            MolAtom d = dest.getAtom(i);
            source.getAtom(i).getLocation(pc);
            d.setLocation(pc);
            d.setZ(FIXED_Z);
        }
    }

    /**
     * Build plane coordinates of the given ring system from its single rings.
     * @param mcule a Molecule instance
     * @param common common bonds
     * @param fr1 optimization used if the layout needs it
     * @param cleaningMethod debug level
     */
    void buildFromSimpleRings(MoleculeGraph mcule, BitSet common,
                              PartialOptimization fr1, int cleaningMethod)
    {
        if(cleaningMethod > 2)
            System.err.println("\tTry build system from single rings, common bonds "+common);

        int[][] cssr = mcule.getCSSR();
        // Rings are joined in order of their length after sorting.
        sortByLength(cssr);
        if( !joinRings(mcule, cssr, common, fr1, cleaningMethod)){//CASE: join from single rings failed
            if(cleaningMethod > 4)System.err.println("\tjoin from single rings failed");
            // Clears the fixed marks left by the failed join before building again.
            setAllZ(mcule, 0.0);
            buildFromSingleRings(mcule, cssr, common, cleaningMethod);
        }//end CASE: join from single rings failed
        else{
            if(cleaningMethod > 2)System.err.println("\tjoinFromSingleRings success");
        }
        if(cleaningMethod > 7){
            System.err.println("Molecule After SimpleRing build saved to save.sdf");
            saveToStream(cloneWithZMarks(mcule), null, outputStream, "After SimpleRing build");
        }
        if(checkMolCollapsion(mcule))
            separateOverlappingAtoms(mcule);

        if( !allBondsNearLength(1.8479999999999999, mcule) ){//CASE: structure needs optimalization
            if(cleaningMethod > 4)
                System.err.println("\tbuildFromSimpleRings optimalization");
            int atomCount = mcule.getAtomCount();
            int[] u = new int[atomCount];
            // common is indexed by mcule bond index here. Atoms on common bonds get FLAG_BIT_1 for
            // the optimization.
            for( int i = mcule.getBondCount()-1; i >= 0; --i ){//FOR: each common bond
                if( common.get(i) ){
                    MolBond b = mcule.getBond(i);
                    u[mcule.indexOf(b.getAtom1())] |= FLAG_BIT_1;
                    u[mcule.indexOf(b.getAtom2())] |= FLAG_BIT_1;
                }
            }//end FOR: each common bond
            optimizeCoordinates(mcule, u, fr1, 12, 1, cleaningMethod);
            if( cleaningMethod > 7 ){
                System.err.println("Molecule After optimalization saved to save.sdf");
                saveToStream(mcule, null, outputStream, "After SimpleRing build optimalization");
            }
        }//end CASE: structure needs optimalization
    }
}
