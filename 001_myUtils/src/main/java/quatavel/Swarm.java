package quatavel;

import clpsofs.CLParticle;
import clpsofs.Initialisation;
import clpsofs.VelocityClamp;

import fs.Problem;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import myUtils.RandomBing;
import myUtils.algo.QSort;
import myUtils.maths.NewMath;

/**
 * Class represent the swarm of particles.
 *
 */
public class Swarm {

    /**
     * Number of iterations without pbest improvement after which a particle gets new exemplars.
     */
    protected static int REFRESH_GAP = 7;
    /**
     * This flag is static, so it is shared by every Swarm instance. updateFitnessAndPbest sets it
     * and calculatePc clears it.
     */
    protected static boolean REASSIGN = false;
    /** A reference to the problem this swarm is optimizing. */
    protected Problem _problem;
    /** Holds the velocity clamp value. */
    private VelocityClamp _velocityClamp;

    public CLParticle getGbest() {
        return _gbest;
    }
    /** A list of CLParticle objects representing this swarm of particles. */
    protected List<CLParticle> _swarm = new ArrayList<CLParticle>();
    /** A reference to random number generator. */
    protected Random _random = RandomBing.Create();
    /** The initialisation strategy. */
    private Initialisation _initialisation;
	/** The value for inertia. */
    private double _inertia;
	/** The attraction factor. */
    private double _c;
    //ranking probability
    protected double _Pc[];
    /**
     * Per particle, this counts consecutive evaluations without pbest improvement. It is reset
     * only when pbest improves.
     */
    protected int refresh_gap_count[];
    /** Reference to the particle with the best solution found so far. */
    protected CLParticle _gbest;

    /**
     * Obtain a reference to the problem this swarm is optimizing.
     *
     * @return A reference to the problem.
     */
    public Problem getProblem() {
        return _problem;
    }

    /**
     * Set a reference to the problem this swarm is optimizing.
     *
     * @param problem A reference to the problem.
     */
    public void setProblem(final Problem problem) {
        _problem = problem;
    }

    /**
     * Return a reference to the specified particle in the swarm.
     *
     * @param index The particle to return.
     * @return The specified particle.
     */
    public CLParticle getParticle(final int index) {
        return _swarm.get(index);
    }

    /**
     * Add a particle to the swarm.
     *
     * @param p The particle to add.
     */
    public void addParticle(final CLParticle p) {
        _swarm.add(p);
    }

    /**
     * Return the size of the swarm.
     *
     * @return The size of the swarm.
     */
    public int numberOfParticles() {
        return _swarm.size();
    }

    /**
     * Return the only random number generator for the swarm.
     *
     * @return The only random number generator for the swarm.
     */
    public Random getRandom() {
        return _random;
    }

    public void setC(final double c) {
        _c = c;
    }

    public double getC() {
        return _c;
    }

    /**
     * Initialize the swarm to random starting positions and initial velocity.
     */
    public void initialize() {
        // Personal fitness starts at the problem's worst value, so the first evaluation can
        // replace the random starting pbest.
        for (int p = 0; p < numberOfParticles(); p++) {
            CLParticle par = getParticle(p);
            //set random position and velocity
            double[] position = Initialisation.NormalInitialisation(par.getSize(), getProblem());
            for (int d = 0; d < par.getSize(); d++) {
                par.setPosition(d, position[d]);
                par.setPersonalPosition(d, position[d]);

                double velocity = NewMath.Scale(0, 1, _random.nextDouble(),
                        getProblem().getMinVelocity(), getProblem().getMaxVelocity());
                par.setVelocity(d, velocity);

                //set worst fitness
                par.setPersonalFitness(getProblem().getWorstFitness());
            }
        }

        //initialise gBest
        _gbest = new CLParticle();
        // Gbest starts from particle 0 with worst fitness and is replaced by the first improving
        // pbest.
        _gbest.copyParticle(getParticle(0));
        // These arrays are sized to the swarm at this moment. Particles added later would index
        // past them.
        _Pc = new double[numberOfParticles()];
        refresh_gap_count = new int[numberOfParticles()];
    }

    /**
     * Sets each particle's learning probability from the rank of its pbest fitness: Pc = 0.05 +
     * 0.45 * (e^(10*i/(N-1)) - 1) / (e^10 - 1). Sorted position 0 gets 0.05 and the last gets 0.5.
     * With N = 100, position 50 gets about 0.053. At least two particles are needed, otherwise
     * i/(N-1) is 0/0.
     */
    public void calculatePc() {
        double m = 10, n = 0.5;
        int rank_par[] = new int[numberOfParticles()];
        double pbest_fit[] = new double[numberOfParticles()];
        for (int i = 0; i < numberOfParticles(); i++) {
            rank_par[i] = i;
            pbest_fit[i] = getParticle(i).getPersonalFitness();
        }

        QSort.sort(pbest_fit, rank_par, 0, pbest_fit.length - 1);
        double tmp_exp = Math.exp(m) - 1;
        for (int i = 0; i < rank_par.length; i++) {
            _Pc[rank_par[i]] = 0.05 + (n - 0.05) * (Math.exp(m * (double) i / ((double) numberOfParticles() - 1)) - 1) / tmp_exp;
        }
        REASSIGN = false;
    }

    public void updateFitnessAndPbest() {
        for (int p = 0; p < numberOfParticles(); p++) {
            CLParticle par_i = getParticle(p);

            // An empty subset is never evaluated. It gets worst fitness, and its pbest and refresh
            // counter are left unchanged.
            if (getProblem().subsetSize(par_i.getPosition()) == 0) {
                par_i.setFitness(getProblem().getWorstFitness());
                continue;
            }
            //determine new fitness
            double new_fitness = getProblem().fitness(par_i.getPosition());

            par_i.setFitness(new_fitness);

            //if score better, remember
            double is_better = getProblem().compare(par_i.getFitness(), par_i.getPersonalFitness());
            // On equal fitness the smaller subset wins.
            if (is_better > 0 || (is_better == 0 && getProblem().subsetSize(par_i.getPosition()) < getProblem().subsetSize(par_i.getPersonalPosition()))) {
                par_i.setPersonalFitness(par_i.getFitness());
                for (int j = 0; j < par_i.getSize(); j++) {
                    par_i.setPersonalPosition(j, par_i.getPosition(j));
                }

            } else {
                // REASSIGN is raised only when the count first reaches REFRESH_GAP. Later
                // increments do not raise it again.
                refresh_gap_count[p]++;
                if (refresh_gap_count[p] == REFRESH_GAP) {
                    REASSIGN = true;
                }
                continue;
            }

            //if greater than global best, set to particles
            is_better = getProblem().compare(par_i.getFitness(), _gbest.getPersonalFitness());
            // better than gbest or equal but smaller size
            if (is_better > 0 || (is_better == 0 && getProblem().subsetSize(par_i.getPosition()) < getProblem().subsetSize(_gbest.getPersonalPosition()))) {
                _gbest.copyParticle(par_i);
            }
            refresh_gap_count[p] = 0;
        }
    }

    /**
     * Update the velocity and position of every particle, recalculating the
     * learning probabilities first if a reassignment is pending.
     */
    public void updateVelocityPosition(final double w) {
        // Learning probabilities are re-ranked before any exemplar renewal in this pass uses _Pc.
        if (REASSIGN == true) {
            calculatePc();
        }
        for (int i = 0; i < numberOfParticles(); i++) {
            updateVelocity(i,w);
            // Velocity is clamped before the position update, so a step never exceeds the velocity
            // bounds.
            getVelocityClamp().clamp(getParticle(i), getProblem().getMaxVelocity(), getProblem().getMinVelocity());
            updatePosition(i);
        }
    }

    /**
     * Calculate a new position for particle i.
     *
     * @param p The particle to process.
     */
    public void updatePosition(final int p) {
        CLParticle par = getParticle(p);
        for (int d = 0; d < par.getSize(); d++) {
            double new_pos = par.getPosition(d) + par.getVelocity(d);

            // Positions are clipped to the problem domain in each dimension.
            if (new_pos > getProblem().getMaxDomain()) {
                new_pos = getProblem().getMaxDomain();
            }
            if (new_pos < getProblem().getMinDomain()) {
                new_pos = getProblem().getMinDomain();
            }
            par.setPosition(d, new_pos);
        }
    }

    /**
     * Calculate a new velocity for particle i.
     *
     * @param p The particle to process.
     */
    public void updateVelocity(final int p,final double w) {
        CLParticle par = getParticle(p);
        // renewExemplar does not reset the counter, so this particle draws new exemplars every
        // iteration until its pbest improves.
        if(refresh_gap_count[p]>=REFRESH_GAP)
            renewExemplar(p);
        for (int d = 0; d < par.getSize(); d++) {
            //exemplar's pbest for this dimension
            double Eid = getParticle(par.getExemplar(d)).getPersonalPosition(d);
            double v_i = w * par.getVelocity(d);
            //update velocity
            v_i += getC() * (_random.nextDouble()) * (Eid - par.getPosition(d));

            par.setVelocity(d, v_i);
        }
    }

    /**
     * @return the _velocityClamp
     */
    public VelocityClamp getVelocityClamp() {
        return _velocityClamp;
    }

    /**
     * @param velocityClamp the _velocityClamp to set
     */
    public void setVelocityClamp(final VelocityClamp velocityClamp) {
        _velocityClamp = velocityClamp;
    }

    public Initialisation getInitialisation() {
        return _initialisation;
    }

    /**
     * @param initialisation the _initialisation to set
     */
    public void setInitialisation(final Initialisation initialisation) {
        _initialisation = initialisation;
    }

    public double averageFitness() {
        double sumFit = 0;
        for (int i = 0; i < this._swarm.size(); i++) {
            sumFit += getParticle(i).getFitness();
        }
        // An empty swarm yields 0/0, which is NaN.
        return sumFit / this._swarm.size();
    }
	public double averageSize() {
        double sumSize = 0;
        for (int i = 0; i < this._swarm.size(); i++) {
            sumSize += getProblem().subsetSize(getParticle(i).getPosition());
        }
        return sumSize / this._swarm.size();
    }
	
	 /**
     * Initialize the swarm to random small starting positions and initial velocity.
     */
    public void smallInitialize(int size) {
        // Unlike initialize, this creates neither _gbest, _Pc nor refresh_gap_count.
        for (int p = 0; p < numberOfParticles(); p++) {
            CLParticle par = getParticle(p);
            //set random position and velocity
            double[] position = Initialisation.NInitialisation(par.getSize(), size, false);
            for (int d = 0; d < par.getSize(); d++) {
                par.setPosition(d, position[d]);
                par.setPersonalPosition(d, position[d]);

                double velocity = NewMath.Scale(0, 1, RandomBing.Create().nextDouble(),
                        getProblem().getMinVelocity(), getProblem().getMaxVelocity());
                par.setVelocity(d, velocity);

                //set worst fitness
                par.setPersonalFitness(getProblem().getWorstFitness());
            }
        }
    }
	
	 /**
     * Initialize half of the swarm with small and half with normal starting
     * positions, plus random initial velocity.
     */
    public void mixInitialize() {
        // The first floor(N/2) particles get small subsets of about size/20 features and the rest
        // get normal initialisation. For example, N = 101 gives 50 small and 51 normal.
        int p = 0, k = numberOfParticles() / 2;
        for (p = 0; p < k; p++) {
            CLParticle par = getParticle(p);
            //set random position and velocity
            double[] position = Initialisation.NInitialisation(par.getSize(), par.getSize()/20, false);
            for (int d = 0; d < par.getSize(); d++) {
                par.setPosition(d, position[d]);
                par.setPersonalPosition(d, position[d]);

                double velocity = NewMath.Scale(0, 1, RandomBing.Create().nextDouble(),
                        getProblem().getMinVelocity(), getProblem().getMaxVelocity());
                par.setVelocity(d, velocity);

                //set worst fitness
                par.setPersonalFitness(getProblem().getWorstFitness());
            }
        }
        // k becomes the size of the second half, so the second loop starts where the first one
        // stopped.
        k = numberOfParticles()-k;
        for (p = numberOfParticles() - k; p < numberOfParticles(); p++) {
            CLParticle par = getParticle(p);
            //set random position and velocity
            double[] position = Initialisation.NormalInitialisation(par.getSize(), getProblem());
            for (int d = 0; d < par.getSize(); d++) {
                par.setPosition(d, position[d]);
                par.setPersonalPosition(d, position[d]);

                double velocity = NewMath.Scale(0, 1, RandomBing.Create().nextDouble(),
                        getProblem().getMinVelocity(), getProblem().getMaxVelocity());
                par.setVelocity(d, velocity);

                //set worst fitness
                par.setPersonalFitness(getProblem().getWorstFitness());
            }
        }
    }
    /**
     * @return the _inertia
     */
    public double getInertia() {
        return _inertia;
    }

    /**
     * @param inertia the _inertia to set
     */
    public void setInertia(final double inertia) {
        _inertia = inertia;
    }

    /**
     * For each dimension, with probability 1 - Pc[p] the particle learns from its own pbest.
     * Otherwise a two-particle tournament among other particles picks the exemplar.
     */
    public void renewExemplar(int p) {
        CLParticle par = getParticle(p);
        for (int d = 0; d < par.getSize(); d++) {
            double rnd = _random.nextDouble();
            int exempl = p;
            if (rnd >= _Pc[p]) {
                exempl = p;
            } else //select a random particle
            {
                // Rounding u*(N-1) yields 0..N-1, but indices 0 and N-1 are drawn half as often as
                // the others.
                int p1 = (int) Math.round(_random.nextDouble() * ((double) numberOfParticles() - 1));
                int p2 = p;
                int attemp = 0;
                // Retries are capped at N attempts, so p1 can still equal p if every draw hits p.
                while (p1 == p && attemp < numberOfParticles()) {
                    p1 = (int) Math.round(_random.nextDouble() * ((double) numberOfParticles() - 1));
                    attemp++;
                }
                p2 = (int) Math.round(_random.nextDouble() * ((double) numberOfParticles() - 1));
                attemp = 0;
                while ((p2 == p || p2 == p1) && attemp < numberOfParticles()) {
                    p2 = (int) Math.round(_random.nextDouble() * ((double) numberOfParticles() - 1));
                    attemp++;
                }

                // The better personal fitness wins the tournament, and ties go to p2.
                if (getProblem().compare(getParticle(p1).getPersonalFitness(), getParticle(p2).getPersonalFitness()) > 0) {
                    exempl = p1;
                } else {
                    exempl = p2;
                }
            }

            getParticle(p).setExemplar(d, exempl);
        }
    }

    /**
     * Draws new exemplars for every particle in every dimension.
     */
    public void renewExemplar() {
        for (int p = 0; p < numberOfParticles(); p++) {
            renewExemplar(p);
        }
    }
}
