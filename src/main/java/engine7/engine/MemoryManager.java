/*
 * Tracks a global byte budget and a list of evictable caches. reserve subtracts from the budget
 * and addUsage adds back to it. When a request meets or exceeds what remains, freeMemory evicts
 * from the largest registered caches. initBudget must run before any eviction can happen: the
 * starting budget of -1, like any negative budget, makes ensureFree and reserve skip eviction.
 */
package engine7.engine;

import engine7.common.ObjVector;
import engine7.engine.detail.MemoryCache;

public class MemoryManager {
    public static ObjVector releasables;
    public static int memoryBudget;

    static {
        MemoryManager.releasables = new ObjVector();
        MemoryManager.memoryBudget = -1;
    }

    public static void register(final MemoryCache object) {
        // Registering the same cache twice is ignored, so each cache is scanned only once per
        // eviction pass.
        if (MemoryManager.releasables.indexOf(object) >= 0) {
            return;
        }
        MemoryManager.releasables.append(object);
    }

    public static void initBudget() {
        // Config values count in units of 1024 bytes; e.g. 8192 and 1024 give (8192 - 1024) * 1024
        // = 7340032 bytes.
        MemoryManager.memoryBudget = (GsConfig.getNumber("TotalMemory") - GsConfig.getNumber("KeepMemory")) * 1024;
    }

    public static void addUsage(final int bytes) {
        MemoryManager.memoryBudget += bytes;
    }

    public static void ensureFree(final int amount) {
        // Eviction is tried only when the budget is non-negative and no larger than the request,
        // e.g. budget 3000 against amount 4096.
        if (MemoryManager.memoryBudget <= amount && MemoryManager.memoryBudget >= 0) {
            freeMemory(amount, false);
        }
    }

    public static void reserve(final int amount) {
        if (MemoryManager.memoryBudget <= amount && MemoryManager.memoryBudget >= 0) {
            freeMemory(amount, true);
            MemoryManager.memoryBudget -= amount;
            return;
        }
        MemoryManager.memoryBudget -= amount;
    }

    public static int getAvailable() {
        return MemoryManager.memoryBudget;
    }

    public static void freeMemory(int targetBytes, final boolean mandatory) {
        while (true) {
            // Evict the largest cache holding more than 64 KB until enough is free
            MemoryCache worstCandidate = null;
            // Caches holding 64 KB or less are never picked; each pass takes the largest cache
            // above that.
            int worstSize = 65536;
            for (int i = 0; i < MemoryManager.releasables.size(); ++i) {
                final MemoryCache candidate = (MemoryCache) MemoryManager.releasables.get(i);
                final int candidateSize = candidate.evictableBytes();
                if (candidateSize > worstSize) {
                    worstSize = candidateSize;
                    worstCandidate = candidate;
                }
            }
            if (worstCandidate == null) {
                break;
            }
            // Evicts no more than the request; the loop then rescans, so several caches can be
            // trimmed in turn.
            worstCandidate.evict(Math.min(targetBytes, worstSize));
            if (MemoryManager.memoryBudget > targetBytes) {
                return;
            }
        }
        // Reached when no cache exceeds 64 KB while the budget is still not above the target; only
        // a mandatory request turns this into error code 4.
        if (mandatory) {
            throw new ErrorCodeException(4, "System memory overflow " + targetBytes + ":" + MemoryManager.memoryBudget);
        }
    }
}
