package myUtils.analysis;

import java.lang.management.ManagementFactory;

public class CPUTime {

	/** CPU time of the current thread in nanoseconds. */
	public long getCpuTime() {
		return ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
	}
}
