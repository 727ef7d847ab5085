/*
 * Checks the aligner on the 60-base read R and on copies of it altered by assembTest.change, using
 * match 1, mismatch 0, gap 0 and overhang 3. The tests exercise the identity and initial-column
 * thresholds, the band, the overhang penalty and the maxAlign cut. They also check the read that
 * the sequence-returning align builds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules of the banded Smith-Waterman aligner, with main's default scores.
 */
public class alignerTest
{
    static final String R = "AGCCAATAGACCTGCATACCGGCTCATTCTTCATGTGCAACCTAGGGAGAATGTGTACAT";

    // match, mismatch, gap, maxAlign, overhang, minInitial, testArea, kband
    static aligner loaded(int maxAlign, int minInitial, int testArea, int kband)
    {
        aligner a = new aligner();
        a.load(1, 0, 0, maxAlign, 3, minInitial, testArea, kband);
        return a;
    }

    /**
     * Each position is flipped to its complement in turn, so a position listed twice gets its
     * original base back.
     */
    static String change(String s, int... positions)
    {
        for(int pos : positions)
        {
            s = assembTest.change(s, pos);
        }
        return s;
    }

    /**
     * The boolean align leaves its state behind, so this helper clears it before the aligner is
     * reused.
     */
    static boolean aligns(aligner a, String s, String t, double percentIdent)
    {
        boolean match = a.align(s, t, percentIdent);
        a.clear();
        return match;
    }

    @Test
    public void identityThreshold()
    {
        aligner a = loaded(100, 5, 8, 8);
        // With six substitutions and a mismatch score of 0: score 6 and sum 54; 54/60 is exactly
        // 0.9, which passes, while a seventh change gives 53/60 and fails.
        assertArrayEquals(new int[] {6, 54}, a.getArrayValues(R, change(R, 10, 18, 26, 34, 42, 50)));
        assertTrue(aligns(a, R, change(R, 10, 18, 26, 34, 42, 50), 0.9));
        assertFalse(aligns(a, R, change(R, 10, 18, 26, 34, 42, 50, 55), 0.9));
    }

    @Test
    public void bandLimitsTheShift()
    {
        // five extra bases in front put the reads five diagonals apart
        String shifted = "GTCAG" + R;
        // With kband 8 the five-diagonal shift fits, so all 60 bases match; lead 5 less overhang 3
        // gives length 62 and score 2. With kband 4 the shifted diagonal lies outside the band.
        assertArrayEquals(new int[] {2, 60}, loaded(100, 5, 8, 8).getArrayValues(R, shifted));
        assertFalse(aligns(loaded(100, 5, 8, 4), R, shifted, 0.9));
    }

    @Test
    public void overhangIsFreeUpToItsLength()
    {
        aligner a = loaded(100, 5, 8, 8);
        assertEquals(0, a.getArrayValues(R, R.substring(3))[0]);
        assertEquals(1, a.getArrayValues(R, R.substring(4))[0]);
        // Trail is 60 - 56 = 4, one past the overhang, so the score is 1.
        assertEquals(1, a.getArrayValues(R.substring(0, 56), R)[0]);
    }

    @Test
    public void initialColumnsMustMatch()
    {
        // four of the first eight bases differ, so those columns hold four matches
        String b = change(R, 1, 2, 3, 4);
        // Identity is 56/60, so only the initial test decides: 4 matches fail minInitial 5 but
        // pass 4, and over 16 columns there are 12.
        assertFalse(aligns(loaded(100, 5, 8, 8), R, b, 0.5));
        assertTrue(aligns(loaded(100, 4, 8, 8), R, b, 0.5));
        assertTrue(aligns(loaded(100, 5, 16, 8), R, b, 0.5));
    }

    @Test
    public void maxAlignCutsTheReads()
    {
        String b = change(R, 10).substring(0, 30) + "GGGGGGGGGG";
        // maxAlign 30 leaves 30 columns with one mismatch, so the score is 1 and the sum 29.
        assertArrayEquals(new int[] {1, 29}, loaded(30, 5, 8, 8).getArrayValues(R, b));
        // the read keeps its uncut tail after the aligned part
        sequence altered = loaded(30, 5, 8, 8).align(R, b);
        assertEquals(change(R, 10), altered.getSeq());
        assertEquals(1, altered.getScore());
        assertEquals(29, altered.getSumScore());
    }

    @Test
    public void alteredReadTakesTheAlignedPart()
    {
        // a's two extra bases in front and its changed base give way to b's aligned bases; the
        // five extra bases at its end stay and hang over by two
        sequence altered = loaded(100, 5, 8, 8).align("TT" + change(R, 30) + "CCCCC", R);
        assertEquals("TT" + R + "CCCCC", altered.getSeq());
        // The columns hold 59 matches; a runs 5 bases past the end of the alignment, so 2 are
        // penalised, giving length 62 and score 3.
        assertEquals(3, altered.getScore());
        assertEquals(59, altered.getSumScore());
    }
}
