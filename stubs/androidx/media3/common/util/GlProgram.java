/*
 * Stand-in for Media3's GlProgram (library not available here): compiles and links a vertex and
 * fragment shader with GLES20, keeps the attribute and uniform values it is given and uploads them
 * in bindAttributesAndUniforms. Only the members this project calls.
 */
package androidx.media3.common.util;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Setters here only store values and are resolved by name at bind time, skipping attribute and
 * float-uniform names the program lacks; Media3 reads each active variable's type when linking and
 * throws when a name it does not know is set.
 */
public final class GlProgram {
    private final int programId;
    private final Map<String, float[]> floatUniforms = new LinkedHashMap<>();
    private final Map<String, int[]> samplerUniforms = new LinkedHashMap<>();
    private final Map<String, float[]> bufferAttributes = new LinkedHashMap<>();
    private final Map<String, Integer> attributeSizes = new LinkedHashMap<>();

    public GlProgram(String vertexShaderGlsl, String fragmentShaderGlsl) throws GlException {
        programId = GLES20.glCreateProgram();
        GlUtil.checkGlError();
        attachShader(programId, GLES20.GL_VERTEX_SHADER, vertexShaderGlsl);
        attachShader(programId, GLES20.GL_FRAGMENT_SHADER, fragmentShaderGlsl);
        GLES20.glLinkProgram(programId);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            throw new GlException("Unable to link shader program: " + GLES20.glGetProgramInfoLog(programId));
        }
        GlUtil.checkGlError();
    }

    private static void attachShader(int programId, int type, String glsl) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, glsl);
        GLES20.glCompileShader(shader);
        int[] result = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, result, 0);
        if (result[0] != GLES20.GL_TRUE) {
            throw new GlException(GLES20.glGetShaderInfoLog(shader) + ", source: " + glsl);
        }
        GLES20.glAttachShader(programId, shader);
        GLES20.glDeleteShader(shader);
        GlUtil.checkGlError();
    }

    /** Makes this program current. */
    public void use() {
        GLES20.glUseProgram(programId);
        GlUtil.checkGlError();
    }

    /** Keeps vertex data for the named attribute, size components per vertex. */
    public void setBufferAttribute(String name, float[] values, int size) {
        bufferAttributes.put(name, values);
        attributeSizes.put(name, size);
    }

    /** Keeps the texture and unit for the named sampler uniform. */
    public void setSamplerTexIdUniform(String name, int texId, int texUnitIndex) {
        samplerUniforms.put(name, new int[] {texId, texUnitIndex});
    }

    /** Keeps the values of the named float, vec or mat uniform. */
    public void setFloatsUniform(String name, float[] value) {
        floatUniforms.put(name, value.clone());
    }

    /** Uploads every kept attribute and uniform to the current program. */
    public void bindAttributesAndUniforms() {
        for (Map.Entry<String, float[]> entry : bufferAttributes.entrySet()) {
            int location = GLES20.glGetAttribLocation(programId, entry.getKey());
            if (location < 0) {
                continue;
            }
            float[] values = entry.getValue();
            FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            buffer.put(values).position(0);
            GLES20.glEnableVertexAttribArray(location);
            GLES20.glVertexAttribPointer(location, attributeSizes.get(entry.getKey()), GLES20.GL_FLOAT, false, 0, buffer);
        }
        for (Map.Entry<String, int[]> entry : samplerUniforms.entrySet()) {
            int location = GLES20.glGetUniformLocation(programId, entry.getKey());
            int[] sampler = entry.getValue();
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + sampler[1]);
            // Always binds an external OES texture; Media3 picks the target from the sampler's
            // declared type, so a sampler2D uniform there gets GL_TEXTURE_2D.
            GLES20.glBindTexture(android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES, sampler[0]);
            GLES20.glUniform1i(location, sampler[1]);
        }
        for (Map.Entry<String, float[]> entry : floatUniforms.entrySet()) {
            int location = GLES20.glGetUniformLocation(programId, entry.getKey());
            if (location < 0) {
                continue;
            }
            float[] value = entry.getValue();
            // The upload call is chosen by array length here; Media3 chooses it from the type the
            // shader declares.
            switch (value.length) {
                case 1: GLES20.glUniform1fv(location, 1, value, 0); break;
                case 2: GLES20.glUniform2fv(location, 1, value, 0); break;
                case 3: GLES20.glUniform3fv(location, 1, value, 0); break;
                case 4: GLES20.glUniform4fv(location, 1, value, 0); break;
                case 9: GLES20.glUniformMatrix3fv(location, 1, false, value, 0); break;
                case 16: GLES20.glUniformMatrix4fv(location, 1, false, value, 0); break;
                default: GLES20.glUniform1fv(location, value.length, value, 0); break;
            }
        }
        GlUtil.checkGlError();
    }

    /** Deletes the program. */
    public void delete() {
        GLES20.glDeleteProgram(programId);
        GlUtil.checkGlError();
    }
}
