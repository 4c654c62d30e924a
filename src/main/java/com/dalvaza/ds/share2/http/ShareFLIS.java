/*
 * Servlet side of the share service, configured through JAXB with a root location under which each
 * named share is stored. start gives the inherited servlet a delegate that targets this object,
 * and requests other than openFile and newFile go to that inherited handling; those two are
 * handled in doPost because they stream raw file bytes. Every share name passes through getShare,
 * which rejects names that resolve outside the root. Uploads belong to sessions: startSession
 * creates one, newFile writes into it by id, and commitSession or abortSession ends it.
 */
package com.dalvaza.ds.share2.http;

import com.dalvaza.bee.FLISServlet;
import com.dalvaza.bee.Startable;
import com.dalvaza.bee.protocols.URLPathResolver;
import com.dalvaza.ds.share2.ByteReaderFileHandle;
import com.dalvaza.ds.share2.DataShareStorage;
import com.dalvaza.ds.share2.command.AbortSession;
import com.dalvaza.ds.share2.command.ActiveGeneration;
import com.dalvaza.ds.share2.command.CommitSession;
import com.dalvaza.ds.share2.command.Files;
import com.dalvaza.ds.share2.command.Generation;
import com.dalvaza.ds.share2.command.Ls;
import com.dalvaza.ds.share2.command.Notify;
import com.dalvaza.ds.share2.command.OpenFile;
import com.dalvaza.ds.share2.command.SessionId;
import com.dalvaza.ds.share2.command.StartSession;
import com.dalvaza.flea.FleaInputStream;
import com.dalvaza.log4ng.Log4NGContext;
import com.dalvaza.xml.ExaXML;

import exa.io2.ByteWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.log4j.Logger;

@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name="HTTPShare")
public class ShareFLIS extends FLISServlet implements Startable {
    /**
     * Location of the share root, resolved through URLPathResolver; start creates it as a
     * directory.
     */
    @XmlAttribute
    public String rootUrl;
    /**
     * Pushed as the logging context around startSession and commitSession.
     */
    public String friendlyName = "share";
    
    @Override
    public void start() {
        ShareFLISFLISServletDelegate delegate = new ShareFLISFLISServletDelegate();
        delegate.target = this;
        setDelegate(delegate);
        try {
            // Any failure resolving or creating the root is rethrown unchecked, so start fails on
            // a bad rootUrl.
            URLPathResolver.resolvePathRW(rootUrl).mkdirs();
            } catch(Exception e) {
                throw new RuntimeException("Malformed URL : "+rootUrl,e);
                }
        }

    @Override
    public void stop() {
        }
    
    private static final Logger logger = Logger.getLogger("datashare");

    public SessionId startSession(StartSession command) throws Exception {
        Log4NGContext.push(friendlyName);
        try {
            // getShare also checks the name, so an invalid share fails before a session exists.
            getShare(command.share); // Force creation of storage
            ShareSession s = ShareSession.newSession(command.share);
            logger.info("Started datashare session on " + command.share);
            return new SessionId(s.id);
            } finally {
                // Popped in finally so the context stays balanced even when a step throws.
                Log4NGContext.pop();
            }
        }
    
    public void commitSession(CommitSession command) throws Exception {
        Log4NGContext.push(friendlyName);
        try {
            // An unknown session id is rejected; the notify flag is passed on to the session's own
            // commit.
            ShareSession session = ShareSession.getSession(command.sessionId);
            if(session==null)
                throw new IllegalArgumentException("Inexistant session : "+command.sessionId);
            logger.debug("Committing datashare session");
            session.commit(command.notify);
            logger.info("Committed datashare session");
            } finally {
                Log4NGContext.pop();
                }
        }
    
    public void abortSession(AbortSession command) throws Exception {
        // Unlike startSession and commitSession, no logging context is pushed here.
        ShareSession session = ShareSession.getSession(command.sessionId);
        if(session!=null)
            session.abort();
        else
            throw new IllegalArgumentException("Inexistant session : "+command.sessionId);
        }

    public Files ls(Ls command) throws Exception {
        DataShareStorage s = getShare(command.share);
        return new Files(s.list());
        }

    public Generation activeGeneration(ActiveGeneration command) throws Exception {
        DataShareStorage s = getShare(command.share);
        return new Generation(s.getVersion());
        }


    public void notify(Notify command) throws Exception {
        DataShareStorage s = getShare(command.share);
        // Notifies with the share's current version number.
        s.notify(s.getVersion());
        }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if(req.getPathInfo().equals("/openFile")) {
            try {
                OpenFile command = null;
                String contentType = mediaType(req);
                // A missing Content-Type is read as the Flea binary form, text/xml is parsed as
                // XML, and any other type fails before storage is touched.
                if(contentType == null || contentType.equals("application/x-dalvaza-flea")) {
                    command = OpenFile.class.newInstance();
                    FleaInputStream fis = new FleaInputStream(req.getInputStream());
                    command.fleaDeserialize(fis);
                    } else if(contentType.equals( "text/xml")) {
                        command = (OpenFile)ExaXML.readFrom(req.getInputStream());
                        }
                    else
                        throw new Exception("Invalid Content-Type");
                // Here we call directly the method, no fancy splitting of methods/parameters
                DataShareStorage storage = getShare(command.share);
                // The file is copied to the response in 32768-byte chunks; the handle goes back to
                // the storage in finally, and only if opening succeeded.
                ByteReaderFileHandle fh = null;
                try {
                    fh = storage.openFileReader(command.path);
                    InputStream in = fh.byteReader.stream();
                    resp.setContentType("application/octet-stream");            
                    OutputStream out = resp.getOutputStream();
                    byte[] buf = new byte[0x8000];
                    int count;
                    while((count=in.read(buf)) != -1) {
                        out.write(buf,0,count);
                        }
                    out.flush();
                    } finally {
                        if(storage!=null && fh!=null) storage.close(fh);
                        }
                resp.setStatus(HttpServletResponse.SC_OK);
            } catch(Exception e) {
                // Any failure, including a bad Content-Type, is logged and written back with
                // serializeException so the client can rebuild it as an exception.
                logger.error("Error in openFile",e);
                serializeException(resp, e);
                }
        } else if(req.getPathInfo().equals("/newFile")) {
            try {
                String path = req.getParameter("path");
                logger.debug("New file in session: "+path);
                // A missing or non-numeric sessionId throws here and is reported like any other
                // error.
                long sessionId = new Long(req.getParameter("sessionId"));
                // Here we call directly the method, no fancy splitting of methods/parameters
                ShareSession session = ShareSession.getSession(sessionId);
                if(session==null)
                    throw new IllegalArgumentException("Inexistant session : "+sessionId);
                // The request body is copied into the session's new file in 32768-byte chunks, and
                // the writer is closed even when the copy fails.
                ByteWriter writer = session.newFile(path);
                try {
                    OutputStream out = writer.stream();
                    InputStream in = req.getInputStream();
                    byte[] buf = new byte[0x8000];
                    int count;
                    while((count=in.read(buf)) != -1) {
                        out.write(buf,0,count);
                        }
                    out.flush();
                    } finally {
                        if(writer!=null) writer.close();
                        }
                resp.setStatus(HttpServletResponse.SC_OK);
            } catch(Exception e) {
                logger.error("Error in newFile",e);
                serializeException(resp, e);
                }
        } else {
            // Every other path goes to the inherited command handling.
            super.doPost(req,resp);
            }
        }
    private DataShareStorage getShare(String name) throws Exception {
        String root = URLPathResolver.resolvePathRO(rootUrl).getAbsolutePath();
        // An empty name maps to the root itself; otherwise the name is appended as a subdirectory.
        String path = root + (name.equals("") ? "" : File.separator + name);
        // Both paths are normalized and compared by path elements, so the name "../etc" under root
        // "/srv/shares" becomes "/srv/etc" and is rejected, and "../sharesX" is rejected too
        // because "sharesX" is not the element "shares".
        if(!new File(path).toPath().normalize().startsWith(new File(root).toPath().normalize()))
            throw new IllegalArgumentException("Invalid share name : "+name);
        return DataShareStorage.getShare(name,path);
        }
    }
