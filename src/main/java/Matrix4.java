/**
 * Keeps a 4x4 float matrix in row-major order that translate, rotate and multiply change in place
 * by multiplying on the right, as glTranslatef and glRotatef compose, so the transform given last
 * acts on vectors first. transform then applies the result to a 4-component vector in place.
 * Products go through the scratch array because m is still being read while they are worked out,
 * and the scratch array is reused on each call.
 */
public final class Matrix4 {
    // Row-major: m[row * 4 + column]
    private float[] m = new float[16];
    private float[] scratch = new float[16];

    public Matrix4() {
        identity();
    }

    public final void identity() {
        for (int i = 0; i < 16; i++) {
            // Indices 0, 5, 10 and 15 are the diagonal of a row-major 4x4, so i % 5 == 0 marks
            // exactly those.
            m[i] = i % 5 == 0 ? 1.0F : 0.0F;
        }
    }

    public final void set(float[] values) {
        System.arraycopy(values, 0, m, 0, 16);
    }

    // v = m * v
    public final void transform(float[] v) {
        // The components are copied first because v is overwritten row by row while later rows
        // still need the old values.
        float x = v[0];
        float y = v[1];
        float z = v[2];
        float w = v[3];
        for (int row = 0; row < 4; row++) {
            v[row] = m[row * 4] * x + m[row * 4 + 1] * y + m[row * 4 + 2] * z + m[row * 4 + 3] * w;
        }
    }

    // this = this * other
    public final void multiply(Matrix4 other) {
        multiply(other.m);
    }

    private void multiply(float[] o) {
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float sum = 0.0F;
                for (int k = 0; k < 4; k++) {
                    sum += m[row * 4 + k] * o[k * 4 + col];
                }
                scratch[row * 4 + col] = sum;
            }
        }
        System.arraycopy(scratch, 0, m, 0, 16);
    }

    public final void translate(float x, float y, float z) {
        multiply(new float[] {
            1.0F, 0.0F, 0.0F, x,
            0.0F, 1.0F, 0.0F, y,
            0.0F, 0.0F, 1.0F, z,
            0.0F, 0.0F, 0.0F, 1.0F
        });
    }

    // Rotation about the axis (x, y, z), counter-clockwise as in OpenGL's glRotatef
    public final void rotate(float degrees, float x, float y, float z) {
        // The axis is scaled to unit length so any nonzero length of the same direction gives the
        // same rotation.
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        x /= length;
        y /= length;
        z /= length;
        float c = (float) Math.cos(degrees * Math.PI / 180.0);
        float s = (float) Math.sin(degrees * Math.PI / 180.0);
        float t = 1.0F - c;
        multiply(new float[] {
            x * x * t + c, x * y * t - z * s, x * z * t + y * s, 0.0F,
            y * x * t + z * s, y * y * t + c, y * z * t - x * s, 0.0F,
            z * x * t - y * s, z * y * t + x * s, z * z * t + c, 0.0F,
            0.0F, 0.0F, 0.0F, 1.0F
        });
    }
}
