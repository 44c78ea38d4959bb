/*
 * Hands out increasing ints from 1000 using one atomic counter, so concurrent callers never
 * receive the same value.
 */
package com.belvebex.onlinemusicnike;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that no other PendingIntent of this process uses. */
public final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
