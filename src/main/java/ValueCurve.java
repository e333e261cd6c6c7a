/*
 * Reads up to six piecewise-linear curves from a stream, with a bitmask choosing which are
 * present. interpolate maps how much of max is used up to an output value, returning 100 for an
 * absent curve.
 */
import java.io.DataInputStream;

public final class ValueCurve {
	public byte patternIndex;
	private boolean[] enabled = new boolean[6];
	private short[] lowIn = new short[6];
	private short[] highIn = new short[6];
	private short[] lowOut = new short[6];
	private short[] highOut = new short[6];

	public ValueCurve(DataInputStream stream) {
		try {
			this.patternIndex = stream.readByte();
			byte mask = stream.readByte();

			int i;
			for (i = 0; i < 6; ++i) {
				if ((mask & 1 << i) != 0) {
					this.enabled[i] = true;
				}
			}

			for (i = 0; i < 6; ++i) {
				if (this.enabled[i]) {
					this.lowIn[i] = stream.readShort();
					this.lowOut[i] = stream.readShort();
					this.highIn[i] = stream.readShort();
					this.highOut[i] = stream.readShort();
				}
			}
		} catch (Exception e) {
		}
	}

	public final int interpolate(int index, int current, int max) {
		if (!this.enabled[index]) {
			return 100;
		} else {
			// percentage used up, mapped linearly between the low and high points
			int percent;
			// max must be non-zero. For example, current 30 and max 120 give percent 75; with
			// lowIn 50, lowOut 0, highIn 100 and highOut 200 the result is 0 + 200 * 25 / 50 =
			// 100.
			if ((percent = 100 - current * 100 / max) < this.lowIn[index]) {
				return this.lowOut[index];
			} else if (percent >= this.highIn[index]) {
				return this.highOut[index];
			} else {
				return this.lowOut[index] + (this.highOut[index] - this.lowOut[index]) * (percent - this.lowIn[index])
						/ (this.highIn[index] - this.lowIn[index]);
			}
		}
	}
}
