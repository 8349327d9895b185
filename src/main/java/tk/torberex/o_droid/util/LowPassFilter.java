package tk.torberex.o_droid.util;

public class LowPassFilter
{
	private static final float ALPHA = 0.2f;

	private LowPassFilter()
	{

	}

	/**
	 * Moves each value of output a fraction ALPHA towards the matching input value.
	 */
	public static float[] filter(float[] input, float[] output)
	{
		if(input == null || output == null)
			throw new NullPointerException("input and prev float arrays must be non-NULL");
		if(input.length != output.length)
			throw new IllegalArgumentException("input and prev must be the same length");

		// With ALPHA 0.2, output 10 and input 20 give 12. Output is changed in place and also
		// returned.
		for(int i = 0; i < input.length; i++)
			output[i] += ALPHA * (input[i] - output[i]);

		return output;
	}
}
