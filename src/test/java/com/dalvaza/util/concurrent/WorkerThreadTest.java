/*
 * Runs requests on a WorkerThread whose object is built once by a factory and used only on the
 * worker's thread. postBuild records that thread, each request checks that it runs there, and an
 * IOException thrown by a request reaches the caller of request.
 */
package com.dalvaza.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class WorkerThreadTest {
    static class Owned implements WorkerThread.ThreadObject {
        Thread owner;
        int posts;

        @Override
        public void postBuild() {
            owner = Thread.currentThread();
            ++posts;
        }

        @Override
        public void preFinalize() {
        }
    }

    @Test
    public void requestsShareOneObjectOnOneThreadAndRethrow() throws IOException {
        // One-element arrays let the anonymous classes record counts and objects, since they can
        // only capture effectively final locals.
        final int[] builds = new int[1];
        WorkerThread<Owned> worker = new WorkerThread<Owned>(new WorkerThread.Factory<Owned>() {
            @Override
            public Owned build() {
                ++builds[0];
                return new Owned();
            }
        });
        final Owned[] seen = new Owned[2];
        for (int i = 0; i < 2; ++i) {
            final int n = i;
            worker.request(new WorkerThread.Request<Owned>() {
                @Override
                public void query(Owned o) {
                    assertEquals(o.owner, Thread.currentThread());
                    seen[n] = o;
                }
            });
        }
        // Two requests give one build and one postBuild, so the object is reused, and request
        // returns only after query has run, since seen is already filled.
        assertEquals(1, builds[0]);
        assertEquals(seen[0], seen[1]);
        assertEquals(1, seen[0].posts);
        assertNotSame(Thread.currentThread(), seen[0].owner);
        try {
            worker.request(new WorkerThread.Request<Owned>() {
                @Override
                public void query(Owned o) throws IOException {
                    throw new IOException("query failed");
                }
            });
            fail();
        } catch (IOException e) {
            assertEquals("query failed", e.getMessage());
        }
    }
}
