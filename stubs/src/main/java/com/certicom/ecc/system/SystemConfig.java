/*
 * Stand-in for the outside crypto library's configuration class of the same name, which no
 * package registry serves. It holds the curve and encoding settings it is given; the stand-in
 * provider offers no algorithm that would use them.
 */
package com.certicom.ecc.system;

public class SystemConfig {
    private static final SystemConfig config = new SystemConfig();

    private String curve;
    private int conformance;
    private int ptCompression;
    private int format;

    public static SystemConfig getConfig() {
        return config;
    }

    public void setCurve(String curve) {
        this.curve = curve;
    }

    public void setConformance(int conformance) {
        this.conformance = conformance;
    }

    public void setPtCompression(int ptCompression) {
        this.ptCompression = ptCompression;
    }

    public void setFormat(int format) {
        this.format = format;
    }
}
