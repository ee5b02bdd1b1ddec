// Stand-in for the datasqill database proxy: the result set of a DsProxyPreparedStatement.
package de.datasqill.dsproxy;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class DsProxyResultSet implements AutoCloseable
{
   final ResultSet resultSet;

   DsProxyResultSet(ResultSet resultSet)
   {
      this.resultSet = resultSet;
   }

   public boolean next() throws SQLException { return resultSet.next(); }
   public String getString(int column) throws SQLException { return resultSet.getString(column); }
   public Timestamp getTimestamp(int column) throws SQLException { return resultSet.getTimestamp(column); }

   @Override
   public void close() throws SQLException { resultSet.close(); }
}
