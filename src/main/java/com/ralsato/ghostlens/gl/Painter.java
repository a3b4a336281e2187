/*
 * Holds one GLES 2 program per painter type, built from the shader sources below and chosen by
 * FilterRenderer through create(). The program is compiled on the first draw() and deleted by
 * release(), so the painter can outlive a lost or torn-down context and rebuild on its next draw.
 * Each draw() sets every uniform any of the shaders uses and reads clip-wide values from GlState,
 * which the collage caller must fill before drawing. Per-draw values (matrix, colour, texture,
 * vertices, blending) come from the FilterParams passed in.
 */
package com.ralsato.ghostlens.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.ralsato.ghostlens.filters.Effect;

/**
 * A shader program that draws a FilterParams with a projection matrix. Types: 0 border lines,
 * 1 2D sprite, 2 external (video) sprite, 3/4 collage clip (2D/external), 5/6 overlap clip
 * (2D/external), 7 edge effect, 8 split lines.
 */
public class Painter {

    /**
     * Shared vertex stage: positions are transformed by the combined matrix set in draw(), and
     * texture coordinates pass through unchanged.
     */
    private static final String VERTEX = ""
            + "uniform mat4 uMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = uMatrix * aPosition;\n"
            + "  vTexCoord = aTexCoord;\n"
            + "}";
    /** The effect quad spans the whole target; its position in -1..1 goes to the fragment. */
    private static final String EFFECT_VERTEX = ""
            + "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = vec4(aPosition.xy * 2.0 - 1.0, 0.0, 1.0);\n"
            + "  vTexCoord = gl_Position.xy;\n"
            + "}";
    /**
     * Flat fill in uColor; used by the border and split-line painters, which bind no texture.
     */
    private static final String COLOR = ""
            + "precision mediump float;\n"
            + "uniform vec4 uColor;\n"
            + "void main() {\n"
            + "  gl_FragColor = uColor;\n"
            + "}";
    /**
     * The sampled colour is multiplied by uColor, so uColor acts as a tint and opacity; white
     * (1,1,1,1) leaves the texture as it is.
     */
    private static final String TEXTURE = ""
            + "precision mediump float;\n"
            + "uniform sampler2D sTexture;\n"
            + "uniform vec4 uColor;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTexCoord) * uColor;\n"
            + "}";
    /**
     * Prepended by external(), which also swaps sampler2D for samplerExternalOES so the same
     * fragment code can read a video Surface texture.
     */
    private static final String EXTERNAL_HEADER = "#extension GL_OES_EGL_image_external : require\n";
    /** Collage clips: clips after the first fade out over the edge width at their crop edges. */
    private static final String COLLAGE = ""
            + "precision mediump float;\n"
            + "uniform sampler2D sTexture;\n"
            + "uniform vec4 uColor;\n"
            + "uniform vec4 uViewport;\n"
            + "uniform vec4 uCrop;\n"
            + "uniform float uEdge;\n"
            + "uniform float uMode;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  vec4 c = texture2D(sTexture, vTexCoord) * uColor;\n"
            + "  if (uMode < 1.5 && uEdge > 0.0) {\n"
            + "    vec2 p = (gl_FragCoord.xy - uViewport.xy) / uViewport.zw;\n"
            + "    if (uCrop.x > 0.0) c.a *= smoothstep(uCrop.x, uCrop.x + uEdge, p.x);\n"
            + "    if (uCrop.y > 0.0) c.a *= smoothstep(uCrop.y, uCrop.y + uEdge, p.y);\n"
            + "    if (uCrop.z > 0.0) c.a *= 1.0 - smoothstep(uCrop.z - uEdge, uCrop.z, p.x);\n"
            + "    if (uCrop.w > 0.0) c.a *= 1.0 - smoothstep(uCrop.w - uEdge, uCrop.w, p.y);\n"
            + "  }\n"
            + "  gl_FragColor = c;\n"
            + "}";
    /** Edge effect: the colour grows in from the edges around the centre; strength sets how far. */
    private static final String EFFECT = ""
            + "precision mediump float;\n"
            + "uniform vec4 uColor;\n"
            + "uniform vec2 uCenter;\n"
            + "uniform float uStrength;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  float d = length(vTexCoord - uCenter);\n"
            + "  gl_FragColor = uColor * smoothstep(1.0 - uStrength, 1.0, d);\n"
            + "}";

    /** The filters.Effect of the edge effect painter (type 7); null for the others. */
    public Effect effect;
    /**
     * The texture target bound in draw(); 0 for the untextured types 0, 7 and 8, which skips
     * texture binding.
     */
    private final int target;
    /**
     * The primitive handed to glDrawArrays: line loop, triangle strip or lines.
     */
    private final int mode;
    /**
     * 0 until the first draw() and again after release(); draw() treats 0 as the cue to build the
     * program.
     */
    private int program;
    private final String vertexSource;
    private final String fragmentSource;

    Painter(String vertexSource, String fragmentSource, int target, int mode) {
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
        this.target = target;
        this.mode = mode;
    }

    /** The painter of a type, or null for an unknown type. */
    static Painter create(int type) {
        // Types 1/5 and 2/6 share programs; the overlap types differ from the sprite types only in
        // how their callers use them.
        int oes = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        int tex2d = GLES20.GL_TEXTURE_2D;
        switch (type) {
            case 0:
                return new Painter(VERTEX, COLOR, 0, GLES20.GL_LINE_LOOP);
            case 1:
            case 5:
                return new Painter(VERTEX, TEXTURE, tex2d, GLES20.GL_TRIANGLE_STRIP);
            case 2:
            case 6:
                return new Painter(VERTEX, external(TEXTURE), oes, GLES20.GL_TRIANGLE_STRIP);
            case 3:
                return new Painter(VERTEX, COLLAGE, tex2d, GLES20.GL_TRIANGLE_STRIP);
            case 4:
                return new Painter(VERTEX, external(COLLAGE), oes, GLES20.GL_TRIANGLE_STRIP);
            case 7:
                // Only this type gets an Effect; draw() sends its strength as uStrength, which no
                // other painter sets.
                Painter painter = new Painter(EFFECT_VERTEX, EFFECT, 0, GLES20.GL_TRIANGLE_STRIP);
                painter.effect = new Effect();
                return painter;
            case 8:
                return new Painter(VERTEX, COLOR, 0, GLES20.GL_LINES);
            default:
                return null;
        }
    }

    private static String external(String fragment) {
        return EXTERNAL_HEADER + fragment.replace("sampler2D", "samplerExternalOES");
    }

    /** Compiles and links a program; 0 when either step fails. */
    public static int createProgram(String vertexSource, String fragmentSource) {
        // Both shaders are compiled before checking either, so every compile error is logged in
        // one pass.
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (vs == 0 || fs == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        // Deleting the shaders right after linking only flags them; GL frees them once the program
        // that holds them is deleted.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A zero link status means the program is unusable; it is deleted and 0 is returned, which
        // draw() will try to rebuild on the next call.
        if (status[0] == 0) {
            Log.e("Painter", "link: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // On a failed compile the info log is written to the log before the shader is deleted,
        // since it can't be read afterwards.
        if (status[0] == 0) {
            Log.e("Painter", "compile: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /** Draws the params with matrix (projection) times the params' model matrix. */
    public void draw(FilterParams params, float[] matrix) {
        // Lazy build keeps all GL work on the drawing thread and lets FilterRenderer.releaseAll()
        // drop programs without the painters needing to be recreated.
        if (program == 0) {
            program = createProgram(vertexSource, fragmentSource);
        }
        GLES20.glUseProgram(program);
        float[] mvp = new float[16];
        // Computes matrix × model, so the model transform is applied first; a null matrix stands
        // for the identity, leaving the model matrix as it is.
        Matrix.multiplyMM(mvp, 0, matrix != null ? matrix : FilterConfig.IDENTITY, 0,
                params.getModelMatrix(), 0);
        // Every uniform is set for every program: a name a shader doesn't declare gets location
        // -1, and GL ignores uniform calls for -1, so one code path serves all types.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMatrix"), 1, false, mvp, 0);
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "uColor"), 1, params.color, 0);
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "uViewport"), 1, GlState.viewport, 0);
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "uCrop"), 1, GlState.cropEdges, 0);
        // Feather width for collage clips. Example: crop left 0.2 and uEdge 0.05 give alpha 0 at
        // p.x = 0.2, rising to full at 0.25.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uEdge"), GlState.edgeWidth * params.edgeScale);
        // drawMode 2 (the first clip) exceeds the shader's 1.5 threshold, so that clip is drawn
        // without feathering.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uMode"), GlState.drawMode);
        // The sprite's translation doubles as the edge effect's centre; distance in the effect
        // shader is measured in clip units (-1..1).
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uCenter"), params.translateX, params.translateY);
        if (effect != null) {
            // Example: strength 0.3 leaves the colour off where the distance from the centre is
            // under 0.7 and full at 1.0 and beyond.
            GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uStrength"), effect.strength);
        }
        // Params marked untextured skip binding, so a textured program then samples whatever is
        // already bound to unit 0.
        if (target != 0 && params.textured) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(target, params.textureId);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        }
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        // The buffer position is reset because glVertexAttribPointer reads from the buffer's
        // current position.
        params.vertices.data.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, params.vertices.data);
        GLES20.glEnableVertexAttribArray(position);
        // The effect vertex shader doesn't use aTexCoord, so its location can be -1 and must not
        // be enabled.
        if (texCoord >= 0 && params.texCoords != null) {
            params.texCoords.data.position(0);
            GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, params.texCoords.data);
            GLES20.glEnableVertexAttribArray(texCoord);
        }
        // Blending is turned back on afterwards rather than restored to its earlier state, so it
        // always ends enabled.
        if (!params.blending) {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        // The vertex count comes from the position array; the texture-coordinate array must have
        // at least as many entries.
        GLES20.glDrawArrays(mode, 0, params.vertices.count);
        if (!params.blending) {
            GLES20.glEnable(GLES20.GL_BLEND);
        }
        GLES20.glDisableVertexAttribArray(position);
        if (texCoord >= 0) {
            GLES20.glDisableVertexAttribArray(texCoord);
        }
    }

    void release() {
        // Zeroing program makes a second release a no-op and makes draw() rebuild the program.
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }
}
