/*
 * Hands out increasing int codes from one process-wide atomic counter, so concurrent calls get
 * distinct codes. The counter starts at the low 32 bits of the current time and wraps to negative
 * values after Integer.MAX_VALUE.
 */
package com.jalnero.lovebird.ngetik.nekek;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. The count starts from the clock, so codes of an
 * earlier run of the app are not met again soon.
 */
public class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger((int) System.currentTimeMillis());

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
