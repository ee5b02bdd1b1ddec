// Stand-in for the datasqill module library: the transformation request that the server hands to a module.
package de.softquadrat.datasqill.modules;

import de.softquadrat.datasqill.entity.trigger.TriggerStatement;
import de.softquadrat.datasqill.variables.FmVariableManager;

import java.util.List;

public class datasqillTransformationRequest
{
   private long requestId;
   private String command;
   private datasqillAction action;
   private List<TriggerStatement> triggerStatementList;
   private FmVariableManager variableManager;

   public long getRequestId() { return requestId; }
   public String getCommand() { return command; }
   public datasqillAction getAction() { return action; }
   public List<TriggerStatement> getTriggerStatementList() { return triggerStatementList; }
   public FmVariableManager getVariableManager() { return variableManager; }
}
