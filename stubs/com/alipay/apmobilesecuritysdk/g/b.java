/*
 * Stand-in for class b of the Alipay security SDK (com.alipay.apmobilesecuritysdk.g), not the SDK:
 * just the queue that the app's QueueDrainer drains. a(Runnable) queues a task and starts a
 * QueueDrainer thread when none is running; access$4900 ends a drain.
 */
package com.alipay.apmobilesecuritysdk.g;

import java.util.concurrent.ConcurrentLinkedDeque;

public class b {
    /** Tasks waiting to run, oldest first. */
    final ConcurrentLinkedDeque<Runnable> c = new ConcurrentLinkedDeque<Runnable>();
    private boolean draining;

    /** Queues the task; a drainer thread runs the queued tasks in order. */
    public synchronized void a(Runnable task) {
        c.addLast(task);
        if (!draining) {
            draining = true;
            new Thread(new QueueDrainer(this)).start();
        }
    }

    /** Called by QueueDrainer when it stops; starts another drain if a task came in meanwhile. */
    static void access$4900(b owner) {
        synchronized (owner) {
            owner.draining = false;
            if (!owner.c.isEmpty()) {
                owner.draining = true;
                new Thread(new QueueDrainer(owner)).start();
            }
        }
    }
}
