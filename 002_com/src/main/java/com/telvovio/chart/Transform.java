package com.telvovio.chart;

/**
 * An interface to allow customization of the linear mapping process
 * that transforms user data into unit coordinates (i.e., from data space
 * to projection space). Examples include applications such as mapping
 * dates onto weekdays only and transformations to logarithmic scale.
 * The unit coordinates are independent
 * of the coordinate system of the target graphics device.
 */
public interface Transform {
    /**
     * Sets up the transformation between data coordinate space (or world
     * coordinates) and the unit view box of an axis.
     */
    void setupMapping(Axis1D axis);

    /**
     * Maps from data window coordinates to unit coordinates for the axis.
     * @param user The world coordinates to be mapped.
     * @return user  A value <I>0 <= user <= 1</I>, is returned
     * which represents the unit coordinate for the given data value.
     */
    double mapUserToUnit(double user);

    /**
     * Maps from unit coordinates for the axis to data window coordinates.
     * @param unit A value <I>0 <= unit <= 1</I>, that represents the unit
     * coordinate on the axis.
     * @return user  The world coordinates associated with the unit
     * coordinates given.
     */
    double mapUnitToUser(double unit);
}
