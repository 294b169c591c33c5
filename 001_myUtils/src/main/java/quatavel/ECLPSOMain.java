/*
 * Runs a cross-validated feature-selection experiment. The dataset in the args[0] directory is
 * shuffled, stratified into ten folds, and the same Swarm search is run on each fold. In each
 * fold, particles are added, initialize is called, pbest and gbest are filled, ranking
 * probabilities and exemplars are set, and only then do the update steps repeat. The gbest feature
 * subset is then scored with three classifiers, each fold is recorded in ResultsV6, and statistics
 * for every iteration are written to a tab-separated file named after the seed.
 */
package quatavel;

import clpsofs.CLParticle;
import clpsofs.VelocityClampBasic;

import fs.Featureselection;
import fs.MyClassifier;
import fs.Problem;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import myUtils.RandomBing;
import myUtils.WekaDatasetHandle;
import myUtils.analysis.CPUTime;
import myUtils.analysis.PerformanceResult;
import myUtils.analysis.ResultsV6;

import weka.classifiers.lazy.IB1;
import weka.core.Instances;
import weka.filters.Filter;
import weka.filters.unsupervised.attribute.Normalize;
import weka.filters.unsupervised.attribute.Remove;

public class ECLPSOMain {

    /**
     * Each fold stores one PerformanceResult per name here, keyed as "name fold", for example "J48
     * 3".
     */
    private static String[] clsfr_name = {"IB1", "J48", "NB"};
    static int REPLICATE = 10;
    private static int MAX_ITER = 100;
    
    public static void main(String args[]) throws Exception {
        Instances data = WekaDatasetHandle.ReadDataset(args[0] + "/data.arff", 1);
        WekaDatasetHandle.PrintDatasetCharacter(data);

        int seed = Integer.parseInt(args[1]);

        // The fixed Random(1) gives the same fold split for every seed, so args[1] changes only
        // the swarm's random numbers through RandomBing.Seeder.
        data.randomize(new Random(1));
        data.stratify(REPLICATE);                

        ResultsV6 result = new ResultsV6("ECLPso.txt", REPLICATE, clsfr_name, false);
        result.setDataName(args[0]);
        
        // One file per seed holds all folds; each row starts with a newline, so the header has
        // none.
        FileWriter fileWriter = new FileWriter("Run_" + seed + "_iter_res.txt");
        BufferedWriter iterWriter = new BufferedWriter(fileWriter);
        iterWriter.write("Iter\tGbestFitn\tGbestsize\tAvgFitn\tAvgSize");
        for (int fold = 0; fold < REPLICATE; fold++) {
            System.out.println("***********FOLD " + fold);
            Instances train = data.trainCV(REPLICATE, fold);
            Instances test = data.testCV(REPLICATE, fold);

            ECLPSO(fold, train, test, seed, result, iterWriter);
        }
        iterWriter.close();
        result.recordRun(seed);
    }

    private static void ECLPSO(int fold, Instances train, Instances test, long seed, ResultsV6 result, BufferedWriter iterWriter) throws Exception {
        int number_of_particles;

        int max_number_of_iterations;
        // The swarm size is one particle per 20 features, kept within 100 to 300. For example,
        // 4001 attributes give 4000/20 = 200 particles, 1001 attributes give 50, raised to 100,
        // and 10001 attributes give 500, cut to 300.
        number_of_particles = (train.numAttributes() - 1) / 20;
        if (number_of_particles > 300) {
            number_of_particles = 300;
        }
        if (number_of_particles <= 100) {
            number_of_particles = 100;
        }
        max_number_of_iterations = MAX_ITER;
        System.out.println("Pop size: " + number_of_particles + "\nMax iter: " + max_number_of_iterations);

        double c = 1.49445;

        //set seed
        RandomBing.Seeder.setSeed(seed);      

        //Set problem
        Problem problem = new Featureselection();
        problem.setMaxVelocity(0.6);
        problem.setMinVelocity(-0.6);
        problem.setClassifier(new IB1());
        problem.setNumFolds(10);
        problem.setDimension(train.numAttributes() - 1);


        // setting trainset and testset
        Normalize filter = new Normalize();
        filter.setInputFormat(train);

        // Weka's Normalize takes its ranges from the first batch filtered, so the training data
        // must go first; the test set is then scaled with the training ranges.
        train = Filter.useFilter(train, filter);
        test = Filter.useFilter(test, filter);

        problem.setTraining(train);
        problem.setTestSet(test);

        //Set swarm
        Swarm swarm = new Swarm();

        swarm.setProblem(problem);
        swarm.setVelocityClamp(new VelocityClampBasic());
        swarm.setC(c);

        System.out.println("**********************************************************************************");

        //measure CPU time
        CPUTime cpuTimer = new CPUTime();
        // The CPU time covers swarm setup and the search loop only, not the final classifier
        // evaluation.
        long startCPUTimeNano = cpuTimer.getCpuTime();
        // intitialise swarm
        for (int i = 0; i < number_of_particles; i++) {
            CLParticle p = new CLParticle();
            p.setSize(problem.getDimension());
            swarm.addParticle(p);
        }
        // initialize sets gbest to a copy of particle 0 and allocates the arrays that calculatePc
        // and renewExemplar write to. For that reason it must come after all particles are added
        // and before those two calls. updateFitnessAndPbest fills the personal fitness values that
        // calculatePc ranks.
        swarm.initialize();

        int iter = 0;

        swarm.updateFitnessAndPbest();
        swarm.calculatePc();                
        swarm.renewExemplar();

        //main loop
        while (iter < max_number_of_iterations) {
            // These statistics are logged before each update, so the row for iter shows the state
            // left by the previous iteration. The state after the last update is never logged.
            int gbest_size = swarm.getProblem().subsetSize(swarm.getGbest().getPersonalPosition());
            double avg_fitn = swarm.averageFitness();
            double avg_size = swarm.averageSize();

            System.out.printf("iter %d, gbest fitnest: %.2f (%d)| Avg Fit: %.2f, Avg size: %.2f\n", iter, swarm.getGbest().getPersonalFitness(), gbest_size, avg_fitn, avg_size);
            iterWriter.write("\n" + iter + "\t" + swarm.getGbest().getPersonalFitness() + "\t" + gbest_size + "\t" + avg_fitn + "\t"+avg_size);
            
            // With 100 iterations, iter 0 gives 0.9, iter 50 gives 0.65 and iter 99 gives 0.405.
            double w = 0.9 - ((double) iter / (max_number_of_iterations)) * 0.5; //decreases linearly from 0.9 towards 0.4

            swarm.updateVelocityPosition(w);
            swarm.updateFitnessAndPbest();
            iter += 1;
        }
        long taskCPUTimeNano = cpuTimer.getCpuTime() - startCPUTimeNano;
        // end algorithm

        // CalculateUnbalanceAccuracy selected feature sub set
        int[] selfeatIdx = problem.selFeaIdx(swarm.getGbest().getPersonalPosition()); // idex of selected features

        // for seeing which feature is selected
        Remove delTransform = new Remove();
        // Inverting the selection keeps the listed attribute indices and removes all others. The
        // filter is fitted on the normalized training set and applied unchanged to the test set.
        delTransform.setInvertSelection(true);
        delTransform.setAttributeIndicesArray(selfeatIdx);
        delTransform.setInputFormat(problem.getTraining());

        Instances new_train = Filter.useFilter(problem.getTraining(), delTransform);
        Instances new_test = Filter.useFilter(problem.getTestSet(), delTransform);

        Map<String, PerformanceResult> per_result = new HashMap<String, PerformanceResult>();

        for (int i = 0; i < clsfr_name.length; i++) {
            PerformanceResult res = MyClassifier.CalculateUnbalanceAccuracy(clsfr_name[i], new_train, new_test);
            per_result.put(clsfr_name[i] + " " + fold, res);
            System.out.print(clsfr_name[i] + ": ");
            System.out.println("===> PSO train acc: " + res.getTrain() + ", PSO test acc: " + res.getTest());
        }
        // The count subtracts one for the class attribute.
        System.out.printf("\ngbest size: %d", new_train.numAttributes() - 1);

        String solution = "";
        for (int i = 0; i < selfeatIdx.length - 1; i++) {
            solution = solution + "" + selfeatIdx[i] + " , ";
        }
        // At this point iter equals max_number_of_iterations. The CPU time is converted from
        // nanoseconds to milliseconds, so 2500000000 ns is recorded as 2500.0.
        result.recordFold(fold, iter, solution, swarm.getGbest().getPersonalFitness(), per_result, new_train.numAttributes() - 1, taskCPUTimeNano / 1000000.0);
    }
}
