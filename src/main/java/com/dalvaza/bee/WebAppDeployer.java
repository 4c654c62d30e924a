/*
 * Deploys a web archive, either packed or an exploded directory, and returns a Jetty WebAppContext
 * for it, reusing earlier extractions across restarts. The war URL is first resolved to a file
 * URL. Its last-modified time is compared with the one recorded in a per-context description file,
 * and the archive is extracted again only when they differ. The description file is then
 * rewritten, and the context gets its own class loader, per-connector virtual hosts, a session
 * handler and annotation scanning. Each deployWar call records the paths it uses in tmpPaths, and
 * removeUnusedFiles on the same instance deletes everything else under the process temp directory,
 * so it belongs after all deployments.
 */
package com.dalvaza.bee;

import com.dalvaza.bee.log.Log4JConfigurator;
import com.dalvaza.bee.protocols.PathSearchURLConnection;
import com.dalvaza.classloaders.JarPathClassLoader;
import com.dalvaza.util.FileUtils;

import exa.bee.KeyValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppClassLoader;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The class that handles deployment of web applications declared in service
 * descriptors. It builds a WebAppContext for a specific war location.
 */
public class WebAppDeployer {
    /**
     * Custom Error class of deployment exceptions
     */
    public static class Error extends RuntimeException {
        private static final long serialVersionUID = 1L;

        /**
         * Thrown, unchecked, for every deployment failure in this class, usually wrapping the
         * underlying IOException or URL error.
         */
        public Error(String message) {
            super(message);
        }

        public Error(Throwable cause) {
            super(cause);
        }

        public Error(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Prepares the war (extracting it if needed) and builds the webapp context
     * that serves it.
     * 
     * @return the webapp context of the deployed war
     */
    public WebAppContext deployWar(WarDescriptor warDescriptor,
            String serviceKey, LifeCycle.Listener listenerForFailure, String contextPath,
            Server server, String serverName, String[] connectorNames,
            boolean showStacks) {
        log.debug("Deploying war: " + warDescriptor.warPath + " on "
                + contextPath);
        // warPath may later be rewritten to a file URL, while warDescriptor.warPath keeps the
        // declared form; buildTmpDir receives the declared form, but warTmpPath does not use it.
        String warPath = warDescriptor.warPath;
        URL warUrl = null;
        try {
            warUrl = new URL(warDescriptor.warPath);
        } catch (MalformedURLException e1) {
            throw new Error("Invalid war url", e1);
        }

        boolean isAWarDirectory = false;

        // For resource and data URLs the connection is cast to PathSearchURLConnection to get a
        // real filesystem path. A failed cast, open or lookup is caught by the generic handler and
        // reported as a FileNotFoundException.
        if (warUrl.getProtocol().equals("resource")
                || warUrl.getProtocol().equals("data")) {
            try {
                PathSearchURLConnection conn = (PathSearchURLConnection) warUrl
                        .openConnection();
                String realPath = conn.getRealPath();
                if (realPath.startsWith("/")) {
                    warPath = "file://" + conn.getRealPath();
                } else {
                    warPath = "file:///" + conn.getRealPath();
                }

                warUrl = new URL(warPath);
            } catch (Exception e) {
                throw new Error("Cannot find absolute path of war resource at: "
                        + warPath, new FileNotFoundException(warPath));
            }
        }

        // Only file URLs can be recognised as exploded directories; such a directory is served in
        // place and never extracted.
        if (warUrl.getProtocol().equals("file")) {
            File warFile = new File(warUrl.getPath());
            if (warFile.isDirectory()) {
                isAWarDirectory = true;
            }
        }

        // The recorded time is 0 when there is no description file, it names another war, or it
        // cannot be read; any such case forces a fresh extraction below.
        long deployedWarLastModified = getDeploymentLastModified(warPath,
                warDescriptor.applicationId, contextPath, serverName,
                connectorNames);
        // A zero from the connection means the time is unknown, so the war is treated as
        // unreachable rather than deployed with an unusable timestamp.
        long warLastModified = getWarLastModified(warPath);
        if (warLastModified == 0) {
            throw new Error("Cannot access war at the following url: "
                    + warPath, new FileNotFoundException(warPath));
        }
        // scratch is true whenever the times differ; recorded 1000 against current 2000 deletes
        // and rebuilds the temp directory. buildTmpDir also creates the base directory that the
        // description file is written into below.
        boolean scratch = (deployedWarLastModified != warLastModified);

        // handle temporary directory
        File warTempDirectory = buildTmpDir(warDescriptor.warPath,
                warDescriptor.applicationId, contextPath, serverName,
                connectorNames, scratch);
        String deployedWarPath;

        // A packed war is reused only when the recorded time matches and the extraction directory
        // still exists; otherwise unpackWar wipes and refills it.
        if (!isAWarDirectory) {
            String warExtractedPath = warExtractedPath(warPath,
                    warDescriptor.applicationId, contextPath, serverName,
                    connectorNames);
            File warExtractedDir = new File(warExtractedPath);
            if (deployedWarLastModified == warLastModified
                    && warExtractedDir.exists()) {
                try {
                    log.debug("War already extracted at: "
                            + warExtractedDir.getCanonicalPath());
                } catch (IOException e1) {
                    throw new Error(e1);
                }
            } else {
                try {
                    // warRealPath only feeds the log message, so a failure to open the connection
                    // leaves it as the URL and is ignored.
                    String warRealPath = warPath;
                    try {
                        URLConnection warConnection = warUrl.openConnection();
                        if (warConnection instanceof PathSearchURLConnection) {
                            warRealPath = ((PathSearchURLConnection) warConnection)
                                    .getRealPath();
                        }
                    } catch (IOException e) {
                        // failed, nothing to do
                    }
                    log.info("Extracting war from '"
                            + warRealPath
                            + "' to '"
                            + warExtractedDir.getCanonicalPath()
                            + "'");
                } catch (IOException e) {
                    throw new Error(e);
                }
                unpackWar(warPath, warDescriptor.applicationId, serverName,
                        connectorNames, warExtractedDir);
            }
            try {
                // Recording the canonical path keeps removeUnusedFiles from deleting this
                // extraction.
                tmpPaths.add(warExtractedDir.getCanonicalPath());
                deployedWarPath = warExtractedDir.getCanonicalPath();
            } catch (IOException e) {
                throw new Error(e);
            }
        } else {
            log.debug("Using war directory: " + warPath);
            // An exploded war directory lives outside the temp area and is not added to tmpPaths.
            deployedWarPath = warPath;
        }

        // Create a file/date mapping
        String warDescPath = descriptionFilePath(warPath,
                warDescriptor.applicationId, contextPath, serverName,
                connectorNames);
        // The description file is recreated with three lines: war URL, last-modified time and
        // context path. getDeploymentLastModified reads only the first two, and since both use the
        // resolved warPath the next deployment can match it.
        File defaultDescriptor = new File(warDescPath);
        try {
            if (!defaultDescriptor.createNewFile()) {
                defaultDescriptor.delete();
                defaultDescriptor.createNewFile();
            }
            FileWriter writer = new FileWriter(defaultDescriptor);
            writer.write(warPath);
            writer.write("\n");
            writer.write(Long.toString(warLastModified));
            writer.write("\n");
            writer.write(contextPath);
            writer.write("\n");
            writer.close();

            // The temp directory and the description file are also registered so that cleanup
            // keeps them.
            tmpPaths.add(warTempDirectory.getCanonicalPath());
            tmpPaths.add(defaultDescriptor.getCanonicalPath());
        } catch (IOException e) {
            throw new Error("Cannot create the deployment timestamp", e);
        }

        // Create the new webapp
        WebAppContext wac = new WebAppContext();
        wac.setTempDirectory(warTempDirectory);
        wac.setWar(deployedWarPath);
        wac.setServer(server);
        // Each connector name becomes "@name", which binds the context to the named Jetty
        // connectors only; {"http","admin"} gives {"@http","@admin"}.
        String[] virtualHosts = new String[connectorNames.length];
        for (int i = 0; i < connectorNames.length; i++) {
            virtualHosts[i] = "@" + connectorNames[i];
        }
        wac.setVirtualHosts(virtualHosts);
        wac.setContextPath(contextPath);
        wac.addLifeCycleListener(listenerForFailure);
        wac.setErrorHandler(new WebAppErrorHandler(server, showStacks));
        wac.setDefaultsDescriptor(WEB_DEFAULT);
        wac.setAllowNullPathInfo(false);
        SessionHandler sessionHandler = new SessionHandler();
        // A null path parameter name turns off session ids in URLs, leaving cookies, which are
        // marked HttpOnly, as the only carrier.
        sessionHandler.setSessionIdPathParameterName(null);
        sessionHandler.setHttpOnly(true);
        wac.setSessionHandler(sessionHandler);

        // "key" is set before the descriptor's pairs, so a descriptor entry named "key" replaces
        // the service key.
        wac.setInitParameter("key", serviceKey);
        for (KeyValue kv : warDescriptor.getKeyValue()) {
            wac.setInitParameter(kv.getKey(), kv.getValue());
        }

        try {
            // The parent of the class loader is set to null so that the
            // webapp gets no resource from it.
            WebAppClassLoader cl = new WebAppClassLoader(null, wac);
            // Extra classpath elements are added to the webapp loader itself, since its parent is
            // null.
            if (warDescriptor.extraClassPath != null) {
                log.info("Adding extraClasspath: "
                        + warDescriptor.extraClassPath);

                JarPathClassLoader.addClasspathElements(cl,
                        warDescriptor.extraClassPath);
            }

            Queen.setClassLoaderSpecificKey(cl, serviceKey);
            // The appender name is the context path without slashes: "/shop/api" gives "shopapi".
            // The root context "/" leaves an empty string, so the service key stripped of slashes
            // is used instead.
            String path = contextPath.replaceAll("/", "");
            if (path.length() == 0) {
                path = serviceKey.replaceAll("/", "");
            }
            Log4JConfigurator.registerClassLoaderSpecificAppender(
                    cl,
                    path);
            wac.setClassLoader(cl);
        } catch (Exception e) {
            throw new Error("Failed to start webapp", e);
        }

        // Make sure the server configuration scans annotations
        if (!org.eclipse.jetty.webapp.Configuration.ClassList.serverDefault(
                server).contains(
                "org.eclipse.jetty.annotations.AnnotationConfiguration")) {
            // AnnotationConfiguration is inserted before JettyWebXmlConfiguration in the server
            // default list only when absent, so repeated deployments on one server add it once.
            org.eclipse.jetty.webapp.Configuration.ClassList classlist = org.eclipse.jetty.webapp.Configuration.ClassList
                    .setServerDefault(server);
            classlist.addBefore(
                    "org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
                    new String[] { "org.eclipse.jetty.annotations.AnnotationConfiguration" });
        }
        return wac;
    }

    /**
     * Deletes the entries of the temporary directory of this process that are
     * not used by any deployed war.
     */
    public void removeUnusedFiles() {
        // check if the directory "webapps.tmpDir" is set, or if not, check if we
        // can use the QUEEN's "dataDir", else we don't remove unused files
        if (!GlobalBeegistry.instance().hasKey("webapps.tmpDir")
                && !GlobalBeegistry.instance().hasKey("dataDir")) {
            // Without either key no temp location is configured, so nothing is deleted.
            return;
        }
        // Null server and connector arguments give the process-level directory that holds every
        // server_connector subdirectory.
        String baseTmpPath = baseTmpPath(null, null);
        File baseTmpFile = new File(baseTmpPath);
        if (baseTmpFile.exists()) {
            // A top-level entry counts as used when its canonical path occurs inside any recorded
            // path: ".../proc/main_http" occurs in ".../proc/main_http/shop/". Unused entries are
            // deleted whole.
            for (File file : baseTmpFile.listFiles()) {
                boolean used = false;
                for (Iterator<String> pathIt = tmpPaths.iterator(); pathIt
                        .hasNext();) {
                    String path = pathIt.next();
                    try {
                        used = path.indexOf(file.getCanonicalPath()) >= 0;
                    } catch (IOException e) {
                        throw new Error(
                                "Error while cleaning webapps tmp directory", e);
                    }
                    if (used) {
                        break;
                    }
                }
                if (!used) {
                    deleteFileOrDirectory(file);
                } else {
                    used = false;
                    // Used entries are checked one level down in the same way, so stale context
                    // directories, temp directories and description files of a live server are
                    // removed. Deeper levels are not inspected.
                    for (File child : file.listFiles()) {
                        for (Iterator<String> pathIt = tmpPaths.iterator(); pathIt
                                .hasNext();) {
                            String path = pathIt.next();
                            try {
                                used = path.indexOf(child.getCanonicalPath()) >= 0;
                            } catch (IOException e) {
                                throw new Error(
                                        "Error while cleaning webapps tmp directory",
                                        e);
                            }
                            if (used) {
                                break;
                            }
                        }
                        if (!used) {
                            deleteFileOrDirectory(child);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the web application temporary directory.
     */
    private File buildTmpDir(String warPath, String applicationId,
            String context, String serverName, String[] connectorNames,
            boolean scratch) {
        String tmpDir = warTmpPath(warPath, applicationId, context, serverName,
                connectorNames);
        // If it already exists and must be rebuilt, delete
        File tmpDirFile = new File(tmpDir);
        // An existing temp directory survives unless the war changed; mkdirs then recreates it
        // along with any missing parents.
        if (tmpDirFile.exists()) {
            if (scratch) {
                deleteFileOrDirectory(tmpDirFile);
            }
        }
        tmpDirFile.mkdirs();

        return tmpDirFile;
    }

    /**
     * Unpack the war file mentioned to a given directory.
     */
    private void unpackWar(String warPath, String applicationId,
            String serverName, String[] connectorNames, File dirFile) {
        // The target is emptied first so files removed from a new war version do not linger.
        deleteFileOrDirectory(dirFile);
        dirFile.mkdirs();
        try {
            Resource webApp = Resource.newResource("jar:" + warPath + "!/");
            webApp.copyTo(dirFile);
        } catch (MalformedURLException e) {
            throw new Error(e);
        } catch (IOException e) {
            throw new Error(e);
        }

        // touch the extracted files, leaving WEB-INF untouched
        setLastModifiedDateRecursively(dirFile,
                System.currentTimeMillis(),
                new WarTouchFileFilter(dirFile));
    }

    /**
     * Prepares the extracted path of a war
     */
    private String warExtractedPath(String warPath, String applicationId,
            String context, String serverName, String[] connectorNames) {
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(baseTmpPath(serverName, connectorNames));
        // The extraction directory is named after the context, and the root context, which maps to
        // an empty name, becomes "_root_". The result ends with a separator.
        String contextDir = contextToPath(context, 30);
        pathBuilder.append(contextDir.length() == 0 ? "_root_" : contextDir);
        pathBuilder.append(File.separator);
        return pathBuilder.toString();
    }

    /**
     * Translates a war context to a directory name, truncating it to about
     * maxLengthApproximate characters.
     */
    private String contextToPath(String context, int maxLengthApproximate) {
        // Leading slashes are stripped first, so "/shop" and "shop" give the same name.
        context = context.replaceAll("^\\/+", "");
        // Long contexts keep about two thirds of the length from the beginning
        // and one third from the end of the string.
        int len = context.length();
        // With a limit of 30, a longer context keeps its first 17 characters, then "...", then its
        // last 7, giving 27 characters.
        String contextCleaned = len > maxLengthApproximate ? context.substring(
                0,
                (2 * maxLengthApproximate / 3) - 3)
                + "..."
                + context.substring(len - (maxLengthApproximate / 3) + 3)
                : context;
        // Any character outside letters, digits, '-' and '.' becomes '_'.
        contextCleaned = contextCleaned.replaceAll("[^-a-zA-Z0-9.]", "_");
        // Whenever truncation or replacement changed the text, the base-36 hash of the stripped
        // context is appended so that "a/b" and "a_b" stay distinct. An unchanged name such as
        // "shop" gets no suffix.
        if (!contextCleaned.equals(context)) {
            return contextCleaned + "_"
                    + Integer.toString(context.hashCode(), 36);
        }
        return contextCleaned;
    }

    /**
     * Prepares the temporary directory of a war
     */
    private String warTmpPath(String warPath, String applicationId,
            String context, String serverName, String[] connectorNames) {
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(baseTmpPath(serverName, connectorNames));
        pathBuilder.append(contextToPath(context, 30));
        // The "_tmp_" suffix keeps the temp directory apart from the extraction directory; "shop"
        // gives "shop_tmp_/" and the root context gives "_tmp_/".
        pathBuilder.append("_tmp_");
        pathBuilder.append(File.separator);
        return pathBuilder.toString();
    }

    /**
     * Prepares the path for a description file of a war.
     */
    private String descriptionFilePath(String warPath, String applicationId,
            String context, String serverName, String[] connectorNames) {
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(baseTmpPath(serverName, connectorNames));
        // The description file sits beside those directories: "shop.txt", or ".txt" for the root
        // context.
        pathBuilder.append(contextToPath(context, 30));
        pathBuilder.append(".txt");
        return pathBuilder.toString();
    }

    /**
     * Returns the last modification time of a WAR.
     */
    private long getWarLastModified(String warPath) {
        URL warUrl = null;
        URLConnection warConnection = null;
        try {
            warUrl = new URL(warPath);
        } catch (MalformedURLException e1) {
            throw new Error(e1);
        }
        try {
            warConnection = warUrl.openConnection();

            // For a file URL this is the file's or directory's modification time; 0 signals that
            // it is unknown.
            return warConnection.getLastModified();
        } catch (IOException e1) {
            throw new Error(e1);
        }
    }

    /**
     * Reads the war modification time recorded in the description file, or 0
     * if there is none for this war.
     */
    @SuppressWarnings("resource")
    private long getDeploymentLastModified(String warPath,
            String applicationId, String context, String serverName,
            String[] connectorNames) {
        String path = descriptionFilePath(warPath, applicationId, context,
                serverName, connectorNames);
        File file = new File(path);
        BufferedReader bufferedReader = null;
        String deployedWarPath;
        String deployedWarLastModifiedAsString;
        try {
            FileReader reader = new FileReader(file);
            bufferedReader = new BufferedReader(reader);
            deployedWarPath = bufferedReader.readLine();
            // A file written for a different war URL counts as no deployment and returns 0,
            // forcing extraction.
            if (!warPath.equals(deployedWarPath)) {
                return 0;
            }
            deployedWarLastModifiedAsString = bufferedReader.readLine();
            // A missing second line also yields 0.
            if (deployedWarLastModifiedAsString == null) {
                return 0;
            }
            return Long.parseLong(deployedWarLastModifiedAsString);
        } catch (FileNotFoundException e) {
            // ok, no deployed war
            return 0;
        } catch (IOException e) {
            return 0;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
        }
    }

    private String baseTmpPath(String serverName, String[] connectorNames) {
        StringBuilder tmpDir = new StringBuilder();

        try {
            // webapps.tmpDir is used as given when the key exists.
            tmpDir.append(Queen.getStringKey("webapps.tmpDir"));
        } catch (KeyNotFoundException e) {
            // webapps.tmpDir key has not been defined, so we use the
            // QUEEN's dataDir to define this "safe" tmp
            log.debug("Key webapps.tmpDir not available, $NGDATADIR/webapps-tmp/ is used");
            // Otherwise dataDir must already exist, and "webapps-tmp" below it becomes the base.
            tmpDir.append(Queen.getMandatoryStringKey("dataDir"));
            File tmpDirFile = new File(tmpDir.toString());
            if (!tmpDirFile.exists()) {
                throw new Error(
                        "Can not access the temporary directory for web applications : "
                                + tmpDir);
            }

            if (tmpDir.charAt(tmpDir.length() - 1) != File.separatorChar) {
                tmpDir.append(File.separator);
            }

            tmpDir.append("webapps-tmp");
            tmpDir.append(File.separator);
        }
        // A separator is ensured before the process name in both branches.
        if (tmpDir.charAt(tmpDir.length() - 1) != File.separatorChar) {
            tmpDir.append(File.separator);
        }

        tmpDir.append(Queen.getProcessName());
        tmpDir.append(File.separator);

        // With a server, the path gains one "server_connector" level built from the first
        // connector only, giving for example "/data/webapps-tmp/proc1/main_http/".
        if (serverName != null && connectorNames != null) {
            tmpDir.append(serverName);
            tmpDir.append("_");
            tmpDir.append(connectorNames[0]);
            tmpDir.append(File.separator);
            return tmpDir.toString();
        }
        return tmpDir.toString();
    }

    private boolean deleteFileOrDirectory(File path) {
        return FileUtils.deleteFileOrDirectory(path);
    }

    /**
     * Set last modification date
     * 
     * @param path
     *            Path to modify
     * @param time
     *            The time stamp
     * @param filter
     *            Paths not accepted by the filter are left untouched
     */
    private void setLastModifiedDateRecursively(File path, long time,
            FileFilter filter) {
        // A rejected directory is skipped together with its whole subtree, while the filter is
        // never applied to plain files, which are stamped directly.
        if (path.exists() && (filter == null || filter.accept(path))) {
            path.setLastModified(time);

            if (path.isDirectory()) {
                File[] files = path.listFiles();
                for (int i = 0; i < files.length; ++i) {
                    if (files[i].isDirectory()) {
                        setLastModifiedDateRecursively(files[i], time, filter);
                    } else {
                        files[i].setLastModified(time);
                    }
                }
            }
        }
    }

    private static final String WEB_DEFAULT = "com/dalvaza/bee/webdefault.xml";
    private static final Logger log = Logger.getLogger(WebAppDeployer.class);
    /**
     * Canonical paths of the extraction directories, temp directories and description files from
     * every deployWar call on this instance; removeUnusedFiles keeps only entries found in it.
     */
    private Set<String> tmpPaths = new HashSet<String>();

    /**
     * Rejects only the WEB-INF directory directly under the given war directory, compared by
     * File.equals; a WEB-INF folder nested deeper is still accepted.
     */
    private static class WarTouchFileFilter implements FileFilter {

        private final File webInfDirectory;

        /**
         * Builds a Touch File filter. The web-inf directory in the warDirectory
         * passed as argument shall not be modified.
         * 
         * @param warDirectory
         *            The war directory.
         */
        WarTouchFileFilter(File warDirectory) {
            webInfDirectory = new File(warDirectory, "WEB-INF");
        }

        @Override
        public boolean accept(File pathname) {
            return !pathname.equals(webInfDirectory);
        }
    };
}
