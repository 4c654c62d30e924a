package com.dalvaza.bee;

import exa.bee.BeeHost;
import exa.bee.BeeProcess;
import exa.bee.BeeServer;
import exa.bee.BeeService;
import exa.bee.DirectoryExtract;
import exa.bee.Method;
import exa.bee.Product;
import exa.bee.Schema;
import exa.bee.SchemaList;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Static members to access the service directory
 */
public class Directory {

  /**
   * Never returns null: an unknown name throws instead.
   */
  public static JBeeService getService(String publicName) throws IllegalArgumentException {
    JBeeService jbees = servicesByPublicName.get(publicName);
    if (jbees == null) {
      throw new IllegalArgumentException("Unknown service " + publicName);
    }
    return jbees;
  }

  public static DirectoryExtract getExtract() {
    try {
      // The KeyNotFoundException cause is not kept in the RuntimeException thrown below.
      DirectoryExtract extract = (DirectoryExtract) Queen.getKey("DIRECTORY");
      return extract;
    } catch(KeyNotFoundException e) {
      throw new RuntimeException("DIRECTORY key is undefined, can't load directory");
    }
  }


  public static String getServiceUrlByPublicName(String publicName) {
    return urlsByPublicName.get(publicName);
  }

  // Returns a BeeProcess for my installation, for the matching host
  // Returns null if no process matched (should never happen)
  public static BeeProcess getMyProcess() {
    // isMine(Product) is always true, so every product is scanned. The first matching process in
    // extract order wins.
    for(Product product : getExtract().getProduct()) {
      if(! Directory.isMine(product)) {
        continue;
      }
      for(BeeHost host : product.getBeeHost()) {
        if(! isMine(host)) {
          continue;
        }
        for(BeeProcess process : host.getBeeProcess()) {
          if(! isMine(process)) {
            continue;
          }
          return process;
        }
      }
    }
    return null;
  }

  /**
   * Rewrites "*" host and process names in the shared extract in place. Install names stay "*" and
   * still match through isMine.
   */
  public static void normalize() {
    for(Product product : getExtract().getProduct()) {
      for(BeeHost host : product.getBeeHost()) {
        if(host.getName().equals("*")) {
          host.setName(Queen.getHostName());
        }
        for(BeeProcess process : host.getBeeProcess()) {
          if(process.getName().equals("*")) {
            process.setName(Queen.getProcessName());
          }
        }
      }
    }
  }

  public static boolean isMine(BeeProcess process) {
    return "*".equals(process.getName()) || Queen.getProcessName().equals(process.getName());
  }
  public static boolean isMine(Product product) {
    return true;
  }

  /**
   * The host name and the install must both match, and either may be the "*" wildcard.
   */
  public static boolean isMine(BeeHost host) {
    boolean hostMatches = "*".equals(host.getName()) || Queen.getHostName().equals(host.getName());
    boolean installMatches = "*".equals(host.getInstall()) || Queen.getInstallName().equals(host.getInstall());
    return hostMatches && installMatches;
  }

  /**
   * All-in-one directory loading for commodity reasons.
   * @throws Exception If anything fails
   */
  public static void load() throws Exception {
    logger.info("Loading directory");
    // Every map is emptied first so nothing from a previous load survives. Until loading ends,
    // readers see partial data.
    schemas.clear();
    methods.clear();
    hosts.clear();
    kens.clear();
    installs.clear();
    processes.clear();
    urlsByPublicName.clear();
    servicesByPublicName.clear();
    services.clear();

    loadDirectory();
    loadSchema();
  }

  private static Logger logger = Logger.getLogger("directory");

  /**
   * Load all internal data structures from the directory extract.
   * @throws Exception If anything fails
   */
  private static void loadDirectory() throws Exception {
    // All services, each host, each host-process tuple
    ArrayList<JBeeService> allServices = new ArrayList<JBeeService>();
    services.put("@@OVERALL@@", allServices);
    DirectoryExtract extract = getExtract();
    for (Product product: extract.getProduct()) {
      for (BeeHost host: product.getBeeHost()) {
        logger.debug("HOST " + host.getName() + " " + host.getInstall());

        String hostName = host.getName();
        // The installation key joins host and install, e.g. host "alpha", install "prod" gives
        // "alpha-prod".
        String hostInstall = host.getName() + "-" + host.getInstall();
        String ip = InetAddress.getByName(hostName).toString();
        ip = ip.substring(ip.indexOf('/')+1);

        ArrayList<JBeeService> hostServices = new ArrayList<JBeeService>();
        services.put("@@#" + hostInstall + "#@@", hostServices);

        ArrayList<String> installsForHost = (ArrayList<String>) installs.get(hostName);
        if (installsForHost == null) {
          // This is the first time we see this host name.
          installsForHost = new ArrayList<String>();
          installs.put(hostName, installsForHost);
        }
        installsForHost.add(hostInstall);
        if ( log.isDebugEnabled() )
          log.debug("New installation found: " + hostInstall);

        ArrayList<String> processesForHost = new ArrayList<String>();
        processes.put(hostInstall, processesForHost);

        for (BeeProcess process: host.getBeeProcess()) {
          logger.debug(" PROCESS " + process.getName() + " with " + process.getBeeServer().size() + " serversL");
          String hostForProcess = hosts.get(process.getName());
          ArrayList<JBeeService> processServices = new ArrayList<JBeeService>();
          services.put("@@#" + hostInstall + "#@@#" + process.getName() + "#@@", processServices);
          // A process name seen in a second installation is marked with DUPLICATED_PROCESS. Since
          // only that constant is ever stored as the marker, the reference comparison below is
          // enough.
          if (hostForProcess == null) {
            hosts.put(process.getName(), hostInstall);
          } else if (hostForProcess != DUPLICATED_PROCESS) {
            hosts.put(process.getName(), DUPLICATED_PROCESS);
          }
          processesForHost.add(process.getName());

          for (BeeServer server: process.getBeeServer()) {
            logger.debug("  SERVER " + server.getName());
            String scheme = null;
            // Only protocols containing "http" or "soap" are kept. The scheme is https when the
            // protocol starts with "https", e.g. "https-soap" gives https and "soap" gives http.
            // All other servers are skipped.
            if ((server.getProtocol().indexOf("http") >= 0) || (server.getProtocol().indexOf("soap") >= 0)) {
              scheme = ("https".equals(server.getProtocol()) || (server.getProtocol().indexOf("https") == 0)) ? "https" : "http";
            } else {
              if ( log.isDebugEnabled() )
                log.debug("Ignoring server (protocol not supported) " + server.getProtocol() + "-"+hostName+':'+server.getPort());
              continue;
            }
            URL serverBaseURLObject = new URL(scheme, hostName, server.getPort(), "");
            String serverBaseURL = serverBaseURLObject.toExternalForm();
            String basicAuthLogin = null;
            String basicAuthPassword = null;
            HashMap<String, String> options = DirectoryLoader.Utils.parseOptions(server.getOptions());
            basicAuthLogin = options.get("basicAuthLogin");
            basicAuthPassword = ConfigCryptoHelper.mainInstance().decrypt(options.get("basicAuthPassword"));
            // Credentials are registered under both the resolved IP and the host name, so calls
            // addressed either way get them. This only happens when both login and password are
            // present.
            if(basicAuthLogin != null && basicAuthPassword != null) {
              log.info("Set client auth for " + ip + "/" + server.getPort());
              DirectoryRPC.setForcedBasicAuth(ip, server.getPort(), basicAuthLogin, basicAuthPassword);
              log.info("Set client auth for " + host.getName() + "/" + server.getPort());
              DirectoryRPC.setForcedBasicAuth(host.getName(), server.getPort(), basicAuthLogin, basicAuthPassword);
            }
            for (BeeService beeService: server.getBeeService()) {
              logger.debug("    SERVICE " + beeService.getName());
              String soapSchema = beeService.getSchemaName();
              String servicePath = beeService.getName();
              String serviceName = servicePath;
              // Unpublished services get a name qualified by process and installation so they
              // cannot clash. For example, "svc" in process "p" on "alpha-prod" becomes
              // "p@alpha-prod/svc".
              if (!beeService.isInDirectory()) {
                // This service is not a published service. We therefore need to make up a very long name.
                if (serviceName.startsWith("/")) {
                  serviceName = process.getName() + "@" + hostInstall + serviceName;
                } else {
                  serviceName = process.getName() + "@" + hostInstall + "/" + serviceName;
                }
              }
              if (soapSchema != null) {
                schemas.put(serviceName, soapSchema);
              }
              // These schema names mark a Ken agent. If an installation has several, the last one
              // wins.
              if (soapSchema != null && (soapSchema.equals("exa.bee.ken.KenAgent")  || soapSchema.equals("exa.bee.ken2.KenAgent")
                || soapSchema.equals("com.dalvaza.bee.ken.KenAgent"))) {
                kens.put(hostInstall, serviceName);
              }
              if (!servicePath.startsWith("/")) {
                servicePath = '/' + servicePath;
              }
              String serviceURL = serverBaseURL + servicePath;
              if ( log.isDebugEnabled() )
                log.debug("Adding service " + serviceURL);
              // A later service with the same name replaces earlier entries in these name maps,
              // but both stay in the lists.
              urlsByPublicName.put(serviceName, serviceURL);
              JBeeService jservice = new JBeeService(
                  serviceName,
                  host.getName(),
                  host.getInstall(),
                  process.getName(),
                  serviceURL,
                  beeService.getType(),
                  soapSchema,
                  beeService.getServiceGroup());
              allServices.add(jservice);
              hostServices.add(jservice);
              processServices.add(jservice);
              servicesByPublicName.put(serviceName, jservice);
              logger.debug("        Adding service " + serviceName);
            }
          }
        }
      }
    }
  }

  private static void loadSchema() throws Exception {
    // SCHEMAS is optional. Without it, methods stays empty and check reports every service that
    // has a schema.
    SchemaList schemaList = (SchemaList)Queen.getKey("SCHEMAS", null);
    if(schemaList == null) {
      return;
    }
    for (Schema schema: schemaList.getSchema()) {
      methods.put(schema.getName(), schema.getMethod());
    }
  }

  /**
   * Check validity of the loaded directory and schemas.
   * Displays results on stdout.
   * Search for methods used by services that are not present in the schemas.
   */
  public static void check() {
    // This local list shadows the static services map.
    List<JBeeService> services = Directory.getAllServices();
    for (JBeeService service : services) {
      String sch = schemas.get(service.service);
      if (sch == null || methods.get(sch) != null) {
        // no schema found for the service, or schema is valid
        continue;
      }
      // Schema not found
      System.out.println("Schema name \"" + sch + "\" used by " + service.service +
      " not found in schemas.xml");
    }
  }

  public static String getHostInstallName(String host) {
    // Several cases: 
    //  - host is in fact an installation name : return host
    //  - host is a hostname and this host is unique)
    //  - host is a simple hostname but several installations are on this host

    List<String> ps = processes.get(host);
    // processes is keyed by installation name, so a hit means the argument already was one.
    if (ps != null) {
      // The host provided was in fact an installation name
      log.debug("Hostname is an installation name: " + host);
      return host;
    }

    ps = installs.get(host);

    // Returns null both for an unknown host and for a host with several installations.
    if (ps == null || ps.size() != 1) {
      if (ps == null) {
        log.debug("Unknown host: " + host);
      } else {
        log.debug("Several installation are hosted on " + host);
      }
      return null;
    }

    log.debug("One installation found on " + host + ": " + ps.get(0));
    return ps.get(0);
  }

  public static List<String> getHostInstalls(String host) {
    if (processes.get(host) != null) {
      // Ok, this host was an installation name, so we return it as it is
      ArrayList<String> inst = new ArrayList<String>();
      inst.add(host);
      return inst;
    }

    // This returns the live list held in installs, so changes by the caller alter the directory.
    List<String> inst = installs.get(host);
    if (inst == null) {
      inst = new ArrayList<String>();
    }
    return inst;
  }

  public static Map<String,List<String>> getAllHostInstalls() {
    // This is the live internal map, not a copy.
    return installs;
  }

  public static String getHostForProcess(String processName) {
    String host = hosts.get(processName);
    // Returns null for a process present in several installations, even though it is known.
    if (host != null && !host.equals(DUPLICATED_PROCESS)) {
      return host;
    } else {
      return null;
    }
  }

  /**
   * Get the name of the Ken agent installed on a given host.
   * @param hostName Name of the host where there are Kens
   * @return The name of the Ken agent.
   */
  public static String getKenForHost(String hostName) {
    hostName = getHostInstallName(hostName);
    if (hostName == null) {
      return null;
    } else {
      return kens.get(hostName);
    }
  }

  /**
   * Get all ken agents of the grid.
   * @return The names of all the Ken agents in the grid.
   */
  public static String[] getKensForAllHosts() {
    return kens.values().toArray(new String[0]);
  }

  public static List<JBeeService> getAllServices() {
    // Returns the live list, or null before the first load.
    return (List<JBeeService>) services.get("@@OVERALL@@");
  }

  /**
   * Get all the installed services for a given host.
   * @param host Hostname.
   * @return All the installed services for this host.
   */
  public static List<JBeeService> getServicesForHost(String host) {
    List<JBeeService> hs = new ArrayList<JBeeService>();
    for (String inst : getHostInstalls(host)) {
      hs.addAll(services.get("@@#" + inst + "#@@"));
    }
    // An unknown host gives null, not an empty list.
    if (hs.isEmpty()) {
      return null;
    }
    return hs;
  }

  public static List<JBeeService> getServicesForProcess(String process, String host) {
    // With no host given, the process must be unique in the grid. Otherwise the host must resolve
    // to exactly one installation, or null is returned.
    if (host == null) {
      host = getHostForProcess(process);
    } else {
      host = getHostInstallName(host);
    }

    if (host == null) {
      return null;
    }

    return services.get("@@#" + host + "#@@#" + process + "#@@");
  }

  public static List<String> getAllProcesses() {
    ArrayList<String> ps = new ArrayList<String>();
    for (Map.Entry<String,List<String>> entry : processes.entrySet()) {
      for (String p : entry.getValue()) {
        // Entries look like "p@alpha-prod".
        ps.add(p + "@" + entry.getKey());
      }
    }
    return ps;
  }

  /**
   * Get all the installed processes for a given host.
   * @param host Name of the host
   * @return All the installed processes for this host.
   */
  public static List<String> getProcessesForHost(String host) {
    ArrayList<String> ps = new ArrayList<String>();
    for (String inst : getHostInstalls(host)) {
      ps.addAll(processes.get(inst));
    }
    if (ps.isEmpty()) {
      return null;
    }
    return ps;
  }

  /**
   * Static JBeeService embeds all informations necessary to contact a particular
   * service.
   */
  public static class JBeeService {
    public String service;
    public String host;
    public String install;
    public String process;
    public String url;
    public String type;
    public Class<?> serviceHelperClass;
    public String schema;

    public JBeeService(String service, String host, String install,
        String process, String url, String type, String schema, String serviceGroup) {
      this.service = service;
      this.host = host;
      this.install = install;
      this.process = process;
      this.url = url;
      this.type = type;
      this.schema = schema;

      try {
        // The helper class name is schema plus a fixed suffix, and it is loaded without running
        // static initializers. Any failure, including a null type or schema, leaves
        // serviceHelperClass null.
        if (type.equals("java_bee") || type.equals("exa_bee")) {
          serviceHelperClass = Class.forName(schema + "BeeServiceHelper",
                  false, 
                  GlobalBeegistry.class.getClassLoader());
        } else if(type.equals("flis")) {
          serviceHelperClass = Class.forName(schema + "FLISHelper",
                  false, 
                  GlobalBeegistry.class.getClassLoader());
        }
      } catch (Exception e) {
        // Can be normal !
      }
    }
  }

  /**
   * Placeholder stored in hosts for process names that occur in more than one installation.
   */
  private static final String DUPLICATED_PROCESS = "@@DUPLICATED@@";

  private static Logger log = Logger.getLogger(Directory.class);

  // For each schema class name, we store the list of supported methods
  private static Hashtable<String,List<Method>> methods = new Hashtable<String,List<Method>>();

  /** Installation hosting each process */
  private static Hashtable<String,String> hosts = new Hashtable<String,String>();

  /** Ken agent for each installation */
  private static Hashtable<String,String> kens = new Hashtable<String,String>();

  /** Schema name for each service */
  private static Hashtable<String,String> schemas = new Hashtable<String,String>();

  /** List all installations by host */
  private static HashMap<String,List<String>> installs = new HashMap<String,List<String>>();

  /** List all processes by installation */
  private static HashMap<String,List<String>> processes = new HashMap<String,List<String>>();

  /** List all URL of services by name */
  static Hashtable<String,String> urlsByPublicName = new Hashtable<String,String>();
  static HashMap<String,JBeeService> servicesByPublicName = new HashMap<String,JBeeService>();

  /** Services by <installation>-<process> (1st level) or <installation> (2nd level)
   * or @@OVERALL@@.
   */
  private static Hashtable<String,ArrayList<JBeeService>> services = new Hashtable<String,ArrayList<JBeeService>>();

}
