/*
 * Keeps one open DataShareWriter per session in a static map keyed by a random id, so later calls
 * can find it with getSession. commit and abort remove the session from the map, and all access to
 * the map holds its lock.
 */
package com.dalvaza.ds.share2.http;

import com.dalvaza.ds.share2.DataShareWriter;

import exa.io2.ByteWriter;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class ShareSession {

	
	private ShareSession(String name) throws Exception {
		this.writer = new DataShareWriter(name);
		this.writer.newVersion();
		// Masking with Long.MAX_VALUE clears the sign bit, so the id is never negative; e.g. -1
		// becomes 9223372036854775807.
		id = RANDOM.nextLong() & Long.MAX_VALUE;
	}
	
	public ByteWriter newFile(String path) throws Exception {
		synchronized (writer) {
			return writer.newFile(path);
		}
	}
	
	public boolean commit(boolean notify) {
		synchronized (sessions) {
			sessions.remove(id);
			return writer.commit(notify);
		}
	}
	
	public void abort() {
		synchronized (sessions) {
			sessions.remove(id);
			writer.abort();
		}
	}
	
	public long id;
	private final DataShareWriter writer;
	
	private static final SecureRandom RANDOM = new SecureRandom();
	
	private static Map<Long,ShareSession> sessions = new HashMap<Long, ShareSession>();
	
	public static ShareSession getSession(long sessId) {
		synchronized (sessions) {
			return sessions.get(sessId);
		}
	}
	
	public static ShareSession newSession(String name) throws Exception {
		synchronized (sessions) {
			ShareSession ss = new ShareSession(name);
			sessions.put(ss.id, ss);
			return ss;
		}
	}
}
