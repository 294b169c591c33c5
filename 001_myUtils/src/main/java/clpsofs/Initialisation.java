package clpsofs;

import java.util.Random;

import fs.Featureselection;
import fs.Problem;

import myUtils.RandomBing;
import myUtils.maths.NewMath;

/**
 * Starting positions of the particles.
 */
public class Initialisation {

	/** Each dimension uniform in the problem's domain. */
	public static double[] NormalInitialisation(int size, Problem problem) {
		Random random = RandomBing.Create();
		double[] position = new double[size];
		for (int d = 0; d < size; d++)
			position[d] = NewMath.Scale(0, 1, random.nextDouble(), problem.getMinDomain(), problem.getMaxDomain());
		return position;
	}

	/**
	 * A position in [0, 1] that selects about nSelected features: each dimension lies above the
	 * selection threshold with probability nSelected / size. Every caller passes false as flag.
	 */
	public static double[] NInitialisation(int size, int nSelected, boolean flag) {
		Random random = RandomBing.Create();
		double t = Featureselection.THRESHOLD;
		double[] position = new double[size];
		for (int d = 0; d < size; d++) {
			if (random.nextDouble() < (double) nSelected / size)
				position[d] = NewMath.Scale(0, 1, random.nextDouble(), t, 1);
			else
				position[d] = NewMath.Scale(0, 1, random.nextDouble(), 0, t);
		}
		return position;
	}
}
