// Stand-in for the datasqill module library: one database object that a statement depends on.
package de.softquadrat.datasqill.modules;

public class datasqillPhysActionDep
{
   final Long serverId;
   final String objectOwner;
   final String objectName;
   final String objectType;
   final String objectPartition;

   public datasqillPhysActionDep(Long serverId, String objectOwner, String objectName, String objectType, String objectPartition)
   {
      this.serverId = serverId;
      this.objectOwner = objectOwner;
      this.objectName = objectName;
      this.objectType = objectType;
      this.objectPartition = objectPartition;
   }
}
