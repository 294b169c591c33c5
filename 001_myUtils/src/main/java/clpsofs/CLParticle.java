/*
 * Holds one particle's state as parallel arrays of one length, all allocated together by setSize,
 * which must run before any per-dimension accessor. The per-dimension getters and setters index
 * those arrays directly. getPosition() and getPersonalPosition() return the arrays themselves, so
 * writes through them change the particle. copyParticle deep-copies another particle's arrays and
 * both fitness values into this one.
 */
package clpsofs;

/**
 * A particle of comprehensive learning PSO: position, personal best, velocity and, per dimension,
 * the index of the particle whose personal best it learns from (its exemplar).
 */
public class CLParticle {
	/**
	 * The length of every array below; each call to setSize replaces all of them with new
	 * zero-filled arrays.
	 */
	private int _size;
	private double[] _position;
	private double[] _personalPosition;
	private double[] _velocity;
	/**
	 * Per dimension, an int particle index stored exactly as given, with no range check here.
	 */
	private int[] _exemplar;
	private double _fitness;
	private double _personalFitness;

	public void setSize(int size) {
		_size = size;
		_position = new double[size];
		_personalPosition = new double[size];
		_velocity = new double[size];
		_exemplar = new int[size];
	}

	public int getSize() {
		return _size;
	}

	public void setPosition(int d, double value) {
		_position[d] = value;
	}

	public double getPosition(int d) {
		return _position[d];
	}

	public double[] getPosition() {
		return _position;
	}

	public void setPersonalPosition(int d, double value) {
		_personalPosition[d] = value;
	}

	public double getPersonalPosition(int d) {
		return _personalPosition[d];
	}

	public double[] getPersonalPosition() {
		return _personalPosition;
	}

	public void setVelocity(int d, double value) {
		_velocity[d] = value;
	}

	public double getVelocity(int d) {
		return _velocity[d];
	}

	public void setFitness(double fitness) {
		_fitness = fitness;
	}

	public double getFitness() {
		return _fitness;
	}

	public void setPersonalFitness(double fitness) {
		_personalFitness = fitness;
	}

	public double getPersonalFitness() {
		return _personalFitness;
	}

	public void setExemplar(int d, int particleIdx) {
		_exemplar[d] = particleIdx;
	}

	public int getExemplar(int d) {
		return _exemplar[d];
	}

	/** Makes this particle a deep copy of src. */
	public void copyParticle(CLParticle src) {
		// Reallocates when the lengths differ or this particle was never sized, so the arraycopy
		// calls below fit; with equal sizes the existing arrays are reused.
		if (_size != src._size || _position == null)
			setSize(src._size);
		System.arraycopy(src._position, 0, _position, 0, _size);
		System.arraycopy(src._personalPosition, 0, _personalPosition, 0, _size);
		System.arraycopy(src._velocity, 0, _velocity, 0, _size);
		System.arraycopy(src._exemplar, 0, _exemplar, 0, _size);
		_fitness = src._fitness;
		_personalFitness = src._personalFitness;
	}
}
