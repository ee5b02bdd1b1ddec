// Stand-in for the datasqill module library: the interface that every module program implements.
package de.softquadrat.datasqill.modules;

import de.softquadrat.datasqill.variables.FmVariableManager;

public interface datasqillProgram
{
   datasqillTransformationAnswer execute(datasqillTransformationRequest request) throws Exception;

   default FmVariableManager getVariableManager(datasqillTransformationRequest request)
   {
      return request.getVariableManager();
   }
}
