/*
 * Receives Bee service HTTP calls and passes each one either to a JAX-WS SOAP endpoint or to a
 * generated delegate. setService is expected before init, because init reads the helper it
 * creates. init then builds the SOAP endpoint at once unless it is disabled; otherwise
 * initSOAPShit builds it on the first SOAP request. GETs under /soap and POSTs with a SOAPAction
 * header go to JAX-WS. Other GETs, XML POSTs and form POSTs go to the delegate, whose failures are
 * written back as serialized exceptions with status 500. When the soap.info logger is at debug
 * level, POST bodies are buffered so they can be logged after handling.
 */
package com.dalvaza.bee;

import com.dalvaza.util.CleanStackLogger;
import com.dalvaza.util.ExceptionUtils;
import com.dalvaza.util.RuntimeUtils;
import com.dalvaza.util.TypedExceptionUtils;
import com.sun.xml.ws.api.BindingID;
import com.sun.xml.ws.api.server.InstanceResolver;
import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.transport.http.servlet.ServletAdapterList;
import com.sun.xml.ws.transport.http.servlet.WSServletDelegate;

import flexjson.JSONSerializer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.servlet.ReadListener;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Actual implementation is in generated class and accessed via a delegate
 *
 *
 */
public class BeeServiceServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;

  /**
   * Stays null until setService runs. A request before that fails inside the try blocks of doGet
   * or doPost and is returned as a serialized 500.
   */
  private BeeServiceServletDelegate delegate;

  // Everything in there relates to the SOAP support
  BeeServiceHelper bsc;
  /**
   * Holds the single JAX-WS adapter that initSOAPShit registers for soapName.
   */
  ServletAdapterList servletAdapterList=new ServletAdapterList();
  /**
   * A non-null value means SOAP has been initialized, and initSOAPShit returns at once in that
   * case.
   */
  WSServletDelegate soapDelegate;
  Object soapTarget;
  String soapName;
  ServletContext servletContext;

  @Override
  public void init(ServletConfig servletConfig) throws ServletException {
    super.init(servletConfig);

    servletContext=servletConfig.getServletContext();

    // Unless NG_DEV_LAZYSOAP or DISABLE_SOAP is set, bsc must already exist here or isSOAPEnabled
    // throws. When either variable is set, setup waits for the first SOAP request.
    if(System.getenv("NG_DEV_LAZYSOAP")==null && System.getenv("DISABLE_SOAP")==null && bsc.isSOAPEnabled())
      initSOAPShit();
  }

  /**
   * synchronized so that concurrent first SOAP requests build the endpoint only once. Fails with
   * ServletException when the helper or DISABLE_SOAP turns SOAP off.
   */
  protected synchronized void initSOAPShit() throws ServletException {
    if(soapDelegate!=null)
      return;
    if(!bsc.isSOAPEnabled() || System.getenv("DISABLE_SOAP")!=null)
      throw new ServletException("SOAP is disabled on service");
    @SuppressWarnings("rawtypes")
    InstanceResolver ir=InstanceResolver.createSingleton(soapTarget);
    logger.info("Initializing SOAP support for "+soapName);
    WSEndpoint<?> endPoint=WSEndpoint.create(soapTarget.getClass(), true, ir.createInvoker(), null, null, null, BindingID.parse(soapTarget.getClass()).createBinding(), null, null, (URL)null);
    if (!soapName.startsWith("/"))   
        {
        servletAdapterList.createAdapter(soapName, "/"+soapName+"/soap/*", endPoint);
        } 
    else
        {
        servletAdapterList.createAdapter(soapName, soapName+"/soap/*", endPoint);
        }

    // Assigned last, so the early-return check above only succeeds once the adapter exists.
    soapDelegate=new WSServletDelegate(servletAdapterList, servletContext);
  }

  @SuppressWarnings("unchecked")
  public void setService(String name, String schemaName, Object target) throws Exception
  {
    // The delegate and helper classes are found by appending fixed suffixes to schemaName, so
    // "x.Foo" loads "x.FooBeeServletDelegate" and "x.FooBeeServiceHelper". The context class
    // loader is used, and classes are not initialized at lookup.
    Class<? extends BeeServiceServletDelegate> delegateClass = 
      (Class<BeeServiceServletDelegate>)Class.forName(schemaName + "BeeServletDelegate",
                                                      false,
                                                      Thread.currentThread().getContextClassLoader());
    delegate = delegateClass.newInstance();
    // The delegate class must declare a public field named target, which receives the service
    // object.
    delegateClass.getField("target").set(delegate, target);
    
    Class<?> helperClass = Class.forName(schemaName + "BeeServiceHelper", false, Thread.currentThread().getContextClassLoader());
    bsc = (BeeServiceHelper) helperClass.newInstance();
    soapTarget=target;
    soapName=name;
  }
  
  /**
   * Reads the whole request body into a string at construction so the payload can still be logged
   * after a handler has consumed it.
   */
  public class RequestWrapper extends HttpServletRequestWrapper {

      private final String body;

      public RequestWrapper(HttpServletRequest request) throws IOException {
          super(request);

          StringBuilder stringBuilder = new StringBuilder();
          BufferedReader bufferedReader = null;

          try {
              InputStream inputStream = request.getInputStream();
              if (inputStream != null) {
                  // Decoding here and body.getBytes in getInputStream both use the platform
                  // default charset.
                  bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                  char[] charBuffer = new char[128];
                  int bytesRead = -1;
                  // Reads until read reports no more characters, appending only the number of
                  // characters actually read each time.
                  while ((bytesRead = bufferedReader.read(charBuffer)) > 0) {
                      stringBuilder.append(charBuffer, 0, bytesRead);
                  }
              } else {
                  stringBuilder.append("");
              }
          } catch (IOException ex) {
              throw ex;
          } finally {
              if (bufferedReader != null) {
                  try {
                      bufferedReader.close();
                  } catch (IOException ex) {
                      throw ex;
                  }
              }
          }

          body = stringBuilder.toString();
      }

      @Override
      public ServletInputStream getInputStream() throws IOException {
          // Each call returns a new stream positioned at the start of the buffered body, so the
          // body can be read more than once.
          return new CustomServletInputStream(body.getBytes());
      }

      @Override
      public BufferedReader getReader() throws IOException {
          return new BufferedReader(new InputStreamReader(getInputStream()));
      }
      
      public String getBody() {
          return body;
      }
  }
  
  /**
   * Serves the buffered body from memory. It is finished when no bytes remain and is always ready,
   * since reads never block. Async read listeners are not supported.
   */
  private static class CustomServletInputStream extends ServletInputStream {

      private ByteArrayInputStream buffer;

      public CustomServletInputStream(byte[] contents) {
          this.buffer = new ByteArrayInputStream(contents);
      }

      @Override
      public int read() throws IOException {
          return buffer.read();
      }

      @Override
      public boolean isFinished() {
          return buffer.available() == 0;
      }

      @Override
      public boolean isReady() {
          return true;
      }

      @Override
      public void setReadListener(ReadListener readListener) {
          throw new RuntimeException("Not implemented");
      }
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    try {
      if(soapinfo.isDebugEnabled()) soapinfo.debug("[GET] RemoteAddr:"+req.getRemoteAddr()+ ", RequestURI:"+req.getRequestURI() + ", QueryString:"+req.getQueryString());
       
      // Initialization happens on the first such request; if SOAP is disabled, the
      // ServletException propagates to the container.
      if(req.getPathInfo()!=null && req.getPathInfo().startsWith("/soap")) {
        initSOAPShit();
        try {
          soapDelegate.doGet(req, resp, getServletContext());
          return; // no error handling, exception serialization is done by JAX-WS
        } catch(ServletException e) {
          logger.error("Exception on SOAP remote call",e);
          throw e;
        } catch(RuntimeException e) {
          logger.error("Exception on SOAP remote call",e);
          throw e;
        } 
        
      }
      String accept=req.getHeader("Accept")==null?"text/xml":req.getHeader("Accept");
      // An "output" query parameter overrides the Accept header. The header is split on commas and
      // semicolons, with spaces trimmed, so "text/xml, application/json;q=0.9" gives text/xml,
      // application/json and q=0.9. A missing header counts as text/xml.
      String[] accepted=req.getParameter("output")!=null?new String[]{req.getParameter("output")}:accept.split(" *[,;] *");
      try {
        delegate.handleGET(accepted, req, resp);
        return;
      } catch (Exception e) {
        logger.error("Exception on Bee GET remote call "+failDetails(req, e));
        // Delegate failures do not propagate; they are logged and written to the client as a 500
        // with a serialized exception.
        serializeException(resp, e);
      }
    } catch (OutOfMemoryError o) {
      // Only OutOfMemoryError is handed to abortOnOOM. Other errors propagate normally.
      RuntimeUtils.abortOnOOM(o);
    }
  }
  
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    HttpServletRequest request = req;
    try {
      RequestWrapper reqWrapper = null;
      // The body is buffered only when payload debug logging is on. Otherwise the container's own
      // request, and its stream, is used unchanged.
      if(soapinfo.isDebugEnabled()) {
        request.getParameterMap(); // let the container parse form parameters before the body is read
        reqWrapper = new RequestWrapper (request);
        request = reqWrapper;
      }
           
      // Unlike GET, POSTs are routed to SOAP by the SOAPAction header alone, whatever the path.
      if(request.getHeader("SOAPAction")!=null) {
        initSOAPShit();

        try {
          soapDelegate.doPost(request, resp, getServletContext());
          return; // no error handling, exception serialization is done by JAX-WS
        } catch(ServletException e) {
          logger.error("Exception on SOAP remote call "+failDetails(request, e));
          throw e;
        } catch(RuntimeException e) {
          logger.error("Exception on SOAP remote call "+failDetails(request, e));
          throw e;
        } finally {
            // Runs even when the SOAP call throws, so the payload of a failed call is still
            // logged.
            if(reqWrapper != null) {
                soapinfo.debug("[POST-1] RemoteAddr:"+request.getRemoteAddr()+ ", RequestURI:"+request.getRequestURI() + ", payload:"+reqWrapper.getBody());
            }
        }
      }
      
      // A body whose media type, as reported by FLISServlet.mediaType, is text/xml is treated as a
      // marshalled object for handleObjectPost.
      if( FLISServlet.mediaType(request).equals("text/xml")) {      
        String accept=request.getHeader("Accept")==null?"text/xml":request.getHeader("Accept");
        String[] accepted=request.getParameter("output")!=null?new String[]{request.getParameter("output")}:accept.split(" *[,;] *");
        try {
          delegate.handleObjectPost("text/xml", accepted, request, resp);
        } catch (Exception e) {
          logger.error("Exception on Bee POST remote call "+failDetails(request, e));
          serializeException(resp, e);
        } finally {
            if(reqWrapper!=null) {
                soapinfo.debug("[POST-2] RemoteAddr:"+request.getRemoteAddr()+ ", RequestURI:"+request.getRequestURI() + ", payload:"+reqWrapper.getBody());
            }
        }
      } else
      if( request.getContentType().toLowerCase().contains("x-www-form-urlencoded")) {      
        // Form-encoded POSTs are handled like GET requests
        String accept=request.getHeader("Accept")==null?"text/xml":request.getHeader("Accept");
        // Accepted types are taken the same way as in doGet.
        String[] accepted=request.getParameter("output")!=null?new String[]{request.getParameter("output")}:accept.split(" *[,;] *");
        try {
          delegate.handleGET(accepted, request, resp);
        } catch (Exception e) {
          logger.error("Exception on Bee form-urlencoded remote call "+failDetails(request, e));
          serializeException(resp, e);
        } finally {          
            if(reqWrapper!=null) {
              soapinfo.debug("[POST-3] RemoteAddr:"+request.getRemoteAddr()+ ", RequestURI:"+request.getRequestURI() + ", payload:"+reqWrapper.getBody());           
            }
        }
      } else
      if( request.getContentType().toLowerCase().contains("multipart/form-data")) {
        // This exception is not caught here, so it reaches the container instead of being
        // serialized as a Bee exception.
        throw new IllegalArgumentException("Not yet implemented");
      } else {        
        // Any remaining content type gets a 400 whose message includes the received Content-Type.
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid request on BeeServiceServlet (not SOAP and Content-Type:"+request.getContentType()+")");
      }
    } catch (OutOfMemoryError o) {
      RuntimeUtils.abortOnOOM(o);
    }
  }

  private static String failDetails(HttpServletRequest r, Throwable e) {
    // Joins the context path and the path info with "/", with null parts written as empty, then
    // adds the filtered stack trace. A context path "/app" with null path info gives "(/app/): "
    // followed by the trace.
    return "("+(r.getContextPath()==null?"":r.getContextPath())+"/"+(r.getPathInfo()==null?"":r.getPathInfo())+"): "+ExceptionUtils.filteredStackTrace(e);
  }
  
  protected static void serializeException(HttpServletResponse resp, Throwable t) throws IOException {
    // Status and content type are set before anything is written, since they must precede the
    // body. The exception format is the one BeeServiceClient.unserializeException reads for 500
    // replies.
    resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    resp.setContentType("text/xml");
    TypedExceptionUtils.serialize(resp.getOutputStream(), t);
  }
  
  /**
   * The holder class is only initialized on the first getJSONSerializer call, and JVM class
   * initialization makes sure a single instance is created.
   */
  private static class LazyJSONSerializerHolder {
    public static final JSONSerializer instance = new JSONSerializer();
  }

  /** Lazy thread-safe getter of a standard serializer. 
   */
  public static JSONSerializer getJSONSerializer() {
    return LazyJSONSerializerHolder.instance;
  }

  private static Logger logger=CleanStackLogger.getLogger("bee.service");
  /**
   * Debug level on this logger controls both request-line logging in doGet and body buffering and
   * payload logging in doPost.
   */
  private static Logger soapinfo=CleanStackLogger.getLogger("soap.info");
}
