import java.io.DataInputStream;

/**
 * Represents an animation curve. <code>Curve</code> supports toggle curves and value curves, where value
 * curves are stepped, linear or hermite interpolated.
 */
public final class Curve
{
	/**
	 * The number of points in the curve.
	 */
	public int pointCount;
	
	/**
	 * A linear set of scene-time points corresponding to
	 * <code>values</code>.
	 */
	public float[] times;
	
	/**
	 * A linear set of values corresponding to scene-time points.
	 */
	public float[] values;
	
	public boolean[] flags;
	
	/**
	 * Per-point tension used by the hermite interpolation curve.
	 */
	public float[] tension;
	
	/**
	 * Per-point bias used by the hermite interpolation curve.
	 */
	public float[] bias;
	
	/**
	 * Per-point continuity used by the hermite interpolation curve.
	 */
	public float[] continuity;
	
	/**
	 * The curve kind: <code>0</code> for value curves, <code>1</code> for toggle curves.
	 */ 
	public byte kind;
	
	/**
	 * The interpolation of a value curve: <code>0</code> stepped, <code>1</code> linear, <code>2</code> hermite.
	 */
	public byte mode;
	
	/**
	 * Reads a curve.
	 * @param dis		the stream to read the curve from
	 */
	public Curve(DataInputStream dis) throws java.lang.Exception
	{
		pointCount = dis.readInt();
		times = ScenePlayer.readFloats(dis, pointCount);

		kind = dis.readByte();

		if (kind == 0)
		{
			mode = dis.readByte();
			values = ScenePlayer.readFloats(dis, pointCount);
			
			if (mode == 2)
			{
				tension = ScenePlayer.readFloats(dis, pointCount);
				bias = ScenePlayer.readFloats(dis, pointCount);
				continuity = ScenePlayer.readFloats(dis, pointCount);
			}
		}
		else if (kind == 1)
		{
			flags = ScenePlayer.readBooleans(dis, pointCount);
		}
		else
			ScenePlayer.readBytes(dis, pointCount);
	}
	
	/**
	 * Evaluates the flag at the specified scene time.
	 * @param sceneTime the scene time to query
	 * @return true or false
	 */
	public final boolean flagAt(float sceneTime) {

		return flags[indexAt(sceneTime)];
	}
	
	/**
	 * Returns the last point whose time is at or before t. It returns 0 when t precedes every
	 * point or there are no points.
	 */
	private int indexAt(float t)
	{
		int findex = 0;

		for (int i = 0; i < this.pointCount; i++) {

			if (this.times[i] > t)
				break;

			findex = i;
		}

		return findex;
	}

	/**
	 * Gets the float value at the specified time.
	 * @param t		the time at which to get the state
	 * @return a calculated value for the specified scene time
	 */
	public final float valueAt(float t)
	{
		// A single point is constant. The interpolating branches below need at least two points.
		if (this.pointCount == 1)
			return this.values[0];

		if (this.mode == 0)
			return this.values[indexAt(t)];

		else if (this.mode == 1) {

			int idx = 1;
			float f = 0.f;

			for (; idx < this.pointCount; idx++) {
				if (this.times[idx] >= t) {
					idx--;
					break;
				}
			}

			// Past the last point the curve holds the last value.
			if (idx >= this.pointCount-1) {
				return this.values[this.pointCount-1];
			}

			f = (this.values[idx+1] - this.values[idx]) / (this.times[idx+1] - this.times[idx]);
			return (f * (t - this.times[idx]) + this.values[idx]);
		}

		//	hermite: segment p1..p2, with neighbours p0 before and p3 after (-1 if none)
		int p0 = -1;
		int p1 = 0;
		int end = this.pointCount - 1;
		float t0 = 0.f;
		float t1 = 0.f;

		if (t < this.times[0])
			return this.values[0];

		if (t > this.times[end])            // No extrapolation
			return this.values[end];

		int p2 = 1;

		// With exactly two points, hermite mode is plain linear interpolation.
		if (2 >= this.pointCount) {
			t1 = (t - times[0])/(times[1] - times[0]);

			return this.values[0] + t1*(this.values[1] - this.values[0]);
		}

		int p3 = 2;

		// Walks forward until segment p1..p2 contains t. p3 becomes -1 when p2 is the last point.
		while (this.times[p2] < t) {
			p0 = p1;
			p1 = p2;
			p2 = p3;
			if (++p3 >= this.pointCount) {
				p3 = -1;
				break;
			}
		}

		t0 = times[p2] - times[p1];
		t1 = (t - times[p1])/t0;

		float scale0 = 0.f;
		float scale1 = 0.f;

		float t12 = t1*t1;
		float t13 = t1*t12;

		// These are the cubic hermite weights: h0 is 1 and h1 is 0 at t1=0, and the reverse at
		// t1=1. h2 and h3 weight the tangents m0 and m1.
		float h1 = 3*t12 - t13 - t13;
		float h0 = 1 - h1;
		float h2 = t13 - t12 - t12 + t1;
		float h3 = t13 - t12;

		// Tension, bias and continuity factors for the tangent leaving p1 and, below, the one
		// entering p2.
		float tm1 = (1 - this.tension[p1]) * (1 + this.bias[p1]) * (1 + this.continuity[p1]);
		float tm2 = (1 - this.tension[p1]) * (1 - this.bias[p1]) * (1 - this.continuity[p1]);

		float tp1 = (1 - this.tension[p2]) * (1 + this.bias[p2]) * (1 - this.continuity[p2]);
		float tp2 = (1 - this.tension[p2]) * (1 - this.bias[p2]) * (1 + this.continuity[p2]);

		// Rescales the tangent for uneven spacing, using the ratio of this segment's length to the
		// span between the neighbours.
		if (p0 != -1)
			scale0 = t0 / (this.times[p2] - this.times[p0]);

		if (p3 != -1)
			scale1 = t0 / (this.times[p3] - this.times[p1]);

		float d0 = 0.f;
		float d1 = 0.f;

		float dv = this.values[p2] - this.values[p1];

		if (p0 == -1){
			d0 = 0.5f * (tm1 + tm2);
			d1 = dv;
		} else {
			d0 = scale0;
			d1 = tm1*(this.values[p1] - this.values[p0])  + tm2*dv;
		}

		float m0 = d0*d1;

		if (p3 == -1) {
			d0 = 0.5f * (tp1 + tp2);
			d1 = dv;
		} else {
			d0 = scale1;
			d1 = tp1*dv + tp2*(this.values[p3] - values[p2]);
		}

		float m1 = d0*d1;

		return this.values[p1]*h0 + this.values[p2]*h1 + m0*h2 + m1*h3;
	}
}
