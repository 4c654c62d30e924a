/*
 * Answers GET requests with an XML description of the bee services this process serves on the
 * request's port. doGet finds the BeeServer whose port matches and, for each of its services,
 * builds a URL and a BeeDescription of its methods: fixed lists for the java and profiler
 * services, otherwise the methods and input and output classes reported by the service's helper
 * class through reflection. getParams turns an input class's fields into parameter descriptions.
 * All descriptions go into one BeeDescriptionList written as XML.
 */
package com.dalvaza.bee.services;

import com.dalvaza.bee.BeeDescription;
import com.dalvaza.bee.BeeDescriptionList;
import com.dalvaza.bee.Directory;
import com.dalvaza.bee.GlobalBeegistry;
import com.dalvaza.bee.KeyNotFoundException;

import exa.bee.BeeServer;
import exa.bee.BeeService;
import exa.bee.Method;
import exa.bee.Parameter;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * This servlet reports the services implemented in this running instance
 */
public class BeedminXmlIndexServlet extends HttpServlet {
   Logger log = Logger.getLogger("Beedmin Servlet");

   /**
    * Recurses up the class hierarchy first, so inherited fields come before declared ones; a null
    * class yields an empty list, which ends the recursion. Each declared field, private and static
    * ones included, becomes a Parameter named and described by the field name, typed by its type's
    * class name, with no default. For B extends A, with A declaring String x and B declaring int
    * y, the result is x (java.lang.String) then y (int).
    */
   private List<Parameter> getParams(Class<?> clazz) {
      List<Parameter> params = new ArrayList<Parameter>();
      if (clazz != null) {
         params.addAll(getParams(clazz.getSuperclass()));
         try {
            Field fields[] = clazz.getDeclaredFields();
            if(fields!=null && fields.length>0) {
               for(Field f : fields) {
                  params.add(new Parameter().withName(f.getName()).withType(f.getType().getName()).withDescription(f.getName()).withDefaultValue(null));
               }
            }
         } catch (SecurityException e) {
            // A security failure skips only this class's fields; those already gathered from
            // superclasses are kept.
            log.error("Reflexion security error", e);
         }
      }
      return params;
   }

   /**
    * Queries for different informations from the host/process name
    */
   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      // The charset is set before getWriter is called so the writer encodes in UTF-8.
      resp.setCharacterEncoding("UTF-8");
      resp.setContentType("text/xml");
      Writer w = resp.getWriter();
      try {
         int serverPort = req.getServerPort();
         // A KeyNotFoundException raised in this block is caught at the end of the method, where
         // it is logged and no XML is written.
         String process = (String) GlobalBeegistry.instance().get("processName");
         String host    = (String) GlobalBeegistry.instance().get("hostname");

         BeeDescriptionList list = new BeeDescriptionList(process);

         // Get all BeeServices for the current BeeServer whose port is equal
         // to this one
         List<BeeService> beeServiceList = null;
         // Only the first server whose port equals the request port is used; if none matches,
         // beeServiceList stays null and the list is written with no bees.
         for(BeeServer server: Directory.getMyProcess().getBeeServer()) {
            if(server.getPort() == serverPort) {
               beeServiceList = server.getBeeService();
               break;
            }
         }

         if(beeServiceList != null) {
            for(BeeService beeService: beeServiceList) {
               String resource = beeService.getName();
               // Service names may lack a leading slash; one is added so the URL path is well
               // formed, e.g. "status" becomes "/status".
               if(!resource.startsWith("/"))
                  resource = "/" + resource;
               String url = new URL(req.getScheme(), req.getServerName(), serverPort, resource).toExternalForm();
               Directory.JBeeService service = new Directory.JBeeService(beeService.getName(), host, Directory.getHostInstallName(host), process, url, beeService.getType(),
                     beeService.getSchemaName(), beeService.getServiceGroup());

               // Describe the methods exposed by this bee
               BeeDescription bee = new BeeDescription(service.service, "", url);

               // A reflection failure in this block is logged and the bee is still added, possibly
               // with only some of its methods.
               try {
                  if(service.service.equals("java")) {
                     bee.methods.add(new Method().withName("StopRuntime"));
                     bee.methods.add(new Method().withName("DumpHeap"));

                     List<Parameter> params = new ArrayList<Parameter>();
                     params.add(new Parameter().withName("minSize").withDescription("min size (o)").withDefaultValue("10000").withType("java.lang.long"));
                     params.add(new Parameter().withName("minBlocks").withDescription("min blocks").withType("java.lang.long"));
                     bee.methods.add(new Method().withName("DebugMalloc").withParameter(params));
                     bee.methods.add(new Method().withName("DebugMallocDiff"));

                     bee.methods.add(new Method().withName("DumpStackTraces"));
                     bee.methods.add(new Method().withName("GetNativeStacks"));
                     bee.methods.add(new Method().withName("SpeedTest"));
                     bee.methods.add(new Method().withName("GetDeadlocks"));
                  } else if(service.service.equals("profiler")) {
                     bee.methods.add(new Method().withName("Enable"));
                     bee.methods.add(new Method().withName("Disable"));
                     bee.methods.add(new Method().withName("Clear"));
                     List<Parameter> params = new ArrayList<Parameter>();
                     params.add(new Parameter().withName("format").withDescription("stack or calltree").withDefaultValue("stack").withType("java.lang.String"));
                     bee.methods.add(new Method().withName("GetProfile").withParameter(params));
                  } else {
                     // Without a helper class, continue skips the service entirely, so it never
                     // reaches the list.
                     if(service.serviceHelperClass == null) {
                        log.debug("Helper class is not available for service " + beeService.getName());
                        continue;
                     }

                     // The helper is used only through reflection: it must have public
                     // getMethods(), getInputClass(String) and getOutputClass(String), or
                     // NoSuchMethodException is logged and the bee is listed without methods.
                     java.lang.reflect.Method getMethods = service.serviceHelperClass.getMethod("getMethods");
                     Class<?> getClassesParam[] = new Class[] {String.class};
                     java.lang.reflect.Method getInputClass = service.serviceHelperClass.getMethod("getInputClass" , getClassesParam);
                     java.lang.reflect.Method getOutputClass = service.serviceHelperClass.getMethod("getOutputClass", getClassesParam);

                     // Needs an accessible no-argument constructor; a fresh helper is created for
                     // each service on every request.
                     Object helper = service.serviceHelperClass.newInstance();
                     List<String> methodList = null;
                     if(getMethods != null) {
                        methodList = (List<String>) getMethods.invoke(helper);
                     }
                     if(methodList != null) {
                        for(String m: methodList) {
                           Object getClassParam[] = new Object[]{m};
                           String outputClass = "";
                           // Each method name is passed to both lookups; a null output or input
                           // class leaves that class name empty, and a null input class gives an
                           // empty parameter list.
                           Class<?> c = (Class<?>) getOutputClass.invoke(helper, getClassParam);
                           if (c != null) {
                              outputClass = c.getName();
                           }

                           String inputClass = "";
                           c = (Class<?>) getInputClass.invoke(helper, getClassParam);
                           List<Parameter> params = null;
                           if (c != null) {
                              inputClass = c.getName();
                              // The parameters are the input class's fields, inherited ones first,
                              // as built by getParams.
                              params = getParams(c);
                           }

                           if (params == null) {
                              params = new ArrayList<Parameter>();
                           }

                           bee.methods.add(new Method().withParameter(params).withName(m).withInputClass(inputClass).withDescription(m).withOutputClass(outputClass));
                        }
                     }
                  }
               } catch (NoSuchMethodException e) {
                  log.error("Could not get methods from service", e);
               } catch (InstantiationException e) {
                  log.error("Could not instantiate service helper", e);
               } catch (IllegalAccessException e) {
                  log.error("Could not access method from service helper", e);
               } catch (IllegalArgumentException e) {
                  log.error("Bad argument to invoke method from service helper", e);
               } catch (InvocationTargetException e) {
                  log.error("Reflexion error", e);
               }

               list.bees.add(bee);
            }

         }
         // The whole document is built in memory and written in one call once every service is
         // described.
         w.write(list.toXML());

      } catch (KeyNotFoundException knfe) {
         // The response then has an empty body.
         log.error("Beedmin servlet could not find host or process name", knfe);
      }
   }

}
