package com.ralsato.ghostlens.filters;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.ralsato.ghostlens.gl.TextureHolder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * A tone curve: each channel goes through its own curve and then the composite (RGB) curve,
 * looked up in a 256x1 texture. The curves come from a Photoshop .acv file (a raw resource) or
 * from control points.
 */
public class LutFilter extends Filter {
    /** RGBA for inputs 0..255. */
    final byte[] table = new byte[256 * 4];
    /**
     * Created in initialize, on the GL thread; null before that and after destroy.
     */
    private TextureHolder texture;

    public LutFilter(Context context, int rawRes) {
        this();
        // The stream is closed either way. A read failure becomes unchecked, so construction
        // fails.
        try (InputStream in = context.getResources().openRawResource(rawRes)) {
            PointF[][] curves = readCurves(in);
            // curves[0] is the composite; curves 1..3, when present, are red, green and blue.
            int[] composite = curve(curves[0]);
            for (int channel = 0; channel < 3; channel++) {
                // A channel with no curve of its own gets the composite alone.
                int[] own = channel + 1 < curves.length ? curve(curves[channel + 1]) : null;
                fill(channel, composite, own);
            }
        } catch (IOException e) {
            throw new RuntimeException("unreadable tone curve " + rawRes, e);
        }
    }

    /** The composite curve through the points (x input, y output, both 0..1). */
    public LutFilter(PointF[] controlPoints) {
        this();
        int[] composite = curve(controlPoints);
        for (int channel = 0; channel < 3; channel++) {
            fill(channel, composite, null);
        }
    }

    /**
     * Each channel looks up its own column of the single texture row at y 0.5; alpha passes
     * through.
     */
    private LutFilter() {
        super("precision mediump float;\n"
                + "varying highp vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform sampler2D toneCurveTexture;\n"
                + "void main() {\n"
                + "  vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
                + "  gl_FragColor = vec4(texture2D(toneCurveTexture, vec2(c.r, 0.5)).r,\n"
                + "      texture2D(toneCurveTexture, vec2(c.g, 0.5)).g,\n"
                + "      texture2D(toneCurveTexture, vec2(c.b, 0.5)).b, c.a);\n"
                + "}");
    }

    private void fill(int channel, int[] composite, int[] own) {
        for (int i = 0; i < 256; i++) {
            // Own curve first, then composite. If own maps 100 to 120 and the composite maps 120
            // to 130, entry 100 holds 130.
            table[i * 4 + channel] = (byte) composite[own == null ? i : own[i]];
            table[i * 4 + 3] = (byte) 255;
        }
    }

    /**
     * Reads an .acv file: big-endian 16-bit version, curve count, then per curve its point count
     * and (output, input) pairs in 0..255. Points come back as (input, output) over 0..1.
     */
    static PointF[][] readCurves(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // The version is read and ignored.
        data.readShort();
        PointF[][] curves = new PointF[data.readShort()][];
        for (int c = 0; c < curves.length; c++) {
            curves[c] = new PointF[data.readShort()];
            for (int p = 0; p < curves[c].length; p++) {
                // Output comes before input in the file; 255 reads as 1.0.
                float output = data.readShort() / 255f;
                float input = data.readShort() / 255f;
                curves[c][p] = new PointF(input, output);
            }
        }
        return curves;
    }

    /**
     * The natural cubic spline through the points (in input order), as outputs 0..255 for inputs
     * 0..255; beyond the first and last points the curve stays flat.
     */
    static int[] curve(PointF[] points) {
        // Needs at least one point, with x strictly rising. One point gives a flat curve; two give
        // a straight line, since every m stays 0.
        int n = points.length;
        double[] x = new double[n];
        double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = points[i].x;
            y[i] = points[i].y;
        }
        // Second derivatives, zero at both ends (tridiagonal solve).
        double[] m = new double[n];
        double[] u = new double[n];
        // Forward sweep: m holds the elimination factors, u the right-hand sides.
        for (int i = 1; i < n - 1; i++) {
            double sig = (x[i] - x[i - 1]) / (x[i + 1] - x[i - 1]);
            double p = sig * m[i - 1] + 2.0;
            m[i] = (sig - 1.0) / p;
            double d = (y[i + 1] - y[i]) / (x[i + 1] - x[i]) - (y[i] - y[i - 1]) / (x[i] - x[i - 1]);
            u[i] = (6.0 * d / (x[i + 1] - x[i - 1]) - sig * u[i - 1]) / p;
        }
        // Natural end at the last point. m[0] also comes out 0, because m[0] and u[0] are never
        // set.
        m[n - 1] = 0.0;
        // Back substitution turns the factors into the second derivatives.
        for (int i = n - 2; i >= 0; i--) {
            m[i] = m[i] * m[i + 1] + u[i];
        }
        int[] out = new int[256];
        // t only rises, so k only moves forward and the search over all 256 inputs stays linear.
        int k = 0;
        for (int i = 0; i < 256; i++) {
            double t = i / 255.0;
            double v;
            if (t <= x[0]) {
                v = y[0];
            } else if (t >= x[n - 1]) {
                v = y[n - 1];
            } else {
                // t lies strictly inside x[0]..x[n - 1] here, so k + 1 never passes n - 1.
                while (t > x[k + 1]) {
                    k++;
                }
                double h = x[k + 1] - x[k];
                double a = (x[k + 1] - t) / h;
                double b = (t - x[k]) / h;
                v = a * y[k] + b * y[k + 1] + ((a * a * a - a) * m[k] + (b * b * b - b) * m[k + 1]) * h * h / 6.0;
            }
            // Clamped because the spline can overshoot between points. An output of 0.5 becomes
            // 128.
            out[i] = (int) Math.round(Math.max(0.0, Math.min(1.0, v)) * 255.0);
        }
        return out;
    }

    @Override
    public void initialize() {
        super.initialize();
        // The upload below goes to the currently bound 2D texture, so it relies on the new
        // holder's texture being that one.
        texture = new TextureHolder();
        // 256x1 RGBA is 1024 bytes, the size of table.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 256, 1, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(table));
    }

    @Override
    protected void onPreDraw() {
        // Unit 3 keeps the curve off unit 0, where render binds the input.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.id);
        // A sampler takes the unit number, 3, not the texture id.
        GLES20.glUniform1i(location("toneCurveTexture"), 3);
    }

    @Override
    public void destroy() {
        if (texture != null) {
            texture.release();
            texture = null;
        }
        super.destroy();
    }
}
