/*
 * Client for the remote share service: small commands go through the inherited dispatch, while
 * file downloads and uploads are sent as raw streamed HTTP POSTs. An upload session follows a
 * fixed order: startSession returns an id, newFile or push stream each file on a background
 * SubmitWorker thread, and commit waits for every worker before committing, or aborts when any
 * upload failed. Upload errors therefore only surface at commit. sync copies a whole share into
 * local storage when the remote active generation differs from the local master version.
 */
package com.dalvaza.ds.share2.http;

import com.dalvaza.ds.share2.DataShareStorage;
import com.dalvaza.ds.share2.DataShareWriter;
import com.dalvaza.ds.share2.command.AbortSession;
import com.dalvaza.ds.share2.command.ActiveGeneration;
import com.dalvaza.ds.share2.command.CommitSession;
import com.dalvaza.ds.share2.command.Files;
import com.dalvaza.ds.share2.command.Generation;
import com.dalvaza.ds.share2.command.Ls;
import com.dalvaza.ds.share2.command.OpenFile;
import com.dalvaza.ds.share2.command.SessionId;
import com.dalvaza.ds.share2.command.StartSession;
import com.dalvaza.flea.FleaRequestEntity;
import com.dalvaza.flis.FLISServiceClient;
import com.dalvaza.io.HttpClientWrapper;

import exa.io2.ByteWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpVersion;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;

public class ShareClient extends FLISServiceClient {
    public ShareClient(String url) throws Exception {
        super(url,ShareFLISFLISHelper.class);
        // The wrapper is a static field, so every SubmitWorker, whichever client created it, uses
        // the wrapper of the most recently constructed client.
        SubmitWorker.wrapper = this.wrapper;
        }

    /**
     * Uploads started by newFile that commit has not yet joined; commit empties it.
     */
    private List<SubmitWorker> _workers = new ArrayList<SubmitWorker>();
    
    public List<String> ls(String share) throws IOException, Exception {
        return ((Files)dispatch("ls", new Ls(share),0)).files;
        }

    public long startSession(String share) throws IOException, Exception {
        StartSession ss = new StartSession(share);
        SessionId id = (SessionId)dispatch("startSession", ss,0);
        return id.id;
        }
    
    public HttpMethod openFile(String share, String path) throws Exception {
        OpenFile command = new OpenFile(share,path);
        String url = null;
        if (serviceUrl.endsWith("/")) {
            url = serviceUrl + "openFile";
            }
        else {
            url = serviceUrl + "/openFile";
            }
        PostMethod httpMethod = wrapper.newPostMethod(url);
        httpMethod.setRequestEntity(new FleaRequestEntity(command));
        httpMethod.setRequestHeader("Content-Type", "application/x-dalvaza-flea");
        httpMethod.getParams().setVersion(HttpVersion.HTTP_1_1);
        httpMethod.setContentChunked(true);
        int retcode = wrapper.executeMethod(httpMethod);
        // On 200 the open method is returned so the caller can read the body, and the caller must
        // then call releaseConnection, as sync does; any status other than 200 or 204 becomes the
        // exception sent back in the response body.
        if(retcode == 204)
            return null; // We did it, but there is no data.
        else if(retcode == 200)
            return httpMethod;
        else
            throw unserializeException(httpMethod.getResponseBodyAsStream());
        
        }

    public OutputStream newFile(long sessionId, String path) throws Exception {
        // Piped streams need the writer and the reader on separate threads: the caller writes into
        // source, while the worker thread's request entity reads sink as the chunked body.
        PipedOutputStream source = new PipedOutputStream();
        InputStream sink = new PipedInputStream(source);
        String url = null;
        if (serviceUrl.endsWith("/")) {
            url = serviceUrl + "newFile";
            }
        else {
            url = serviceUrl + "/newFile";
            }
        PostMethod httpMethod = wrapper.newPostMethod(url);
        httpMethod.setRequestHeader("Content-Type", "application/x-dalvaza-flea");
        httpMethod.getParams().setVersion(HttpVersion.HTTP_1_1);
        // Session id and target path travel as query parameters because the body carries only the
        // raw file bytes.
        NameValuePair params[] = new NameValuePair[2];
        params[0] = new NameValuePair("sessionId", Long.toString(sessionId));
        params[1] = new NameValuePair("path", path);
        httpMethod.setQueryString(params);
        httpMethod.setContentChunked(true);

        InputStreamRequestEntity file = new InputStreamRequestEntity(sink);
        httpMethod.setRequestEntity(file);
        
        SubmitWorker worker = new SubmitWorker(httpMethod);
        _workers.add(worker);
        worker.start();
        // The upload ends only when the caller closes the returned stream; the HTTP result is not
        // checked here but kept by the worker for commit.
        return source;
        }
    
    /** Sends a piped upload request in the background and keeps its failure, if any. */
     static class SubmitWorker extends Thread {
        /**
         * Assigned by the ShareClient constructor and must be set before any worker runs.
         */
        public static HttpClientWrapper wrapper;
        PostMethod httpMethod;
        private Exception _ex;
        
        SubmitWorker(PostMethod meth) {
            httpMethod=meth;
            }
        
        public void run() {
            try {
                int retcode = wrapper.executeMethod(httpMethod);
                if(retcode == 204)
                    return; // We did it, but there is no data.
                else if(retcode == 200)
                    return;
                else
                    this._ex = unserializeException(httpMethod.getResponseBodyAsStream());
                } catch (Exception e) {
                    // Failures are kept instead of thrown, since only commit joins this thread and
                    // reads them through getException.
                    _ex=e;
                } finally {
                    // Closing the pipe's reading end makes any further writes by the caller fail
                    // with an IOException.
                    try {
                        ((InputStreamRequestEntity)httpMethod.getRequestEntity()).getContent().close();
                        } catch (IOException e1) {
                            }
                    httpMethod.releaseConnection();
                    }
               }
        
        public Exception getException() {
            return _ex;
            }
        }

    public void push(long sessId, String localPath, String remotePath) throws Exception {
        InputStream local = new FileInputStream(localPath);
        try {
            OutputStream remote = newFile(sessId, remotePath);
            try {
                // Copies in 32768-byte chunks; closing remote in the finally block ends the
                // chunked request body even when reading the local file fails.
                byte[] buf = new byte[0x8000];
                int count;
                while((count=local.read(buf)) != -1)
                    remote.write(buf,0,count);
                } finally {
                    if(remote!=null)
                        remote.close();
                    }
            } finally {
                if(local!=null)
                    local.close();
                }
        }
    
    public void push(long sessId, String localPath) throws Exception {
        // The remote name is the last element of the local path, and directories are walked:
        // pushing "/data/out" that holds "a.txt" sends it as "out/a.txt".
        push(sessId, localPath, new File(localPath).getName() ,true);
        }

    public void push(long sessId, String localPath, String remotePath, boolean recursive) throws Exception {
        File localFile = new File(localPath);
        if(recursive && localFile.isDirectory()) {
            String[] children = localFile.list();
            // Each child gets its absolute local path and a remote path extended with "/" and its
            // name; an empty directory sends nothing.
            for(int i=0; i<children.length; i++)
            push(sessId, new File(localFile,children[i]).getAbsolutePath(), remotePath+"/"+children[i], true);
            }else{
                // Reached for non-directories, and for directories when recursive is false;
                // anything that is not a regular file is rejected before an upload starts.
                if(!localFile.isFile())
                    throw new IllegalArgumentException("File to push does not exists or is not a file");
                push(sessId, localPath, remotePath);
                }
        }
    public boolean commit(long sessId) throws IOException, Exception {
        return commit(sessId, true);
        }
    public boolean commit(long sessId, boolean notify) throws IOException, Exception {
        boolean abort = false;
        // Every worker is joined before deciding, so all uploads have finished or failed; failures
        // are only printed, and one or more of them aborts the whole session.
        for(SubmitWorker worker: _workers) {
            worker.join();
            if(worker.getException()!=null) {
                worker.getException().printStackTrace();
                abort=true;
                }
            }
        // Cleared in both outcomes, so a later commit on this client does not wait on these
        // workers again.
        _workers.clear();
        if(abort) {
            abort(sessId);
            return false;
            }else{
                CommitSession command = new CommitSession(sessId, notify);
                dispatch("commitSession",command,0);
                return true;
                }
        }
    
    public void abort(long sessId) throws IOException, Exception {
        AbortSession command = new AbortSession(sessId);
        dispatch("abortSession", command, 0);
        }

    public void sync(String share, DataShareStorage storage) throws IOException, Exception {
        Generation gen = (Generation)dispatch("activeGeneration", new ActiveGeneration(share),0);
        long masterGen = storage.masterVersion();
        // Nothing is fetched when the local master version already equals the remote active
        // generation.
        if(gen.gen!=masterGen) { // Sync
            DataShareWriter writer = new DataShareWriter(storage.getName());
            writer.newVersion();
            Files remoteFiles = (Files)dispatch("ls", new Ls(share),0);
            for(String f : remoteFiles.files) {
                HttpMethod method = openFile(share, f);
                if(method == null) { // No content: store the file empty.
                    writer.newFile(f).close();
                    continue;
                    }
                try {
                    InputStream in = method.getResponseBodyAsStream();
                    try {
                        ByteWriter bw = writer.newFile(f);
                        try {
                            byte[] buf = new byte[0x8000];
                            int count;
                            while((count=in.read(buf)) != -1)
                                bw.writeBytes(buf,0,count);
                            } finally {
                                if(bw!=null) bw.close();
                                }
                    } finally {
                        if(in!=null) in.close();
                        }
                } finally {
                    // Each download's connection is released whether copying succeeds or fails.
                    method.releaseConnection();
                    }
                }
            // Local storage moves to the remote generation number only if the new version commits.
            if(writer.commit()) {
                storage.switchToMasterVersion(gen.gen);
                }
            }
        }
    }
