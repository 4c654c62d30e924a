/*
 * Looks up a value by name in a map and, when the name is missing, throws an error that suggests
 * the key with the smallest edit distance. The distance is the Levenshtein count of
 * single-character insertions, deletions and substitutions, computed with two rolling rows.
 */
package com.dalvaza.reflexivity;

import com.google.common.base.Preconditions;

import java.util.Formatter;
import java.util.Map;

/**
 * Look up a named object in a {@link Map}.
 *
 * It aims to help the user by proposing thanks to Levenstein distance computation.
 *
 */
public class NamedObjects {

    private NamedObjects() {
        throw new RuntimeException();
    }

    /**
     * Returns the candidate with the smallest Levenshtein distance to the reference.
     *
     * @param candidates
     * @param reference
     * @return the closest candidate, or null if there is none
     */
    public static String findClosestStringTo(Iterable<String> candidates, String reference) {
        Preconditions.checkNotNull(candidates);
        Preconditions.checkNotNull(reference);
        String bestMatch = null;
        int bestScore = Integer.MAX_VALUE;

        // The strict less-than keeps the first candidate when scores tie, and an empty iterable
        // leaves the result null.
        for (String candidate : candidates) {
            int score = levenshteinDistance(reference, candidate);

            if (score < bestScore) {
                bestScore = score;
                bestMatch = candidate;
            }
        }

        return bestMatch;
    }

    public static int levenshteinDistance(String s, String t) {
        Preconditions.checkNotNull(s);
        Preconditions.checkNotNull(t);
        int slen = s.length();
        int tlen = t.length();

        if (slen == 0) {
            return tlen;
        }
        if (tlen == 0) {
            return slen;
        }

        // p holds the previous column of the distance table and d the column being filled, so
        // memory grows with the length of s instead of with the product of both lengths.
        int[] p = new int[slen + 1];
        int[] d = new int[slen + 1];

        for (int i = 0; i <= slen; i++) {
            p[i] = i;
        }

        for (int j = 1; j <= tlen; j++) {
            char t_j = t.charAt(j - 1);
            d[0] = j;

            for (int i = 1; i <= slen; i++) {
                int cost = s.charAt(i - 1) == t_j ? 0 : 1;
                // Takes the cheapest of deletion, insertion, or substitution/match from the
                // neighbouring cells; for example, "cat" against "cut" ends with a distance of 1,
                // from the single a/u substitution.
                d[i] = Math.min(Math.min(d[i - 1] + 1, p[i] + 1), p[i - 1] + cost);
            }

            // Swaps the rows so p holds the finished column for the next character of t; after the
            // last swap p holds the final column, which is why the result is p[slen].
            int _d[] = p;
            p = d;
            d = _d;
        }

        return p[slen];
    }

    public static <T> T get(Map<String, T> index, String name, String failureMessage, Object... args)
            throws IllegalArgumentException {
        // A key mapped to null counts as absent and leads to the failure message.
        T result = index.get(name);
        if (result != null) {
            return result;
        }
        StringBuilder sb = new StringBuilder();
        Formatter formatter = new Formatter(sb);

        try {
            formatter.format(failureMessage, args);
            sb.append(" \n");
            if (index.isEmpty()) {
                sb.append("The map is empty.' ?");
            } else {
                String closest = findClosestStringTo(index.keySet(), name);
                formatter.format("Do you mean '%s' ?", closest);
            }
        } finally {
            if (formatter != null) {
                formatter.close();
            }
        }
        throw new IllegalArgumentException(sb.toString());
    }
}
