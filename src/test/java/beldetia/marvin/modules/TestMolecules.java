package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Builds the test molecules and drives the Parity module as a caller does.
 */
public final class TestMolecules
{

/**
 * Wedge flag bits. Callers pass 48, both bits together, as the mask.
 */
static final int UP = 16;

static final int DOWN = 32;

private TestMolecules()
{
}

/**
 * @param xyz   a row of x, y (and z) per atom, or null
 * @param bonds atom, atom, type for each bond
 */
public static Molecule build(int dim, int[] atno, double[][] xyz, int... bonds)
{
    Molecule mol = new Molecule();
    mol.setDim(dim);
    for (int i = 0; i < atno.length; i++)
    {
        MolAtom a = new MolAtom(atno[i]);
        if (xyz != null)
        {
            // A row of two values gets z = 0. A null xyz leaves every atom as MolAtom made it.
            a.setXYZ(xyz[i][0], xyz[i][1], xyz[i].length > 2 ? xyz[i][2] : 0.0);
        }
        mol.add(a);
    }
    // bonds.length must be a multiple of three, or the read of k + 1 or k + 2 runs past the array.
    for (int k = 0; k < bonds.length; k += 3)
    {
        mol.add(new MolBond(mol.getAtom(bonds[k]), mol.getAtom(bonds[k + 1]), bonds[k + 2]));
    }
    return mol;
}

/**
 * CHFClBr, the carbon first, drawn with F at the top, Cl at the lower left and Br at the lower
 * right. In 2D the C-F bond carries the wedge. In 3D the atoms make a tetrahedron whose hydrogen
 * points away from the viewer (-z) for wedge UP, toward the viewer for DOWN.
 */
static Molecule chfclbr(int dim, int wedge)
{
    // Any wedge other than DOWN is taken as UP.
    double z = wedge == DOWN ? -0.5 : 0.5;
    double[][] xyz = dim == 3
            ? new double[][] {{0, 0, 0}, {0, 1.41, z}, {-1.22, -0.71, z}, {1.22, -0.71, z}}
            : new double[][] {{0, 0}, {0, 1.5}, {-1.3, -0.75}, {1.3, -0.75}};
    Molecule mol = build(dim, new int[] {6, 9, 17, 35}, xyz, 0, 1, 1, 0, 2, 1, 0, 3, 1);
    // In 3D the handedness comes from z alone, so no wedge is set.
    if (dim == 2)
    {
        mol.getBond(0).setFlags(wedge, 48);
    }
    return mol;
}

/**
 * Cyclohexane as a hexagon, atoms 0 to 5, with a methyl on each atom listed (atoms 6, 7, ...).
 */
static Molecule methylCyclohexane(int... methylOn)
{
    double[][] xyz = new double[6 + methylOn.length][];
    int[] atno = new int[xyz.length];
    // One bond per atom. Ring atom i bonds to i + 1, with atom 5 closing to 0, and each methyl
    // bonds to its ring atom.
    int[] bonds = new int[3 * xyz.length];
    for (int i = 0; i < xyz.length; i++)
    {
        int ringAtom = i < 6 ? i : methylOn[i - 6];
        // A methyl sits at twice the ring radius on its ring atom's angle, pointing straight out.
        // Atom 0 is at the top, and the ring runs clockwise in 60-degree steps.
        double r = i < 6 ? 1.4 : 2.8;
        double angle = Math.PI / 2 - ringAtom * Math.PI / 3;
        xyz[i] = new double[] {r * Math.cos(angle), r * Math.sin(angle)};
        atno[i] = 6;
        bonds[3 * i] = ringAtom;
        bonds[3 * i + 1] = i < 6 ? (i + 1) % 6 : i;
        bonds[3 * i + 2] = 1;
    }
    return build(2, atno, xyz, bonds);
}

static MarvinModule load(MoleculeGraph mol)
{
    // The first call hands over the molecule, and later int[] calls query it.
    MarvinModule parity = MarvinModule.load("beldetia.marvin.modules.Parity");
    parity.modfunc(mol);
    return parity;
}

static int intCode(MarvinModule parity, int... code)
{
    // A code that answers another type throws ClassCastException here.
    return ((Integer)parity.modfunc(code)).intValue();
}

static boolean boolCode(MarvinModule parity, int... code)
{
    return ((Boolean)parity.modfunc(code)).booleanValue();
}

}
