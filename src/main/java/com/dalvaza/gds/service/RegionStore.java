package com.dalvaza.gds.service;

import com.dalvaza.bee.protocols.URLPathResolver;
import com.dalvaza.gds.Compression;
import com.dalvaza.gds.Dictionary;
import com.dalvaza.gds.DictionaryThreadData;
import com.dalvaza.gds.Enumerator;
import com.dalvaza.gds.GDS;
import com.dalvaza.gds.Gens;
import com.dalvaza.gds.Ram;
import com.dalvaza.gds.RamFlusher;
import com.dalvaza.gds.SlotBuilder;
import com.dalvaza.gds.SlotEnumParams;
import com.dalvaza.gds.SlotParams;
import com.dalvaza.gds.SlotReadParams;
import com.dalvaza.gds.StorageEnumParams;
import com.dalvaza.gds.StorageParams;
import com.dalvaza.gds.Table;
import com.dalvaza.gds.TableReader;
import com.dalvaza.gds.TableReaderTD;
import com.dalvaza.gds.Writer;
import com.dalvaza.gni.GNI;
import com.dalvaza.util.buffer.ByteBufferFactory;
import com.dalvaza.util.buffer.IByteBuffer;

import exa.io2.Comparator;
import exa.io2.IniFileReader;
import exa.io2.atom.FPIStream;
import exa.io2.atom.FPOStream;
import exa.io2.atom.Merger;
import exa.io2.fs.WormFS;
import exa.io2.fs.WormFSAtom;
import exa.io2.fs.WormFSFactory;
import exa.io2.fs.WormFSReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * A region store backed by one GDS table per bucket.
 */

public class RegionStore implements RegionFlusher,RegionCompacter,RegionReader,RegionBuilder {

	/** A generic exception raised by the region store. */

	public static class Error extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public Error(String message) {
	        super(message);
	    }

	    public Error(Throwable e) {
	        super(e);
	    }

	    public Error(String message, Throwable e) {
	        super(message, e);
	    }

	}

	/**
	 * STATE_RESTORED means the previous session left a .pendingwrite marker. STATE_FLUSHED means
	 * it did not.
	 */
	public enum RegionState {
		STATE_RESTORED,
		STATE_FLUSHED
	}

	/**
	 * Opens a region.
	 *
	 * @param params The parameters with which to create and manage the region
	 * @return a region status of the opened region.
	 * @see "RegionParams"
	 */

	public RegionState open(RegionParams params) {

		// A second open keeps the current parameters and reports STATE_FLUSHED.
		if(opened) {
			lg.warn("The region name=" + params.tableName + " is already opened, do nothing");
			return RegionState.STATE_FLUSHED;
		}

		lg.info("Opening region name=" + params.tableName);

		this.params = params;
		String root; // params.url resolved: the root of the WormFS and of its journal
		try {
            fs = WormFSFactory.get(root = URLPathResolver.resolveWormFSPathRW(params.url));
        } catch(Exception e) {
            throw new Error("Could not resolve or open WormFS URL " + params.url, e);
        }
		gds = new GDS(fs, params.tableName);
		String tableNames[] = gds.listTables();
		int nbTables = 0; // the buckets' tables (none yet: a new region); the GDS folder also holds the journal
		for(int i=0; tableNames != null && i<tableNames.length; i++)
			if(tableNames[i].startsWith(params.tableName + "-"))
				nbTables++;
		// An existing region must have exactly nbBuckets bucket tables. Zero tables means a new
		// region.
		if(nbTables != 0 && nbTables != params.nbBuckets) {
			throw new IllegalStateException("Wrong number of buckets for table name=" + params.tableName);
		}
		try {
			@SuppressWarnings("unchecked")
			Class<RegionBucketDispatcher> dispatcherClass = (Class<RegionBucketDispatcher>) Class.forName(RegionParams.bucketDispatcherClass);
			dispatcher = (RegionBucketDispatcher) dispatcherClass.newInstance();
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
		int nbSlots = 0;
		StorageEnumParams enumParams = StorageEnumParams.sequential(false, true, true);
		for(int i=0; i<params.nbBuckets; i++) {
			Table table = gds.getTable(params.tableName + "-" + i);
			// The default slot parameters carry no element count limit and no bloom. Real sizes
			// are set per slot in flush, newSlot and compact.
			StorageParams dataParams = getStorageParams(params.storageTypeAdd, Integer.MAX_VALUE, 0, params.compressionMethod1, 0, false);
			StorageParams deletedParams = getStorageParams(params.storageTypeDel, Integer.MAX_VALUE, 0, null, 0, true);
			SlotParams slotParams = SlotParams.dataDeleted(dataParams, deletedParams, /* dropDeleted */ false);
			table.setDefaultReadParams(SlotReadParams.dataDeleted(params.readParams));
			table.setDefaultEnumParams(SlotEnumParams.dataDeleted(enumParams));
			table.setDefaultSlotParams(slotParams);
			table.removeUselessSlots(true);
			tables.add(table);
			try {
				readers.add(table.open());
				seqReaders.add(table.openSeq());
				nbSlots += table.listSlots(false).length;
			}
			catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		readerStatus.nbSlots = nbSlots;
		opened = true;
        // A non-positive maxRamSizeInB makes the region read-only. put, putFP and remove then
        // throw, and flushAsync only flushes the journal.
        if(params.maxRamSizeInB > 0) {
        	buffer = new Ram(params.compressionMethod1);
        } else {
        	lg.warn("Deactivated the builder for region name=" + params.tableName);
        	buffer = null;
        }

		// An interval of 0 disables the journal, and flushJournal then throws.
		if(params.optionalJournalSyncInterval != 0) {
			journal = new JournalRegionBuilder(fs, root, params.tableName, this, params.optionalJournalSyncInterval);
		} else {
			lg.warn("Deactivated the journal for region name=" + params.tableName);
			journal = null;
		}

		RegionState state = RegionState.STATE_FLUSHED;
		// The marker is left by a session that wrote but was never closed. It is removed here so
		// that the next clean open reports STATE_FLUSHED.
		if(fs.exists(params.tableName + "/.pendingwrite")){
			lg.debug("The region name=" + params.tableName + " has not been closed properly, you may have lost entries");
			try {
				fs.unlink(params.tableName + "/.pendingwrite");
            } catch(IOException e) {
            	throw new RuntimeException(e);
            }
			state = RegionState.STATE_RESTORED;
		}

		// Compaction runs only when both minor and major thread limits are positive. Otherwise
		// fullCompact and compact have no manager.
		if(params.maxMinorCompactionThread > 0 && params.maxMajorCompactionThread > 0) {
			MinorRegionCompactionPolicy minorCompaction = new MinorRegionCompactionPolicy(
				params.minMinorCompactionSizeInB,
				params.minMinorCompactionThreshold,
				params.maxMinorCompactionThreshold,
				params.maxMinorCompactionThread,
				params.maxMinorCompactionDepth
			);
			MajorRegionCompactionPolicy majorCompaction = new MajorRegionCompactionPolicy(
				params.minMajorCompactionSizeInB,
				params.minMajorCompactionThreshold,
				params.maxMajorCompactionThreshold,
				params.maxMajorCompactionThread,
				params.minMajorCompactionPercentage
			);
			compactManager = new RegionCompactionManager(params.tableName, params.nbBuckets, this, minorCompaction, majorCompaction);
			// The manager first runs 10 seconds after open, then 10 seconds after each run ends.
			compacter.scheduleWithFixedDelay(compactManager, 10, 10, TimeUnit.SECONDS);
		} else {
        	lg.warn("Deactivated the compaction manager for region name=" + params.tableName);
			compactManager = null;
		}

		lg.info("Region name=" + params.tableName + " is opened");
		return state;
	}

	/** Closes a region */

	public void close() {
		if (!opened)
			throw new IllegalStateException("not open.");
		// The flush must come before builder.shutdown(). awaitFlushes submits a task to that
		// executor, which would be rejected after shutdown.
		flush();
		builder.shutdown();
		if(compactManager != null)
			compacter.shutdown();
		lock.writeLock().lock();
		try {
			for(int i=0; i<params.nbBuckets; i++)
				tables.get(i).removeUselessSlots(true);
		}
		finally {
			lock.writeLock().unlock();
		}
		opened = false;
		for (TableReader reader : readers) {
			reader.close();
			reader = null;
		}
		readers.clear();
		for (TableReader reader : seqReaders) {
			reader.close();
			reader = null;
		}
		seqReaders.clear();
		// The marker goes last, after everything has been flushed. Failing before this point
		// leaves it in place for the next open.
		if(fs.exists(params.tableName + "/.pendingwrite"))
			try {
				fs.unlink(params.tableName + "/.pendingwrite");
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
	}

	/**
	 * Gets the name of the table managed by this region
	 *
	 * @return The name of the table
	 */

	public String getTableName() {
		return params.tableName;
	}

	/**
	 * Gets the number of buckets managed by this region.
	 *
	 * @return The number of buckets managed by this region
	 */

	public int nbBuckets() {
		return params.nbBuckets;
	}

	/**
	 * Gets the status of a region, eg. the status of the underlying
	 * reader and builder.
	 *
	 * @return The status of the region
	 * @see "RegionStoreStatus"
	 */

	public RegionStoreStatus getStatus() {
		RegionStoreStatus status = new RegionStoreStatus();
		// The status refers to the live builderStatus object, not a copy. The added and deleted
		// totals below are recomputed into that shared object on each call.
		synchronized(builderStatus) {
			status.builderStatus = builderStatus;
		}
		status.builderStatus.nbAdded = 0;
		status.builderStatus.nbDeleted = 0;
		lock.readLock().lock();
		try {
			for(int i=0; i<params.nbBuckets; i++) {
				status.builderStatus.nbAdded += tables.get(i).addedCount(0, -1);
				status.builderStatus.nbDeleted += tables.get(i).deletedCount(0, -1);
			}
		}
		finally {
			lock.readLock().unlock();
		}
		synchronized(readerStatus) {
			status.readerStatus = readerStatus;
			if(status.readerStatus.bloomFilterErrors > 0) {
				// The bloom error ratio is errors over slot lookups that found no value. For
				// example, 5 errors with 120 lookups and 20 hits gives 5 / 100 = 0.05.
				status.readerStatus.bloomFilterErrorRatio = (double)status.readerStatus.bloomFilterErrors / (double)(status.readerStatus.nbGetInSlots - status.readerStatus.nbGetWithValue);
			}
			status.readerStatus.slots.clear(); // the live status: filled anew at each call
			// Counters for slots that no longer exist, for example after a compaction, are removed
			// from the table here.
			for(Iterator<Map.Entry<BucketGens, RegionReaderSlotStatus>> it = slotStatusTable.entrySet().iterator(); it.hasNext();) {
				Map.Entry<BucketGens, RegionReaderSlotStatus> entry = it.next();
				if(tables.get(entry.getValue().bucket).slotExists(entry.getValue().from, entry.getValue().to)) {
					if(entry.getValue().bloomFilterErrors > 0 && entry.getValue().nbGet > 0) {
						entry.getValue().bloomFilterErrorRatio = (double)entry.getValue().bloomFilterErrors / (double)(entry.getValue().nbGet - entry.getValue().nbGetWithValue);
					}
					status.readerStatus.slots.add(entry.getValue());
				} else {
					it.remove();
				}
			}
			if(status.readerStatus.slots != null && status.readerStatus.slots.size() > 0) {
				Collections.sort(status.readerStatus.slots);
				status.readerStatus.nbSlots = status.readerStatus.slots.size();
			}
			if(status.readerStatus.bloomFilterErrors > 0) {
				// This is the share of disk reads spent on bloom filter errors.
				status.readerStatus.diskReadErrorRatio = (double)status.readerStatus.bloomFilterErrors / status.readerStatus.diskReads;
			}
		}
		status.tableName = params.tableName;
		status.nbBuckets = params.nbBuckets;
		if(compactManager != null)
			status.builderStatus.currentJobs = compactManager.getCurrentJobs();
		return status;
	}

	/**
	 * Creates a single-bucket enumerator on the data stored
	 * in this region, beginning with a given prefix (if any). The
	 * enumerator will be restricted to a given generation range.
	 *
	 * @param bucket The bucket we want to enumerate
	 * @param from The minimum generation  to enumerate
	 * @param to The maximum generation to enumerate
	 * @param prefix The prefix to enumerate, null for no restriction
	 * @param prefixOnly Only enumerate this prefix
	 * @return A enumerator of atoms inside a region
	 */
	@Override
	public FPIStream enumerate(int bucket, int from, int to, byte[] prefix, boolean prefixOnly) throws IOException {
		synchronized(readerStatus) {
			readerStatus.nbEnum++;
		}
		lock.readLock().lock();
		try {
			StorageEnumParams dataParams = StorageEnumParams.sequential(prefix, false, prefixOnly, true, true);
			StorageEnumParams deletedParams = StorageEnumParams.sequential(prefix, false, prefixOnly, true, true);
			SlotEnumParams enumParams = SlotEnumParams.dataDeleted(dataParams, deletedParams);
			return tables.get(bucket).enumerate(from, to, enumParams);

		}
		finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Creates a multi-bucket enumerator on the data stored in this region,
	 * a key-ordered merge of each bucket enumerator, beginning with a given
	 * prefix (if any).
	 *
	 * @param prefix The prefix to enumerate, null for no restriction
	 * @param prefixOnly Only enumerate this prefix
	 * @return A enumerator of atoms inside a region
	 */

	@Override
	public FPIStream enumerate(byte[] prefix, boolean prefixOnly) throws IOException {
		synchronized(readerStatus) {
			readerStatus.nbEnum++;
		}
		lock.readLock().lock();
		try {
			StorageEnumParams dataParams = StorageEnumParams.sequential(prefix, false, prefixOnly, true, true);
			StorageEnumParams deletedParams = StorageEnumParams.sequential(prefix, false, prefixOnly, true, true);
			SlotEnumParams enumParams = SlotEnumParams.dataDeleted(dataParams, deletedParams);
			List<FPIStream> enums = new ArrayList<FPIStream>();
			for(Table table: tables)
			    enums.add(table.enumerate(enumParams));
			return new Merger(Comparator.AtomKey, enums);
		}
		finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Creates a single-bucket enumerator for the leaf nodes of an underlying slot structure, beginning with
	 * a given prefix (if any). The leaf enumerator can optionally get the data in every node,
	 * and enumerate added or deleted entries separately.
	 *
	 * @param bucket The bucket we want to enumerate
	 * @param fromGen The minimum generation  to enumerate
	 * @param toGen The maximum generation to enumerate
	 * @param prefix The prefix to enumerate, null if no restriction
	 * @param prefixOnly Only enumerate this prefix
	 * @param getData Set to true to get the data of leaves during enumeration
	 * @param withData Set to true to have added keys in the enumerator
	 * @param withDeleted Set to true to have deleted keys in the enumerator
	 * @return A enumerator on a bucket's leaves
	 * @see "RegionLeafEnumerator"
	 */

	@Override
	public RegionLeafEnumerator enumerateLeafNoLock(int bucket, int fromGen,int toGen, byte[] prefix,
			boolean prefixOnly, boolean getData, boolean withData, boolean withDeleted) throws IOException {
		// No lock is taken here, so callers hold the region read lock. With getData, the
		// enumerator is given this store so it can fetch leaf data through getLeaf.
		StorageEnumParams dataParams = StorageEnumParams.sequential(prefix, true, prefixOnly, withData, withDeleted);
		SlotEnumParams enumParams = SlotEnumParams.dataDeleted(dataParams);
		Enumerator e = tables.get(bucket).enumerate(fromGen, toGen, enumParams);
		if (getData)
			return new RegionBucketLeafEnumerator(this, bucket, e);
		else
			return new RegionBucketLeafEnumerator(e);
	}

	/**
	 * Creates a multi-bucket enumerator for the leaf nodes of an underlying slot structure,
	 * beginning with a given prefix (if any).
	 *
	 * @param fromGen The minimum generation to enumerate
	 * @param toGen The maximum generation to enumerate
	 * @param prefix The prefix to enumerate, null if no restriction
	 * @param prefixOnly Only enumerate this prefix
	 * @param getData Set to true to get the data of leaves during enumeration
	 * @param withData Set to true to have added keys in the enumerator
	 * @param withDeleted Set to true to have deleted keys in the enumerator
	 * @return A enumerator on a region's leaves
	 * @see "RegionLeafEnumerator"
	 */

	@Override
	public RegionLeafEnumerator enumerateLeafNoLock(int fromGen,int toGen, byte[] prefix, boolean prefixOnly,
			boolean getData, boolean withData, boolean withDeleted) throws IOException {
		List<Enumerator> enums = new ArrayList<Enumerator>();
		StorageEnumParams dataParams = StorageEnumParams.sequential(prefix, true, prefixOnly, withData, withDeleted);
		SlotEnumParams enumParams = SlotEnumParams.dataDeleted(dataParams);
		for(Table table: tables)
			enums.add(table.enumerate(fromGen, toGen, enumParams));
		RegionLeafMultiEnumerator leafEnum = new RegionLeafMultiEnumerator(enums, getData ? this : null, dispatcher);
		return leafEnum;
	}

	@Override
	public RegionLeafEnumerator enumerateLeaf(int bucket, int fromGen,int toGen,byte[] prefix, boolean prefixOnly,
			boolean getData,boolean withData,boolean withDeleted) throws IOException {
		// Hold the read lock while the enumerator is created
		lock.readLock().lock();
		try {
			return enumerateLeafNoLock(bucket, fromGen, toGen, prefix, prefixOnly, getData, withData, withDeleted);
		}
		finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Creates an iterator for the leaf nodes of an underlying slot structure,
	 * beginning with a given prefix (if any). Leaf nodes are retrieved sequentially,
	 * one slot at a time.
	 *
	 * @param prefix The prefix to enumerate, null if no restriction
	 * @param prefixOnly Only enumerate this prefix
	 * @return A enumerator on a region's leaves
	 * @see "RegionLeafEnumerator"
	 */

	@Override
	public Iterable<RegionLeafEnumerator> enumerateLeafBySlots(byte[] prefix,boolean prefixOnly) throws IOException {
		// The lock covers only the creation of the enumerators. They are used after it is
		// released.
		List<RegionLeafEnumerator> enums = new ArrayList<RegionLeafEnumerator>();
		lock.readLock().lock();
		try {
			RegionSlots slots = listSlotsNoLock();
			for(RegionSlot slot : slots.slots) {
				// One enumerator for the deleted keys and one for the added keys of each slot
				enums.add(enumerateLeafNoLock(slot.bucket, slot.gens.from, slot.gens.to, prefix, prefixOnly, true, false, true));
				enums.add(enumerateLeafNoLock(slot.bucket, slot.gens.from, slot.gens.to, prefix, prefixOnly, true, true, false));
			}
		}
		finally {
			lock.readLock().unlock();
		}
		return enums;
	}

	/**
	 * Retrieves a leaf node in the underlying storage. The returned object contains
	 * both the leaf node data, and information about compression.
	 *
	 * @param bucket The bucket from which to retrieve a leaf
	 * @param fromGen The minimum generation of the slot from which to retrieve a leaf
	 * @param toGen The maximum generation of the slot from which to retrieve a leaf
	 * @param offset The offset in the underlying file to the leaf data
	 * @param size The size of the leaf data in the underlying file
	 * @param deleted True if the leaf contains deleted keys
	 * @param retrieveInfos True to retrieve the leaf information regarding compression, more expensive than a plain read
	 * @return The leaf node data in compressed format.
	 * @see "RegionLeaf"
	 */

	@Override
	public RegionLeaf getLeaf(int bucket, int fromGen, int toGen, long offset, int size, boolean deleted, boolean retrieveInfos) {
		if(deleted) {
			// Raw leaf reads depend on the string B-tree layout of the slot files.
			if(!(params.storageTypeDel instanceof RegionStrBTreeStorageType))
				throw new RuntimeException("Get leaf works only with a RegionStrBTreeStorageType");
		} else {
			if(!(params.storageTypeAdd instanceof RegionStrBTreeStorageType))
				throw new RuntimeException("Get leaf works only with a RegionStrBTreeStorageType");
		}
		lock.readLock().lock();
		try {
			String dataDeleted = "data";
			if(deleted)
				dataDeleted = "deleted";
			// For table "t", bucket 2 and generations 0 to 5, this gives
			// "t/t-2/slot_0_5/data-tail".
			String tailFilename = params.tableName + "/" + params.tableName + "-" + bucket + "/slot_" + fromGen + "_" + toGen + "/" + dataDeleted + "-tail";
			String infoFilename = params.tableName + "/" + params.tableName + "-" + bucket + "/slot_" + fromGen + "_" + toGen + "/structure";
			if(!fs.exists(tailFilename))
				throw new NoSuchElementException("The slot " + fromGen + " " + toGen + " in bucket " + bucket + " does not exist");

			RegionLeaf rleaf = null;
			String compressionFormat = null;
			if(retrieveInfos) {
				WormFSReader infoReader = fs.openFile(infoFilename);
				IniFileReader iniReader = new IniFileReader(infoReader);
				compressionFormat = iniReader.getStringValue("compression", dataDeleted);
				infoReader.close();
				iniReader.close();
			}
			// Without retrieveInfos, or with an unknown format name, the leaf is reported as
			// uncompressed.
			Compression comp = Compression.None;
			if(compressionFormat != null) {
				if(compressionFormat.equals("lcs"))
					comp = Compression.LCS;
				else if (compressionFormat.equals("fastlz"))
					comp = Compression.FastLZ;
				else if (compressionFormat.equals("gzip"))
					comp = Compression.GZip;
				else if (compressionFormat.equals("lz4"))
					comp = Compression.LZ4;
			}
			WormFSReader headReader = fs.openFile(tailFilename);
			try {
				byte buffer[] = new byte[size];
				headReader.seekTo(offset);
				headReader.readBytes(buffer, 0, size);
				rleaf = new RegionLeaf(size, offset, comp, buffer);
			}
			finally {
				headReader.close();
			}
			return rleaf;
		} catch(IOException e) {
			throw new RuntimeException(e);
		} finally {
			lock.readLock().unlock();
		}
	}

	/** {@inheritDoc} */

	@Override
	public byte[] getRandomKey(long rand) {
		if (!opened)
			throw new IllegalStateException("not open.");
		byte[] entry;
		lock.readLock().lock();
		try {
				// floorMod keeps the index non-negative for a negative rand. For example, rand =
				// -7 with 3 readers gives 2, where % would give -1.
				int hash = Math.floorMod(rand, readers.size());
				TableReaderTD td = readers.get(hash).threadData();
				try {
					entry = td.getRandomKey(rand).asByteArray();
				} finally {
					try {
						td.close();
					} catch (IOException e) {
						lg.error(e.getMessage(), e);
					}
				}
		} finally {
			lock.readLock().unlock();
		}
		return entry;
	}

	/** {@inheritDoc} */

	@Override
	public byte[] get(byte[] key) {
		if (!opened)
			throw new IllegalStateException("not open.");
		byte[] entry;
		if (buffer != null) // a read-only region has no Ram: only its slots are read
		try {
			builderLock.readLock().lock();
			Dictionary<?> reader = buffer.reader();
			DictionaryThreadData td = reader.threadData();
			IByteBuffer bkey = ByteBufferFactory.newUnsafeByteBuffer(key);
			try {
				// A deletion still held in the Ram hides any older value in the slots, so the
				// slots are not consulted.
				if (td.isDeleted(bkey))
					return null;
				IByteBuffer found = td.getEntry(bkey);
				byte[] val = found == null ? null : found.asByteArray();
				// Only a non-empty value in the Ram answers the call. A missing or zero-length
				// value falls through to the on-disk slots.
				if (val != null && val.length > 0) {
					synchronized (builderStatus) {
						builderStatus.nbGet++;
						return val;
					}
				}
			} finally {
				try {
					td.close();
				} catch (IOException e) {
					lg.error(e.getMessage(), e);
				}
				try {
					reader.close();
				} catch (IOException e) {
					lg.error(e.getMessage(), e);
				}
			}
		} finally {
			builderLock.readLock().unlock();
		}
		lock.readLock().lock();
		try {
			// The bucket is the dispatcher value modulo the reader count. The same dispatcher is
			// passed to flushNative when entries are spread across buckets.
			int hash = (int) (dispatcher.dispatch(key) % readers.size());
			TableReaderTD td = readers.get(hash).threadData();
			try {
				IByteBuffer found = td.getEntry(ByteBufferFactory.newUnsafeByteBuffer(key));
				entry = found == null ? null : found.asByteArray();
				synchronized(readerStatus) {
					readerStatus.nbGet++;
					readerStatus.diskReads += td.diskReads();
					readerStatus.bloomFilterErrors += td.bloomFilterErrors();
					readerStatus.nbGetInSlots += td.nbGet();
					readerStatus.nbGetWithValue += td.nbGetWithValue();
					// The per-slot counters are gathered only with debug logging on. Otherwise
					// slotStatusTable gains entries only from compact().
					if(lg.isDebugEnabled()) {
						for(int slotId=0; slotId<td.nbSlots(); slotId++) {
							Gens g = readers.get(hash).slotGen(slotId);
							BucketGens bg = new BucketGens(hash, g);
							RegionReaderSlotStatus slotStatus = slotStatusTable.get(bg);
							if(slotStatus == null) {
								slotStatus = new RegionReaderSlotStatus();
								slotStatus.from = g.from;
								slotStatus.to = g.to;
								slotStatus.bucket = hash;
								slotStatusTable.put(bg, slotStatus);
							}
							slotStatus.nbGet += td.nbGetInSlot(slotId);
							slotStatus.nbGetWithValue += td.nbGetWithValueInSlot(slotId);
							slotStatus.diskReads += td.diskReadsInSlot(slotId);
							slotStatus.bloomFilterErrors += td.bloomFilterErrorsInSlot(slotId);
						}
					}
				}
			} finally {
				try {
					td.close();
				} catch (IOException e) {
					lg.error(e.getMessage(), e);
				}
			}
		} finally {
			lock.readLock().unlock();
		}
		return entry;
	}

	/** {@inheritDoc} */

	@Override
	public boolean has(byte[] key) {
		if (!opened)
			throw new IllegalStateException("not open.");
		boolean entry;
		if (buffer != null) // a read-only region has no Ram: only its slots are read
		try {
			builderLock.readLock().lock();
			Dictionary<?> reader = buffer.reader();
			DictionaryThreadData td = reader.threadData();
			IByteBuffer bkey = ByteBufferFactory.newUnsafeByteBuffer(key);
			try {
				if (td.isDeleted(bkey))
					return false;
				boolean val = td.hasEntry(bkey);
				if (val) {
					synchronized (builderStatus) {
						builderStatus.nbGet++;
						return val;
					}
				}
			} finally {
				try {
					reader.close();
				} catch (IOException e) {
					lg.error(e.getMessage(), e);
				}
				try {
					td.close();
				} catch (IOException e) {
					lg.error(e.getMessage(), e);
				}
			}
		} finally {
			builderLock.readLock().unlock();
		}
		lock.readLock().lock();
		try {
			int hash = (int) (dispatcher.dispatch(key) % readers.size());
			TableReaderTD td = readers.get(hash).threadData();
			try {
				entry = td.hasEntry(ByteBufferFactory.newUnsafeByteBuffer(key));
				synchronized(readerStatus) {
					readerStatus.nbGet++;
					readerStatus.diskReads += td.diskReads();
					readerStatus.bloomFilterErrors += td.bloomFilterErrors();
					readerStatus.nbGetInSlots += td.nbGet();
					readerStatus.nbGetWithValue += td.nbGetWithValue();
					if(lg.isDebugEnabled()) {
						for(int slotId=0; slotId<td.nbSlots(); slotId++) {
							Gens g = readers.get(hash).slotGen(slotId);
							BucketGens bg = new BucketGens(hash, g);
							RegionReaderSlotStatus slotStatus = slotStatusTable.get(bg);
							if(slotStatus == null) {
								slotStatus = new RegionReaderSlotStatus();
								slotStatus.from = g.from;
								slotStatus.to = g.to;
								slotStatus.bucket = hash;
								slotStatusTable.put(bg, slotStatus);
							}
							slotStatus.nbGet += td.nbGetInSlot(slotId);
							slotStatus.nbGetWithValue += td.nbGetWithValueInSlot(slotId);
							slotStatus.diskReads += td.diskReadsInSlot(slotId);
							slotStatus.bloomFilterErrors += td.bloomFilterErrorsInSlot(slotId);
						}
					}
				}
			} finally {
				try {
					td.close();
				} catch (IOException e) {
					lg.error(e.getMessage(), e);
				}
			}
		} finally {
			lock.readLock().unlock();
		}
		return entry;
	}

	/**
	 * Reopen a given bucket. This replaces the readers of the
	 * specified bucket with newly opened ones.
	 *
	 * @param bucket The bucket to reopen
	 */

	@Override
	public void reopen(int bucket) throws IOException {
	    // set() returns the replaced reader, which is closed only once its successor is in place.
	    // This method takes no lock, so callers hold the write lock.
	    readers.set(bucket, tables.get(bucket).open()).close();
    		seqReaders.set(bucket, tables.get(bucket).openSeq()).close();
	}

	/**
	 * Reopens the readers of all the buckets of the table.
	 */

	@Override
	public void reopen() throws IOException {
		// The reader lists grow when there are more tables than readers, and existing readers are
		// replaced and closed.
		for(int i=0; i<tables.size(); i++) {
			if(i < readers.size())
				readers.set(i, tables.get(i).open()).close();
			else
				readers.add(tables.get(i).open());
		}
        for(int i=0; i<tables.size(); i++) {
        	if(i < seqReaders.size())
        		seqReaders.set(i, tables.get(i).openSeq()).close();
        	else
        		seqReaders.add(tables.get(i).openSeq());
        }
	}

	/** {@inheritDoc} */

	@Override
	public synchronized void put(byte[] key, byte[] value) {
		synchronized (initMutex) {
			if (!opened) {
				throw new IllegalStateException("not open.");
			}
			if(buffer == null) {
				throw new IllegalStateException("Invalid Command, builder is deactivated for the table name=" + params.tableName);
			}
			// The first write of a session leaves a .pendingwrite marker in the table folder.
			// close() removes it, and open() reports STATE_RESTORED if it is still there.
			if(firstWrite) {
				try {
	                fs.touch(new String[] { params.tableName + "/.pendingwrite" });
                } catch(Exception e) {
                	throw new RuntimeException(e);
                }
				firstWrite = false;
			}
		}
		builderLock.writeLock().lock();
		try {
			// The write lock makes the size check and the Ram swap exclusive. The append below
			// then takes only the read lock, so puts and removes can share the Ram while a flush
			// waits for them to finish.
			long size = buffer.currentBufferSize();
			// The flush is started before this append, so the entry goes into the fresh Ram.
			if (size >= params.maxRamSizeInB) {
				flushAsync();
			}
		}
		finally {
			builderLock.writeLock().unlock();
		}
		builderLock.readLock().lock();
		// The read lock only excludes a Ram swap. Several writers may hold it together.
		Writer writer = buffer.writer();
		try {
			writer.appendKV(key, value);
			// The journal is written after the Ram, so an entry is journaled only if the append
			// succeeded.
			if(journal != null) {
				journal.put(key, value);
			}
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
		finally {
			try {
				writer.close();
			}
			catch (IOException e) { /*nop*/
			}
			builderLock.readLock().unlock();
		}
	}

	/** {@inheritDoc} */

	@Override
	public synchronized void putFP(long keyFP, byte[] value) {
		synchronized (initMutex) {
			if (!opened) {
				throw new IllegalStateException("not open.");
			}
			if(buffer == null) {
				throw new IllegalStateException("Invalid Command, builder is deactivated for the table name=" + params.tableName);
			}
			if (firstWrite) {
				try {
					fs.touch(new String[] { params.tableName + "/.pendingwrite" });
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				firstWrite = false;
			}
		}
		builderLock.writeLock().lock();
		try {
			long size = buffer.currentBufferSize();
			if (size >= params.maxRamSizeInB) {
				flushAsync();
			}
		}
		finally {
			builderLock.writeLock().unlock();
		}
		builderLock.readLock().lock();
		Writer writer = buffer.writer();
		try {
			putFPNative(writer, keyFP, value);
			if (journal != null)
				journal.putFP(keyFP, value);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
		finally {
			try {
				writer.close();
			} catch (IOException e) { /*nop*/
			}
			builderLock.readLock().unlock();
		}
	}

	/** {@inheritDoc} */

	@Override
	public void remove(byte[] key) {
		synchronized (initMutex) {
			if (!opened) {
				throw new IllegalStateException("not open.");
			}
			if(buffer == null) {
				throw new IllegalStateException("Invalid Command, builder is deactivated for the table name=" + params.tableName);
			}
			if(firstWrite) {
				try {
	                fs.touch(new String[] { params.tableName + "/.pendingwrite" });
                } catch(Exception e) {
                	throw new RuntimeException(e);
                }
				firstWrite = false;
			}
		}
		builderLock.writeLock().lock();
		try {
			long size = buffer.currentBufferSize();
			if (size >= params.maxRamSizeInB) {
				flushAsync();
			}
		}
		finally {
			builderLock.writeLock().unlock();
		}
		builderLock.readLock().lock();
		Writer writer = buffer.writer();
		try {
			writer.deleteKey(key);
			if(journal != null) {
				journal.remove(key);
			}
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
		finally {
			try {
				writer.close();
			}
			catch (IOException e) { /*nop*/ }
			builderLock.readLock().unlock();
		}
	}

	/** {@inheritDoc} */

	@Override
	public void flush() {
	    flushAsync();
	    awaitFlushes();
	}

	/** {@inheritDoc} */

	@Override
	public void flush(WormFSAtom[] additionalAtoms) {
        flushAsync(additionalAtoms);
        awaitFlushes();
	}

	/** Waits for the flushes queued so far: the flush executor has a single thread. */
	private void awaitFlushes() {
		try {
			// The executor has a single thread, so this empty task completes only after every
			// flush queued before it has run.
			builder.submit(() -> {}).get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// A failed flush task is recorded in flushError because an exception thrown from execute()
		// never reaches the caller. It is reported once and then cleared.
		Throwable failure = flushError;
		if (failure != null) {
			flushError = null;
			throw new RuntimeException(failure);
		}
	}

	/** {@inheritDoc} */

	@Override
	public void flushAsync() {
		flushAsync(new WormFSAtom[0]);
	}

	@Override
	public void flushAsync(WormFSAtom[] additionalAtoms) {
		builderLock.writeLock().lock();
		try {
			String filename = null;
			// The journal is flushed before the Ram is swapped out. Its file name travels with the
			// flush task and is cleaned only after the slots are committed, so journaled entries
			// survive a failed flush.
			if(journal != null) {
				try {
					filename = journal.flush();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			if (buffer == null) // a read-only region has nothing to flush
				return;
			// This runs under the builder write lock, so no put or remove can append to the Ram
			// while it is handed off.
			FPIStream input = buffer.flush();
			RamRegionFlusher flush = new RamRegionFlusher(input, filename, additionalAtoms);
			builder.execute(flush);
		}
		finally {
			builderLock.writeLock().unlock();
		}
	}

	/** {@inheritDoc} */

	@Override
	public void flushJournal() {
		if(journal != null) {
			try {
				journal.flush();
				return;
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		throw new IllegalStateException("tried to flush journal on a region store configured with no journal");
	}

	/**
	 * Runnable task in charge of flushing the underlying buffer
	 * to a persistent layer.
	 */

	final class RamRegionFlusher implements Runnable {
		private FPIStream input;
		private WormFSAtom[] additionalAtoms;
		private String journalFilename;

		RamRegionFlusher(FPIStream input, String journalFilename, WormFSAtom[] additionalAtoms) {
			this.input = input;
			this.journalFilename = journalFilename;
			this.additionalAtoms = additionalAtoms;
		}
		@Override
		public void run() {
			if (input != null) {
				try {
					lg.debug("Start flush table=" + params.tableName);
					// The counts passed are zero. flush() takes the real counts from the input
					// when it is a RamFlusher and skips the work when both are zero and no atoms
					// were given.
					flush(input, additionalAtoms,  /* unknown addedCount */ 0,  /* unknown deletedCount */0);
					// The journal file is cleaned only after a successful flush. On failure it
					// stays for recovery.
					if(journal != null && journalFilename != null) {
						journal.cleanup(journalFilename);
					}
					lg.debug("End flush table=" + params.tableName);
				} catch (IOException e) {
					// Kept for awaitFlushes, since the exception below is swallowed by the
					// executor.
					flushError = e;
					throw new RuntimeException(e);
				} catch (RuntimeException e) {
					flushError = e;
					throw e;
				}
				finally {
					try {
						input.close();
					}
					catch (IOException e) { /* Nothing to do */ }
                }
			}
		}
		private final Logger lg = Logger.getLogger("gds.service.RamRegionFlusher");
	}

	/**
	 * Lists slot represented in the per-bucket GDS.
	 *
	 * @param bucket The bucket to enumerate
	 * @return Set of slot identifiers.
	 * @see "RegionSlots"
	 */

	@Override
	public RegionSlots listSlotsNoLock(int bucket) {
		// The no-lock variants leave locking to the caller. listSlots takes the read lock around
		// them.
		if(!opened) {
			throw new IllegalStateException("not open.");
		}
		RegionSlots infos = new RegionSlots(params.nbBuckets);
		try {
			for(Gens g: tables.get(bucket).listSlots(false)) {
				long size = tables.get(bucket).diskSpace(g.from, g.to);
				infos.slots.add(new RegionSlot(bucket, g, size));
			}
			return infos;
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Lists slot represented in each  per-bucket GDS.
	 *
	 * @return Set of slot identifiers.
	 */

	@Override
	public RegionSlots listSlotsNoLock() {
		if(!opened) {
			throw new IllegalStateException("not open.");
		}
		RegionSlots infos = new RegionSlots(params.nbBuckets);
		try {
			for(int i=0; i<params.nbBuckets; i++) {
				for(Gens g: tables.get(i).listSlots(false)) {
					long size = tables.get(i).diskSpace(g.from, g.to);
					infos.slots.add(new RegionSlot(i, g, size));
				}
			}
			return infos;
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Lists slot represented in the  per-bucket GDS.
	 *
	 * @param bucket The bucket to enumerate
	 * @return Set of slot identifiers.
	 * @see "RegionSlots"
	 */

	@Override
	public RegionSlots listSlots(int bucket) {
		lock.readLock().lock();
		try {
			return listSlotsNoLock(bucket);
		}
		finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Lists slot represented in each per-bucket GDS.
	 *
	 * @return Set of slot identifiers.
	 */

	@Override
	public RegionSlots listSlots() {
		lock.readLock().lock();
		try {
			return listSlotsNoLock();
		}
		finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Retrieves the most recent generation of an underlying GDS.
	 *
	 * @param bucket The bucket being queried
	 * @return The last inserted generation.
	 */

	@Override
	public int lastGen(int bucket) {
		lock.readLock().lock();
		try {
			return tables.get(bucket).lastGeneration();
		}
		finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Return the amount of disk space occupied by a slot.
	 *
	 * @param bucket The bucket to query
	 * @param from The starting generation of the slot
	 * @param to The ending generation of the slot
	 * @return Disk space taken by the slot, in bytes
	 */

	@Override
	public long diskSpace(int bucket, int from, int to) {
		if(!opened) {
			throw new IllegalStateException("not open.");
		}
		lock.readLock().lock();
		try {
			return tables.get(bucket).diskSpace(from,to);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		finally {
			lock.readLock().unlock();
		}
	}

	/** {@inheritDoc} */

	@Override
	public boolean compact(RegionCompactionJob job) {
		try {
			if (!opened)
				throw new IllegalStateException("not open.");
			long addedBloomSize = 0;
			long deletedBloomSize = 0;
			long deletedCount = tables.get(job.bucket).deletedCount(job.from, job.to);
			long addedCount = tables.get(job.bucket).addedCount(job.from, job.to);
			if(addedCount > 0) {
				RegionStorageType typeAdd = this.params.storageTypeAdd;
				if(typeAdd instanceof RegionStrBTreeStorageType) {
					RegionStrBTreeStorageType strTypeAdd = (RegionStrBTreeStorageType)typeAdd;
					int nbBloomBitsPerAddedElement = 0;
					// The bloom bits per element are chosen by compaction depth. A depth of -1 or
					// past the end of the array uses the last entry.
					if(job.depth != -1  && job.depth < strTypeAdd.nbBloomBitsPerElement.length)
						nbBloomBitsPerAddedElement = strTypeAdd.nbBloomBitsPerElement[job.depth];
					else
						nbBloomBitsPerAddedElement = strTypeAdd.nbBloomBitsPerElement[strTypeAdd.nbBloomBitsPerElement.length - 1];
					if(nbBloomBitsPerAddedElement > 0) {
						// The bloom size is in bytes: count times bits divided by 8, capped at
						// maxBloomSizeInB. For example, 1,000,000 entries at 10 bits give
						// 1,250,000 bytes.
						addedBloomSize = (addedCount * nbBloomBitsPerAddedElement) / 8;
					}
					if(addedBloomSize > strTypeAdd.maxBloomSizeInB)
						addedBloomSize = strTypeAdd.maxBloomSizeInB;
				}
			}
			if(deletedCount > 0) {
				RegionStorageType typeDel = this.params.storageTypeDel;
				if(typeDel instanceof RegionStrBTreeStorageType) {
					RegionStrBTreeStorageType strTypeDel = (RegionStrBTreeStorageType)typeDel;
					int nbBloomBitsPerDelElement  = 0;
					if(job.depth != -1 && job.depth < strTypeDel.nbBloomBitsPerElement.length)
						nbBloomBitsPerDelElement = strTypeDel.nbBloomBitsPerElement[job.depth];
					else
						nbBloomBitsPerDelElement = strTypeDel.nbBloomBitsPerElement[strTypeDel.nbBloomBitsPerElement.length - 1];
					if(nbBloomBitsPerDelElement > 0) {
						deletedBloomSize = (deletedCount * nbBloomBitsPerDelElement) / 8;
					}
					if(deletedBloomSize > strTypeDel.maxBloomSizeInB)
						deletedBloomSize = strTypeDel.maxBloomSizeInB;
				}
			}
			int nbThreads = 0;
			if(job.major) {
				nbThreads = this.params.nbMajorCompressionThread;
			}
			else {
				nbThreads = this.params.nbMinorCompressionThread;
			}
			boolean dropDeleted = false;
			// A range starting at generation 0 drops its deleted entries (dropDeleted). The
			// deleted storage is therefore sized with no elements and no bloom.
			if(job.from == 0) {
				dropDeleted = true;
				deletedBloomSize = 0;
				deletedCount = 0;
			}
			StorageParams dataParams =  getStorageParams(this.params.storageTypeAdd, (int)addedCount, (int)addedBloomSize, this.params.compressionMethod2, nbThreads, /* isDeletedSlot */ false);
			StorageParams deletedParams = getStorageParams(this.params.storageTypeDel, (int)deletedCount, (int)deletedBloomSize, null, /* no multithreading on deleted slot */ 0, /* isDeletedSlot */ true);
			SlotParams params = SlotParams.dataDeleted(dataParams, deletedParams, dropDeleted);
			StorageEnumParams dataEnumParams = StorageEnumParams.sequential(false, true, true);
			StorageEnumParams deletedEnumParams = StorageEnumParams.sequential(false, true, true);
			SlotEnumParams enumParams = SlotEnumParams.dataDeleted(dataEnumParams, deletedEnumParams);
			WormFSAtom atom = null;
			try {
				// The compacted slot is built without the region lock. Only the commit, reopen and
				// cleanup below take the write lock, so readers are blocked just for the switch.
				atom = tables.get(job.bucket).compact(job.from, job.to, enumParams, params);
				lock.writeLock().lock();
				try {
					fs.commitAtoms(new WormFSAtom[]  { atom });
					reopen(job.bucket);
					tables.get(job.bucket).removeUselessSlots(false);
				} finally {
					lock.writeLock().unlock();
				}
			} catch(Exception e) {
				lg.warn(e);
				// An atom that was built but not committed is aborted. A failed job returns false,
				// while the finally block still ends it in the compaction manager.
				if(atom != null) {
					lock.writeLock().lock();
					try {
						fs.abortAtoms(new WormFSAtom[] { atom });
					} catch (IOException e1) {
	                    throw new Error(e1);
                    } finally {
						lock.writeLock().unlock();
	                }
				}
				return false;
			}
			// The new slot starts with fresh zero counters. getStatus drops entries whose slot no
			// longer exists.
			synchronized(readerStatus) {
				Gens gens = new Gens().init(job.from, job.to);
				BucketGens bg = new BucketGens(job.bucket, gens);
				RegionReaderSlotStatus slotStatus = new RegionReaderSlotStatus();
				slotStatus.from = gens.from;
				slotStatus.to = gens.to;
				slotStatus.bucket = job.bucket;
				slotStatusTable.put(bg, slotStatus);
			}
		}
		finally {
			// This runs on every path, including failures and the not-open exception, so the
			// manager always learns the job is over.
			compactManager.endCompact(job);
		}
		return true;
	}

	/** {@inheritDoc} */

	@Override
	public void fullCompact(int percentageAllowed) {
		compactManager.triggerFullCompact(percentageAllowed);
	}

	/** {@inheritDoc} */

	@Override
	public SlotBuilder newSlot(int bucket, long addedCount, long deletedCount) {
		if(!opened)
			throw new IllegalStateException("not open.");

		long addedBloomSize = 0;
		long deletedBloomSize = 0;

		if(addedCount > 0) {
			RegionStorageType typeAdd = params.storageTypeAdd;
			if(typeAdd instanceof RegionStrBTreeStorageType) {
				RegionStrBTreeStorageType strTypeAdd = (RegionStrBTreeStorageType)typeAdd;
				// New slots use the depth 0 bloom bits and compressionMethod1. Compaction uses
				// compressionMethod2.
				if(strTypeAdd.nbBloomBitsPerElement[0] > 0) {
					addedBloomSize = (addedCount * strTypeAdd.nbBloomBitsPerElement[0]) / 8;
					if(addedBloomSize > strTypeAdd.maxBloomSizeInB) {
						addedBloomSize = strTypeAdd.maxBloomSizeInB;
					}
				}
			}
		}
		if(deletedCount > 0) {
			RegionStorageType typeDel = params.storageTypeDel;
			if(typeDel instanceof RegionStrBTreeStorageType) {
				RegionStrBTreeStorageType strTypeDel = (RegionStrBTreeStorageType)typeDel;
				if(strTypeDel.nbBloomBitsPerElement[0] > 0) {
					deletedBloomSize = (deletedCount * strTypeDel.nbBloomBitsPerElement[0]) / 8;
					if(deletedBloomSize > strTypeDel.maxBloomSizeInB)
						deletedBloomSize = strTypeDel.maxBloomSizeInB;
				}
			}
		}
		StorageParams dataParams =  getStorageParams(params.storageTypeAdd, (int)addedCount, (int)addedBloomSize, params.compressionMethod1, params.nbMinorCompressionThread, /* isDeletedSlot */ false);
		StorageParams deletedParams = getStorageParams(params.storageTypeDel, (int)deletedCount, (int)deletedBloomSize, null, /* no multithreading on deleted slot */ 0, /* isDeletedSlot */ true);
		SlotParams sparams = SlotParams.dataDeleted(dataParams, deletedParams, /* dropDeletedEntries */ false);
		// The write lock keeps the Ram from being swapped while the slot is created.
		builderLock.writeLock().lock();
		try {
			return tables.get(bucket).newSlot(sparams);
		}
		finally {
			builderLock.writeLock().unlock();
		}
	}

	@Override
	public void commitAtom(SlotBuilder builder) {
		if(!opened)
			throw new IllegalStateException("not open.");
		// The lock order is builderLock then lock, the same as in flush, and the readers are
		// reopened to show the committed slot.
		builderLock.writeLock().lock();
		lock.writeLock().lock();
		try {
			fs.commitAtoms(new WormFSAtom[] { builder });
			reopen();
		} catch (IOException e1) {
			throw new Error(e1);
		} finally {
			lock.writeLock().unlock();
			builderLock.writeLock().unlock();
		}
	}

	@Override
	public void flush(FPIStream input, int added, int deleted) {
		flush(input, new WormFSAtom[0], added, deleted);
	}

	@Override
	public void flush(FPIStream input, WormFSAtom[] additionalAtoms, int added, int deleted) {
		if(!opened) {
			throw new IllegalStateException("not open.");
		}
		List<SlotBuilder> builders = new ArrayList<SlotBuilder>();
		long addedBloomSize = 0;
		long deletedBloomSize = 0;
		long addedCount = 0;
		long deletedCount = 0;
		if(input instanceof RamFlusher) {
			addedCount = ((RamFlusher)input).addedCount();
			deletedCount = ((RamFlusher)input).deletedCount();
			// An empty Ram with no extra atoms creates no slots and commits nothing.
			if(addedCount == 0 && deletedCount == 0 && additionalAtoms.length == 0)
				return;
			// The flushed entries are spread over the buckets, so each slot is sized for an equal
			// share. For example, 1,000 added entries over 4 buckets size each slot for 250.
			addedCount /= params.nbBuckets;
			deletedCount /= params.nbBuckets;
		}
		else {
			// A non-positive count leaves that part sized for zero elements.
			if(added > 0)
				addedCount = added / params.nbBuckets;
			if(deleted > 0)
				deletedCount = deleted / params.nbBuckets;
		}
		if(addedCount > 0) {
			RegionStorageType typeAdd = params.storageTypeAdd;
			if(typeAdd instanceof RegionStrBTreeStorageType) {
				RegionStrBTreeStorageType strTypeAdd = (RegionStrBTreeStorageType)typeAdd;
				if(strTypeAdd.nbBloomBitsPerElement[0] > 0) {
					addedBloomSize = (addedCount * strTypeAdd.nbBloomBitsPerElement[0]) / 8;
					if(addedBloomSize > strTypeAdd.maxBloomSizeInB) {
						addedBloomSize = strTypeAdd.maxBloomSizeInB;
					}
				}
			}
		}
		if(deletedCount > 0) {
			RegionStorageType typeDel = params.storageTypeDel;
			if(typeDel instanceof RegionStrBTreeStorageType) {
				RegionStrBTreeStorageType strTypeDel = (RegionStrBTreeStorageType)typeDel;
				if(strTypeDel.nbBloomBitsPerElement[0] > 0) {
					deletedBloomSize = (deletedCount * strTypeDel.nbBloomBitsPerElement[0]) / 8;
					if(deletedBloomSize > strTypeDel.maxBloomSizeInB)
						deletedBloomSize = strTypeDel.maxBloomSizeInB;
				}
			}
		}
		for(int i=0; i<params.nbBuckets; i++) {
			StorageParams dataParams =  getStorageParams(params.storageTypeAdd, (int)addedCount, (int)addedBloomSize, params.compressionMethod1, params.nbMinorCompressionThread, /* isDeletedSlot */ false);
			StorageParams deletedParams = getStorageParams(params.storageTypeDel, (int)deletedCount, (int)deletedBloomSize, null, /* no multithreading on deleted slot */ 0, /* isDeletedSlot */ true);
			SlotParams sparams = SlotParams.dataDeleted(dataParams, deletedParams, /* dropDeletedEntries */ false);
			SlotBuilder builder = null;
			builderLock.writeLock().lock();
			try {
				builder = tables.get(i).newSlot(sparams);
			} finally {
				builderLock.writeLock().unlock();
			}
			builders.add(builder);
		}
		// One slot builder per bucket, in bucket order. The dispatcher routes each entry to its
		// builder.
		flushNative(builders.toArray(new SlotBuilder[0]), input, dispatcher);
		// The lock order is builderLock then lock, the same as in commitAtom.
		builderLock.writeLock().lock();
		lock.writeLock().lock();
		try {
			List<WormFSAtom> atoms = new ArrayList<WormFSAtom>();
			for(WormFSAtom additionalAtom : additionalAtoms) {
				atoms.add(additionalAtom);
			}
			for(SlotBuilder builder : builders) {
				atoms.add(builder);
			}
			// The extra atoms and every bucket's new slot are committed in a single call.
			fs.commitAtoms(atoms);
			// The readers are replaced so that lookups see the new slots.
			reopen();
		} catch (IOException e1) {
            throw new Error(e1);
        } finally {
			lock.writeLock().unlock();
			builderLock.writeLock().unlock();
		}
	}

	public WormFS getWormFS() {
		return fs;
	}

	private StorageParams getStorageParams(RegionStorageType type, int nbElements, int bloomSize,String compressionMethod, int nbThreads, boolean deleted) {
		StorageParams params = null;
		if(type instanceof RegionStrBTreeStorageType) {
			RegionStrBTreeStorageType strType = (RegionStrBTreeStorageType) type;
			if(!deleted) {
				params = StorageParams.strBTree(nbElements, strType.nbElementInLeaf, bloomSize, compressionMethod,
				       nbThreads);
			}
			else {
				params = StorageParams.strBTreeSet(nbElements, strType.nbElementInLeaf, bloomSize);
			}
		}
		else if(type instanceof RegionTrieStorageType) {
			if(!deleted)
				params = StorageParams.trie(nbElements);
			else
				params = StorageParams.trieSet(nbElements);
		}
		else if(type instanceof RegionLinearStorageType) {
			if(!deleted)
				params = StorageParams.linear(nbElements, type.keyLength, type.valueLength);
			else
				params = StorageParams.linearSet(nbElements, type.keyLength);
		}
		// This returns null for a storage type not listed above.
		return params;
	}

	static {
		// The native flush and put helpers need this library loaded before the class is used.
		System.loadLibrary(GNI.getLibraryName("com.dalvaza.gds.service"));
	}
	private native static void flushNative(SlotBuilder[] builders, FPIStream input, RegionBucketDispatcher dispatcher);
	private native static boolean putFPNative(FPOStream writer, long keyFP, byte[] value);

	private GDS gds;
	private final List<Table> tables = new ArrayList<Table>();
	private RegionBucketDispatcher dispatcher;
	private final Object initMutex = new Object();
	private boolean opened = false;
	private boolean firstWrite = true;
	private Ram buffer;
	/**
	 * The single thread runs flush tasks one at a time in submission order, which awaitFlushes
	 * relies on.
	 */
	private final ExecutorService builder = Executors.newSingleThreadExecutor();
	/**
	 * Written by the flush thread and read by the caller in awaitFlushes, so it is volatile. It
	 * holds only the latest failure and is cleared once reported.
	 */
	private volatile Throwable flushError;
	private JournalRegionBuilder journal;
	/**
	 * This guards the Ram buffer: the write lock covers swaps and slot creation, and the read lock
	 * covers appends and lookups.
	 */
	private final ReadWriteLock builderLock = new ReentrantReadWriteLock();
	private final RegionBuilderStatus builderStatus = new RegionBuilderStatus();
	private final List<TableReader> readers = new ArrayList<TableReader>();
	private final List<TableReader> seqReaders = new ArrayList<TableReader>();
	private final Map<BucketGens, RegionReaderSlotStatus> slotStatusTable = new HashMap<BucketGens, RegionReaderSlotStatus>();
	private final RegionReaderStatus readerStatus = new RegionReaderStatus();
	private RegionCompactionManager compactManager = null;
	private final ScheduledExecutorService compacter = Executors.newScheduledThreadPool(1);
	public RegionParams params;
	/**
	 * This guards the tables and reader lists: the write lock covers commits and reopens, and the
	 * read lock covers reads and enumerations.
	 */
	private final ReadWriteLock lock = new ReentrantReadWriteLock();
	private static final Logger lg = Logger.getLogger("gds.service.RegionStore");
	private WormFS fs;

}
