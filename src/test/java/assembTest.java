/*
 * Runs the assemb program as a separate Java process inside a JUnit temporary folder. Input files
 * are written from READS and config files are written per test. Each test checks the exit code,
 * the error messages and the clusters printed to stdout. clusters reduces stdout to score lines
 * and headers, and asserts that each printed read equals its entry in READS. The tests cover FASTA
 * and FASTQ input, config overrides, config errors and argument checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs assemb as a user does, in a temporary working folder, and reads what it prints.
 */
public class assembTest
{
    static final String A = "TTTCCTCATGCAATTCAAAACCATGTCCGTAATGTAGGCGAAATAGTAAACCATTTTACGGAGGATACCAAATTCCTCCTTATTCAGGAC";
    static final String B = "CTAACCTGAGGTAAACCAGGTCTCTCCGCCCCCTTATAAAAGCTGTTGCACCTAGCCAAGTTCAACGGCAGCTGCAATGGAAATAGGCAA";
    static final String STRAY = "TGACGGATATATATTAAAAAGTGTTTTAAGATACATTGAGGCCCGTTCGTGCTCCTCGCCCTGAAGCATTGCTTTGTGAAGAGGGACTTC";

    // headers and reads: two families, each with substitutions or a shorter read, and a stray read
    static final String[] READS = {
        "a1", A, "b1", B, "a2", change(A, 20), "a3", change(A, 60),
        "b2", B.substring(0, 40) + B.substring(41), "stray", STRAY, "b3", B.substring(3)};

    /**
     * The rule gives every test a fresh folder and deletes it afterwards, so files written by one
     * test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // the base at pos swapped for its complement, so it always differs
    static String change(String s, int pos)
    {
        // Maps A to T, C to G, G to C and T to A; any other character gives indexOf -1, and charAt
        // then throws.
        return s.substring(0, pos) + "TGCA".charAt("ACGT".indexOf(s.charAt(pos))) + s.substring(pos + 1);
    }

    File write(String name, String text) throws Exception
    {
        File f = new File(folder.getRoot(), name);
        // Overwrites any existing file, which lets configErrorsExit rewrite bad.txt between runs.
        Files.writeString(f.toPath(), text);
        return f;
    }

    // writes READS as fasta or fastq records
    void writeReads(String name, boolean fastq) throws Exception
    {
        StringBuilder text = new StringBuilder();
        for(int r = 0; r < READS.length; r += 2)
        {
            text.append(fastq ? "@" : ">").append(READS[r]).append('\n').append(READS[r + 1]).append('\n');
            if(fastq)
            {
                // The quality line repeats 'I' once per base, so it has the same length as the
                // read, as FASTQ requires.
                text.append("+\n").append("I".repeat(READS[r + 1].length())).append('\n');
            }
        }
        write(name, text.toString());
    }

    // {exit code, stdout, stderr} of the program run with args in the temporary folder
    String[] run(String... args) throws Exception
    {
        // Uses the same Java installation as the test, with the classpath entry that holds assemb
        // and assemb as the main class.
        List<String> command = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            new File(assemb.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(), "assemb"));
        command.addAll(Arrays.asList(args));
        File err = new File(folder.getRoot(), "stderr.txt");
        // Stderr goes to a file so the child cannot block on a full, unread stderr pipe while
        // stdout is read to its end.
        Process p = new ProcessBuilder(command).directory(folder.getRoot()).redirectError(err).start();
        // readAllBytes returns only when the child closes stdout; waitFor then yields the exit
        // code.
        String out = new String(p.getInputStream().readAllBytes());
        return new String[] {Integer.toString(p.waitFor()), out, Files.readString(err.toPath())};
    }

    // score lines and headers of the output, in order, with every read checked to follow its header
    static List<String> clusters(String out, String mark)
    {
        List<String> lines = Arrays.asList(out.split("\n"));
        List<String> kept = new ArrayList<String>();
        for(int l = 0; l < lines.size(); l++)
        {
            if(lines.get(l).startsWith(mark))
            {
                String header = lines.get(l).substring(1);
                // A mark line must be followed by its read; a header printed on the last line
                // would make get(l + 1) throw.
                assertEquals(READS[Arrays.asList(READS).indexOf(header) + 1], lines.get(l + 1));
                kept.add(header);
            }
            else if(lines.get(l).startsWith("Alignment"))
            {
                kept.add(lines.get(l));
            }
        }
        return kept;
    }

    /**
     * The program's clusters in print order, each headed by its score line; the stray read stands
     * alone with score 0.
     */
    static final List<String> EXPECTED = Arrays.asList(
        "Alignment score per sequence: 59", "a2", "a1", "a3",
        "Alignment score per sequence: 58", "b1", "b2", "b3",
        "Alignment score per sequence: 0", "stray");

    // runs the reads in one format with the defaults and checks the clusters printed
    void checkClusters(boolean fastq) throws Exception
    {
        String file = fastq ? "reads.fq" : "reads.fa";
        writeReads(file, fastq);
        write("config.txt", "");
        // An empty config file leaves every parameter at its default; the third argument picks the
        // format.
        String[] result = run(file, "config.txt", fastq ? "q" : "a");
        assertEquals("0", result[0]);
        assertEquals(EXPECTED, clusters(result[1], fastq ? "@" : ">"));
    }

    @Test
    public void clustersFasta() throws Exception
    {
        checkClusters(false);
    }

    @Test
    public void clustersFastq() throws Exception
    {
        checkClusters(true);
    }

    @Test
    public void configOverridesDefaults() throws Exception
    {
        // With no count difference allowed, a2 (changed at base 20) leaves a1's group, while a3
        // stays: its change lies past the first countLen bases, which the filter counts.
        writeReads("reads.fa", false);
        write("config.txt", "\nfiltMaxDiff=0\n\ncountLen=50\n");
        List<String> kept = clusters(run("reads.fa", "config.txt", "a")[1], ">");
        // Only the first cluster's order is fixed; the remaining reads may come out in any
        // arrangement.
        assertEquals(Arrays.asList("Alignment score per sequence: 44", "a1", "a3"), kept.subList(0, 3));
        assertTrue(kept.containsAll(Arrays.asList("a2", "b1", "b2", "b3", "stray")));
    }

    @Test
    public void configErrorsExit() throws Exception
    {
        writeReads("reads.fa", false);
        write("bad.txt", "matchScore=1\nscore=2\n");
        String[] result = run("reads.fa", "bad.txt", "a");
        assertEquals("1", result[0]);
        assertEquals("Parameter score not recognized.\n", result[1]);

        write("bad.txt", "kband=8.5\n");
        result = run("reads.fa", "bad.txt", "a");
        assertEquals("1", result[0]);
        assertEquals("Parameter kband does not have an integer value (8.5 entered).\n", result[1]);

        result = run("reads.fa", "missing.txt", "a");
        assertEquals("1", result[0]);
        // A missing config file ends the run with a trace on stderr, not a message on stdout.
        assertTrue(result[2].contains("FileNotFoundException"));
    }

    @Test
    public void argumentsChecked() throws Exception
    {
        String[] result = run("reads.fa", "config.txt");
        assertEquals("1", result[0]);
        assertEquals("Usage: java assemb <sequencefile> <configfile> <fast(a)/fast(q)\n", result[1]);

        result = run("reads.fa", "config.txt", "x");
        assertEquals("1", result[0]);
        assertEquals("Usage: java assemb <sequencefile> <configfile> <fast(a)/fast(q); a or q not provided\n", result[1]);
        // File.length returns 0 both for an empty file and for one that does not exist, so either
        // case passes.
        assertEquals(0, new File(folder.getRoot(), "mysingletons.txt").length());
    }
}
