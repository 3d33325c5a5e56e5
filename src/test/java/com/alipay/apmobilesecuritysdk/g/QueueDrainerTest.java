/*
 * Under Robolectric, queues four tasks through owner.a. The first task blocks until all four are
 * queued and the third throws. The test asserts that the other three run in order, that the first
 * two record the same thread, and that the one after the throw records a different thread. It then
 * asserts that a fifth task queued later still runs and that owner.c is empty afterwards.
 */
package com.alipay.apmobilesecuritysdk.g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QueueDrainerTest {
    /**
     * Copy-on-write lists, because tasks append from their own threads while the test thread reads
     * them.
     */
    private final List<String> ran = new CopyOnWriteArrayList<>();
    private final List<Thread> threads = new CopyOnWriteArrayList<>();

    @Test
    public void runsQueuedTasksInOrderAndAThrowingTaskEndsTheDrain() throws Exception {
        b owner = new b();
        // Holds the first task until the other three are queued, so all four are waiting before
        // any of them finishes.
        CountDownLatch allQueued = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        owner.a(() -> {
            await(allQueued);
            record("first");
        });
        owner.a(() -> record("second"));
        owner.a(() -> {
            throw new IllegalStateException("task failed");
        });
        owner.a(() -> {
            record("after the failure");
            done.countDown();
        });
        allQueued.countDown();
        assertTrue("the task queued after the failing one never ran", done.await(5, TimeUnit.SECONDS));

        assertEquals(List.of("first", "second", "after the failure"), ran);
        // Index 0 is "first", 1 is "second" and 2 is "after the failure"; the throwing task
        // records nothing, so the thread change shows up between indexes 1 and 2.
        assertSame(threads.get(0), threads.get(1));
        assertNotSame(threads.get(1), threads.get(2));

        CountDownLatch later = new CountDownLatch(1);
        owner.a(later::countDown);
        assertTrue("a task queued after the drains ended never ran", later.await(5, TimeUnit.SECONDS));
        assertTrue(owner.c.isEmpty());
    }

    private void record(String name) {
        ran.add(name);
        threads.add(Thread.currentThread());
    }

    /**
     * Wraps the checked InterruptedException so it can be used inside a Runnable lambda; the
     * boolean result of the 5-second timeout is ignored.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
