package net.soldavia.scribmasterlib.filter;

/**
 * Interface for adapting incoming pressure data to a filter in order to get
 * better results (smoothening, equalization...).
 *
 */
public interface IPressureFilter {

    /**
     * adapt the pressure
     *
     * @param pressure  pressure data as incoming by the event
     * @param distance  absolute distance (spacial)
     * @return the filtered result
     */
    public float filterPressure(float pressure, float xSpeed, float ySpeed, float distance,
                                long timeDelta);

}
