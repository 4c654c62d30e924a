package com.dalvaza.util.concurrent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Similar to CountDownLatch, but taking into account possible abort of the Latch, which will make
 * await() throw an exception
 * Moreover, this CountDownLatch does not allow "setting" the count down to a new value.
 * @see {@link java.util.concurrent.CountDownLatch}
 */
public class AbortableCountDownLatch {
    private final CountDownLatch latch;
    private boolean aborted = false;
    private Throwable reason = null;

    public AbortableCountDownLatch(int count) {
        latch = new CountDownLatch(count);
    }

    /**
     * Returns false on timeout, as CountDownLatch does. After an abort it throws instead, wrapping
     * the reason, which is null when abort() was given none.
     */
    public boolean await(long timeout, TimeUnit unit) throws InterruptedException, Throwable {
        boolean res = latch.await(timeout, unit);
        if (aborted) {
            throw new Throwable(reason);
        }
        return res;
    }

    public void await() throws InterruptedException, Throwable {
        latch.await();
        if (aborted) {
            throw new Throwable(reason);
        }
    }

    public void abort() {
        // The flag is set before counting down, so a thread woken from await() sees it.
        aborted = true;
        // Counting down to zero wakes every waiter. countDown() after that does nothing.
        while (latch.getCount() > 0) {
            latch.countDown();
        }
    }

    public void abort(Throwable reason) {
        aborted = true;
        // The reason is set before the count down, so woken waiters see it as well.
        this.reason = reason;
        while (latch.getCount() > 0) {
            latch.countDown();
        }
    }

    public void countDown() {
        latch.countDown();
    }

    public long getCount() {
        return latch.getCount();
    }
}
