// Stand-in for the datasqill database proxy: writes rows into a target table in JDBC batches.
package de.datasqill.dsproxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DsProxyBatch
{
   private final PreparedStatement insert;
   private final int columns;
   private final int writeSize;
   private int pending = 0;

   DsProxyBatch(PreparedStatement insert, int columns, int writeSize)
   {
      this.insert = insert;
      this.columns = columns;
      this.writeSize = writeSize;
   }

   public void appendRow(DsProxyResultSet row) throws SQLException
   {
      for (int i = 1; i <= columns; i++) insert.setObject(i, row.resultSet.getObject(i));
      insert.addBatch();
      if (++pending >= writeSize) flush();
   }

   public void flush() throws SQLException
   {
      if (pending > 0) insert.executeBatch();
      pending = 0;
   }

   public void close() throws SQLException
   {
      insert.close();
   }
}
