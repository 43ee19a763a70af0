/*
 * Turns drawing speed into line thickness. getSpeedPressure scales the distance moved by the
 * average screen size and the elapsed time, optionally averages it with the real pressure, and
 * clamps it. filterWindow then smooths the result over a seven-slot ring buffer that counts the
 * newest value twice. filterPressure clamps the result again to 0.05..1.5.
 */
package net.soldavia.scribmasterlib.filter;

/**
 * Filter which simulates the thickness of the line by the drawing speed (and optionally the pressure).
 *
 */
public class SpeedPressureFilter implements IPressureFilter{
	float[] pressureWindow={0.1f,0.2f,0.3f,0.4f,0.5f,0.6f,0.7f};
	int windowIndex=0;
	float averageScreenSize;
	boolean usePressure=false;
		
	public SpeedPressureFilter(int screenWidth,int screenHeight, boolean usePressure) {
		super();
		averageScreenSize=(screenWidth+screenHeight)/2f;
		this.usePressure=usePressure;
	}



	@Override
	public float filterPressure(float pressure, float diffX, float diffY,
			float distance, long millis) {
		float preF=getSpeedPressure(pressure, diffX, distance, millis);
		float postF=filterWindow(preF);
		
		return minMaxPressure(postF);
	}
	
	protected float getSpeedPressure(float pressure, float diffX, float distance, long millis){
		float px=distance/averageScreenSize*6f;
		// Intervals under 5 ms count as 5, so a zero interval cannot divide by zero; e.g. 1% of
		// the average screen size over 20 ms gives 0.06*0.05*180=0.54.
		float time=1f/(millis<5?5:millis);
		float f=px*time*180f;
		
		
		if(usePressure){
			f+=pressure;
			f/=2f;
		}
		
		return minMaxPressure(f);
	}
	
	protected float minMaxPressure(float pressure){
		if(pressure>1.5f)
			return 1.5f;
		if(pressure<0.05f)
			return 0.05f;
		return pressure;
	}
	
	protected float filterWindow(float pressure){
		//assign new
		pressureWindow[windowIndex%pressureWindow.length]=pressure;
		//average in window
		float p=pressure*2;
		for (int i = 1; i <pressureWindow.length; i++) {
			p+=pressureWindow[(windowIndex-i+pressureWindow.length)%pressureWindow.length];
		}
		// Divides by 8 because the newest sample is weighted twice and the six other slots once
		// each.
		p/=(pressureWindow.length+1);

		windowIndex++;
		
		return p;
	}

}
