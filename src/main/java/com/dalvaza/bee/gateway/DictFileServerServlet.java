/*
 * Serves one dictionary's streams folder as a ZIP download over GET. The "streams" parameter names
 * a folder under $NGDATADIR/build/dictionary. That folder and its streams subfolder are checked in
 * turn, then zipped into a temporary file, which is copied to the response and deleted afterwards.
 * Each failure goes through fail, which keeps the detail for the log and sends a generic 500.
 */
package com.dalvaza.bee.gateway;

import com.dalvaza.util.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@XmlRootElement
public class DictFileServerServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = Logger.getLogger(DictFileServerServlet.class);

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        String dictName = request.getParameter("streams");
        // Only letters and digits pass, so no separator or dot reaches the path built below; a
        // missing parameter fails here as well.
        if (!StringUtils.isAlphanumeric(dictName)) {
            fail("Invalid 'streams' parameter", response);
            return;
        }
        dictName = dictName.trim();
        LOGGER.debug("Dictionary name: '" + dictName + "'");

        // For streams=en and NGDATADIR=/data the folder is /data/build/dictionary/en; the variable
        // is read again on every request.
        File dictDir = new File(System.getenv("NGDATADIR") + "/build/dictionary/" + dictName);
        if (!dictDir.exists()) {
            fail("Dictionary dir file does not exist ['" + dictDir.getAbsolutePath() + "']", response);
            return;
        }
        if (!dictDir.isDirectory()) {
            fail("Dictionary dir file is not a directory ['" + dictDir.getAbsolutePath() + "']", response);
            return;
        }

        File dictStreamsDir = new File(dictDir, "streams");
        if (!dictStreamsDir.exists()) {
            fail("Dictionary streams file does not exist ['" + dictStreamsDir.getAbsolutePath() + "']", response);
            return;
        }
        if (!dictStreamsDir.isDirectory()) {
            fail("Dictionary streams dir file is not a directory ['" + dictStreamsDir.getAbsolutePath() + "']", response);
            return;
        }

        OutputStream out = response.getOutputStream();

        File tmpZip = File.createTempFile(dictName + "_streams_", ".zip");
        try {
            try {
                // Hidden files (starting with '.') are left out of the archive
                ZipUtils.createZip(dictStreamsDir, tmpZip, false, new FilenameFilter() {
                    @Override
                    public boolean accept(final File dir, final String name) {
                        // Only names starting with '.' are refused; null or empty names are
                        // accepted.
                        return (name == null || name.length() <= 0 || name.charAt(0) != '.');
                    }
                });
            } catch (IOException e) {
                fail("Failed to create temporary zip file - " + e.getMessage(), response);
                // This return still runs the outer finally, so the temporary file is removed on
                // this path too.
                return;
            }
    
            // Set only after the archive exists, so a failed zip can still send an error response
            // instead.
            response.setContentType("application/zip");
    
            try (FileInputStream in = new FileInputStream(tmpZip)) {
                IOUtils.copyLarge(in, out);
                out.flush();
            }
        } finally {
            FileUtils.deleteQuietly(tmpZip);
        }
    }

    private void fail(final String debugMsg, final HttpServletResponse response) throws IOException {
        // The detail goes only to the debug log; the client always gets the same 500 with a fixed
        // message.
        LOGGER.debug(debugMsg);
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error");
    }

}
