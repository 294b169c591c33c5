/*
 * Checks ARFF loading and dataset printing through a temporary file. It also checks that
 * RandomBing's streams repeat under a fixed Seeder seed.
 */
package myUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weka.core.Instances;

class MyUtilsTest {

	/** A generated RandomRBF ARFF loads with the last attribute as class. */
	@Test
	void readDataset(@TempDir Path dir) throws Exception {
		// 40 attributes plus the class make 41 columns, so the class index that ReadDataset sets
		// is 40.
		File file = RbfData.write(RbfData.make(40, 3, 60, 1), dir.toFile());
		Instances data = WekaDatasetHandle.ReadDataset(file.getPath(), 1);
		assertEquals(40, data.classIndex());
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Output is captured only around PrintDatasetCharacter, and finally restores System.out.
		System.setOut(new PrintStream(buf));
		try {
			WekaDatasetHandle.PrintDatasetCharacter(data);
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString().startsWith("#instances: 60, #features: 40, #classes: 3"));
	}

	/** The same seed repeats the streams; each Create() gives another stream. */
	@Test
	void seededStreams() {
		RandomBing.Seeder.setSeed(5);
		// Each Create draws its seed as the next long from Seeder, so re-seeding with 5 replays a
		// and then b in the same order.
		long a = RandomBing.Create().nextLong(), b = RandomBing.Create().nextLong();
		RandomBing.Seeder.setSeed(5);
		assertEquals(a, RandomBing.Create().nextLong());
		assertEquals(b, RandomBing.Create().nextLong());
		assertNotEquals(a, b);
	}
}
