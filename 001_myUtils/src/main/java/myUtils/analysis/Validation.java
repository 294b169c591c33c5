package myUtils.analysis;

import java.util.Map;

public class Validation {

	/* VARIABLE */
	private String bestProgram;
	/**
	 * Keyed by dataset name; ValidationSummary looks up each dataset by this key.
	 */
	private Map<String,FitnessResult> fitnessResult;

	/* CONSTRUCTORS */

	public Validation(Map<String,FitnessResult> fitnessResult, String bestProgram) {

		this.setFitnessResult(fitnessResult);
		this.setBestProgram(bestProgram);
	}

	
	/* GETTERS AND SETTERS */

	/* 
	 * GETTER
	 * return the tree of the best evolved program
	 */
	public String getBestProgram() {
		return bestProgram;
	}

	/*
	 * SETTER
	 * set the tree of the best evolved program
	 */
	public void setBestProgram(String bestProgram) {
		this.bestProgram = bestProgram;
	}

	/* 
	 * GETTER
	 * return the fitness result of the best program of the datasets (train and test set)
	 */
	public Map<String,FitnessResult> getFitnessResult() {
		// Returns the stored map itself, so changes by the caller show in this object.
		return fitnessResult;
	}
	
	/* 
	 * SETTER
	 * set the fitness result of the best program of the datasets (train and test set)
	 */
	public void setFitnessResult(Map<String,FitnessResult> fitnessResult) {
		this.fitnessResult = fitnessResult;
	}

	/*
	 * Create a readable String to print result
	 */
	@Override
	public String toString() {

		String result = "The tree of the best evolved program:\n";
		result += this.getBestProgram();
		// Prints every entry of the map, not only the test set.
		result += "\n\nThe performance of the best evolved program on the test set:\n";
		result += this.getFitnessResult().toString();

		return result;
	}

}
