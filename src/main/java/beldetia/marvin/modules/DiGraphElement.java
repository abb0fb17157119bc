package beldetia.marvin.modules;

import beldetia.struc.MolAtom;

/**
 * This class is a node in a directed graph. A node has branches (edges) leading to other nodes.
 * The node has a weight, which can be used to order several nodes having the same father node.
 */
public class DiGraphElement{
   private MolAtom node;
   private DiGraphElement branches[];
   private int weight =0;
   private int order=0;
   
   public DiGraphElement(){}

   public DiGraphElement(MolAtom atom){
      node=atom;
      weight=calculateWeight(atom);
   }

   public DiGraphElement(MolAtom atom,int type){
      node=atom;
      int mod=0;
      // The bonus for type 128 or 256 stays below 20, so it orders only nodes with equal atomic
      // and mass number.
      if (type == 128) mod=10;
      else if (type == 256) mod=5;
      weight = calculateWeight(atom)+mod;
   }

   public DiGraphElement(MolAtom atom,boolean only_atom){
      // With only_atom the node stays null but the weight still comes from the atom.
      node= (only_atom ? null : atom);
      weight=calculateWeight(atom);
   }

   public DiGraphElement(MolAtom atom,int type,boolean only_atom){
      node= (only_atom ? null : atom);
      int mod=0;
      if (type == 128) mod=10;
      else if (type == 256) mod=5;
      weight = calculateWeight(atom)+mod;
   }

   public DiGraphElement(int require_weight){
      node= null;
      weight=require_weight;
   }

   public final DiGraphElement[] getBranches(){
      return branches;
   }

   public final DiGraphElement getBranch(int index){
      // An index at or past the end gives null.
      if (index < branches.length)
         return branches[index];
      else return null;
   }

   public final DiGraphElement getBranch(MolAtom atom){
      for (int i=0;i<branches.length;i++)
         if (branches[i].getNode() == atom) return branches[i];
      return null;
   }

   public void setBranches(DiGraphElement[] new_branches){
      branches=new_branches;
   }

   public void setNode(MolAtom atom){
      node=atom;
      weight=calculateWeight(atom);
   }

   public final MolAtom getNode(){
      return node;
   }

   public final int getWeight(){
      return weight;
   }

   public final int getOrder(){
      return order;
   }

   public void setOrder(int order){
      this.order = order;
   }

   static int calculateWeight(MolAtom atom){
      int weight = 0;
      
      // the weight is determined first for the atomic number. The secondary
      // order according their importance is mass number.
      int atno=atom.getAtno();

      // Atomic number dominates and mass number breaks ties, e.g. atno 6, massno 12 gives 60240;
      // mass numbers up to 499 stay below one atomic number step. An R-group contributes 0.
      weight+=(atno==Parity.R_GROUP_ATNO?0:atno)*10000+atom.getMassno()*20;

      return weight;
   }
}
