package beldetia.struc;

import beldetia.marvin.util.MarvinModule;

import java.util.Arrays;

/**
 * A graph of atoms and bonds in the order they were added, with its dimension (0, 2 or 3). Every
 * change through the graph moves its change counter, and the tables it caches (connection table,
 * bond table, rings) are rebuilt once the counter has moved.
 */
public class MoleculeGraph implements Cloneable
{

/**
 * The module that computes local parities, loaded on first use.
 */
private static MarvinModule parityModule = null;

MolAtom[] atoms = new MolAtom[0];

MolBond[] bonds = new MolBond[0];

private int dim = 0;

private long grinvCC = 0L;

/**
 * The start value -1 differs from every counter value, so the first table request builds the
 * tables.
 */
private long cacheCC = -1L;

/**
 * The cached tables are handed out themselves, so callers must not change them.
 */
private int[][] ctab = null;

private int[][] btab = null;

private int[][] sssr = null;

public void add(MolAtom atom)
{
    atoms = append(atoms, atom);
    incGrinvCCOnly();
}

/**
 * Adds the bond, and adds it to the edges of both of its atoms.
 */
public void add(MolBond bond)
{
    bonds = append(bonds, bond);
    // The atoms are not checked to be in the graph. getCtab and getBtab need them to be, or they
    // meet index -1.
    bond.getNode1().addEdge(bond);
    bond.getNode2().addEdge(bond);
    incGrinvCCOnly();
}

public int getDim()
{
    return dim;
}

public void setDim(int dim)
{
    this.dim = dim;
    incGrinvCCOnly();
}

public int getAtomCount()
{
    return atoms.length;
}

public int getNodeCount()
{
    return atoms.length;
}

public int getBondCount()
{
    return bonds.length;
}

public int getEdgeCount()
{
    return bonds.length;
}

public MolAtom getAtom(int i)
{
    return atoms[i];
}

public MolBond getBond(int i)
{
    return bonds[i];
}

/**
 * @return the index of the atom, -1 if the graph does not hold it
 */
public int indexOf(MolAtom atom)
{
    return indexIn(atoms, atom);
}

/**
 * @return the index of the bond, -1 if the graph does not hold it
 */
public int indexOf(MolBond bond)
{
    return indexIn(bonds, bond);
}

public long getGrinvCC()
{
    return grinvCC;
}

/**
 * Moves the change counter, so the cached tables are rebuilt.
 */
public void incGrinvCCOnly()
{
    grinvCC++;
}

private void checkCache()
{
    // Only the counter is compared here. A direct change to the lists without incGrinvCCOnly
    // leaves the old tables in use.
    if (cacheCC != grinvCC)
    {
        ctab = null;
        btab = null;
        sssr = null;
        cacheCC = grinvCC;
    }
}

/**
 * @return row i: the indices of atom i's neighbours in the order of its bonds
 */
public int[][] getCtab()
{
    checkCache();
    if (ctab == null)
    {
        int[][] t = new int[atoms.length][];
        for (int i = 0; i < atoms.length; i++)
        {
            MolAtom atom = atoms[i];
            t[i] = new int[atom.getEdgeCount()];
            for (int j = 0; j < t[i].length; j++)
            {
                // A ligand that is not in the graph gives -1.
                t[i][j] = indexOf((MolAtom)atom.getLigand(j));
            }
        }
        ctab = t;
    }
    return ctab;
}

/**
 * @return n by n: the index of the bond between two atoms, -1 where there is none
 */
public int[][] getBtab()
{
    checkCache();
    if (btab == null)
    {
        int[][] t = new int[atoms.length][atoms.length];
        for (int i = 0; i < t.length; i++)
        {
            Arrays.fill(t[i], -1);
        }
        for (int k = 0; k < bonds.length; k++)
        {
            int a = indexOf(bonds[k].getNode1());
            int b = indexOf(bonds[k].getNode2());
            // With two bonds between the same atoms, the later index wins.
            t[a][b] = k;
            t[b][a] = k;
        }
        btab = t;
    }
    return btab;
}

/**
 * The smallest set of smallest rings: as many rings as bonds less atoms plus connected parts,
 * each a list of atom indices in walking order.
 */
public int[][] getSSSR()
{
    checkCache();
    if (sssr == null)
    {
        sssr = findSSSR();
    }
    return sssr;
}

/**
 * Horton's candidates, the cycles made of a bond and the shortest paths from a root to its two
 * ends, are taken shortest first while they are independent of the rings already taken (as sets
 * of bonds, by elimination over GF(2)).
 */
private int[][] findSSSR()
{
    int n = atoms.length;
    int m = bonds.length;
    int[][] ct = getCtab();
    int[] parent = new int[n];
    int[] depth = new int[n];
    int parts = 0;
    Arrays.fill(depth, -1);
    for (int r = 0; r < n; r++)
    {
        if (depth[r] < 0)
        {
            parts++;
            breadthFirst(r, ct, parent, depth);
        }
    }
    // This is the number of independent rings. For example, cyclohexane gives 6 - 6 + 1 = 1 and
    // naphthalene gives 11 - 10 + 1 = 2.
    int needed = m - n + parts;
    int[][] rings = new int[needed][];
    if (needed == 0)
    {
        return rings;
    }
    // each root closes at most as many rings as its part has
    int[][] candidates = new int[n * needed][];
    int count = 0;
    int[] onPath = new int[n];
    int stamp = 0;
    for (int r = 0; r < n; r++)
    {
        breadthFirst(r, ct, parent, depth);
        for (int k = 0; k < m; k++)
        {
            int x = indexOf(bonds[k].getNode1());
            int y = indexOf(bonds[k].getNode2());
            // This skips bonds outside the root's part and bonds of the breadth-first tree itself.
            if (depth[x] < 0 || parent[x] == y || parent[y] == x)
            {
                continue;
            }
            // the root, the path to x, then the path from y back; the two share the root only
            int length = depth[x] + depth[y] + 1;
            // For example, with depth[x] = 2 and depth[y] = 3 the ring has 6 atoms.
            int[] ring = new int[length];
            // A new stamp marks the path of x without clearing onPath.
            stamp++;
            int a = x;
            for (int i = depth[x]; i >= 0; i--)
            {
                ring[i] = a;
                onPath[a] = stamp;
                a = parent[a];
            }
            // If the path from y meets the path from x below the root, the cycle would repeat
            // atoms, so it is not a candidate.
            boolean disjoint = true;
            a = y;
            for (int i = depth[x] + 1; i < length; i++)
            {
                disjoint &= onPath[a] != stamp;
                ring[i] = a;
                a = parent[a];
            }
            if (disjoint)
            {
                candidates[count++] = ring;
            }
        }
    }
    long[][] basis = new long[needed][];
    int[] pivot = new int[needed];
    int found = 0;
    int[][] bt = getBtab();
    // The sizes run from 3 upward, so shorter rings enter the basis first. A ring holds at most n
    // atoms.
    for (int size = 3; size <= n && found < needed; size++)
    {
        for (int c = 0; c < count && found < needed; c++)
        {
            int[] ring = candidates[c];
            if (ring.length != size)
            {
                continue;
            }
            // There is one bit per bond index, 64 to a long. For example, bond 70 is bit 6 of word
            // 1.
            long[] v = new long[(m + 63) / 64];
            for (int j = 0; j < size; j++)
            {
                // The step from the last atom back to the first closes the ring.
                int k = bt[ring[j]][ring[(j + 1) % size]];
                v[k >> 6] ^= 1L << (k & 63);
            }
            // Each basis vector is zero at the pivots of those before it, so going in order clears
            // every pivot bit of v.
            for (int b = 0; b < found; b++)
            {
                if ((v[pivot[b] >> 6] & (1L << (pivot[b] & 63))) != 0)
                {
                    for (int w = 0; w < v.length; w++)
                    {
                        v[w] ^= basis[b][w];
                    }
                }
            }
            // A v that is all zero is a sum of rings already taken, so the ring is dropped.
            for (int w = 0; w < v.length; w++)
            {
                if (v[w] != 0)
                {
                    // The pivot is the lowest set bit of the reduced vector.
                    pivot[found] = (w << 6) + Long.numberOfTrailingZeros(v[w]);
                    basis[found] = v;
                    rings[found++] = ring;
                    break;
                }
            }
        }
    }
    return rings;
}

/**
 * Fills parent and depth of the atoms reached from the root; depth is -1 for the others.
 */
private static void breadthFirst(int root, int[][] ct, int[] parent, int[] depth)
{
    Arrays.fill(depth, -1);
    // Every atom enters the queue at most once, so n slots are enough.
    int[] queue = new int[ct.length];
    int end = 0;
    queue[end++] = root;
    depth[root] = 0;
    parent[root] = -1;
    for (int q = 0; q < end; q++)
    {
        int a = queue[q];
        for (int j = 0; j < ct[a].length; j++)
        {
            int b = ct[a][j];
            if (depth[b] < 0)
            {
                depth[b] = depth[a] + 1;
                parent[b] = a;
                queue[end++] = b;
            }
        }
    }
}

/**
 * Writes one value per atom into inv, equal exactly for atoms that the graph cannot tell apart.
 * Each atom starts from its element, mass number, charge, implicit hydrogens and the types of its
 * bonds; the values are refined by the sorted values of the neighbours, each with its bond type,
 * until their number stops growing. No bit of options changes the result: the callers' 3 and 9
 * need none.
 */
public void getGrinv(int[] inv, int options)
{
    int n = atoms.length;
    int[][] ct = getCtab();
    int[][] keys = new int[n][];
    for (int i = 0; i < n; i++)
    {
        MolAtom atom = atoms[i];
        // The key holds atno, massno, charge and H count, then the bond types.
        int[] key = new int[4 + atom.getBondCount()];
        key[0] = atom.getAtno();
        key[1] = atom.getMassno();
        key[2] = atom.getCharge();
        key[3] = atom.getImplicitHcount();
        for (int j = 4; j < key.length; j++)
        {
            key[j] = atom.getBond(j - 4).getType();
        }
        // The bond types are sorted so the order of the bonds does not change the key.
        Arrays.sort(key, 4, key.length);
        keys[i] = key;
    }
    int count = classify(keys, inv);
    int[] next = new int[n];
    while (true)
    {
        for (int i = 0; i < n; i++)
        {
            int[] key = new int[1 + ct[i].length];
            key[0] = inv[i];
            for (int j = 1; j < key.length; j++)
            {
                // Types up to 4 fit in 3 bits, so class and type pairs stay apart. For example,
                // class 2 over a double bond gives 18.
                key[j] = inv[ct[i][j - 1]] * 8 + atoms[i].getBond(j - 1).getType();
            }
            Arrays.sort(key, 1, key.length);
            keys[i] = key;
        }
        int c = classify(keys, next);
        // Each key starts with the atom's old class, so classes can only split. An unchanged count
        // means the split is finished, which takes at most n rounds.
        if (c == count)
        {
            return;
        }
        count = c;
        System.arraycopy(next, 0, inv, 0, n);
    }
}

/**
 * Gives equal keys the same class number.
 *
 * @return the number of classes
 */
private static int classify(int[][] keys, int[] cls)
{
    int count = 0;
    for (int i = 0; i < keys.length; i++)
    {
        cls[i] = -1;
        // Classes are numbered by first occurrence, so the numbers depend on the atom order. Which
        // atoms share a value does not.
        for (int j = 0; j < i && cls[i] < 0; j++)
        {
            if (Arrays.equals(keys[i], keys[j]))
            {
                cls[i] = cls[j];
            }
        }
        if (cls[i] < 0)
        {
            cls[i] = count++;
        }
    }
    return count;
}

/**
 * Turns into type 4 the bonds of each ring that is aromatic in its Kekule drawing: every ring atom
 * has a double bond inside the ring, or inside a ring already found aromatic.
 */
public void aromatize()
{
    int[][] rings = getSSSR();
    int[][] bt = getBtab();
    int[][] ct = getCtab();
    boolean[] aromaticRing = new boolean[rings.length];
    boolean[] aromaticBond = new boolean[bonds.length];
    boolean found = true;
    while (found)
    {
        found = false;
        for (int r = 0; r < rings.length; r++)
        {
            if (aromaticRing[r])
            {
                continue;
            }
            int[] ring = rings[r];
            boolean[] inRing = new boolean[bonds.length];
            for (int j = 0; j < ring.length; j++)
            {
                // The ring's bonds are those between neighbours in walking order, with the last
                // atom joined to the first.
                inRing[bt[ring[j]][ring[(j + 1) % ring.length]]] = true;
            }
            boolean aromatic = true;
            for (int j = 0; j < ring.length && aromatic; j++)
            {
                int a = ring[j];
                aromatic = false;
                for (int l = 0; l < ct[a].length; l++)
                {
                    int k = bt[a][ct[a][l]];
                    // A double bond in a ring already found aromatic also counts. The passes
                    // repeat so a fused ring can qualify through its neighbour, and they end on a
                    // pass that finds none.
                    aromatic |= bonds[k].getType() == 2 && (inRing[k] || aromaticBond[k]);
                }
            }
            if (aromatic)
            {
                aromaticRing[r] = true;
                found = true;
                for (int k = 0; k < bonds.length; k++)
                {
                    aromaticBond[k] |= inRing[k];
                }
            }
        }
    }
    for (int k = 0; k < bonds.length; k++)
    {
        if (aromaticBond[k])
        {
            // Types are set directly, and the counter moves once after the loop.
            bonds[k].type = 4;
        }
    }
    incGrinvCCOnly();
}

/**
 * The parity of atom i ranked by atom index, computed by the Parity module.
 */
public int getLocalParity(int i)
{
    if (parityModule == null)
    {
        parityModule = MarvinModule.load("beldetia.marvin.modules.Parity");
    }
    // The module answers an Object[] of graph and atom with an Integer.
    return ((Integer)parityModule.modfunc(new Object[] {this, getAtom(i)})).intValue();
}

/**
 * A deep copy with the atoms and bonds in the same order, with the same flags and dimension.
 */
public Object clone()
{
    MoleculeGraph g;
    try
    {
        g = (MoleculeGraph)super.clone();
    }
    catch (CloneNotSupportedException ex)
    {
        throw new IllegalStateException(ex);
    }
    g.atoms = new MolAtom[atoms.length];
    g.bonds = new MolBond[bonds.length];
    copyGraph(atoms, bonds, g.atoms, g.bonds);
    // super.clone shares this graph's cached tables. The counter is never -1, so the copy drops
    // them on first use.
    g.cacheCC = -1L;
    return g;
}

/**
 * Copies atoms and the bonds among them into the two arrays, each atom's bonds in the same order.
 */
static void copyGraph(MolAtom[] atoms, MolBond[] bonds, MolAtom[] atomCopies, MolBond[] bondCopies)
{
    for (int i = 0; i < atoms.length; i++)
    {
        atomCopies[i] = new MolAtom(atoms[i]);
    }
    for (int k = 0; k < bonds.length; k++)
    {
        MolBond b = bonds[k];
        // Every bond must join atoms in the given array, or indexIn gives -1 and the copy throws.
        bondCopies[k] = new MolBond(b, atomCopies[indexIn(atoms, b.getNode1())],
                atomCopies[indexIn(atoms, b.getNode2())]);
    }
    for (int i = 0; i < atoms.length; i++)
    {
        MolBond[] edges = new MolBond[atoms[i].getEdgeCount()];
        for (int j = 0; j < edges.length; j++)
        {
            edges[j] = bondCopies[indexIn(bonds, atoms[i].getEdge(j))];
        }
        // Each atom keeps its bond order, so neighbour order, and with it the getCtab rows,
        // matches the original.
        atomCopies[i].edges = edges;
    }
}

static int indexIn(Object[] arr, Object o)
{
    for (int i = 0; i < arr.length; i++)
    {
        // Comparison is by identity, not equals.
        if (arr[i] == o)
        {
            return i;
        }
    }
    return -1;
}

static <T> T[] append(T[] arr, T o)
{
    T[] a = Arrays.copyOf(arr, arr.length + 1);
    a[arr.length] = o;
    return a;
}

static <T> T[] remove(T[] arr, T o)
{
    // Only the first occurrence goes. An absent o throws: NegativeArraySizeException on an empty
    // array, otherwise an index error from arraycopy.
    int i = indexIn(arr, o);
    T[] a = Arrays.copyOf(arr, arr.length - 1);
    System.arraycopy(arr, i + 1, a, i, a.length - i);
    return a;
}

}
