/*
 * Schedules compactions per bucket and runs them on worker threads. The constructor starts
 * minorCompactionPolicy.maxThread workers on the minor queue and majorCompactionPolicy.maxThread
 * workers on the major queue. Each pass of run holds the object lock, asks the policies for jobs,
 * records each job in the bucket's minor or major table and queues it. A table entry stays until
 * endCompact matches it, so a bucket has at most one recorded job of each kind. run makes one
 * pass, then sleeps 10 s outside the lock, so it must be called repeatedly.
 */
package com.dalvaza.gds.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class RegionCompactionManager implements Runnable {

	/**
	 * tableName is used only in worker log lines; the workers start here and block on the empty
	 * queues.
	 */
	public RegionCompactionManager(final String tableName, final int nbBuckets, final RegionCompacter compacter, final RegionCompactionPolicy minorCompactionPolicy, final RegionCompactionPolicy majorCompactionPolicy) {
		this.nbBuckets = nbBuckets;
		this.compacter = compacter;
		this.minorCompactionPolicy = minorCompactionPolicy;
		this.majorCompactionPolicy = majorCompactionPolicy;

		for (int i = 0; i < minorCompactionPolicy.maxThread; i++) {
			final RegionCompactionJobThread job = new RegionCompactionJobThread(tableName, compacter, minorCompactionFifo);
			executor.execute(job);
		}

		for (int i = 0; i < majorCompactionPolicy.maxThread; i++) {
			final RegionCompactionJobThread job = new RegionCompactionJobThread(tableName, compacter, majorCompactionFifo);
			executor.execute(job);
		}
	}

	@Override
	public void run() {

		synchronized (this) {
		try {
			for (int bucket = 0; bucket < nbBuckets; ++bucket) {
				RegionCompactionJob minorJob = null;
				RegionCompactionJob majorJob = null;

				minorJob = minorCompactionTable.get(bucket);
				majorJob = majorCompactionTable.get(bucket);
				final RegionCompactionJob pendingJob = pendingCompactionTable.get(bucket);

				// A pending forced job waits while a minor job is recorded. Once that minor job
				// ends, the pending job is dropped if a major job is already recorded and
				// otherwise promoted to the major queue. No other job is sought for a bucket with
				// a pending entry.
				if (pendingJob != null) {
					if (minorJob == null) {
						if (majorJob != null) {
							pendingCompactionTable.remove(bucket);
						} else {
							majorCompactionTable.put(bucket, pendingJob);
							majorCompactionFifo.offer(pendingJob);
							pendingCompactionTable.remove(bucket);
						}
					}
				} else {

					// A major job is considered only when the bucket has no job of either kind.
					if ((majorJob == null) && (minorJob == null)) {
						final RegionCompactionJob job = majorCompactionPolicy.findCompact(bucket, 0, compacter);
						if (job != null) {
							majorCompactionTable.put(bucket, job);
							majorCompactionFifo.offer(job);
							// Skipping the minor search matters here: minorJob and majorJob still
							// hold the null values read above, so the search would otherwise run
							// with minGen 0 and could overlap the new major job.
							continue;
						}
					}

					if (minorJob == null) {
						int minGen = 0;
						if (majorJob != null) {
							// While a major job is recorded, minor jobs are limited to generations
							// after its to.
							minGen = majorJob.to;
						}
						final RegionCompactionJob job = minorCompactionPolicy.findCompact(bucket, minGen, compacter);
						if (job != null) {
							minorCompactionTable.put(bucket, job);
							minorCompactionFifo.offer(job);
						}
					}
				}
			}

		} catch (final Exception e) {
			// An exception ends this pass for the remaining buckets; the next run starts again
			// from bucket 0.
			lg.warn(e);
		}
		}
		try {
			Thread.sleep(10000);
		} catch (final InterruptedException e) {
		}
	}

	static final class RegionCompactionJobThread implements Runnable {
		RegionCompactionJobThread(final String tableName, final RegionCompacter compacter, final BlockingQueue<RegionCompactionJob> fifo) {
			this.compacter = compacter;
			this.fifo = fifo;
			this.tableName = tableName;
		}

		@Override
		public void run() {
			while (true) {
				RegionCompactionJob job;
				try {
					// Waits for a job practically without limit; an interrupt only restarts the
					// wait.
					job = fifo.poll(Long.MAX_VALUE, TimeUnit.SECONDS);
				} catch (final InterruptedException e) {
					continue;
				}

				lg.info("Start Compact tableName=" + tableName + " bucket=" + job.bucket + " firstGen=" + job.from + " toGen=" + job.to + " depth=" + job.depth + " sizeBefore=" + job.sizeInB + " major=" + job.major);

				// The size after compaction is measured over the job's bucket and generation
				// range. The worker does not clear the job's table entry; that happens only
				// through endCompact.
				if (compacter.compact(job)) {
					final long sizeAfter = compacter.diskSpace(job.bucket, job.from, job.to);
					lg.info("End Compact  tableName=" + tableName + " bucket=" + job.bucket + " firstGen=" + job.from + " toGen=" + job.to + " depth=" + job.depth + " sizeBeforeCompaction=" + job.sizeInB + " sizeAfterCompaction=" + sizeAfter + " major=" + job.major);
				} else {
					lg.error("Compact failed  tableName=" + tableName + " bucket=" + job.bucket + " firstGen=" + job.from + " toGen=" + job.to + " depth=" + job.depth + " major=" + job.major);
				}
			}

		}

		private RegionCompacter compacter;
		private BlockingQueue<RegionCompactionJob> fifo;
		private String tableName;

		private static final Logger lg = Logger.getLogger("gds.service.RegionCompactionJobThread");
	}

	/**
	 * Jobs are matched on bucket, from and to, checking the minor table first; a job found in
	 * neither table throws.
	 */
	synchronized public void endCompact(final RegionCompactionJob job) {
		RegionCompactionJob fjob = minorCompactionTable.get(job.bucket);
		if ((fjob != null) && (job.from == fjob.from) && (job.to == fjob.to) && job.bucket == fjob.bucket) {
			minorCompactionTable.remove(job.bucket);
			return;
		}

		fjob = majorCompactionTable.get(job.bucket);
		if ((fjob != null) && (job.from == fjob.from) && (job.to == fjob.to) && job.bucket == fjob.bucket) {
			majorCompactionTable.remove(job.bucket);
			return;
		}
		throw new RuntimeException("Compact not found");
	}

	synchronized public void triggerFullCompact(final int percentageAllowed) {
		for (int bucket = 0; bucket < nbBuckets; bucket++) {
			final RegionCompactionJob majorJob = majorCompactionTable.get(bucket);
			final RegionCompactionJob minorJob = minorCompactionTable.get(bucket);

			if ((majorJob != null) || (pendingCompactionTable.get(bucket) != null)) {
				lg.info("Forced full compact: A full compact is already running for bucket " + bucket);
			} else {
				// With thresholds of 0 bytes, 2 slots and 1000 slots, the result depends mostly on
				// percentageAllowed. For slots of 90 and 10 bytes, the smaller slot makes up 10
				// percent, so any percentageAllowed up to 10 gives a job, and 1000 or more slots
				// always do. findCompact does not read the thread count 10.
				final MajorRegionCompactionPolicy policy = new MajorRegionCompactionPolicy(0, 2, 1000, 10, percentageAllowed);
				final RegionCompactionJob job = policy.findCompact(bucket, 0, compacter);
				if (job != null) {
					// While a minor job is running, the forced job waits in the pending table
					// rather than queueing a second job for the bucket.
					if (minorJob != null) {
						pendingCompactionTable.put(bucket, job);
						lg.info("Forced full compact: A minor compact is already running for bucket " + bucket + ".\n The compaction has been added to the pending jobs.");
					} else {
						majorCompactionTable.put(bucket, job);
						majorCompactionFifo.offer(job);
						lg.info("Forced full compact added to fifo for bucket " + bucket);
					}
				} else {
					lg.info("Forced full compact: Nothing to do for bucket " + bucket);
				}
			}

		}
	}

	/**
	 * Returns a new list built under the lock, with the major job before the minor job for each
	 * bucket; pending jobs are left out.
	 */
	synchronized public Iterable<RegionCompactionJob> getCurrentJobs() {

		final List<RegionCompactionJob> jobs = new ArrayList<RegionCompactionJob>();

		for (int bucket = 0; bucket < nbBuckets; ++bucket) {
			final RegionCompactionJob majorJob = majorCompactionTable.get(bucket);
			if (majorJob != null) {
				jobs.add(majorJob);
			}
			final RegionCompactionJob minorJob = minorCompactionTable.get(bucket);
			if (minorJob != null) {
				jobs.add(minorJob);
			}
		}

		return jobs;
	}

	private final Executor executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }); // daemons: they wait for jobs forever
	private int nbBuckets;
	private RegionCompacter compacter = null;
	private RegionCompactionPolicy minorCompactionPolicy = null;
	private RegionCompactionPolicy majorCompactionPolicy = null;

	private final BlockingQueue<RegionCompactionJob> minorCompactionFifo = new LinkedBlockingQueue<RegionCompactionJob>();
	private final BlockingQueue<RegionCompactionJob> majorCompactionFifo = new LinkedBlockingQueue<RegionCompactionJob>();

	private final Map<Integer, RegionCompactionJob> minorCompactionTable = new HashMap<Integer, RegionCompactionJob>();
	private final Map<Integer, RegionCompactionJob> majorCompactionTable = new HashMap<Integer, RegionCompactionJob>();
	private final Map<Integer, RegionCompactionJob> pendingCompactionTable = new HashMap<Integer, RegionCompactionJob>();
	private static final Logger lg = Logger.getLogger("gds.service.RegionCompactionManager");

}
