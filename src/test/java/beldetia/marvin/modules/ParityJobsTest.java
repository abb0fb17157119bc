/*
 * Drives the Parity module only through modfunc: a Molecule loads it, an int array whose first
 * entry is an operation code queries or changes the loaded graph, and an Object array names a
 * graph explicitly. Results are checked against atom flags, the single wedged bond and
 * getLocalParity. Most tests build CHFClBr with chfclbr (dimension, wedge) and compare opposite
 * configurations instead of fixed values, so they hold whichever sense the module reports for a
 * drawing.
 */
package beldetia.marvin.modules;

import static beldetia.marvin.modules.TestMolecules.DOWN;
import static beldetia.marvin.modules.TestMolecules.UP;
import static beldetia.marvin.modules.TestMolecules.boolCode;
import static beldetia.marvin.modules.TestMolecules.build;
import static beldetia.marvin.modules.TestMolecules.chfclbr;
import static beldetia.marvin.modules.TestMolecules.intCode;
import static beldetia.marvin.modules.TestMolecules.load;
import static beldetia.marvin.modules.TestMolecules.methylCyclohexane;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.Test;

/**
 * One test for each operation of the module, through modfunc as a caller drives it.
 */
public class ParityJobsTest
{

private static final String PARITY = "beldetia.marvin.modules.Parity";

/**
 * Maps UP and DOWN onto each other and 128 onto 256; any other value, 256, 0 and 48 included,
 * gives 128.
 */
private static int other(int parity)
{
    return parity == UP ? DOWN : parity == DOWN ? UP : parity == 128 ? 256 : 128;
}

/**
 * 48 is the wedge mask; the test fails on a second wedged bond, and null comes back when there is
 * none.
 */
private static MolBond onlyWedge(Molecule mol)
{
    MolBond wedge = null;
    for (int k = 0; k < mol.getBondCount(); k++)
    {
        if ((mol.getBond(k).getFlags() & 48) != 0)
        {
            assertNull("a second wedge", wedge);
            wedge = mol.getBond(k);
        }
    }
    return wedge;
}

@Test
public void loadBuildsTheTablesOfEachNewMolecule()
{
    MarvinModule parity = MarvinModule.load(PARITY);
    // Loading returns null; the carbon of CHFClBr is then a stereo candidate.
    assertNull(parity.modfunc(chfclbr(2, UP)));
    assertTrue(boolCode(parity, 5, 0));
    // butane: no centre
    parity.modfunc(build(2, new int[] {6, 6, 6, 6}, null, 0, 1, 1, 1, 2, 1, 2, 3, 1));
    // The same module answers for butane, so the second molecule replaced the first.
    assertFalse(boolCode(parity, 5, 1));
}

@Test
public void drawnParityComesFromWedgesCoordinatesOrFlags()
{
    int up = intCode(load(chfclbr(2, UP)), 1, 0);
    // Only the sense is fixed here: the opposite wedge must give the other value.
    assertTrue(up == UP || up == DOWN);
    assertEquals(other(up), intCode(load(chfclbr(2, DOWN)), 1, 0));
    // the same configurations built in 3D
    assertEquals(up, intCode(load(chfclbr(3, UP)), 1, 0));
    assertEquals(other(up), intCode(load(chfclbr(3, DOWN)), 1, 0));
    // Dimension 0 and no wedge: the parity is read from the atom's flags under mask 112.
    Molecule flat = chfclbr(0, 0);
    flat.getAtom(0).setFlags(DOWN, 112);
    assertEquals(DOWN, intCode(load(flat), 1, 0));
}

@Test
public void rankedParityFollowsThePriorities()
{
    int drawn = intCode(load(chfclbr(2, UP)), 1, 0);
    int ranked = intCode(load(chfclbr(2, UP)), 3, 0);
    // by priority Br, Cl, F is the index order F, Cl, Br with one exchange: the other sense
    assertEquals(drawn == UP ? 256 : 128, ranked);
    assertEquals(ranked, intCode(load(chfclbr(3, UP)), 3, 0));
    assertEquals(other(ranked), intCode(load(chfclbr(3, DOWN)), 3, 0));
    // Atom 1, the fluorine, is terminal and has no ranked parity.
    assertEquals(0, intCode(load(chfclbr(2, UP)), 3, 1));
    // a centre without a wedge
    assertEquals(48, intCode(load(chfclbr(2, 0)), 3, 0));
}

@Test
public void stereoCandidates()
{
    // Without a wedge the carbon is still a candidate; the fluorine is not.
    MarvinModule parity = load(chfclbr(2, 0));
    assertTrue(boolCode(parity, 5, 0));
    assertFalse(boolCode(parity, 5, 1));
}

@Test
public void setOneAtomsParity()
{
    Molecule flat = chfclbr(0, 0);
    MarvinModule parity = load(flat);
    // On a 0D graph code 2 writes the parity into the atom's flags.
    assertTrue(boolCode(parity, 2, 0, DOWN));
    assertEquals(DOWN, flat.getAtom(0).getFlags() & 112);
    assertEquals(DOWN, intCode(parity, 1, 0));

    Molecule mol = chfclbr(2, UP);
    parity = load(mol);
    // On a 2D graph the opposite drawn parity must come out as one wedge whose narrow end is the
    // carbon, read alike by getLocalParity and a fresh load.
    int p = other(intCode(parity, 1, 0));
    assertTrue(boolCode(parity, 2, 0, p));
    assertSame(mol.getAtom(0), onlyWedge(mol).getNode1());
    assertEquals(p, mol.getLocalParity(0));
    assertEquals(p, intCode(load(mol), 1, 0));
}

@Test
public void setOneAtomsRankedParity()
{
    Molecule mol = chfclbr(2, UP);
    MarvinModule parity = load(mol);
    int p = other(intCode(parity, 3, 0));
    // Code 4 sets a ranked parity; the same module and a fresh load must both see it.
    assertTrue(boolCode(parity, 4, 0, p));
    assertEquals(p, intCode(parity, 3, 0));
    assertEquals(p, intCode(load(mol), 3, 0));
    // and back
    assertTrue(boolCode(parity, 4, 0, other(p)));
    assertEquals(other(p), intCode(load(mol), 3, 0));
}

@Test
public void setAllParities()
{
    Molecule mol = chfclbr(2, 0);
    MarvinModule parity = load(mol);
    // Codes 6 and 8 take one parity per atom index, four here for the four atoms; only the carbon
    // gets a value.
    assertTrue(boolCode(parity, 6, UP, 0, 0, 0));
    assertEquals(UP, mol.getLocalParity(0));
    assertTrue(boolCode(parity, 8, DOWN, 0, 0, 0));
    assertEquals(DOWN, mol.getLocalParity(0));
    assertSame(mol.getAtom(0), onlyWedge(mol).getNode1());

    Molecule flat = chfclbr(0, 0);
    assertTrue(boolCode(load(flat), 6, UP, 0, 0, 0));
    assertEquals(UP, flat.getAtom(0).getFlags() & 112);
}

@Test
public void reapplyRebuildsWedgesFromTheCentre()
{
    Molecule mol = chfclbr(2, UP);
    // the narrow end at F: read only when wedges from either end count
    mol.getBond(0).swap();
    MarvinModule parity = MarvinModule.load(PARITY);
    parity.modfunc(Boolean.FALSE);
    parity.modfunc(mol);
    int drawn = intCode(parity, 1, 0);
    // Code 7 redraws the wedges so that the only one starts at the carbon and keeps the drawn
    // parity.
    assertTrue(boolCode(parity, 7));
    assertSame(mol.getAtom(0), onlyWedge(mol).getNode1());
    assertEquals(drawn, mol.getLocalParity(0));
}

@Test
public void wedgeEndSettingAndChangeCounter()
{
    Molecule mol = chfclbr(2, UP);
    mol.getBond(0).swap();
    Parity parity = (Parity)load(mol);
    // After the swap, a default load reports 48 for the carbon.
    assertEquals(48, intCode(parity, 1, 0));
    // Code 10 returns, as a Long, the molecule's change counter.
    long count = ((Long)parity.modfunc(new int[] {10})).longValue();
    assertEquals(mol.getGrinvCC(), count);
    // Two FALSE settings in a row move the counter by one in all; useOnlyFirstAtom moves it once
    // more.
    parity.modfunc(Boolean.FALSE);
    parity.modfunc(Boolean.FALSE);
    assertEquals(count + 1, ((Long)parity.modfunc(new int[] {10})).longValue());
    parity.useOnlyFirstAtom(true);
    assertEquals(count + 2, ((Long)parity.modfunc(new int[] {10})).longValue());
    parity.useOnlyFirstAtom(false);
    parity.modfunc(mol);
    // seen from the carbon, an up wedge from F is a down wedge
    assertEquals(intCode(load(chfclbr(2, DOWN)), 1, 0), intCode(parity, 1, 0));
}

@Test
public void localParityOfAnAtom()
{
    MarvinModule parity = MarvinModule.load(PARITY);
    Molecule up = chfclbr(2, UP);
    Molecule down = chfclbr(2, DOWN);
    // An Object array of graph and atom gives that atom's parity without loading the graph.
    int p = ((Integer)parity.modfunc(new Object[] {up, up.getAtom(0)})).intValue();
    assertEquals(intCode(load(up), 1, 0), p);
    assertEquals(p, up.getLocalParity(0));
    assertEquals(other(p), down.getLocalParity(0));
    Molecule flat = chfclbr(0, 0);
    flat.getAtom(0).setFlags(DOWN, 112);
    assertEquals(DOWN, ((Integer)parity.modfunc(new Object[] {flat, flat.getAtom(0)})).intValue());
    // calls on another graph leave the ring counts of the loaded graph alone
    Molecule ring = methylCyclohexane(0, 3);
    ring.getBond(6).setFlags(UP, 48);
    MarvinModule loaded = load(ring);
    loaded.modfunc(new Object[] {up, up.getAtom(0)});
    loaded.modfunc(new Object[] {up, Integer.valueOf(0), new int[4]});
    assertTrue(boolCode(loaded, 2, 0, DOWN));
    assertEquals(DOWN, ring.getLocalParity(0));
}

@Test
public void preferredNeighbourAtADoubleBond()
{
    // F-C(CH3)=CH-CH3, the double bond is bond 2
    Molecule mol = build(2, new int[] {6, 9, 6, 6, 6}, null, 0, 1, 1, 0, 2, 1, 0, 3, 2, 3, 4, 1);
    MarvinModule parity = MarvinModule.load(PARITY);
    // Each answer is an atom index, the fluorine 1 beside atom 0; -1 means no neighbour is
    // preferred, as with the all-carbon copy.
    assertEquals(1, ((Integer)parity.modfunc(new Object[] {mol, new int[] {2, 0, 2, 1}})).intValue());
    assertEquals(-1, ((Integer)parity.modfunc(new Object[] {mol, new int[] {0, 0, 2, 1}})).intValue());
    Molecule tie = build(2, new int[] {6, 6, 6, 6, 6}, null, 0, 1, 1, 0, 2, 1, 0, 3, 2, 3, 4, 1);
    assertEquals(-1, ((Integer)parity.modfunc(new Object[] {tie, new int[] {2, 0, 2, 1}})).intValue());
    // CH2=P(CH3)2F: the two tied methyls come before the fluorine
    Molecule ylide = build(2, new int[] {15, 6, 6, 6, 9}, null, 0, 1, 2, 0, 2, 1, 0, 3, 1, 0, 4, 1);
    // Index 4, the fluorine, is chosen over the tied methyls 2 and 3.
    assertEquals(4, ((Integer)parity.modfunc(new Object[] {ylide, new int[] {0, 0, 2, 3, 4}})).intValue());
}

@Test
public void parityUnderGivenNeighbourParities()
{
    // F and H on a carbon with two CHClBr groups that differ only by their own parities
    Molecule mol = build(2, new int[] {6, 9, 6, 17, 35, 6, 17, 35},
            new double[][] {{0, 0}, {0, 1.5}, {-1.3, -0.75}, {-2.6, 0}, {-1.3, -2.25},
                {1.3, -0.75}, {2.6, 0}, {1.3, -2.25}},
            0, 1, 1, 0, 2, 1, 2, 3, 1, 2, 4, 1, 0, 5, 1, 5, 6, 1, 5, 7, 1);
    mol.getBond(0).setFlags(UP, 48);
    MarvinModule parity = MarvinModule.load(PARITY);
    // Atoms 2 and 5 are told 128 and 256; exchanging them flips the centre, and equal values leave
    // the two groups alike, giving 0.
    int p = ((Integer)parity.modfunc(
            new Object[] {mol, Integer.valueOf(0), new int[] {0, 0, 128, 0, 0, 256, 0, 0}})).intValue();
    assertTrue(p == 128 || p == 256);
    assertEquals(other(p), ((Integer)parity.modfunc(
            new Object[] {mol, Integer.valueOf(0), new int[] {0, 0, 256, 0, 0, 128, 0, 0}})).intValue());
    assertEquals(0, ((Integer)parity.modfunc(
            new Object[] {mol, Integer.valueOf(0), new int[] {0, 0, 128, 0, 0, 128, 0, 0}})).intValue());
    // a terminal atom of a 0D graph has no parity
    assertEquals(0, ((Integer)parity.modfunc(
            new Object[] {chfclbr(0, 0), Integer.valueOf(1), new int[4]})).intValue());
}

@Test
public void applyParitiesToAGivenGraph()
{
    MarvinModule parity = MarvinModule.load(PARITY);
    Molecule mol = chfclbr(2, 0);
    // An Object array of graph, Boolean and per-atom parities applies them to that graph and
    // returns TRUE with either Boolean.
    assertEquals(Boolean.TRUE, parity.modfunc(new Object[] {mol, Boolean.FALSE, new int[] {UP, 0, 0, 0}}));
    assertEquals(UP, mol.getLocalParity(0));
    assertEquals(Boolean.TRUE, parity.modfunc(new Object[] {mol, Boolean.TRUE, new int[] {DOWN, 0, 0, 0}}));
    assertEquals(DOWN, mol.getLocalParity(0));
    Molecule flat = chfclbr(0, 0);
    assertEquals(Boolean.TRUE, parity.modfunc(new Object[] {flat, Boolean.FALSE, new int[] {DOWN, 0, 0, 0}}));
    assertEquals(DOWN, flat.getAtom(0).getFlags() & 112);
}

@Test
public void contractedGroupsAreExpandedAndWedgesCopiedBack()
{
    int[] atno = {6, 9, 17, 35, 6, 6};
    double[][] xyz = {{0, 0}, {0, 1.5}, {-1.5, 0}, {0, -1.5}, {1.5, 0}, {2.8, 0.75}};
    int[] bonds = {0, 1, 1, 0, 2, 1, 0, 3, 1, 0, 4, 1, 4, 5, 1};
    Molecule plain = build(2, atno, xyz, bonds);
    plain.getBond(0).setFlags(UP, 48);
    Molecule mol = build(2, atno, xyz, bonds);
    mol.getBond(0).setFlags(UP, 48);
    // Atoms 4 and 5 become one pseudo atom, added last as atom 4; their inner bond leaves, so 6
    // atoms and 5 bonds become 5 and 4.
    MolAtom pseudo = mol.contractSgroup(new MolAtom[] {mol.getAtom(4), mol.getAtom(5)});
    assertEquals(5, mol.getAtomCount());
    assertEquals(4, mol.getBondCount());

    MarvinModule parity = load(mol);
    assertTrue(boolCode(parity, 5, 0));
    int ranked = intCode(load(plain), 3, 0);
    assertNotEquals(0, ranked);
    // The contracted molecule must rank the carbon as the uncontracted copy does.
    assertEquals(ranked, intCode(parity, 3, 0));
    int p = other(intCode(parity, 1, 0));
    // a double-bond request on another graph keeps the maps back to the source
    parity.modfunc(new Object[] {plain, new int[] {0, 0, 1, 2}});
    assertTrue(boolCode(parity, 2, 0, p));
    // the source's bonds carry the new wedges, from the centre
    assertEquals(p, mol.getLocalParity(0));
    assertSame(pseudo, mol.getAtom(4));
    assertTrue(mol.isExpandable(0));
}

}
