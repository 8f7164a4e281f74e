/*
 * A process-wide, thread-safe counter of request codes; the first call returns 1 and each later
 * call one more.
 */
package com.garvevik.whistle;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for the deferred play PendingIntents, so each one is distinct.
 */
final class DeferredPlayService {
    private static final AtomicInteger nextRequestCode = new AtomicInteger();

    private DeferredPlayService() {
    }

    static int getNextRequestCode() {
        return nextRequestCode.incrementAndGet();
    }
}
