import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Clusters sequences by a base-count filter followed by alignment, then picks for each cluster the
 * member whose chained alignments to the others score lowest.
 */
class assemb
{
    // contains 'A's, 'C's, 'T's, and 'G's of all sequences.
    private static HashMap<String, int[]> seqCounts;

    public static void main(String[] args) throws Exception
    {
        // mapping from parameters in the config file to their values
        HashMap<String, Integer> configHash = new HashMap<String, Integer>();

        // all default configuration values
        configHash.put("matchScore", 1);
        configHash.put("mismatchScore", 0);
        configHash.put("gapScore", 0);
        configHash.put("percentIdent", 90);
        configHash.put("countLen", 50);
        configHash.put("filtMaxDiff", 5);
        configHash.put("minGroupSizeD", 3);
        configHash.put("maxAlign", 100);
        configHash.put("minInitial", 5);
        configHash.put("testArea", 8);
        configHash.put("overhang", 3);
        configHash.put("kband", 8);

        // file pointer to write unused (single-comparison) sequences to
        BufferedWriter bufUnused = null;
        try
        {
            // The file is opened before the arguments are checked, so it is created or truncated
            // on every run, including one that exits with the usage message.
            bufUnused = new BufferedWriter(new FileWriter("mysingletons.txt"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(1);
        }

        // Exactly three arguments are required: sequence file, config file, and "a" or "q".
        if(args.length != 3)
        {
            System.out.println("Usage: java assemb <sequencefile> <configfile> <fast(a)/fast(q)");
            System.exit(1);
        }

        String configf = args[1]; // name of config file
        String sequencef = args[0]; // name of sequence file
        // This is one more than the number of lines per record. With 3 (fasta), ln runs 1,2 and
        // then resets, so there are 2 lines per record. With 5 (fastq), ln runs 1 to 4, so there
        // are 4 lines per record.
        int resetLine = 0; // initialize a value (fasta or fastq)

        // fasta or fastq format; condition if a or q is used as the third argument in the command
        // allows for the parsing a fastaq file into a list of sequences and headers
        if(args[2].equals("a")) 
        {
            resetLine = 3; // fasta
        }
        else if(args[2].equals("q")) 
        {
            resetLine = 5; // fastq
        }
        else // user enters only sequence and config files
        {
            System.out.println("Usage: java assemb <sequencefile> <configfile> <fast(a)/fast(q); a or q not provided");
            System.exit(1);
        }

        // overwrite the default configuration values with those from the config file
        configHash = configParse(configf, configHash);   

        // CONFIG VALUES
        double percentIdent = configHash.get("percentIdent")/100.0;

        int matchScore = configHash.get("matchScore");
        int mismatchScore = configHash.get("mismatchScore");
        int gapScore = configHash.get("gapScore");
        int maxAlign = configHash.get("maxAlign");
        int minInitial = configHash.get("minInitial");
        int testArea = configHash.get("testArea");

        int overhang = configHash.get("overhang");
        int kband = configHash.get("kband");


        // FILTER + GROUP SEQUENCES: FOR LOOP

        // map each sequence header to four-element integer array hold its number of 'A's, 'C's, 'G's, and 'T's.
        seqCounts = new HashMap<String, int[]>();

        // list of list of sequences, mainly used for a cetain index to have all sequences that align
        // that sequence's index in each list
        ArrayList<ArrayList<String>> outerList = new ArrayList<ArrayList<String>>();

        boolean match = false; // for checking if sequences match (align)
        int addSeq = 0; // application: used to see whether a new sequence should be added to an already filled list

        String current = ""; // stores either sequence or header of sequence from original file being read by BufferedReader
        String leader = ""; // sequence that acts as the leader of a cluster/list
        String leaderHeader = ""; // header of leader sequence
        int ln = 1; // used to keep track of the current line in the sequence file being read.

        // instantiate the aligner object for smith-waterman algorithm
        aligner alignerObj = new aligner();
        // Values: match, mismatch, gap, maxalign, overhang, minInitial, testArea, kband
        alignerObj.load(matchScore, mismatchScore, gapScore, maxAlign, overhang, minInitial, testArea, kband);

        sequence seqObj = new sequence(); // instantiate object of the sequence class

        // number of leading characters of each sequence whose 'A's, 'C's, 'G's and 'T's are counted for filtering
        int totnum = configHash.get("countLen");

        int[] differenceArray = new int[2];

        // This is opened outside the try, so a missing sequence file throws out of main instead of
        // exiting through a handler.
        FileReader fp = new FileReader(sequencef); // read sequence file (fasta or fastq)
        // file reader allows for created buffered reader for more efficient reading of files
        BufferedReader buff = new BufferedReader(fp);

        try
        {

            while ((current = buff.readLine()) != null) 
            {
                addSeq = 0; // set to 0 because sequence has not been aligned if leaders are being reset.
                match = false; // no alignment has been found for this sequence yet

                // FASTQ: first line of sequence group class begins the cycle
                // FASTA: first line of sequence group also begins the cycle...infinitely!
                // if statement that keeps cycling back to fasta/fastq-compliant cycle value to allow for codon framework to run.
                if(ln == resetLine)
                {
                    // Reaching resetLine means the previous record is complete, so this
                    // line is the header of the next record.
                    ln = 1; // reset to be 1
                }

                // set leader or leader header to equal current
                if(ln == 1) 
                {
                    ln++;
                    leaderHeader = current; // header line of the sequence
                    continue; // skip to next line in sequence file
                }
                else if(ln == 2) // if statement that says, "If 'current' covers the sequence"
                {
                    ln++; // increment line
                    leader = current; // the last line read is a sequence; this is set as the leader

                    int[] altCount = null; // four-element integer array of a group's leader
                    int diff = 0; // difference between to sequences'


                    // Counts are keyed by header. A repeated header overwrites the earlier counts,
                    // and any group led by that header is then filtered using the newer counts.
                    countChars(leaderHeader, leader, totnum); // using current sequence to be the leader and covered by ln == 2, we find the number of chars in the sequence and add it to the seqCounts hashmap

                    // four-element integer array of the current sequence
                    int[] leaderCount = seqCounts.get(leaderHeader);

                    // determine difference between the leader of each sequence
                    int i;
                    // i is declared outside the loop on purpose: when no list matches, the loop
                    // ends with i equal to outerList.size(), which is exactly the index of the
                    // list appended below.
                    for(i = 0; i < outerList.size(); i++) // compare the current sequence to the leader of each existing list in outerList
                    {
                        // counts of the leader of the i-th list
                        altCount = seqCounts.get(outerList.get(i).get(0));

                        // formula: since it counts only four total characters, it takes the absolutie value sum of all possible combinations of comparison 
                        // between each chara5acter and halves it to fix redundancy of comparisons.
                        diff = (Math.abs(altCount[0] - leaderCount[0]) + Math.abs(altCount[1] - leaderCount[1])
                        + Math.abs(altCount[2] - leaderCount[2]) + Math.abs(altCount[3] - leaderCount[3]))/2;

                        // The cheap count filter runs first, so the costly alignment is only tried
                        // against leaders whose counts are close. With the default of 5, a group
                        // is skipped when its leader differs by more than about 5 substitutions.
                        if(diff <= configHash.get("filtMaxDiff")) 
                        {
                            // Only the group leader at index 1 is aligned against. The first group
                            // that matches takes the sequence, so the order of the groups decides
                            // membership.
                            match = alignerObj.align(outerList.get(i).get(1), leader, percentIdent); // compare current index to current sequence being analyzed
                            // The aligner keeps state between calls and must be cleared before the
                            // next alignment.
                            alignerObj.clear(); // once a comparison is made, clear the aligner for the next one
                            if(match)
                            {

                                outerList.get(i).add(leaderHeader);
                                outerList.get(i).add(leader);

                                addSeq = 1;
                                break;
                            }
                        }
                    }

                    // A sequence that fits no existing group starts its own group as leader.
                    if(!match && addSeq == 0) // If the sequence does not match any of the sequences in any of the lists, create a new list
                    {
                        // add the index that leaderHeader and leader corresponds to a list in outerList
                        outerList.add(new ArrayList<String>());
                        // i now equals outerList.size()-1, the list just added, so the new
                        // sequence becomes that list's leader at indices 0 and 1.
                        outerList.get(i).add(leaderHeader);
                        outerList.get(i).add(leader);
                    }


                }
                else if(ln == resetLine - 1) 
                {
                    // Only fastq reaches this branch, on the quality line (ln 4). For fasta,
                    // resetLine-1 is 2, which the branch above already takes.
                    ln++;
                    continue;
                }
                else 
                {
                    // Fastq separator line (ln 3). It is only counted; its content is ignored.
                    ln++;
                }

            }
        } 
        finally
        {
            buff.close(); // close buffered reader
        }
        // END OF LOOP

        // declare local variables
        String currentLeaderHeader = "";
        String currentLeaderSequence = "";

        String useSequence = "";
        int seqScore = 0;
        int seqSumScore = 0;

        int bestSeqIndex = 0;
        int bestSeqScore = 0;

        int numNodesPurged = 0;
        int minGroupSizeD = configHash.get("minGroupSizeD");
        int nodeFailCount = 0;

        // list of all sequences within the same group to be compared
        ArrayList<String> sequences = new ArrayList<String>();
        ArrayList<String> headers = new ArrayList<String>();

        // stores the alignment values of the current sequence against every other sequence of the group
        ArrayList<Integer> scores = new ArrayList<Integer>();
        ArrayList<Integer> sumScores = new ArrayList<Integer>(); 

        ArrayList<Integer> orderIndicesBestSeq = new ArrayList<Integer>();
        ArrayList<Integer> orderScoresBestSeq = new ArrayList<Integer>();

        ArrayList<sequence> seqObjsToAlign = new ArrayList<sequence>();



        // BEGINNING OF MAIN ALIGNING LOOP

        for(int i = 0; i < outerList.size(); i++) // sequences grouped within a list
        {

            // Each group alternates header and sequence, so pair j covers outerList indices 2j and
            // 2j+1. The headers and sequences lists therefore share one index per sequence.
            for(int j = 0; j < outerList.get(i).size()-1; j += 2) // selects present seqs in each group
            {
                headers.add(outerList.get(i).get(j)); 
                sequences.add(outerList.get(i).get(j + 1));
            }

            // arbitrary: start of j (inner iterator) of each cycle (every i-th index)
            int bestjIndex = 0;
            int bestScore = 0;
            int bestSumScore = 0;

            for(int j = 0; j < sequences.size(); j++) // for each of the j-th or individual sequences in a list
            {

                int totScore = 0; // score total for a single sequence; tatal number of iterations needed to create this sequence from another by going through interim sequence
                int orderTotScore = 0;

                String orderCurrSequence = "";
                sequence altAligned = null;


                useSequence = sequences.get(j); // sequence to create other nodes from pairwise alignment

                for(int k = 0; k < sequences.size(); k++) // for each of the k-th or individual sequences in a list
                {
                    if(k == j)
                    {
                        // A zero placeholder for self keeps scores index k equal to sequence index
                        // k. The sort below skips it.
                        scores.add(0);
                        sumScores.add(0);
                    }
                    else
                    {
                        // Element 0 is the alignment score and element 1 is the sum score of
                        // useSequence against sequence k.
                        int[] arrayValues = alignerObj.getArrayValues(useSequence, sequences.get(k)); // score and sum score of useSequence against the k-th sequence
                        scores.add(arrayValues[0]); 
                        sumScores.add(arrayValues[1]);
                    } 
                }


                // outer loop of scores array: goes through each count to sort it by smallest alignment scores
                for(int k = 0; k < scores.size(); k++)
                {
                    if(k == j) // do not add self-compare sequences to the sorting of scores
                    {
                        continue;
                    }

                    // This builds the order of the other sequences by insertion: ascending score,
                    // with equal scores ascending by sum score. For scores [0,4,2,4] and sums
                    // [0,7,1,3] with j=0, the order becomes [2,3,1].
                    if(orderIndicesBestSeq.isEmpty())
                    {
                        orderIndicesBestSeq.add(k); // sequence index k is now stored at the first index
                        orderScoresBestSeq.add(scores.get(k));

                    }
                    else // loop traversal of other indices in arrayTraversal
                    {

                        for(int mini = 0; mini < orderIndicesBestSeq.size(); mini++)
                        {

                            if(scores.get(k).equals(orderScoresBestSeq.get(mini))) // if this is the case, check sumscores. If equal, leave as is. If not, then check which is bigger.
                            {
                                if(sumScores.get(k) <= sumScores.get(orderIndicesBestSeq.get(mini))) // if equal, then the lowwest value is to be added before sequences of greater score with respect to sumScores in scoreArray
                                {
                                    // On a score tie, the new index goes before the first tied
                                    // entry whose sum score is greater or equal.
                                    orderIndicesBestSeq.add(mini, k); // sequence indexed as k is now located at index mini
                                    orderScoresBestSeq.add(mini, scores.get(k));
                                    break; // once proper placewment has been achieved, break the loop
                                }
                                else if(mini == orderIndicesBestSeq.size()-1) // if we are at the end of the list, there are no more options
                                {
                                    orderIndicesBestSeq.add(mini + 1, k);
                                    orderScoresBestSeq.add(mini + 1, scores.get(k));
                                    break; // break because we are at the edge of the list
                                }
                                else if(scores.get(k).equals(orderScoresBestSeq.get(mini + 1)))
                                {
                                    // The entry after this one has the same score, so keep walking
                                    // through the ties to find the sum-score position.
                                    continue; // if score of current sequence is equal to the next scre in the list, move down the list and continue traversing sums
                                }
                                else
                                {
                                    orderIndicesBestSeq.add(mini + 1, k);
                                    orderScoresBestSeq.add(mini + 1, scores.get(k));
                                    break; // break because we have found the value. useSequence sequence is not of equal score to preceding, and if not higher score value, does not need to continue traversing
                                }

                            }
                            else // if equal score value were to be found, it would be in orderScoresBestSeq.get(mini). If fails, add to end of list
                            {
                                // if the current value is less than the value at index mini, then this should be the new index mini sequence
                                if(scores.get(k) < orderScoresBestSeq.get(mini)) // if lowered score value is found after traversing un-indexed scores, break.
                                {
                                    orderIndicesBestSeq.add(mini, k); // value incremented on either side so that everything previously after it is extended by one adn preceded by a higher number value.
                                    orderScoresBestSeq.add(mini, scores.get(k));
                                    break;
                                }        

                                else if(mini == orderIndicesBestSeq.size()-1) // if we are at the last index, but still do not find a value that is less than the current sequence, stop looping as necessary, and set the score to the lowest.
                                {
                                    orderIndicesBestSeq.add(mini + 1, k);
                                    orderScoresBestSeq.add(mini + 1, scores.get(k));
                                    break;
                                }
                            }
                        }
                    }
                } // END OF FOR LOOP (ASCENDING ORDER)

                // NEXT LOOP(S): FOR EACH J (CHOSEN SEQUENCE, K = OTHER SEQUENCE (ITERATIONS))
                // take rep seq J and align to sequences K in ascending order and add up the score
                for(int k = 0; k < orderIndicesBestSeq.size(); k++)
                {   

                    // iterate for each K in term of ascending arrayTraversal

                    orderCurrSequence = sequences.get(orderIndicesBestSeq.get(k));

                    // take current j sequence and iterate to current k sequence
                    altAligned = alignerObj.align(useSequence, orderCurrSequence); // get the sequence of count values that will be used to change the current sequence

                    // Each alignment starts from the result of the previous one, so the ascending
                    // order above changes totScore. Aligning the raw sequences in another order
                    // would give different totals.
                    useSequence = altAligned.getSeq(); // new sequence = altAligned sequence (altered to succeed the previous j's alignment with k)
                    totScore += altAligned.getScore(); 
                    orderTotScore += altAligned.getSumScore();
                }

                // once all k values have been iterated through, check if either this is the first J or if the score is currently less than all scores in all J's
                if(j == 0) // set score values initially if no values are present from other iterations
                {
                    // bestScore starts at 0, so the first candidate must set the baseline
                    // unconditionally. Otherwise no later total could replace it.
                    bestScore = totScore;
                    bestSumScore = orderTotScore;
                    bestjIndex = j;
                    // continue with a fresh list
                    orderIndicesBestSeq = new ArrayList<Integer>();
                }
                // if we are doing a new round of iterations and the current score is better than the previously set best, set current j to be the new score.
                else if(totScore < bestScore)
                {
                    // Strictly lower only, so on equal totals the earliest candidate is kept.
                    bestScore = totScore;
                    bestSumScore = orderTotScore;
                    bestjIndex = j;
                    orderIndicesBestSeq = new ArrayList<Integer>();
                }

                // empty list contaiing scores and ordered list to prepare for a new iteration.
                scores.clear();
                sumScores.clear();
                orderIndicesBestSeq.clear();
                orderScoresBestSeq.clear();

            } // i.e.: end of third loop, compare j by size of i



            // REPLACEMENT

            // original leader header and sequence of the group
            String oldLeaderHeader = outerList.get(i).get(0); // get first header
            String oldLeaderSequence = outerList.get(i).get(1); // get second sequence

            // move the best sequence to the front of the group
            outerList.get(i).set(0, headers.get(bestjIndex));
            outerList.get(i).set(1, sequences.get(bestjIndex));

            // put the original leader where the best sequence was
            outerList.get(i).set(2*bestjIndex, oldLeaderHeader);
            outerList.get(i).set(2*bestjIndex + 1, oldLeaderSequence);


            // empty current ArrayLists used for encompasing sequences of valid groups/clusters
            sequences.clear();
            headers.clear();

            // printing statements
            bestSumScore /= (outerList.get(i).size()/2);

            // bestSumScore has been divided by the number of sequences (list size / 2) using
            // integer division. For example, a total of 37 over 4 sequences prints 9.
            System.out.println("Alignment score per sequence: " + Integer.toString(bestSumScore));

            // print out list
            for(int x = 0; x < outerList.get(i).size(); x++)
            {
                // Prints alternating header and sequence lines, with the chosen representative
                // first.
                System.out.println(outerList.get(i).get(x));
            }

        } // END OF MAIN ALIGNING LOOP



        bufUnused.close();
    }



    // an easier way to filter sequences (called by main)
    /**
    @param header key under which the counts of the sequence are stored
    @param Sleader sequence whose characters are counted
    @param totNum number of leading characters of the sequence to count
    */
    public static void countChars(String header, String Sleader, int totNum)
    {

        // Layout is A, C, G, T. Only uppercase A, C, G and T are counted, so N or lowercase bases
        // add nothing.
        int[] t = new int[4]; // integer array of size 4
        int countedLength = Sleader.length(); 

        // by default totNum is 50
        // if sequence being countd incldes more than the first totNum chars, cut it down to just the first totNum chars.  
        if(totNum < countedLength)
        {
            // Longer sequences are counted only up to totNum characters, and shorter ones whole.
            // Different lengths therefore raise the count difference by themselves.
            countedLength = totNum;
            Sleader = Sleader.substring(0, countedLength);  
        }
        t[0] = 0; 
        t[1] = 0; 
        t[2] = 0; 
        t[3] = 0;

        // for all characters within the first totNum characters of the sequence
        for(int j = 0; j < Sleader.length(); j++)
        {
            // increment appropriate char count
            switch(Sleader.charAt(j)) 
            {
                case 'A':
                    t[0]++;
                    break;
                case 'C':
                    t[1]++;
                    break;
                case 'G':
                    t[2]++;
                    break;
                case 'T':
                    t[3]++;
                    break;
            }
        }

        // store the counts under the header
        seqCounts.put(header, new int[] {t[0], t[1], t[2], t[3]});
    }


    /**
     * Only names already present among the defaults are accepted, and any invalid line ends the
     * program. Keys are not trimmed, so "matchScore =1" is rejected. Values are trimmed and may be
     * negative.
     */
    public static HashMap<String, Integer> configParse(String configFile, HashMap<String, Integer> configHash)
    {
        BufferedReader br = null;
        try
        {
            // use buffered reader to read from configFile
            br = new BufferedReader(new FileReader(configFile));
            String current = "";

            // for each row of the config file, the part before '=' is the parameter and the part after it its value
            while ((current = br.readLine()) != null) 
            {

                // skip empty lines
                if(current.equals(""))
                {
                    continue;
                }

                // split each line into an array of its parameter and value, separated by a compulsary equal sign
                String[] nameValue = current.split("="); 

                // A line without '=' has no element 1, so the value check throws and ends in the
                // catch below. Text after a second '=' is dropped by split.
                if(configHash.get(nameValue[0]) == null)
                {
                    System.out.println("Parameter " + nameValue[0] + " not recognized.");
                    System.exit(1);
                    continue;
                }

                // checks if the value of a given parameter is an integer, the only kind of number that can be used and cast as needed
                if(!(nameValue[1].trim()).matches("-?\\d+"))
                {
                    System.out.println("Parameter " + nameValue[0] + " does not have an integer value (" + nameValue[1] + " entered).");
                    System.exit(1);
                    continue;
                }

                // once the two checks above are passed, the generic value of the config is overwritten by the user-inputted config file
                configHash.put(nameValue[0], Integer.parseInt(nameValue[1].trim()));
            }

            br.close();

            // either exit and print trace if fail, or return loaded HashMap of values if it succeeded
        } 
        catch (Exception e) 
        {
            // exit if file reader unable to read
            e.printStackTrace();
            // Any read or parse failure ends the program, so callers never receive a partly
            // applied map.
            System.exit(1);

        }
        return configHash;   
    }

}
