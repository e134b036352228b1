package com.mivorio.dev842139.app984112;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that are unique within the process, so no two PendingIntents share one.
 */
public final class UniqueIds {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private UniqueIds() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
