// Stand-in for the datasqill server: starts a module with a databases file and a request file, prints its answer as JSON.
package de.softquadrat.datasqill.modules;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import de.datasqill.dsproxy.DsProxyConnection;

import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

public class datasqillProgramStart
{
   public static void init(String[] args, datasqillProgram program)
   {
      if (args.length != 2) {
         System.err.println("Usage: java -jar ds-mod-remote.jar DATABASES.properties REQUEST.json");
         System.exit(2);
      }
      Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
                                   .serializeNulls().setPrettyPrinting().create();
      try (Reader databases = new FileReader(args[0]); Reader request = new FileReader(args[1]))
      {
         Properties properties = new Properties();
         properties.load(databases);
         DsProxyConnection.setProperties(properties);
         datasqillTransformationAnswer answer = program.execute(gson.fromJson(request, datasqillTransformationRequest.class));
         System.out.println(gson.toJson(answer));
      }
      catch (Exception e)
      {
         e.printStackTrace();
         System.exit(1);
      }
   }
}
