package com.ralsato.ghostlens.filters;

/**
 * Zoom blur: each pixel averages samples along the line towards the centre, more so further out.
 */
public final class ZoomBlurFilter extends Filter {
    public ZoomBlurFilter() {
        // Nine samples weighted 1, 2, 3, 4, 5, 4, 3, 2, 1 sum to 25, hence the division. step is
        // zero at (0.5, 0.5), so the centre stays sharp.
        super("precision mediump float;\n"
                + "varying highp vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "void main() {\n"
                + "  vec2 step = (vec2(0.5) - textureCoordinate) * 0.01;\n"
                + "  vec4 c = vec4(0.0);\n"
                + "  for (int i = -4; i <= 4; i++) {\n"
                + "    c += texture2D(inputImageTexture, textureCoordinate + step * float(i)) * (5.0 - abs(float(i)));\n"
                + "  }\n"
                + "  gl_FragColor = c / 25.0;\n"
                + "}");
    }
}
