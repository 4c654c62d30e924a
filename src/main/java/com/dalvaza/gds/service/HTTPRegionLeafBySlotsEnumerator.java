/*
 * Holds a session id, a slot count and a data flag, and fetches one leaf per call by asking the
 * HTTPRegionStoreClient for the next leaf of the given slot in that session.
 */
package com.dalvaza.gds.service;

import java.io.IOException;

/** An HTTP leaf enumerator **/
public class HTTPRegionLeafBySlotsEnumerator {

	protected HTTPRegionLeafBySlotsEnumerator(HTTPRegionStoreClient client, long sessionId, int nbSlots, boolean getData) {
		this.client = client;
		this.nbslots = nbSlots;
		this.sessionId = sessionId;
		this.getData = getData;
	}

	public int nbSlots() {
		return this.nbslots;
	}

	public RegionLeaf next(int slotId) throws IOException {
		RegionLeaf leaf = this.client.getNextLeaf(this.sessionId, slotId, this.getData);
		return leaf;
	}

	public long getSessionId() {
		return this.sessionId;
	}

	private HTTPRegionStoreClient client;
	private int nbslots;
	private long sessionId;
	private boolean getData;

}
