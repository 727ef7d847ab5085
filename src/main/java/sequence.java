/**
 * A read as altered by aligner.align(a, b), with the score and sum score of that alignment.
 */
class sequence
{
    private String seq;
    /**
     * Stores the values as given; aligner.align passes the spliced read, length less matches, and
     * the best matrix cell.
     */
    private int score;
    private int sumScore;

    /**
     * An empty read with both scores 0.
     */
    public sequence()
    {
        this("", 0, 0);
    }

    public sequence(String seq, int score, int sumScore)
    {
        this.seq = seq;
        this.score = score;
        this.sumScore = sumScore;
    }

    public String getSeq()
    {
        return seq;
    }

    // edits between the two reads: alignment length less its matches
    public int getScore()
    {
        return score;
    }

    // highest cell of the Smith-Waterman matrix
    public int getSumScore()
    {
        return sumScore;
    }
}
