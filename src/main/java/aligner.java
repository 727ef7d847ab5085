/**
 * Banded Smith-Waterman aligner. It keeps the state of its last alignment until clear() is called.
 */
class aligner
{
    /**
     * Scores added for a matching pair, a mismatching pair and each gap step; all stay 0 until
     * load runs, and with all of them 0 no cell can rise above 0, so every alignment comes out
     * empty.
     */
    private int matchScore;
    private int mismatchScore;
    private int gapScore;
    /**
     * Only the first maxAlign characters of each read enter the matrix; overhang is how many
     * unaligned bases at either end go unpenalised; kband is the widest allowed distance from the
     * main diagonal.
     */
    private int maxAlign;
    private int overhang;
    private int minInitial;
    private int testArea;
    private int kband;

    // state of the last alignment
    private String columns = ""; // one character a column, from start to end: 'M' for a match, '-' otherwise
    /**
     * Count of 'M' in columns; mismatching pairs and gap columns both show as '-', so they are not
     * told apart here.
     */
    private int matches = 0;
    private int sumScore = 0;
    /**
     * startA..endA and startB..endB are half-open ranges into the cut reads, so
     * a.substring(startA, endA) is the aligned part of a.
     */
    private int startA = 0;
    private int endA = 0;
    private int startB = 0;
    private int endB = 0;
    private int length = 0; // columns plus the overhang penalties

    /**
     * Sets the parameters only and leaves the state of the last alignment untouched.
     */
    public void load(int matchScore, int mismatchScore, int gapScore, int maxAlign, int overhang, int minInitial, int testArea, int kband)
    {
        this.matchScore = matchScore;
        this.mismatchScore = mismatchScore;
        this.gapScore = gapScore;
        this.maxAlign = maxAlign;
        this.overhang = overhang;
        this.minInitial = minInitial;
        this.testArea = testArea;
        this.kband = kband;
    }

    public void clear()
    {
        columns = "";
        matches = 0;
        sumScore = 0;
        startA = 0;
        endA = 0;
        startB = 0;
        endB = 0;
        length = 0;
    }

    /**
     * True when the reads share at least percentIdent of the alignment length and at least
     * minInitial of its first testArea columns are matches. The caller clears the state.
     */
    public boolean align(String a, String b, double percentIdent)
    {
        // If length ends up 0, the division below is 0/0, which is NaN in Java, so the comparison
        // is false and the reads do not align.
        alignState(a, b);
        int initial = 0;
        // Counts matches over the first testArea columns, or over all of them when the alignment
        // is shorter.
        for(int c = 0; c < Math.min(testArea, columns.length()); c++)
        {
            if(columns.charAt(c) == 'M')
            {
                initial++;
            }
        }
        return (double) matches / length >= percentIdent && initial >= minInitial;
    }

    // {score, sum score} of a against b
    public int[] getArrayValues(String a, String b)
    {
        alignState(a, b);
        // Score is length less matches, which covers mismatches, gap columns and overhang
        // penalties; the sum score is the best cell.
        int[] values = new int[] {length - matches, sumScore};
        clear();
        return values;
    }

    // a with its aligned part replaced by b's, so that the next alignment of a chain starts from b
    public sequence align(String a, String b)
    {
        alignState(a, b);
        // The cut reads are prefixes of a and b, so these indices are valid in the full strings;
        // a.substring(endA) keeps a's tail past maxAlign that was never aligned.
        sequence altered = new sequence(a.substring(0, startA) + b.substring(startB, endB) + a.substring(endA), length - matches, sumScore);
        clear();
        return altered;
    }

    // aligns the first maxAlign characters of a and b and keeps the result in the state
    private void alignState(String a, String b)
    {
        String s = a.substring(0, Math.min(maxAlign, a.length()));
        String t = b.substring(0, Math.min(maxAlign, b.length()));
        int n = s.length();
        int m = t.length();
        // Row 0 and column 0 stay 0, so a local alignment can begin at any position; the whole
        // matrix is allocated even though only the band is filled.
        int[][] h = new int[n + 1][m + 1];
        // The best cell starts at (0,0), which holds 0, so if no cell rises above 0 the traceback
        // below does nothing and the state describes an empty alignment.
        int bestI = 0;
        int bestJ = 0;

        for(int i = 1; i <= n; i++)
        {
            // cells outside the band stay 0, so the alignment cannot drift more than kband off the diagonal
            for(int j = Math.max(1, i - kband); j <= Math.min(m, i + kband); j++)
            {
                int diag = h[i - 1][j - 1] + (s.charAt(i - 1) == t.charAt(j - 1) ? matchScore : mismatchScore);
                // Clamping at 0 lets a new local alignment begin; both gap directions use the same
                // gapScore, and neighbours outside the band read as 0.
                h[i][j] = Math.max(Math.max(0, diag), Math.max(h[i - 1][j] + gapScore, h[i][j - 1] + gapScore));
                // strictly higher, so on ties the first cell in row order ends the alignment
                if(h[i][j] > h[bestI][bestJ])
                {
                    bestI = i;
                    bestJ = j;
                }
            }
        }

        StringBuilder path = new StringBuilder();
        int i = bestI;
        int j = bestJ;
        // Traceback stops on the first 0 cell, which marks where the local alignment began; the
        // diagonal is tried first, then up, then left, so ties favour a pair.
        while(i > 0 && j > 0 && h[i][j] > 0)
        {
            boolean same = s.charAt(i - 1) == t.charAt(j - 1);
            if(h[i][j] == h[i - 1][j - 1] + (same ? matchScore : mismatchScore))
            {
                path.append(same ? 'M' : '-');
                i--;
                j--;
            }
            else if(h[i][j] == h[i - 1][j] + gapScore)
            {
                path.append('-'); // gap in b
                i--;
            }
            else
            {
                path.append('-'); // gap in a
                j--;
            }
        }

        columns = path.reverse().toString();
        // Total columns less the columns left after deleting every 'M', e.g. "MM-M" gives 4 - 1 =
        // 3.
        matches = columns.length() - columns.replace("M", "").length();
        sumScore = h[bestI][bestJ];
        startA = i;
        startB = j;
        endA = bestI;
        endB = bestJ;

        // bases that hang over beyond overhang at either end count against the alignment
        int lead = Math.max(startA, startB);
        // Example with overhang 3: R against R.substring(4) leaves startA 4 and startB 0, so lead
        // is 4 and costs 1; with 56 columns length is 57, and 56 matches give a score of 1.
        int trail = Math.max(n - endA, m - endB);
        length = columns.length() + Math.max(0, lead - overhang) + Math.max(0, trail - overhang);
    }
}
