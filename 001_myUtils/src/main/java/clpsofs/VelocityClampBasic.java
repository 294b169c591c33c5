/*
 * Clamps each velocity of a particle into [min, max], one dimension at a time.
 */
package clpsofs;

public class VelocityClampBasic implements VelocityClamp {

	public void clamp(CLParticle p, double max, double min) {
		for (int d = 0; d < p.getSize(); d++) {
			if (p.getVelocity(d) > max)
				p.setVelocity(d, max);
			// This is tested after the max test, so when min exceeds max the value ends at min.
			if (p.getVelocity(d) < min)
				p.setVelocity(d, min);
		}
	}
}
