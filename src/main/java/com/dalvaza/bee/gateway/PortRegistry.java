/*
 * Builds, once per process, a lookup from SOAP port interface class names to client ports that are
 * created lazily, using a directory extract that lists products, hosts, processes, servers and
 * services. The initialize overloads choose where the extract comes from: a local Directory when
 * the queen key DIRECTORY is set, otherwise the gateway's directory web service at baseUrl plus
 * /directory/index.wsdl. load walks the extract and derives service and port class names from each
 * schema name. It stores reflection handles in PortEntry objects, whose ports are only built on
 * their first getPort call. getInstance triggers initialization on demand, and every path shares
 * the static instance_, initialized and shouldRetryToInitialize.
 */
package com.dalvaza.bee.gateway;

import com.dalvaza.bee.ConfigCryptoHelper;
import com.dalvaza.bee.Directory;
import com.dalvaza.bee.KeyNotFoundException;
import com.dalvaza.bee.Queen;

import exa.bee.BeeHost;
import exa.bee.BeeProcess;
import exa.bee.BeeServer;
import exa.bee.BeeService;
import exa.bee.DirectoryExtract;
import exa.bee.GetServices;
import exa.bee.Product;
import exa.bee.service.DirectoryService;
import exa.bee.service.DirectoryServiceService;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;

import org.apache.log4j.Logger;

public class PortRegistry {
	
	public static boolean isHostedMode = false;

	private static Logger log = Logger.getLogger("bee.directory");
	/**
	 * Set only at the end of a completed load; once true, initialize(extract, ...) returns without
	 * loading again.
	 */
	private static boolean initialized = false;
	/**
	 * Set when the directory web service call fails with WebServiceException; getInstance then
	 * reports the registry as not initialized rather than as an initialization error.
	 */
	private static boolean shouldRetryToInitialize = false;
	private static PortRegistry instance_;
	
	/**
	 * getGatewayUrl returns null when a key is missing; with a local directory, load then uses
	 * each service's own host URL and no credentials.
	 */
	public static boolean initialize() {
		return initialize(getGatewayUrl());
	}
	
	/**
	 * Credentials come from the main ConfigCryptoHelper in clear form.
	 */
	public static boolean initialize(String baseUrl) {
		return initialize(baseUrl,
		        ConfigCryptoHelper.mainInstance().getClearGatewayLogin(),
		        ConfigCryptoHelper.mainInstance().getClearGatewayPassword());
	}
	
	/**
	 * Try to figure out a good directory extract and rebuild a port registry
	 * @param baseUrl
	 * @param login
	 * @param password
	 * @return true if init succeeded
	 */
	public static boolean initialize(String baseUrl, String login, String password) {

		DirectoryExtract directoryExtract = null;
		// A non-null DIRECTORY key means a local directory extract is used instead of asking the
		// gateway; any failure here is fatal rather than falling back.
		try {
		  if (Queen.getKey("DIRECTORY", null) != null) // else ask the gateway's directory service
		    directoryExtract = Directory.getExtract();
		} catch (Exception e) {
			throw new RuntimeException("Fatal error, failed to get directory extract",e);
		}
		
		// Success is judged by instance_, because the overloads below report failure by leaving it
		// null, not by a return value.
		if (directoryExtract != null) {
			initialize(directoryExtract,baseUrl, login, password);
			return (instance_ != null);
		} else {
		  try {	
		    initialize(new URL(baseUrl + "/directory/index.wsdl"), baseUrl, login, password);
		  } catch(MalformedURLException e) {
		    log.error("Failed to initialize PortRegistry", e);
		  }
			return (instance_ != null);
		}
	}

	/**
	 * Computes GW URL from queen keys
	 * @return the gateway URL, or null if the keys are missing or invalid
	 */
	public static String getGatewayUrl() {
     URL url;
     try {
       url = new URL(
          Queen.getStringKey("gateway.scheme"),
          Queen.getStringKey("gateway.host"),
          Integer.parseInt(Queen.getStringKey("gateway.port")),
          "");
       return url.toExternalForm();
     } catch (KeyNotFoundException e) {
       return null;
     } catch (MalformedURLException e) {
      return null;
    }
	}
	
	
	/**
	 * Holds either a ready port or the reflection pieces needed to build one on demand for one
	 * mount point.
	 */
	static class PortEntry {
		String mountPoint;
		private Object port;
		URL serviceUrl;
		QName sqname;
		Constructor<?> serviceConstructor;
		Method getPortMethod;
		String login;
		String password;
		
		/**
		 * Used when a port object already exists; getPort then returns it as is.
		 */
		PortEntry(String mountPoint, Object port) {
			this.mountPoint = mountPoint;
			this.port = port;
		}
		
		public PortEntry(final String mountPoint, final Constructor<?> serviceConstructor, final URL serviceUrl, final QName sqname, final Method getPortMethod, final String login, final String password) {
			this.mountPoint=mountPoint;
			this.serviceUrl=serviceUrl;
			this.sqname=sqname;
			this.getPortMethod=getPortMethod;
			this.serviceConstructor=serviceConstructor;
			this.login = login;
			this.password = password;
		}

		/**
		 * Synchronized, so concurrent first calls build the port only once per entry. Basic
		 * credentials are the JVM-wide default Authenticator only while the service object is
		 * constructed, which reads the WSDL, and are reset in finally. The same credentials then
		 * go into the port's request context for SOAP calls. Reflection failures propagate to the
		 * caller.
		 */
		public synchronized Object getPort() throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
			if(null == port) {
				Object soapService = null;
				if (login != null && password != null) {
					Authenticator.setDefault (new BasicAuthenticator (login, password));
				}
				try {
					soapService = serviceConstructor.newInstance(serviceUrl, sqname);
					port = getPortMethod.invoke(soapService);
				} catch (InstantiationException e) {
					throw new RuntimeException("Failed to create SOAP port", e);
				} finally {
					if (login != null && password != null) {
						Authenticator.setDefault(null);
					}
				}
				// Store username and password in the context
				BindingProvider provider = (BindingProvider) port;
				provider.getRequestContext().put(BindingProvider.USERNAME_PROPERTY, login);
				provider.getRequestContext().put(BindingProvider.PASSWORD_PROPERTY, password);				
			}
			return port;
		}
	}
	
	/**
	 * Keyed by the fully qualified port interface name; each list keeps entries in extract order,
	 * one per mount point.
	 */
	private HashMap<String, ArrayList<PortEntry>> serviceMountPoints_;
		
	private PortRegistry(HashMap<String, ArrayList<PortEntry>>  serviceMountPoints) {
		serviceMountPoints_ = serviceMountPoints;
	} 
	
	/**
	 * Initializes with the default gateway settings on first use; an attempt that leaves instance_
	 * null is tried again on the next call.
	 */
	public static PortRegistry getInstance() throws PortNotFoundException {
		if(instance_ == null) { initialize(); }
		if(instance_ == null) {
			if(shouldRetryToInitialize){
				log.warn("The instance of port registry is not initialized");
				throw new PortNotFoundException("port.registry.not.initialized");
			}else{
				log.warn("The instance of port registry is not properly initialized");
				throw new PortNotFoundException("port.registry.initialisation.error");
			}
		}
		return instance_;
	}
	
	public static void initialize(URL directoryServiceURL, final String baseUrl) {
		initialize(directoryServiceURL, baseUrl, null, null);
	}

	/**
	 * Fetches the extract from the gateway's directory SOAP service. Credentials are the default
	 * Authenticator only while the service reads its WSDL, then sit in the port's request context
	 * for the getServices call.
	 */
	public static void initialize(URL directoryServiceURL, final String baseUrl, final String login, final String password) {
		
		try {  
			final QName qname=new QName("exa:exa.bee", "DirectoryServiceService"); 
			if (login != null && password != null) {
				Authenticator.setDefault (new BasicAuthenticator (login, password));
			}
			DirectoryServiceService service;
			try {
				service = new DirectoryServiceService(directoryServiceURL,qname);
			} finally {
				if (login != null && password != null) {
					Authenticator.setDefault(null);
				}
			}
			DirectoryService directory = service.getDirectoryServicePort();
			((BindingProvider) directory).getRequestContext().put(BindingProvider.USERNAME_PROPERTY, login);
			((BindingProvider) directory).getRequestContext().put(BindingProvider.PASSWORD_PROPERTY, password);
			DirectoryExtract extract = null;
			extract = directory.getServices(new GetServices());
			initialize(extract, baseUrl, login, password);
		} catch (WebServiceException e) {
			// Treated as the directory not being ready yet: logged and flagged for retry, with
			// instance_ left null.
			log.warn("Mercury directory is not ready", e);
			shouldRetryToInitialize=true;
		} catch (Exception e) {
			// Any other failure, including one from load, aborts with a RuntimeException.
			throw new RuntimeException("Failed to initialize PortRegistry", e);
		} 
	}
	
	/**
	 * The synchronized initialized check makes concurrent callers load at most once through here;
	 * every Throwable from load is wrapped.
	 */
	public static synchronized void initialize(final DirectoryExtract extract, final String baseUrl, final String login, final String password) {
		
		try {
			if(initialized) { 
				return;
			}
			load(extract, baseUrl, login, password);
		} catch (Throwable t) {
			throw new RuntimeException("Fatal error initializing PortRegistry",t);
		}
	}
	

	/**
	 * The map is built locally and published to instance_ only after the whole walk, so an
	 * exception thrown outside the per-service try leaves any earlier instance in place.
	 */
	protected static void load(final DirectoryExtract extract, final String baseUrl, String login, String password) throws Exception {
		
		HashMap<String, ArrayList<PortEntry>>  serviceMountPoints = new HashMap< String, ArrayList< PortEntry > >(); 
		for(Product product : extract.getProduct()) {
			for (BeeHost host : product.getBeeHost()) {
				for (BeeProcess process : host.getBeeProcess()) {
					for (BeeServer server : process.getBeeServer()) {
						
						// Ignore non-HTTP and no SOAP interfaces
						if(server.getProtocol().indexOf("http") < 0 && server.getProtocol().indexOf("soap") < 0) {
							continue;
							}
						for (BeeService beeService : server.getBeeService()) {
							// Skip schema-less, flis or internal services
							if(beeService.getSchemaName() == null || beeService.getSchemaName().equals("NONE") 
								|| (beeService.getType() != null && beeService.getType().equals("flis")) 
								|| beeService.getName().equals("/mami_internal/indexing") 
								|| beeService.getName().equals("/mami_internal/master") 
								|| beeService.getName().equals("/mami_internal/search") 
								|| beeService.getName().equals("/mami_internal/connect")) {
								continue;
							}
                                                        // Adds a leading slash so both URL forms below are
                                                        // well formed, e.g. mami/search becomes
                                                        // /mami/search.
                                                        String beeServicePath=beeService.getName();
                                                        if (!beeServicePath.startsWith("/"))
                                                          beeServicePath = '/' + beeServicePath;

							  
							String beeServiceURL = new URL("http", host.getName(), server.getPort(), beeServicePath).toExternalForm();
							
							if (log.isDebugEnabled()) {
								log.debug(beeService.getName() + " --> " + beeServiceURL);
							}
							
							// With a gateway, each service is reached at baseUrl plus its path.
							// Without one, credentials are cleared; login and password are
							// parameters, so this holds for every later service in the walk.
							if (baseUrl != null) {
								beeServiceURL = baseUrl + beeServicePath;
							} else { // Do not try to form credentials if baseUrl == null
								login = null;
								password = null;
							}
							
							// Splits at the last dot, e.g. a.b.Foo gives interface
							// a.b.service.Foo, class a.b.service.FooService and namespace exa:a.b.
							// A name without a dot makes substring throw outside the try, ending
							// the load.
							int index = beeService.getSchemaName().lastIndexOf('.');
							String pkg = beeService.getSchemaName().substring(0, index);
							String portName = beeService.getSchemaName().substring(index + 1);
							String serviceName = portName + "Service"; 
							String portClassName = pkg + ".service." + portName;
							String serviceClassName = pkg + ".service." + serviceName;
							ArrayList<PortEntry> mountPoints = serviceMountPoints.get(portClassName);
							
							// If the class lookup below fails, this list stays empty, which is why
							// lookups check size() as well as null.
							if(mountPoints == null) {
								mountPoints = new ArrayList<PortEntry>();
								serviceMountPoints.put(portClassName, mountPoints);
							}
							QName sqname=new QName("exa:" + pkg, serviceName);
							try {
								PortEntry entry = null;
								if(entry == null) {
									// Loaded and initialized through the thread's context class
									// loader; a missing class is logged and the service skipped.
									Class<?> clazz = Class.forName(serviceClassName, true, Thread.currentThread().getContextClassLoader());
									// Well ok then instantiate a client
									java.lang.reflect.Method method = clazz.getMethod("get" + portName + "Port");
									URL serviceUrl = null;
									// These paths publish their WSDL under /soap/index.wsdl, and
									// all others under /index.wsdl. The searchui check keeps
									// mami/searchui, which also contains mami/search, on the plain
									// form.
									if(beeServiceURL.contains("mami/indexing")  ||
											beeServiceURL.contains("mami/datamodel") ||
											beeServiceURL.contains("mami/master") ||
											beeServiceURL.contains("mami/linguistic") ||
											beeServiceURL.contains("mami/resourcemanager") ||
											beeServiceURL.contains("mami/connect") ||
											beeServiceURL.contains("mami/indexunits") ||
											beeServiceURL.contains("mami/consolidation") ||
											beeServiceURL.contains("mami/thumbnails") ||
											beeServiceURL.contains("mami/licenseserver") ||
											beeServiceURL.contains("mami/adminui") ||
											beeServiceURL.contains("mami/search") && !beeServiceURL.contains("mami/searchui")) {
											serviceUrl = new URL(beeServiceURL + "/soap/index.wsdl");
									}
									else {
									serviceUrl = new URL(beeServiceURL + "/index.wsdl");
									}
									// Get the service constructor and the get port method with reflection
									Constructor<?> constructor = clazz.getConstructor(URL.class, QName.class);
									// The mount point stored is the raw service name, not the
									// slash-prefixed path.
									entry = new PortEntry(beeService.getName(), constructor, serviceUrl, sqname, method, login, password);
									mountPoints.add(entry);
								}
							} catch (ClassNotFoundException e) {
							    // Missing classes for names containing mami are warned about;
							    // others are only debug-logged.
							    if(serviceName.contains("mami")){
							        log.warn("Service " + serviceName + " not mounted in PortRegistry (no class)");
							    }else{
							        log.debug("Service " + serviceName + " not mounted in PortRegistry (no class)");
							    }
							} catch (Exception e) {
								log.error("Unknown exception while loading service " + serviceName, e);
							} 
						}
					}
				}
			}
		}
		
		instance_ = new PortRegistry(serviceMountPoints);
		initialized = true;
	}

	/**
	 * Uses the first registered mount point and builds its port on first use; any build failure is
	 * logged and reported as PortNotFoundException.
	 */
	public final <T> T getPort(Class<T> portClass) throws PortNotFoundException {
		T port = null;
		ArrayList<PortEntry> ports = serviceMountPoints_.get(portClass.getName());
		if(ports == null || ports.size() == 0) {
			throw new PortNotFoundException();
		}
		try {
			port = (T) ports.get(0).getPort();
		} catch (Exception e) {
			log.error("PortRegistry getPort error: " + portClass.getCanonicalName(), e);
			throw new PortNotFoundException();
		}
		return port;
	}

	/**
	 * Matches the mount point exactly, in registration order. The first match is used even if
	 * building its port fails, leaving port null, so that case and no match both end in
	 * PortNotFoundException.
	 */
	public final <T> T getPort(String mountPoint, Class<T> portClass) throws PortNotFoundException {
		T port = null;
		ArrayList<PortEntry> ports = serviceMountPoints_.get(portClass.getName());
		if(ports == null || ports.size() == 0) {
			throw new PortNotFoundException();
		}
		for(PortEntry entry : ports) {
			if(entry.mountPoint.compareTo(mountPoint) != 0) {
				continue;
			}
			try {
				port = (T) entry.getPort();
			} catch(Exception e) {
				log.error("PortRegistry getPort: " + mountPoint, e); 
			}
			break;
		}
		if(port == null) {
			throw new PortNotFoundException();
		}
		return port;
	}	
	
	/**
	 * Returns mount point names in registration order, duplicates included.
	 */
	public final String[] listMountPoints(Class<?> portClass) throws PortNotFoundException {
		ArrayList<PortEntry> ports = serviceMountPoints_.get(portClass.getName());
		if(ports  == null || ports.size() == 0) {
			throw new PortNotFoundException();
		}
		ArrayList<String> mountPoints = new ArrayList<String>();
		
		for(PortEntry entry : ports) {
			mountPoints.add(entry.mountPoint);
		}
		return mountPoints.toArray(new String[ports.size()]);
	}
	
	public static boolean isInitialized() {
		return initialized;
	}	
	
}
