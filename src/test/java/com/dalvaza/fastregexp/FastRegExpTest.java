/*
 * Exercises the regular expression library through its public types. A Pattern compiles an
 * expression with optional flags. It hands out a Matcher for matching, finding and capturing, and
 * a Sed for substitution with group references, while a MetaPattern tests several patterns at
 * once. A Matcher keeps its place: find and capture start a scan, and findNext and captureNext
 * continue it after the last match until they return false. Offsets are counted in Java chars,
 * with the end exclusive.
 */
package com.dalvaza.fastregexp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FastRegExpTest {
    /**
     * Renders matches as id:begin-end, with id 0 for the whole match and n for group n, so one
     * string compares all groups at once.
     */
    private static String spans(List<Match> matches) {
        StringBuilder sb = new StringBuilder();
        for (Match m : matches) {
            sb.append(m.id()).append(':').append(m.begin()).append('-').append(m.end()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void capturesGroupsWithOffsetsInJavaChars() throws Exception {
        Matcher m = new Pattern("(a+)(b)").getMatcher();
        List<Match> groups = new ArrayList<Match>();
        // The emoji is a surrogate pair, so "aab" starts at char 2: group 0 is 2-5, group 1 ("aa")
        // is 2-4 and group 2 ("b") is 4-5.
        assertTrue(m.capture("\ud83d\ude00aabyab", groups)); // a character outside the BMP takes two chars
        assertEquals("0:2-5 1:2-4 2:4-5", spans(groups));
        // captureNext resumes after the first match and finds "ab" at chars 6-8.
        assertTrue(m.captureNext(groups));
        assertEquals("0:6-8 1:6-7 2:7-8", spans(groups));
        // The scan is exhausted, so there is no third match.
        assertFalse(m.captureNext(groups));
    }

    @Test
    public void findsNextToTheEndAndSplits() throws Exception {
        Matcher m = new Pattern("\\d+").getMatcher();
        Match match = new Match();
        List<String> found = new ArrayList<String>();
        // find starts the scan and findNext continues it from the last match; the loop stops at
        // the first false.
        for (boolean ok = m.find("a1b22c333", match); ok; ok = m.findNext(match)) {
            found.add(match.begin() + "-" + match.end());
        }
        // In "a1b22c333" the digit runs sit at 1-2, 3-5 and 6-9.
        assertEquals(Arrays.asList("1-2", "3-5", "6-9"), found);
        assertArrayEquals(new String[] {"1", "22", "333"}, m.findAll("a1b22c333"));
        // splitAll drops the separators, including the optional spaces after each comma.
        assertArrayEquals(new String[] {"a", "b", "c"}, new Pattern(",\\s*").getMatcher().splitAll("a, b,c"));
    }

    @Test
    public void sedReplacesWithGroupReferences() throws Exception {
        // In the format, \2 and \1 refer to groups 2 and 1 of the pattern.
        Sed sed = new Pattern("(\\w+)@(\\w+)").getSed("\\2 at \\1");
        assertEquals("y at x and v at u", sed.sedAll("x@y and u@v"));
        // sedFirst rewrites only the first match and copies the rest of the input unchanged.
        assertEquals("y at x and u@v", sed.sedFirst("x@y and u@v"));
    }

    @Test
    public void metaPatternTellsWhichPatternsMatch() throws Exception {
        MetaPattern meta = new MetaPattern();
        meta.addPattern("foo");
        meta.addPattern("ba+r");
        // With LEFT_ANCHOR, z must match at the start of the input, so it isn't reported for "a
        // foo baar z".
        meta.addPattern("z", MetaPattern.LEFT_ANCHOR);
        meta.compile();
        MetaMatcher m = meta.getMetaMatcher();
        List<Integer> which = new ArrayList<Integer>();
        // which receives the indexes of the matching patterns, in the order they were added.
        assertTrue(m.match("a foo baar z", which));
        assertEquals(Arrays.asList(0, 1), which);
        // The overload without a list only tells whether any pattern matches.
        assertFalse(m.match("nothing"));
    }

    @Test
    public void flags() throws Exception {
        assertTrue(new Pattern("abc", Pattern.CASE_INSENSITIVE).getMatcher().match("xABCx"));
        assertFalse(new Pattern("abc").getMatcher().match("xABCx"));
        Match m = new Match();
        // With NORMALIZED, "ecole" matches "École", and the match 2-7 covers the word after "l'".
        assertTrue(new Pattern("ecole", Pattern.NORMALIZED).getMatcher().find("l'École", m));
        assertEquals(2, m.begin());
        assertEquals(7, m.end());
        assertFalse(new Pattern("b", Pattern.LEFT_ANCHOR).getMatcher().match("abc"));
        // With LEFT_ANCHOR, findAll on "aaa" yields only the a at the start.
        assertArrayEquals(new String[] {"a"}, new Pattern("a", Pattern.LEFT_ANCHOR).getMatcher().findAll("aaa"));
        assertFalse(new Pattern("b", Pattern.RIGHT_ANCHOR).getMatcher().match("abc"));
        // RIGHT_ANCHOR requires the match to end at the end of the input.
        assertTrue(new Pattern("c", Pattern.RIGHT_ANCHOR).getMatcher().match("abc"));
    }

    @Test
    public void badPatternAndBadSedFormatAreRefused() throws Exception {
        try {
            // An unclosed group is refused at construction, reporting offset 2, the end of "(a".
            new Pattern("(a");
            fail();
        } catch (PatternCompilationException e) {
            assertEquals("Invalid pattern (a: missing closing parenthesis at offset 2", e.getMessage());
        }
        try {
            // A reference to a group the pattern doesn't have is refused when the Sed is built,
            // not when it is applied.
            new Pattern("(a)").getSed("\\2");
            fail();
        } catch (SedOutputFormatException e) {
            assertEquals("Invalid output format \\2: reference to group 2, the pattern has 1", e.getMessage());
        }
    }
}
