/*
 * Extends PerformanceResult's train and test errors with a node count and a textual form of the
 * learnt classifier, and toString prints all four.
 */
package myUtils.analysis;

public class PerformanceResultForTree extends PerformanceResult {
	private double nbr_node;
	private String learnt_classifier;
	
	
	/**
	 * @return the nbr_node
	 */
	public double getNbr_node() {
		return nbr_node;
	}

	/**
	 * @param nbr_node the nbr_node to set
	 */
	public void setNbr_node(int nbr_node) {
		// The count is accepted as an int here but stored and returned as a double, while the
		// constructor accepts any double.
		this.nbr_node = nbr_node;
	}

	public String getClassifier(){
		return learnt_classifier;
	}
	
	public void setClassifier(String classifier){
		this.learnt_classifier = classifier;
	}
	
	public PerformanceResultForTree(double train_err, double test_err, double nbr_node, String classifier) {
		super(train_err, test_err);
		this.nbr_node = nbr_node;
		this.learnt_classifier = classifier;
	}
	
    @Override
    public String toString() { 
    	return "Train error: "+getTrain()+ ", Test error: "+getTest()+", Nbr node: "+getNbr_node()+", Classifier: "+getClassifier();
    }
}
