/*
 * Derives calligraphy-like pressure: the raw pressure is scaled by a random factor of at least
 * 0.5, then by stroke direction. Movement mostly in x gets x2, mostly in y gets x0.75, and the
 * milder cases x1.75 or x0.9. The result goes through the inherited filterWindow and
 * minMaxPressure. Example: pressure 0.5 with random 0.3 gives 0.25, and xSpeed over twice ySpeed
 * makes it 0.5 before those steps.
 */
package net.soldavia.scribmasterlib.filter;

public class CalliPressureFilter extends SpeedPressureFilter{

    public CalliPressureFilter(int screenx, int screeny, boolean useHighestSamplingRate) {
        super(screenx, screeny, useHighestSamplingRate);
    }

    @Override
    public float filterPressure(float pressure, float xSpeed, float ySpeed, float speed, long timeDelta) {
        float myPressure = pressure*Math.max(0.5f, (float)Math.random());
        if(xSpeed>2*ySpeed){
            myPressure*=2;
        }else if(ySpeed>2*xSpeed){
            myPressure*=0.75f;
        }else if(xSpeed>ySpeed){
            myPressure*=1.75f;
        }else if(xSpeed<ySpeed){
            myPressure*=0.9f;
        }
        return minMaxPressure(filterWindow(myPressure));
    }

}
