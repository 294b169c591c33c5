/*
 * Keeps a list of Validation objects and summarises one dataset's fitness across them: each
 * statistic looks up that dataset's key in every validation's fitness map and reads its fitness.
 * The mean and standard deviation are rounded to two decimals, and the standard deviation reuses
 * the rounded mean.
 */
package myUtils.analysis;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.ArrayList;

public class ValidationSummary {

	/* VARIABLES */
	private ArrayList<Validation> validations;
	
	/* CONSTRUCTORS */
	public ValidationSummary() {
		this.setValidations(new ArrayList<Validation>());
	}
	
	/*
	 * getter and setter
	 */
	public ArrayList<Validation> getValidations() {
		return validations;
	}
	public void setValidations(ArrayList<Validation> _validations) {
		this.validations = _validations;
	}
	public void addValidation(Validation _validation) {
		this.validations.add(_validation);
	}
	
	/*
	 * Fitness statistics over all validations for the given dataset
	 */
	public double getMeanFitness(String dataset) {
		double result = 0;
		// Locale.ROOT gives a dot decimal separator, so Double.parseDouble can read the formatted
		// text back. For example, 0.8567 becomes "0.86".
		DecimalFormat format = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
		for(Validation v : this.getValidations()) {
			result += v.getFitnessResult().get(dataset).getFitness();
		}
		result /= this.getValidations().size();
		result = Double.parseDouble(format.format(result));
		
		return result;
	}
	
	public double getMinimumFitness(String dataset) {
		// The search starts from the first entry, so an empty list makes get(0) throw
		// IndexOutOfBoundsException.
		double result = this.getValidations().get(0).getFitnessResult().get(dataset).getFitness();
		for(Validation v : this.getValidations()) {
			double current = v.getFitnessResult().get(dataset).getFitness();
			result = current < result ? current : result;
		}
		
		return result;
	}
	
	public double getMaximumFitness(String dataset) {
		double result = 0;
		result = this.getValidations().get(0).getFitnessResult().get(dataset).getFitness();
		for(Validation v : this.getValidations()) {
			double current = v.getFitnessResult().get(dataset).getFitness();
			result = current > result ? current : result;
		}
		
		return result;
	}
	
	public double getStandardDeviationFitness(String dataset) {
		double result = 0;
		DecimalFormat format = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
		double mean = this.getMeanFitness(dataset);
		for(Validation v : this.getValidations()) {
			result += Math.pow(v.getFitnessResult().get(dataset).getFitness() - mean, 2);
		}
		
		// The sum is divided by n-1 only when there are more than two validations. With fitnesses
		// 1 and 3, the squared deviations sum to 2 and are not divided, giving sqrt(2), about
		// 1.41.
		result = this.getValidations().size() > 2 ? result / ( (double) (this.getValidations().size()-1) ) : result;
		result = Math.sqrt(result);
		result = Double.parseDouble(format.format(result));
		
		return result;
	}
}
