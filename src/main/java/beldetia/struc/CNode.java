package beldetia.struc;

/**
 * A node of a graph, with its edges in the order they were added.
 */
public class CNode
{

MolBond[] edges = new MolBond[0];

public int getEdgeCount()
{
    return edges.length;
}

public MolBond getEdge(int i)
{
    return edges[i];
}

/**
 * Returns the node at the other end of edge i.
 */
public CNode getLigand(int i)
{
    MolBond edge = edges[i];
    return edge.getNode1() == this ? edge.getNode2() : edge.getNode1();
}

void addEdge(MolBond edge)
{
    // append and remove always build a new array, so a caller still walking an earlier edges array
    // sees it unchanged.
    edges = MoleculeGraph.append(edges, edge);
}

void removeEdge(MolBond edge)
{
    edges = MoleculeGraph.remove(edges, edge);
}

}
