package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CNode;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.util.ArrayTools;

import java.util.Vector;

public class Parity extends MarvinModule implements StereoConstants
{

/**
 * Atomic numbers that isNotQueryOrPseudo rejects in the same way as query atoms: a candidate with
 * any neighbour carrying one of them is never marked as a stereo centre.
 */
static final int PSEUDO_ATNO_110 = 110;

static final int PSEUDO_ATNO_238 = 238;

static final int PSEUDO_ATNO_112 = 112;

static final int PSEUDO_ATNO_113 = 113;

static final int PSEUDO_ATNO_115 = 115;

/**
 * Wedge bits in bond and atom flags. Masking with PARITY_UNDEFINED (16 | 32 = 48) extracts both
 * bits, and XOR with 48 swaps up and down, so 16 ^ 48 = 32.
 */
static final int WEDGE_UP = 16;

static final int WEDGE_DOWN = 32;

/**
 * Both wedge bits set. The same value marks an undefined or wavy wedge on a bond and an
 * undetermined atom parity.
 */
static final int PARITY_UNDEFINED = 48;

static final int ZERO_PARITY = 0;

/**
 * Same value as PARITY_UNDEFINED. Every comparison between a target parity and a computed one
 * first maps this value to ZERO_PARITY, so an ambiguous centre and an unspecified one count as
 * equal.
 */
static final int PARITY_AMBIGUOUS = 48;

/**
 * Upper bound on visitCount during the ring path search. Going past it makes searchRingPath report
 * a hit, which keeps the atom a candidate.
 */
static final int MAX_SEARCH_STEPS = 1000000;

/**
 * Atomic number treated as an R-group. In the rank keys it sorts just before hydrogen, through
 * LARGE_RANK_MINUS_ONE.
 */
static final int R_GROUP_ATNO = 111;

/**
 * Rank key for a hydrogen ligand, or for the implicit fourth position of a three-connected centre.
 * It is larger than any atom index used as a rank.
 */
static final int LARGE_RANK = Integer.MAX_VALUE;

/**
 * Rank key for an R-group ligand, or for the lone pair of a three-connected P or S centre.
 */
static final int LARGE_RANK_MINUS_ONE = LARGE_RANK - 1;

/**
 * Base key for ligands that a ranking pass leaves unranked. Adding the slot keeps these keys above
 * every ranked key (atno << 16 with atno at most 109), so they end up last and keep their slot
 * order.
 */
static final int RANK_OFFSET = 0x7fff0000;

/**
 * Relative threshold: a triple product t with t*t below EPSILON times the three squared vector
 * lengths is treated as planar.
 */
static final double EPSILON = 1.0E-16;

/**
 * Graph that every command reads and edits. It is either the source graph itself or its
 * S-group-expanded copy.
 */
private MoleculeGraph workGraph = null;

/**
 * Graph passed to initialize. Parity changes made on workGraph are copied back here when the two
 * differ.
 */
private MoleculeGraph sourceGraph = null;

/**
 * Source bond index to workGraph bond index. It is only filled when workGraph is an expanded copy;
 * negative entries are skipped when copying back.
 */
private int[] bondMap = null;

/**
 * Source atom index to workGraph atom index, filled under the same condition as bondMap.
 */
private int[] atomMap = null;

/**
 * Taken from the source graph's grinv change counter at initialize and incremented when
 * firstAtomOnly changes; command 10 returns it.
 */
private long changeCount = 0L;

/**
 * Number of path extensions in the current ring search. checkRingPaths resets it for each atom.
 */
private int visitCount = 0;

/**
 * Aromatized clone of workGraph. It is built only inside computeCachedParity and dropped again at
 * the end of the same call.
 */
private MoleculeGraph aromaticCopy = null;

/**
 * True while parityResult matches the current wedges and flags. Every setter clears it, which
 * forces getRankedParity to recompute.
 */
private boolean cacheValid = false;

/**
 * ctab[a] lists the neighbour atom indices of a. Several loops assume this order matches the
 * atom's bond order, so ctab[a][i] is the far end of atom.getBond(i).
 */
private int[][] ctab = null;

/**
 * btab[a][b] is the index of the bond between atoms a and b.
 */
private int[][] btab = null;

/**
 * Candidates without query or pseudo-atom neighbours. Only these get computed parities in
 * getRankedParity.
 */
private boolean[] stereoCenter = null;

/**
 * Atoms that may carry stereo. markNonZero only ever sets entries, so specifying a parity makes an
 * atom a candidate for good.
 */
private boolean[] stereoCandidate = null;

/**
 * Bonds lying on at least one SSSR ring.
 */
private boolean[] ringBond = null;

/**
 * 0D parity per atom: the atom's flag bits for candidates (48 when unset) and 0 for all others.
 */
private int[] parity0D = null;

/**
 * 2D: whether a candidate atom has a wedged bond. Backtracking also records here which atoms had
 * their wedges stepped. In 3D every entry is true.
 */
private boolean[] wedgedAtom = null;

/**
 * Snapshot of atom coordinates taken at initialize, stored as x, y, z triplets, so atom i starts
 * at 3 * i.
 */
private double[] coords = null;

/**
 * Per-atom flags snapshotted at initialize, used by computeStoredParity instead of querying atoms.
 */
private boolean[] hydrogenAtom = null;

private boolean[] rGroupAtom = null;

/**
 * 2D and 3D parity per atom as computed at initialize. setAtomParity updates only the entry it was
 * asked to set.
 */
private int[] parity2D = null;

/**
 * Ranked parities written by computeCachedParity, valid while cacheValid holds.
 */
private int[] parityResult = null;

/**
 * Number of SSSR rings each atom lies on.
 */
private int[] ringCount = null;

/**
 * Length of the first SSSR ring that contains each atom, or 0 for chain atoms. It serves as the
 * weight in rankLigandsByWeight.
 */
private int[] ringSize = null;

/**
 * Whether GUI contraction was on when suspendGUIContraction turned it off, so
 * restoreGUIContraction knows whether to turn it back on.
 */
private boolean guiContracted = false;

/**
 * When true, a wedge counts only at the atom where the bond starts (node1), and the refining paths
 * in setAllParities are allowed to run.
 */
private boolean firstAtomOnly = true;

/**
 * Loads the DiGraphElement class early and reports a failure.
 */
static
{
    try
    {
        // A failure is only printed, so class initialization of Parity still completes.
        Class.forName("beldetia.marvin.modules.DiGraphElement");
    }
    catch (Exception ex)
    {
        System.err.println(
                "could not load module from Parity: " + ex.getMessage());
    }
}


/**
 * Dispatches on the argument's runtime type. For int[], the first element is a command code: 1 get
 * parity, 2 set parity, 3 get ranked parity, 4 set ranked parity, 5 candidate test, 6 and 8 set
 * all parities without and with refinement, 7 reapply, 10 change count. Any other code, and any
 * branch that falls through, returns null. Every int[] command reads state built by the
 * MoleculeGraph branch.
 */
public Object modfunc(Object arg)
{

    if (arg instanceof int[])
    {
        int[] iarg = (int[])arg;
        if (iarg[0] == 0)
        {
            // do nothing
        }
        else if (iarg[0] == 1)
        {
            int p = getStereoParity(iarg[1]);
            return new Integer(p);
        }
        else if (iarg[0] == 2)
        {
            boolean b = setAtomParity(iarg[1], iarg[2]);
            return new Boolean(b);
        }
        else if (iarg[0] == 3)
        {
            int p = getRankedParity(iarg[1]);
            return new Integer(p);
        }
        else if (iarg[0] == 4)
        {
            boolean b = setRankedParity(iarg[1], iarg[2]);
            return new Boolean(b);
        }
        else if (iarg[0] == 5)
        {
            boolean b = isStereoCandidate(iarg[1]);
            return new Boolean(b);
        }
        else if (iarg[0] == 6)
        {
            // The command code is dropped; the remaining elements must number exactly the atoms of
            // workGraph, or setAllParities returns false.
            int[] ia = new int[iarg.length - 1];
            System.arraycopy(iarg, 1, ia, 0, ia.length);
            boolean b = setAllParities(ia, false);
            return new Boolean(b);
        }
        else if (iarg[0] == 8)
        {
            int[] ia = new int[iarg.length - 1];
            System.arraycopy(iarg, 1, ia, 0, ia.length);
            boolean b = setAllParities(ia, true);
            return new Boolean(b);
        }
        else if (iarg[0] == 7)
        {
            boolean b = reapplyParities();
            return new Boolean(b);
        }
        else if (iarg[0] == 10)
        {
            return new Long(changeCount);
        }
    }
    else if (arg instanceof MoleculeGraph)
    {
        // Rebuilds all per-molecule state; earlier tables are discarded.
        initialize((MoleculeGraph)arg);
    }
    else if (arg instanceof Object[])
    {

        Object[] oa = (Object[])arg;
        MoleculeGraph mol = (MoleculeGraph)oa[0];

        // The Object[] forms act on the graph in oa[0] and leave the cached fields of this
        // instance untouched.
        if (oa[1] instanceof MolAtom)
        {
            int[] ringCount = countRingMembership(mol);

            MolAtom atom = (MolAtom)oa[1];
            int parity;
            if (mol.getDim() < 2)
            {
                // Mask 112 keeps the two wedge bits and the 0x40 bit of the atom flags.
                parity = atom.getFlags() & 112;
            }
            else
            {
                parity =
                        computeLocalParity(mol, atom, ringCount, firstAtomOnly);
            }

            return new Integer(parity);

        }
        else if (oa[1] instanceof int[])
        {
            // Finds which of the atoms oa1[2..] ranks highest around atom oa1[1] across double
            // bond oa1[0]. The result is an atom index in mol's numbering, or -1 when the bond is
            // not double or the best rank is tied.
            int[] bondMap = new int[mol.getBondCount()];
            int[] atomMap = new int[mol.getAtomCount()];

            MoleculeGraph workMol = expandGraphForStereo(mol, bondMap, atomMap);

            int[] oa1 = (int[])oa[1];
            int bondIdx = oa1[0];
            int startAtom = oa1[1];
            int[] prev = new int[oa1.length - 2];

            // The indices given are source indices, so they are translated into the expanded copy.
            // With no copy, atomMap and bondMap stay all zero and must not be used.
            if (workMol != mol)
            {
                bondIdx = bondMap[oa1[0]];
                startAtom = atomMap[oa1[1]];
                for (int i = 0; i < prev.length; i++)
                {
                    prev[i] = atomMap[oa1[i + 2]];
                }
            }
            else
            {
                System.arraycopy(oa1, 2, prev, 0, prev.length);
            }

            // only double bonds are handled
            MolBond bond = workMol.getBond(bondIdx);
            if (bond.getType() != 2)
            {
                return new Integer(-1);
            }

            // indexOfMin picks the lowest order value, meaning the highest priority; it returns -3
            // on a tie and -1 for an empty list.
            int[] ranks = computeParityOrderGraph(prev, startAtom, workMol, false, null);
            int i = indexOfMin(ranks);
            if (workMol != mol && i >= 0)
            {
                // Maps the work-graph atom back to its source index by searching atomMap for it.
                i = indexOfValue(prev[i], atomMap);
                return new Integer(i);
            }
            return new Integer(i < 0 ? -1 : prev[i]);
        }
        else if (oa[1] instanceof Integer)
        {
            int[] ringCount = countRingMembership(mol);

            int atomIdx = ((Integer)oa[1]).intValue();
            // oa[2] holds per-atom parities used to break ties in the branch ranking; any other
            // type yields null.
            if (oa[2] instanceof int[])
            {
                int parity =
                        computeAtomParity(mol, atomIdx, (int[])oa[2], ringCount,
                                firstAtomOnly);
                return new Integer(parity);
            }
            return null;
        }
        else if (oa[1] instanceof Boolean)
        {
            boolean b = ((Boolean)oa[1]).booleanValue();
            // oa[2] is the target parity per atom and b selects the refining mode of
            // applyParities.
            b = applyParities(mol, (int[])oa[2], b);
            return new Boolean(b);
        }

    }
    else if (arg instanceof Boolean)
    {
        Boolean b = (Boolean)arg;
        useOnlyFirstAtom(b);
    }

    return null;

}

public void useOnlyFirstAtom(boolean b)
{
    // The change counter moves only on an actual change, so repeating the same setting is not
    // reported through command 10.
    if (b != this.firstAtomOnly)
    {
        this.firstAtomOnly = b;
        ++changeCount;
    }
}

boolean isStereoCandidate(int idx)
{

    // Below four atoms initialize returns before the candidate table exists, so the guard must
    // come before the array read.
    if (workGraph.getAtomCount() < 4)
    {
        return false;
    }

    return stereoCandidate[idx];

}

int getStereoParity(int idx)
{
    if (workGraph.getAtomCount() < 4)
    {
        return ZERO_PARITY;
    }

    // parity2D also holds the 3D results, so every non-zero dimension reads it.
    if (workGraph.getDim() == 0)
    {
        return parity0D[idx];
    }
    else
    {
        return parity2D[idx];
    }
}

static boolean isChiralAtom(MoleculeGraph mol, int idx)
{
    // Decides whether an atom already carries explicit stereo: in 0D only an exact up or down flag
    // counts, in 2D any wedged bond counts, and every other dimension answers true.
    int dim = mol.getDim();

    if (dim == 0)
    {

        int parity = mol.getAtom(idx).getFlags() & 112;
        return parity == WEDGE_UP || parity == WEDGE_DOWN;

    }
    else if (dim == 2)
    {
        return mol.getAtom(idx).hasWedgedBond();
    }

    return true;

}

boolean reapplyParities()
{

    // Reads the cached parity of every atom and writes it back through the setter for the
    // dimension, which rebuilds the 2D wedges from scratch. A 3D graph returns false.
    int[] ret = new int[workGraph.getAtomCount()];

    for (int i = 0; i < workGraph.getAtomCount(); i++)
    {
        // get parity of workGraph for each atom
        ret[i] = getStereoParity(i);
    }

    final int dim = workGraph.getDim();
    if (dim == 2)
    {
        return setParities2D(ret);
    }
    else if (dim == 0)
    {
        return setAtomParities(ret);
    }
    else
    {
        return false;
    }

}

/**
 * Replaces every atom's parity at once. In 2D with refine set, it first edits the wedges of
 * mismatched atoms one at a time, keeping existing wedges where it can, and falls back to a group
 * search only where those edits leave a group inconsistent.
 */
boolean setAllParities(int[] parity, boolean refine)
{

    // maintain stereoCandidate flags
    markNonZero(stereoCandidate, parity);

    if (parity.length != workGraph.getAtomCount())
    {
        return false;
    }

    // Any change below can alter ranked parities, so the cache is invalidated up front.
    cacheValid = false;

    if (workGraph.getDim() == 0)
    {
        return setAtomParities(parity);
    }
    else if (workGraph.getDim() == 2)
    {

        boolean[] changedBond = new boolean[workGraph.getBondCount()];
        // Snapshot of every bond's wedge bits, used to undo a failed search through
        // restoreBondParities.
        int[] sbondPar = getBondParityFlags(workGraph);
        boolean[] potRingStereo = findHighDegreeAtoms(parity, workGraph);

        if (refine)
        {
            boolean ok = true;
            // The loop ends at the first failed atom because ok is part of its condition.
            for (int i = 0; i < parity.length && ok; i++)
            {
                MolAtom atom = workGraph.getAtom(i);
                int parS = parity[i];
                if (parS == PARITY_AMBIGUOUS)
                {
                    parS = ZERO_PARITY;
                }

                int parG = workGraph.getLocalParity(i);
                if (parG == PARITY_AMBIGUOUS)
                {
                    parG = ZERO_PARITY;
                }

                if (parS != parG)
                {

                    // chooseStereoBond reuses a wedge already on an open ligand, clearing it
                    // first, or picks a new bond by the fallback rules.
                    MolBond bond = chooseStereoBond(workGraph, i, ctab,
                            stereoCandidate, ringCount, potRingStereo, ringSize);
                    // Without firstAtomOnly, a wedge drawn from the far atom also counts, so
                    // single-bond edits are not attempted; clearing ok sends the whole molecule to
                    // the group search.
                    if ((bond == null) || (!firstAtomOnly))
                    {
                        ok = false;
                        continue;
                    }

                    MolBond bondFree = null;
                    // A four-connected atom with a definite target gets a second wedge.
                    // setBondParityStep steps that wedge once before testing, so the bond ends up
                    // wedged even if the parity already matches.
                    if (atom.getBondCount() == 4 && parS != ZERO_PARITY)
                    {
                        bondFree = chooseStereoBondExcluding(workGraph, bond, i,
                                ctab, stereoCandidate, ringCount, potRingStereo,
                                ringSize);
                    }

                    ok &= setBondParity(i, bond, parS, workGraph, changedBond);

                    if (bondFree != null)
                    {
                        ok &= setBondParityStep(i, bondFree, parS, workGraph,
                                changedBond, true);
                    }

                }
                else if (parS > 0)
                {

                    MolBond bond = findWedgeBond(atom);
                    if ((bond == null) || (!firstAtomOnly))
                    {
                        continue;
                    }

                    MolBond bondFree = null;
                    if (atom.getBondCount() == 4)
                    {
                        bondFree = chooseStereoBondExcluding(workGraph, bond, i,
                                ctab, stereoCandidate, ringCount, potRingStereo,
                                ringSize);
                    }

                    if (bondFree != null)
                    {
                        setBondOrientation(
                                bondFree, parS, parG, atom, ringCount, workGraph);
                    }

                }

            }

            // Every atom matched after the local edits, so no search is needed.
            if (ok)
            {
                copyParitiesToSource(workGraph, sourceGraph, atomMap, bondMap,
                        changedBond);
                return true;
            }

            // Each group is a connected set of specified atoms. Groups whose parities already
            // match keep their wedges.
            Vector groups = collectParityGroups(parity);
            for (int i = 0; i < groups.size(); i++)
            {

                int[] group = (int[])groups.elementAt(i);
                if (!isParityConsistent(group, parity, workGraph))
                {

                    // do the search

                    resetBondFlags(workGraph, group);

                    boolean[] secondWedge = new boolean[group.length];

                    // Candidate bonds for each group atom, ordered by preference. Candidate bonds
                    // may be reversed so they start at the group atom, and changedBond records
                    // each reversal.
                    MolBond[][] cand = buildBondCandidates(group, potRingStereo,
                            stereoCandidate,
                            ringCount,
                            ringSize,
                            parity,
                            changedBond,
                            secondWedge,
                            workGraph,
                            ctab,
                            btab,
                            firstAtomOnly);

                    ok =
                            backtrackParities(
                                    cand, group, 0, parity, workGraph, wedgedAtom);

                    if (!ok)
                    {
                        // Restores the snapshot and undoes the recorded reversals before
                        // refreshing the source, so a failed call leaves the wedges as they were.
                        restoreBondParities(workGraph, sbondPar, changedBond);
                        copyParitiesToSource(workGraph, sourceGraph, atomMap,
                                bondMap, null);
                        return false;
                    }

                    // Adds second wedges where buildBondCandidates marked an atom for one.
                    finalizeParities(
                            secondWedge, cand, group, parity, changedBond, workGraph);

                }

            }

            copyParitiesToSource(workGraph, sourceGraph, atomMap, bondMap,
                    changedBond);
            return true;

        }
        // 2D without refine rebuilds all wedges from the targets; a 3D graph falls to this line as
        // well.
        return setParities2D(parity);
    }
    else
    {
        return false;
    }

}

/**
 * Sets parities of mol to parity.
 */

static boolean applyParities(
        MoleculeGraph mol, int[] parity, boolean refine)
{
    // Static variant that works directly on mol with no cached tables. In 0D it writes atom flags.
    // In 2D it visits atoms from the highest index down and, for each one whose local parity
    // differs from its target, places or re-orients a wedge; if any atom fails, applyStereoGroups
    // redoes every cluster by backtracking.
    boolean ok = true;

    int natoms = mol.getAtomCount();

    if (natoms != parity.length)
    {
        return false;
    }

    // Graphs other than 0D and 2D are rejected, except that the length check above applies to them
    // too.
    int dim = mol.getDim();
    if (dim == 0)
    {

        for (int i = natoms - 1; i >= 0; --i)
        {
            mol.getAtom(i).setFlags(parity[i], 112);
        }

        return true;

    }

    if (dim != 2)
    {
        return false;
    }

    int[] parG = new int[natoms];
    boolean[] definiteParity = new boolean[natoms];
    int i;
    for (i = natoms - 1; i >= 0; --i)
    {
        parG[i] = mol.getLocalParity(i);
        // definiteParity marks atoms that get a definite parity. It is passed as the closed set, so
        // wedges are not put on bonds toward those atoms.
        definiteParity[i] = (parity[i] > 0 && parity[i] != PARITY_AMBIGUOUS);
    }

    int[] ringCount = countRingMembership(mol);

    boolean[] potRingStereo = findHighDegreeAtoms(parity, mol);

    int[][] ctab = mol.getCtab();
    // All-zero weights: pickBondByWeight then sees equal weights for every open single bond, so it
    // decides by atomic number alone.
    int[] zeroWeight = new int[natoms];

    if (refine)
    {

        for (i = natoms - 1; i >= 0; --i)
        {
            MolAtom atom = mol.getAtom(i);
            int parS = parG[i];
            int parN = parity[i];
            if (parN != parS)
            {
                MolBond bond;
                // No wedge gives this atom its parity yet, so a fresh bond is chosen and oriented.
                // With a parity present, findBondForParity flips or clears the wedge that starts
                // at the atom.
                if (parS == ZERO_PARITY)
                {
                    bond =
                            chooseStereoBondFallback(mol, null, atom, i, ctab, definiteParity,
                                    ringCount, potRingStereo, zeroWeight);
                    if (bond == null)
                    {
                        ok = false;
                        break;
                    }
                    ok = setBondOrientation(
                            bond, parN, parS, atom, ringCount, mol);
                }
                else
                {
                    bond = findBondForParity(atom, parN, mol, ringCount);
                    ok = (bond != null);
                }
                if (bond != null)
                {

                    MolBond bondFree = null;
                    // The second wedge goes on a different bond to an open ligand. ZERO and
                    // ambiguous targets need no second wedge.
                    if ((atom.getBondCount() == 4) && (parN != ZERO_PARITY)
                            && (parN != PARITY_AMBIGUOUS))
                    {
                        bondFree =
                                chooseStereoBondExcluding(mol, bond, i, ctab,
                                        definiteParity, ringCount, potRingStereo,
                                        zeroWeight);
                    }

                    if (bondFree != null)
                    {
                        setBondOrientation(
                                bondFree, parN, parS, atom, ringCount, mol);
                    }

                }
            }
            else if (parN > 0 && parN != PARITY_AMBIGUOUS)
            {

                // parity unchanged
                // get wedged bond
                MolBond bond = findWedgeBond(atom);

                if (bond != null)
                {

                    // set free bond
                    MolBond bondFree = null;
                    if (atom.getBondCount() == 4)
                    {
                        bondFree =
                                chooseStereoBondExcluding(mol, bond, i, ctab,
                                        definiteParity, ringCount, potRingStereo,
                                        zeroWeight);
                    }
                    if (bondFree != null)
                    {
                        setBondOrientation(
                                bondFree, parN, parS, atom, ringCount, mol);
                    }

                }

            }

            if (!ok)
            {
                break;
            }
        }

    }
    else
    {

        // clear wedge of each bond

        clearBondParities(mol);

        for (i = natoms - 1; i >= 0; --i)
        {
            MolAtom atom = mol.getAtom(i);
            int parS = parG[i];
            int parN = parity[i];

            if (parN != parS)
            {

                MolBond bond =
                        chooseStereoBondFallback(mol, null, atom, i, ctab, definiteParity,
                                ringCount, potRingStereo, zeroWeight);
                if (bond == null)
                {
                    ok = false;
                    break;
                }

                ok = setBondOrientation(
                        bond, parN, parS, atom, ringCount, mol);

                if (bond != null)
                {

                    // set free bond
                    MolBond bondFree = null;
                    if ((atom.getBondCount() == 4) && (parN != ZERO_PARITY)
                            && (parN != PARITY_AMBIGUOUS))
                    {
                        bondFree =
                                chooseStereoBondExcluding(mol, bond, i, ctab,
                                        definiteParity, ringCount, potRingStereo,
                                        zeroWeight);

                    }
                    if (bondFree != null)
                    {
                        setBondOrientation(
                                bondFree, parN, parS, atom, ringCount, mol);
                    }

                }

            }

            if (!ok)
            {
                break;
            }

        }

    }

    if (!ok)
    {
        // The atom-by-atom pass failed on some atom, so the whole molecule is redone by clusters,
        // which starts again from cleared wedges.
        ok = applyStereoGroups(
                mol, parity, definiteParity, potRingStereo, ringCount);
    }

    return ok;

}

static boolean applyStereoGroups(
        MoleculeGraph mol,
        int[] parity,
        boolean[] definiteParity,
        boolean[] potRingStereo,
        int[] ringCount)
{

    // Clears wedges, then handles each cluster of adjacent atoms with definite targets as a unit:
    // candidates are built with ambiguous neighbours allowed, the search runs on them, and second
    // wedges are added. The first cluster with no solution makes the call return false; wedges set
    // for earlier clusters stay in place.
    clearBondParities(mol);

    int[][] natab = mol.getCtab();
    int[][] nbtab = mol.getBtab();
    int natoms = parity.length;

    // isEncoded marks atoms already handled in a cluster

    boolean[] changed = new boolean[natoms];
    // An atom that has joined one cluster is never the root of another, so no atom is searched
    // twice.
    boolean[] isEncoded = new boolean[natoms];

    for (int n = 0; n < natoms; n++)
    {

        int parN = parity[n];

        if (isEncoded[n] || parN == ZERO_PARITY || parN == PARITY_AMBIGUOUS)
        {
            continue;
        }
        else
        {
            int[] cluster = collectParityGroup(parity, n, mol, natab);

            for (int a = 0; a < cluster.length; a++)
            {
                isEncoded[cluster[a]] = true;
            }

            boolean[] secondWedge = new boolean[cluster.length];
            MolBond[][] cand = buildBondCandidates(
                    cluster,
                    potRingStereo,
                    definiteParity,
                    ringCount,
                    ringCount,
                    parity,
                    null,
                    secondWedge,
                    mol,
                    natab,
                    nbtab,
                    true);

            // The changed array here is only scratch space for the per-atom step marks.
            boolean ok =
                    backtrackParities(cand, cluster, 0, parity, mol, changed);

            if (!ok)
            {
                return false;
            }

            finalizeParities(
                    secondWedge, cand, cluster, parity, null, mol);

        }

    }

    return true;

}

static MolBond findBondForParity(
        MolAtom atom, int parity, MoleculeGraph mol, final int[] ringCount)
{

    // Works only on the wedge that starts at atom. An undefined wedge (both bits set) is tried as
    // up, then as down.
    MolBond bond = findWedgeBond(atom);

    if (bond == null)
    {
        return null;
    }

    int parG = bond.getFlags() & PARITY_UNDEFINED;

    // Worked case: a wedge set to 48 is first changed to 16; if the resulting local parity equals
    // the target the bond is returned, otherwise 32 is tested by the common check below.
    if (parG == PARITY_UNDEFINED)
    {
        bond.setFlags(WEDGE_UP, PARITY_UNDEFINED);

        if (computeLocalParity(mol, atom, ringCount, true) == parity)
        {
            return bond;
        }

        bond.setFlags(WEDGE_DOWN, PARITY_UNDEFINED);

    }
    else if (parity == ZERO_PARITY)
    {
        bond.setFlags(0, PARITY_UNDEFINED);
    }
    else if (parity == PARITY_AMBIGUOUS)
    {
        bond.setFlags(PARITY_UNDEFINED, PARITY_UNDEFINED);
        return bond;
    }
    else
    {
        // XOR with 48 swaps the direction: 16 becomes 32, and 32 becomes 16.
        bond.setFlags(parG ^ PARITY_UNDEFINED, PARITY_UNDEFINED);
    }

    // The result is null when the adjusted wedge still does not produce the target, and that wedge
    // change is left in place.
    if (computeLocalParity(mol, atom, ringCount, true) == parity)
    {
        return bond;
    }

    return null;

}

static MolBond findWedgeBond(MolAtom atom)
{
    MolBond bond;
    // Scans from the last bond down and returns the first bond that starts at atom and carries
    // either wedge bit, including the undefined marking.
    for (int j = atom.getBondCount() - 1; j >= 0; j--)
    {
        bond = atom.getBond(j);
        if (bond.getNode1() == atom && (bond.getFlags() & PARITY_UNDEFINED) != 0)
        {
            return bond;
        }
    }
    return null;
}

/**
 * Re-orients bond around atom until the local parity equals parN, and returns false if stepWedge
 * runs through its states without a match. Ambiguous local parity is read as zero, so a target of
 * zero is satisfied by any ambiguous result.
 */
static boolean setBondOrientation(
        MolBond bond,
        int parN,
        int parS,
        MolAtom atom,
        final int[] ringCount,
        MoleculeGraph mol)
{

    // reset bond orientation

    bond.setFlags(0, PARITY_UNDEFINED);

    if (parN == ZERO_PARITY)
    {
        return true;
    }
    else if (parN == PARITY_AMBIGUOUS)
    {
        bond.setFlags(PARITY_UNDEFINED, PARITY_UNDEFINED);
        return true;
    }

    // The wedge has to start at atom to affect its parity, so the bond is reversed first when
    // needed. This reversal is not recorded anywhere.
    if (bond.getNode1() != atom)
    {
        bond.swap();
    }

    int parity;
    boolean ok;
    boolean step;

    do
    {

        step = bond.stepWedge();
        parity = computeLocalParity(mol, atom, ringCount, true);
        if (parity == PARITY_AMBIGUOUS)
        {
            parity = ZERO_PARITY;
        }

        // In this loop, ok means the parity still differs; the loop ends on a match or when
        // stepWedge returns false.
        ok = (parN != parity);

    }
    while (ok && step);

    if (ok)
    {
        return false;
    }

    return true;

}

static boolean isParityConsistent(
        int[] atom, int[] parity, MoleculeGraph mol)
{

    // Checks every listed atom: target and current local parity must be equal after both map
    // ambiguous to zero.
    for (int i = 0; i < atom.length; i++)
    {
        int idx = atom[i];
        int parS = parity[idx];
        if (parS == PARITY_AMBIGUOUS)
        {
            parS = ZERO_PARITY;
        }
        int parG = mol.getLocalParity(idx);
        if (parG == PARITY_AMBIGUOUS)
        {
            parG = ZERO_PARITY;
        }
        if (parS != parG)
        {
            return false;
        }
    }

    return true;

}

/**
 * Clears the wedge bits of every bond touching a listed atom, including bonds to atoms outside the
 * group.
 */
static void resetBondFlags(MoleculeGraph mol, int[] atom)
{
    for (int i = 0; i < atom.length; i++)
    {
        MolAtom ma = mol.getAtom(atom[i]);
        for (int j = 0; j < ma.getBondCount(); j++)
        {
            ma.getBond(j).setFlags(0, PARITY_UNDEFINED);
        }
    }
}

boolean setAtomParities(int[] parities)
{

    // Writes the 0D parity flags of every atom. parity0D is not refreshed here, so getStereoParity
    // keeps returning the values set at initialize.
    if (parities.length != workGraph.getAtomCount())
    {
        return false;
    }

    // simply set the parity to each atom of parity

    for (int i = 0; i < workGraph.getAtomCount(); i++)
    {
        workGraph.getAtom(i).setFlags(parities[i], 112);
    }

    copyParitiesToSource(workGraph, sourceGraph, atomMap, bondMap, null);

    return true;

}

boolean setParities2D(int[] parity)
{

    // Rebuilds all 2D wedges from the targets: each group of adjacent specified atoms is searched
    // independently, and the first group with no solution restores the snapshot and returns false.
    if (parity.length != workGraph.getAtomCount() || (workGraph.getAtomCount() < 4))
    {
        return false;
    }

    // maintain stereoCandidate flags
    markNonZero(stereoCandidate, parity);

    // reset bond parities
    clearBondParities(workGraph);

    boolean ok = true;

    // record atoms which still have wedged bonds

    for (int i = 0; i < workGraph.getAtomCount(); i++)
    {
        // Recorded after clearBondParities, so only atoms whose remaining wedges survived the
        // clear, or that the search steps below, are marked.
        wedgedAtom[i] = workGraph.getAtom(i).hasWedgedBond();
    }

    Vector groups = collectParityGroups(parity);

    // marks atoms with more than one specified neighbour

    boolean[] potRingStereo = findHighDegreeAtoms(parity, workGraph);

    // Shared by all groups, so the reversals recorded for every group are applied to the source in
    // one pass at the end.
    boolean[] changedBond = new boolean[workGraph.getBondCount()];
    int[] sbondPar = getBondParityFlags(workGraph);

    for (int i = 0; i < groups.size(); i++)
    {

        int[] group = (int[])groups.elementAt(i);

        boolean[] secondWedge = new boolean[group.length];

        MolBond[][] cand = buildBondCandidates(
                group,
                potRingStereo,
                stereoCandidate,
                ringCount,
                ringSize,
                parity,
                changedBond,
                secondWedge,
                workGraph,
                ctab,
                btab,
                firstAtomOnly);

        ok = backtrackParities(
                cand, group, 0, parity, workGraph, wedgedAtom);

        if (!ok)
        {
            restoreBondParities(workGraph, sbondPar, changedBond);
            copyParitiesToSource(workGraph, sourceGraph, atomMap, bondMap, null);
            return false;
        }

        // set orientation of edges in group if nescessary

        finalizeParities(
                secondWedge, cand, group, parity, changedBond, workGraph);

    }

    copyParitiesToSource(workGraph, sourceGraph, atomMap, bondMap, changedBond);

    return ok;

}

static void clearBondParities(MoleculeGraph mol)
{
    MolBond bond;
    for (int i = mol.getBondCount() - 1; i >= 0; --i)
    {
        bond = mol.getBond(i);
        if ((bond.getFlags() & PARITY_UNDEFINED) != PARITY_UNDEFINED)
        {
            bond.setFlags(0, PARITY_UNDEFINED);
        }
    }
}

boolean setAtomParity(int idx, int parity)
{

    // Sets one atom's parity. In 0D it writes the flag directly. In 2D it re-solves only the group
    // of specified atoms connected to idx, with the other atoms' targets taken from the cached
    // parities.
    if (workGraph.getAtomCount() < 4)
    {
        return false;
    }

    cacheValid = false;

    if (workGraph.getDim() == 0)
    {
        workGraph.getAtom(idx).setFlags(parity, 112);
        // The table that code 1 reads follows the write.
        parity0D[idx] = parity;
        // Advances the graph's grinv change counter so that code watching the counter sees the new
        // flag.
        workGraph.incGrinvCCOnly();
        copyParitiesToSource(workGraph, sourceGraph, atomMap, bondMap, null);
        return true;

    }
    else if (workGraph.getDim() == 2)
    {
        // Nothing to do when the cached value already equals the target; no wedge is touched.
        if (getStereoParity(idx) == parity)
        {
            return true;
        }

        int[] parS = new int[workGraph.getAtomCount()];
        for (int i = 0; i < workGraph.getAtomCount(); i++)
        {
            parS[i] = getStereoParity(i);
        }
        parS[idx] = parity;

        // collect the connected specified atoms
        int[] group = collectParityGroup(parS, idx, workGraph, ctab);

        // reset wedge of member of group
        for (int i = 0; i < group.length; i++)
        {
            MolAtom a = workGraph.getAtom(group[i]);
            for (int j = 0; j < a.getEdgeCount(); j++)
            {
                MolBond edge = a.getEdge(j);
                // Undefined markings survive, in the same way as in clearBondParities.
                if ((edge.getFlags() & PARITY_UNDEFINED) != PARITY_UNDEFINED)
                {
                    edge.setFlags(0, PARITY_UNDEFINED);
                }
            }
            wedgedAtom[group[i]] = workGraph.getAtom(group[i]).hasWedgedBond();
        }

        boolean[] potRingStereo = findHighDegreeAtoms(parS, workGraph);
        boolean[] changedBond = new boolean[workGraph.getBondCount()];
        int[] sBondPar = getBondParityFlags(workGraph);
        boolean[] secondWedge = new boolean[group.length];

        MolBond[][] cand = buildBondCandidates(
                group,
                potRingStereo,
                stereoCandidate,
                ringCount,
                ringSize,
                parS,
                changedBond,
                secondWedge,
                workGraph,
                ctab,
                btab,
                firstAtomOnly);

        boolean ok = backtrackParities(
                cand, group, 0, parS, workGraph, wedgedAtom);

        if (!ok)
        {
            restoreBondParities(workGraph, sBondPar, changedBond);
            copyParitiesToSource(workGraph, sourceGraph, atomMap, bondMap, null);
            return false;
        }

        // set orientation of edges in group if nescessary

        finalizeParities(
                secondWedge, cand, group, parS, changedBond, workGraph);

        // The table that code 1 reads follows the write.
        parity2D[idx] = parity;

        copyParitiesToSource(workGraph, sourceGraph, atomMap, bondMap, changedBond);

    }

    return true;

}

static int[] collectParityGroup(
        int[] parity, int root, MoleculeGraph mol, int[][] nctab)
{

    // Flags definite atoms with their number of neighbours whose parity is positive (ambiguous
    // ones included); flags every other atom -1. An atom with flag 0 can still join when it is
    // adjacent to the group.
    int[] flag = new int[mol.getAtomCount()];

    // count specified neighbours of specified atoms

    for (int a = 0; a < flag.length; a++)
    {
        if (parity[a] > 0 && parity[a] != PARITY_AMBIGUOUS)
        {

            int count = 0;
            for (int c = 0; c < nctab[a].length; c++)
            {
                if (parity[nctab[a][c]] > 0)
                {
                    count++;
                }
            }

            flag[a] = count;
        }
        else
        {
            flag[a] = -1;
        }
    }

    // The root is marked visited before the scan. It may be any atom, even one without a definite
    // parity.
    flag[root] = -1;

    // initialize group with root atom

    int[] group = new int[1];
    group[0] = root;

    int queuePos = 0;

    // Breadth-first scan: extendParityGroup appends the unvisited neighbours of group[queuePos],
    // and the loop ends once no appended atom adds anything new. Example: chain 1-2-3 with all
    // three definite and root 2 gives 2 followed by its neighbours 1 and 3.
    while (queuePos < group.length)
    {
        group =
                extendParityGroup(queuePos, flag, group, nctab);
        queuePos++;
    }

    return group;

}

Vector collectParityGroups(int[] parity)
{

    // Partitions the definite atoms into connected groups. Each seed is the atom with the most
    // specified neighbours among those not yet grouped, and each definite atom ends up in exactly
    // one group.
    Vector groupList = new Vector();
    int[] flag = new int[workGraph.getAtomCount()];

    for (int i = 0; i < flag.length; i++)
    {
        if (parity[i] > 0 && parity[i] != PARITY_AMBIGUOUS)
        {
            int count = 0;
            for (int j = 0; j < ctab[i].length; j++)
            {
                if (parity[ctab[i][j]] > 0)
                {
                    count++;
                }
            }
            flag[i] = count;
        }
        else
        {
            flag[i] = -1;
        }
    }

    int atIdx;

    // indexOfMaxPositive also accepts a flag of 0, so an isolated definite atom forms a group of
    // its own.
    while ((atIdx = indexOfMaxPositive(flag)) > -1)
    {

        flag[atIdx] = -1;
        int[] group = new int[1];
        group[0] = atIdx;

        int qPos = 0;
        while (qPos < group.length)
        {
            group = extendParityGroup(qPos, flag, group, ctab);
            qPos++;
        }

        groupList.addElement(group);
    }

    return groupList;

}

static int[] extendParityGroup(
        int queuePos,
        int[] flag,
        int[] group,
        int[][] neighbours)
{

    // Counts first so the new array can be sized exactly, then appends. A neighbour's flag is set
    // to -1 once it is appended, so no atom appears twice.
    int added = 0;
    for (int i = 0; i < neighbours[group[queuePos]].length; i++)
    {
        if (flag[neighbours[group[queuePos]][i]] > -1)
        {
            added++;
        }
    }

    int[] newGroup = new int[group.length + added];
    System.arraycopy(group, 0, newGroup, 0, group.length);

    int groupIdx = 0;
    for (int i = 0; i < neighbours[group[queuePos]].length; i++)
    {
        int nidx = neighbours[group[queuePos]][i];
        if (flag[nidx] > -1)
        {
            flag[nidx] = -1;
            newGroup[group.length + groupIdx++] = nidx;
        }
    }

    return newGroup;
}

static boolean[] findHighDegreeAtoms(int[] parity, MoleculeGraph mol)
{

    // Marks atoms with more than one neighbour of positive parity, ambiguous ones included.
    // Callers use the result to prefer these ligands when ranking or picking wedge bonds.
    boolean[] flag = new boolean[mol.getNodeCount()];
    int[][] ntab = mol.getCtab();

    for (int a = 0; a < mol.getNodeCount(); a++)
    {
        int nspecs = 0;
        for (int i = 0; i < ntab[a].length; i++)
        {
            if (parity[ntab[a][i]] > 0)
            {
                ++nspecs;
            }
        }
        if (nspecs > 1)
        {
            flag[a] = true;
        }
    }

    return flag;

}

/**
 * Builds the ordered list of wedge candidate bonds for each atom of the
 * group and marks in secondWedge the atoms which may need a second wedge.
 */

static MolBond[][] buildBondCandidates(
        int[] group,
        boolean[] isAmbigRingAtom,
        boolean[] closed,
        int[] ringCount,
        int[] ringSize,
        int[] parity,
        boolean[] change,
        boolean[] secondWedge,
        MoleculeGraph mgraph,
        int[][] neighbours,
        int[][] atomBonds,
        boolean swapOrientation)
{

    // flag is indexed by bond: once a bond has become a candidate for one group atom, the other
    // group atom it touches does not list it again.
    MolBond[][] candidates = new MolBond[group.length][];
    boolean[] flag = new boolean[mgraph.getEdgeCount()];

    for (int i = 0; i < group.length; i++)
    {

        int gInd = group[i];
        MolAtom atom = mgraph.getAtom(gInd);

        int[] ligands = neighbours[gInd];

        int flagCount = 0;
        int[] candidateIdx = new int[atom.getEdgeCount()];
        int chainCount = 0;

        for (int l = 0; l < ligands.length; l++)
        {

            int aidx = ligands[l];

            int bondIdx = atomBonds[gInd][aidx];

            // Only single bonds qualify. Neighbours with ambiguous parity are skipped unless
            // swapOrientation is set, which applyStereoGroups always does.
            if (atom.getBond(l).getType() == 1
                    && !flag[bondIdx] && (swapOrientation || parity[aidx] != PARITY_AMBIGUOUS))
            {
                candidateIdx[flagCount++] = l;
                flag[bondIdx] = true;
            }

            // count ligands outside rings
            if (ringCount[aidx] == 0)
            {
                chainCount++;
            }
        }

        int[] bonds = new int[flagCount];
        System.arraycopy(candidateIdx, 0, bonds, 0, flagCount);

        // successive ranking passes, each sorting the rest of the array
        rankOpenLigands(mgraph, bonds,
                rankLigandsByWeight(mgraph, bonds,
                        rankLigandsByFlag(mgraph, bonds,
                                rankOpenLigands(mgraph, bonds,
                                        rankLigandsByAtno(mgraph, bonds, 0, atom, ligands, closed),
                                        atom, ligands, closed, ringCount, true),
                                atom, ligands, closed, isAmbigRingAtom),
                        atom, ligands, closed, ringSize),
                atom, ligands, closed, ringCount, false);

        for (int i2 = 0; i2 < flagCount; i2++)
        {

            int idx = bonds[i2];

            MolBond bond = atom.getBond(idx);

            int atomIdx = ligands[idx];
            int bondIdx = atomBonds[gInd][atomIdx];

            // Each candidate is reversed to start at the group atom, so stepping its wedge changes
            // this atom's parity; reversals are recorded in change.
            swapBondIfNeeded(atom, bond, bondIdx, change);

        }

        MolBond[] bonds2 = new MolBond[flagCount];
        for (int b = 0; b < flagCount; b++)
        {
            bonds2[b] = atom.getBond(bonds[b]);
        }

        candidates[i] = bonds2;

        // A second wedge may be needed for a non-ambiguous four-connected atom with at least two
        // chain (non-ring) neighbours.
        secondWedge[i] = (parity[gInd] != PARITY_AMBIGUOUS
                && ligands.length == 4 && chainCount > 1);

    }

    return candidates;

}

/**
 * Recursive backtracking over the wedge candidates of the group atoms.
 */

static boolean backtrackParities(
        MolBond[][] cand,
        int[] group,
        int idx,
        int[] parity,
        MoleculeGraph mol,
        boolean[] changed)
{

    // Depth-first search over group atoms in order: the wedges of group[idx] are stepped until
    // group[0..idx] all agree, then the next atom is solved. When a deeper atom cannot be solved,
    // the current atom's wedges are stepped again. The starting state is tested before any step,
    // so wedges that already fit are kept.
    MolBond[] bondSet = cand[idx];
    boolean ok = true;

    do
    {

        ok = parityAgrees(idx, group, parity, mol);

        if (!ok)
        {

            // stepWedge on the candidate array moves to the next wedge combination and returns
            // false once all combinations are used; that atom's step mark is then cleared and the
            // failure moves one level up.
            boolean step = MolBond.stepWedge(bondSet);
            if (!step)
            {
                changed[group[idx]] = false;
                return false;
            }
            else
            {
                changed[group[idx]] = true;
            }

            continue;
        }

        // Only the last group atom returns directly once its prefix agrees; every other level
        // returns after the deeper levels succeed.
        if (idx + 1 < group.length)
        {
            ok = backtrackParities(cand, group, idx + 1, parity, mol, changed);
            if (!ok)
            {
                boolean step = MolBond.stepWedge(bondSet);
                if (!step)
                {
                    changed[group[idx]] = false;
                    return false;
                }
                else
                {
                    changed[group[idx]] = true;
                }
            }
        }

    }
    while (!ok);

    return true;

}

/**
 * For marked group atoms with only the first candidate wedged, the second
 * candidate is stepped until the parities agree again.
 */

static boolean finalizeParities(
        boolean[] secondWedge,
        MolBond[][] cand,
        int[] group,
        int[] parity,
        boolean[] changed,
        MoleculeGraph mol)
{

    // Atoms are handled from last to first. A second wedge is added only when the top candidate is
    // wedged and the next one is not, and the result is checked against the agreement of
    // group[0..i].
    boolean ok = true;

    for (int i = group.length - 1; i >= 0; i--)
    {

        if (secondWedge[i])
        {

            MolBond[] bondSet = cand[i];

            MolBond bond1 = bondSet[0];
            MolBond bond2 = bondSet[1];

            // Reading bondSet[1] requires at least two candidates for each atom marked in
            // secondWedge.
            if ((bond1.getFlags() & PARITY_UNDEFINED) != 0
                    && (bond2.getFlags() & PARITY_UNDEFINED) == 0)
            {

                MolAtom atom = mol.getAtom(group[i]);

                int bondIdx = mol.indexOf(bond2);
                swapBondIfNeeded(atom, bond2, bondIdx, changed);

                boolean step;
                boolean agree;
                // Steps the second wedge until the parities agree or its states are used up; the
                // last state tried stays on the bond.
                do
                {
                    step = bond2.stepWedge();
                    agree = parityAgrees(i, group, parity, mol);
                }
                while (step && !agree);

                ok &= agree;

            }

        }

    }

    return ok;

}

int getRankedParity(int idx)
{
    // Small graphs have no tables, so the call answers zero before reading them.
    if (workGraph.getAtomCount() < 4)
    {
        return ZERO_PARITY;
    }

    if (workGraph.getDim() == 2)
    {
        // In 2D, a non-centre gives zero, a centre without a wedge gives ambiguous, and only a
        // wedged centre gets a computed value. In 0D and 3D every centre is computed.
        return stereoCenter[idx] ? wedgedAtom[idx] ? computeCachedParity(idx)
                : PARITY_AMBIGUOUS : ZERO_PARITY;
    }
    else
    {
        return stereoCenter[idx] ? computeCachedParity(idx) : ZERO_PARITY;
    }

}

/**
 * Sets the parity of the atom to p.
 *
 * @param p     parity value to set.
 * @return      true if the parity was set successfully.
 */
boolean setRankedParity(int idx, int p)
{
    // Ranked values carry 128 or 256 instead of the wedge bits 16 or 32. Since the link between
    // the two depends on ligand priorities, the atom parity is set and the ranked result read back
    // to see whether it came out as p.
    int parN = getRankedParity(idx);

    if (workGraph.getDim() <= 2)
    {

        if (parN == p)
        {
            return true;
        }

        // p has exactly one of 128 and 256 set, because 0x180 = 128 | 256 and 384 is both bits.
        // Every other p goes straight to setAtomParity as an atom parity.
        if (((p & 0x180) != 0) && (p != 384))
        {

            int parS = getStereoParity(idx);

            boolean ok;

            // The atom already has a ranked direction, so flipping the atom parity flips the
            // ranked one: with parS = 16 and current rank 128, asking for 256 sets 32.
            if ((parN & 0x180) != 0)
            {
                // toggle wedge direction
                ok = setAtomParity(idx, parS ^ PARITY_UNDEFINED);
            }
            else
            {

                // From no ranked parity, WEDGE_UP is tried first and WEDGE_DOWN only if up does
                // not give p.
                ok = setAtomParity(idx, WEDGE_UP);

                if (getRankedParity(idx) != p)
                {
                    ok = setAtomParity(idx, WEDGE_DOWN);
                }

            }

            // Each setAtomParity clears cacheValid, so this read recomputes. A target that cannot
            // be reached resets the atom to zero and reports false.
            if (getRankedParity(idx) != p)
            {
                setAtomParity(idx, ZERO_PARITY);
                ok = false;
            }

            return ok;
        }
        else
        {
            return setAtomParity(idx, p);
        }

    }
    // Graphs of dimension 3 or more are not changed.
    return false;
}

static int computeAtomParity(
        MoleculeGraph mol,
        int idx,
        int[] parity,
        final int[] ringCount,
        boolean firstAtomOnly)
{

    // Static version of the ranked parity for one atom of any graph. The branch ranking runs first
    // without parities; only if it leaves ties is it repeated with the given parities as tie
    // breakers. A 2D atom with no wedge has no order, and parityFromNeighbours then returns zero.
    MolAtom atom = mol.getAtom(idx);

    int dim = mol.getDim();
    int[] ligand = mol.getCtab()[idx];
    int[] order = null;

    if ((dim == 2 && atom.hasWedgedBond()) || dim != 2)
    {
        order = computeParityOrderGraph(ligand, idx, mol, false, null);
        if (!allDistinct(order))
        {
            order = computeParityOrderGraph(ligand, idx, mol, true, parity);
        }
    }

    int parS = parityFromNeighbours(
            order, dim, mol, idx, ligand, ringCount, firstAtomOnly);

    return parS;

}

private int computeCachedParity(int idx)
{
    // Recomputes ranked parities for all centres at once, on an aromatized clone so that ring
    // bonds are compared as aromatic. GUI contraction is turned off around the clone and restored
    // after.
    if (!cacheValid)
    {
        if (aromaticCopy == null)
        {
            suspendGUIContraction(workGraph);
            aromaticCopy = (MoleculeGraph)workGraph.clone();
            aromaticCopy.aromatize();
        }

        int natoms = workGraph.getAtomCount();
        int[] aromRank = new int[natoms];
        // Ranks every atom of the aromatic copy through getGrinv with option 9. These ranks only
        // sort centres into two passes.
        aromaticCopy.getGrinv(aromRank, 9);
        int[] grinvFirst = new int[natoms];
        int[] grinvLast = new int[natoms];
        int firstCount = 0;
        int lastCount = 0;

        for (int i = 0; i < natoms; i++)
        {
            // Centres whose neighbours all have distinct ranks go first. Centres with tied
            // neighbours go last because their ranking reads parityResult, which the first pass
            // fills.
            if (stereoCenter[i] && isStereoCenterCandidate(aromaticCopy.getAtom(i)))
            {
                if (hasDuplicateRank(ctab[i], aromRank))
                {
                    grinvLast[lastCount++] = i;
                }
                else
                {
                    grinvFirst[firstCount++] = i;
                }
            }
        }

        int[] arMapFirst = new int[firstCount]; // centers with distinct neighbour ranks
        System.arraycopy(grinvFirst, 0, arMapFirst, 0, firstCount);
        int[] arMapLast = new int[lastCount]; // centers with equal neighbour ranks
        System.arraycopy(grinvLast, 0, arMapLast, 0, lastCount);


        int atomIdx;

        final int dim = workGraph.getDim();

        for (int i = 0; i < arMapFirst.length; i++)
        {
            atomIdx = arMapFirst[i];
            int[] ligand = ctab[atomIdx];
            int[] order = null;

            if ((dim == 2 && wedgedAtom[atomIdx]) || dim != 2)
            {
                order = computeParityOrderGraph(ligand, atomIdx, aromaticCopy,
                        false, null);
            }

            int par = parityFromNeighbours(order,
                    dim, aromaticCopy, atomIdx, ligand, ringCount, firstAtomOnly);
            // Zero becomes PARITY_AMBIGUOUS, so a cached stereo centre never reports 0. Entries
            // for non-centres are never written here and are never read by getRankedParity.
            parityResult[atomIdx] = par == ZERO_PARITY ? PARITY_AMBIGUOUS : par;

        }

        for (int i = 0; i < arMapLast.length; i++)
        {

            atomIdx = arMapLast[i];
            int[] ligand = ctab[atomIdx];
            int[] order = null;

            if ((dim == 2 && wedgedAtom[atomIdx]) || dim != 2)
            {
                // Tied centres rank their ligands with the parities just computed as a tie
                // breaker, so changing the order of the two passes changes these results.
                order = computeParityOrderGraph(ligand, atomIdx, aromaticCopy,
                        true, parityResult);
            }

            int par = parityFromNeighbours(order,
                    dim, aromaticCopy, atomIdx, ligand, ringCount, firstAtomOnly);
            parityResult[atomIdx] = par == ZERO_PARITY ? PARITY_AMBIGUOUS : par;

        }

        restoreGUIContraction(workGraph);

        // The copy is rebuilt on the next recompute, so edits to workGraph in between are picked
        // up.
        aromaticCopy = null;

    }

    cacheValid = true;

    return parityResult[idx];

}

static int parityFromNeighbours(
        int[] order,
        int dim,
        MoleculeGraph mol,
        int idx,
        int[] ligand,
        final int[] ringCount,
        boolean firstAtomOnly)
{

    // Turns a ligand order into a ranked parity: with fewer than three ligands or any tie in
    // order, the result is zero. Otherwise a 0D atom uses its flag and the permutation sign of the
    // ranks, while 2D and 3D atoms go through the geometric computation with the ranks as
    // priorities.
    int parG;
    int par = ZERO_PARITY;

    // fewer than three neighbours: no centre, so the result stays 0
    if (ligand.length >= 3 && allDistinct(order))
    {

        if (dim < 2)
        {

            // hydrogens and R-groups go to the end of the list

            int[] keys = new int[ligand.length];

            for (int i = 0; i < ligand.length; i++)
            {
                MolAtom atom1 = mol.getAtom(ligand[i]);
                // Keys are the atom indices, with LARGE_RANK for plain hydrogen and
                // LARGE_RANK_MINUS_ONE for an R-group. sortPairs orders the keys descending and
                // moves the rank values with them, so the rank list follows the stored neighbour
                // order the flag refers to.
                keys[i] =
                        isHydrogenAtom(atom1) ? LARGE_RANK
                                : atom1.getAtno() == R_GROUP_ATNO ? LARGE_RANK_MINUS_ONE
                                : ligand[i];
            }

            sortPairs(keys, order);

            MolAtom atom = mol.getAtom(idx);

            parG = atom.getFlags() & 112;

            int fourth = ligand.length != 4 ? -1 : order[3];
            // A negative permutation sign flips the stored flag (16 becomes 32 and back); a flag
            // of 0 or 48 passes through unchanged.
            par =
                    MolAtom.paritySign(order[0], order[1], order[2], fourth) < 0 ? parG
                            ^ PARITY_UNDEFINED : parG;

            par = par == ZERO_PARITY ? PARITY_AMBIGUOUS : par;

        }
        else
        {

            int lig3;
            int rank3;

            if (ligand.length == 4)
            {
                lig3 = ligand[3];
                rank3 = order[3];
            }
            else
            {
                // For a three-connected centre the implicit fourth position ranks last, as lone
                // pair or hydrogen, below every real rank.
                MolAtom atom = mol.getAtom(idx);
                lig3 = -1;
                rank3 = isPhosphorusOrSulfurCenter(atom) ? LARGE_RANK_MINUS_ONE
                        : LARGE_RANK;
            }

            par =
                    computeAtomParityGraph(mol, idx, ligand[0], ligand[1], ligand[2],
                            lig3, order[0], order[1], order[2], rank3, ringCount,
                            firstAtomOnly);

        }

        parG = par & PARITY_UNDEFINED;
        // Maps wedge values to ranked values: 16 becomes 128 and 32 becomes 256, while 48 and 0
        // stay as they are. Example: 16 | 0x40 = 80 becomes 128 | 0x40 = 192.
        parG = parG == WEDGE_UP ? 128 : parG == WEDGE_DOWN ? 256 : parG;
        // keep the ring flag
        parG |= (par & 0x40);

        par = parG;

    }

    return par;

}

static int computeLocalParity(
        MoleculeGraph mol, MolAtom atom, int[] ringCount, boolean firstAtomOnly)
{
    // Parity relative to the neighbours' atom indices rather than to ligand priorities: each rank
    // is the neighbour's index, with the hydrogen and R-group keys. Atoms without three or four
    // neighbours give zero.
    int idx = mol.indexOf(atom);
    int[] ligand = mol.getCtab()[idx];
    int rank3;
    int lig3;
    if (ligand.length == 4)
    {
        MolAtom atom3 = mol.getAtom(ligand[3]);
        rank3 = isHydrogenAtom(atom3) ? LARGE_RANK
                : atom3.getAtno() == R_GROUP_ATNO ? LARGE_RANK_MINUS_ONE : ligand[3];
        lig3 = ligand[3];
    }
    else
    {
        if (ligand.length != 3)
        {
            return ZERO_PARITY;
        }
        rank3 = isPhosphorusOrSulfurCenter(atom) ? LARGE_RANK_MINUS_ONE : LARGE_RANK;
        lig3 = -1;
    }
    MolAtom atom0 = mol.getAtom(ligand[0]);
    int rank0 = isHydrogenAtom(atom0) ? LARGE_RANK
            : atom0.getAtno() == R_GROUP_ATNO ? LARGE_RANK_MINUS_ONE : ligand[0];
    MolAtom atom1 = mol.getAtom(ligand[1]);
    int rank1 = isHydrogenAtom(atom1) ? LARGE_RANK
            : atom1.getAtno() == R_GROUP_ATNO ? LARGE_RANK_MINUS_ONE : ligand[1];
    MolAtom atom2 = mol.getAtom(ligand[2]);
    int rank2 = isHydrogenAtom(atom2) ? LARGE_RANK
            : atom2.getAtno() == R_GROUP_ATNO ? LARGE_RANK_MINUS_ONE : ligand[2];
    return computeAtomParityGraph(mol, idx, ligand[0], ligand[1], ligand[2], lig3,
            rank0, rank1, rank2, rank3, ringCount, firstAtomOnly);
}

private int computeStoredParity(int idx)
{
    // Same computation as computeLocalParity, but it reads the coordinates and hydrogen and
    // R-group flags snapshotted at initialize. refPos is the coords offset of the reference point:
    // the fourth neighbour when there is one, otherwise the centre.
    int[] neighbours = ctab[idx];
    int rank3;
    int lig3;
    int refPos;
    if (neighbours.length == 4)
    {
        rank3 = hydrogenAtom[neighbours[3]] ? LARGE_RANK
                : rGroupAtom[neighbours[3]] ? LARGE_RANK_MINUS_ONE : neighbours[3];
        lig3 = neighbours[3];
        refPos = 3 * neighbours[3];
    }
    else
    {
        if (neighbours.length != 3)
        {
            return ZERO_PARITY;
        }
        rank3 = isPhosphorusOrSulfurCenter(workGraph.getAtom(idx))
                ? LARGE_RANK_MINUS_ONE : LARGE_RANK;
        lig3 = -1;
        refPos = 3 * idx;
    }
    int rank0 = hydrogenAtom[neighbours[0]] ? LARGE_RANK
            : rGroupAtom[neighbours[0]] ? LARGE_RANK_MINUS_ONE : neighbours[0];
    int rank1 = hydrogenAtom[neighbours[1]] ? LARGE_RANK
            : rGroupAtom[neighbours[1]] ? LARGE_RANK_MINUS_ONE : neighbours[1];
    int rank2 = hydrogenAtom[neighbours[2]] ? LARGE_RANK
            : rGroupAtom[neighbours[2]] ? LARGE_RANK_MINUS_ONE : neighbours[2];
    return parityFromStoredCoordinates(idx, neighbours[0], neighbours[1],
            neighbours[2], lig3, rank0, rank1, rank2, rank3, refPos);
}

private int parityFromStoredCoordinates(
        int idx,
        int lig0,
        int lig1,
        int lig2,
        int lig3,
        int rank0,
        int rank1,
        int rank2,
        int rank3,
        int refPos)
{
    MolAtom atom = workGraph.getAtom(idx);
    int dim = workGraph.getDim();
    int[] neighbours = ctab[idx];
    int[] bonds = btab[idx];
    double refX = coords[refPos];
    double refY = coords[refPos + 1];
    double refZ = coords[refPos + 2];
    int pos0 = 3 * neighbours[0];
    double x0 = coords[pos0];
    double y0 = coords[pos0 + 1];
    double z0 = coords[pos0 + 2];
    int pos1 = 3 * neighbours[1];
    double x1 = coords[pos1];
    double y1 = coords[pos1 + 1];
    double z1 = coords[pos1 + 2];
    int pos2 = 3 * neighbours[2];
    double x2 = coords[pos2];
    double y2 = coords[pos2 + 1];
    double z2 = coords[pos2 + 2];
    double x3 = 0.0;
    double y3 = 0.0;
    int[] wedge = new int[4];
    for (int i = 0; i < 3; i++)
    {
        // btab is indexed by the neighbour's atom index to find the bond. Wedges are filtered by
        // direction in the same way as in computeAtomParityGraph.
        MolBond bond = workGraph.getBond(bonds[neighbours[i]]);
        wedge[i] = bond.getStereo1(atom);
        if ((firstAtomOnly || wedge[i] == PARITY_UNDEFINED) && bond.getNode1() != atom)
        {
            wedge[i] = 0;
        }
    }
    if (neighbours.length == 4)
    {
        MolBond bond = workGraph.getBond(bonds[neighbours[3]]);
        wedge[3] = bond.getStereo1(atom);
        if ((firstAtomOnly || wedge[3] == PARITY_UNDEFINED) && bond.getNode1() != atom)
        {
            wedge[3] = 0;
        }
    }
    else
    {
        wedge[3] = -1;
    }
    // Only x and y are read for the fourth ligand; parityFromGeometry takes no z for it.
    if (lig3 >= 0)
    {
        int pos3 = 3 * neighbours[3];
        x3 = coords[pos3];
        y3 = coords[pos3 + 1];
    }
    return parityFromGeometry(dim, idx, lig0, lig1, lig2, lig3, rank0, rank1, rank2,
            rank3, wedge, x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, refX, refY, refZ,
            workGraph, ringCount);
}

private static int computeAtomParityGraph(
        MoleculeGraph mol,
        int idx,
        int lig0,
        int lig1,
        int lig2,
        int lig3,
        int rank0,
        int rank1,
        int rank2,
        int rank3,
        int[] ringCount,
        boolean firstAtomOnly)
{
    // Reads live coordinates and wedges of the atom; lig0 to lig3 are used only as indices into
    // ringCount and as presence markers.
    MolAtom atom = mol.getAtom(idx);
    // the fourth ligand, if any, is the reference point
    MolAtom ref = lig3 == -1 ? atom : (MolAtom)atom.getLigand(3);
    MolAtom ligand0 = (MolAtom)atom.getLigand(0);
    MolAtom ligand1 = (MolAtom)atom.getLigand(1);
    MolAtom ligand2 = (MolAtom)atom.getLigand(2);
    MolAtom ligand3 = lig3 >= 0 ? (MolAtom)atom.getLigand(3) : null;
    double refX = ref.getX();
    double refY = ref.getY();
    double refZ = ref.getZ();
    double x0 = ligand0.getX();
    double y0 = ligand0.getY();
    double z0 = ligand0.getZ();
    double x1 = ligand1.getX();
    double y1 = ligand1.getY();
    double z1 = ligand1.getZ();
    double x2 = ligand2.getX();
    double y2 = ligand2.getY();
    double z2 = ligand2.getZ();
    double x3 = ligand3 == null ? 0.0 : ligand3.getX();
    double y3 = ligand3 == null ? 0.0 : ligand3.getY();
    int dim = mol.getDim();
    int[] wedge = new int[4];
    for (int i = 0; i < 3; i++)
    {
        MolBond bond = atom.getBond(i);
        wedge[i] = bond.getStereo1(atom);
        // Without firstAtomOnly, a wedge drawn from the far atom still counts unless it is
        // undefined; with it, only wedges that start at the centre count.
        if ((firstAtomOnly || wedge[i] == PARITY_UNDEFINED) && bond.getNode1() != atom)
        {
            wedge[i] = 0;
        }
    }
    if (lig3 >= 0)
    {
        MolBond bond = atom.getBond(3);
        wedge[3] = bond.getStereo1(atom);
        if ((firstAtomOnly || wedge[3] == PARITY_UNDEFINED) && bond.getNode1() != atom)
        {
            wedge[3] = 0;
        }
    }
    else
    {
        wedge[3] = -1;
    }
    return parityFromGeometry(dim, idx, lig0, lig1, lig2, lig3, rank0, rank1, rank2,
            rank3, wedge, x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, refX, refY, refZ,
            mol, ringCount);
}

private static int parityFromGeometry(
        int dim,
        int center,
        int lig0,
        int lig1,
        int lig2,
        int lig3,
        int rank0,
        int rank1,
        int rank2,
        int rank3,
        int[] wedge,
        double x0, double y0, double z0,
        double x1, double y1, double z1,
        double x2, double y2, double z2,
        double x3, double y3,
        double refX, double refY, double refZ,
        MoleculeGraph mol,
        int[] ringCount)
{
    // Computes the chirality sign from three vectors that run from a reference point (the fourth
    // ligand, or the centre when there are three) to ligands 0 to 2. In 2D the z components come
    // from wedges rather than from coordinates. The sign of the triple product v0 x v1 . v2,
    // combined with the permutation sign of the ranks, picks up or down; degenerate cases give
    // PARITY_UNDEFINED.
    int ringFlag = mol.getAtom(center).getFlags() & 0x40;
    double dx0 = x0 - refX;
    double dy0 = y0 - refY;
    double dz0 = z0 - refZ;
    double dx1 = x1 - refX;
    double dy1 = y1 - refY;
    double dz1 = z1 - refZ;
    double dx2 = x2 - refX;
    double dy2 = y2 - refY;
    double dz2 = z2 - refZ;
    int up = 0;
    int down = 0;
    if (dim == 2)
    {
        // wedges give the z offsets of the ligands
        double z3w = 0.0;
        // A wedge on the fourth ligand moves the reference point up or down, so every other
        // ligand's z offset starts at minus that shift.
        int w3 = wedge[3];
        if (lig3 >= 0 && w3 != 0)
        {
            if (w3 == WEDGE_UP)
            {
                z3w = 1.0;
                up++;
            }
            else if (w3 == WEDGE_DOWN)
            {
                z3w = -1.0;
                down++;
            }
            else if (w3 == PARITY_UNDEFINED)
            {
                return PARITY_UNDEFINED;
            }
        }
        dz0 = -z3w;
        int w0 = wedge[0];
        if (w0 != 0)
        {
            if (w0 == WEDGE_UP)
            {
                dz0 += 1.0;
                up++;
            }
            else if (w0 == WEDGE_DOWN)
            {
                dz0 -= 1.0;
                down++;
            }
            else if (w0 == PARITY_UNDEFINED)
            {
                return PARITY_UNDEFINED;
            }
        }
        dz1 = -z3w;
        int w1 = wedge[1];
        if (w1 != 0)
        {
            if (w1 == WEDGE_UP)
            {
                dz1 += 1.0;
                up++;
            }
            else if (w1 == WEDGE_DOWN)
            {
                dz1 -= 1.0;
                down++;
            }
            else if (w1 == PARITY_UNDEFINED)
            {
                return PARITY_UNDEFINED;
            }
        }
        dz2 = -z3w;
        int w2 = wedge[2];
        if (w2 != 0)
        {
            if (w2 == WEDGE_UP)
            {
                dz2 += 1.0;
                up++;
            }
            else if (w2 == WEDGE_DOWN)
            {
                dz2 -= 1.0;
                down++;
            }
            else if (w2 == PARITY_UNDEFINED)
            {
                return PARITY_UNDEFINED;
            }
        }
        // With three ligands, two that are collinear as seen from the centre get the z opposite to
        // the third one, provided the third has a wedge; otherwise the triple product would
        // vanish.
        if (lig3 < 0)
        {
            // collinear ligand pairs take the opposite z of the third one
            if (dx0 * dy1 == dy0 * dx1 && dx0 * dz1 == dz0 * dx1 && dz2 != 0.0)
            {
                dz0 = -dz2;
                dz1 = -dz2;
            }
            else if (dx0 * dy2 == dy0 * dx2 && dx0 * dz2 == dz0 * dx2 && dz1 != 0.0)
            {
                dz0 = -dz1;
                dz2 = -dz1;
            }
            else if (dx1 * dy2 == dy1 * dx2 && dx1 * dz2 == dz1 * dx2 && dz0 != 0.0)
            {
                dz1 = -dz0;
                dz2 = -dz0;
            }
        }
        if (up == 0 && down == 0)
        {
            return PARITY_UNDEFINED;
        }
        if (lig3 >= 0)
        {
            // Four wedges all pointing the same way cannot fix a configuration.
            if (up == 4 || down == 4)
            {
                return PARITY_UNDEFINED;
            }
            // With several wedges on a four-connected atom, each wedge is evaluated alone and the
            // results must agree.
            if (up + down > 1)
            {
                return parityFromSingleWedges(dim, center, lig0, lig1, lig2, lig3,
                        rank0, rank1, rank2, rank3, wedge, x0, y0, z0, x1, y1, z1,
                        x2, y2, z2, x3, y3, refX, refY, z3w, mol, ringCount);
            }
        }
        else if (up != 0 && down != 0)
        {
            return parityFromSingleWedges(dim, center, lig0, lig1, lig2, lig3,
                    rank0, rank1, rank2, rank3, wedge, x0, y0, z0, x1, y1, z1,
                    x2, y2, z2, x3, y3, refX, refY, z3w, mol, ringCount);
        }
    }
    // n1 = v0 x v1 and n2 = v0 x v2. Worked 2D example: three ligands at (1,0), (0,1) and (-1,-1)
    // from the centre, with an up wedge on ligand 0: dz0 = 1 and n1 = (-1, 0, 1), so the triple
    // product n1 . v2 = 1 and the rank sign is kept.
    double n1x = dy0 * dz1 - dz0 * dy1;
    double n1y = dz0 * dx1 - dx0 * dz1;
    double n1z = dx0 * dy1 - dy0 * dx1;
    double n2x = dy0 * dz2 - dz0 * dy2;
    double n2y = dz0 * dx2 - dx0 * dz2;
    double n2z = dx0 * dy2 - dy0 * dx2;
    double len0sq = dx0 * dx0 + dy0 * dy0 + dz0 * dz0;
    double len1sq = dx1 * dx1 + dy1 * dy1 + dz1 * dz1;
    double len2sq = dx2 * dx2 + dy2 * dy2 + dz2 * dz2;
    // In 3D, unit normals that are nearly parallel (difference length near 0) or antiparallel
    // (near 2) mean the four points are close to one plane.
    if (dim > 2)
    {
        double n1sq = n1x * n1x + n1y * n1y + n1z * n1z;
        double n2sq = n2x * n2x + n2y * n2y + n2z * n2z;
        double n1len = Math.sqrt(n1sq);
        double n2len = Math.sqrt(n2sq);
        double ddx = n1x / n1len - n2x / n2len;
        double ddy = n1y / n1len - n2y / n2len;
        double ddz = n1z / n1len - n2z / n2len;
        double diff = Math.sqrt(ddx * ddx + ddy * ddy + ddz * ddz);
        // (anti)parallel normals: the ligands are nearly planar
        if ((diff < Math.abs(diff - 2.0) ? diff : Math.abs(diff - 2.0)) < 0.1)
        {
            return PARITY_UNDEFINED;
        }
    }
    double triple = n1x * dx2 + n1y * dy2 + n1z * dz2;
    // The comparison is scale free. In the worked example, lengths 2, 1 and 2 give a threshold of
    // 4e-16, far below 1.
    if (triple * triple < EPSILON * len0sq * len1sq * len2sq)
    {
        return PARITY_UNDEFINED;
    }
    int paritySign = MolAtom.paritySign(rank0, rank1, rank2, rank3);
    if (triple < 0.0)
    {
        paritySign = -paritySign;
    }
    // A positive sign gives WEDGE_DOWN and a negative one WEDGE_UP, each with the centre's 0x40
    // bit; a zero sign from paritySign gives PARITY_UNDEFINED.
    return paritySign > 0 ? WEDGE_DOWN | ringFlag : paritySign < 0 ? WEDGE_UP | ringFlag
            : PARITY_UNDEFINED;
}

private static int parityFromSingleWedges(
        int dim,
        int center,
        int lig0,
        int lig1,
        int lig2,
        int lig3,
        int rank0,
        int rank1,
        int rank2,
        int rank3,
        int[] wedge,
        double x0, double y0, double z0,
        double x1, double y1, double z1,
        double x2, double y2, double z2,
        double x3, double y3,
        double refX, double refY, double refZ,
        MoleculeGraph mol,
        int[] ringCount)
{
    // evaluate each wedge alone and accept only a unanimous result
    int[] single = new int[4];
    // Each positive wedge (up or down, since an undefined wedge returns earlier) is evaluated on
    // its own. The single-wedge calls never return here, because one wedge alone cannot take the
    // multi-wedge branch.
    int[] results = new int[4];
    int n = 0;
    if (wedge[0] > 0)
    {
        single[0] = wedge[0];
        single[3] = 0;
        single[2] = 0;
        single[1] = 0;
        results[n++] = parityFromGeometry(dim, center, lig0, lig1, lig2, lig3, rank0,
                rank1, rank2, rank3, single, x0, y0, z0, x1, y1, z1, x2, y2, z2, x3,
                y3, refX, refY, refZ, mol, ringCount);
    }
    if (wedge[1] > 0)
    {
        single[1] = wedge[1];
        single[3] = 0;
        single[2] = 0;
        single[0] = 0;
        results[n++] = parityFromGeometry(dim, center, lig0, lig1, lig2, lig3, rank0,
                rank1, rank2, rank3, single, x0, y0, z0, x1, y1, z1, x2, y2, z2, x3,
                y3, refX, refY, refZ, mol, ringCount);
    }
    if (wedge[2] > 0)
    {
        single[2] = wedge[2];
        single[3] = 0;
        single[1] = 0;
        single[0] = 0;
        results[n++] = parityFromGeometry(dim, center, lig0, lig1, lig2, lig3, rank0,
                rank1, rank2, rank3, single, x0, y0, z0, x1, y1, z1, x2, y2, z2, x3,
                y3, refX, refY, refZ, mol, ringCount);
    }
    if (wedge[3] > 0)
    {
        single[3] = wedge[3];
        single[2] = 0;
        single[1] = 0;
        single[0] = 0;
        results[n++] = parityFromGeometry(dim, center, lig0, lig1, lig2, lig3, rank0,
                rank1, rank2, rank3, single, x0, y0, z0, x1, y1, z1, x2, y2, z2, x3,
                y3, refX, refY, refZ, mol, ringCount);
    }
    int par = allEqualValue(results, n) ? results[0] : PARITY_UNDEFINED;
    // For an atom in more than one ring, disagreement is retried with wedges toward ring ligands
    // dropped. If nothing was dropped the result stays undefined, which is also why the retried
    // call cannot recurse a second time.
    if (par == PARITY_UNDEFINED && ringCount[center] > 1)
    {
        // retry ignoring wedges towards ring atoms
        single[0] = ringCount[lig0] > 0 ? 0 : wedge[0];
        single[1] = ringCount[lig1] > 0 ? 0 : wedge[1];
        single[2] = ringCount[lig2] > 0 ? 0 : wedge[2];
        single[3] = lig3 >= 0 && ringCount[lig3] > 0 ? 0 : wedge[3];
        if (single[0] == wedge[0] && single[1] == wedge[1] && single[2] == wedge[2]
                && single[3] == wedge[3])
        {
            return par;
        }
        par = parityFromGeometry(dim, center, lig0, lig1, lig2, lig3, rank0, rank1,
                rank2, rank3, single, x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3,
                refX, refY, refZ, mol, ringCount);
    }
    return par;
}

static boolean hasDuplicateRank(int[] neighbours, int[] rank)
{
    // Reads three ranks, plus a fourth when present, so the atom needs at least three neighbours.
    int r0 = rank[neighbours[0]];
    int r1 = rank[neighbours[1]];
    int r2 = rank[neighbours[2]];
    if (neighbours.length == 4)
    {
        int r3 = rank[neighbours[3]];
        if (r0 == r3 || r1 == r3 || r2 == r3)
        {
            return true;
        }
    }
    return r0 == r1 || r0 == r2 || r1 == r2;
}

private static boolean hasEquivalentNonRingLigands(
        int idx,
        int[] neighbours,
        int[][] bondTab,
        int[] rank,
        boolean[] ringBonds,
        MoleculeGraph mol)
{
    // Tells whether a ring atom carries two equivalent substituents outside the ring. Only ligands
    // reached through non-ring bonds count, and equivalence means equal rank.
    int nonRingCount = 0;
    int lastNonRing = -1;
    for (int i = 0; i < neighbours.length; i++)
    {
        int n = neighbours[i];
        if (!ringBonds[bondTab[idx][n]])
        {
            nonRingCount++;
            lastNonRing = n;
        }
    }
    if (nonRingCount == 0)
    {
        return false;
    }
    // A single plain hydrogen outside the ring on a three-neighbour atom returns true. Any other
    // single non-ring ligand returns false without comparing ranks.
    if (nonRingCount == 1)
    {
        MolAtom atom = mol.getAtom(lastNonRing);
        if (atom.getAtno() == 1 && atom.getMassno() == 0)
        {
            if (neighbours.length < 4)
            {
                return true;
            }
            return false;
        }
        return false;
    }
    int n0 = neighbours[0];
    int n1 = neighbours[1];
    int n2 = neighbours[2];
    int b0 = bondTab[idx][n0];
    int b1 = bondTab[idx][n1];
    int b2 = bondTab[idx][n2];
    int r0 = rank[n0];
    int r1 = rank[n1];
    int r2 = rank[n2];
    if (neighbours.length == 4)
    {
        int n3 = neighbours[3];
        int b3 = bondTab[idx][n3];
        int r3 = rank[n3];
        if (r0 == r3 && !ringBonds[b0] && !ringBonds[b3]
                || r1 == r3 && !ringBonds[b1] && !ringBonds[b3]
                || r2 == r3 && !ringBonds[b2] && !ringBonds[b3])
        {
            return true;
        }
    }
    // True when two neighbours share a rank and both bonds to them lie outside rings; pairs with
    // the fourth neighbour were checked above.
    return r0 == r1 && !ringBonds[b0] && !ringBonds[b1]
            || r0 == r2 && !ringBonds[b0] && !ringBonds[b2]
            || r1 == r2 && !ringBonds[b1] && !ringBonds[b2];
}

/**
 * Follows the ring paths starting at the atom; returns false if one of them
 * closes in a way that makes the atom a stereo center.
 */
private boolean checkRingPaths(
        int idx, int[] rank, boolean[] amine, boolean[] ringStereo,
        MoleculeGraph mol)
{
    // path holds the atoms of the current walk, and its last element holds the walk length. A walk
    // starts from idx along each ring bond, and a hit from searchRingPath (a closing ring that
    // makes idx stereogenic) returns false.
    int[] neighbours = ctab[idx];
    int bondCount = mol.getBondCount();
    int length = neighbours.length;
    // the last element holds the current path length
    int[] path = new int[bondCount + 1];
    path[0] = idx;
    visitCount = 1;
    boolean[] usedBond = new boolean[bondCount];
    for (int i = 0; i < length; i++)
    {
        int next = neighbours[i];
        int bondIdx = btab[idx][next];
        if (ringBond[bondIdx])
        {
            path[1] = next;
            path[path.length - 1] = 2;
            usedBond[bondIdx] = true;
            visitCount++;
            if (searchRingPath(path, usedBond, rank, ringStereo, mol))
            {
                return false;
            }
            usedBond[bondIdx] = false;
        }
    }
    return true;
}

private boolean searchRingPath(
        int[] path, boolean[] usedBond, int[] rank, boolean[] ringStereo,
        MoleculeGraph mol)
{
    // Depth-first walk over unused ring bonds. On returning to path[0] it checks the atoms on the
    // path; otherwise it extends and recurses, undoing the extension on the way back. The step
    // count is shared over all walks started for one atom.
    boolean[] candidates = stereoCandidate;
    int length = path[path.length - 1];
    int last = path[length - 1];
    for (int next : ctab[last])
    {
        int bondIdx = btab[last][next];
        if (!usedBond[bondIdx] && ringBond[bondIdx])
        {
            if (next == path[0])
            {
                // ring closed: the opposite atom of an even ring
                int opposite = length % 2 == 0 ? path[length / 2] : -1;
                if (pathHasChiralAtom(path, candidates, opposite, mol))
                {
                    return true;
                }
                // The atom across the ring is also stereogenic unless it has equivalent non-ring
                // ligands; it is marked in ringStereo, so initialize later keeps it as a candidate
                // without searching again.
                if (opposite >= 0 && candidates[opposite]
                        && !hasEquivalentNonRingLigands(opposite, ctab[opposite], btab,
                                rank, ringBond, mol))
                {
                    ringStereo[opposite] = true;
                    return true;
                }
            }
            else
            {
                path[length] = next;
                path[path.length - 1]++;
                usedBond[bondIdx] = true;
                visitCount++;
                if (visitCount > MAX_SEARCH_STEPS)
                {
                    return true;
                }
                if (searchRingPath(path, usedBond, rank, ringStereo, mol))
                {
                    // The bond is released on success too, but path is left as it was, and no
                    // caller reads path after a hit.
                    usedBond[bondIdx] = false;
                    return true;
                }
                path[path.length - 1]--;
                usedBond[bondIdx] = false;
            }
        }
    }
    return false;
}

static boolean pathHasChiralAtom(
        int[] path, boolean[] candidates, int skip, MoleculeGraph mol)
{
    // Walks the path from its end down to index 1, so the start atom is never tested. A walk of
    // length 2 tests nothing.
    int length = path[path.length - 1];
    if (length == 2)
    {
        return false;
    }
    for (int i = length - 1; i > 0; i--)
    {
        int a = path[i];
        if (a != skip && candidates[a] && isChiralAtom(mol, a))
        {
            return true;
        }
    }
    return false;
}

private void reset()
{
    // Drops the per-molecule tables before initialize rebuilds them. Some arrays, such as the
    // hydrogen and R-group flags, are simply reallocated by initialize.
    workGraph = null;
    coords = null;
    stereoCenter = null;
    stereoCandidate = null;
    wedgedAtom = null;
    parity0D = null;
    parity2D = null;
    parityResult = null;
    ctab = null;
    btab = null;
    cacheValid = false;
    aromaticCopy = null;
    ringCount = null;
}

private void initialize(MoleculeGraph source)
{
    // Builds all per-molecule state in a fixed order: expand the graph, snapshot the flags, rings
    // from the SSSR, grinv ranks, a first candidate pass by valence, a second pass that removes
    // candidates with equivalent ligands, and finally the parity tables.
    reset();
    this.sourceGraph = source;
    int dim = source.getDim();
    bondMap = new int[source.getBondCount()];
    atomMap = new int[source.getAtomCount()];
    workGraph = expandGraphForStereo(source, bondMap, atomMap);
    int atomCount = workGraph.getAtomCount();
    // Under four atoms only the 0D table and the change counter are set, which is why every
    // accessor checks the atom count before reading a table.
    if (atomCount < 4)
    {
        if (dim == 0)
        {
            parity0D = new int[atomCount];
        }
        changeCount = this.sourceGraph.getGrinvCC();
        return;
    }
    int[] flags = new int[atomCount];
    if (dim == 0)
    {
        for (int i = 0; i < atomCount; i++)
        {
            flags[i] = workGraph.getAtom(i).getFlags() & 112;
        }
        parity0D = new int[atomCount];
    }
    stereoCenter = new boolean[atomCount];
    stereoCandidate = new boolean[atomCount];
    ctab = workGraph.getCtab();
    btab = workGraph.getBtab();
    int[][] sssr = workGraph.getSSSR();
    ringCount = new int[atomCount];
    ringBond = new boolean[workGraph.getEdgeCount()];
    ringSize = new int[atomCount];
    // An atom in several rings keeps the size of the first ring listed that contains it, while its
    // count is incremented once per ring.
    for (int i = 0; i < sssr.length; i++)
    {
        int[] ring = sssr[i];
        int length = ring.length;
        for (int j = 0; j < length; j++)
        {
            int a = ring[j];
            int b = ring[(j + 1) % length];
            if (ringCount[a] == 0)
            {
                ringSize[a] = ring.length;
            }
            ringCount[a]++;
            ringBond[btab[a][b]] = true;
        }
    }
    boolean[] ringStereo = null;
    int[] grinv = new int[atomCount];
    // grinv ranks with option 3 mark equivalent neighbours; equal ranks rule a centre out unless
    // the ring search finds otherwise.
    workGraph.getGrinv(grinv, 3);
    if (dim != 0)
    {
        wedgedAtom = new boolean[atomCount];
        hydrogenAtom = new boolean[atomCount];
        rGroupAtom = new boolean[atomCount];
        coords = new double[3 * atomCount];
        parity2D = new int[atomCount];
    }
    parityResult = new int[atomCount];
    boolean[] amine = new boolean[atomCount];
    for (int i = 0; i < atomCount; i++)
    {
        MolAtom atom = workGraph.getAtom(i);
        int atno = atom.getAtno();
        int[] neighbours = ctab[i];
        int length = neighbours.length;
        int explicitH = 0;
        for (int j = 0; j < length; j++)
        {
            MolAtom atom1 = workGraph.getAtom(neighbours[j]);
            if (atom1.getAtno() == 1 && atom1.getMassno() == 0)
            {
                explicitH++;
            }
        }
        int implicitHcount = atom.getImplicitHcount();
        // three-connected sulfur counts a lone pair
        int lonePair = atno == 16 && neighbours.length == 3 ? 1 : 0;
        boolean candidate = implicitHcount + explicitH < 2
                && length + implicitHcount + lonePair == 4
                && isStereoCenterCandidate(atom);
        if (atno == 7)
        {
            // A nitrogen with three single ring bonds becomes a candidate even when the valence
            // test fails.
            amine[i] = isRingNitrogenCenter(atom, i, btab[i], neighbours, ringCount, ringBond);
            candidate |= amine[i];
        }
        else
        {
            amine[i] = false;
        }
        if (ringCount[i] > 0
                && hasEquivalentNonRingLigands(i, neighbours, btab, grinv, ringBond, workGraph))
        {
            candidate = false;
        }
        stereoCandidate[i] = candidate;
    }
    if (sssr.length > 0)
    {
        // ringStereo is only allocated when there are rings, and it is only read for atoms with a
        // ring count, which requires at least one ring.
        ringStereo = new boolean[atomCount];
    }
    for (int i = 0; i < atomCount; i++)
    {
        MolAtom atom = workGraph.getAtom(i);
        int[] neighbours = ctab[i];
        boolean candidate = stereoCandidate[i];
        if (candidate)
        {
            if (ringCount[i] > 0)
            {
                // A ring candidate with tied neighbour ranks stays a candidate only if a ring walk
                // shows the ring makes it stereogenic. An atom already marked by an earlier walk,
                // or one with all distinct ranks, stays a candidate directly.
                if (!ringStereo[i] && hasDuplicateRank(neighbours, grinv))
                {
                    if (checkRingPaths(i, grinv, amine, ringStereo, workGraph))
                    {
                        candidate = false;
                    }
                }
                else
                {
                    candidate = true;
                }
                ringStereo[i] = candidate;
            }
            else
            {
                // A chain candidate needs pairwise distinct neighbour ranks.
                candidate = !hasDuplicateRank(neighbours, grinv);
            }
        }
        // A stereo centre is also a candidate with no query or pseudo-atom neighbour; only centres
        // get computed parities in getRankedParity.
        boolean center = candidate ? isNotQueryOrPseudo(neighbours, workGraph) : false;
        stereoCandidate[i] = candidate;
        stereoCenter[i] = center;
        if (dim == 0)
        {
            int flag = flags[i];
            // Candidates keep their flag, or get 48 when the flag is empty; non-candidates get
            // zero.
            parity0D[i] = candidate ? flag == 0 ? PARITY_UNDEFINED : flag : ZERO_PARITY;
        }
        else
        {
            boolean wedged = true;
            if (dim == 2)
            {
                // In 2D only wedged candidates count; in 3D every atom is treated as wedged.
                wedged = candidate ? atom.hasWedgedBond() : false;
            }
            hydrogenAtom[i] = isHydrogenAtom(atom);
            rGroupAtom[i] = atom.getAtno() == R_GROUP_ATNO;
            wedgedAtom[i] = wedged;
            int pos = 3 * i;
            coords[pos] = atom.getX();
            coords[pos + 1] = atom.getY();
            coords[pos + 2] = atom.getZ();
        }
    }
    if (dim != 0)
    {
        boolean is3D = dim == 3;
        for (int i = 0; i < atomCount; i++)
        {
            if (!stereoCandidate[i])
            {
                parity2D[i] = ZERO_PARITY;
            }
            else if (is3D)
            {
                int par = computeStoredParity(i);
                // A 3D candidate whose geometry gives no sign is stored as undefined rather than
                // zero, and the same holds for unwedged 2D candidates.
                parity2D[i] = par == ZERO_PARITY ? PARITY_UNDEFINED : par;
            }
            else
            {
                parity2D[i] = wedgedAtom[i] ? computeStoredParity(i) : PARITY_UNDEFINED;
            }
        }
    }
    // Taken from the source graph, not from the expanded copy.
    changeCount = this.sourceGraph.getGrinvCC();
}

private static MoleculeGraph expandGraphForStereo(
        MoleculeGraph mol, int[] bondIndices, int[] atomIndices)
{
    // Expands S-groups only for non-0D Molecules that report something expandable: the clone is
    // copied into a fresh Molecule, expanded, and its atoms and bonds are located in the result to
    // fill the index maps. Otherwise the same object is returned and the maps stay all zero.
    MoleculeGraph result;
    if (mol.getDim() != 0 && mol instanceof Molecule
            && ((Molecule)mol).isExpandable(0))
    {
        Molecule copy = (Molecule)mol.clone();
        Molecule expanded = new Molecule();
        copy.clonelesscopy(expanded);
        expanded.expandSgroups(8);
        mapIndices(copy, expanded, bondIndices, atomIndices);
        result = expanded;
    }
    else
    {
        result = mol;
    }
    return result;
}

static void mapIndices(
        Molecule mol, Molecule expanded, int[] bondIndices, int[] atomIndices)
{
    // Looks up each atom and bond of the clone in the expanded molecule; entries that are not
    // found give negative bond indices, which copyParitiesToSource skips.
    int atomCount = mol.getAtomCount();
    for (int i = 0; i < atomCount; i++)
    {
        atomIndices[i] = expanded.indexOf(mol.getAtom(i));
    }
    int bondCount = mol.getBondCount();
    for (int i = 0; i < bondCount; i++)
    {
        bondIndices[i] = expanded.indexOf(mol.getBond(i));
    }
}

static void copyParitiesToSource(
        MoleculeGraph work,
        MoleculeGraph source,
        int[] atomIndices,
        int[] bondIndices,
        boolean[] changed)
{
    // Without expansion every edit was made on the source itself, so there is nothing to copy.
    if (work == source)
    {
        return;
    }
    int dim = work.getDim();
    // 0D copies only the flag bits under mask 112; 2D copies only the wedge bits; 3D copies
    // nothing.
    if (dim == 0)
    {
        for (int i = source.getAtomCount() - 1; i >= 0; i--)
        {
            source.getAtom(i).setFlags(work.getAtom(atomIndices[i]).getFlags(), 112);
        }
        source.incGrinvCCOnly();
    }
    else if (dim == 2)
    {
        for (int i = source.getBondCount() - 1; i >= 0; i--)
        {
            if (bondIndices[i] >= 0)
            {
                MolBond bond = source.getBond(i);
                MolBond workBond = work.getBond(bondIndices[i]);
                // A bond reversed in the work graph is reversed on the source as well, before its
                // wedge bits are copied, so the wedge keeps its starting atom.
                if (changed != null && changed[bondIndices[i]])
                {
                    bond.swap();
                }
                bond.setFlags(workBond.getFlags(), PARITY_UNDEFINED);
            }
        }
    }
}

private static boolean parityAgrees(
        int last, int[] group, int[] parity, MoleculeGraph mol)
{
    // Checks only group[0..last], so the search can accept an atom before the later group atoms
    // are placed.
    for (int i = 0; i <= last; i++)
    {
        int parS = parity[group[i]];
        parS = parS == PARITY_AMBIGUOUS ? ZERO_PARITY : parS;
        int parG = mol.getLocalParity(group[i]);
        if (parS != (parG == PARITY_AMBIGUOUS ? ZERO_PARITY : parG))
        {
            return false;
        }
    }
    return true;
}

static int[] computeParityOrderGraph(
        int[] ligands,
        int aid,
        MoleculeGraph mol,
        boolean useParities,
        int[] parity)
{

    // Deepens the branch tree one level per pass, for at most nine levels, until the branch orders
    // are all distinct or no atom has anything left to expand.
    int maxLevel = 10;
    int rlevel = 1;

    int[][] ctab = mol.getCtab();
    boolean[] cycleMask = new boolean[mol.getNodeCount()];

    DiGraphElement graph = new DiGraphElement();

    boolean ok;
    boolean unique = false;

    while ((rlevel < maxLevel) && (!unique))
    {

        ok = buildBranchTree(graph, rlevel, aid, -1, mol, ctab, cycleMask,
                useParities, parity);

        if (!ok)
        {
            break;
        }

        unique = refineBranches(graph, rlevel);

        ++rlevel;

    }

    // The result holds, for each atom in ligands, the order of its branch directly under aid. Lower
    // means higher priority. Ties stay equal, which callers detect with allDistinct or indexOfMin.
    int[] order = new int[ligands.length];

    for (int i = 0; i < ligands.length; i++)
    {
        DiGraphElement branch = graph.getBranch(mol.getAtom(ligands[i]));
        order[i] = branch.getOrder();
    }

    return order;

}

private static boolean buildBranchTree(
        DiGraphElement graph,
        int maxLevel,
        int aid,
        int parent,
        MoleculeGraph mol,
        int[][] ctab,
        boolean[] cycleMask,
        boolean useParities,
        int[] parity)
{

    boolean ok = false;

    // cycleMask marks only the atoms on the current root-to-node path and is cleared on the way
    // out, so an atom is revisited through other paths but never re-entered along the same path.
    cycleMask[aid] = true;

    MolAtom a1 = mol.getAtom(aid);
    int bondCount = a1.getBondCount();

    if (maxLevel == 1)
    {

        int eCount = bondCount;
        if (parent != -1)
        {
            // The bond back to the parent gets no entry, so it is taken out of the count.
            --eCount;
        }

        // The array size must equal the number of entries added below: one per remaining
        // neighbour, one per implicit hydrogen, and the extra duplicates counted by
        // countExtraBranches.
        int expand = eCount + a1.getImplicitHcount() + countExtraBranches(a1);

        if (expand == 0)
        {
            return false;
        }

        DiGraphElement[] branches = new DiGraphElement[expand];
        int rel = 0;

        for (int i = 0; i < bondCount; i++)
        {
            int idx = ctab[aid][i];
            MolAtom n = mol.getAtom(idx);

            int neighbourParity = 0;
            if (useParities)
            {
                neighbourParity = parity[idx];
            }

            if (!cycleMask[idx])
            {
                branches[rel++] = new DiGraphElement(n, neighbourParity);
            }
            else if (idx != parent)
            {
                // A neighbour already on the path, other than the parent, closes a ring and gets
                // an entry created with the third argument true.
                branches[rel++] = new DiGraphElement(n, neighbourParity, true);
            }
        }

        for (int i = 0; i < a1.getImplicitHcount(); i++)
        {
            // Implicit hydrogens are weight-only entries of 10000 each.
            branches[rel++] = new DiGraphElement(10000);
        }

        // multiple bonds add duplicated neighbours
        int aromaticAtnos = 0;
        int exoCount = 0;

        for (int i = 0; i < bondCount; i++)
        {
            MolAtom n = mol.getAtom(ctab[aid][i]);
            int type = a1.getBond(i).getType();
            // A triple bond adds two duplicate entries of the neighbour and a double bond adds
            // one.
            if (type == 3)
            {
                branches[rel++] = new DiGraphElement(n, true);
                branches[rel++] = new DiGraphElement(n, true);
            }
            else if (type == 2)
            {
                branches[rel++] = new DiGraphElement(n, true);
            }
            else if (type == 4)
            {
                aromaticAtnos += n.getAtno();
                exoCount++;
            }
        }

        if (aromaticAtnos != 0)
        {
            // All aromatic bonds add one averaged entry. Example: aromatic bonds to carbon and
            // nitrogen give aromaticAtnos = 13 and an entry weight of 13 * 10000 / 2 = 65000.
            branches[rel++] = new DiGraphElement(aromaticAtnos * 10000 / exoCount);
        }

        graph.setBranches(branches);

        ok = true;

    }
    else
    {
        // Above the leaf level, the call recurses into each neighbour that is not on the path. The
        // result is true if any subtree reached its leaf level with something to add.
        for (int i = 0; i < bondCount; i++)
        {

            int idx = ctab[aid][i];

            if (!cycleMask[idx])
            {
                // expand neighbour only if not yet visited
                MolAtom a2 = mol.getAtom(idx);
                DiGraphElement subbranch = graph.getBranch(a2);
                ok |=
                        buildBranchTree(subbranch, maxLevel - 1, idx, aid, mol,
                                ctab, cycleMask, useParities, parity);
            }

        }

    }

    cycleMask[aid] = false;

    return ok;

}

/**
 * Orders the branches by weight at the given level and refines the order
 * until it is unique or no further refinement is possible.
 */

static boolean refineBranches(DiGraphElement branch, int level)
{

    // Ranks the children of branch. At level 1 it sorts by weight. Above that, it refines the
    // children first, then compares them by the weights of their descendants, one position at a
    // time, until the orders are distinct or every child runs out. Returns true when all orders
    // end up distinct.
    DiGraphElement[] branches = branch.getBranches();

    if (branches == null)
    {
        return true;
    }

    // Worked example: weights 5, 9 and 5 sort to 9, 5, 5 and rank as 1, 2, 2, which is not
    // distinct, so the call returns false.
    if (level == 1)
    {

        int[] srt = new int[branches.length];
        for (int i = 0; i < branches.length; i++)
        {
            srt[i] = branches[i].getWeight();
        }

        // sort branches according
        sortWithObjects(srt, branches);
        // get the new rank numbers
        rankValues(srt);
        // collect the new order numbers to branches
        for (int i = 0; i < branches.length; i++)
        {
            branches[i].setOrder(srt[i]);
        }

        return allDistinct(srt);

    }
    else
    {
        // expand the descendants first

        for (int i = 0; i < branches.length; i++)
        {
            refineBranches(branches[i], level - 1);
        }

        boolean abort = false;
        boolean ok = true;

        // index[i] holds one position per level below this one, and together they select a single
        // descendant of branch i, advanced like an odometer.
        int[] orderExt = new int[branches.length];

        int[][] index = new int[orderExt.length][];
        for (int i = 0; i < index.length; i++)
        {
            index[i] = new int[level - 1];
        }

        do
        {

            for (int i = 0; i < branches.length; i++)
            {
                orderExt[i] = getBranchOrder(branches[i], index[i], level - 1);
            }

            // Every child ran out at the deepest level, so nothing is left to compare.
            if (allEqualTo(-(level - 1), orderExt))
            {
                abort = true;
            }
            else if (allNegative(orderExt))
            {
                // All children ran out at some level. The closest-to-zero code -g names the level
                // that ran out first; the next digit up is advanced and the digits below it reset
                // to 0.
                int g = maxNegative(orderExt);
                for (int i = 0; i < index.length; i++)
                {
                    if (orderExt[i] == g)
                    {
                        index[i][-g]++;
                        for (int k = 0; k < -g; k++)
                        {
                            index[i][k] = 0;
                        }
                    }
                }
            }
            else
            {
                // While some children still have weights at the current position, the lowest digit
                // is advanced for those children.
                for (int i = 0; i < index.length; i++)
                {
                    if (orderExt[i] >= 0)
                    {
                        index[i][0]++;
                    }
                }
            }

            ok = refineOrdering(orderExt, branches, index);

        }
        while (!abort && !ok);

        return ok;

    }

}

/**
 * Follows index from level down to 1 and returns the weight found there. If the index runs past
 * the children at some level, or there are none, it returns minus that level.
 */
static int getBranchOrder(
        DiGraphElement branch, int[] index, int level)
{

    int order;

    DiGraphElement[] graph = branch.getBranches();
    if (graph == null || index[level - 1] > graph.length - 1)
    {
        return -(level);
    }

    if (level == 1)
    {
        order = graph[index[level - 1]].getWeight();
    }
    else
    {
        order = getBranchOrder(graph[index[level - 1]], index, level - 1);
        if (order < 0 && index[level - 1] > graph.length - 1)
        {
            // wrong index case
            order = -level;
        }
    }

    return order;

}

static boolean refineOrdering(
        int[] orderExt,
        DiGraphElement[] branch,
        int[][] branchIndex)
{

    boolean ok = true;

    // When every child has run out, nothing is compared and the order is kept.
    if (allNegative(orderExt))
    {
        return false;
    }

    final int DEPTH_FACTOR = 5;
    // The previous order dominates and the new weight only breaks ties: each key is weight +
    // maxOrder * (5 - order). Example: weights 3 and 3 with orders 1 and 2 give maxOrder 8 and
    // keys 35 and 27, which rank as 1 and 2.
    int maxOrder = maxValue(orderExt) + DEPTH_FACTOR;

    // make positive; add weight
    for (int i = 0; i < orderExt.length; i++)
    {
        if (orderExt[i] < 0)
        {
            orderExt[i] = 0;
        }
        orderExt[i] +=
                maxOrder * (DEPTH_FACTOR - branch[i].getOrder());
    }

    // index rows move with their branches so the next round reads the right descendants.
    sortWithArrays(orderExt, branch, branchIndex);

    rankValues(orderExt);

    for (int i = 0; i < orderExt.length; i++)
    {
        branch[i].setOrder(orderExt[i]);
    }

    ok = allDistinct(orderExt);

    return ok;

}

static int countExtraBranches(MolAtom a1)
{

    // Counts the extra branch entries added in buildBranchTree: type - 1 for each single, double
    // or triple bond, plus one for the first aromatic bond. Example: one double and two aromatic
    // bonds give 1 + 1 = 2.
    int edge = 0;

    boolean first = true;
    for (int i = 0; i < a1.getBondCount(); i++)
    {

        int type = a1.getBond(i).getType();

        edge += type > 0 && type < 4 ? (type - 1) : 0;

        if (type == 4 && first)
        {
            ++edge;
            first = false;
        }

    }

    return edge;

}

/**
 * Replaces the values by their rank; the largest value gets rank 1.
 */

static void rankValues(int[] values)
{

    // Equal values share the rank of their first position, so 5, 5, 3 become 1, 1, 3.
    int[] sorted = new int[values.length];

    // normalize values
    for (int i = 0; i < sorted.length; i++)
    {
        // Adding the length lifts every non-negative value above the ranks 1..n that get written,
        // so a rank written early is never matched as a value later. Without it, 2, 1 would become
        // 2, 2 instead of 1, 2.
        values[i] += sorted.length;
        sorted[i] = values[i];
    }

    sortDescending(sorted);

    // define order numbers
    int curr = -1;
    for (int i = 0; i < sorted.length; i++)
    {
        int c = sorted[i];
        if (curr != c)
        {
            for (int k = 0; k < values.length; k++)
            {
                if (values[k] == c)
                {
                    values[k] = i + 1;
                }
            }
        }
        curr = c;
    }

}

static void sortDescending(int[] key)
{

    // Insertion sort in descending order. Equal keys keep their relative order because only
    // strictly smaller keys are shifted.
    int i;
    int j;
    int l;
    int n = key.length;

    for (j = 1; j < n; j++)
    {
        l = key[j];
        for (i = j - 1; i >= 0 && key[i] < l; i--)
        {
            key[i + 1] = key[i];
        }
        key[i + 1] = l;
    }

}

static void sortPairs(int[] key, int[] content)
{

    // Sorts key descending and moves the entries of content in step.
    int i;
    int j;
    int l;
    int c;
    int n = key.length;

    for (j = 1; j < n; j++)
    {
        l = key[j];
        c = content[j];
        for (i = j - 1; i >= 0 && key[i] < l; i--)
        {
            key[i + 1] = key[i];
            content[i + 1] = content[i];
        }
        key[i + 1] = l;
        content[i + 1] = c;
    }

}

/**
 * Sorts key descending and moves the elements of obj along.
 */
static void sortWithObjects(int[] key, Object[] obj)
{

    int i;
    int j;
    int l;
    Object o;
    int n = key.length;

    for (j = 1; j < n; j++)
    {
        l = key[j];
        o = obj[j];
        for (i = j - 1; i >= 0 && key[i] < l; i--)
        {
            key[i + 1] = key[i];
            obj[i + 1] = obj[i];
        }
        key[i + 1] = l;
        obj[i + 1] = o;
    }

}

/**
 * Sorts key descending and moves the elements of obj and trans along.
 */

static void sortWithArrays(int[] key, Object[] obj, int[][] trans)
{

    int i;
    int j;
    int l;
    int[] t;
    Object o;
    int n = key.length;

    for (j = 1; j < n; j++)
    {
        l = key[j];
        o = obj[j];
        t = trans[j];
        for (i = j - 1; i >= 0 && key[i] < l; i--)
        {
            key[i + 1] = key[i];
            obj[i + 1] = obj[i];
            trans[i + 1] = trans[i];
        }
        key[i + 1] = l;
        obj[i + 1] = o;
        trans[i + 1] = t;
    }

}

static boolean allDistinct(int[] key)
{
    // A null array counts as not distinct, so a missing order gives no parity. The check compares
    // every pair of entries.
    if (key == null)
    {
        return false;
    }
    for (int i = 0; i < key.length; i++)
    {
        int v = key[i];
        for (int j = i + 1; j < key.length; j++)
        {
            if (v == key[j])
            {
                return false;
            }
        }
    }
    return true;
}

static int maxNegative(int[] key)
{
    // Returns the negative value closest to zero, or Integer.MIN_VALUE when there is none.
    int max = Integer.MIN_VALUE;
    int a;
    for (int i = 0; i < key.length; i++)
    {
        a = key[i];
        if (a < 0 && a > max)
        {
            max = key[i];
        }
    }
    return max;
}

static int maxValue(int[] key)
{
    // Integer.MIN_VALUE for an empty array.
    int max = Integer.MIN_VALUE;
    for (int i = 0; i < key.length; i++)
    {
        if (key[i] > max)
        {
            max = key[i];
        }
    }
    return max;
}

static int minValue(int[] key)
{
    // Integer.MAX_VALUE for an empty array.
    int min = Integer.MAX_VALUE;
    for (int i = 0; i < key.length; i++)
    {
        if (key[i] < min)
        {
            min = key[i];
        }
    }
    return min;
}

static boolean allNegative(int[] key)
{
    // An empty array counts as all negative.
    boolean negative = true;
    for (int i = 0; i < key.length; i++)
    {
        if (key[i] >= 0)
        {
            negative = false;
        }
    }
    return negative;
}

static boolean allEqualTo(int num, int[] key)
{
    // An empty array counts as all equal.
    for (int i = 0; i < key.length; i++)
    {
        if (key[i] != num)
        {
            return false;
        }
    }
    return true;
}

static boolean containsBond(MolBond[] arr, MolBond val)
{
    for (int i = 0; i < arr.length; i++)
    {
        if (arr[i] == val)
        {
            return true;
        }
    }
    return false;
}

static boolean containsValue(int[] arr, int val)
{
    for (int i = 0; i < arr.length; i++)
    {
        if (arr[i] == val)
        {
            return true;
        }
    }
    return false;
}

static boolean containsTwice(int[] arr, int val)
{
    int occ = 0;
    for (int i = 0; i < arr.length; i++)
    {
        if (arr[i] == val)
        {
            occ++;
            if (occ > 1)
            {
                return true;
            }
        }
    }
    return false;
}

static boolean isNotQueryOrPseudo(int[] arr, MoleculeGraph mol)
{
    // True only if no neighbour is a query atom or carries one of the listed atomic numbers.
    for (int i = 0; i < arr.length; i++)
    {
        MolAtom atom = mol.getAtom(arr[i]);
        int atno = atom.getAtno();
        if ((atom.isQuery())
                || atno == PSEUDO_ATNO_110
                || atno == PSEUDO_ATNO_238
                || atno == PSEUDO_ATNO_112
                || atno == PSEUDO_ATNO_113
                || atno == PSEUDO_ATNO_115)
        {
            return false;
        }
    }
    return true;
}

/**
 * Returns the index of the smallest value in arr.
 *
 * @return -1 for an empty array,
 *          -3 if the smallest value occurs more than once,
 *          the index of the minimal value otherwise.
 */

static int indexOfMin(int[] arr)
{
    // A later smaller value clears an earlier tie: 2, 2, 1 gives 2. An array that holds only
    // Integer.MAX_VALUE gives -3, because its first entry already equals the starting minimum.
    int min = Integer.MAX_VALUE;
    boolean equal = false;
    int idx = -1;
    for (int i = 0; i < arr.length; i++)
    {
        if (arr[i] == min)
        {
            equal = true;
        }
        else if (arr[i] < min)
        {
            idx = i;
            min = arr[i];
            equal = false;
        }
    }
    return (equal ? -3 : idx);
}

static void setBitIndex(int idx, int[] vec)
{
    // Bits are numbered from the most significant bit of each 32-bit word: index 0 is bit 31 of
    // word 0 and index 33 is bit 30 of word 1. Negative indices are ignored here but not in
    // testBitIndex.
    if (idx < 0)
    {
        return;
    }
    vec[idx / 32] |= 1 << (31 - idx % 32);
}

static boolean testBitIndex(int idx, int[] vec)
{
    return ((vec[idx / 32] & (1 << (31 - idx % 32))) != 0);
}

static boolean hasTwoDoubleBonds(int aid, int[][] ntab, int[][] btab, MoleculeGraph mol)
{
    // True for exactly two double bonds among the atom's bonds.
    int countDouble = 0;
    for (int i = 0; i < ntab[aid].length; i++)
    {
        int nIdx = ntab[aid][i];
        MolBond bond = mol.getBond(btab[aid][nIdx]);
        if (bond.getType() == 2)
        {
            ++countDouble;
        }
    }
    return (countDouble == 2);
}

static int[] moveToFront(int[] arr, int mov)
{
    // The element at mov goes first, the ones before it shift up one place, and the rest stay put:
    // a, b, c, d with mov 2 gives c, a, b, d.
    int[] nw = new int[arr.length];
    nw[0] = arr[mov];
    System.arraycopy(arr, 0, nw, 1, mov);
    System.arraycopy(arr, mov + 1, nw, mov + 1, arr.length - mov - 1);
    return nw;
}

static MolBond[] moveBondToFront(MolBond[] arr, int mov)
{
    MolBond[] nw = new MolBond[arr.length];
    nw[0] = arr[mov];
    System.arraycopy(arr, 0, nw, 1, mov);
    System.arraycopy(arr, mov + 1, nw, mov + 1, arr.length - mov - 1);
    return nw;
}

int indexOfMaxPositive(int[] arr)
{
    // Returns the first index of the largest value that is zero or more; -1 when every value is
    // negative.
    int max = -1;
    int idx = -1;
    for (int i = 0; i < arr.length; i++)
    {
        if (arr[i] > max)
        {
            max = arr[i];
            idx = i;
        }
    }
    return idx;
}

/**
 * If bond.getNode1()!=atom, it swaps the bond, and if changed is not null,
 * the boolean value corresponding to idx will be changed to opposite.
 *
 * Also flips the wedge direction if present.
 */

static void swapBondIfNeeded(
        MolAtom atom, MolBond bond, int idx, boolean[] changed)
{
    if (atom != bond.getNode1())
    {
        bond.swap();

        if (changed != null)
        {
            // changed records the swap so the same bond can be swapped again on the source or when
            // restoring.
            changed[idx] = !changed[idx];
        }

        // An undefined marking (both bits set) is left as it is.
        int parity = bond.getFlags() & PARITY_UNDEFINED;
        if (parity == WEDGE_UP)
        {
            bond.setFlags(WEDGE_DOWN, PARITY_UNDEFINED);
        }
        else if (parity == WEDGE_DOWN)
        {
            bond.setFlags(WEDGE_UP, PARITY_UNDEFINED);
        }
    }
}

void suspendGUIContraction(MoleculeGraph mol)
{
    // The remembered state lets restoreGUIContraction switch contraction back on only when this
    // call turned it off; the two must be called in pairs.
    if (mol instanceof Molecule)
    {
        guiContracted = ((Molecule)mol).isGUIContracted();
        if (guiContracted)
        {
            ((Molecule)mol).setGUIContracted(false);
        }
    }
}

void restoreGUIContraction(MoleculeGraph mol)
{
    if (guiContracted)
    {
        ((Molecule)mol).setGUIContracted(true);
        guiContracted = false;
    }
}

/**
 * Picks the bond to wedge for the atom, reusing an already wedged bond
 * when possible.
 */

static MolBond chooseStereoBond(
        MoleculeGraph mol,
        int idx,
        int[][] ntab,
        boolean[] closed,
        final int[] ringCount,
        boolean[] ringStereoCandidate,
        int[] weight)
{

    // Reuses an existing wedge when there is one, clearing its bits so the caller can orient it
    // from scratch. An atom with fewer than four neighbours and more than one wedge gets no bond,
    // nor does an atom whose wedges all lead to closed ligands.
    MolAtom atom = mol.getAtom(idx);
    int atoms[] = ntab[idx];
    MolBond bond2;

    // count wedges
    int wedgeCount = 0;
    for (int i = 0; i < atoms.length; i++)
    {
        bond2 = atom.getBond(i);
        if ((bond2.getFlags() & PARITY_UNDEFINED) != 0)
        {
            wedgeCount++;
        }
    }

    if (atoms.length != 4 && wedgeCount > 1)
    {
        return null;
    }
    else if (wedgeCount >= 1)
    {
        for (int i = 0; i < atoms.length; i++)
        {
            int aidx = atoms[i];
            bond2 = atom.getBond(i);
            if ((!closed[aidx] && ((bond2.getFlags() & PARITY_UNDEFINED) != 0)))
            {
                bond2.setFlags(0, PARITY_UNDEFINED);
                return bond2;
            }
        }

        return null;

    }

    bond2 = chooseStereoBondFallback(
            mol, null, atom, idx, ntab, closed, ringCount, ringStereoCandidate, weight);

    return bond2;

}

static MolBond chooseStereoBondExcluding(
        MoleculeGraph mol,
        MolBond notthis,
        int idx,
        int[][] ntab,
        boolean[] closed,
        final int[] ringCount,
        boolean[] ringStereoCandidate,
        int[] weight)
{

    MolAtom atom = mol.getAtom(idx);
    int atoms[] = ntab[idx];
    MolBond bond2;

    // Same reuse rule as chooseStereoBond, but it never returns notthis. The fallback is likewise
    // limited by notthis.
    for (int i = 0; i < atoms.length; i++)
    {
        int aidx = atoms[i];
        bond2 = atom.getBond(i);
        if ((bond2 != notthis && !closed[aidx]
                        && ((bond2.getFlags() & PARITY_UNDEFINED) != 0)))
        {
            bond2.setFlags(0, PARITY_UNDEFINED);
            return bond2;
        }
    }

    bond2 = chooseStereoBondFallback(
            mol, notthis, atom, idx, ntab, closed, ringCount, ringStereoCandidate, weight);

    return bond2;

}

static MolBond chooseStereoBondFallback(
        MoleculeGraph mol,
        MolBond notthis,
        MolAtom atom,
        int idx,
        int ntab[][],
        boolean[] closed,
        final int[] ringCount,
        boolean[] ringStereoCandidate,
        int[] weight)
{

    // Order of preference: H or R-group, then the lowest non-carbon element on a terminal ligand,
    // then a terminal carbon, then a ligand outside rings. With notthis given the search stops
    // there. Otherwise it tries flagged ligands, then the lowest weight value, then any open single
    // bond.
    MolBond bond = chooseBondLowestAtno(mol, notthis, atom, ntab[idx], closed);

    if (bond != null)
    {
        return bond;
    }

    // At this step only open ligands outside rings are considered.
    bond = pickFreeBond(mol, notthis, atom, idx, ntab[idx], closed, ringCount, true);

    if (bond != null)
    {
        return bond;
    }

    if (notthis != null)
    {
        return null;
    }

    bond = pickBondByFlag(mol, atom, ntab[idx], closed, ringStereoCandidate);

    if (bond != null)
    {
        return bond;
    }

    bond = pickBondByWeight(mol, atom, ntab[idx], closed, weight);

    if (bond != null)
    {
        return bond;
    }

    return pickFreeBond(mol, null, atom, idx, ntab[idx], closed, ringCount, false);

}

private static int rankLigandsByAtno(
        MoleculeGraph mol,
        int[] atoms,
        int start,
        MolAtom atom,
        int[] neighbours,
        boolean[] closed)
{

    // Ranks the slots from start on. A plain hydrogen or R-group on a single bond gets key 65536 +
    // slot. An open single-bonded ligand with at most one heavy neighbour gets (atno << 16) +
    // slot, with carbon coded 109. All others stay unranked. Returns start plus the number ranked.
    int ligandCount = atoms.length;
    int rankedCount = 0;
    int[] keys = new int[ligandCount - start];

    for (int l = start; l < ligandCount; l++)
    {
        int slot = atoms[l];

        MolAtom ligand = (MolAtom)atom.getLigand(slot);
        MolBond bond = atom.getBond(slot);
        int bndType = bond.getType();
        int atno = ligand.getAtno();
        int ligandIdx = neighbours[slot];

        if (bndType == 1 && atno != 1 && atno != R_GROUP_ATNO)
        {
            if (!closed[ligandIdx]
                    && hasAtMostOneHeavyLigand(ligand))
            {
                // carbon ranks after the other elements
                atno = atno == 6 ? 109 : atno;
                keys[l - start] = (atno << 16) + slot;
                rankedCount++;
            }
            else
            {
                keys[l - start] = slot + RANK_OFFSET;
            }
        }
        else if (bndType == 1 && (atno == 1 || atno == R_GROUP_ATNO))
        {
            keys[l - start] = 65536 + slot;
            rankedCount++;
        }
        else
        {
            keys[l - start] = slot + RANK_OFFSET;
        }
    }

    if (rankedCount > 0)
    {
        applyRankOrder(atoms, keys);
    }

    return start + rankedCount;
}

/**
 * Turns keys into a ligand order. Sorting descending, keeping the low 16 bits (the ligand
 * slot) and reversing gives the slots by ascending key, written over the tail of atoms. So H and
 * R-group keys (65536 + slot) come first, other elements by atomic number next, carbon (coded 109)
 * after them, and unranked keys (RANK_OFFSET + slot) last. Example: carbon in slot 0, oxygen in
 * slot 1, a closed ligand in slot 2 give keys 109<<16, (8<<16)+1 and 0x7fff0002, and the order
 * becomes 1, 0, 2. Slots must stay below 65536 to survive the mask.
 */
static void applyRankOrder(int[] atoms, int[] keys)
{
    // Shares its name with the local sortDescending but comes from ArrayTools; the reversal below
    // depends on it sorting descending.
    ArrayTools.sortDescending(keys);
    for (int i = 0, n = keys.length; i < n; i++)
    {
        keys[i] &= 0xFFFF;
    }
    for (int i = 0; i < keys.length / 2; i++)
    {
        // swap
        int acc = keys[i];
        keys[i] = keys[keys.length - 1 - i];
        keys[keys.length - 1 - i] = acc;
    }
    // Overwrites only the tail of atoms from atoms.length - keys.length, so slots fixed by earlier
    // passes keep their place.
    System.arraycopy(keys, 0, atoms, atoms.length - keys.length, keys.length);
}

static MolBond chooseBondLowestAtno(MoleculeGraph mol, MolBond notthis, MolAtom atom,
                                    int[] neighbours, boolean[] closed)
{

    // Returns the first single bond to hydrogen or an R-group. Failing that, it takes the open
    // near-terminal ligand of lowest non-carbon element, then the last open near-terminal carbon.
    int rel = -1;
    int atno;
    int lowestAtno = 99999;

    int cRel = -1;

    for (int l = 0; l < neighbours.length; l++)
    {

        MolAtom ligand = (MolAtom)atom.getLigand(l);
        MolBond edg = atom.getBond(l);
        int type = edg.getType();
        atno = ligand.getAtno();
        int ligandIdx = neighbours[l];

        if (edg != notthis && type == 1)
        {

            // H and R-group first

            if (atno == 1 || atno == R_GROUP_ATNO)
            {
                return edg;
            }

            else if (atno != 6)
            {

                if (!closed[ligandIdx]
                        && atno < lowestAtno
                        && hasAtMostOneHeavyLigand(ligand))
                {
                    lowestAtno = atno;
                    rel = l;
                }

            }
            else if (!closed[ligandIdx]
                    && hasAtMostOneHeavyLigand(ligand))
            {
                cRel = l;
            }

        }

    }

    // carbon only if no other is found
    rel = rel != -1 ? rel : cRel;

    return (rel != -1 ? atom.getBond(rel) : null);

}

static boolean hasAtMostOneHeavyLigand(MolAtom ligand)
{
    // Isotopic hydrogens count as hydrogen here, since only the atomic number is checked; the
    // result is true for fewer than two other neighbours.
    int count = 0;
    for (int i = 0; i < ligand.getEdgeCount(); i++)
    {
        MolAtom a = (MolAtom)ligand.getLigand(i);
        if (a.getAtno() != 1)
        {
            count++;
        }
    }
    return count < 2;
}

static boolean isTerminalAtom(MolAtom atom)
{
    return atom.getEdgeCount() == 1;
}

private static int rankOpenLigands(
        MoleculeGraph mol,
        int[] atoms,
        int start,
        MolAtom atom,
        int[] neighbours,
        boolean[] closed,
        int[] ringCount,
        boolean outsideRingsOnly)
{

    // Ranks every open single-bonded ligand by element, with carbon coded 109, optionally only
    // ligands outside rings. Unlike rankLigandsByAtno it ignores how many heavy neighbours the
    // ligand has.
    int ligandCount = atoms.length;
    int rankedCount = 0;
    int[] keys = new int[ligandCount - start];

    for (int l = start; l < ligandCount; l++)
    {
        int slot = atoms[l];

        MolAtom ligand = (MolAtom)atom.getLigand(slot);
        MolBond bond = atom.getBond(slot);
        int bndType = bond.getType();
        int atno = ligand.getAtno();
        int ligandIdx = neighbours[slot];

        if (!closed[ligandIdx]
                && bndType == 1
                && (!outsideRingsOnly || ringCount[ligandIdx] == 0))
        {
            atno = atno == 6 ? 109 : atno;
            keys[l - start] = (atno << 16) + slot;
            rankedCount++;
        }
        else
        {
            keys[l - start] = slot + RANK_OFFSET;
        }
    }

    if (rankedCount > 0)
    {
        applyRankOrder(atoms, keys);
    }

    return start + rankedCount;
}

static MolBond pickFreeBond(MoleculeGraph mol, MolBond notthis, MolAtom atom,
                            int idx, int[] neighbours, boolean[] closed, final int[] ringCount,
                            boolean outsideRingsOnly)
{

    // Among open single bonds, optionally only those outside rings, it returns the lowest
    // non-carbon element. If there is none, it returns the last carbon seen.
    int rel = -1;
    int atno;
    int lowestAtno = 99999;

    int cRel = -1;

    for (int l = 0; l < neighbours.length; l++)
    {

        MolAtom ligand = (MolAtom)atom.getLigand(l);
        MolBond edg = atom.getBond(l);
        int bnd = edg.getType();
        atno = ligand.getAtno();
        int ligandIdx = neighbours[l];

        if (edg != notthis
                && !closed[ligandIdx]
                && bnd == 1
                && (!outsideRingsOnly || ringCount[ligandIdx] == 0))
        {

            if (atno != 6 && atno < lowestAtno)
            {
                lowestAtno = atno;
                rel = l;
            }
            else
            {
                cRel = l;
            }

        }

    }

    rel = rel != -1 ? rel : cRel;

    return (rel != -1 ? atom.getBond(rel) : null);

}

private static int rankLigandsByFlag(
        MoleculeGraph mol,
        int[] atoms,
        int start,
        MolAtom atom,
        int[] neighbours,
        boolean[] closed,
        boolean[] flagged)
{

    // Every flagged open single bond gets the same rank base, so these ligands keep their slot
    // order ahead of the rest.
    int ligandCount = atoms.length;
    int rankedCount = 0;
    int[] keys = new int[ligandCount - start];

    for (int l = start; l < ligandCount; l++)
    {

        int slot = atoms[l];
        int ligandIdx = neighbours[slot];

        if (!closed[ligandIdx] && flagged[ligandIdx])
        {

            MolBond bond = atom.getBond(slot);
            int bndType = bond.getType();

            if (bndType == 1)
            {
                keys[l - start] = 65536 + slot;
                rankedCount++;
            }
            else
            {
                keys[l - start] = slot + RANK_OFFSET;
            }
        }
        else
        {
            keys[l - start] = slot + RANK_OFFSET;
        }

    }

    if (rankedCount > 0)
    {
        applyRankOrder(atoms, keys);
    }

    return start + rankedCount;
}

static MolBond pickBondByFlag(
        MoleculeGraph mol,
        MolAtom atom,
        int[] neighbours,
        boolean[] closed,
        boolean[] flagged)
{

    // Returns the first flagged open ligand joined by a single bond.
    int rel = -1;
    int ligandIdx;

    for (int l = 0; l < neighbours.length; l++)
    {

        ligandIdx = neighbours[l];

        if (closed[ligandIdx] || !flagged[ligandIdx])
        {
            continue;
        }

        MolBond edg = atom.getBond(l);
        int bnd = edg.getType();

        if (bnd == 1)
        {
            rel = l;
            break;
        }

    }

    return (rel != -1 ? atom.getBond(rel) : null);

}

static int rankLigandsByWeight(
        MoleculeGraph mol,
        int[] atoms,
        int start,
        MolAtom atom,
        int[] neighbours,
        boolean[] closed,
        int[] weight)
{

    // Ranks open single-bonded ligands with a positive weight by (atno + weight * 109) << 16, so
    // weight dominates and element breaks ties. Example: carbon in a six-ring gives 109 + 654 =
    // 763, oxygen in a five-ring gives 8 + 545 = 553, so the five-ring ligand comes first. Keys
    // stay positive only while atno + weight * 109 is below 32768.
    int ligandCount = atoms.length;
    int rankedCount = 0;
    int[] keys = new int[ligandCount - start];

    for (int l = start; l < ligandCount; l++)
    {

        int slot = atoms[l];
        int ligandIdx = neighbours[slot];

        if (!closed[ligandIdx])
        {

            MolAtom ligand = (MolAtom)atom.getLigand(slot);
            MolBond bond = atom.getBond(slot);
            int bndType = bond.getType();
            int atno = ligand.getAtno();

            if (bndType == 1)
            {

                if (weight[ligandIdx] > 0)
                {
                    atno = atno == 6 ? 109 : atno;
                    keys[l - start] =
                            (atno + weight[ligandIdx] * 109 << 16) + slot;
                    rankedCount++;
                }
                else
                {
                    keys[l - start] = slot + RANK_OFFSET;
                }

            }
            else
            {
                keys[l - start] = slot + RANK_OFFSET;
            }

        }
        else
        {
            keys[l - start] = slot + RANK_OFFSET;
        }

    }

    if (rankedCount > 0)
    {
        applyRankOrder(atoms, keys);
    }

    return start + rankedCount;
}

static MolBond pickBondByWeight(
        MoleculeGraph mol,
        MolAtom atom,
        int[] neighbours,
        boolean[] closed,
        int[] weight)
{

    // Scans open single bonds, tracking the lowest weight seen. Non-carbon ligands set rel and
    // carbon ones set cRel, and rel wins whenever it is set.
    int rel = -1;
    int atno;
    int lowestWeight = 99999;
    int lowestAtno = 99999;
    int cRel = -1;
    int ligandIdx;
    MolBond edg;

    for (int l = 0; l < neighbours.length; l++)
    {
        ligandIdx = neighbours[l];
        if (closed[ligandIdx])
        {
            continue;
        }
        atno = ((MolAtom)atom.getLigand(l)).getAtno();
        edg = atom.getBond(l);
        if (edg.getType() == 1)
        {
            if (weight[ligandIdx] < lowestWeight)
            {
                lowestWeight = weight[ligandIdx];
                if (atno != 6)
                {
                    lowestAtno = atno;
                    rel = l;
                }
                else
                {
                    cRel = l;
                }
            }
            else if (weight[ligandIdx] == lowestWeight)
            {
                if (atno != 6 && atno < lowestAtno)
                {
                    lowestAtno = atno;
                    rel = l;
                }
                else
                {
                    cRel = l;
                }
            }
        }
    }
    rel = rel != -1 ? rel : cRel;
    return (rel != -1 ? atom.getBond(rel) : null);
}

static boolean setBondParity(
        int aid,
        MolBond bond,
        int parity,
        MoleculeGraph mol,
        boolean[] changed)
{
    return setBondParityStep(aid, bond, parity, mol, changed, false);
}

static boolean setBondParityStep(
        int aid,
        MolBond bond,
        int parity,
        MoleculeGraph mol,
        boolean[] changed,
        boolean singleStep)
{

    // Orients bond to start at atom aid, then steps its wedge until aid's local parity matches the
    // target, with ambiguous read as zero. Returns whether it matched; an unmatched last state
    // stays on the bond.
    MolAtom atom = mol.getAtom(aid);

    int target = parity == PARITY_AMBIGUOUS ? ZERO_PARITY : parity;

    bond.setFlags(0, PARITY_UNDEFINED);
    swapBondIfNeeded(atom, bond, mol.indexOf(bond), changed);

    boolean match = true;
    int source;
    // With singleStep, one step is made before the first test, so a target that already matched
    // with no wedge still ends with the bond wedged.
    if (singleStep)
    {
        match = bond.stepWedge();
    }
    source = mol.getLocalParity(aid);
    source = source == PARITY_AMBIGUOUS ? ZERO_PARITY : source;

    while ((target != source) && match)
    {
        match = bond.stepWedge();
        source = mol.getLocalParity(aid);
        source = source == PARITY_AMBIGUOUS ? ZERO_PARITY : source;
    }

    return target == source;

}

static int indexOfValue(int value, int[] arr)
{
    // Returns the first position holding value, or -1; used to map a work-graph atom back to its
    // source index.
    for (int i = 0; i < arr.length; i++)
    {
        if (arr[i] == value)
        {
            return i;
        }
    }
    return -1;
}

static boolean isHydrogenAtom(MolAtom atom)
{
    // Only plain hydrogen counts; isotopes such as a hydrogen with a mass number set do not.
    return atom.getAtno() == 1 && atom.getMassno() == 0;
}

/**
 * Ring nitrogen with three single ring bonds.
 */
static boolean isRingNitrogenCenter(
        MolAtom atom,
        int idx,
        int[] bondRow,
        int[] neighbours,
        final int[] ringCount,
        boolean[] ringBonds)
{
    // Also requires exactly three neighbours and membership in at least one ring; every bond must
    // be a single ring bond.
    int len = neighbours.length;
    if (atom.getAtno() == 7 && len == 3 && ringCount[idx] != 0)
    {
        for (int i = 0; i < len; i++)
        {
            int type = atom.getBond(i).getType();
            if (!ringBonds[bondRow[neighbours[i]]] || type != 1)
            {
                return false;
            }
        }
        return true;
    }
    return false;

}

static boolean isStereoCenterCandidate(MolAtom atom)
{
    // Rejects bond types above 2, which includes type 4 (aromatic). A double bond is allowed only
    // on S or P, at most one of them, and only to a terminal or charged ligand.
    boolean sulfurOrPhosphorus = false;
    int atno = atom.getAtno();
    if (atno == 16 || atno == 15)
    {
        // S or P
        sulfurOrPhosphorus = true;
    }

    int doubleBonds = 0;
    for (int i = 0, e = atom.getBondCount(); i < e; ++i)
    {
        int btype = atom.getBond(i).getType();
        if (btype == 2)
        {
            ++doubleBonds;
            if (!sulfurOrPhosphorus)
            {
                return false;
            }
            CNode ligand = atom.getLigand(i);
            if (doubleBonds > 1 || ligand.getEdgeCount() != 1 && ((MolAtom)ligand).getCharge() == 0)
            {
                return false;
            }
        }
        else if (btype > 2)
        {
            return false;
        }
    }

    return true;
}

static boolean isPhosphorusOrSulfurCenter(MolAtom atom)
{
    // Double bonds of any number are allowed, as long as each goes to a terminal ligand; bond
    // types above 2 are rejected.
    int atno = atom.getAtno();
    if (atno != 16 && atno != 15)
    {
        return false;
    }

    for (int i = 0, e = atom.getBondCount(); i < e; ++i)
    {
        int btype = atom.getBond(i).getType();
        if (btype == 2)
        {
            CNode ligand = atom.getLigand(i);
            if (ligand.getEdgeCount() != 1)
            {
                return false;
            }
        }
        else if (btype > 2)
        {
            return false;
        }
    }

    return true;

}

static boolean allEqualValue(int[] arr, final int count)
{
    // Compares the first count entries. Counts of 0 and 1 give true, but arr[0] is always read, so
    // arr must not be empty.
    final int val = arr[0];
    for (int i = 1; i < count; i++)
    {
        if (val != arr[i])
        {
            return false;
        }
    }
    return true;
}

static void markNonZero(boolean[] flag, int[] key)
{

    // Only ever sets flags, never clears them; ambiguous values count as non-zero.
    if (flag == null || flag.length != key.length)
    {
        return;
    }

    for (int i = key.length - 1; i >= 0; i--)
    {
        if (key[i] != 0)
        {
            flag[i] = true;
        }
    }

}

static int[] getBondParityFlags(MoleculeGraph mol)
{
    // Keeps only the wedge bits of each bond, in bond order, for restoreBondParities.
    int[] ret = new int[mol.getBondCount()];
    for (int i = 0, e = mol.getBondCount(); i < e; ++i)
    {
        ret[i] = mol.getBond(i).getFlags() & PARITY_UNDEFINED;
    }
    return ret;
}

static void restoreBondParities(
        MoleculeGraph mol,
        int[] parities,
        boolean[] changed)
{
    // Reverses the bonds recorded in changed before restoring the bits, so each bond starts at the
    // same atom it started at when the snapshot was taken.
    int len = parities.length;
    for (int i = 0; i < len; i++)
    {
        MolBond b = mol.getBond(i);
        if (changed[i])
        {
            b.swap();
        }
        b.setFlags(parities[i], PARITY_UNDEFINED);
    }
}

/**
 * Counts the SSSR rings each atom belongs to.
 */

static int[] countRingMembership(MoleculeGraph mol)
{
    // An atom on several SSSR rings is counted once per ring; a chain atom stays at 0.
    int[] rcount = new int[mol.getAtomCount()];
    int[][] rings = mol.getSSSR();
    for (int i = 0, e = rings.length; i < e; i++)
    {
        int[] ring = rings[i];
        for (int j = 0; j < ring.length; j++)
        {
            ++rcount[ring[j]];
        }
    }
    return rcount;
}

}
