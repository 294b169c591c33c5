package myUtils;

import java.io.File;
import java.io.FileWriter;

import weka.core.Instances;
import weka.datagenerators.classifiers.classification.RandomRBF;

/** Small test data made by Weka's RandomRBF generator (class last). */
public class RbfData {

	public static Instances make(int attributes, int classes, int examples, int seed) throws Exception {
		RandomRBF generator = new RandomRBF();
		generator.setOptions(new String[] { "-a", "" + attributes, "-c", "" + classes, "-n", "" + examples, "-S",
				"" + seed });
		generator.setDatasetFormat(generator.defineDataFormat());
		Instances data = generator.generateExamples();
		data.setClassIndex(data.numAttributes() - 1);
		return data;
	}

	/** Writes data as ARFF to dir/data.arff and returns that file. */
	public static File write(Instances data, File dir) throws Exception {
		File file = new File(dir, "data.arff");
		FileWriter writer = new FileWriter(file);
		writer.write(data.toString());
		writer.close();
		return file;
	}
}
