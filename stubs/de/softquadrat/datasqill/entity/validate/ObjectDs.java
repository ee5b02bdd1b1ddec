// Stand-in for the datasqill module library: a source or target object of an action.
package de.softquadrat.datasqill.entity.validate;

public class ObjectDs
{
   private Long serverId;
   private String objectOwner;
   private String objectName;
   private String objectPartition;
   private long sqtsObjectTypeId;

   public Long getServerId() { return serverId; }
   public String getObjectOwner() { return objectOwner; }
   public String getObjectName() { return objectName; }
   public String getObjectPartition() { return objectPartition; }
   public long getSqtsObjectTypeId() { return sqtsObjectTypeId; }
}
