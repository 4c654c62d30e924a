package com.dalvaza.util;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * <h4>Friendly warning</h4> beware of nested Parallel Fors, they can &quot;burn" all the resources you provided 
 * to your parent For. The following code explain this: 
 <pre> 
   // parent for, using 2 cores
   Parallel.For(2, new Parallel.NthOperation()
   {
     // the code in this method will be called 2 times by different threads
     @Override
     public void apply(Integer i)
     {
       // a lighter nested for, using 2 cores
       Parallel.For(2, new Parallel.NthOperation()
       {
         // the code in this method will be called 2 times by different threads
         @Override
         public void apply(Integer n)
         {
           // do something
         }
       });
       
       // do something else
     }
   });
 </pre>
 * Obviously, the code above is calling 4 thread (2 for parent for and 2 nested for); the 2 nested
 * fors could run in a sequential way, because the parent for already use all the cores.
 */
public class Parallel {
	/**
	 * Interface that defines a multi-threaded operation to apply on a collection of N elements
	 */
	public static interface Operation<T> {
		/**
		 * Called concurrently from pool threads, so implementations must guard any shared state
		 * themselves.
		 */
		public void apply(T obj);
	}

	/**
	 * Interface that defines a multi-threaded operation to apply on an array [0..N-1]
	 */
	public static interface NthOperation extends Operation<Integer> {
		@Override
		public abstract void apply(Integer i);
	}

	/**
	 * Fixed pool, with core and max both nbThreads. The queue is unbounded, so surplus tasks wait
	 * instead of being rejected.
	 */
	private final ThreadPoolExecutor service;
	private final int nbThreads;

	/**
	 * Create a Parallel object, with a given number of threads and no name
	 * @param nbThreads the max number of threads
	 */
	public Parallel(final int nbThreads) {
		// Without a name, threads get the executor's default names.
		this(nbThreads, null);
	}

	/**
	 * Create a Parallel object, with a given number of threads and a given name
	 * @param nbThreads the max number of threads
	 * @param poolName the pool name
	 */
	public Parallel(final int nbThreads, final String poolName) {
		// At least one thread, so a zero or negative request still gets a working pool.
		this.nbThreads = Math.max(1, nbThreads);
		if (!Strings.isNullOrEmpty(poolName)) {
			// Threads are named poolName-0, poolName-1, and so on.
			ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat(poolName + "-%d").build();
			service = new ThreadPoolExecutor(this.nbThreads, this.nbThreads,
					0L, TimeUnit.MILLISECONDS,
					new LinkedBlockingQueue<Runnable>(),
					threadFactory);
		} else {
			service = new ThreadPoolExecutor(this.nbThreads, this.nbThreads,
					0L, TimeUnit.MILLISECONDS,
					new LinkedBlockingQueue<Runnable>());
		}

		// Start a core thread up front
		service.prestartCoreThread();
	}

	/**
	 * For static use, creates a Parallel class, calls the matching for function then shutdown it
	 * @param n the max number of cores (threads)
	 * @param operation the operation to apply for 0..n-1 cores
	 * @throws ExecutionException
	 */
	public static void For(final int n, final NthOperation operation) throws ExecutionException {
		// Returns before creating any pool. A negative n is raised to 1 by the constructor, so
		// apply(0) still runs once.
		if(n == 0) return; // prestartCoreThread create a core while it may be unsuited
		Parallel parallel = new Parallel(n);
		try {
			parallel.For(operation);
		} finally {
			// In finally, so the pool's threads are released even when an operation fails.
			parallel.shutdown();
		}
	}

	/**
	 * The core of the parallelism, calls for(0..n-1) as a parallel tasks
	 * @param operation the operation to apply for 0..n-1 cores
	 * @throws ExecutionException
	 */
	public void For(final NthOperation operation) throws ExecutionException {
		List<Integer> objects = new ArrayList<Integer>();
		// One call per pool thread, with indices 0..nbThreads-1; the count comes from the
		// constructor, not from data.
		for (int i = 0; i < nbThreads; i++)
			objects.add(i);
		forEach(objects, operation);
	}

	/**
	 * For static use, creates a Parallel class, calls the matching for function then shutdown it
	 * @param collections the collections to work on
	 * @param operation the iteration to process on every element of the collection
	 * @throws ExecutionException 
	 */
	public static <T> void ForEach(final Collection <T> collections, final Operation<T> operation) throws ExecutionException 
	{
		// An empty collection returns before any pool is created; otherwise there is one thread
		// per element.
		if(collections.size() == 0) return; // prestartCoreThread create a core while it may be unsuited
		ForEach(collections, collections.size(), operation);
	}

	/**
	 * For static use, creates a Parallel class, calls the matching for function then shutdown it
	 * @param collections the collections to work on
	 * @param nbThreads the max number of threads to work with on the same time
	 * @param operation the iteration to process on every element of the collection
	 * @throws ExecutionException
	 */
	public static <T> void ForEach(final Iterable <T> collections, final int nbThreads, final Operation<T> operation) throws ExecutionException 
	{
		// A thread count below 1 is raised to 1 by the constructor.
		Parallel parallel = new Parallel(nbThreads);
		try {
			parallel.forEach(collections, operation);
		} finally {
			parallel.shutdown();
		}
	}

	/**
	 * Get the number of active threads (the running threads)
	 * @return the active thread count
	 */
	public int getActiveThreads() {
		return service.getActiveCount();
	}

	/**
	 * Get the number of idle threads (available threads)
	 * @return the idle thread count
	 */
	public int getIdleThreads() {
		// Both counts are approximate executor snapshots, so the difference can be briefly off.
		return service.getPoolSize() - getActiveThreads();
	}

	/**
	 * Shutdown all the threads of the Parallel pool
	 */
	public void shutdown() {
		// Tasks already queued still run. New submissions are refused, so this instance cannot be
		// reused.
		service.shutdown();
	}

	public void shutdownNow() {
		// Interrupts running tasks and drops the queued ones.
		service.shutdownNow();
	}

	/**
	 * Apply the operation on every element of collections, with multi-threading
	 * @param collections the collections to work on
	 * @param operation the iteration to process on every element of the collection
	 * @throws ExecutionException
	 */
	public <T> void forEach(final Iterable<T> collections, final Operation<T> operation) throws ExecutionException {
		forEach(collections, operation, null);
	}

	/**
	 * Apply the operation on every element of collections matching the predicate, with multi-threading
	 * @param collections the collections to work on
	 * @param operation the iteration to process on every element of the collection
	 * @param predicate a function applied on each element to choose if the element must be processed
	 * @throws ExecutionException
	 */
	public <T> void forEach(final Iterable<T> collections, final Operation<T> operation, @Nullable final Predicate<T> predicate)
			throws ExecutionException {
		// The predicate runs on the caller's thread before any submission; a null predicate
		// accepts every element.
		List<T> validCollections = new ArrayList <T> ();
		for (final T o : collections) {
			if (predicate != null && !predicate.apply(o))
				continue;
			validCollections.add(o);
		}
		// Nothing left after filtering means nothing is submitted.
		if(validCollections.size() <= 0) return;
		// A single element runs directly on the calling thread, so its exceptions propagate as
		// thrown, not wrapped in ExecutionException.
		if(validCollections.size() > 1) {
			List<Future<Object>> results = new ArrayList<Future<Object>>();
			for (final T o : validCollections) {
				results.add(service.submit(new Callable<Object>() {
					@Override
					public Object call() throws Exception {
						// Tasks may run in any order and overlap; each one captures its own
						// element.
						operation.apply(o);
						return null;
					}
				}));
			}
			ExecutionException e = null;
			// Waits for every task even after a failure, and rethrows only the last
			// ExecutionException seen.
			for (final Future<Object> f : results) {
				try {
					f.get();
				} catch (ExecutionException e1) {
					e = e1;
				} catch (InterruptedException e2) {
					// An interrupt while waiting is wrapped in RuntimeException and ends the wait
					// for the remaining tasks.
					throw new RuntimeException(e2);
				}
			}
			if (e != null)
				throw e;
		}
		else operation.apply(validCollections.get(0));
	}
}
