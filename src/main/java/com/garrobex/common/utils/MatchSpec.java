package com.garrobex.common.utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A structure to record text match.
 */
public class MatchSpec {
    /**
     * The span is half-open: mStart is inclusive and mEnd is exclusive.
     */
    public int mStart;
    public int mEnd;

    public TextUtilities.StringMatchTransformer mTransformer;

    /**
     * Criteria to sort match specs.
     */
    private static class MatchSpecComparator implements Comparator<MatchSpec> {
        @Override
        public int compare(MatchSpec src, MatchSpec dst) {
            // Null entries sort before any non-null entry.
            if ((src == null) && (dst == null)) {
                return 0;
            } else if ((src == null) && (dst != null)) {
                return -1;
            } else if ((src != null) && (dst == null)) {
                return 1;
            } else {
                if (src.mStart < dst.mStart) {
                    return -1;
                } else if (src.mStart == dst.mStart) {
                    // Equal starts are treated as equal.
                    return 0;
                } else {
                    return 1;
                }
            }
        }
    }

    /**
     * Add a new MatchSpec into the list.
     */
    public static MatchSpec add(List<MatchSpec> matches, int start, int end, TextUtilities.StringMatchTransformer transformer) {
        MatchSpec newSpec = new MatchSpec();
        newSpec.mStart = start;
        newSpec.mEnd = end;
        newSpec.mTransformer = transformer;

        matches.add(newSpec);
        return newSpec;
    }

    /**
     * Remove overlapped matches.
     * For each match, all later matches that overlap it are removed.
     */
    public static void removeOverlappedMatches(List<MatchSpec> matches) {
        int n = matches.size();

        // Remove over laps.
        for (int i = 0; i < n - 1; i++) {
            MatchSpec  left = matches.get(i);

            // j is not advanced after a removal, because the next element shifts into index j.
            for (int j = i + 1; j < n; ) {
                MatchSpec right = matches.get(j);
                // Spans that only touch, such as [0,3) and [3,5), do not overlap and are both
                // kept.
                if (!((left.mStart >= right.mEnd) || (left.mEnd <= right.mStart))) {
                    // The earlier entry in list order always wins, whatever the lengths. Sorting
                    // first keeps the match that starts earliest.
                    matches.remove(j);
                    n--;
                } else {
                    j++;
                }
            }
        }
    }

    /**
     * Sort match specs.
     * This method will sort match specs on its start position.
     */
    public static void sortMatches(List<MatchSpec> matches) {
        // Only start positions are compared. Collections.sort is stable, so specs with equal
        // starts keep their insertion order.
        Collections.sort(matches, new MatchSpecComparator());
    }
}
