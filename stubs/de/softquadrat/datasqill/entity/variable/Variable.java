// Stand-in for the datasqill module library: a named variable of a request.
package de.softquadrat.datasqill.entity.variable;

public class Variable
{
   private final String name;
   private final String type;
   private final Object value;

   public Variable(String name, String type, Object value)
   {
      this.name = name;
      this.type = type;
      this.value = value;
   }

   public String getName() { return name; }
   public Object getValue() { return value; }
}
