package app.bridge;

import kotlin.jvm.internal.Intrinsics;

import java.util.Comparator;

public final class MatchFirstComparator implements Comparator {
    public final String target;

    public MatchFirstComparator(String target) {
        this.target = target;
    }

    @Override
    public final int compare(Object first, Object second) {
        String firstValue = (String) first;
        String target = this.target;
        // Strings equal to target get rank 0 and sort first; all others tie at
        // rank 1.
        Integer firstRank = Integer.valueOf(!Intrinsics.areEqual(firstValue, target) ? 1 : 0);
        Integer secondRank = Integer.valueOf(!Intrinsics.areEqual((String) second, target) ? 1 : 0);
        // ranks are the cached boxed values 0 and 1
        if (firstRank == secondRank) {
            return 0;
        }
        return firstRank.compareTo(secondRank);
    }
}
