package com.obnenex.mcruanzinho;

import java.util.concurrent.atomic.AtomicInteger;

/** Distinct request codes, so that each PendingIntent keeps its own extras. */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFFFF));

    private IdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
