/*
 * Renders the input texture as a hexagonal mosaic whose cell size grows with distance from a face
 * point. setScreenDisplayRect and setFaceCenter only store values on the Java side. onDraw sets
 * the viewport from the stored rect and passes the output size and the face point to the shader as
 * uniforms. The fragment shader picks, for each pixel, the nearest point of a triangular lattice
 * and samples the texture there, so every pixel in a cell shows one colour. onInit must run before
 * onDraw, because onDraw reads mScreenDisplayRect before it checks isInitialized.
 */
package com.linecorp.selfiecon.gl.oasis.filter;

import android.graphics.Rect;
import android.opengl.GLES20;

import com.linecorp.selfiecon.gl.gpuimage.GPUImageFilter;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class FilterOasisHexFilter extends GPUImageFilter {
    private static final String TAG = "HexFilter";

    /**
     * Viewport in window pixels. It is kept as a copy, so later changes to the caller's Rect have
     * no effect until setScreenDisplayRect is called again.
     */
    private Rect mScreenDisplayRect;

    /**
     * Face point in texture coordinates, 0 to 1 on each axis. The default 0.5, 0.5 is the image
     * centre. It is sent to the faceCenter uniform on every draw.
     */
    private float faceCenterX = 0.5f;
    private float faceCenterY = 0.5f;

    private int inputResolutionLocation;
    private int faceCenterLocation;

    /**
     * getColorCoord maps the texture coordinate onto a virtual grid 640 units tall, with width set
     * by the aspect ratio; a 1280x720 input gives about 1137.8 x 640. It divides by the cell size,
     * divides y by sqrt(3)/2 and subtracts half of y from x, which shears the grid into a
     * triangular lattice. It compares three candidate lattice corners by distance in
     * three-component coordinates and undoes the shear on the closest one. The result is a
     * sampling coordinate that is shared by every pixel of that cell.
     */
    public static final String HEX_FRAGMENT_SHADER =
            "   precision highp float; \n" +
            " \n" +
            "\tuniform sampler2D inputImageTexture;\n" +
            "\tvarying vec2 textureCoordinate; \n" +
            "\tuniform vec2 inputResolution; \n" +
            "\tuniform vec2 faceCenter; \n" +
            " \n" +
            "\tvec2 getColorCoord(vec2 virtualResolution, float _Scale) \n" +
            "\t{ \n" +
            "       vec2 tex = textureCoordinate * virtualResolution /_Scale; \n" +
            "       tex.y /= 0.866025404; \n" +
            "       tex.x -= tex.y * 0.5; \n" +
            "       vec2 a = vec2(ceil(tex.x), ceil(tex.y)); \n" +
            "       if (tex.x + tex.y - floor(tex.x) - floor(tex.y) < 1.0) {\n" +
            "           a = vec2(floor(tex.x), floor(tex.y)); \n" +
            "       } \n" +
            "       vec2 b = vec2(ceil(tex.x), floor(tex.y)); \n" +
            "       vec2 c = vec2(floor(tex.x), ceil(tex.y)); \n" +
            "       vec3 coordCenter = vec3(tex.x, tex.y, 1.0 - tex.x - tex.y); \n" +
            "       vec3 coordA = vec3(a.x, a.y, 1.0 - a.x - a.y); \n" +
            "       vec3 coordB = vec3(b.x, b.y, 1.0 - b.x - b.y); \n" +
            "       vec3 coordC = vec3(c.x, c.y, 1.0 - c.x - c.y); \n" +
            "       float alen = length(coordCenter - coordA); \n" +
            "       float blen = length(coordCenter - coordB); \n" +
            "       float clen = length(coordCenter - coordC); \n" +
            "       vec2 choice = a; \n" +
            "       if (alen > blen) { \n" +
            "           choice = b; \n" +
            "           alen = blen; \n" +
            "       } \n" +
            "       if(alen > clen) { \n" +
            "           choice = c; \n" +
            "       } \n" +
            "       choice.x += choice.y * 0.5 ; \n" +
            "       choice.y *= 0.866025404 ; \n" +
            "       choice *= _Scale / virtualResolution; \n" +
            "\t    return choice; \n" +
            "\t} \n" +
            " \n" +
            "\tvoid main() \n" +
            "\t{ \n" +
            "\t\tfloat _Scale = 50.0; \n" +
            "\t\tint completed = 0; \n" +
            "\t\tvec2 drawChoice; \n" +
            "       float weightScale = 12.0; \n" +
            "       float weight = distance(faceCenter, textureCoordinate); \n" +
            "       weight = floor(weightScale*weight)/weightScale; \n" +
            "       if (weight < 0.2) { \n" +
            "           weight = 0.2; \n" +
            "       } \n"+
            "       _Scale *= weight; \n" +
            "       vec2 virtualResolution = 640.0 * vec2( inputResolution.x / inputResolution.y, 1.0 ); \n" +
            "       vec2 choice = getColorCoord(virtualResolution, _Scale); \n" +
            "       gl_FragColor = texture2D(inputImageTexture, choice); \n" +
            "       float cw = distance(faceCenter, vec2(choice.x, choice.y + _Scale/virtualResolution)); \n" +
            "       cw = floor(weightScale*cw)/weightScale; \n" +
            "       if (cw < 0.2) { \n" +
            "           cw = 0.2; \n" +
            "       } \n" +
            "       if (cw != weight) { \n" +
            "           _Scale = cw * 50.0; \n" +
            "           if(completed == 1) { \n" +
            "               completed = 2; \n" +
            "           } else { \n" +
            "               completed = 1; \n" +
            "\t        } \n" +
            "\t    } else { \n" +
            "\t        completed = 2; \n" +
            "\t    } \n" +
            "       if (completed != 2) { \n" +
            "           gl_FragColor = texture2D(inputImageTexture, getColorCoord(virtualResolution, _Scale)); \n" +
            "\t    } \n" +
            "\t} \n";

    /**
     * The first call allocates a copy and later calls overwrite it in place, so no new Rect is
     * allocated per frame.
     */
    public void setScreenDisplayRect(Rect rect) {
        if (mScreenDisplayRect == null) {
            mScreenDisplayRect = new Rect(rect);
        } else {
            mScreenDisplayRect.set(rect);
        }
    }

    public FilterOasisHexFilter() {
        super(NO_FILTER_VERTEX_SHADER, HEX_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();

        // A rect set before init is kept; without one, onDraw uses an empty viewport until
        // setScreenDisplayRect is called.
        if (mScreenDisplayRect == null) {
            mScreenDisplayRect = new Rect();
        }
        // resolution
        inputResolutionLocation = GLES20.glGetUniformLocation(getProgram(), "inputResolution");

        // Both locations are looked up after super.onInit, which needs the program to be built
        // first. Under OpenGL ES, a name the shader does not use gives -1, and uniform calls on -1
        // are ignored.
        faceCenterLocation = GLES20.glGetUniformLocation(getProgram(), "faceCenter");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Takes effect at the next onDraw. Values are texture coordinates, not screen pixels.
     */
    public void setFaceCenter(float faceX, float faceY) {
        faceCenterX = faceX;
        faceCenterY = faceY;
    }

    @Override
    public int onDraw(final int srcTextureId, final FloatBuffer vertexCoordinate,
                      final FloatBuffer textureCoordinate) {

        int status = 0;

        // The viewport is set before the initialization check, so it changes even when nothing is
        // drawn.
        GLES20.glViewport(mScreenDisplayRect.left, mScreenDisplayRect.top, mScreenDisplayRect.width(),
                mScreenDisplayRect.height());

        GLES20.glUseProgram(mGLProgId);
        // Runs after glUseProgram, so any uniform tasks queued with runOnDraw apply to this
        // program.
        runPendingOnDrawTasks();

        // -1 tells the caller that nothing was drawn.
        if (!isInitialized()) {
            status = -1;
        } else {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, srcTextureId);
            GLES20.glUniform1i(mGLUniformTexture, 0);

            // Set resolution
            GLES20.glUniform2fv(inputResolutionLocation, 1, FloatBuffer.wrap(new float[]{
                    getOutputWidth(), getOutputHeight()}));

            // In the shader the cell size is 50 times the face distance, rounded down to steps of
            // 1/12 and at least 0.2. A distance of 0.35 gives floor(4.2)/12 = 0.333, so the cell
            // size is about 16.7. A distance of 0.1 gives 0.083, which is raised to 0.2, so the
            // cell size is 10. If the distance measured at the chosen cell falls in a different
            // step, the pixel is sampled again with that step's cell size.
            GLES20.glUniform2fv(faceCenterLocation, 1, FloatBuffer.wrap(new float[]{
                    faceCenterX, faceCenterY}));

            ((Buffer) vertexCoordinate).position(0);
            GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, vertexCoordinate);
            GLES20.glEnableVertexAttribArray(mGLAttribPosition);

            ((Buffer) textureCoordinate).position(0);
            GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureCoordinate);
            GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);

            // Draws four vertices, so both buffers need at least eight floats (x, y per vertex).
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            GLES20.glDisableVertexAttribArray(mGLAttribPosition);
            GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        return status;
    }
}
