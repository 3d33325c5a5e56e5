/*
 * Runs the owner's queued tasks front first at default thread priority until c is empty, then
 * always calls b.access$4900 on the owner.
 */
package com.alipay.apmobilesecuritysdk.g;

import android.os.Process;

final class QueueDrainer implements Runnable {
    final b owner;

    QueueDrainer(b owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // A throwing task ends the loop and the exception is swallowed, leaving any later tasks in
        // c.
        try {
            Process.setThreadPriority(0);
            while (!this.owner.c.isEmpty()) {
                Runnable runnable = (Runnable) this.owner.c.pollFirst();
                if (runnable != null) {
                    runnable.run();
                }
            }
        } catch (Exception e) {
        } finally {
            b.access$4900(this.owner);
        }
    }
}
