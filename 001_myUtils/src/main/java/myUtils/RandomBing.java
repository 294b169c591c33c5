package myUtils;

import java.util.Random;

/**
 * Source of seeded random streams: set Seeder's seed once, then every Create() gives a new stream
 * whose seed is drawn from Seeder, so a run repeats exactly for the same seed.
 */
public class RandomBing {
	public static Random Seeder = new Random();

	public static Random Create() {
		return new Random(Seeder.nextLong());
	}
}
