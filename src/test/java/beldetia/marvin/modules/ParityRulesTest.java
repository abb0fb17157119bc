/*
 * JUnit tests that build small molecules with TestMolecules, set wedge flags on them and then load
 * the Parity module, which receives the molecule through its first modfunc call. Later
 * integer-array calls query or change that loaded molecule, and the answers are read as Boolean or
 * Integer. Wedges are set before load so the module sees them. The tests cover ring centres, query
 * and pseudo neighbours, a drawn hydrogen, too few atoms and refused requests.
 */
package beldetia.marvin.modules;

import static beldetia.marvin.modules.TestMolecules.UP;
import static beldetia.marvin.modules.TestMolecules.boolCode;
import static beldetia.marvin.modules.TestMolecules.build;
import static beldetia.marvin.modules.TestMolecules.chfclbr;
import static beldetia.marvin.modules.TestMolecules.intCode;
import static beldetia.marvin.modules.TestMolecules.load;
import static beldetia.marvin.modules.TestMolecules.methylCyclohexane;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;
import org.junit.Test;

/**
 * The rules and error paths of the parity module that its operations rest on.
 */
public class ParityRulesTest
{

@Test
public void ringCentresOfDisubstitutedRings()
{
    // Runs twice: wedge 16 (UP, cis) and then 32 (DOWN, trans).
    for (int wedge = 16; wedge <= 32; wedge += 16)
    {
        // 1,4-dimethylcyclohexane, cis with both wedges up, trans with the second down
        Molecule mol = methylCyclohexane(0, 3);
        // Bonds 0 to 5 form the ring, so bond 6 is the methyl on ring atom 0 and bond 7 is the
        // methyl on atom 3. The mask 48 covers both wedge bits, 16 and 32.
        mol.getBond(6).setFlags(UP, 48);
        mol.getBond(7).setFlags(wedge, 48);
        MarvinModule parity = load(mol);
        assertTrue(boolCode(parity, 5, 0));
        assertTrue(boolCode(parity, 5, 3));
        // Ring atom 1 carries no methyl, so code 5 must answer false for it.
        assertFalse(boolCode(parity, 5, 1));
    }
    // With only one methyl and no wedge, atom 0 answers false.
    assertFalse(boolCode(load(methylCyclohexane(0)), 5, 0));
}

@Test
public void queryOrPseudoNeighbourTakesAwayTheCentre()
{
    Molecule query = chfclbr(2, UP);
    query.getAtom(3).setQuery(true);
    // Atom 3 has atomic number 110 in place of bromine. Otherwise it matches chfclbr(2, UP), with
    // the wedge added below.
    Molecule pseudo = build(2, new int[] {6, 9, 17, 110},
            new double[][] {{0, 0}, {0, 1.5}, {-1.3, -0.75}, {1.3, -0.75}}, 0, 1, 1, 0, 2, 1, 0, 3, 1);
    pseudo.getBond(0).setFlags(UP, 48);
    Molecule[] mols = {query, pseudo};
    for (int i = 0; i < mols.length; i++)
    {
        MarvinModule parity = load(mols[i]);
        assertTrue(boolCode(parity, 5, 0));
        assertEquals(0, intCode(parity, 3, 0));
    }
}

@Test
public void explicitHydrogenRanksLast()
{
    // C with F (wedge up), Cl, Br and a drawn H, the H listed second or last
    double[][] xy = {{0, 0}, {0, 1.5}, {-1.3, -0.75}, {1.3, -0.75}, {0, -1.5}};
    Molecule last = build(2, new int[] {6, 9, 17, 35, 1}, xy, 0, 1, 1, 0, 2, 1, 0, 3, 1, 0, 4, 1);
    // Each element keeps its position and the hydrogen moves to index 1, so the C-F bond becomes
    // bond 1.
    double[][] xy2 = {xy[0], xy[4], xy[1], xy[2], xy[3]};
    Molecule second = build(2, new int[] {6, 1, 9, 17, 35}, xy2, 0, 1, 1, 0, 2, 1, 0, 3, 1, 0, 4, 1);
    last.getBond(0).setFlags(UP, 48);
    second.getBond(1).setFlags(UP, 48);
    int p = last.getLocalParity(0);
    assertTrue(p == 16 || p == 32);
    // Moving the hydrogen in the atom order must not change the parity.
    assertEquals(p, second.getLocalParity(0));
}

@Test
public void fewerThanFourAtomsAnswerZeroAndFalse()
{
    // Three atoms with no coordinates. Codes 1 and 3 answer 0, and codes 5 and 2 answer false.
    MarvinModule parity = load(build(2, new int[] {6, 9, 17}, null, 0, 1, 1, 0, 2, 1));
    assertEquals(0, intCode(parity, 1, 0));
    assertEquals(0, intCode(parity, 3, 0));
    assertFalse(boolCode(parity, 5, 0));
    assertFalse(boolCode(parity, 2, 0, UP));
}

@Test
public void parityArrayOfWrongLengthIsRefused()
{
    Molecule mol = chfclbr(2, UP);
    MarvinModule parity = load(mol);
    assertFalse(boolCode(parity, 6, 32, 0, 0));
    assertFalse(boolCode(parity, 8, 32, 0, 0));
    // A one-element parity array is refused like the short int-code arrays above.
    assertEquals(Boolean.FALSE, parity.modfunc(new Object[] {mol, Boolean.FALSE, new int[] {32}}));
    // The refused calls leave the UP wedge on bond 0 unchanged.
    assertEquals(UP, mol.getBond(0).getFlags());
}

@Test
public void rankedParityThatNoWedgeGivesIsRefusedAndReset()
{
    // CHCl2F: its two Cl tie, so no wedge gives a ranked parity
    Molecule mol = build(2, new int[] {6, 9, 17, 17},
            new double[][] {{0, 0}, {0, 1.5}, {-1.3, -0.75}, {1.3, -0.75}}, 0, 1, 1, 0, 2, 1, 0, 3, 1);
    MarvinModule parity = load(mol);
    assertFalse(boolCode(parity, 4, 0, 128));
    // The refused request also leaves no wedge on the centre.
    assertFalse(mol.getAtom(0).hasWedgedBond());
    assertEquals(0, intCode(parity, 3, 0));
}

}
