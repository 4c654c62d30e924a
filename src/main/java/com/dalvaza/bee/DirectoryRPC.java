/*
 * Sends remote calls to services listed in Directory by public name and picks a transport from
 * each service's type: FLIS binary messages, JAXB XML for bees, SOAP, plus a form-encoded
 * BeeMessage path and a legacy bee call. The HTTP requests built here, and those the SOAP handler
 * runs through its executor, all go through executeMethod. For each thread, executeMethod records
 * the current request in the thread-local tmethod and releases the previous one first, so a
 * response left open is freed by that thread's next call. Where status 400 or higher is mapped to
 * an exception, the typed paths throw a RemoteException that wraps an exception read from the
 * response body. When testTarget is set, it replaces the two dispatch variants that check it, and
 * broadcast spreads one message over many names on a shared pool.
 */
package com.dalvaza.bee;

import com.dalvaza.flea.FleaInputStream;
import com.dalvaza.flea.FleaMessage;
import com.dalvaza.flea.FleaRequestEntity;
import com.dalvaza.flis.FLISServiceHelper;
import com.dalvaza.io.HttpClientWrapper;
import com.dalvaza.soap.HttpClientSOAPConnectionFactory;
import com.dalvaza.soap.SOAPHandler;
import com.dalvaza.util.EventsTracer;
import com.dalvaza.util.TypedExceptionUtils;
import com.dalvaza.xml.JAXBHelper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpVersion;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;

/** Synchronous client communicating with a Directory and doing result data
 * unserialization into Java objects and we are able to retrieve exceptions that were
 * thrown by the server. */
public class DirectoryRPC {
  /**
   * Unchecked wrapper for transport, HTTP-status and reflection failures, so callers that catch
   * only IOException or RemoteException will not see it.
   */
  public static class Error extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public Error(String message) { super(message); }
    public Error(Throwable e) { super(e); }
    public Error(String message, Throwable e) { super(message, e); }
  }
  /** Configures HttpClient to force basic authentication.
   * This allows all connections to the underlying HttpClient to use
   * specified Basic authentication credentials. If encrypted communication is not used,
   * use this only on trusted networks, as passwords are going to be sent in clear text. */
  public static void setForcedBasicAuth(String host, int port,
      String user, String password) {
    // The shared static wrapper is changed, so every later dispatch in the process to this host
    // and port sends these credentials.
    wrapper.setForcedBasicAuth(host, port, user, password);
  }

  /**
   * With no override URI, the URL comes from the Directory entry for publicName.
   */
  public static Object dispatch(String publicName, String method, Object input, int timeout) throws IOException {
    return dispatch(publicName, null, method, input, timeout);
  }
  /**
   * Routing by service.type: "flis" goes to dispatchFLIS, "java_bee" or "exa_bee" to dispatchBee,
   * and "soap" to dispatchSoap; any other type, or a name not in the directory, raises
   * IllegalArgumentException. When testTarget is set, no directory lookup happens and overrideURI
   * is not passed to it.
   */
  public static Object dispatch(String publicName, String overrideURI, String method, Object input, int timeout) throws IOException {
    if(testTarget != null) return testTarget.dispatch(publicName, method, input, timeout);

    // A null result means the name is not registered, which the else branch reports.
    Directory.JBeeService service = Directory.servicesByPublicName.get(publicName);
    if(service != null) {
      if("flis".equals(service.type))
        return dispatchFLIS(publicName, overrideURI, service, method, input, timeout);
      if("java_bee".equals(service.type) ||
         "exa_bee".equals(service.type))
        return dispatchBee(publicName, overrideURI, service, method, input, timeout);
      if("soap".equals(service.type))
        return dispatchSoap(publicName, overrideURI, service, method, input, timeout);

      throw new IllegalArgumentException("Don't know how to dispatch on service type "+service.type+" at public name "+publicName);
    } else {
      throw new IllegalArgumentException("Can't find a service at public name "+publicName);
    }
  }

  /**
   * A timeout of 0 sets no socket read limit, so the call can wait without end for a reply.
   */
  public static Object dispatch(String publicName, String method) throws IOException, RemoteException {
    return dispatch(publicName, method, null, 0);
  }

  public static Object dispatch(String publicName, String method, Object input) throws IOException, RemoteException {
    return dispatch(publicName, method, input, 0);
  }

  /**
   * Only "flis" services can stream; testTarget is not consulted and no timeout or override URI
   * applies. Returns null when the service answers 204.
   */
  public static DirectoryRPCStream dispatchStreamed(String publicName, String method, Object input) throws IOException {
    Directory.JBeeService service = Directory.servicesByPublicName.get(publicName);
    if(service != null) {
      if("flis".equals(service.type))
        return dispatchFLISStreamed(publicName, service, method, input);

      throw new IllegalArgumentException("Don't know how to dispatch on service type "+service.type+" at public name "+publicName);
    } else {
      throw new IllegalArgumentException("Can't find a service at public name "+publicName);
    }
  }

  /**
   * The request body is the input wrapped as a JAXB element, and the reply is unmarshalled with
   * the JAXB context of outputClass's package. Returns null on 204, and also on a non-200 status
   * below 400, because ret stays null and casting null gives null.
   */
  public static <T> T dispatchLegacyBee(String publicName, Object input, Class<T> outputClass, int timeout) throws IOException{
    Directory.JBeeService service = Directory.servicesByPublicName.get(publicName);
    if(service == null)throw new IllegalArgumentException("Unknown service "+publicName);
    if(input==null)throw new IllegalArgumentException("No input provided to dispatchLegacyBee");

    Object ret = null;

    PostMethod httpMethod = wrapper.newPostMethod(service.url);
    String inputClazz = input.getClass().getSimpleName();
    String inputNS    = input.getClass().getPackage().getName();

    // For an input of class com.acme.Foo, the element name is local part "Foo" in namespace
    // "exa:com.acme".
    JAXBElement je = new JAXBElement(
      new QName("exa:"+inputNS,inputClazz),
      input.getClass(),
      input);
    JAXBElementRequestEntity jaxb = new JAXBElementRequestEntity(je, inputNS);

    httpMethod.setRequestEntity(jaxb);
    // Per-call socket read timeout in milliseconds; 0 means no limit.
    httpMethod.getParams().setSoTimeout(timeout);
    executeMethod(httpMethod);
    int retcode = httpMethod.getStatusCode();
    if(retcode == HttpStatus.SC_NO_CONTENT)
      return null;

    if(retcode == HttpStatus.SC_OK) {
      InputStream is = httpMethod.getResponseBodyAsStream();
      try {
        JAXBContext context = JAXBHelper.getJAXBContext(outputClass.getPackage().getName());
        Unmarshaller um = context.createUnmarshaller();
        ret = um.unmarshal(is);
        // The bare value is returned rather than the wrapper; outputClass.cast throws
        // ClassCastException if the reply is of another type.
        if(ret instanceof JAXBElement)
          ret = ((JAXBElement)ret).getValue();
      } catch(JAXBException e) {
        IOException ee = new IOException("JAXB unmarshal FAILED. Method: " + inputClazz);
        ee.initCause(e);
        throw ee;
      }
    } else if(retcode >= 400) {
      // For a status of 400 or higher, the body holds a serialized exception. Here the method is
      // given the output class's simple name instead of a method name. The connection stays
      // recorded in tmethod and is released by this thread's next executeMethod.
      throw unserializeException(publicName, outputClass.getSimpleName(), httpMethod.getResponseBodyAsStream());
    }

    /* Releasing the connection returns it to the pool; the response stream
     * is no longer readable afterwards.
     * */
    httpMethod.releaseConnection();
    // tmethod is cleared once the connection has been released, so the next executeMethod does not
    // release this method a second time.
    tmethod.set(null);
    return outputClass.cast(ret);
  }

  /**
   * One Dispatch is created per name with timeout 0, so a duplicate name yields a duplicate call.
   * invokeAll blocks until every task ends, and each Future then holds either the reply or the
   * exception that Dispatch returned. An interrupt while waiting is rethrown as a
   * RuntimeException.
   */
  public static List<Future<Object>> broadcast(Object message, String method, Collection<String> names) {
    Collection<Callable<Object>> callables = new LinkedList<Callable<Object>>();
    for(String publicName: names) {
      callables.add(new Dispatch(message, method, publicName, 0));
    }

    try {
      return broadcastPool.invokeAll(callables);
    }catch(InterruptedException e) {
      throw new RuntimeException(e);
    }
  }
  static class Dispatch implements Callable<Object> {
    private Object message;
    private String method;
    private String publicName;
    private int timeout;

    public Dispatch(Object message, String method, String publicName, int timeout) {
      this.message = message;
      this.method = method;
      this.publicName = publicName;
      this.timeout = timeout;
    }

    /**
     * The exception is returned as a value instead of thrown, so Future.get never throws
     * ExecutionException for a failed call; callers must test the result with instanceof
     * Exception. Error is a RuntimeException, so it is caught here too.
     */
    public Object call() {
      try {
        return dispatch(publicName, method, message, timeout);
      } catch(Exception e) {
        return e;
      }
    }
  }

  /** Sends a Bee message to the service at the given public name and returns
   * the response body stream. */
  public static InputStream dispatch(BeeMessage message, String publicName) throws IOException {
    return dispatch(message, publicName, 0);
  }
  /**
   * The URL is the directory URL plus '/' plus message.className. With no arguments a GET is sent;
   * otherwise a form POST is built from the arguments.
   */
  public static InputStream dispatch(BeeMessage message, String publicName, int timeout) throws IOException{
    // The test target gets no timeout.
    if(testTarget != null) return testTarget.dispatch(message, publicName);

    String url = Directory.urlsByPublicName.get(publicName);
    if(url == null)
      throw new NoSuchElementException("Public name "+publicName+" not in directory");

    HttpMethod method = null;
    if(message.arguments == null) {
      method = wrapper.newGetMethod(url+'/'+message.className);
    } else {
      PostMethod request = wrapper.newPostMethod(url+'/'+message.className);
      // arguments is a flat list of names and values, so its length must be even: four entries
      // give two pairs, (a0,a1) and (a2,a3).
      NameValuePair[] data = new NameValuePair[message.arguments.length/2];
      for(int i=0;i<message.arguments.length;i+=2)
        data[i/2] = new NameValuePair(message.arguments[i], message.arguments[i+1]);
      request.setRequestBody(data);
      method = request;
    }
    // Forces HTTP/1.1 for this request.
    method.getParams().setVersion(org.apache.commons.httpclient.HttpVersion.HTTP_1_1);
    // no retry, even if the request was already sent
    method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
        new DefaultHttpMethodRetryHandler(0, false));
    // timeout (0 is infinity)
    method.getParams().setSoTimeout(timeout);

    try {
      // can send many errors (timeout, socket err, etc)
      executeMethod(method);
      int returnCode = method.getStatusCode();
      // Error is not an IOException, so the catch below skips it and the connection stays in
      // tmethod until this thread's next executeMethod.
      if(returnCode >= 400)
        throw new Error("Error: "+method.getResponseBodyAsString());
      // This stream handles connection release
      return method.getResponseBodyAsStream();
    } catch (IOException e) {
      // The connection is released because the failed method is not returned to the caller; the
      // Error carries only the message text. On success the returned stream still belongs to the
      // method in tmethod, so the caller must finish reading it before this thread dispatches
      // again.
      method.releaseConnection();
      throw new Error("Error: "+e.getMessage());

    }
  }

  /**
   * The method is recorded in tmethod before it runs, so that even when the wrapper throws, the
   * thread's next call still releases it. The trace event is named "http.execute." plus the
   * request path and is closed in the finally block whatever the outcome.
   */
  public static InputStream executeMethod(HttpMethod method) throws IOException {
    EventsTracer.startEvent("http.execute."+method.getPath());
    try {
      HttpMethod method_ = tmethod.get();
      if(method_ != null)
        method_.releaseConnection();
      tmethod.set(method);
      wrapper.executeMethod(method);
    } finally {
      EventsTracer.stopEvent();
    }
    return method.getResponseBodyAsStream();
  }

  /** Performs a dispatch of a flea request to a FLIS service. */
  private static Object dispatchFLIS(
      String publicName, String overrideURI,
      Directory.JBeeService service,
      String method, Object input, int timeout) throws IOException {
    // Input must be null or a FleaMessage. With no input, a POST with no body is sent to
    // url/method.
    Object ret = null;
    if(service.serviceHelperClass == null)
      throw new IllegalArgumentException("Service "+publicName+" doesn't have a FLIS client class");
    if(input != null && ! (input instanceof FleaMessage))
      throw new IllegalArgumentException("Input of a FLIS service must be a FLEA message: "+input.getClass());
    PostMethod httpMethod = wrapper.newPostMethod((overrideURI==null ? service.url:overrideURI)+'/'+method);
    if(input != null) {
      httpMethod.setRequestEntity(new FleaRequestEntity((FleaMessage)input));
      httpMethod.setRequestHeader("Content-Type", "application/x-dalvaza-flea");
      httpMethod.getParams().setVersion(org.apache.commons.httpclient.HttpVersion.HTTP_1_1);
      // Chunked transfer sends the body without a Content-Length, so the message can be written
      // without first knowing its size.
      httpMethod.setContentChunked(true);
    }
    httpMethod.getParams().setSoTimeout(timeout);

    executeMethod(httpMethod);
    int retcode = httpMethod.getStatusCode();
    // On 204 the method stays in tmethod, and the next executeMethod on this thread releases it.
    if(retcode == HttpStatus.SC_NO_CONTENT)
      return null;

    if(retcode >= HttpStatus.SC_BAD_REQUEST)
      throw unserializeException(publicName, method, httpMethod.getResponseBodyAsStream());
    if(retcode == HttpStatus.SC_OK) {
      try {
        InputStream is = httpMethod.getResponseBodyAsStream();
        FleaInputStream fis = new FleaInputStream(is);
        // A new helper instance is made for each call; a null output class means the method has no
        // reply body, so ret stays null.
        FLISServiceHelper fsc = (FLISServiceHelper) service.serviceHelperClass.newInstance();
        Class<?> outputClass = fsc.getOutputClass(method);
        if(outputClass != null) {
          FleaMessage fleaRet = (FleaMessage) outputClass.newInstance();
          // The message reads its own fields from the stream.
          fleaRet.fleaDeserialize(fis);
          ret = fleaRet;
        }
      } catch(IllegalAccessException e) {
        throw new Error("FLIS instantiation failed", e);
      } catch(InstantiationException e) {
        throw new Error("FLIS instantiation failed", e);
      }
    }
    httpMethod.releaseConnection();
    tmethod.set(null);
    return ret;
  }

  /** Used for streaming flis result. */
  public static class DirectoryRPCStream {
    /**
     * Set once hasNext sees the end of the stream, or when close is called.
     */
    private boolean finished = false;
    private final FleaInputStream fis;
    private final PostMethod httpMethod;
    private final Class<?> outputClass;
    /**
     * The output class is worked out once here from the service helper, and each readNext then
     * reuses it.
     */
    public DirectoryRPCStream(FleaInputStream fis, PostMethod httpMethod,Directory.JBeeService service,
        String method) {
      this.fis = fis;
      this.httpMethod = httpMethod;
      try {
        FLISServiceHelper fsc = (FLISServiceHelper) service.serviceHelperClass.newInstance();
        outputClass = fsc.getOutputClass(method);
      } catch(IllegalAccessException e) {
        throw new Error("FLIS instantiation failed", e);
      } catch(InstantiationException e) {
        throw new Error("FLIS instantiation failed", e);
      }
    }
    public boolean hasNext() throws IOException {
      // Once atEnd has reported true, the stream is not queried again.
      if(!finished)
        finished = fis.atEnd();
      return !finished;
    }
    /**
     * The finished flag is not checked here, so callers should call hasNext before each read.
     * Returns null when the method has no output class.
     */
    public Object readNext() throws IOException {
      Object ret = null;
      try {
        if(outputClass != null) {
          FleaMessage fleaRet;
          fleaRet = (FleaMessage) outputClass.newInstance();
          fleaRet.fleaDeserialize(fis);
          ret = fleaRet;
        }
      } catch(IllegalAccessException e) {
        throw new Error("FLIS instantiation failed", e);
      } catch(InstantiationException e) {
        throw new Error("FLIS instantiation failed", e);
      }
      return ret;
    }
    /**
     * The caller owns the connection, because dispatchFLISStreamed clears tmethod; only this call
     * releases it.
     */
    public void close() {
      finished = true;
      httpMethod.releaseConnection();

    }
  }

  private static DirectoryRPCStream dispatchFLISStreamed(String publicName, Directory.JBeeService service,
      String method, Object input) throws IOException {
    // Unlike dispatchFLIS, this sets no socket timeout and always uses service.url.
    DirectoryRPCStream ret = null;
    if(service.serviceHelperClass == null)
      throw new IllegalArgumentException("Service "+publicName+" doesn't have a FLIS client class");
    if(input != null && ! (input instanceof FleaMessage))
      throw new IllegalArgumentException("Input of a FLIS service must be a FLEA message: "+input.getClass());
    PostMethod httpMethod = wrapper.newPostMethod(service.url+'/'+method);
    if(input != null) {
      httpMethod.setRequestEntity(new FleaRequestEntity((FleaMessage)input));
      httpMethod.setRequestHeader("Content-Type", "application/x-dalvaza-flea");
      httpMethod.getParams().setVersion(org.apache.commons.httpclient.HttpVersion.HTTP_1_1);
      httpMethod.setContentChunked(true);
    }
    executeMethod(httpMethod);
    int retcode = httpMethod.getStatusCode();
    if(retcode == HttpStatus.SC_NO_CONTENT)
      return null;

    if(retcode >= HttpStatus.SC_BAD_REQUEST) {
      throw unserializeException(publicName, method, httpMethod.getResponseBodyAsStream());
    }
    if(retcode == HttpStatus.SC_OK) {
      InputStream is = httpMethod.getResponseBodyAsStream();
      // The buffer lets FleaInputStream check atEnd between messages without reading straight from
      // the socket each time.
      FleaInputStream fis = new FleaInputStream(new BufferedInputStream(is));
      ret = new DirectoryRPCStream(fis, httpMethod, service, method);
    }
    // Clearing tmethod hands the connection to the returned stream, so a later dispatch on this
    // thread cannot release it in the middle of iteration.
    tmethod.set(null);
    return ret;
  }


  /** Performs a dispatch of JAXB XML-serialized Java objects to a JBee service */
  private static Object dispatchBee(
      String publicName, String overrideURI,
      Directory.JBeeService service,
      String method, Object input, int timeout) throws IOException {
    // The body is built in one of three ways: the given input as JAXB, an empty text/xml body when
    // the helper reports no input class, or a default instance of the input class when no input is
    // given.
    Object ret = null;
    if(service.serviceHelperClass == null)
      throw new IllegalArgumentException("Service "+publicName+" doesn't have a Bee service helper class");
    try {
      BeeServiceHelper bsc = (BeeServiceHelper) service.serviceHelperClass.newInstance();
      PostMethod httpMethod = wrapper.newPostMethod((overrideURI==null ? service.url:overrideURI)+'/'+method);
      if(input != null) {
        String clazz = input.getClass().getSimpleName();
        String ns    = input.getClass().getPackage().getName();

        JAXBElement je = new JAXBElement(
            new QName("exa:"+ns,clazz),
            input.getClass(),
            input);
        JAXBElementRequestEntity jaxb = new JAXBElementRequestEntity(je, ns);
        httpMethod.setRequestEntity(jaxb);
      } else if(bsc.getInputClass(method) == null) {
        httpMethod.setRequestEntity(new StringRequestEntity("", "text/xml", null));
      } else {
        // For a method "getUser" with input package "com.x", this loads com.x.GetUser and sends a
        // new default instance.
        String clazz = Character.toUpperCase(method.charAt(0)) + method.substring(1);
        String ns    = bsc.getInputPackage(method);
        // The context class loader is used and the class is not initialized at load time (false);
        // newInstance then initializes it.
        Class<?> inputClazz = Class.forName(ns+"."+clazz, false, Thread.currentThread().getContextClassLoader());
        Object inputObject = inputClazz.newInstance();
        JAXBElement je = new JAXBElement(
            new QName("exa:"+ns,clazz),
            inputClazz, inputObject);
        JAXBElementRequestEntity jaxb = new JAXBElementRequestEntity(je, inputObject.getClass().getPackage().getName());
        httpMethod.setRequestEntity(jaxb);
      }
      httpMethod.getParams().setSoTimeout(timeout);
      executeMethod(httpMethod);
      int retcode = httpMethod.getStatusCode();
      if(retcode == HttpStatus.SC_NO_CONTENT)
        return null;

      // Other 2xx and 3xx statuses leave ret null, and statuses of 400 or higher are turned into a
      // RemoteException.
      if(retcode == HttpStatus.SC_OK) {
        InputStream is = httpMethod.getResponseBodyAsStream();
        try {
          Class<?> outputClass = bsc.getOutputClass(method);
          if(outputClass != null) {
            JAXBContext context = JAXBHelper.getJAXBContext(outputClass.getPackage().getName());
            Unmarshaller um = context.createUnmarshaller();
            ret = um.unmarshal(is);
            if(ret instanceof JAXBElement)
              ret = ((JAXBElement)ret).getValue();
          }
        } catch(JAXBException e) {
          IOException ee = new IOException("JAXB unmarshal FAILED. Method: " + method);
          ee.initCause(e);
          throw ee;
        }
      } else if(retcode >= HttpStatus.SC_BAD_REQUEST) {
        throw unserializeException(publicName, method, httpMethod.getResponseBodyAsStream());
      }
      // If unmarshalling throws before this point, the connection stays in tmethod until this
      // thread's next executeMethod.
      httpMethod.releaseConnection();
    } catch(ClassNotFoundException e) {
      throw new Error("JAXB serialization failed", e);
    } catch(IllegalAccessException e) {
      throw new Error("JAXB serialization failed", e);
    } catch(InstantiationException e) {
      throw new Error("JAXB serialization failed", e);
    }

    tmethod.set(null);
    return ret;
  }

  /** Performs a dispatch of JAXB XML-serialized Java objects to a SOAP service */
  private static Object dispatchSoap(
      String publicName, String overrideURI,
      Directory.JBeeService service,
      String method, Object input, int timeout) throws IOException {
    try { 

      // A new relay is made for each call, using the shared SoapHandler and the override URI when
      // one is given.
      SOAPHandler.SOAPRelay relay = SoapHandler.new SOAPRelay(overrideURI==null ? service.url:overrideURI);
      return relay.call(method, input, timeout);

    } catch(JAXBException e) {
      throw new Error("JAXB serialization failed", e);
    } catch(SOAPException e) {
      // The SOAP failure becomes the cause of an IOException that has no message of its own.
      IOException ioe = new IOException();
      ioe.initCause(e);
      throw ioe;
    }
  }
  /**
   * The connection factory sends every request through executeMethod, so SOAP calls share the
   * wrapper, the tracing and the per-thread release used by the other paths.
   */
  private static SOAPHandler SoapHandler = new SOAPHandler(new HttpClientSOAPConnectionFactory(
    new HttpClientSOAPConnectionFactory.MethodExecutor() {
      @Override
      public InputStream executeMethod(HttpMethod pm) throws IOException {
        return DirectoryRPC.executeMethod(pm);
      }
    }
  ));


  /** Used by unit test */
  public interface DispatchTarget {
    /**
     * Receives the typed dispatch calls but no override URI.
     */
    public Object dispatch(
        String publicName, String method, Object input,
        int timeout) throws IOException;
    public InputStream dispatch(BeeMessage message, String publicName)
        throws IOException;
  }
  /**
   * Static and global: it affects all threads, and passing null returns to normal network
   * dispatch.
   */
  public static void setTarget(DispatchTarget _target) {
    testTarget = _target;
  }

  /**
   * The exception is returned rather than thrown, so each caller writes throw; reading the body
   * can itself fail with IOException.
   */
  private static RemoteException unserializeException(String publicName, String method, InputStream in) throws IOException {
    return new RemoteException("Remote procedure call to "+publicName+"/"+method+"  failed", TypedExceptionUtils.unserialize(in));
  }

  /**
   * A single client wrapper shared by every dispatch, so auth settings and connection handling
   * apply process-wide.
   */
  private static HttpClientWrapper wrapper = new HttpClientWrapper();
  /** Static pool that posts messages to many external bees asynchronously. */
  private static ExecutorService broadcastPool = Executors.newFixedThreadPool(16, r -> { Thread t = new Thread(r); t.setDaemon(true); return t; });
  /** Test target that replaces normal operation of the API if needed. */
  static DispatchTarget testTarget = null;
  /** Save the current HTTP method so that client can just release the connection. */
  static ThreadLocal<HttpMethod> tmethod = new ThreadLocal<HttpMethod>();
}
