// Stand-in for the datasqill module library: the variables of a run, filled in as ${name} in a text.
package de.softquadrat.datasqill.variables;

import de.softquadrat.datasqill.entity.variable.Variable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FmVariableManager
{
   private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");
   private final FmVariableManager parent;
   private List<Variable> variables = new ArrayList<>();

   public FmVariableManager(FmVariableManager parent)
   {
      this.parent = parent;
   }

   public void addVariable(Variable variable)
   {
      variables.removeIf(v -> v.getName().equals(variable.getName()));
      variables.add(variable);
   }

   public Variable getVariable(String name)
   {
      if (variables != null) {
         for (Variable v : variables) {
            if (v.getName().equals(name)) return v;
         }
      }
      return (parent == null) ? null : parent.getVariable(name);
   }

   public String replaceVariables(String text)
   {
      if (text == null) return null;
      Matcher matcher = PLACEHOLDER.matcher(text);
      StringBuilder result = new StringBuilder();
      while (matcher.find())
      {
         Variable variable = getVariable(matcher.group(1));
         String value = (variable == null) ? matcher.group() : String.valueOf(variable.getValue());
         matcher.appendReplacement(result, Matcher.quoteReplacement(value));
      }
      matcher.appendTail(result);
      return result.toString();
   }
}
