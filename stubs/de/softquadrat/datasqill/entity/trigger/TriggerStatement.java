// Stand-in for the datasqill module library: a statement that runs at a named point of a module run.
package de.softquadrat.datasqill.entity.trigger;

public class TriggerStatement
{
   private String triggerName;
   private Long databaseId;
   private String statement;
   private String statisticName;

   public String getTriggerName() { return triggerName; }
   public Long getDatabaseId() { return databaseId; }
   public String getStatement() { return statement; }
   public String getStatisticName() { return statisticName; }
}
