package clpsofs;

public interface VelocityClamp {

	/** Keeps each velocity of p within [min, max]. */
	void clamp(CLParticle p, double max, double min);
}
