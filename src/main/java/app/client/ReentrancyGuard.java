package app.client;

/**
 * Thread-local reentrancy guard that tracks how deeply guarded regions are nested
 * on the current thread.
 */
public final class ReentrancyGuard {

    private static final ThreadLocal<Integer> depth = ThreadLocal.withInitial(() -> 0);

    private ReentrancyGuard() {
    }

    /** True if any guarded region is currently active on this thread. */
    public static boolean isNested() {
        return depth.get() > 0;
    }

    /** Runs {@code runnable} inside a guarded region. Always nestable. */
    public static void runGuarded(Runnable runnable) {
        depth.set(depth.get() + 1);
        try {
            runnable.run();
        } finally {
            int newDepth = depth.get() - 1;
            if (newDepth == 0) {
                depth.remove();
            } else {
                depth.set(newDepth);
            }
        }
    }
}
