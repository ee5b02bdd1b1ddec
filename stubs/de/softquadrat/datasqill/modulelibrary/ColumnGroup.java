// Stand-in for the datasqill module library: the result columns of a query, read from its metadata.
package de.softquadrat.datasqill.modulelibrary;

import de.datasqill.dsproxy.DsProxyConnection;
import de.datasqill.dsproxy.DsProxyPreparedStatement;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ColumnGroup
{
   private final List<String> names = new ArrayList<>();

   public ColumnGroup(DsProxyConnection connection, String query) throws SQLException
   {
      try (DsProxyPreparedStatement statement = connection.prepareStatement(query))
      {
         ResultSetMetaData metaData = statement.getMetaData();
         for (int i = 1; i <= metaData.getColumnCount(); i++) names.add(metaData.getColumnLabel(i));
      }
   }

   public int getSize() { return names.size(); }
   public String getNameByIndex(int index) { return names.get(index); }

   public int getColumnIdByName(String name)
   {
      for (int i = 0; i < names.size(); i++) {
         if (names.get(i).equalsIgnoreCase(name)) return i;
      }
      return -1;
   }

   public String searchColumn(DsProxyConnection connection, String name)
   {
      int index = getColumnIdByName(name);
      return (index == -1) ? null : names.get(index);
   }
}
