/*
 * Builds CHFClBr in 2D with an up wedge whose narrow end is the carbon, loads it into the Parity
 * module and queries atom 0 (the carbon) with int arrays whose first entry is an operation code,
 * then sets the opposite ranked parity and prints the wedges left on the carbon's bonds.
 */
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * The calling application's part: builds CHFClBr in 2D with one wedge, reads the parities of the
 * carbon through the Parity module, then asks for the other ranked parity.
 */
public class ParityExample
{

public static void main(String[] args)
{
    Molecule mol = new Molecule();
    mol.setDim(2);
    MolAtom c = new MolAtom(6);
    MolAtom f = new MolAtom(9);
    MolAtom cl = new MolAtom(17);
    MolAtom br = new MolAtom(35);
    f.setXYZ(0.0, 1.5, 0.0);
    cl.setXYZ(-1.3, -0.75, 0.0);
    br.setXYZ(1.3, -0.75, 0.0);
    mol.add(c);
    mol.add(f);
    mol.add(cl);
    mol.add(br);
    MolBond wedge = new MolBond(c, f, 1);
    // 16 is STEREO1_UP under mask 48 (STEREO1_MASK), so this is an up wedge seen from node1, the
    // carbon.
    wedge.setFlags(16, 48);
    mol.add(wedge);
    mol.add(new MolBond(c, cl, 1));
    mol.add(new MolBond(c, br, 1));

    MarvinModule parity = MarvinModule.load("beldetia.marvin.modules.Parity");
    parity.modfunc(mol);
    System.out.println("drawn parity (code 1): " + parity.modfunc(new int[] {1, 0}));
    int ranked = ((Integer)parity.modfunc(new int[] {3, 0})).intValue();
    System.out.println("ranked parity (code 3): " + ranked);
    System.out.println("stereo candidate (code 5): " + parity.modfunc(new int[] {5, 0}));

    // Any answer but 128, 256 among them, asks for 128.
    int other = ranked == 128 ? 256 : 128;
    System.out.println("set ranked parity " + other + " (code 4): "
            + parity.modfunc(new int[] {4, 0, other}));
    for (int i = 0; i < c.getBondCount(); i++)
    {
        MolBond b = c.getBond(i);
        // The end is printed with the bits because a wedge seen from the far end reads reversed at
        // the carbon.
        System.out.println("bond C-" + ((MolAtom)c.getLigand(i)).getAtno() + " wedge flags "
                + (b.getFlags() & 48) + (b.getNode1() == c ? " from C" : " toward C"));
    }
    // The molecule is passed again before code 3 is read, as the tests read a changed molecule
    // through a fresh load.
    parity.modfunc(mol);
    System.out.println("ranked parity after reloading (code 3): "
            + parity.modfunc(new int[] {3, 0}));
}

}
