package beldetia.struc;

import static beldetia.marvin.modules.TestMolecules.build;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules of the structure model that the parity operations rest on.
 */
public class StructureTest
{

private static final int[] SIX_C = {6, 6, 6, 6, 6, 6};

/**
 * Naphthalene, ring A 0-1-2-3-4-5 and ring B 4-6-7-8-9-5, in a Kekule form in which atoms 4 and
 * 5 have their double bonds in ring A only.
 */
private static Molecule naphthalene()
{
    // Bond 4-5, shared by both rings, is single.
    return build(0, new int[] {6, 6, 6, 6, 6, 6, 6, 6, 6, 6}, null, 0, 1, 1, 1, 2, 2, 2, 3, 1,
            3, 4, 2, 4, 5, 1, 5, 0, 2, 4, 6, 1, 6, 7, 2, 7, 8, 1, 8, 9, 2, 9, 5, 1);
}

/**
 * Toluene in a Kekule form: ring 0 to 5 with double bonds 0=1, 2=3, 4=5, the methyl on atom 0.
 */
private static Molecule toluene()
{
    return build(0, new int[] {6, 6, 6, 6, 6, 6, 6}, null, 0, 1, 2, 1, 2, 1, 2, 3, 2, 3, 4, 1,
            4, 5, 2, 5, 0, 1, 0, 6, 1);
}

private static void assertRings(MoleculeGraph mol, int... sizes)
{
    int[][] rings = mol.getSSSR();
    int[][] btab = mol.getBtab();
    // Sizes are compared in the order getSSSR returns the rings.
    assertEquals(sizes.length, rings.length);
    for (int r = 0; r < rings.length; r++)
    {
        assertEquals(sizes[r], rings[r].length);
        for (int j = 0; j < rings[r].length; j++)
        {
            // Each consecutive pair must have a non-negative btab entry, with the last atom
            // wrapping to the first.
            assertTrue(btab[rings[r][j]][rings[r][(j + 1) % rings[r].length]] >= 0);
        }
    }
}

@Test
public void paritySignCountsInversions()
{
    // The result is +1 for an even number of inversions, -1 for odd, and 0 when a value repeats.
    // For example, 4,3,2,1 has six inversions and 2,1,3,4 has one.
    assertEquals(1, MolAtom.paritySign(1, 2, 3, 4));
    assertEquals(1, MolAtom.paritySign(4, 3, 2, 1));
    assertEquals(-1, MolAtom.paritySign(2, 1, 3, 4));
    assertEquals(0, MolAtom.paritySign(1, 2, 1, 4));
    // -1 for a missing fourth value is below the others: three inversions
    assertEquals(-1, MolAtom.paritySign(1, 2, 3, -1));
}

@Test
public void wedgesStepThroughEveryState()
{
    Molecule mol = build(2, new int[] {6, 6, 6}, null, 0, 1, 1, 1, 2, 1);
    MolBond b = mol.getBond(0);
    // A single bond steps 0 -> 16 -> 32 -> 0 and answers false on the step that wraps to 0.
    assertTrue(b.stepWedge());
    assertEquals(16, b.getFlags());
    assertTrue(b.stepWedge());
    assertEquals(32, b.getFlags());
    assertFalse(b.stepWedge());
    assertEquals(0, b.getFlags());
    // Both bits set is not in the cycle, yet it also goes to 0 with false.
    b.setFlags(48, 48);
    assertFalse(b.stepWedge());
    assertEquals(0, b.getFlags());

    MolBond[] set = {b, mol.getBond(1)};
    boolean[] seen = new boolean[64];
    int steps = 0;
    // With three states per bond the pair has 3 * 3 = 9 states. The 8 after the all-zero start
    // answer true.
    while (MolBond.stepWedge(set))
    {
        // set[0] / 16 is 0 to 2 and set[1] / 4 is 0, 4 or 8, so each pair of states gets its own
        // slot w0 + 4 * w1.
        seen[set[0].getFlags() / 16 + set[1].getFlags() / 4] = true;
        steps++;
    }
    assertEquals(8, steps);
    // After the false step every bond is back at 0.
    assertEquals(0, set[0].getFlags() | set[1].getFlags());
    for (int w0 = 0; w0 <= 2; w0++)
    {
        for (int w1 = 0; w1 <= 2; w1++)
        {
            assertEquals(w0 + w1 > 0, seen[w0 + 4 * w1]);
        }
    }
    assertFalse(MolBond.stepWedge(new MolBond[0]));
}

@Test
public void smallestRingsOfSimpleFusedAndBridgedSystems()
{
    assertRings(build(0, SIX_C, null, 0, 1, 1, 1, 2, 1, 2, 3, 1, 3, 4, 1, 4, 5, 1, 5, 0, 1), 6);
    assertRings(naphthalene(), 6, 6);
    // norbornane: the bridge 0-6-3 makes two rings of five, not the ring of six
    assertRings(build(0, new int[] {6, 6, 6, 6, 6, 6, 6}, null, 0, 1, 1, 1, 2, 1, 2, 3, 1, 3, 4, 1,
            4, 5, 1, 5, 0, 1, 0, 6, 1, 6, 3, 1), 5, 5);
    // two parts, a ring and a chain
    assertRings(build(0, new int[] {6, 6, 6, 6, 6}, null, 0, 1, 1, 1, 2, 1, 2, 0, 1, 3, 4, 1), 3);
}

@Test
public void aromatizeTurnsKekuleRingsAromatic()
{
    Molecule naphthalene = naphthalene();
    naphthalene.aromatize();
    for (int k = 0; k < naphthalene.getBondCount(); k++)
    {
        assertEquals(4, naphthalene.getBond(k).getType());
    }
    Molecule toluene = toluene();
    toluene.aromatize();
    // Only the six ring bonds turn aromatic. The methyl bond 6 stays single, and ring atom 1 keeps
    // its one hydrogen.
    for (int k = 0; k < 6; k++)
    {
        assertEquals(4, toluene.getBond(k).getType());
    }
    assertEquals(1, toluene.getBond(6).getType());
    assertEquals(1, toluene.getAtom(1).getImplicitHcount());
    // cyclohexene has a ring atom without a double bond
    Molecule cyclohexene = build(0, SIX_C, null, 0, 1, 2, 1, 2, 1, 2, 3, 1, 3, 4, 1, 4, 5, 1, 5, 0, 1);
    cyclohexene.aromatize();
    // So its double bond stays type 2.
    assertEquals(2, cyclohexene.getBond(0).getType());
}

@Test
public void invariantsTellApartWhatTheGraphTellsApart()
{
    // 2-butanol: CH3, O and CH2 around the centre
    Molecule butanol = build(0, new int[] {6, 6, 8, 6, 6}, null, 0, 1, 1, 0, 2, 1, 0, 3, 1, 3, 4, 1);
    int[] inv = new int[5];
    // inv holds one entry per atom, so it is sized to the atom count.
    butanol.getGrinv(inv, 3);
    // Atom 1 is CH3, atom 2 is the O and atom 3 is CH2, so all three must differ.
    assertNotEquals(inv[1], inv[2]);
    assertNotEquals(inv[1], inv[3]);
    assertNotEquals(inv[2], inv[3]);
    // 3-pentanol: two equal ethyl groups
    Molecule pentanol = build(0, new int[] {6, 8, 6, 6, 6, 6}, null, 0, 1, 1, 0, 2, 1, 2, 3, 1,
            0, 4, 1, 4, 5, 1);
    inv = new int[6];
    pentanol.getGrinv(inv, 3);
    // Atoms 2 and 4 are the two CH2, and atoms 3 and 5 are the two CH3.
    assertEquals(inv[2], inv[4]);
    assertEquals(inv[3], inv[5]);
    assertNotEquals(inv[1], inv[2]);
    // the ortho carbons of toluene differ in the Kekule form and are alike once aromatic
    Molecule toluene = toluene();
    inv = new int[7];
    toluene.getGrinv(inv, 9);
    // Atom 1 is double-bonded to the substituted atom 0, while atom 5 is single-bonded to it.
    assertNotEquals(inv[1], inv[5]);
    toluene.aromatize();
    // This second call overwrites inv.
    toluene.getGrinv(inv, 9);
    assertEquals(inv[1], inv[5]);
    // Atom 2 is meta, not ortho, and must stay apart from atom 1.
    assertNotEquals(inv[1], inv[2]);
}

@Test
public void implicitHydrogensFollowValenceAndCharge()
{
    Molecule ethanol = build(0, new int[] {6, 6, 8}, null, 0, 1, 1, 1, 2, 1);
    // Valence minus bonds gives C 4 - 1 = 3, C 4 - 2 = 2 and O 2 - 1 = 1.
    assertEquals(3, ethanol.getAtom(0).getImplicitHcount());
    assertEquals(2, ethanol.getAtom(1).getImplicitHcount());
    assertEquals(1, ethanol.getAtom(2).getImplicitHcount());
    Molecule ammonium = build(0, new int[] {7, 6, 6, 6, 6}, null, 0, 1, 1, 0, 2, 1, 0, 3, 1, 0, 4, 1);
    ammonium.getAtom(0).setCharge(1);
    // N+ with four single bonds is full, so it takes none.
    assertEquals(0, ammonium.getAtom(0).getImplicitHcount());
    // alone: NH4+, CH3+, CH3-, OH-
    int[] atno = {7, 6, 6, 8};
    int[] charge = {1, 1, -1, -1};
    int[] hydrogens = {4, 3, 3, 1};
    for (int i = 0; i < atno.length; i++)
    {
        MolAtom ion = new MolAtom(atno[i]);
        ion.setCharge(charge[i]);
        // The charge shifts the count: N+ takes 4 instead of 3, C+ and C- take 3 instead of 4, and
        // O- takes 1 instead of 2.
        assertEquals(hydrogens[i], ion.getImplicitHcount());
    }
    // dimethyl sulfoxide: sulfur takes its higher valence 4
    Molecule dmso = build(0, new int[] {16, 8, 6, 6}, null, 0, 1, 2, 0, 2, 1, 0, 3, 1);
    assertEquals(0, dmso.getAtom(0).getImplicitHcount());
    // an R-group and a query atom take none
    Molecule r = build(0, new int[] {111, 6}, null, 0, 1, 1);
    assertEquals(0, r.getAtom(0).getImplicitHcount());
    r.getAtom(1).setQuery(true);
    assertEquals(0, r.getAtom(1).getImplicitHcount());
}

}
