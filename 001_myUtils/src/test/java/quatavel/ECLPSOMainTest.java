/*
 * Tests for ECLPSOMain. The first runs the whole program with seed 3 on a small generated data set
 * in a temporary directory, captures standard output, and checks the printed fold results and the
 * files written to the working directory. The second builds a swarm of ten CLParticle objects over
 * a Featureselection problem scored with IB1, then steps it for ten iterations. After each step it
 * checks that gbest never falls, that no particle beats it, and that positions and velocities stay
 * within their bounds.
 */
package quatavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import clpsofs.CLParticle;
import clpsofs.VelocityClampBasic;
import fs.Featureselection;
import fs.Problem;
import myUtils.RandomBing;
import myUtils.RbfData;
import weka.classifiers.lazy.IB1;
import weka.core.Instances;
import weka.filters.Filter;
import weka.filters.unsupervised.attribute.Normalize;

class ECLPSOMainTest {

	/** The whole program on a tiny data set writes both result files. */
	@Test
	void mainRunsTenFoldsAndWritesResults(@TempDir Path dir) throws Exception {
		RbfData.write(RbfData.make(4, 2, 20, 1), dir.toFile());
		// The result file is read from the working directory, so an older copy is deleted first
		// and the checks only see this run's output.
		new File("ECLPso.txt").delete();
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			ECLPSOMain.main(new String[] { dir.toString(), "3" });
		} finally {
			// Restored in finally so later tests still print even if main throws.
			System.setOut(out);
		}
		String printed = buf.toString();
		// A limit of -1 keeps trailing empty pieces, so the piece count minus one is the number of
		// occurrences: one per fold, ten in all.
		assertEquals(10, printed.split("gbest size:", -1).length - 1);
		assertTrue(printed.contains("IB1: ===> PSO train acc: "));

		List<String> iter = Files.readAllLines(new File("Run_3_iter_res.txt").toPath());
		// One extra line plus 100 lines for each of the ten folds gives 1001.
		assertEquals(1 + 10 * 100, iter.size());
		String result = new String(Files.readAllBytes(new File("ECLPso.txt").toPath()));
		assertTrue(result.contains(dir + ", seed 3"));
		assertTrue(result.contains("\nMean\t"));
		assertTrue(result.contains("\nSolution 9: "));
	}

	/** The swarm as ECLPSOMain drives it; gbest is the best pbest and never gets worse. */
	@Test
	void swarmKeepsBestPersonalBest() throws Exception {
		Instances train = RbfData.make(8, 2, 30, 2);
		Normalize filter = new Normalize();
		filter.setInputFormat(train);
		train = Filter.useFilter(train, filter);

		RandomBing.Seeder.setSeed(4);
		Problem problem = new Featureselection();
		problem.setMaxVelocity(0.6);
		problem.setMinVelocity(-0.6);
		problem.setClassifier(new IB1());
		problem.setNumFolds(10);
		// The class attribute is excluded, so 8 features give dimension 8.
		problem.setDimension(train.numAttributes() - 1);
		problem.setTraining(train);
		problem.setTestSet(train);

		Swarm swarm = new Swarm();
		swarm.setProblem(problem);
		swarm.setVelocityClamp(new VelocityClampBasic());
		swarm.setC(1.49445);
		for (int i = 0; i < 10; i++) {
			CLParticle p = new CLParticle();
			p.setSize(problem.getDimension());
			swarm.addParticle(p);
		}
		swarm.initialize();
		swarm.updateFitnessAndPbest();
		swarm.calculatePc();
		swarm.renewExemplar();
		double previous = swarm.getGbest().getPersonalFitness();
		for (int iter = 0; iter < 10; iter++) {
			// The argument falls linearly from 0.9 at iteration 0 to 0.45 at iteration 9.
			swarm.updateVelocityPosition(0.9 - iter / 10.0 * 0.5);
			swarm.updateFitnessAndPbest();
			double best = swarm.getGbest().getPersonalFitness();
			assertTrue(best >= previous);
			for (int i = 0; i < swarm.numberOfParticles(); i++) {
				CLParticle p = swarm.getParticle(i);
				assertTrue(p.getPersonalFitness() <= best);
				for (int d = 0; d < p.getSize(); d++) {
					assertTrue(p.getPosition(d) >= 0 && p.getPosition(d) <= 1);
					// 0.6 matches the velocity bounds set on the problem above.
					assertTrue(Math.abs(p.getVelocity(d)) <= 0.6);
				}
			}
			// gbest holds its own copy of the best position.
			assertEquals(best, problem.fitness(swarm.getGbest().getPersonalPosition()), 1e-12);
			previous = best;
		}
	}
}
