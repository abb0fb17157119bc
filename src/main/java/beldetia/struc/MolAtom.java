package beldetia.struc;

/**
 * An atom: element, mass number, charge, coordinates and flags. Its bonds are its edges, in the
 * order they were added.
 */
public class MolAtom extends CNode
{

/**
 * Elements with a usual valence and the outer electrons of each.
 */
private static final int[] VALENCE_ATNO = {1, 5, 6, 7, 8, 9, 14, 15, 16, 17, 33, 34, 35, 52, 53};

/**
 * This array runs in parallel with VALENCE_ATNO: the same index holds the same element.
 */
private static final int[] VALENCE_ELECTRONS = {1, 3, 4, 5, 6, 7, 4, 5, 6, 7, 5, 6, 7, 6, 7};

private int atno;

private int massno = 0;

private int charge = 0;

private double x = 0.0;

private double y = 0.0;

private double z = 0.0;

private int flags = 0;

private boolean query = false;

public MolAtom(int atno)
{
    this.atno = atno;
}

/**
 * Copies the atom without its bonds.
 */
MolAtom(MolAtom a)
{
    atno = a.atno;
    massno = a.massno;
    charge = a.charge;
    x = a.x;
    y = a.y;
    z = a.z;
    flags = a.flags;
    query = a.query;
}

public int getAtno()
{
    return atno;
}

/**
 * @return the mass number, 0 for natural abundance
 */
public int getMassno()
{
    return massno;
}

public int getCharge()
{
    return charge;
}

public void setCharge(int charge)
{
    this.charge = charge;
}

public double getX()
{
    return x;
}

public double getY()
{
    return y;
}

public double getZ()
{
    return z;
}

public void setXYZ(double x, double y, double z)
{
    this.x = x;
    this.y = y;
    this.z = z;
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

public boolean isQuery()
{
    return query;
}

public void setQuery(boolean query)
{
    this.query = query;
}

/**
 * @return true if one of the atom's bonds carries wedge bits, from either end
 */
public boolean hasWedgedBond()
{
    for (int i = 0; i < edges.length; i++)
    {
        if ((edges[i].getFlags() & StereoConstants.STEREO1_MASK) != 0)
        {
            return true;
        }
    }
    return false;
}

public int getBondCount()
{
    return edges.length;
}

public MolBond getBond(int i)
{
    return edges[i];
}

/**
 * The hydrogens that the valence leaves: the lowest usual valence at or above the sum of the bond
 * orders, less that sum. Aromatic bonds count one each and one more for all of them together. A
 * charge moves the element to the valences of its isoelectronic neighbour (N+ and C- like C and
 * N, C+ like B). Elements without a usual valence, R-groups, pseudo and query atoms get 0.
 */
public int getImplicitHcount()
{
    int outer = -1;
    for (int i = 0; i < VALENCE_ATNO.length; i++)
    {
        if (VALENCE_ATNO[i] == atno)
        {
            // For example, N+ gives 5 - 1 = 4, which is carbon's count, and C- gives 4 + 1 = 5,
            // which is nitrogen's.
            outer = VALENCE_ELECTRONS[i] - charge;
        }
    }
    // An unlisted element keeps -1. A large positive charge gives less than 0 and a large negative
    // one more than 8; all of these get 0.
    if (query || outer < 0 || outer > 8)
    {
        return 0;
    }
    int sum = 0;
    boolean aromatic = false;
    for (int i = 0; i < edges.length; i++)
    {
        int type = edges[i].getType();
        if (type == 4)
        {
            aromatic = true;
            sum++;
        }
        else
        {
            sum += type;
        }
    }
    // For example, a benzene carbon with two aromatic bonds sums 2 + 1 = 3, and valence 4 leaves 1
    // hydrogen.
    if (aromatic)
    {
        sum++;
    }
    // Octet rule: outer electrons up to 4 bind that many, more bind 8 less; below the second
    // period the higher valences go up in steps of two.
    int lowest = outer <= 4 ? outer : 8 - outer;
    // For example, S (outer 6) tries 2, 4 and 6 and Cl tries 1, 3, 5 and 7, but O stays at 2
    // alone. Sulfur with bond sum 3 gets 4 - 3 = 1.
    int highest = atno > 10 && outer > 4 ? outer : lowest;
    for (int v = lowest; v <= highest; v += 2)
    {
        if (v >= sum)
        {
            return v - sum;
        }
    }
    // A bond sum above every valence gives 0, never a negative count.
    return 0;
}

/**
 * @return +1 for an even number of inversions among the four values, -1 for an odd number, 0 when
 *         two are equal; -1 stands in for a missing fourth value
 */
public static int paritySign(int a, int b, int c, int d)
{
    // For example, (0, 2, 1, 3) has one inversion and gives -1. A missing fourth value of -1 is
    // below every index, so it counts like the first in order.
    int[] v = {a, b, c, d};
    int inversions = 0;
    for (int i = 0; i < 4; i++)
    {
        for (int j = i + 1; j < 4; j++)
        {
            if (v[i] == v[j])
            {
                return 0;
            }
            if (v[i] > v[j])
            {
                inversions++;
            }
        }
    }
    return inversions % 2 == 0 ? 1 : -1;
}

}
