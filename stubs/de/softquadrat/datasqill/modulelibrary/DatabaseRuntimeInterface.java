// Stand-in for the datasqill module library: deletes in the target, runs trigger statements, sets the common variables.
package de.softquadrat.datasqill.modulelibrary;

import de.datasqill.dsproxy.DsProxyConnection;
import de.softquadrat.datasqill.entity.trigger.TriggerStatement;
import de.softquadrat.datasqill.entity.variable.Variable;
import de.softquadrat.datasqill.modules.datasqillStatistic;
import de.softquadrat.datasqill.modules.datasqillTransformationRequest;
import de.softquadrat.datasqill.variables.FmVariableManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class DatabaseRuntimeInterface
{
   public static long dbDelete(DsProxyConnection target, String condition, String schema, String table,
                               DsProxyConnection conditionSource, List<TriggerStatement> triggers,
                               FmVariableManager variables, List<datasqillStatistic> stats) throws SQLException
   {
      String delete = "DELETE FROM " + target.identifierToQuoted(schema) + "." + target.identifierToQuoted(table);
      condition = variables.replaceVariables(condition);
      if (conditionSource == null) {
         try (Statement statement = target.getConnection().createStatement())
         {
            return statement.executeUpdate((condition == null) ? delete : delete + " WHERE " + condition);
         }
      }
      long rows = 0;
      try (Statement query = conditionSource.getConnection().createStatement();
           ResultSet keys = query.executeQuery(condition))
      {
         ResultSetMetaData metaData = keys.getMetaData();
         StringBuilder where = new StringBuilder();
         for (int i = 1; i <= metaData.getColumnCount(); i++) {
            where.append((i == 1) ? " WHERE " : " AND ").append(target.identifierToQuoted(metaData.getColumnLabel(i))).append(" = ?");
         }
         try (PreparedStatement statement = target.getConnection().prepareStatement(delete + where))
         {
            while (keys.next())
            {
               for (int i = 1; i <= metaData.getColumnCount(); i++) statement.setObject(i, keys.getObject(i));
               rows += statement.executeUpdate();
            }
         }
      }
      return rows;
   }

   public static void runTrigger(DsProxyConnection con, String triggerName, Long databaseId,
                                 List<TriggerStatement> triggers, FmVariableManager variables,
                                 List<datasqillStatistic> stats) throws SQLException
   {
      if (triggers == null) return;
      for (TriggerStatement trigger : triggers)
      {
         if (!triggerName.equals(trigger.getTriggerName()) ||
             (trigger.getDatabaseId() != null && !trigger.getDatabaseId().equals(databaseId))) continue;
         try (Statement statement = con.getConnection().createStatement())
         {
            statement.execute(variables.replaceVariables(trigger.getStatement()));
            if (trigger.getStatisticName() != null) {
               long hostId = (Long) variables.getVariable("host_id").getValue();
               stats.add(new datasqillStatistic(hostId, trigger.getStatisticName(), (long) statement.getUpdateCount()));
            }
         }
      }
   }

   public static void setCommonVariables(datasqillTransformationRequest request, FmVariableManager variables,
                                         DsProxyConnection source, DsProxyConnection target)
   {
      variables.addVariable(new Variable("request_id", "Long", request.getRequestId()));
      variables.addVariable(new Variable("host_id", "Long", request.getAction().getExecutingHostId()));
      variables.addVariable(new Variable("source_connection_id", "Long", (source == null) ? null : source.getDatabaseID()));
      variables.addVariable(new Variable("target_connection_id", "Long", (target == null) ? null : target.getDatabaseID()));
   }
}
