/*
 * Stores string key-value pairs in a text file whose last line holds an RSA signature over those
 * pairs, so that content changed without re-signing is rejected on read. read parses data and
 * signature lines into a map and an ordered list, then checks the signature against the text
 * checksum builds from that list. write rebuilds the list from the map, signs the same text, and
 * replaces the file through a temporary copy. The map and list are per-instance state that
 * checksum reads, so it gives meaningful text only after read or write has filled the list.
 */
package com.dalvaza.license2;

import com.dalvaza.crypto.RSAUtil;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * A file that contains name-value pairs, and is self-signed with RSA so
 * that you cannot write it directly.
 * 
 * .ssf files have the following format:
 * 
 * 
		data: "key1" "value1"
		data: "key2" "value2"
		...
		signature: <base64 RSA signature>
 * 
 */
public class SelfSignedFile {
    // PEM-encoded RSA private key
    static byte[] privkey = "PRIVATE_KEY_PLACEHOLDER".getBytes();
    // PEM-encoded RSA public key
    static byte[] pubkey = "PUBLIC_KEY_PLACEHOLDER".getBytes();
    /**
     * RSA helper built from the class key pair and used for both signing and verifying.
     */
    RSAUtil util;
    
    public SelfSignedFile(String filename) {
        this.filename = filename;
        try {
            this.util = new RSAUtil(privkey, pubkey);
            // A Base64 line length of 0 turns off chunking, so the signature comes out as one
            // line, which the single-line signature pattern in read needs.
            util.setBase64(new Base64(0));
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    public boolean exists() {
        return new File(filename).exists();
    }
    
    /**
     * Pairs are added to whatever the map and list already hold, and a later signature line
     * overrides an earlier one. Any verify failure, including a false result, surfaces as an
     * IOException starting with "Bad signature: ".
     */
    public void read() throws IOException { 
        String fileData = FileUtils.readFileToString(new File(filename), "utf-8");
        // Parse !
        String signature = null;
        for(String line : fileData.split("\n")) {
            // A key may not contain spaces or quotes and a value may not contain quotes, so lines
            // with such pairs are skipped; data: "user" "Jo Doe" gives key user and value Jo Doe.
            Pattern dataLine = Pattern.compile("data: \"([^ \"]*)\" \"([^\"]*)\"");
            Pattern signatureLine = Pattern.compile("signature: ([A-z0-9\\/=\\+]*)");
            Matcher m = dataLine.matcher(line);
            if(m.find()) {
                data.put(m.group(1), m.group(2));
                orderedData.add(m.group(1));
                orderedData.add(m.group(2));
            }
            m = signatureLine.matcher(line);
            if(m.find()) {
                signature = m.group(1);
            }
        }
        if(signature == null) throw new IOException("signature not found in file");
        try {
            boolean ok = util.verify(checksum(), signature);
            if(!ok) throw new IOException("Bad signature");
        } catch(Exception e) {
            throw new IOException("Bad signature: "+ e);
        }
    }
    
    
    /**
     * Returns the plain text that gets signed, not a hash: each list item followed by a newline,
     * so pairs a=1 then b=2 give "a\n1\nb\n2\n". Verification works only if the list order matches
     * the order used when signing.
     */
    private String checksum() throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
    	String stuffToSign = "";
		for(String o : orderedData) {
			stuffToSign += o;
			stuffToSign += "\n";
		}
    	return stuffToSign;
    }
    
    
    /**
     * The live map is returned, so changes made by callers are what the next write signs.
     */
    public Map<String,String> getData() {
        return data;
    }

    /**
     * The list and the data lines follow the same map iteration order, so a later read rebuilds
     * exactly the signed text.
     */
    public void write() throws IOException { 
        String output = "";
        orderedData.clear();
        for(Map.Entry<String,String> e : data.entrySet()) {
        	orderedData.add(e.getKey());
        	orderedData.add(e.getValue());
            output += "data: \""+e.getKey()+"\" \""+e.getValue()+"\"\n";
        }
        try {
        	output += "signature: "+util.sign(checksum());
            // Locking on the class serialises writes from every instance in this JVM: write .tmp,
            // move the current file to .old, then rename .tmp into place.
            synchronized (SelfSignedFile.class) { // Just one at a time
                logger.debug("Writing");
                File okFile = new File(filename);
                File tmpFile = new File(filename+".tmp");
                File oldFile = new File(filename+".old");
                FileWriterWithEncoding fw = new FileWriterWithEncoding(tmpFile, "utf-8");
                fw.write(output);
                fw.flush();
                fw.close();
                if(okFile.exists()) {
                    logger.debug("Moving old SSF "+okFile+" to "+oldFile);
                    // The old backup is removed first so that the rename has a free target.
                    if(oldFile.exists()) FileUtils.forceDelete(oldFile);
                    okFile.renameTo(oldFile);
                }
                tmpFile.renameTo(okFile);
            }
        } catch(Exception e) {
        	throw new IOException("Failed to sign: "+e);
        }
    }
    
    private Map<String,String> data = new HashMap<String, String>();
    
    private List<String> orderedData = new ArrayList<String>();
    
    private String filename;
    
    /**
     * Expects a file path followed by key-value pairs, e.g. "f.ssf a 1 b 2" sets a=1 and b=2. A
     * failed read is only logged, and the write still goes ahead with any pairs parsed before the
     * failure plus the arguments.
     */
    public static void main(String []args) throws Exception {
        BasicConfigurator.configure();
        String filename = args[0];
        SelfSignedFile ssf = new SelfSignedFile(filename);
        try {
            ssf.read();
            logger.info("Read SSF");
            for(String key : ssf.getData().keySet()) {
                logger.info("SSF content : "+key+" -> "+ssf.getData().get(key));
            }
        } catch (Exception e) {
            logger.warn("Could not read SSF file", e);
        }
        for(int i=1; i<args.length; i+=2) {
            ssf.getData().put(args[i], args[i+1]);
        }
        logger.info("Writing SSF");
        ssf.write();
    }
    
    public static String sign(String data, RSAUtil util) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        return util.sign(data);
    }
    
    /**
     * Builds a new helper from the class key pair on each call and turns setup errors into
     * RuntimeException.
     */
    public static String sign(String data) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        RSAUtil util = null;
        try {
            util = new RSAUtil(privkey, pubkey);
            util.setBase64(new Base64(0));
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
        return sign(data, util);
    }
    
    public static boolean verify(String data, String signedData, RSAUtil util) throws InvalidKeyException, SignatureException, NoSuchAlgorithmException {
        return util.verify(data, signedData);
    }
    
    /**
     * Same setup as the static sign; returns whether the signature matches the data.
     */
    public static boolean verify(String data, String signature) throws InvalidKeyException, SignatureException, NoSuchAlgorithmException {
        RSAUtil util = null;
        try {
            util = new RSAUtil(privkey, pubkey);
            util.setBase64(new Base64(0));
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
        return verify(data, signature, util);
    }
    
    static private Logger logger = Logger.getLogger("license");
}
