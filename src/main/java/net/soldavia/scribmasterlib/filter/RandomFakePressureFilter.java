/*
 * Returns a pressure that averages a random fraction of the input pressure with three stored
 * history values, then writes that result back into the history cyclically.
 */
package net.soldavia.scribmasterlib.filter;

public class RandomFakePressureFilter implements IPressureFilter {
	float[] pressureHistory={0.5f,0.2f,0.8f};
	int historyIndex=0;

	@Override
	public float filterPressure(float pressure, float diffX, float diffY,
			float distance, long millis) {
		float p=0f;
		p+=(float) Math.random()*pressure;
		p+=pressureHistory[0];
		p+=pressureHistory[1];
		p+=pressureHistory[2];
		
		p/=4;
		
		pressureHistory[historyIndex%pressureHistory.length]=p;
		historyIndex++;
		
		return p;
	}

}
