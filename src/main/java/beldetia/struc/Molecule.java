package beldetia.struc;

/**
 * A molecule: a graph that may hold contracted abbreviation groups (superatom S-groups), and the
 * display state of that contraction.
 */
public class Molecule extends MoleculeGraph
{

/**
 * Atom number of the pseudo atom that stands for a contracted group.
 */
static final int PSEUDO_ATNO = 110;

private Sgroup[] sgroups = new Sgroup[0];

private boolean guiContracted = false;

/**
 * A contracted group: its atoms, the first of them the attachment atom, the bonds among them, and
 * the pseudo atom that stands in their place.
 */
private static class Sgroup
{
    MolAtom[] atoms;

    MolBond[] bonds = new MolBond[0];

    MolAtom pseudo;
}

/**
 * Contracts the atoms into one new pseudo atom, added last at the place of the first atom. The
 * atoms and the bonds among them leave the molecule and are kept in the group; each bond that
 * crossed into the group ends at the pseudo atom instead.
 *
 * @return the pseudo atom
 */
public MolAtom contractSgroup(MolAtom[] group)
{
    Sgroup sg = new Sgroup();
    sg.atoms = group;
    sg.pseudo = new MolAtom(PSEUDO_ATNO);
    sg.pseudo.setXYZ(group[0].getX(), group[0].getY(), group[0].getZ());
    // The loop walks this snapshot because the bonds field is replaced as bonds move into the
    // group.
    MolBond[] all = bonds;
    for (int k = 0; k < all.length; k++)
    {
        MolBond b = all[k];
        boolean in1 = indexIn(group, b.node1) >= 0;
        boolean in2 = indexIn(group, b.node2) >= 0;
        if (in1 && in2)
        {
            sg.bonds = append(sg.bonds, b);
            // An inner bond stays in its group atoms' edge lists, so the group keeps its own
            // connections while it is out of the molecule.
            bonds = remove(bonds, b);
        }
        else if (in1 || in2)
        {
            // The bond keeps its index and its flags. A wedge whose narrow end was the group atom
            // now starts at the pseudo atom.
            b.moveEnd(in1 ? b.node1 : b.node2, sg.pseudo);
        }
    }
    for (int i = 0; i < group.length; i++)
    {
        atoms = remove(atoms, group[i]);
    }
    sgroups = append(sgroups, sg);
    // Adding the pseudo atom moves the change counter, and that one move also covers the direct
    // list changes above.
    add(sg.pseudo);
    return sg.pseudo;
}

/**
 * @param opts not read: every caller may expand
 * @return true while the molecule holds a contracted group
 */
public boolean isExpandable(int opts)
{
    return sgroups.length > 0;
}

/**
 * Puts back each contracted group's atoms and bonds at the end of the lists, removes its pseudo
 * atom and moves the crossing bonds, the same bond objects, onto the attachment atom.
 *
 * @param opts not read: all groups are expanded
 */
public void expandSgroups(int opts)
{
    for (int i = 0; i < sgroups.length; i++)
    {
        Sgroup sg = sgroups[i];
        MolBond[] crossing = sg.pseudo.edges;
        for (int j = 0; j < crossing.length; j++)
        {
            // crossing is the edge array taken before the loop, and moveEnd replaces the pseudo
            // atom's array. Every crossing bond is therefore moved, and all of them land on the
            // first group atom, not on the atom each one left.
            crossing[j].moveEnd(sg.pseudo, sg.atoms[0]);
        }
        atoms = remove(atoms, sg.pseudo);
        for (int j = 0; j < sg.atoms.length; j++)
        {
            atoms = append(atoms, sg.atoms[j]);
        }
        for (int j = 0; j < sg.bonds.length; j++)
        {
            bonds = append(bonds, sg.bonds[j]);
        }
    }
    sgroups = new Sgroup[0];
    // The lists were changed directly, so the counter moves once here to drop the cached tables.
    incGrinvCCOnly();
}

/**
 * Makes m hold this molecule's atoms, bonds, dimension and groups: the same objects, in lists of
 * its own.
 */
public void clonelesscopy(Molecule m)
{
    // m's lists are replaced without moving m's counter. The setDim below moves it, so m rebuilds
    // its cached tables.
    m.atoms = atoms.clone();
    m.bonds = bonds.clone();
    m.sgroups = sgroups.clone();
    m.setDim(getDim());
}

/**
 * A deep copy, the groups and their atoms and bonds included.
 */
public Object clone()
{
    // MoleculeGraph.clone copies the atoms and bonds but leaves sgroups shared until it is
    // replaced below.
    Molecule m = (Molecule)super.clone();
    m.sgroups = new Sgroup[sgroups.length];
    for (int i = 0; i < sgroups.length; i++)
    {
        Sgroup sg = sgroups[i];
        Sgroup copy = new Sgroup();
        copy.atoms = new MolAtom[sg.atoms.length];
        copy.bonds = new MolBond[sg.bonds.length];
        // The group's atoms hold only their inner bonds after a contraction. copyGraph throws if
        // an atom's edge is missing from the bonds passed in.
        copyGraph(sg.atoms, sg.bonds, copy.atoms, copy.bonds);
        // The copy keeps the atom order, so the pseudo atom has the same index in m.
        copy.pseudo = m.getAtom(indexOf(sg.pseudo));
        m.sgroups[i] = copy;
    }
    return m;
}

public boolean isGUIContracted()
{
    return guiContracted;
}

/**
 * Sets the display state of the contracted groups; the atom lists stay as they are.
 */
public void setGUIContracted(boolean b)
{
    // This does not move the change counter.
    guiContracted = b;
}

}
