package com.ralsato.ghostlens.filters;

import android.opengl.GLES20;

import com.ralsato.ghostlens.gl.Framebuffer;
import com.ralsato.ghostlens.gl.Painter;

import java.nio.FloatBuffer;

/**
 * An image filter: a shader pass from the input texture into the framebuffer's current target.
 * The public wrappers init/setSize/draw/release call the hooks initialize/onSizeChanged/render/
 * destroy, which subclasses and FilterGroup override and call.
 */
public class Filter {
    /**
     * Positions pass through unchanged, so cube must hold clip-space x, y in -1..1.
     */
    public static final String VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "  gl_Position = position;\n"
            + "  textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";
    public static final String FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    /** The FilterFactory table name, such as "Bokeh05". */
    public String name;
    private final String vertexShader;
    private final String fragmentShader;
    /**
     * 0 before initialize and after destroy.
     */
    protected int program;
    protected int width;
    protected int height;

    public Filter() {
        this(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    public Filter(String fragmentShader) {
        this(VERTEX_SHADER, fragmentShader);
    }

    public Filter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    /**
     * A fragment shader over the input colour: body works on vec3 c (the input's rgb), with
     * float lum (its luma) and vec2 tc (the position, -1..1 from the centre); c is written out.
     */
    protected static String colorShader(String body) {
        // The output is clamped to 0..1 and alpha is always written as 1.
        return "precision mediump float;\n"
                + "varying highp vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "void main() {\n"
                + "  vec3 c = texture2D(inputImageTexture, textureCoordinate).rgb;\n"
                + "  float lum = dot(c, vec3(0.299, 0.587, 0.114));\n"
                + "  vec2 tc = 2.0 * textureCoordinate - 1.0;\n"
                + body
                + "  gl_FragColor = vec4(clamp(c, 0.0, 1.0), 1.0);\n"
                + "}";
    }

    /**
     * Final so every caller goes through the hook. Subclasses override initialize instead.
     */
    public final void init() {
        initialize();
    }

    /**
     * Needs a current GL context on the calling thread.
     */
    public void initialize() {
        program = Painter.createProgram(vertexShader, fragmentShader);
    }

    public final void setSize(int width, int height) {
        onSizeChanged(width, height);
    }

    /**
     * Overrides must call super: render and onPreDraw read width and height.
     */
    public void onSizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void draw(Framebuffer fb, int tex, FloatBuffer cube, FloatBuffer uv, Runnable callback) {
        render(fb, tex, cube, uv, callback);
    }

    /** Draws tex into fb's current target with blending off, then runs the callback, if any. */
    public void render(Framebuffer fb, int tex, FloatBuffer cube, FloatBuffer uv, Runnable callback) {
        // Draws into whatever target fb has current.
        fb.bind();
        // Blending off, so the pass overwrites the target rather than mixing with it.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glUseProgram(program);
        // The input goes on unit 0; LutFilter keeps its extra texture on unit 3.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex);
        GLES20.glUniform1i(location("inputImageTexture"), 0);
        // Runs with the program in use and before the draw, so uniforms set there apply to it.
        onPreDraw();
        int position = GLES20.glGetAttribLocation(program, "position");
        int coordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        // Rewound because glVertexAttribPointer reads from the buffer's current position.
        cube.position(0);
        // Two floats per vertex and four vertices in a strip, so cube and uv each need at least 8
        // floats.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, cube);
        GLES20.glEnableVertexAttribArray(position);
        uv.position(0);
        GLES20.glVertexAttribPointer(coordinate, 2, GLES20.GL_FLOAT, false, 0, uv);
        GLES20.glEnableVertexAttribArray(coordinate);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Disabled again so the arrays don't stay enabled for the next program's draw.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coordinate);
        // Runs after the draw is issued, with fb still bound.
        if (callback != null) {
            callback.run();
        }
    }

    /** Sets the filter's own uniforms and textures; runs with the program in use. */
    protected void onPreDraw() {
    }

    /**
     * Returns -1 when the shader has no such active uniform. GL ignores uniform calls on -1.
     */
    protected final int location(String uniform) {
        return GLES20.glGetUniformLocation(program, uniform);
    }

    public final void release() {
        destroy();
    }

    public void destroy() {
        // GL ignores deleting program 0, so a second destroy does nothing further.
        GLES20.glDeleteProgram(program);
        program = 0;
    }
}
