/*
 * Reads and normalizes the directory, then builds one Jetty server for each BeeServer entry of the
 * current process and mounts that entry's services on it: webapps, servlets, filters, SOAP
 * endpoints, Bee servlets and FLIS servlets. DirectoryContext, ServerContext and ServiceContext
 * wrap the directory entries, parse their option strings and carry per-server state such as the
 * servlet handler, handler collection and home-page links while configuration runs. The configure
 * phase fills three shared maps: server to Startable services, object to label, and object to
 * started flag. startBeeServers walks servers in insertion order, starting each server's services
 * and then its HTTP listener. stopBeeServers undoes this in reverse, touching only what actually
 * started.
 */
package com.dalvaza.bee;

import com.dalvaza.bee.gateway.DictFileServerServlet;
import com.dalvaza.bee.gateway.DirectoryGatewayServlet;
import com.dalvaza.bee.gateway.FileServerServlet;
import com.dalvaza.bee.gateway.HomeServiceDescription;
import com.dalvaza.bee.gateway.HomeServlet;
import com.dalvaza.bee.gateway.PortRegistry;
import com.dalvaza.bee.gateway.ResourcesServlet;
import com.dalvaza.bee.services.BeedminXmlIndexServlet;
import com.dalvaza.bee.services.ServicesListServlet;
import com.dalvaza.crypto.X509CertificateUtil;
import com.dalvaza.jetty.RegularSynchronizationQueuedThreadPool;
import com.dalvaza.jetty.SslContextFactoryFactory;
import com.dalvaza.jetty.event.ExitOnErrorLifeCycleListener;
import com.dalvaza.jetty.filter.HomepageFilter;
import com.dalvaza.jetty.handler.SecurityDispatcher;
import com.dalvaza.util.GlobalLogHelper;
import com.sun.xml.ws.api.BindingID;
import com.sun.xml.ws.api.server.WSEndpoint;

import exa.bee.BeeHost;
import exa.bee.BeeProcess;
import exa.bee.BeeServer;
import exa.bee.BeeService;
import exa.bee.Product;
import exa.bee.deploy.v10.Cipher;
import exa.bee.deploy.v10.CryptographicProtocol;
import exa.bee.deploy.v10.DeploymentInternalConfig;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.jws.WebService;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.varia.NullAppender;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.session.DefaultSessionIdManager;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Password;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * This module is responsible for loading the directory,
 * amending it and configuring and starting all components of a BEE.
 */
@XmlRootElement
public class DirectoryLoader extends BeegistryObject implements Startable {
    private static final Logger log = Logger.getLogger("bee.directory");

    /** Labels for managed objects */
    private Map<Object, String> labels = new HashMap<Object, String>();

    /** List of started components */
    private Map<Object, Boolean> started = new HashMap<Object, Boolean>();
    /** List of services associated to each Jetty server */
    private LinkedHashMap<Server, List<Startable>> services = new LinkedHashMap<Server, List<Startable>>();

    /**
     * Invoked as a beegistry change callback; it only re-parses and normalizes the directory, and
     * running Jetty servers are not reconfigured here.
     */
    @Override
    public void onPostBeegistryChange() {
        log.info("Directory updated, reloading");
        reloadDirectory();
    }

    /**
     * Order matters: the directory must be loaded before the global helpers and the
     * DirectoryContext read it, and all servers are fully configured before any of them is
     * started.
     */
    @Override
    public void start() {
        // Parsed first because initPortRegistry passes Directory.getExtract(), initGlobalHelper
        // reads Directory.urlsByPublicName and the DirectoryContext constructor looks up the
        // current process in the loaded directory.
        reloadDirectory();

        // Load directory on updates
        startListening("DIRECTORY");

        // Setup gateway-related server-side library
        initPortRegistry();

        // Point the GlobalLog helper at the GL service
        initGlobalHelper();

        // Global initialization of libraries used by servlets
        initJettyEnvironment();

        // Configure global time-series logging library
        initJrdsEnvironment();

        // Create global context for configuration
        final DirectoryContext directoryContext = new DirectoryContext();
        // The finally block runs the deployer cleanup whether configuration succeeds,
        // configuration fails or startup fails.
        try {
            // Configure all servers
            try {
                // No server or service has been started by this point, so a configuration failure
                // is rethrown without calling stopBeeServers.
                configureBeeServers(directoryContext);
            } catch(final Exception e) {
                throw new RuntimeException("Failed to configure BeeServers", e);
            }

            // Start all servers
            try {
                startBeeServers();
            } catch(final Exception e) {
                // Rolls back a partial start: stopBeeServers only stops servers that report
                // isStarted and services recorded in the started map, so components that never
                // started are left alone.
                stopBeeServers();
                throw new RuntimeException("Failed to start BeeServers", e);
            }
        } finally {
            // Runs WebAppDeployer.removeUnusedFiles once, after every server has deployed its
            // webapps through the same shared deployer.
            directoryContext.cleanup();
        }
    }

    @Override
    public void stop() {
        // Waits one second before shutting down the HTTP servers; an interrupt during the wait is
        // ignored and shutdown continues at once.
        try {
            // Short delay before stopping the HTTP servers
            Thread.sleep(1000);
        } catch(final InterruptedException e) {
            // Don't care
        }
        stopBeeServers();
        log.info("Directory stopped");
    }

    /**
     * Any failure while loading or normalizing becomes a RuntimeException, which aborts start() or
     * escapes from the change callback.
     */
    private void reloadDirectory() {
        try {
            Directory.load();
            Directory.normalize();
            log.info("Directory loaded");
        } catch(final Exception e) {
            throw new RuntimeException("Fatal error while parsing directory", e);
        }
    }

    /**
     * Gives the gateway port registry the directory extract, the gateway URL and the decrypted
     * gateway credentials, but only when enabled.
     */
    private void initPortRegistry() {
        // Returns early when the key is absent, because the default "false" is returned, or when
        // it is set to "false"; any other value enables the registry.
        if(Queen.getKey("portRegistry", "false").equals("false"))
            return;
        PortRegistry.initialize(Directory.getExtract(), 
                PortRegistry.getGatewayUrl(),
                ConfigCryptoHelper.mainInstance().getClearGatewayLogin(),
                ConfigCryptoHelper.mainInstance().getClearGatewayPassword());
        log.info("Port registry initialized");
    }

    private void initGlobalHelper() {
        // Passes whatever URL the loaded directory maps to the public name "/GL"; Map.get yields
        // null when no such entry exists.
        GlobalLogHelper.setGLUrl(Directory.urlsByPublicName.get("/GL"));
    }

    private void initJettyEnvironment() {
        // When NGDATADIR is set, java.io.tmpdir is redirected to its tmp subfolder before any
        // server starts, so later readers of that property use it; for example NGDATADIR=/data
        // gives /data/tmp.
        if (System.getenv("NGDATADIR") != null) {
            File tmpDir = new File(System.getenv("NGDATADIR"), "tmp");
            // An existing folder is accepted as is; otherwise a failed mkdirs aborts startup
            // rather than leaving tmpdir pointing at a missing path.
            if (!tmpDir.exists() && !tmpDir.mkdirs())
                throw new RuntimeException("Cannot create tmp dir " + tmpDir.getAbsolutePath());
            System.setProperty("java.io.tmpdir", tmpDir.getAbsolutePath());
        }
        // Set unconditionally on every start, regardless of environment or configuration.
        System.setProperty("DEBUG", "true");
    }

    private void initJrdsEnvironment() {
        // Turns on automatic creation for the jrds library before any jrds code runs in the
        // servlets started later.
        System.setProperty("jrds.autocreate", "true");
        // Clearing all appenders and adding a NullAppender discards everything logged to the
        // "jrds" logger hierarchy.
        Logger.getLogger("jrds").removeAllAppenders();
        Logger.getLogger("jrds").addAppender(new NullAppender());
        // The gateway login is copied to a jrds system property only when configured; a missing
        // key leaves the property unset.
        String login = Queen.getStringKey("gateway.login", null);
        if (login != null)
            System.setProperty("jrds.gateway.login", login);
        String encrypted = Queen.getStringKey("gateway.password", null);
        // Blank or missing values are skipped; otherwise the stored value is decrypted with the
        // security-directory helper, and a failure only logs a warning, leaving jrds without a
        // password property.
        if (!StringUtils.isBlank(encrypted)) {
            try {
                System.setProperty("jrds.gateway.password", 
                        ConfigCryptoHelper.fromSecurityDir().decrypt(encrypted));
            } catch(final Exception e) {
                log.warn("Failed to set gateway password for jrds");
            }
        }
    }

    /**
     * Inject services into Jetty servers and configure them
     */
    private void configureBeeServers(final DirectoryContext directoryContext) {
        // Servers iterate in the rank order fixed by DirectoryContext, which also fixes their
        // insertion order in the services map and therefore start order.
        for(final ServerContext serverContext: directoryContext.getServers())
            if (serverContext.isContainerOnly())
                configureContainer(directoryContext, serverContext);
            else
                configureBeeServer(directoryContext, serverContext);
    }

    /**
     * A container-only server gets a bare Jetty Server with no connector and no handler, so it is
     * never started as an HTTP server; it exists only so its Startable services are registered,
     * started and stopped with the rest.
     */
    private void configureContainer(final DirectoryContext directoryContext, final ServerContext serverContext) {
        serverContext.setJettyServer(new Server());
        services.put(serverContext.getJettyServer(), new LinkedList<Startable>());
        labels.put(serverContext.getJettyServer(), serverContext.getName());
        for(final ServiceContext serviceContext: serverContext.getServices())
            configureBeeService(directoryContext, serverContext, serviceContext);
    }

    /**
     * The steps must run in this order: the servlet handler must exist before configureJettyServer
     * attaches it to the new server, and both must exist before the security handlers and TRACE
     * constraint are set up.
     */
    private void configureBeeServer(final DirectoryContext directoryContext, final ServerContext serverContext) {
        log.info("Configuring server '" + serverContext.getName() + "'");

        // Create a servlet handler and attach a few properties to it
        configureServletContextHandler(serverContext);
        // Initialize a Jetty server and add it to the list of servers
        configureJettyServer(serverContext);
        // Builds the handler chain that the Jetty server will run, wrapping the handler collection
        // in authentication when both credentials are configured.
        configureSecurityHandlers(serverContext);

        // Disable HTTP TRACE method of all servers
        disableTrace(serverContext);

        // Register all services that are mounted on the current server
        // into the Jetty server we just created
        for(final ServiceContext serviceContext: serverContext.getServices())
            configureBeeService(directoryContext, serverContext, serviceContext);

        // Check whether we need to handle a specific context (e.g. gateway, welcome page...)
        if(serverContext.isGateway()) {
            // Gateway servers always get the gateway mounts; other servers get the home page only
            // when no service claims "/" and the service list is enabled, so a root webapp is
            // never shadowed.
            log.info("Configuring gateway");
            configureGateway(directoryContext, serverContext);
        } else if(!serverContext.isRootHandled() && directoryContext.isServiceListEnabled()) {
            log.info("Configuring homepage");
            configureHomePage(serverContext);
        }
    }

    /**
     * Creates the root servlet context that holds this server's servlets and filters, with
     * sessions and constraint-based security enabled.
     */
    private void configureServletContextHandler(final ServerContext serverContext) {
        ServletContextHandler servletHandler = new ServletContextHandler(
                ServletContextHandler.SESSIONS | ServletContextHandler.SECURITY);
        // Mounted on "/", so Bee servlets, plain servlets, filters and SOAP servlets share one
        // context, while webapps get their own contexts.
        servletHandler.setContextPath("/");
        // Lifts the limit on the number of form keys to 1000000000, leaving form size bounded by
        // the maximum content size set next.
        servletHandler.setMaxFormKeys(1000000000);
        // Comes from the maxFormPOSTQuerySize server option, which defaults to 10000000 bytes.
        servletHandler.setMaxFormContentSize(serverContext.getMaxPOSTQuerySize());
        // The same shared listener instance is attached to this handler, the Jetty server, its
        // connector and each deployed webapp.
        servletHandler.addLifeCycleListener(ExitOnErrorLifeCycleListener.INSTANCE);
        // Each port gets its own session cookie name, for example port 8080 gives
        // "jsessionid#8080", so servers on the same host do not overwrite each other's sessions.
        servletHandler.getInitParams().put("org.eclipse.jetty.servlet.SessionCookie",
                "jsessionid#" + serverContext.getPort());
        servletHandler.setErrorHandler(new WebAppErrorHandler(servletHandler.getServer(), serverContext.showStacks()));
        // Use a dedicated class loader for the servlets of this server
        try {
            // The class loader constructor can throw IOException, which is turned into a
            // RuntimeException that aborts configuration.
            servletHandler.setClassLoader(new ServiceGroupClassLoader());
        } catch(IOException e) {
            throw new RuntimeException("Failed to setup servlet classLoader", e);
        }
        serverContext.setServletContextHandler(servletHandler);
    }

    /**
     * Builds the Jetty server with its own thread pool, connector and session ID manager, then
     * records it in the shared services and labels maps.
     */
    private void configureJettyServer(final ServerContext serverContext) {
        // Create a Jetty server
        RegularSynchronizationQueuedThreadPool threadPool = new RegularSynchronizationQueuedThreadPool();
        // Threads are named after the server, for example "jtp-default" for a server named
        // "default".
        threadPool.setName("jtp-" + serverContext.getName());
        // Minimum, maximum and stop timeout come from the httpMinThreads, httpMaxThreads and
        // httpMaxStopTime options, which default to 5, 500 and 100.
        threadPool.setMinThreads(serverContext.getHttpMinThreads());
        threadPool.setMaxThreads(serverContext.getHttpMaxThreads());
        threadPool.setShrinkAt(20);
        threadPool.setMaxStopTimeMs(serverContext.getHttpMaxStopTime());
        Server jettyServer = new Server(threadPool);
        // Applies the same 1000000000 form-key limit at server level as the servlet context does.
        jettyServer.setAttribute("org.eclipse.jetty.server.Request.maxFormKeys", "1000000000");
        jettyServer.addLifeCycleListener(ExitOnErrorLifeCycleListener.INSTANCE);

        // Create and configure connectors for that server
        jettyServer.addConnector(createConnector(serverContext, jettyServer));

        // Session IDs are generated from a SecureRandom instance.
        DefaultSessionIdManager idManager = new DefaultSessionIdManager(jettyServer, new SecureRandom());
        jettyServer.setSessionIdManager(idManager);

        serverContext.setJettyServer(jettyServer);
        // Links the servlet handler created earlier to this server, since it was built before the
        // server existed.
        serverContext.getServletContextHandler().setServer(jettyServer);
        // The fresh list is keyed by this server; insertion order into the LinkedHashMap is the
        // order in which servers start.
        services.put(jettyServer, new LinkedList<Startable>());
        labels.put(jettyServer, serverContext.getName());
    }

    /**
     * Adds a constraint mapping that requires authentication for the HTTP TRACE method on path
     * spec "/" of the root servlet context.
     */
    private void disableTrace(final ServerContext serverContext) {
        ServletContextHandler servletHandler = serverContext.getServletContextHandler();
        // The cast holds because the SECURITY flag makes ServletContextHandler create a
        // ConstraintSecurityHandler.
        ConstraintSecurityHandler securityHandler = (ConstraintSecurityHandler) servletHandler.getSecurityHandler();

        Constraint constraint = new Constraint();
        constraint.setName("Disable TRACE");
        constraint.setAuthenticate(true);
        ConstraintMapping mapping = new ConstraintMapping();
        mapping.setConstraint(constraint);
        mapping.setMethod("TRACE");
        mapping.setPathSpec("/");
        securityHandler.addConstraintMapping(mapping);
    }

    /**
     * The root servlet handler goes into the collection first, and webapp contexts are added after
     * it by configureWebApp. The server then runs either the bare collection, a basic-auth handler
     * wrapping it, or, for gateways, a SecurityDispatcher given both.
     */
    private void configureSecurityHandlers(final ServerContext serverContext) {
        serverContext.getHandlerCollection().addHandler(serverContext.getServletContextHandler());
        if (serverContext.getBasicAuthLogin() != null && serverContext.getBasicAuthPassword() != null) {
            SecurityHandler securityHandler = createSecurityHandler(
                    serverContext.getBasicAuthLogin(), 
                    serverContext.getBasicAuthPassword());
            securityHandler.setHandler(serverContext.getHandlerCollection());
            // Gateway servers pass SecurityDispatcher the authenticating handler, the unwrapped
            // handler collection and these path patterns, for example "/command/run" matches
            // "^/command.*".
            if (serverContext.isGateway()) {
                List<Pattern> whiteList = new ArrayList<Pattern> ();
                whiteList.add(Pattern.compile("^/command.*"));
                whiteList.add(Pattern.compile("^/cvinspect.*"));
                whiteList.add(Pattern.compile("^/mami/indexing/getProbeValuesForBuildGroup"));
                whiteList.add(Pattern.compile("^/index6/.*getProbeValues"));
                serverContext.getJettyServer().setHandler(new SecurityDispatcher(securityHandler, serverContext.getHandlerCollection(), whiteList)); 
            } else
                serverContext.getJettyServer().setHandler(securityHandler);
        } else
            serverContext.getJettyServer().setHandler(serverContext.getHandlerCollection());
    }

    /**
     * Builds a BASIC-auth handler with a single user who holds the role "user", and requires that
     * role on every path.
     */
    private SecurityHandler createSecurityHandler(String login, String password) {
        // The password stored in the options is decrypted with the main crypto helper before it is
        // placed in the user store.
        final String decryptedPassword = ConfigCryptoHelper.mainInstance().decrypt(password);
        HashLoginService hls = new HashLoginService();
        UserStore userStore = new UserStore();
        // The one account is given the role "user", the same role the constraint below demands.
        userStore.addUser(login, new Password(decryptedPassword), new String[]{"user"});
        hls.setUserStore(userStore);
        Constraint constraint = new Constraint();
        constraint.setName("BASIC");
        constraint.setRoles(new String[]{"user"});
        constraint.setAuthenticate(true);

        ConstraintMapping cm = new ConstraintMapping();
        cm.setConstraint(constraint);
        cm.setPathSpec("/*");

        ConstraintSecurityHandler securityHandler = new ConstraintSecurityHandler();
        securityHandler.setAuthenticator(new BasicAuthenticator());
        // The realm name is what clients see in the BASIC authentication challenge.
        securityHandler.setRealmName("Dalvaza");
        securityHandler.addConstraintMapping(cm);
        securityHandler.setLoginService(hls);
        return securityHandler;
    }

    /**
     * Creates a plain HTTP connector, or an HTTPS one when the sslCert option names a certificate,
     * bound to the server's port and the shared bind host.
     */
    private Connector createConnector(final ServerContext serverContext, final Server server) {
        HttpConfiguration httpConfig = new HttpConfiguration();
        // Stops the Jetty version from being sent in response headers.
        httpConfig.setSendServerVersion(false);
        httpConfig.setRequestHeaderSize(serverContext.getMaxGETQuerySize());
        // With the default maxGETQuerySize of 32768, the response header limit becomes 33792.
        httpConfig.setResponseHeaderSize(serverContext.getMaxGETQuerySize()
                + 1024); // Kept greater than requestHeaderSize

        ServerConnector connector;
        // Without the sslCert option the connector speaks plain HTTP only.
        if (serverContext.getSslCertificate() == null)
            connector = new ServerConnector(server, 
                    serverContext.getAcceptorThreads(), 
                    -1, // Use defaults value for selectors
                    new HttpConnectionFactory(httpConfig));
        else {
            // Load private certificate
            SslContextFactory sslContextFactory;
            try {
                URL pkeyFile = new URL("data:///security/" + serverContext.getSslCertificate() + ".key");
                URL certFile = new URL("data:///security/" + serverContext.getSslCertificate() + ".cert");
                X509CertificateUtil x509 = new X509CertificateUtil(pkeyFile, certFile);
                sslContextFactory = SslContextFactoryFactory.create(x509.getPrivateKey(), x509.getCertificate());
            } catch(Exception e) {
                throw new RuntimeException("Failed to load SSL certificate", e);
            }

            // Load cipher suites
            DeploymentInternalConfig dic = (DeploymentInternalConfig)
                    ConfigurationReader.getMasterFileContent("DeploymentInternal.xml");

            // Exclusions are applied whenever the section exists, even if empty; inclusions are
            // applied only when non-empty, so an empty include list keeps the factory's default
            // suites.
            if (dic.serverCiphers != null) {
                sslContextFactory.setExcludeCipherSuites(cypherNameArray(dic.serverCiphers.exclude));
                String[] includedCipherSuites = cypherNameArray(dic.serverCiphers.include);
                if (includedCipherSuites.length != 0)
                    sslContextFactory.setIncludeCipherSuites(includedCipherSuites);
            }
            // Same rule as for ciphers: exclusions are always set, and inclusions only replace the
            // defaults when at least one protocol is listed.
            if (dic.serverCryptographicProtocols != null) {
                sslContextFactory.setExcludeProtocols(cryptoNameArray(dic.serverCryptographicProtocols.excludeProtocol));
                String[] includedProtocols = cryptoNameArray(dic.serverCryptographicProtocols.includeProtocol);
                if (includedProtocols.length != 0)
                    sslContextFactory.setIncludeProtocols(includedProtocols);
            }

            // Added only on the TLS path, so requests on HTTPS connectors carry their secure
            // scheme and TLS details.
            httpConfig.addCustomizer(new SecureRequestCustomizer());
            connector = new ServerConnector(server, 
                    serverContext.getAcceptorThreads(), 
                    -1, // Use defaults value for selectors
                    new SslConnectionFactory(sslContextFactory,"http/1.1"), 
                    new HttpConnectionFactory(httpConfig));
        }
        // The connector is named after the port string, the same name configureWebApp passes to
        // deployWar.
        connector.setName(serverContext.getConnectorName());
        connector.setPort(serverContext.getPort());
        // Every connector binds to the host returned by BeeUtils.getBindHost(), combined with the
        // server's own port.
        connector.setHost(BeeUtils.getBindHost());
        connector.setIdleTimeout(serverContext.getMaxIdleTimeMS());
        connector.setAcceptQueueSize(serverContext.getAcceptQueueSize());
        // Lower the priority of the acceptor threads
        connector.setAcceptorPriorityDelta(-4);
        // Lets the port be bound again while older sockets on it are still in TIME_WAIT.
        connector.setReuseAddress(true);
        connector.addLifeCycleListener(ExitOnErrorLifeCycleListener.INSTANCE);
        return connector;
    }

    /**
     * Map a service to a Jetty server
     */
    private void configureBeeService(final DirectoryContext directoryContext, final ServerContext serverContext,
            final ServiceContext serviceContext) {
        // When NG_DEV_NOMASHUP is set to any value, the three 360 paths are skipped entirely, so
        // they are neither mounted nor started.
        if(System.getenv("NG_DEV_NOMASHUP") != null && serviceContext.is360Service()) {
            log.info("Ignoring 360 service '" + serviceContext.getPath() + "': NG_DEV_NOMASHUP is set");
            return;
        }

        // Wraps every failure, including a missing beegistry object, so that the error names the
        // service key.
        try {
            // Jetty mounting rules
            if(!serverContext.isContainerOnly()) {
                // Container-only servers skip Jetty mounting, but their Startable objects are
                // still registered below.
                switch(serviceContext.getType()) {
                case WebApp:
                    configureWebApp(directoryContext, serverContext, serviceContext);
                    break;
                case BeeServlet:
                    configureBeeServlet(serverContext, serviceContext);
                    break;
                case FliServlet:
                    configureFliServlet(serverContext, serviceContext);
                    break;
                case Servlet:
                    configureServlet(serverContext, serviceContext);
                    break;
                case Filter:
                    configureFilter(serverContext, serviceContext);
                    break;
                case SoapService:
                    configureSoapService(serverContext, serviceContext);
                    break;
                case Unknown:
                    // An unknown service is only logged and does not abort configuration; it may
                    // still be registered below if it is Startable.
                    log.warn("cannot mount unknown service of class '" + 
                            serviceContext.getAttachedObject().getClass().getName() + "'");
                    break;
                }
            }

            // Check if service needs to be managed by BEE
            final Object attachedObject = serviceContext.getAttachedObject();
            // Any attached object that is Startable is registered on its server's list whatever
            // its type, and registration order becomes start order.
            if(attachedObject instanceof Startable) {
                labels.put(attachedObject, serviceContext.getKey());
                // Depends on configureJettyServer or configureContainer having already put this
                // server's list into the map.
                services.get(serverContext.getJettyServer()).add((Startable) attachedObject);
            }
        } catch(Exception e) {
            // The key is the beegistry key of the service, not its path.
            throw new RuntimeException("Failed to mount service '" + serviceContext.getKey() + "'", e);
        }
    }

    /**
     * Deploys a WAR into its own servlet context under the service path, adds that context to the
     * server's handler collection and adds home-page links.
     */
    private void configureWebApp(final DirectoryContext directoryContext, final ServerContext serverContext,
            final ServiceContext serviceContext) {
        final String webAppContext = serviceContext.getPath();
        final WarDescriptor warDescriptor = (WarDescriptor) serviceContext.getAttachedObject();

        // Deploy WAR archive
        log.info("Mounting webapp '" + webAppContext + "'");
        WebAppDeployer webAppDeployer = directoryContext.getWebAppDeployer();
        String basicAuthLogin = serverContext.getBasicAuthLogin();
        String basicAuthPassword = serverContext.getBasicAuthPassword();
        // The deployer receives the server's connector name, the port string, along with the
        // server, its name and the stack-trace setting.
        ServletContextHandler servletContext = webAppDeployer.deployWar(
                warDescriptor, 
                serviceContext.getKey(), 
                ExitOnErrorLifeCycleListener.INSTANCE, 
                webAppContext, 
                serverContext.getJettyServer(),
                serverContext.getName(), 
                new String[] { serverContext.getConnectorName() }, 
                serverContext.showStacks());
        // Per-webapp cookie names keep sessions apart, for example key "admin" on port 8080 gives
        // "jsessionid_admin#8080".
        servletContext.getInitParams()
        .put("org.eclipse.jetty.servlet.SessionCookie",
                "jsessionid_" + serviceContext.getKey() + "#" + serverContext.getPort());
        // Uses the same maxFormPOSTQuerySize option as the root servlet context.
        servletContext.setMaxFormContentSize(serverContext.getMaxPOSTQuerySize());

        // Add servlet to server
        if (basicAuthLogin != null && basicAuthPassword != null) {
            // When the server has both basic-auth options set, each webapp context is wrapped in
            // its own security handler built from the same credentials.
            SecurityHandler securityHandler = createSecurityHandler(basicAuthLogin, basicAuthPassword);
            securityHandler.setHandler(servletContext);
            serverContext.getHandlerCollection().addHandler(securityHandler);
        }
        else {
            serverContext.getHandlerCollection().addHandler(servletContext);
        }

        // Add a link on the home page
        final String webAppName = (warDescriptor.displayName != null) ? warDescriptor.displayName : serviceContext.getName();
        // The thumbnail is resolved under the webapp context; for example "/admin" with
        // "img/t.png" gives "/admin/img/t.png", and a missing thumbnail stays null.
        final String webAppThumbnail = (warDescriptor.thumbnailPath != null) ? webAppContext + "/"
                + warDescriptor.thumbnailPath : null;

        serverContext.addRootLink(webAppName, webAppContext, warDescriptor.description, webAppThumbnail);

        // Only the "/admin" webapp gets a second home-page link, to its documentation.
        if ("/admin".equals(webAppContext))
            serverContext.addRootLink("Read the documentation", "/admin/docs/index.html", "", "/resources/docs_thumbnail.png");
    }

    /**
     * Mounts a Bee service on its path pattern, wrapped in a BeeServiceServlet unless the attached
     * object already is one.
     */
    private void configureBeeServlet(final ServerContext serverContext, final ServiceContext serviceContext) {
        final String schema = serviceContext.getSchemaName();
        final String pathPattern = serviceContext.getPathPattern();
        final Object attachedObject = serviceContext.getAttachedObject();

        final BeeServiceServlet bss;
        log.info("Mounting Bee servlet '" + schema + "' on '" + pathPattern + "'");

        // A ready-made BeeServiceServlet is reused and still gets setService with itself as the
        // target; any other object gets a new wrapper.
        if(attachedObject instanceof BeeServiceServlet)
            bss = (BeeServiceServlet) attachedObject;
        else
            bss = new BeeServiceServlet();
        try {
            // The service name, schema and target object are bound before mounting, and a failure
            // aborts with the schema and pattern in the message.
            bss.setService(serviceContext.getName(), schema, attachedObject);
        } catch(final Exception e) {
            throw new RuntimeException("Failed to mount Bee service '" + schema + "' on '" + pathPattern + "'", e);
        }

        // Prepare servlet handler
        serverContext.getServletContextHandler().addServlet(new ServletHolder(bss), pathPattern);
    }

    /**
     * Mounts a plain Servlet from the beegistry on the service pattern and adds a home-page link
     * to the service path.
     */
    private void configureServlet(final ServerContext serverContext, final ServiceContext serviceContext) {
        final String pathPattern = serviceContext.getPathPattern();
        final Servlet servlet = (Servlet) serviceContext.getAttachedObject();
        log.info("Mounting servlet '" + servlet.getClass().getName() + "' on '" + pathPattern + "'");

        final ServletHolder servletHolder = new ServletHolder(servlet);
        // With the loadOnStartup option, an init order of 0 makes the servlet initialize when the
        // context starts instead of on the first request.
        if (serviceContext.loadOnStartup())
            servletHolder.setInitOrder(0);
        serverContext.getServletContextHandler().addServlet(servletHolder, pathPattern);
        serverContext.addRootLink(serviceContext.getName(), serviceContext.getPath(), null, null);
    }

    /**
     * Adds a Filter from the beegistry on the service pattern, using the dispatcher types from the
     * service's dispatcher option.
     */
    private void configureFilter(final ServerContext serverContext, final ServiceContext serviceContext) {
        final String pathPattern = serviceContext.getPathPattern();
        final Filter filter = (Filter) serviceContext.getAttachedObject();
        log.info("Mounting filter '" + filter.getClass().getName() + "' on '" + pathPattern + "'");

        serverContext.getServletContextHandler().addFilter(new FilterHolder(filter), pathPattern,
                serviceContext.getDispatcherType());
    }

    /**
     * Builds a JAX-WS endpoint from the attached object's class and mounts it through a dedicated
     * WSServlet.
     */
    private void configureSoapService(final ServerContext serverContext, final ServiceContext serviceContext) {
        final String pathPattern = serviceContext.getPathPattern();
        final String key = serviceContext.getKey();

        log.info("Mounting SOAP servlet '" + key + "' on '" + pathPattern + "'");
        final Object attachedObject = serviceContext.getAttachedObject();
        // The binding is derived from the class's annotations through BindingID.parse.
        final WSEndpoint<?> endPoint = WSEndpoint.create(attachedObject.getClass(), true, null, null, null, null, BindingID.parse(attachedObject.getClass()).createBinding(), null, null, (URL) null);
        final WSServlet wsservlet = new WSServlet();
        // The adapter is registered under the service key and path pattern, and the servlet is
        // then mapped to the same pattern.
        wsservlet.addServletAdapter(key, pathPattern, endPoint);
        serverContext.getServletContextHandler().addServlet(new ServletHolder(wsservlet), pathPattern);
        // The home-page link is labelled with the service key and points to the service path.
        serverContext.addRootLink(key, serviceContext.getPath(), null, null);
    }

    /**
     * Mounts a FLISServlet whose delegate class is found by naming convention and given the
     * beegistry object as its target.
     */
    private void configureFliServlet(final ServerContext serverContext, final ServiceContext serviceContext) {
        final String pathPattern = serviceContext.getPathPattern();

        log.info("Mounting FLIS servlet '" + serviceContext.getSchemaName() + "' on '" + pathPattern + "'");
        FLISServlet flisServlet = new FLISServlet();
        try {
            // The class name is the schema name plus a suffix, for example schema "a.b.Foo" gives
            // "a.b.FooFLISServletDelegate", loaded through the context class loader without
            // initializing it.
            Class<?> delegateClass = Class.forName(serviceContext.getSchemaName() + "FLISServletDelegate", false,  Thread
                    .currentThread().getContextClassLoader());
            // Requires a no-argument constructor; reflection errors, a failed cast or a missing
            // field all end up in the catch below.
            FLISServletDelegate delegate = (FLISServletDelegate) delegateClass.newInstance();
            // Class.getField finds only public fields, so the delegate must declare a public field
            // named "target".
            delegateClass.getField("target").set(delegate, serviceContext.getAttachedObject());
            flisServlet.setDelegate(delegate);
        } catch(Exception e) {
            throw new RuntimeException("Failed to mount FLIS service '" + serviceContext.getSchemaName() + "'", e);
        }
        serverContext.getServletContextHandler().addServlet(new ServletHolder(flisServlet), pathPattern);
    }

    /**
     * Walks servers in the order they were configured; for each one its services start before its
     * HTTP listener, so they are ready before requests arrive.
     */
    private void startBeeServers() {
        try {
            for(final Map.Entry<Server, List<Startable>> entry: services.entrySet()) {
                final Server jettyServer = entry.getKey();

                // Start services first
                for(final Startable startable: entry.getValue()) {
                    log.info("Starting server '" + labels.get(jettyServer) + "': " + "service '"
                            + labels.get(startable) + "'");
                    // A service is recorded in the started map only after start() returns, so one
                    // whose start throws is not stopped during rollback.
                    startable.start();
                    started.put(startable, true);
                }
                // Then start HTTP server
                if(jettyServer.getConnectors() != null && jettyServer.getConnectors().length > 0) {
                    // Only servers with connectors get an HTTP start, so container-only servers
                    // have just their services started; the logged port is read from the first
                    // connector.
                    log.info("Starting server '" + labels.get(jettyServer) + "': " + "HTTP server on port "
                            + ((NetworkConnector) jettyServer.getConnectors()[0]).getPort());
                    entry.getKey().start();
                }
            }
        } catch(final Exception e) {
            // The first failure ends the loop, so later servers and services stay unstarted, and
            // the caller rolls back.
            throw new RuntimeException("Error while starting the main server", e);
        }
    }

    /**
     * Shuts down in reverse configuration order, and within each server stops the HTTP listener
     * before the services it hosts.
     */
    private void stopBeeServers() {
        final List<Server> servers = new ArrayList<Server>(services.keySet());
        // The copy is reversed, not the map itself, which keeps its insertion order.
        Collections.reverse(servers); // Stop servers in reverse order from start

        for(final Server server: servers) {
            // Container-only servers and servers that never started report not started, so only
            // their services are handled.
            if(server.isStarted()) {
                try {
                    log.info("Stopping server '" + labels.get(server) + "': " + "HTTP server");
                    // A failing server stop is logged and the loop continues with that server's
                    // services and the remaining servers.
                    server.stop();
                } catch(final Exception e) {
                    log.error("Error while trying to stop HTTP server", e);
                }
            }

            final List<Startable> startables = services.get(server);
            // Reverses the stored list in place so services stop in the reverse of their start
            // order.
            Collections.reverse(startables); // Stop services in reverse order from start
            for(final Startable startable: startables) {
                // Services that never started, or were already stopped, are skipped.
                if(!started.containsKey(startable))
                    continue;
                try {
                    log.info("Stopping server '" + labels.get(server) + "': " + "service '"
                            + labels.get(startable) + "'");
                    startable.stop();
                    // Removing the entry makes a later stop pass skip this service.
                    started.remove(startable);
                } catch(final Throwable e) {
                    // Throwable is caught so one failing service cannot keep the others from being
                    // stopped.
                    log.error("Error while trying to stop service with key " + labels.get(startable), e);
                }
            }
        }
    }

    /**
     * Open all services to the outside
     */
    private void configureGateway(final DirectoryContext directoryContext, final ServerContext serverContext) {
        // Link the WSDL of every /mami/ service
        for(final Product product: Directory.getExtract().getProduct()) {
            // Walks the whole directory extract, not just the current process, and links every
            // service whose name starts with "/mami/" to its WSDL; for example "/mami/x" links to
            // "/mami/x/soap?wsdl".
            for(final BeeHost host: product.getBeeHost()) {
                for(final BeeProcess process: host.getBeeProcess())
                    for(final BeeServer serv: process.getBeeServer())
                        for(final BeeService svc: serv.getBeeService())
                            if(svc.getName().startsWith("/mami/"))
                                serverContext.addRootLink(svc.getName(), svc.getName() + "/soap?wsdl", null, null);
            }
        }

        // Mount page for services list
        if(directoryContext.isServiceListEnabled()) {
            // One servlet holder, and therefore one servlet instance, serves all three list paths.
            final ServletHolder servicesList = new ServletHolder(new ServicesListServlet());
            serverContext.getServletContextHandler().addServlet(servicesList, "/beedmins");
            serverContext.getServletContextHandler().addServlet(servicesList, "/services");
            serverContext.getServletContextHandler().addServlet(servicesList, "/services.html");
            final ServletHolder homepage = new ServletHolder(new HomeServlet(serverContext.getRootLinks()));
            // The homepage filter runs on every direct client request, but not on forwards,
            // includes or error dispatches.
            serverContext.getServletContextHandler().addFilter(new FilterHolder(new HomepageFilter()), "/*",
                    EnumSet.of(DispatcherType.REQUEST));
            serverContext.getServletContextHandler().addServlet(homepage, "/home");
            serverContext.getServletContextHandler().addServlet(homepage, "/index.html");
            // The resources servlet receives the same read-only view of the root links as the home
            // servlet.
            serverContext.getServletContextHandler().addServlet(
                    new ServletHolder(new ResourcesServlet(serverContext.getRootLinks())), "/resources/*");
        } else
            serverContext.getServletContextHandler().addServlet(DefaultServlet.class, "/home");

        // Mount gateway servlet
        serverContext.getServletContextHandler().addServlet(
                new ServletHolder(new DirectoryGatewayServlet()),
                "/*"
                );

        // Mount dict servlet
        configureDictServlet(serverContext, "/dicts/*");

        // Mount file servlet
        configureFileServlet(serverContext, "/wsdl/*", "resource", "wsdl");
        configureFileServlet(serverContext, "/xsd/*",  "resource", "xsd");
        // The "/run" and "/config" servers are given no root value, unlike the wsdl and xsd
        // servers.
        configureFileServlet(serverContext, "/run/*",  "run", null);
        configureFileServlet(serverContext, "/config/*", "config", null);
    }

    /**
     * Maps a new DictFileServerServlet on the given path in the root servlet context.
     */
    private void configureDictServlet(ServerContext serverContext, String path) {
        ServletHolder servletHolder = new ServletHolder(new DictFileServerServlet());
        serverContext.getServletContextHandler().addServlet(servletHolder, path);
    }

    /**
     * The protocol and root fields are set on the servlet before it is wrapped and mapped, so the
     * servlet has them from its first request.
     */
    private void configureFileServlet(ServerContext serverContext, String path, String protocol, String root) {
        FileServerServlet servlet = new FileServerServlet();
        servlet.protocol = protocol;
        servlet.root = root;
        ServletHolder servletHolder = new ServletHolder(servlet);
        serverContext.getServletContextHandler().addServlet(servletHolder, path);
    }

    /**
     * Add home page / servlet list if no service handles root context
     */
    private void configureHomePage(final ServerContext serverContext) {
        serverContext.getServletContextHandler().addFilter(new FilterHolder(new HomepageFilter()), "/*",
                EnumSet.of(DispatcherType.REQUEST));
        serverContext.getServletContextHandler().addServlet(new ServletHolder(new HomeServlet(serverContext.getRootLinks())),
                "/index.html");
        serverContext.getServletContextHandler().addServlet(
                new ServletHolder(new ResourcesServlet(serverContext.getRootLinks())), "/resources/*");
        // This resource base is where the DefaultServlet below serves static files from.
        serverContext.getServletContextHandler().setResourceBase("resource:///exa/bee/net/http2/htdocs");
        serverContext.getServletContextHandler().addServlet(new ServletHolder(new DefaultServlet()), "/*");
        serverContext.getServletContextHandler().addServlet(
                new ServletHolder(new BeedminXmlIndexServlet()), "/index.xml");
    }

    /**
     * Collects cipher names in iteration order; an empty input gives an empty array, which callers
     * treat as "keep defaults" for include lists.
     */
    private static String[] cypherNameArray(Iterable<? extends Cipher> ciphers) {
        List<String> elements = new ArrayList<String>();
        for(final Cipher element: ciphers)
            elements.add(element.getName());
        return elements.toArray(new String[elements.size()]);
    }

    /**
     * Same as cypherNameArray, but for protocol names.
     */
    private static String[] cryptoNameArray(Iterable<? extends CryptographicProtocol> cryptos) {
        List<String> elements = new ArrayList<String>();
        for(final CryptographicProtocol element: cryptos)
            elements.add(element.getName());
        return elements.toArray(new String[elements.size()]);
    }

    /**
     * Context used while configuring a directory
     */
    class DirectoryContext {
        /**
         * Holds the current process entry, its servers in start order, and the one WebAppDeployer
         * shared by every server during a single start().
         */
        private final BeeProcess process;
        private final List<ServerContext> servers;
        private final WebAppDeployer webAppDeployer;

        DirectoryContext() {
            // The current process is looked up in the loaded directory; when none matches, startup
            // fails with the host, install and process names that were searched.
            process = Directory.getMyProcess();
            if(process == null)
                throw new RuntimeException("Could not find a BeeProcess node matching current process. Tried to search: "
                        + "host=" + Queen.getHostName() + " " + "install=" + Queen.getInstallName() + " " + "process="
                        + Queen.getProcessName());

            final List<ServerContext> servers = new ArrayList<ServerContext>(process.getBeeServer().size());
            for(final BeeServer server: process.getBeeServer())
                servers.add(new ServerContext(server));

            // Sort by descending start rank; among equal ranks the "default" server comes last
            Collections.sort(servers, Collections.reverseOrder(new Comparator<ServerContext>() {
                // Ranks compare ascending and "default" sorts lower, then the whole order is
                // reversed; for example ranks 1, 3 and 3 ("default") end up as the other rank-3
                // server, then "default", then rank 1.
                @Override
                public int compare(final ServerContext o1, final ServerContext o2) {
                    final int compare = Integer.compare(o1.getStartRank(), o2.getStartRank());
                    if(compare != 0)
                        return compare;
                    if(o1.getName().equals("default"))
                        return -1;
                    if(o2.getName().equals("default"))
                        return 1;
                    return 0;
                }
            }));
            // Read-only, so the start order cannot be changed once it has been computed.
            this.servers = Collections.unmodifiableList(servers);

            // A single deployer serves all servers, so cleanup() can remove the files no server
            // used.
            webAppDeployer = new WebAppDeployer();
        }

        List<ServerContext> getServers() {
            return servers;
        }

        boolean isServiceListEnabled() {
            // Read from the beegistry on every call; the list is enabled by default.
            return Queen.getBooleanKey("serviceListEnabled", true);
        }

        WebAppDeployer getWebAppDeployer() {
            return webAppDeployer;
        }

        void cleanup() {
            // Called from start()'s finally block after all servers have been configured or
            // startup has failed.
            webAppDeployer.removeUnusedFiles();
        }
    }

    /**
     * Context used while configuring a server
     */
    class ServerContext {
        /**
         * Wraps one BeeServer entry with its parsed options, its service contexts, its home-page
         * links and the Jetty objects built for it; jettyServer and servletContextHandler stay
         * null until they are set during configuration.
         */
        private final BeeServer server;
        private final List<ServiceContext> services;
        private final Map<String, String> options;
        private final List<HomeServiceDescription> rootLinks;
        private final ContextHandlerCollection handlerCollection;
        private Server jettyServer;
        private ServletContextHandler servletContextHandler;

        ServerContext(final BeeServer server) {
            this.server = server;

            final List<ServiceContext> services = new ArrayList<ServiceContext>(server.getBeeService().size());
            for(final BeeService service: server.getBeeService()) {
                // Services without a beeKey are dropped here, so they are never mounted or
                // started.
                if(service.beeKey == null) {
                    log.info("Ignoring relay-only service '" + service.name + "'");
                } else
                    services.add(new ServiceContext(service));
            }
            this.services = Collections.unmodifiableList(services);

            // Filled by the configure methods and shown through read-only views to the home and
            // resources servlets.
            this.rootLinks = new ArrayList<HomeServiceDescription>();
            this.options = Utils.parseOptions(server.getOptions());
            // Every server gets its own collection, which holds the root servlet handler first and
            // webapp contexts after it.
            this.handlerCollection = new ContextHandlerCollection();
        }

        public void setJettyServer(Server jettyServer) { this.jettyServer = jettyServer; }
        public Server getJettyServer() { return jettyServer; }
        public void setServletContextHandler(ServletContextHandler servletContextHandler) { this.servletContextHandler = servletContextHandler; }
        public ServletContextHandler getServletContextHandler() { return servletContextHandler; }

        boolean isContainerOnly() {
            // A protocol of exactly "NONE" marks a server that only hosts Startable services and
            // has no HTTP listener.
            return server.getProtocol().equals("NONE");
        }

        boolean isRootHandled() {
            // True as soon as any service's normalized path is "/", for example a service with an
            // empty name.
            for(final ServiceContext service: services)
                if(service.getPath().equals("/"))
                    return true;
            return false;
        }

        boolean isGateway() {
            // Only the presence of the key counts, so a bare "gateway" option with no value is
            // enough.
            return options.containsKey("gateway");
        }

        int getStartRank() {
            return server.startRank;
        }

        String getName() {
            return server.name;
        }

        List<ServiceContext> getServices() {
            return services;
        }

        public ContextHandlerCollection getHandlerCollection() { return handlerCollection; }

        void addRootLink(String name, String link, String description, String thumbnailPath) {
            rootLinks.add(new HomeServiceDescription(name, link, description, thumbnailPath));
        }

        public List<HomeServiceDescription> getRootLinks() {
            // An unmodifiable view, so links added later through addRootLink are still visible to
            // its holders.
            return Collections.unmodifiableList(rootLinks);
        }

        /**
         * Returns null when absent; authentication is applied only when both the login and the
         * password options exist.
         */
        String getBasicAuthLogin() {
            return options.get("basicAuthLogin");
        }

        String getBasicAuthPassword() {
            return options.get("basicAuthPassword");
        }

        String getSslCertificate() {
            return options.get("sslCert");
        }

        String getConnectorName() {
            // The port as text, for example 8443 gives "8443", used as both the connector name and
            // the webapp connector list.
            return String.valueOf(getPort());
        }

        int getPort() {
            return server.port;
        }

        int getMaxGETQuerySize() {
            // Defaults to 32768 and sets the request header limit, with the response header limit
            // 1024 larger.
            return getInt("maxGETQuerySize", 32768);
        }

        int getMaxPOSTQuerySize() {
            return getInt("maxFormPOSTQuerySize", 10000000);
        }

        int getMaxIdleTimeMS() {
            // The default of 86400000 ms is 24 hours of idle time before a connection is closed.
            return getInt("maxIdleTimeMS", 86400000);
        }

        int getAcceptorThreads() {
            // Defaults to one acceptor thread per connector.
            return getInt("acceptorThreads", 1);
        }

        int getAcceptQueueSize() {
            return getInt("acceptQueueSize", 1200);
        }

        int getHttpMinThreads() {
            return getInt("httpMinThreads", 5);
        }

        int getHttpMaxThreads() {
            return getInt("httpMaxThreads", 500);
        }

        int getHttpMaxStopTime() {
            return getInt("httpMaxStopTime", 100);
        }

        boolean showStacks() {
            // Stacks are shown unless the cv.showServletStacks system property is exactly "false";
            // an unset property shows them.
            return !"false".equals(System.getProperty("cv.showServletStacks"));
        }

        private int getInt(final String key, final int defaultValue) {
            // A non-numeric value, or a bare key with a null value, makes Integer.parseInt throw
            // NumberFormatException and aborts configuration.
            if(options.containsKey(key))
                return Integer.parseInt(options.get(key));
            return defaultValue;
        }
    }

    /**
     * Context used while configuring a service
     */
    class ServiceContext {
        /**
         * Wraps one BeeService entry; the beegistry object is fetched on first use and cached in
         * attachedObject, and the options come from the service's option string.
         */
        private final BeeService service;
        private Object attachedObject;
        private Map<String, String> options;

        ServiceContext(final BeeService service) {
            this.service = service;
            this.options = Utils.parseOptions(service.getOptions());
        }

        String getKey() {
            return service.beeKey;
        }

        String getName() {
            return service.name;
        }

        String getSchemaName() {
            return service.schemaName;
        }

        String getPath() {
            // Normalizes the service name into a path: null or "" becomes "/", and "foo" becomes
            // "/foo".
            String path = service.name;
            if(path == null || path.length() == 0)
                path = "/";
            if(path.charAt(0) != '/')
                path = "/" + path;
            return path;
        }

        String getPathPattern() {
            final String path = getPath();
            if(path.equals("/"))
                return "/*";
            return path + "/*";
        }

        boolean loadOnStartup() {
            return options.containsKey("loadOnStartup");
        }

        EnumSet<DispatcherType> getDispatcherType() {
            // A missing, valueless or empty dispatcher option means all dispatcher types.
            if(!options.containsKey("dispatcher"))
                return EnumSet.allOf(DispatcherType.class);
            String value = options.get("dispatcher");
            if (value == null || value.length() == 0)
                return EnumSet.allOf(DispatcherType.class);

            EnumSet<DispatcherType> dispatches = EnumSet.noneOf(DispatcherType.class);
            // Each comma-separated name is upper-cased and must match a DispatcherType constant,
            // for example "request,forward" gives REQUEST and FORWARD; an unknown name makes
            // valueOf throw IllegalArgumentException.
            for (String dispatch : StringUtils.split(value, ","))
                dispatches.add(DispatcherType.valueOf(dispatch.toUpperCase()));

            return dispatches;
        }

        Object getAttachedObject() {
            // Looked up once and cached; a missing beegistry entry throws, naming both the service
            // and its key.
            if (attachedObject == null) {
                attachedObject = Queen.getKey(service.beeKey, null);
                if (attachedObject == null)
                    throw new RuntimeException("Object for service " + service.name + " not found in beegistry at "
                            + service.beeKey);
            }
            return attachedObject;
        }

        boolean is360Service() {
            String path = getPath();
            // These three exact paths are the ones skipped when NG_DEV_NOMASHUP is set.
            return path.equals("/mashup-builder")
                    || path.equals("/mashup-ui")
                    || path.equals("/storage-service");
        }

        ServiceType getType() {
            // Checks run in this order, so a WarDescriptor is always a WebApp, and a "java_bee"
            // service that is also a Servlet becomes a BeeServlet rather than a Servlet.
            if(getAttachedObject() instanceof WarDescriptor)
                return ServiceType.WebApp;
            if("java_bee".equals(this.service.type))
                return ServiceType.BeeServlet;
            if(getAttachedObject() instanceof Servlet)
                return ServiceType.Servlet;
            if(getAttachedObject() instanceof Filter)
                return ServiceType.Filter;
            // Detected by the @WebService annotation on the object's own class; this test comes
            // before the "flis" type check.
            if(getAttachedObject().getClass().getAnnotation(WebService.class) != null)
                return ServiceType.SoapService;
            if ("flis".equals(this.service.type))
                return ServiceType.FliServlet;
            return ServiceType.Unknown;
        }
    }

    /**
     * Turns a slash-separated option string into a map.
     */
    static class Utils {
        /**
         * Splits on "/", so a literal slash inside a value must be URL-encoded; for example
         * "gateway/sslCert=gw/x=a%2Fb" gives gateway to null, sslCert to "gw" and x to "a/b".
         */
        public static HashMap<String, String> parseOptions(final String optionString) {
            final HashMap<String, String> res = new HashMap<String, String>();
            // A null option string yields an empty map; an empty string yields one entry, the
            // empty key mapped to null.
            final String[] optionsForSrv = optionString == null ? new String[0] : optionString.split("/");
            for(final String option: optionsForSrv) {
                try {
                    // Splits only at the first "=", so "a=b=c" gives key "a" and value "b=c".
                    final int indexOf = option.indexOf("=");
                    if (indexOf > -1) {
                        // "key=" stores an empty string, unlike a bare "key", which stores null;
                        // callers such as getDispatcherType treat both as "no value".
                        if (option.length() == indexOf + 1) { // empty value, e.g. "key="
                            res.put(URLDecoder.decode(option.substring(0, indexOf), "UTF-8"), "");
                        } else {
                            res.put(URLDecoder.decode(option.substring(0, indexOf), "UTF-8"),
                                    URLDecoder.decode(option.substring(indexOf + 1), "UTF-8"));
                        }
                    } else {
                        // Bare keys are stored without URL decoding, unlike keys that carry a
                        // value.
                        res.put(option, null);
                    }
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a charset every Java platform must support, so in practice this
                    // branch is not reached.
                    throw new RuntimeException(e);
                }
            }
            return res;
        }
    }

    /**
     * The mounting strategy chosen by ServiceContext.getType and dispatched in
     * configureBeeService; Unknown is only logged.
     */
    enum ServiceType {
        WebApp,
        BeeServlet,
        FliServlet,
        Servlet,
        Filter,
        SoapService,
        Unknown
    }
}
