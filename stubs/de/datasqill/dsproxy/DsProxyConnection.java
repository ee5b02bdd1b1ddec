// Stand-in for the datasqill database proxy: a JDBC connection to a database of the databases file.
package de.datasqill.dsproxy;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DsProxyConnection
{
   private static Properties properties = new Properties();
   private final Long databaseID;
   private final Connection connection;

   public static void setProperties(Properties databases)
   {
      properties = databases;
   }

   public static DsProxyConnection createConnection(Long id) throws SQLException
   {
      String url = properties.getProperty(id + ".url");
      if (url == null) return null;
      Connection connection = DriverManager.getConnection(url, properties.getProperty(id + ".user"),
                                                          properties.getProperty(id + ".password"));
      connection.setAutoCommit(false);
      return new DsProxyConnection(id, connection);
   }

   private DsProxyConnection(Long databaseID, Connection connection)
   {
      this.databaseID = databaseID;
      this.connection = connection;
   }

   public Long getDatabaseID() { return databaseID; }
   public Connection getConnection() { return connection; }
   public void commit() throws SQLException { connection.commit(); }
   public void rollback() throws SQLException { connection.rollback(); }
   public void close() throws SQLException { connection.close(); }
   public boolean requiresColumnClauseInSelect() { return false; }

   public DsProxyPreparedStatement prepareStatement(String sql) throws SQLException
   {
      return new DsProxyPreparedStatement(connection.prepareStatement(sql));
   }

   public String identifierToQuoted(String identifier) throws SQLException
   {
      String quote = connection.getMetaData().getIdentifierQuoteString().trim();
      return quote + identifier + quote;
   }

   public String identifierToLower(String identifier)
   {
      return identifier.toLowerCase();
   }

   public String replaceSchema(String text)
   {
      if (text == null) return null;
      String prefix = databaseID + ".schema.";
      for (String key : properties.stringPropertyNames())
      {
         if (!key.startsWith(prefix)) continue;
         String logical = key.substring(prefix.length());
         String physical = properties.getProperty(key);
         if (text.equals(logical)) return physical;
         text = text.replaceAll("\\b" + Pattern.quote(logical) + "(?=\\.)", Matcher.quoteReplacement(physical));
      }
      return text;
   }

   public DsProxyBatch createDsProxyBatch(String schema, String table, String[] columns, int writeSize,
                                          boolean nativeBulkMode) throws SQLException
   {
      StringBuilder names = new StringBuilder();
      StringBuilder values = new StringBuilder();
      for (String column : columns)
      {
         if (names.length() > 0) {
            names.append(", ");
            values.append(", ");
         }
         names.append(identifierToQuoted(identifierToLower(column)));
         values.append('?');
      }
      String insert = "INSERT INTO " + identifierToQuoted(schema) + "." + identifierToQuoted(table) +
                      " (" + names + ") VALUES (" + values + ")";
      return new DsProxyBatch(connection.prepareStatement(insert), columns.length, writeSize);
   }
}
