/*
 * Tests run the module's main entry from start to finish against two in-memory H2 databases: a
 * source holding twelve shop.orders rows and a target holding two dwh.orders rows plus a loop
 * table and a log table. Each test writes a databases properties file and a JSON request into a
 * temporary directory, then runs DsModRemote.main with System.out captured. It parses the printed
 * JSON answer to check error codes, row counts, statistics, resulting statements and dependency
 * lists. It then queries the target to see what was written or deleted. createTables rebuilds both
 * databases before every test, so each test starts from the same rows.
 */
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DsModRemoteTest
{
   /**
    * DB_CLOSE_DELAY=-1 keeps each named in-memory database alive between connections, so rows
    * created here are still there when the module connects. DATABASE_TO_LOWER stores unquoted
    * names such as shop.orders in lower case.
    */
   private static final String SOURCE = "jdbc:h2:mem:source;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";
   private static final String TARGET = "jdbc:h2:mem:target;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";
   /**
    * A JSON fragment that names shop.orders on server 1 as the only source and dwh.orders on
    * server 2 as the only target. Tests paste it into the action object and build invalid variants
    * from it with String.replace.
    */
   private static final String ORDERS = """
      "sources": [ { "serverId": 1, "objectOwner": "shop", "objectName": "orders", "sqtsObjectTypeId": 1 } ],
      "targets": [ { "serverId": 2, "objectOwner": "dwh", "objectName": "orders", "sqtsObjectTypeId": 1 } ]""";
   /**
    * Worked example for the Run test: the loop row (2026-12-01, web, 0) matches ids 3, 6, 9 and
    * 12, and (2026-12-02, O'Brien, 0) matches only id 4, which gives the 5 rows expected there.
    * The string placeholder must keep the quote in O'Brien intact, and ${n} = 0 holds because n is
    * 0.
    */
   private static final String LOOP_SELECT = "SELECT id, customer FROM shop.orders WHERE order_date = ${date:order_date}"
         + " AND CAST(order_date AS TIMESTAMP) = ${timestamp:order_date} AND created_by = ${string:who} AND id > ${number:n} AND ${n} = 0";

   /**
    * JUnit injects a fresh directory for each test, so the files written by run never carry over
    * between tests.
    */
   @TempDir
   Path dir;

   @BeforeEach
   void createTables() throws Exception
   {
      // order_date is 2026-12-01 plus x mod 3 days, so ids 3, 6, 9 and 12 fall on 12-01, ids 1, 4,
      // 7 and 10 on 12-02, and ids 2, 5, 8 and 11 on 12-03. Only id 4 has a created_by other than
      // web. DROP ALL OBJECTS runs first because the database outlives the previous test.
      sql(SOURCE, "DROP ALL OBJECTS", "CREATE SCHEMA shop",
          "CREATE TABLE shop.orders (id INT, customer VARCHAR(40), order_date DATE, created_by VARCHAR(20))",
          "INSERT INTO shop.orders SELECT x, 'C' || x, DATEADD(DAY, MOD(x, 3), DATE '2026-12-01'),"
          + " CASE WHEN x = 4 THEN 'O''Brien' ELSE 'web' END FROM SYSTEM_RANGE(1, 12) AS r(x)");
      // dwh.orders has note in place of created_by, so it shares only id, customer and order_date
      // with the source. Its two existing rows (1 'old' and 50 'keep') have a null order_date,
      // which lets assertions tell them apart from copied rows.
      sql(TARGET, "DROP ALL OBJECTS", "CREATE SCHEMA dwh",
          "CREATE TABLE dwh.orders (id INT, customer VARCHAR(40), order_date DATE, note VARCHAR(20))",
          "INSERT INTO dwh.orders (id, customer) VALUES (1, 'old'), (50, 'keep')",
          "CREATE TABLE dwh.days (order_date DATE, who VARCHAR(20), n INT)",
          "INSERT INTO dwh.days VALUES (DATE '2026-12-01', 'web', 0), (DATE '2026-12-02', 'O''Brien', 0)",
          "CREATE TABLE dwh.log (line VARCHAR(40))");
   }

   /**
    * Runs the statements in order on one new connection. The result is the first column of every
    * row of every query, flattened into one list as strings.
    */
   private static List<String> sql(String url, String... statements) throws Exception
   {
      List<String> column = new ArrayList<>();
      try (Connection con = DriverManager.getConnection(url); Statement statement = con.createStatement())
      {
         for (String sql : statements)
         {
            // execute returns false for updates and DDL, so only queries reach the result-set
            // read.
            if (!statement.execute(sql)) continue;
            try (ResultSet rs = statement.getResultSet()) {
               while (rs.next()) column.add(rs.getString(1));
            }
         }
      }
      return column;
   }

   private static List<String> target(String... queries) throws Exception
   {
      return sql(TARGET, queries);
   }

   /**
    * The databases file gives each server id its JDBC URL and maps the schema name sales to shop
    * on server 1 and to dwh on server 2. The request always carries requestId 7, executingHostId 3
    * and a Long variable since = 10. The action text is pasted after executingHostId, so it must
    * be a run of JSON members that is empty or starts with a member.
    */
   private JsonObject run(String command, String action, String triggers) throws Exception
   {
      Path databases = dir.resolve("databases.properties");
      Path request = dir.resolve("request.json");
      Files.writeString(databases, "1.url=" + SOURCE + "\n2.url=" + TARGET + "\n1.schema.sales=shop\n2.schema.sales=dwh\n");
      Files.writeString(request, """
            { "requestId": 7, "command": "%s", "action": { "executingHostId": 3, %s },
              "triggerStatementList": [ %s ],
              "variableManager": { "variables": [ { "name": "since", "type": "Long", "value": 10 } ] } }
            """.formatted(command, action, triggers));
      // System.out is restored in finally, so a failing main cannot leave later tests printing
      // into this buffer.
      PrintStream out = System.out;
      ByteArrayOutputStream answer = new ByteArrayOutputStream();
      System.setOut(new PrintStream(answer, true));
      try {
         DsModRemote.main(new String[] { databases.toString(), request.toString() });
      } finally {
         System.setOut(out);
      }
      // The captured output must be exactly one JSON object; any other text printed to standard
      // out breaks the parse.
      return JsonParser.parseString(answer.toString()).getAsJsonObject();
   }

   private JsonObject run(String command, String action) throws Exception
   {
      return run(command, action, "");
   }

   /**
    * Returns the value of the first statistic with the given name. It returns 0 when that name is
    * absent, so a missing statistic reads the same as a zero.
    */
   private static long statistic(JsonObject answer, String name)
   {
      for (var element : answer.getAsJsonArray("statistics")) {
         JsonObject stat = element.getAsJsonObject();
         if (stat.get("name").getAsString().equals(name)) return stat.get("value").getAsLong();
      }
      return 0;
   }

   @Test
   void startCopiesTheSharedColumnsOfTheSourceTable() throws Exception
   {
      // A Write Size of 5 does not divide 12, so the expected 12 rows also cover a final partial
      // batch.
      JsonObject answer = run("Run", "\"attributes\": { \"Write Size\": \"5\" }, " + ORDERS);
      assertEquals(0, answer.get("errorCode").getAsLong());
      assertEquals(12, answer.get("rowsProcessed").getAsLong());
      for (String name : List.of("write_duration", "read_duration", "module_duration")) assertTrue(statistic(answer, name) > 0, name);
      assertEquals(1, statistic(answer, "iterations"));
      // 14 is the 2 existing rows plus the 12 copied ones, so nothing is deleted by default. Id 4
      // reads back as 2026-12-02, which shows order_date was copied while created_by, which the
      // target lacks, was left out.
      assertEquals(List.of("14", "2026-12-02"), target("SELECT COUNT(*) FROM dwh.orders", "SELECT order_date FROM dwh.orders WHERE id = 4"));
   }

   @Test
   void ownSelectReadsAndWritesMappedSchemas() throws Exception
   {
      // No sources are listed, so Source Database ID picks server 1 for the statement. Through the
      // schema mapping, sales.orders reads shop.orders there and the target owner sales writes to
      // dwh.orders on server 2.
      JsonObject answer = run("Run", """
            "action": "SELECT id, customer FROM sales.orders WHERE id <= 3;", "attributes": { "Source Database ID": "1" },
            "targets": [ { "serverId": 2, "objectOwner": "sales", "objectName": "orders", "sqtsObjectTypeId": 1 } ]""");
      assertEquals(0, answer.get("errorCode").getAsLong());
      assertEquals(3, answer.get("rowsProcessed").getAsLong());
      // Copied rows have a null order_date because the statement selects only id and customer. The
      // filters drop the existing rows 1 'old' and 50 'keep'.
      assertEquals(List.of("C1", "C2", "C3"), target("SELECT customer FROM dwh.orders WHERE order_date IS NULL AND id < 50 AND customer <> 'old' ORDER BY id"));
   }

   @Test
   void badRequestsAreRefused() throws Exception
   {
      // A template for an object with the server id left open. The target is made from it by using
      // server 2 and owner dwh.
      String source = "{ \"serverId\": %d, \"objectOwner\": \"shop\", \"objectName\": \"orders\", \"sqtsObjectTypeId\": 1 }";
      String target = source.formatted(2).replace("shop", "dwh");
      // Expected codes by case: -101 for no target or two targets, -102 for sources on servers 1
      // and 3, -103 for a statement with neither a source nor a Source Database ID, and -105 for
      // two sources both on server 1.
      assertEquals(-101, run("Run", "\"targets\": []").get("errorCode").getAsLong());
      assertEquals(-101, run("Run", ORDERS.replace("\"targets\": [", "\"targets\": [" + target + ",")).get("errorCode").getAsLong());
      assertEquals(-102, run("Run", "\"sources\": [" + source.formatted(1) + "," + source.formatted(3) + "], \"targets\": [" + target + "]")
                         .get("errorCode").getAsLong());
      assertEquals(-103, run("Run", "\"action\": \"SELECT id FROM shop.orders\", \"targets\": [" + target + "]").get("errorCode").getAsLong());
      assertEquals(-105, run("Run", "\"sources\": [" + source.formatted(1) + "," + source.formatted(1).replace("orders", "days")
                                    + "], \"targets\": [" + target + "]").get("errorCode").getAsLong());
      JsonObject missing = run("Run", "\"action\": \"SELECT id, created_by FROM shop.orders\", " + ORDERS);
      assertEquals(-104, missing.get("errorCode").getAsLong());
      assertEquals("Column created_by is missing in target table", missing.get("errorMessage").getAsString());
      // The target still holds only its 2 original rows, so the -104 refusal wrote nothing.
      assertEquals(List.of("2"), target("SELECT COUNT(*) FROM dwh.orders"));
   }

   @Test
   void truncateBeforeDeletesEveryTargetRow() throws Exception
   {
      JsonObject answer = run("Run", "\"attributes\": { \"Truncate Before\": \"Y\" }, " + ORDERS);
      // Both existing rows are deleted, so after the copy only the 12 source rows remain.
      assertEquals(2, statistic(answer, "rows_del"));
      assertEquals(List.of("12"), target("SELECT COUNT(*) FROM dwh.orders"));
   }

   @Test
   void deleteConditionFillsInVariables() throws Exception
   {
      // ${since} is filled from the request variable 10, so the condition becomes id > 10 and
      // deletes only row 50, leaving 'old'.
      JsonObject answer = run("Run", "\"attributes\": { \"Delete Before\": \"Y\", \"Delete Condition\": \"id > ${since}\" }, " + ORDERS);
      assertEquals(1, statistic(answer, "rows_del"));
      assertEquals(List.of("old"), target("SELECT customer FROM dwh.orders WHERE order_date IS NULL"));
   }

   @Test
   void sourceConditionDeletesTheRowsItReturns() throws Exception
   {
      // With Source Condition the delete condition is a query on shop.orders. Each of its rows,
      // (id, 'old'), is matched against the target on both columns. Only target row 1 'old'
      // matches, so 1 row is deleted and 'keep' stays.
      JsonObject answer = run("Run", """
            "attributes": { "Delete Before": "Y", "Source Condition": "Y", "Delete Condition": "SELECT id, 'old' AS customer FROM shop.orders" },
            """ + ORDERS);
      assertEquals(1, statistic(answer, "rows_del"));
      assertEquals(List.of("keep"), target("SELECT customer FROM dwh.orders WHERE order_date IS NULL"));
   }

   @Test
   void triggersRunAtTheirPointsAndAFailureRollsBack() throws Exception
   {
      // The Before Commit trigger bound to database 1 must not run, so its line never reaches the
      // log. The After Commit update with statistic rows_processed touches ids 11, 12 and 50, and
      // its count of 3 is expected to replace the 12 copied rows in rowsProcessed.
      JsonObject answer = run("Run", ORDERS, """
            { "triggerName": "After Target Open", "databaseId": 2,
              "statement": "INSERT INTO dwh.log VALUES ('open ${request_id} ${host_id} ${source_connection_id} ${since}')" },
            { "triggerName": "Before Commit", "databaseId": 1, "statement": "INSERT INTO dwh.log VALUES ('wrong database')" },
            { "triggerName": "Before Commit", "statement": "INSERT INTO dwh.log VALUES ('commit ${connection_id} ${iteration}')" },
            { "triggerName": "After Commit", "databaseId": 2, "statisticName": "rows_processed",
              "statement": "UPDATE dwh.orders SET note = 'late' WHERE id > ${since}" }""");
      assertEquals(3, answer.get("rowsProcessed").getAsLong());
      // The expected values are request 7, host 3, source database 1 and since 10 at target open,
      // and database 2 with iteration 1 before commit.
      assertEquals(List.of("open 7 3 1 10", "commit 2 1"), target("SELECT line FROM dwh.log"));

      // The Before Iteration trigger fails because table nowhere does not exist. The count is
      // still the 14 rows left by the first run, so neither the truncate nor any insert of the
      // failed run persists.
      JsonObject failed = run("Run", "\"attributes\": { \"Truncate Before\": \"Y\" }, " + ORDERS,
            "{ \"triggerName\": \"Before Iteration\", \"statement\": \"INSERT INTO nowhere VALUES (1)\" }");
      assertEquals(-104, failed.get("errorCode").getAsLong());
      assertEquals(List.of("14"), target("SELECT COUNT(*) FROM dwh.orders"));
   }

   @Test
   void validateNamesTheStatementAndTheTablesItReads() throws Exception
   {
      JsonObject answer = run("Validate", """
            "action": "%s", "attributes": { "Loop Query": "SELECT order_date, who, n FROM dwh.days" }, %s""".formatted(LOOP_SELECT, ORDERS));
      assertEquals(0, answer.get("errorCode").getAsLong());
      // In Validate, each placeholder becomes a fixed value by type: date and timestamp become
      // 1900-01-01, string becomes an empty literal, number becomes 0, and the untyped ${n}
      // becomes NULL.
      assertEquals("SELECT id, customer FROM shop.orders WHERE order_date = DATE '1900-01-01' AND CAST(order_date AS TIMESTAMP) = "
                   + "TIMESTAMP '1900-01-01 00:00:00' AND created_by = '' AND id > 0 AND NULL = 0",
                   answer.get("resultingStatement").getAsString());
      // The dependency list holds the table read by the main statement on server 1 and the loop
      // table read on server 2, in that order.
      assertEquals(JsonParser.parseString("""
            [ { "serverId": 1, "objectOwner": "shop", "objectName": "orders", "objectType": "BASE TABLE", "objectPartition": null },
              { "serverId": 2, "objectOwner": "dwh", "objectName": "days", "objectType": "BASE TABLE", "objectPartition": null } ]"""),
                   answer.get("dependencyList"));
      // Validate must not copy anything; the target keeps its 2 rows.
      assertEquals(List.of("2"), target("SELECT COUNT(*) FROM dwh.orders"));
   }

   @Test
   void validateWithoutDoValidateWarnsAndDependsOnTheSource() throws Exception
   {
      JsonObject answer = run("Validate", "\"action\": \"SELECT id FROM shop.orders\", \"attributes\": { \"Do Validate\": \"N\" }, " + ORDERS);
      assertTrue(answer.get("resultingStatement").getAsString().contains("WARNING: Main query is not validated"));
      // Without validation the only dependency is server 1, with its owner and name unknown.
      assertEquals(JsonParser.parseString("[ { \"serverId\": 1, \"objectOwner\": null, \"objectName\": null, \"objectType\": \"UNKNOWN\", "
                                          + "\"objectPartition\": null } ]"), answer.get("dependencyList"));
   }

   @Test
   void validateReportsTheDatabasesRejection() throws Exception
   {
      JsonObject answer = run("Validate", "\"action\": \"SELECT nothing FROM shop.orders\", " + ORDERS);
      assertEquals(-107, answer.get("errorCode").getAsLong());
      // The database's own message is passed through, and it names the unknown column in double
      // quotes.
      assertTrue(answer.get("errorMessage").getAsString().contains("\"nothing\""));
   }

   @Test
   void validateWithAnUnknownDatabaseDependsOnBothDatabases() throws Exception
   {
      // Server 9 is not in the databases file and the request has no statement. The answer is then
      // just a warning comment, with dependencies on both servers.
      JsonObject answer = run("Validate", ORDERS.replace("\"serverId\": 2", "\"serverId\": 9"));
      assertEquals("/* WARNING: The query is not validated!*/", answer.get("resultingStatement").getAsString());
      assertEquals(List.of(1L, 9L), answer.getAsJsonArray("dependencyList").asList().stream()
                   .map(dep -> dep.getAsJsonObject().get("serverId").getAsLong()).toList());
   }

   @Test
   void loopQueryCopiesOncePerRowInTargetOrSource() throws Exception
   {
      JsonObject answer = run("Run", """
            "action": "%s", "attributes": { "Loop Query": "SELECT order_date, who, n FROM dwh.days" }, %s""".formatted(LOOP_SELECT, ORDERS));
      assertEquals(5, answer.get("rowsProcessed").getAsLong());
      assertEquals(2, statistic(answer, "iterations"));
      assertEquals(List.of("C3", "C4", "C6", "C9", "C12"), target("SELECT customer FROM dwh.orders WHERE id < 50 AND customer <> 'old' ORDER BY id"));

      // The loop query reads shop.orders, which exists only in the source. Ids 1 and 2 yield the
      // dates 12-02 and 12-03, each of which has 4 orders, which gives 8 rows over 2 iterations.
      JsonObject remote = run("Run", """
            "action": "SELECT id FROM shop.orders WHERE order_date = ${date:order_date}",
            "attributes": { "Loop Query": "SELECT DISTINCT order_date FROM shop.orders WHERE id < 3", "Executed Remote": "Y" }, """ + ORDERS);
      assertEquals(8, remote.get("rowsProcessed").getAsLong());
      assertEquals(2, statistic(remote, "iterations"));
   }

   @Test
   void emptyLoopQueryIsAnErrorWhenAskedFor() throws Exception
   {
      // No row of dwh.days has n > 0, so the loop query returns nothing, and the flag turns that
      // into error -119.
      JsonObject answer = run("Run", """
            "action": "SELECT id FROM shop.orders WHERE order_date = ${date:order_date}",
            "attributes": { "Loop Query": "SELECT order_date FROM dwh.days WHERE n > 0", "Error if Loop Query empty": "Y" }, """ + ORDERS);
      assertEquals(-119, answer.get("errorCode").getAsLong());
   }
}
