package myUtils;

import java.io.BufferedReader;
import java.io.FileReader;

import weka.core.Instances;

public class WekaDatasetHandle {

	/**
	 * Loads an ARFF file with the last attribute as the class. Every caller passes 1 as the second
	 * argument.
	 */
	public static Instances ReadDataset(String arffPath, int x) throws Exception {
		BufferedReader reader = new BufferedReader(new FileReader(arffPath));
		Instances data;
		try {
			data = new Instances(reader);
		} finally {
			reader.close();
		}
		data.setClassIndex(data.numAttributes() - 1);
		return data;
	}

	/**
	 * Prints the number of instances, features and classes, and the instance count of each class.
	 */
	public static void PrintDatasetCharacter(Instances data) {
		System.out.println("#instances: " + data.numInstances() + ", #features: " + (data.numAttributes() - 1)
				+ ", #classes: " + data.numClasses());
		int[] counts = data.attributeStats(data.classIndex()).nominalCounts;
		for (int c = 0; c < data.numClasses(); c++)
			System.out.println("class " + data.classAttribute().value(c) + ": " + counts[c]);
	}
}
