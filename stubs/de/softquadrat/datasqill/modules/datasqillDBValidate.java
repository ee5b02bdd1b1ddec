// Stand-in for the datasqill module library: has the database check a statement and lists the tables it reads.
package de.softquadrat.datasqill.modules;

import de.datasqill.dsproxy.DsProxyConnection;
import net.sf.jsqlparser.util.TablesNamesFinder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class datasqillDBValidate
{
   public static boolean validateSQLStatement(DsProxyConnection con, datasqillTransformationAnswer answer, String sql)
   {
      try (PreparedStatement statement = con.getConnection().prepareStatement(sql))
      {
         statement.getMetaData();
         return true;
      }
      catch (SQLException e)
      {
         answer.setErrorCode(-107L);
         answer.setErrorMessage(e.getMessage());
         return false;
      }
   }

   public static void setStatementDependency(DsProxyConnection con, datasqillTransformationAnswer answer, String sql) throws Exception
   {
      answer.setResultingStatement(sql);
      answer.setDependencyList(new ArrayList<>());
      updateStatementDependency(con, answer, sql);
   }

   public static void updateStatementDependency(DsProxyConnection con, datasqillTransformationAnswer answer, String sql) throws Exception
   {
      Connection jdbc = con.getConnection();
      boolean catalogs = (jdbc.getSchema() == null);
      for (String table : TablesNamesFinder.findTables(sql))
      {
         String[] parts = table.replace("\"", "").replace("`", "").split("\\.");
         String name = parts[parts.length - 1];
         String owner = (parts.length > 1) ? parts[parts.length - 2] : (catalogs ? jdbc.getCatalog() : jdbc.getSchema());
         if (answer.getDependencyList().stream().anyMatch(d -> con.getDatabaseID().equals(d.serverId) &&
                owner.equals(d.objectOwner) && name.equals(d.objectName))) continue;
         String type = "UNKNOWN";
         try (ResultSet tables = jdbc.getMetaData().getTables(catalogs ? owner : null, catalogs ? null : owner, name, null))
         {
            if (tables.next()) type = tables.getString("TABLE_TYPE");
         }
         answer.getDependencyList().add(new datasqillPhysActionDep(con.getDatabaseID(), owner, name, type, null));
      }
   }
}
