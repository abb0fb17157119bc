package beldetia.struc;

/**
 * A bond of type 1, 2, 3 or 4 (aromatic) between two atoms. A wedge is stored in the flags as seen
 * from the first atom, the narrow end.
 */
public class MolBond implements StereoConstants
{

/**
 * These fields are package-private so that Molecule and MoleculeGraph can move ends and change
 * types directly. Those callers then move the change counter themselves.
 */
MolAtom node1;

MolAtom node2;

int type;

private int flags = 0;

public MolBond(MolAtom a1, MolAtom a2, int type)
{
    node1 = a1;
    node2 = a2;
    this.type = type;
}

/**
 * Copies the bond's type and flags onto two other atoms.
 */
MolBond(MolBond b, MolAtom a1, MolAtom a2)
{
    this(a1, a2, b.type);
    flags = b.flags;
}

public int getType()
{
    return type;
}

public int getFlags()
{
    return flags;
}

/**
 * Changes only the bits in mask to those of value.
 */
public void setFlags(int value, int mask)
{
    flags = (flags & ~mask) | (value & mask);
}

public MolAtom getNode1()
{
    return node1;
}

public MolAtom getNode2()
{
    return node2;
}

/**
 * Moves the end at atom from to atom to, the edge lists of both atoms included.
 */
void moveEnd(MolAtom from, MolAtom to)
{
    // The bond leaves from's list before its end changes and joins to's list after. from must be
    // an end of this bond, or the remove throws.
    from.removeEdge(this);
    if (node1 == from)
    {
        node1 = to;
    }
    else
    {
        node2 = to;
    }
    to.addEdge(this);
}

/**
 * Exchanges the ends and leaves the flags alone.
 */
public void swap()
{
    // The edge lists and the flags stay as they are, so the stored wedge now reads from the other
    // atom. An up wedge from C becomes down as seen from C.
    MolAtom a = node1;
    node1 = node2;
    node2 = a;
}

/**
 * @return the wedge as seen from the atom: as stored from the first atom, up and down exchanged
 *         from the second
 */
public int getStereo1(MolAtom atom)
{
    int wedge = flags & STEREO1_MASK;
    if (atom == node2 && (wedge == STEREO1_UP || wedge == STEREO1_DOWN))
    {
        // Up and down exchange under XOR with the mask: 16 ^ 48 = 32 and 32 ^ 48 = 16. Values 0
        // and 48 pass unchanged.
        return wedge ^ STEREO1_MASK;
    }
    return wedge;
}

/**
 * Moves the wedge on: none to up to down, and down or either back to none.
 *
 * @return false when the wedge came back to none
 */
public boolean stepWedge()
{
    int wedge = flags & STEREO1_MASK;
    // An "either" wedge (48) steps to none, the same as down.
    int next = wedge == 0 ? STEREO1_UP : wedge == STEREO1_UP ? STEREO1_DOWN : 0;
    setFlags(next, STEREO1_MASK);
    return next != 0;
}

/**
 * Steps the set like a counter: the first bond, and each time one comes back to none the next one
 * too.
 *
 * @return false when every bond is back to none, where a cleared set began; an empty set gives
 *         false
 */
public static boolean stepWedge(MolBond[] set)
{
    // Each bond has three states, so n bonds run through 3^n states. For example, two bonds give
    // false on the ninth call.
    for (int i = 0; i < set.length; i++)
    {
        if (set[i].stepWedge())
        {
            return true;
        }
    }
    return false;
}

}
