package com.telvovio.datamining.neural;

import com.telvovio.Messages;
import com.telvovio.stat.Random;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
    Create a set of pseudo-random sample indices, drawn
    without replacement.

    <p>Large samples are drawn by visiting each member of the
    population once. Small samples are drawn by stepping through
    the population with exponentially distributed gaps.
 */
public class RandomSampleIndicies implements java.io.Serializable {
    private static final long serialVersionUID = 4331786098930685333L;
    private static final int check = Messages.check(0);
    private Random rnu;
    private Random rne;
    /**
       Constructs a <code>RandomSampleIndices</code> object.
     */
    public RandomSampleIndicies() {
        // Create two random number generators, one for
        // uniform and one for exponential deviates.
        rnu = new Random();
        rnu.setMultiplier(16807);
        rne = new Random();
        rne.setMultiplier(397204094);
    }
    /**
       Constructs a <code>RandomSampleIndicies</code> with
       specific random number generators.

       @param rnuIn Random number generator used
       for uniformly distributed random numbers on the unit interval.
       @param rneIn Random number generator used for
       exponentially distributed random numbers on the positive real line.

     */
    public RandomSampleIndicies(Random rnuIn, Random rneIn) {
        // Stores the given generators themselves; sampling advances their state.
        rnu = rnuIn;
        rne = rneIn;
    }

    /**
     * Snapshots the generator's full state through Java serialization. Returns null if writing
     * fails.
     */
    private static byte[] saveRandom(Random rne) {
        try {
        ByteArrayOutputStream baOut =
            new ByteArrayOutputStream(300);
        ObjectOutputStream objOut =
            new ObjectOutputStream(baOut);
        objOut.writeObject(rne);
        objOut.close();
        return baOut.toByteArray();
        }
        catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns null on any failure, and createSmallSample would then continue with a null
     * generator.
     */
    private static Random restoreRandom(byte[] b) {
        try {
        ByteArrayInputStream baIn =
            new ByteArrayInputStream(b);
        ObjectInputStream objIn =
            new ObjectInputStream(baIn);
        return (Random) objIn.readObject();
        }
        catch (ClassNotFoundException e) {
            return null;
        }
        catch (IOException e) {
            return null;
        }
    }
    /**
       Create a sample of pseudo-random indices.

       @param  nPopulation      Size of population to be sampled.
       @param  nSampleSize      Size of sample to be drawn.

       @return A <code>int[nSampleSize]</code> array of sample indices.
     */

    public int[] createSample(int nPopulation, int nSampleSize) {
        if (nPopulation <= 0)
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
                    "NotPositive",
                    new Object[] {"nPopulation", new Integer(nPopulation)});
        // A zero sample size passes these checks and yields an empty array. A negative one fails
        // when the array is allocated.
        if (nSampleSize > nPopulation)
            Messages.throwIllegalArgumentException("com.telvovio.datamining.neural",
                "RandomSampleIndicies.SampleSize",
                new Object[] {new Integer(nSampleSize), new Integer(nPopulation)});

        int[] sample = new int[nSampleSize];
        // More than half of the population uses one pass over every index; smaller samples use
        // exponential gaps.
        if (nSampleSize > nPopulation/2)
            createLargeSample(nPopulation, nSampleSize, sample);
        else
            createSmallSample(nPopulation, nSampleSize, sample);
        return sample;
    }


    /**
       Creates a simple random sample of indices.
       Large sample sizes are created by looping through the
       population and keeping index i with probability
       (nSampleSize - sampleCount) / (nPopulation - i),
       where sampleCount is the number of samples selected so far.

       This sampling method uses nPopulation uniform
       random numbers.
       */
    private void createLargeSample(int nPopulation, int nSampleSize, int[] sample) {
        int sampleCount = 0;
        // Indices come out in increasing order. Once the count still needed equals the count of
        // indices left, the ratio is at least 1 and every remaining index is taken.
        for (int i = 0; i < nPopulation-1 + 1; ++i) {
            if (rnu.nextFloat() <=
                    (double) (nSampleSize - sampleCount)/(nPopulation - i) )
                sample[sampleCount++] = i;
        }
    }
    /**
       Creates a simple random sample of indices.
       Small sample sizes are created by stepping through the
       population with exponentially distributed gaps.  A first
       pass counts how many gaps fit in the population; the
       exponential generator is then restored to its state before
       that pass, and the same gaps are replayed, each one being
       accepted or rejected with a uniform deviate.
       */
    private void createSmallSample(int nPopulation, int nSampleSize, int[] sample) {
        byte[] savedState = null;
        double uniform = 0.0;
        int nGaps = -1;
        double nRemaining = nSampleSize;
        double sqrtN = Math.sqrt(nRemaining);
        double rho = Math.sqrt(Math.log(1.0 + nRemaining / 6.283185307179586));
        // scale of the exponential gaps between candidate positions
        double scale = -1.0 / Math.log(1.0 - (nRemaining + (rho + rho * rho / (3.0 * sqrtN)) * sqrtN) / nPopulation);
        int counter = 0;

        // Repeat until enough gaps fit in the population.
        while (nGaps < nSampleSize) {
            savedState = saveRandom(rne);
            int position = 0;
            nGaps = -1;
            while (position <= nPopulation) {
                double gap = rne.nextExponential() * scale;
                int step = (int) gap;
                // Rounds the gap up to an integer step. Example: gap 2.3 steps 3, gap 2.0 steps 2.
                if (gap == step) {
                    position += step;
                } else {
                    position += step + 1;
                }
                nGaps++;
            }
        }

        double nCandidates = nGaps + 1.0;
        int position = 0;
        // Restoring rne replays the same gaps as the counting pass, so nCandidates matches the
        // positions still ahead.
        rne = restoreRandom(savedState);
        for (int k = 0; k < nSampleSize; k++) {
            int first = 1;
            // Takes at least one gap per sample. Each following test uses a new uniform and
            // accepts the current position with probability about nRemaining / nCandidates.
            for (; nCandidates * uniform > nRemaining || first != 0; uniform = rnu.nextFloat()) {
                first = 0;
                nCandidates -= 1.0;
                double gap = rne.nextExponential() * scale;
                int step = (int) gap;
                if (gap == step) {
                    position += step;
                } else {
                    position += step + 1;
                }
            }
            // Positions count from 1, so subtracting 1 gives a 0-based index.
            sample[k] = position - 1;
            nRemaining -= 1.0;
        }
    }

    private static void main(String [] argv) throws Exception {
        Random rnp = new Random(123457L);
        rnp.setMultiplier(16807);
        Random rne = new Random(123457L);
        rne.setMultiplier(397204094);
        RandomSampleIndicies sample = new RandomSampleIndicies();

        for (int i = 0; i < 1; ++i) {
            long seed = System.currentTimeMillis();

            Random rnp2 = new Random(10000 * i + 200 + seed);
            rnp2.setMultiplier(16807);
            Random rne2 = new Random(20000 * i + 333 + seed);
            rne2.setMultiplier(397204094);
            int nPopulation = 100;
            int nSampleSize = 101;
            int[] sampleIndices = sample.createSample(nPopulation, nSampleSize);

            for (int j = 0; j < nSampleSize; ++j) {
                System.out.print(sampleIndices[j] + "  ");
            }
            System.out.println();
        }
    }



}
