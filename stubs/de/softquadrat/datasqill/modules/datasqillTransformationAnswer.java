// Stand-in for the datasqill module library: the answer a module gives to the server.
package de.softquadrat.datasqill.modules;

import java.util.List;

public class datasqillTransformationAnswer
{
   private long requestId;
   private long errorCode;
   private String moduleName;
   private String errorMessage;
   private long rowsProcessed;
   private String resultingStatement;
   private long processId;
   private List<datasqillPhysActionDep> dependencyList;
   private List<datasqillStatistic> statistics;

   public datasqillTransformationAnswer(long requestId, long errorCode, String moduleName, String errorMessage,
                                        long rowsProcessed, String resultingStatement, long processId,
                                        List<datasqillPhysActionDep> dependencyList, List<datasqillStatistic> statistics)
   {
      this.requestId = requestId;
      this.errorCode = errorCode;
      this.moduleName = moduleName;
      this.errorMessage = errorMessage;
      this.rowsProcessed = rowsProcessed;
      this.resultingStatement = resultingStatement;
      this.processId = processId;
      this.dependencyList = dependencyList;
      this.statistics = statistics;
   }

   public void setErrorCode(long errorCode) { this.errorCode = errorCode; }
   public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
   public void setRowsProcessed(long rowsProcessed) { this.rowsProcessed = rowsProcessed; }
   public String getResultingStatement() { return resultingStatement; }
   public void setResultingStatement(String resultingStatement) { this.resultingStatement = resultingStatement; }
   public List<datasqillPhysActionDep> getDependencyList() { return dependencyList; }
   public void setDependencyList(List<datasqillPhysActionDep> dependencyList) { this.dependencyList = dependencyList; }
   public void setStatistics(List<datasqillStatistic> statistics) { this.statistics = statistics; }
}
