// Stand-in for the datasqill module library: the action of a request, with its statement, attributes, sources and targets.
package de.softquadrat.datasqill.modules;

import de.softquadrat.datasqill.entity.validate.ObjectDs;

import java.util.List;
import java.util.Map;

public class datasqillAction
{
   private String action;
   private long executingHostId;
   private Map<String, String> attributes;
   private List<ObjectDs> sources;
   private List<ObjectDs> targets;

   public String getAction() { return action; }
   public long getExecutingHostId() { return executingHostId; }
   public List<ObjectDs> getSources() { return sources; }

   public ObjectDs getSingleTargetObject(long type)
   {
      ObjectDs found = null;
      if (targets == null) return null;
      for (ObjectDs target : targets)
      {
         if (target.getSqtsObjectTypeId() != type) continue;
         if (found != null) return null;
         found = target;
      }
      return found;
   }

   public String getAttributesString(String name, String defaultValue)
   {
      String value = (attributes == null) ? null : attributes.get(name);
      return (value == null) ? defaultValue : value;
   }

   public Long getAttributesNumber(String name, Long defaultValue)
   {
      String value = getAttributesString(name, null);
      return (value == null) ? defaultValue : Long.valueOf(value.trim());
   }

   public char getAttributesChar(String name, char defaultValue)
   {
      String value = getAttributesString(name, "");
      return value.isEmpty() ? defaultValue : value.charAt(0);
   }
}
