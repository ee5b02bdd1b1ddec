/*
 * Copies the rows of a source query or table from one database connection into a target table on
 * another, optionally once per row of a loop query whose values are spliced into the main query.
 * execute reads the action's attributes and sources, picks the source database, opens both
 * connections and runs the open triggers. buildQuery then loads the target's columns into
 * tgtColumns and, when no query is given, generates a select of the shared columns. runInLoop
 * deletes first if asked, then either validates the statements or runs writeToDB per iteration
 * with trigger hooks around each step, and commits. writeToDB streams rows into one batch kept in
 * dsProxyBatch, and every phase adds nanoseconds to the time fields that execute turns into
 * statistics at the end.
 */
import de.datasqill.dsproxy.DsProxyBatch;
import de.datasqill.dsproxy.DsProxyConnection;
import de.datasqill.dsproxy.DsProxyPreparedStatement;
import de.datasqill.dsproxy.DsProxyResultSet;
import de.softquadrat.datasqill.entity.trigger.TriggerStatement;
import de.softquadrat.datasqill.entity.validate.ObjectDs;
import de.softquadrat.datasqill.entity.variable.Variable;
import de.softquadrat.datasqill.modulelibrary.ColumnGroup;
import de.softquadrat.datasqill.modulelibrary.DatabaseRuntimeInterface;
import de.softquadrat.datasqill.modules.datasqillDBValidate;
import de.softquadrat.datasqill.modules.datasqillPhysActionDep;
import de.softquadrat.datasqill.modules.datasqillProgram;
import de.softquadrat.datasqill.modules.datasqillProgramStart;
import de.softquadrat.datasqill.modules.datasqillStatistic;
import de.softquadrat.datasqill.modules.datasqillTransformationAnswer;
import de.softquadrat.datasqill.modules.datasqillTransformationRequest;
import de.softquadrat.datasqill.variables.FmVariableManager;

import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One instance holds the batch, target columns, trigger list, variables and timing counters of a
 * run; none of these fields are reset inside execute, so counters and statList keep accumulating
 * if execute is called again on the same instance.
 */
public class DsModRemote implements datasqillProgram
{
   private static final Logger LOGGER = Logger.getLogger("de.softquadrat.datasqill.modules");
   /**
    * Created on the first writeToDB call with that call's column names, write size and bulk mode,
    * then reused by every later call, including each loop iteration; execute closes it in its
    * inner finally block.
    */
   private DsProxyBatch dsProxyBatch;
   private long memoryUsage = 0L;
   /**
    * Running stopwatch in System.nanoTime units: each measured phase adds now minus startTime to
    * its own counter and then resets startTime to now, so consecutive phases never count the same
    * interval twice.
    */
   private long startTime;
   /**
    * Holds the start nanoTime until the end of execute, where it is replaced by the elapsed total
    * reported as module_duration.
    */
   private long overallTime;
   /**
    * Time from the start of the row loop to the first row of a writeToDB call; each call that
    * returns rows overwrites it, so it reflects the last such call.
    */
   private long firstFetchTime = 0L;
   private long readTime = 0L;
   private long writeTime = 0L;
   private long convertTime = 0L;
   private long deleteTime = 0L;
   /**
    * Number of loop rows processed, or 1 when there is no loop query; also published to triggers
    * as the iteration variable.
    */
   private long iterations = 0L;
   /**
    * Row count returned by the delete before the run, reported as rows_del when nonzero.
    */
   private long rowsDel = 0L;
   /**
    * Assigned at the start of execute together with variableManager, and both are passed to every
    * trigger and the delete, so they must be set before runInLoop runs.
    */
   private List<TriggerStatement> trigStmt;
   private FmVariableManager variableManager;

   /**
    * Shared with the triggers and the delete, which receive this list, and extended with the
    * timing summary at the end of execute.
    */
   private final List<datasqillStatistic> statList = new ArrayList<>();
   /**
    * Target table columns, loaded by buildQuery and read by writeToDB to check that every source
    * column exists, so buildQuery must run first.
    */
   private ColumnGroup tgtColumns;
   
   /**
    * Name and type of one loop query column, both lowercased, used to find that column's
    * placeholders and to decide whether the date and timestamp forms are filled.
    */
   static class datasqillColumnDefinition {
      public String columnName;
      public String columnType;
      public boolean nullable;
      
      public datasqillColumnDefinition(String columnName, String columnType, boolean nullable) {
         this.columnName = columnName;
         this.columnType = columnType;
         this.nullable = nullable;
      }
      
      /**
       * Defaults nullable to false; the loop query columns are built with this constructor.
       */
      public datasqillColumnDefinition(String columnName, String columnType) {
         this.columnName = columnName;
         this.columnType = columnType;
         this.nullable = false;
      }
   }
   
   /**
    * Logs at FINE level, prefixing the message with the current local time (kk is the hour of day
    * from 1 to 24) and the caller's label.
    */
   public void writeInfo(String where, String what)
   {
      LOGGER.fine(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy.MM.dd kk:mm:ss.SSS")) + "-" + where + ": " + what);
   }
   
   /**
    * Streams the rows of query from the source into the target table and returns how many rows
    * were read. Every source column must exist in tgtColumns, otherwise an exception naming the
    * first missing column is thrown before the query runs. Rows go through the shared
    * dsProxyBatch, which is flushed and the target committed before returning, so in loop mode
    * each iteration is committed on its own.
    */
   private int writeToDB(DsProxyConnection dbConSourceDb, DsProxyConnection dbConTargetDb, String targetSchema, String targetTable, 
                         String query, int fetchSize, int writeSize,
                         boolean nativeBulkMode) throws Exception
   {
      int rowsProcessed = 0;
      this.startTime = System.nanoTime();
      this.writeInfo("writeToDB", "Entering");
      // Column names come from the query's own result shape, so the batch receives exactly the
      // columns the query selects, in its order.
      ColumnGroup srcColumns = new ColumnGroup(dbConSourceDb, query);
      String[] columnNames = new String[srcColumns.getSize()];
      
      // Check if all columns are in the target table, if yes create array of them for the batch
      for (int i = 0; i < srcColumns.getSize(); i++) 
      {
         String columnName = srcColumns.getNameByIndex(i);
         if (this.tgtColumns.searchColumn(dbConTargetDb, columnName) == null) {
            throw new Exception("Column " + columnName + " is missing in target table");
         }
         columnNames[i] = columnName;
      }
      
      try (DsProxyPreparedStatement sourceStatement = dbConSourceDb.prepareStatement(query))
      {
         sourceStatement.setFetchSize(fetchSize);
         this.writeInfo("writeToDB", "Starting Loop");
         try (DsProxyResultSet resultSet = sourceStatement.executeQuery())
         {
            // Only the first call creates the batch; later calls such as further loop iterations
            // reuse it, and it keeps the first call's column names.
            if (this.dsProxyBatch == null) {
               this.dsProxyBatch = dbConTargetDb.createDsProxyBatch(targetSchema, targetTable, columnNames, 
                                                      writeSize, nativeBulkMode);
            }
            // Everything since entry, that is reading column metadata, the column check,
            // preparing, executing and creating the batch, is booked as convert time.
            this.convertTime += System.nanoTime() - this.startTime;
            this.startTime = System.nanoTime();
            while (resultSet.next())
            {
               // On the first row startTime was set just before the loop, so this is the wait for
               // the first fetched row.
               if (rowsProcessed == 0) this.firstFetchTime = System.nanoTime() - this.startTime;
               // Time spent inside next() counts as read time and time inside appendRow as write
               // time.
               this.readTime += System.nanoTime() - this.startTime;
               this.startTime = System.nanoTime();
               dsProxyBatch.appendRow(resultSet);
               this.writeTime += System.nanoTime() - this.startTime;
               this.startTime = System.nanoTime();
               rowsProcessed++;
            }
         }
      }
      // Adds the time of the final next() that returned false and of closing the result set and
      // statement.
      this.readTime += System.nanoTime() - this.startTime;
      this.startTime = System.nanoTime();
      // Rows still held in the batch are sent here before the commit; a query returning no rows
      // still flushes and commits.
      dsProxyBatch.flush();
      this.writeTime += System.nanoTime() - this.startTime;
      this.startTime = System.nanoTime();
      dbConTargetDb.commit();
      
      this.writeInfo("writeToDB", "Leaving");
      return rowsProcessed;
   }

   /**
    * Deletes from the target when running, then either validates the main and loop queries (any
    * command other than Run) or executes the copy, once per loop query row or once without a loop
    * query, and commits the target. Triggers fire at fixed points named Before/After Validate,
    * Loop, Iteration and Commit, with the connection_id and iteration variables set first so
    * trigger statements can read them.
    */
   private void runInLoop(datasqillTransformationAnswer response, DsProxyConnection dbConSourceDb, DsProxyConnection dbConTargetDb, String loopQuery,
                          boolean doDelete, String deleteCondition, boolean executeInSource, 
                          int fetchSize, int writeSize,
                          boolean isRun,
                          String query, String targetSchema, String targetTable,
                          boolean doValidate,
                          boolean conditionFromSource,
                          boolean errorIfLoopEmpty,
                          boolean nativeBulkMode) throws Exception
   {
      this.writeInfo("runInLoop", "Entering");
      this.startTime = System.nanoTime();
      // The delete only happens on a real run, so validation never changes the target. The source
      // connection is passed only when the delete condition comes from the source object; the
      // returned count feeds the rows_del statistic.
      if (doDelete && isRun) {
         /*
          * We pass the source DB connection if the condition in the delete clause comes from the source object
          */
         LOGGER.fine("before delete");
         this.rowsDel = DatabaseRuntimeInterface.dbDelete(dbConTargetDb,
                 deleteCondition,
                 targetSchema,
                 targetTable,
                 conditionFromSource ? dbConSourceDb : null,
                 this.trigStmt,
                 this.variableManager,
                 this.statList);
         LOGGER.fine("after delete");
         this.deleteTime += System.nanoTime() - this.startTime;
         this.startTime = System.nanoTime();
      }        
 
      List<datasqillColumnDefinition> loopVariables = new ArrayList<>(0);
      DsProxyPreparedStatement loopStatement = null;
      DsProxyConnection dbConLoopDb;
      // The Executed Remote attribute decides which database runs the loop query: the source when
      // set, otherwise the target.
      if (executeInSource) dbConLoopDb = dbConSourceDb;
      else dbConLoopDb = dbConTargetDb;
      
      // Schema placeholders in the main query are resolved for the source connection, because the
      // main query is always validated and executed there.
      query = dbConSourceDb.replaceSchema(query);
      
      if (loopQuery != null)
      {
         loopQuery = dbConLoopDb.replaceSchema(loopQuery);
         // An invalid loop query ends the method here, before the main query is validated or run
         // and before any commit; the validation call receives the response to report on.
         if (!datasqillDBValidate.validateSQLStatement(dbConLoopDb, response, loopQuery)) return;
         loopStatement = dbConLoopDb.prepareStatement(loopQuery);
         loopStatement.setFetchSize(fetchSize);
         // Metadata of the prepared loop query gives column names and types without executing it;
         // both are lowercased, so placeholder names are matched in lowercase.
         ResultSetMetaData loopMetaData = loopStatement.getMetaData();
         for (int colNo = 0; colNo < loopMetaData.getColumnCount(); colNo++) 
         {
            String columnName = loopMetaData.getColumnName(colNo+1).toLowerCase();
            String columnType = loopMetaData.getColumnTypeName(colNo+1).toLowerCase();
           
            loopVariables.add(new datasqillColumnDefinition(columnName, columnType));
         }         
      }
      
      // Validation path: placeholders are replaced by neutral literals so the main query can be
      // checked without loop values; for a column x, ${x} becomes NULL, ${date:x} becomes DATE
      // '1900-01-01', ${timestamp:x} becomes TIMESTAMP '1900-01-01 00:00:00', ${number:x} becomes
      // 0 and ${string:x} becomes ''.
      if (!isRun) 
      {
         String validateQuery = query;
         if (!loopVariables.isEmpty()) 
         {
            for (int colNo = 1; colNo <= loopVariables.size(); colNo++) 
            {
               String columnName = loopVariables.get(colNo-1).columnName;
               validateQuery = validateQuery.replace("${" + columnName + "}", "NULL");
               validateQuery = validateQuery.replace("${date:" + columnName + "}", 
                     String.format("DATE '%4d-%02d-%02d'", 1900, 1, 1));
               validateQuery = validateQuery.replace("${timestamp:" + columnName + "}",
                     String.format("TIMESTAMP '%4d-%02d-%02d %02d:%02d:%02d'", 1900, 1, 1, 0, 0, 0)); 
               validateQuery = validateQuery.replace("${number:" + columnName + "}", "0");
               validateQuery = validateQuery.replace("${string:" + columnName + "}", "''");
            }
         }
         // With Do Validate on, the main query is checked against the source with triggers around
         // it on both connections, connection_id being switched to each database before its
         // trigger runs.
         if (doValidate) 
         {
            this.variableManager.addVariable(new Variable("connection_id", "Long", dbConSourceDb.getDatabaseID()));
            DatabaseRuntimeInterface.runTrigger(
                   dbConSourceDb, 
                  "Before Validate", 
                   dbConSourceDb.getDatabaseID(), 
                   this.trigStmt, 
                   this.variableManager,
                   this.statList);
            
            this.variableManager.addVariable(new Variable("connection_id", "Long", dbConTargetDb.getDatabaseID()));
            DatabaseRuntimeInterface.runTrigger(
                   dbConTargetDb, 
                  "Before Validate", 
                   dbConTargetDb.getDatabaseID(), 
                   this.trigStmt, 
                   this.variableManager,
                   this.statList);
         
            // Dependencies are recorded only when the main query validates; the loop query's
            // dependencies are then added to them through the loop connection.
            if (datasqillDBValidate.validateSQLStatement(dbConSourceDb, response, validateQuery)) 
            {
               datasqillDBValidate.setStatementDependency(dbConSourceDb, response, validateQuery);
               if (loopQuery != null) datasqillDBValidate.updateStatementDependency(dbConLoopDb, response, loopQuery);
            }
            
            this.variableManager.addVariable(new Variable("connection_id", "Long", dbConSourceDb.getDatabaseID()));
            DatabaseRuntimeInterface.runTrigger(
                   dbConSourceDb, 
                  "After Validate", 
                   dbConSourceDb.getDatabaseID(), 
                   this.trigStmt, 
                   this.variableManager,
                   this.statList);
            
            this.variableManager.addVariable(new Variable("connection_id", "Long", dbConTargetDb.getDatabaseID()));
            DatabaseRuntimeInterface.runTrigger(
                   dbConTargetDb, 
                  "After Validate", 
                   dbConTargetDb.getDatabaseID(), 
                   this.trigStmt, 
                   this.variableManager,
                   this.statList);
         }
         else 
         {
            // With Do Validate off, only the loop query is analysed, the source database is
            // registered with an UNKNOWN dependency and the resulting statement is prefixed with a
            // warning that the main query was not checked.
            if (loopQuery != null) datasqillDBValidate.setStatementDependency(dbConLoopDb, response, loopQuery);
            List<datasqillPhysActionDep> depList = response.getDependencyList();
            if (depList == null) depList = new ArrayList<>();
            depList.add(new datasqillPhysActionDep(dbConSourceDb.getDatabaseID(), null, null, "UNKNOWN", null));
            response.setResultingStatement("\n/* WARNING: Main query is not validated!! */\n\n" + response.getResultingStatement());
            response.setDependencyList(depList);
         }
         // Validation never executes the copy and never commits.
         return;
      }
      
      
      int rowsProcessed = 0;
      if (loopQuery != null) 
      {
         this.writeInfo("runInLoop", "Loop Query start");
         this.variableManager.addVariable(new Variable("connection_id", "Long", dbConLoopDb.getDatabaseID()));
         // connection_id refers to the loop database for the loop triggers; the loop result set is
         // closed by try-with-resources after the After Loop trigger.
         try (DsProxyResultSet loopResultSet = loopStatement.executeQuery())
         {
            DatabaseRuntimeInterface.runTrigger(
                   dbConLoopDb, 
                  "Before Loop", 
                   dbConLoopDb.getDatabaseID(), 
                   this.trigStmt, 
                   this.variableManager,
                   this.statList);
            
            while (loopResultSet.next()) 
            {
               // iterations is a field, so counting continues from its current value; on a fresh
               // instance the first row is iteration 1. Each iteration starts again from the
               // unsubstituted query.
               this.iterations++;
               String selectQuery = query;
               this.variableManager.addVariable(new Variable("iteration", "Long", this.iterations));
               DatabaseRuntimeInterface.runTrigger(
                             dbConLoopDb, 
                            "Before Iteration", 
                             dbConLoopDb.getDatabaseID(), 
                             this.trigStmt, 
                             this.variableManager,
                             this.statList);
               
               
               // Each placeholder form is replaced with the row's value as text: for a value 42 in
               // column n, ${n} and ${number:n} become 42 and ${string:n} becomes '42'; a SQL NULL
               // gives the unquoted word null in every form.
               for (int colNo = 1; colNo <= loopVariables.size(); colNo++) 
               {
                  String columnType = loopVariables.get(colNo-1).columnType;
                  String columnName = loopVariables.get(colNo-1).columnName;
                  String stringValue = loopResultSet.getString(colNo);
                  
                  selectQuery = 
                          selectQuery.replace("${" + columnName + "}", (stringValue == null)? "null":stringValue);
                  // Date and timestamp forms are filled only when the lowercased type name equals
                  // date or timestamp exactly; for any other type those placeholders stay in the
                  // query unchanged.
                  if ("date".equals(columnType) || "timestamp".equals(columnType)) 
                  {
                     String dateString = "null";
                     String timestampString = "null";
                     Timestamp resultTimestamp = loopResultSet.getTimestamp(colNo);
                     if (resultTimestamp != null) {
                        // The timestamp is split in the JVM's default time zone; Calendar months
                        // are zero-based, hence the plus one, and fractional seconds are dropped
                        // from the literal.
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(resultTimestamp);
                        int year = cal.get(Calendar.YEAR);
                        int month = cal.get(Calendar.MONTH) + 1;
                        int day = cal.get(Calendar.DAY_OF_MONTH);
                        int hour = cal.get(Calendar.HOUR_OF_DAY);
                        int minute = cal.get(Calendar.MINUTE);
                        int second = cal.get(Calendar.SECOND);

                        dateString = String.format("DATE '%4d-%02d-%02d'", year, month, day);
                        timestampString = String.format("TIMESTAMP '%4d-%02d-%02d %02d:%02d:%02d'", 
                              year, month, day, hour, minute, second); 
                     }                     
                     selectQuery = selectQuery.replace("${date:" + columnName + "}", dateString);
                     selectQuery = selectQuery.replace("${timestamp:" + columnName + "}", timestampString);
                  }
                  selectQuery = selectQuery.replace("${number:" + columnName + "}", 
                          (stringValue == null)? "null":stringValue);
                  // Quotes inside the value are doubled to keep the SQL string literal intact
                  selectQuery = selectQuery.replace("${string:" + columnName + "}", 
                          (stringValue == null)? "null":"'" + stringValue.replace("'", "''") + "'");
               }

               // writeToDB commits after every call, so each iteration's rows are committed before
               // the next iteration starts.
               rowsProcessed += writeToDB(dbConSourceDb, dbConTargetDb, 
                                          targetSchema, targetTable,
                                          selectQuery, fetchSize, writeSize, nativeBulkMode);
                       
               DatabaseRuntimeInterface.runTrigger(
                             dbConLoopDb, 
                            "After Iteration", 
                             dbConLoopDb.getDatabaseID(), 
                             this.trigStmt, 
                             this.variableManager,
                             this.statList);
            
            }
            DatabaseRuntimeInterface.runTrigger(
                   dbConLoopDb, 
                  "After Loop", 
                   dbConLoopDb.getDatabaseID(), 
                   this.trigStmt, 
                   this.variableManager,
                   this.statList);

            // An empty loop sets error -119 only when the attribute asks for it; the method still
            // goes on to the commit triggers and the commit.
            if (this.iterations == 0) {
               if (errorIfLoopEmpty) {
                  response.setErrorCode(-119L);
                  response.setErrorMessage("The loop query returned no rows.");
               }
            }            
         }
         
         this.writeInfo("runInLoop", "Loop Query end");
      }
      else 
      {
         // Without a loop query there is exactly one iteration, and its iteration triggers run on
         // the source connection.
         this.iterations = 1L;
         this.variableManager.addVariable(new Variable("iteration", "Long", this.iterations));
         DatabaseRuntimeInterface.runTrigger(
                 dbConSourceDb, 
                 "Before Iteration", 
                 dbConSourceDb.getDatabaseID(), 
                 this.trigStmt, 
                 this.variableManager,
                 this.statList);
         this.writeInfo("runInLoop", "No Loop Query start");
         rowsProcessed = writeToDB(dbConSourceDb, dbConTargetDb, targetSchema, targetTable, query, fetchSize, writeSize, nativeBulkMode);
         DatabaseRuntimeInterface.runTrigger(
                 dbConSourceDb, 
                 "After Iteration", 
                 dbConSourceDb.getDatabaseID(), 
                 this.trigStmt, 
                 this.variableManager,
                 this.statList);
         
         this.writeInfo("runInLoop", "No Loop Query end");
      }
      // In loop mode this is the sum over all iterations; execute may still replace it with a
      // rows_processed statistic.
      response.setRowsProcessed(rowsProcessed);
      this.writeInfo("runInLoop", "Before Commit");
      // The commit triggers see the target's connection_id; this final commit also covers work
      // that writeToDB did not commit, such as a delete followed by an empty loop, or changes made
      // by the triggers.
      this.variableManager.addVariable(new Variable("connection_id", "Long", dbConTargetDb.getDatabaseID()));
      DatabaseRuntimeInterface.runTrigger(
             dbConTargetDb, 
             "Before Commit", 
             dbConTargetDb.getDatabaseID(), 
             this.trigStmt, 
             this.variableManager,
             this.statList);
      dbConTargetDb.commit();    
      DatabaseRuntimeInterface.runTrigger(
             dbConTargetDb, 
             "After Commit", 
             dbConTargetDb.getDatabaseID(), 
             this.trigStmt, 
             this.variableManager,
             this.statList);
      this.writeInfo("runInLoop", "After Commit");

   }
   
   /**
    * Loads the target column list into tgtColumns and returns the query to run: the given query
    * unchanged, or, when none is given, a single named source is known and there is no loop query,
    * a generated select of the source columns that also exist in the target. When one connection
    * needs an explicit column clause in its select, the other side's columns are listed in a
    * COLUMNS (...) suffix: source columns go onto the target's FROM, or target columns onto the
    * source's FROM.
    */
   private String buildQuery(String query, 
                             DsProxyConnection dbConSourceDb, 
                             String sourceSchema, String sourceTable,
                             DsProxyConnection dbConTargetDb, String targetSchema, String targetTable,
                             boolean hasLoopQuery) throws Exception {
      String tgtColumnSelectFrom = "FROM " + dbConTargetDb.identifierToQuoted(targetSchema) + "." + 
                                   dbConTargetDb.identifierToQuoted(targetTable);
      String srcQuery = dbConSourceDb.replaceSchema(query);
      String srcColumnClause = "";
      ColumnGroup srcColumns = null;
      // Reset first so a list from an earlier call is never reused; it is always loaded again
      // below from the target.
      tgtColumns = null;
      
      this.writeInfo("buildQuery", "query empty=" + (query == null) + ", sourceSchema=" + sourceSchema + ", sourceTable=" + sourceTable);
              
      // When the target needs the clause, source column names passed through the target
      // connection's identifierToLower and identifierToQuoted are joined with commas, so two
      // columns give COLUMNS (first,second), and the clause is appended to the target FROM used to
      // read the target columns.
      if (dbConTargetDb.requiresColumnClauseInSelect()) 
      {
         if (srcQuery == null) srcQuery = "SELECT * FROM " + dbConSourceDb.identifierToQuoted(sourceSchema) + "." + 
                                          dbConSourceDb.identifierToQuoted(sourceTable);
         srcColumns = new ColumnGroup(dbConSourceDb, srcQuery);
         String columnList = null;
         for (int i = 0; i < srcColumns.getSize(); i++) 
         {
            String column = srcColumns.getNameByIndex(i);
            // columnList stays null when there are no columns, so no empty COLUMNS () clause is
            // ever appended.
            if (columnList == null) columnList = "";
            else columnList += ",";
            columnList += dbConTargetDb.identifierToQuoted(dbConTargetDb.identifierToLower(column));
         }
         if (columnList != null) tgtColumnSelectFrom += " COLUMNS (" + columnList + ")";
      }
      else if (dbConSourceDb.requiresColumnClauseInSelect()) {
         // When the source needs the clause, the target columns are read first and their names
         // become the source's column clause, which only the generated select below uses.
         String tgtQuery = "SELECT * " + tgtColumnSelectFrom;
         tgtColumns = new ColumnGroup(dbConTargetDb, tgtQuery);
         String columnList = null;
         for (int i = 0; i < tgtColumns.getSize(); i++) 
         {
            String column = tgtColumns.getNameByIndex(i);
            if (columnList == null) columnList = "";
            else columnList += ",";
            columnList += dbConSourceDb.identifierToQuoted(dbConSourceDb.identifierToLower(column));
         }
         if (columnList != null) srcColumnClause = " COLUMNS (" + columnList + ")";         
      }
      
      // tgtColumns is always loaded past this point, because writeToDB relies on it.
      if (tgtColumns == null) {
         String tgtQuery = "SELECT * " + tgtColumnSelectFrom;
         tgtColumns = new ColumnGroup(dbConTargetDb, tgtQuery);
      }
      
      // Generation needs no query, both source names and no loop query; in every other case the
      // given query is returned with its schema placeholders still in place, and runInLoop
      // resolves them.
      if (query == null && 
          sourceSchema != null && sourceTable != null && !hasLoopQuery) 
      {
         if (srcColumns == null) {
            if (srcQuery == null) srcQuery = "SELECT * FROM " + dbConSourceDb.identifierToQuoted(sourceSchema) + "." + 
                                          dbConSourceDb.identifierToQuoted(sourceTable) + srcColumnClause;
            srcColumns = new ColumnGroup(dbConSourceDb, srcQuery);
         }
         String columnList = "";
         for (int i = 0; i < srcColumns.getSize(); i++) 
         {
            String column = srcColumns.getNameByIndex(i);
            // Source columns missing from the target are dropped; each kept column ends with a
            // newline and later ones start with five spaces and a comma, so two kept columns give
            // the first name, a newline, five spaces, a comma and the second name.
            if (tgtColumns.getColumnIdByName(column) != -1) {
               if (!columnList.isEmpty()) {
                  columnList += "     , ";
               }
               columnList += dbConSourceDb.identifierToQuoted(dbConSourceDb.identifierToLower(column)) + "\n";
            }
         }
         return "SELECT " + columnList + 
                "   FROM " + dbConSourceDb.identifierToQuoted(sourceSchema) + "." + 
                dbConSourceDb.identifierToQuoted(sourceTable) + srcColumnClause;
      }
      return query;
   }
   
   /**
    * Handles one action request and reports failures through the answer's error code and message:
    * -101, -102, -105 and -103 are returned before any connection is opened, -104 marks an
    * exception during copy or validation, and -106 a failure closing the batch.
    */
   @Override
   public datasqillTransformationAnswer execute(datasqillTransformationRequest request) throws Exception
   {
      this.writeInfo("execute", "Entering with command " + request.getCommand());
      // Start time measurement
      this.startTime = System.nanoTime();
      this.overallTime = this.startTime;
      DsProxyConnection dbConTargetDb = null;
      DsProxyConnection dbConSourceDb = null;
      
      this.trigStmt = request.getTriggerStatementList();
      this.variableManager = new FmVariableManager(getVariableManager(request));
            
      datasqillTransformationAnswer response = new datasqillTransformationAnswer(
            request.getRequestId(), 
            0L, 
            "Remote Module", 
            null, 
            0L, 
            null, 
            -1L, 
            null, 
            null);
      
      String query = request.getAction().getAction();
      if (query != null) {
         // Trailing semicolons, spaces, tabs and line breaks are cut, so "SELECT 1 ;\n" becomes
         // "SELECT 1"; a query made only of these characters becomes null and is generated
         // instead.
         query = query.replaceAll("[; \r\n\t]*$", "");
         if (query.isEmpty()) query = null;
      }
     
      // A null target ends the request with -101 before any connection is opened.
      ObjectDs target = request.getAction().getSingleTargetObject(1L);
      if (target == null) {
         response.setErrorCode(-101L);
         response.setErrorMessage("Missing target table or too many database targets given");
         return(response);
      }
      
      // The attribute values are longs narrowed to int; the defaults are 1000 rows per fetch and
      // 5000 rows per write batch.
      int fetchSize = (int)((long)request.getAction().getAttributesNumber("Fetch Size", 1000L));
      int writeSize = (int)((long)request.getAction().getAttributesNumber("Write Size", 5000L));
      // Each flag is on only for the character Y; Do Validate and Native bulk mode default to on,
      // all the others to off.
      boolean executeInSource = (request.getAction().getAttributesChar("Executed Remote", 'N') == 'Y');
      boolean doDelete = (request.getAction().getAttributesChar("Truncate Before", 'N') == 'Y');
      boolean conditionFromSource = (request.getAction().getAttributesChar("Source Condition", 'N') == 'Y');
      boolean doValidate = (request.getAction().getAttributesChar("Do Validate", 'Y') == 'Y');
      boolean errorIfLoopEmpty = (request.getAction().getAttributesChar("Error if Loop Query empty", 'N') == 'Y');
      boolean nativeBulkMode = (request.getAction().getAttributesChar("Native bulk mode", 'Y') == 'Y');
      
      Long targetDatabaseID = target.getServerId();
      // A Target Database ID attribute overrides the target object's server.
      targetDatabaseID = request.getAction().getAttributesNumber("Target Database ID", 
                                                                          targetDatabaseID);
      String targetSchema = target.getObjectOwner();
      String targetTable = target.getObjectName();
      String targetPartition = target.getObjectPartition();
      if (targetPartition == null) targetPartition = "";
      
      ObjectDs source = null;
      Long sourceDatabaseID = null;
      // Need to check if all source are from same database, otherwise generating the SQL is not possible
      int sourceCount = 0;
      // Sources of type 1 are scanned to pick one source object and its database. A source on a
      // database other than the target replaces one on the target: with target database 5, a
      // source on 5 followed by one on 7 leaves sourceCount 1 and the second as source. Further
      // sources on the chosen database raise sourceCount, sources on the target database are then
      // ignored, and a third database fails with -102 unless Executed Remote is set, in which case
      // it is ignored.
      List<ObjectDs> sourceList = request.getAction().getSources();
      if (sourceList != null) 
      {
         for (ObjectDs obj : sourceList) 
         {
            if (obj.getSqtsObjectTypeId() == 1L) {
               if (sourceDatabaseID != null &&
                   !sourceDatabaseID.equals(targetDatabaseID)) {
                  if (!sourceDatabaseID.equals(obj.getServerId()) &&
                      !obj.getServerId().equals(targetDatabaseID) &&
                      !executeInSource) {
                     
                     response.setErrorCode(-102L);
                     response.setErrorMessage("Sources in different databases are not supported");
                     return(response);
                  }
                  else if (sourceDatabaseID.equals(obj.getServerId())) sourceCount++;
               }
               else {
                  if (!obj.getServerId().equals(targetDatabaseID)) sourceCount = 0;
                  
                  source = obj;
                  sourceCount++;
                  sourceDatabaseID = obj.getServerId();
               }
            }
         }
      }
      
      // With more than one source on the chosen database no single table can be named, so a query
      // in the action is then required below.
      if (sourceCount > 1) source = null;
      
      if (query == null && source == null) {
         response.setErrorCode(-105L);
         response.setErrorMessage("Cannot generate an SQL if several sources are given. " +
                                  "Add a select statement into the action");
         return(response);
      }
      // A Source Database ID attribute overrides the detected database, which also lets a request
      // whose sources gave no database go on.
      sourceDatabaseID = request.getAction().getAttributesNumber("Source Database ID", sourceDatabaseID);
      if (sourceDatabaseID == null) {
         response.setErrorCode(-103L);
         response.setErrorMessage("No source database found");
         return(response);
      }
      
      String deleteCondition = null;
      // Truncate Before takes precedence: when set, Delete Before and Delete Condition are not
      // read and the condition stays null. A blank condition counts as none.
      if (!doDelete) {
         doDelete = (request.getAction().getAttributesChar("Delete Before", 'N') == 'Y');
         deleteCondition = request.getAction().getAttributesString("Delete Condition", null);
         if (deleteCondition != null && deleteCondition.trim().length() == 0) deleteCondition = null;
      }
      String loopQuery = request.getAction().getAttributesString("Loop Query", null);
      if (loopQuery != null) {
         // Trimmed the same way as the main query, and an empty result also means no loop query.
         loopQuery = loopQuery.replaceAll("[; \r\n\t]*$", "");
         if (loopQuery.isEmpty()) loopQuery = null;
      }
      
      try
      {
         this.writeInfo("execute", "Before Open Source DB");
         String sourceSchema = null;
         String sourceTable = null;
         // Both connections are opened inside the try, so the outer finally block closes whichever
         // one was opened.
         dbConSourceDb = DsProxyConnection.createConnection(sourceDatabaseID);
         this.writeInfo("execute", "After Open Source DB");
         dbConTargetDb = DsProxyConnection.createConnection(targetDatabaseID);
         this.writeInfo("execute", "After Open Target DB");
         
         DatabaseRuntimeInterface.setCommonVariables(request, this.variableManager, dbConSourceDb, dbConTargetDb);
         
         if (dbConSourceDb != null) {
            if (source != null) {
               sourceSchema = source.getObjectOwner();
               sourceTable = source.getObjectName();
            }
            
            DatabaseRuntimeInterface.runTrigger(dbConSourceDb, 
                                                "After Source Open", 
                                                sourceDatabaseID, 
                                                this.trigStmt, 
                                                this.variableManager,
                                                this.statList);
         }
         
         if (dbConTargetDb != null) {
            // Schema placeholders in the target schema are resolved before the triggers and the
            // query building use it.
            if (targetSchema != null) targetSchema = dbConTargetDb.replaceSchema(targetSchema);
            
            DatabaseRuntimeInterface.runTrigger(dbConTargetDb, 
                                                "After Target Open", 
                                                targetDatabaseID, 
                                                this.trigStmt, 
                                                this.variableManager,
                                                this.statList);
         }
                  
         // Copy and validation need both connections; if either is missing, a Validate command
         // only gets UNKNOWN dependencies for both databases and a warning statement, and any
         // other command returns without doing any work.
         if (dbConTargetDb != null && dbConSourceDb != null) 
         {
            try
            {
               // buildQuery must come before runInLoop because it loads tgtColumns for writeToDB's
               // column check. Only the exact command Run copies data; every other command
               // validates.
               query = buildQuery(query, dbConSourceDb, sourceSchema, sourceTable, dbConTargetDb, targetSchema, targetTable, loopQuery != null);
         
               runInLoop(response, dbConSourceDb, dbConTargetDb, 
                         loopQuery, doDelete, deleteCondition, executeInSource, 
                         fetchSize, writeSize, "Run".equals(request.getCommand()),
                         query, targetSchema, targetTable, doValidate, conditionFromSource,
                         errorIfLoopEmpty, nativeBulkMode);
            }
            catch (Exception | Error ex)
            {
               // Errors are caught as well as exceptions, so failures such as OutOfMemoryError are
               // also reported as -104; the target is rolled back, and a failing rollback is only
               // printed.
               response.setErrorCode(-104L);
               String message = ex.getMessage();
               if (message == null || message.length() == 0) message = "No Message from class " + ex.getClass().getName();
               response.setErrorMessage(message);
               ex.printStackTrace();
               try
               {
                  dbConTargetDb.rollback();
               }
               catch (Exception e)
               {
                  e.printStackTrace();
               }
            } finally {
               // Runs after both success and failure; a close failure sets -106, replacing any
               // -104 reported above.
               if (this.dsProxyBatch != null) {
                  try {
                     this.dsProxyBatch.close();
                  } catch (Exception e) {
                     e.printStackTrace();
                     response.setErrorCode(-106L);
                     String message = e.getMessage();
                     if (message == null || message.length() == 0) message = "No Message from class " + e.getClass().getName();
                     response.setErrorMessage(message);
                  }
               }
            }
         }
         else if ("Validate".equals(request.getCommand())) 
         {
            List<datasqillPhysActionDep> depList = response.getDependencyList();
            if (depList == null) depList = new ArrayList<>();
            depList.add(new datasqillPhysActionDep(sourceDatabaseID, null, null, "UNKNOWN", null));
            depList.add(new datasqillPhysActionDep(targetDatabaseID, null, null, "UNKNOWN", null));
            response.setResultingStatement("/* WARNING: The query is not validated!*/");
            response.setDependencyList(depList);
         }
      } finally {
         // Each connection is closed on its own and a close failure is only logged, so it never
         // changes the response.
         if (dbConTargetDb != null) 
         {
            try {
               dbConTargetDb.close(); 
            }
            catch (Exception e1) {
               LOGGER.log(Level.SEVERE, e1.getMessage(), e1);
            }
         }
         if (dbConSourceDb != null) 
         {
            try {
               dbConSourceDb.close(); 
            }
            catch (Exception e2) {
               LOGGER.log(Level.SEVERE, e2.getMessage(), e2);
            }
         }
      }
      
      
      // End time measurement
      long hostId = request.getAction().getExecutingHostId();
            
      // Only nonzero values become statistics, each tagged with the executing host.
      this.overallTime = System.nanoTime() - this.overallTime;
      if (this.memoryUsage != 0) statList.add(new datasqillStatistic(hostId, "java_memory", memoryUsage));
      if (this.writeTime != 0) statList.add(new datasqillStatistic(hostId, "write_duration", writeTime));
      if (this.convertTime != 0) statList.add(new datasqillStatistic(hostId, "convert_duration", convertTime));
      if (this.readTime != 0) statList.add(new datasqillStatistic(hostId, "read_duration", readTime));
      if (this.deleteTime != 0) statList.add(new datasqillStatistic(hostId, "delete_duration", deleteTime));
      if (this.overallTime != 0) statList.add(new datasqillStatistic(hostId, "module_duration", overallTime));
      if (this.iterations != 0) statList.add(new datasqillStatistic(hostId, "iterations", iterations));
      if (this.rowsDel != 0) statList.add(new datasqillStatistic(hostId, "rows_del", rowsDel));
      if (this.firstFetchTime != 0) statList.add(new datasqillStatistic(hostId, "first_read_duration", firstFetchTime));
     
      // If statList holds a rows_processed entry, its value replaces the row count, and the first
      // such entry is removed from statList after the list has been handed to the response.
      if (!statList.isEmpty()) response.setStatistics(statList);
      for (int i = 0; i < statList.size(); i++) {
         if (statList.get(i).getName().equals("rows_processed")) {
            response.setRowsProcessed(statList.get(i).getValue());
            statList.remove(i);
            break;
         }
      }
      LOGGER.fine("Leaving from command " + request.getCommand());
      return(response);
   }
   
   /**
    * Hands the command-line arguments and a new instance to datasqillProgramStart.init.
    */
   public static void main(String[] args)
   {
      datasqillProgramStart.init(args, new DsModRemote());
   }

}
