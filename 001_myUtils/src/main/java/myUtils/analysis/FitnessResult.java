package myUtils.analysis;

/**
 * Fitness of the best evolved program on one dataset.
 */
public class FitnessResult {
	private double fitness;

	public FitnessResult(double fitness) {
		this.fitness = fitness;
	}

	public double getFitness() {
		return fitness;
	}

	@Override
	public String toString() {
		return "Fitness: " + fitness;
	}
}
