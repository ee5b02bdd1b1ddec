// Stand-in for the datasqill module library: one statistic value of a module run.
package de.softquadrat.datasqill.modules;

public class datasqillStatistic
{
   private final long hostId;
   private final String name;
   private final Long value;

   public datasqillStatistic(long hostId, String name, Long value)
   {
      this.hostId = hostId;
      this.name = name;
      this.value = value;
   }

   public String getName() { return name; }
   public Long getValue() { return value; }
}
