/*
 * Hands out process-wide PendingIntent request codes from one shared atomic counter.
 */
package id.pritafen.lagudiananicoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. The count starts from the clock, so a new process does not
 * hand out the codes of PendingIntents an earlier one left behind.
 */
public final class UniqueIds {
    private static final AtomicInteger counter = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private UniqueIds() {
    }

    public static int next() {
        // incrementAndGet makes the first code the starting count plus one, and concurrent callers
        // never get the same value.
        return counter.incrementAndGet();
    }
}
