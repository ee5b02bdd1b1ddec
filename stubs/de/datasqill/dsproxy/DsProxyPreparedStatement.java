// Stand-in for the datasqill database proxy: a prepared statement of a DsProxyConnection.
package de.datasqill.dsproxy;

import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class DsProxyPreparedStatement implements AutoCloseable
{
   private final PreparedStatement statement;

   DsProxyPreparedStatement(PreparedStatement statement)
   {
      this.statement = statement;
   }

   public void setFetchSize(int rows) throws SQLException { statement.setFetchSize(rows); }
   public ResultSetMetaData getMetaData() throws SQLException { return statement.getMetaData(); }
   public DsProxyResultSet executeQuery() throws SQLException { return new DsProxyResultSet(statement.executeQuery()); }

   @Override
   public void close() throws SQLException { statement.close(); }
}
