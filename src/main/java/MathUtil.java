final class MathUtil {
    static int min(final int a, final int b) {
        return a < b ? a : b;
    }

    static boolean hasFlags(final int value, final int flags) {
        return (value & flags) == flags;
    }

    // A bid in whole tens
    static int roundToTens(final int bid) {
        // Integer division truncates, so 675 gives 670.
        return bid / 10 * 10;
    }

    // The least raise over a bid: a tenth of it in whole tens, at least 10
    static int minRaise(final int bid) {
        // For 660 this gives 60; for 50 it gives 0, which is raised to 10.
        final int raise = roundToTens(bid / 10);
        return raise < 10 ? 10 : raise;
    }
}
