/*
 * Calls a remote Bee service over HTTP and turns its reply into Java objects. A subclass passes a
 * helper class, which is instantiated here and maps each method name to the JAXB class of its
 * output. dispatch builds a POST that carries the input as JAXB XML, or a GET when there is no
 * input, and sends it through the HttpClientWrapper. It unmarshals a 200 reply, returns null for
 * 204 and throws a RemoteException for status 400 and above. The connection is released in every
 * case.
 */
package com.dalvaza.bee;

import com.dalvaza.io.HttpClientWrapper;
import com.dalvaza.util.EventsTracer;
import com.dalvaza.util.TypedExceptionUtils;
import com.dalvaza.xml.JAXBHelper;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpVersion;
import org.apache.commons.httpclient.methods.PostMethod;

/** When extending this class, do not have any other PUBLIC method than those allowed by soap generated client except possibly
 * a constructor taking serviceUrl (do NOT change the strings though)
 *
 *
 */
public class BeeServiceClient  {
  /** Base class for errors thrown by the SOAP clients.
   * This more or less is RuntimeException except clients can recognize them.
    */
  public static class Error extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public Error(String s) { super(s); }
    public Error(Throwable t) { super(t); }
    public Error(String s, Throwable t) { super(s,t); }
  };

  protected BeeServiceClient(Class<?> serviceHelperClass) {
    try {
      // The helper class must have an accessible no-argument constructor. Any reflective failure,
      // including a failed cast to BeeServiceHelper, is wrapped in a RuntimeException.
      this.helper=(BeeServiceHelper) serviceHelperClass.newInstance();
    } catch(Exception e) {
      throw new RuntimeException("Instantiation failed", e);
    }
  }

  public BeeServiceClient(String serviceUrl, Class<?> serviceHelperClass) {
    // A client built with the protected constructor alone has a null serviceUrl, and dispatch
    // rejects it until serviceUrl is assigned.
    this(serviceHelperClass);
    this.serviceUrl=serviceUrl;
  }

  protected HttpClientWrapper wrapper=new HttpClientWrapper();
  protected BeeServiceHelper helper;
  protected String serviceUrl;

  /** Calls the given method of the remote service and returns its unmarshalled result.
   */
  public Object dispatch(String method, Object input, int timeout) throws IOException, Exception {
    // Delegates with useHttpGet set to false.
    return dispatch(method, input, timeout, false);
  }

  public Object dispatch(String method, Object input, int timeout, boolean useHttpGet) throws IOException {
    if(serviceUrl==null)
      throw new IllegalArgumentException("No URL for Bee service");
    if(helper==null)
      throw new IllegalArgumentException("Service "+serviceUrl+" doesn't have a Bee service helper class");
    Object ret=null;


    HttpMethod httpMethod=null;

    try {
      // The request URL is the service URL and the method name joined by a slash, so "base" and
      // "getFoo" give "base/getFoo".
      httpMethod=prepareMethod(serviceUrl+"/"+method, input, timeout);

      int retcode=0;
      // stopEvent runs in a finally block, so every startEvent is matched even when executeMethod
      // throws.
      EventsTracer.startEvent("http.bee."+httpMethod.getPath());
      try {
        retcode=wrapper.executeMethod(httpMethod);
      }
      finally {
        EventsTracer.stopEvent();
      }

      if(retcode==HttpStatus.SC_NO_CONTENT) 
      {
          // For a 204 reply the finally block below still releases the connection before null is
          // returned.
          return null;
      }
      if(retcode==HttpStatus.SC_OK){
        InputStream is=httpMethod.getResponseBodyAsStream();
        JAXBContext context;
        Unmarshaller um;
        try {
          Class<?> outputClass = helper.getOutputClass(method);
          // If the helper has no output class for this method, a 200 reply is left unread and null
          // is returned.
          if(outputClass != null) {
            context=JAXBHelper.getJAXBContext(outputClass.getPackage().getName());
            um= context.createUnmarshaller();
            ret=um.unmarshal(is);
            // The unmarshaller can return the bound object wrapped in a JAXBElement, so it is
            // unwrapped and callers always receive the value itself.
            if(ret instanceof JAXBElement<?>) {
              ret= ((JAXBElement<?>)ret).getValue();
            }
          }
        }
        catch (JAXBException e) {
          // Unmarshalling errors are rethrown as IOException with the JAXBException kept as the
          // cause, matching the method's throws clause.
          IOException ee = new IOException("JAXB unmarshal FAILED. Method: "+method);
          ee.initCause(e);
          throw ee;
        }
      }
      else if(retcode>=400){
        throw unserializeException(httpMethod.getResponseBodyAsStream(), retcode);
      }
      
    } catch(InstantiationException e) {
      // These reflective exceptions can only come from prepareMethod and are wrapped in the
      // unchecked Error that clients recognize.
      throw new Error("JAXB serialization failed", e);
    } catch (IllegalAccessException e) {
      throw new Error("JAXB serialization failed", e);
    } catch (ClassNotFoundException e) {
      throw new Error("JAXB serialization failed", e);
    }
    finally {
      // httpMethod stays null only if prepareMethod failed, so the release is skipped exactly when
      // no connection was prepared.
      if(httpMethod!=null)
        httpMethod.releaseConnection();
    }
    return ret;
  }

  protected HttpMethod prepareMethod(String method, Object input, int timeout) throws ClassNotFoundException, InstantiationException,
  IllegalAccessException {
    HttpMethod httpMethod=null;
    
    // Non-null input becomes an XML POST body, and null input becomes a GET with no body.
    if(input != null) {
      PostMethod phttpMethod=wrapper.newPostMethod(method, timeout);
      String clazz = input.getClass().getSimpleName();
      String ns = input.getClass().getPackage().getName();
      // The element is named after the input's class. For a class a.b.Foo the QName has namespace
      // "exa:a.b" and local name Foo.
      JAXBElement je = new JAXBElement<Object>(new QName("exa:" + ns, clazz), (Class<Object>) input.getClass(), input);
      JAXBElementRequestEntity jaxb = new JAXBElementRequestEntity(je, ns);
      phttpMethod.setRequestEntity(jaxb);
      phttpMethod.setRequestHeader("Content-Type", "text/xml");
      phttpMethod.getParams().setVersion(HttpVersion.HTTP_1_1); // http 1.0 doesn't support chunked requests
      // The body is sent chunked, so its length does not have to be computed before sending.
      phttpMethod.setContentChunked(true);
      httpMethod=phttpMethod;
    } else {
      httpMethod=wrapper.newGetMethod(method, timeout);
    }
    return httpMethod;
  }

  protected static RemoteException unserializeException(InputStream in, int httpStatusCode) {
    // Only a 500 reply is expected to carry a serialized exception. Any other code gives a message
    // alone, for example 404 gives "Remote procedure call failed with status 404: Not Found".
    if(httpStatusCode!=HttpStatus.SC_INTERNAL_SERVER_ERROR)
      return new RemoteException("Remote procedure call failed with status "+httpStatusCode+": "+HttpStatus.getStatusText(httpStatusCode));
    // The body of a 500 reply is read by TypedExceptionUtils.unserialize, which pairs with
    // BeeServiceServlet.serializeException, and becomes the cause of the RemoteException.
    return new RemoteException("Remote procedure call failed with status "+httpStatusCode+": "+HttpStatus.getStatusText(httpStatusCode), TypedExceptionUtils.unserialize(in));
  }
}
