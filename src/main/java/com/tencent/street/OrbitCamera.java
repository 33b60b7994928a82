package com.tencent.street;

import android.opengl.GLU;
import android.opengl.Matrix;

import javax.microedition.khronos.opengles.GL10;

/**
 * Orbit camera for OpenGLView. The camera movement is restricted to orbiting (yaw and pitch)
 * and zooming. This class also keeps the perspective projection and the viewport of the view.
 */
public final class OrbitCamera
{
    /**
     * Field of view scale for each zoom level.
     */
    private static final float ZOOM_SCALES[] = new float[] { 1, 0.7f, 0.3f };

    private static OrbitCamera instance = null;

    /**
     * Current pitch and yaw angle.
     */
    private float pitch;

    private float yaw;

    private float modelViewMatrix[] = new float[16];

    /**
     * Current projection matrix
     */
    private float projectionMatrix[] = new float[16];

    /**
     * Current viewport
     */
    private int viewport[] = new int[4];

    /**
     * pixel density for screen
     */
    private float density;

    // current zoom level
    private int zoomIndex;

    // Fields for the current perspective
    private float aspect;

    private float nearPlane;

    private float farPlane;

    private float fieldOfView;

    /**
     * Default constructor for the camera.
     */
    private OrbitCamera()
    {
    }

    public static OrbitCamera getInstance()
    {
        if (instance == null)
            instance = new OrbitCamera();
        return instance;
    }

    public final float getDensity()
    {
        return density;
    }

    public final void setDensity(float density)
    {
        this.density = density;
    }

    private void updateFieldOfView()
    {
        fieldOfView = computeFov(zoomIndex);
    }

    /**
     * reset 
     */
    public final void reset()
    {
        pitch = 0.0F;
        yaw = 0.0F;
        // After reset the arrays are null and the static instance is cleared, so this object must
        // not be used again; getInstance builds a fresh one.
        modelViewMatrix = null;
        projectionMatrix = null;
        viewport = null;
        zoomIndex = 0;
        aspect = 0.0F;
        nearPlane = 0.0F;
        farPlane = 0.0F;
        fieldOfView = 0.0F;
    	instance = null;
    }

    public final static float getBaseDistance()
    {
    	return 300.0F;
    }

    /**
     * get current yaw angle
     */
    public final float getYaw()
    {
        return yaw;
    }

    /**
     * get current pitch angle
     */
    public final float getPitch()
    {
        return pitch;
    }

    /**
     * set current yaw angle
     */
    public final void setYaw(float yaw)
    {
        this.yaw = yaw;
    }

    /**
     * set current pitch angle
     */
    public final void setPitch(float pitch)
    {
        this.pitch = pitch;
    }

    /**
     * Add to the yaw angle, wrapped to 360 degrees.
     *
     * @param yaw Yaw offset in degrees.
     */
    public final void addYaw(float yaw)
    {
        this.yaw += yaw;
        // Java's % keeps the sign of the dividend, so yaw stays within (-360, 360), not [0, 360).
        this.yaw %= 360.0F;
    }

    /**
     * Add to the pitch angle, clamped between -90 and 30 degrees in landscape
     * or between -90 and 15 degrees in portrait.
     *
     * @param pitch Pitch offset in degrees.
     */
    public final void addPitch(float pitch)
    {
        pitch = (pitch + this.pitch) % 360;
        // The upper limit is 30 degrees when the viewport is wider than tall and 15 otherwise.
        // This reads the viewport, so setViewport must have run.
        pitch = Math.max(Math.min(viewport[2] > viewport[3] ? 30.0F : 15.0F, pitch), -90.0F);
        this.pitch = pitch;
    }

    /**
     * Reset the OpenGL model view matrix and its copy to identity.
     */
    public final void resetView(GL10 gl)
    {
        gl.glLoadIdentity();
        // Each view call changes GL and the copy together; the copy is only valid while every
        // change goes through these methods.
        Matrix.setIdentityM(modelViewMatrix, 0);
    }

    /**
     * Multiplies the current camera matrix with the specified one.
     *
     * @param matrix The 4x4 matrix to multiply with the camera's model view matrix.
     * @return the product matrix
     */
    public final float[] multiplyModelView(float[] matrix)
    {
        float result[] = new float[16];
        // Returns modelView * matrix in a new array; the camera matrix is unchanged.
        Matrix.multiplyMM(result, 0, modelViewMatrix, 0, matrix, 0);
        return result;
    }

    public final void translateView(GL10 gl)
    {
        gl.glTranslatef(0, -2.0F, 0);//move down
        Matrix.translateM(modelViewMatrix, 0, 0, -2.0F, 0);
    }

    /**
     * Rotate the view using OpenGL ES.
     *
     * @param yaw Rotation angle in degrees.
     * @param pitchX x component of the rotation axis.
     * @param pitchY y component of the rotation axis.
     */
    public final void rotateView(GL10 gl, float yaw, float pitchX, float pitchY)
    {
        gl.glRotatef(yaw, pitchX, pitchY, 0);
        Matrix.rotateM(modelViewMatrix, 0, yaw, pitchX, pitchY, 0);
    }

    /**
     * field of view change to the next zoom level, 0 at the last level
     */
    public final float getZoomDeltaNext()
    {
        if (zoomIndex < ZOOM_SCALES.length - 1)
            return computeFov(zoomIndex + 1) - computeFov(zoomIndex);
        else
            return 0;
    }

    /**
     * field of view span over all zoom levels
     */
    public final float getZoomRange()
    {
        return Math.abs(computeFov(ZOOM_SCALES.length - 1) - computeFov(0));
    }

    /**
     * field of view change from the current zoom level back to the first level
     */
    public final float getZoomDeltaPrev()
    {
        if (zoomIndex == 0)
            return 0;
        else
            return computeFov(0) - computeFov(zoomIndex);
    }

    /**
     * Change the field of view within the zoom range and pick the closest zoom level.
     *
     * @param change Field of view change in degrees.
     */
    public final void zoom(GL10 gl, float change)
    {
        float fovMax = computeFov(0);
        float fovMin = computeFov(ZOOM_SCALES.length - 1);
        // The field of view is clamped, not snapped. Only zoomIndex jumps to the nearest level
        // below.
        fieldOfView = Math.max(Math.min(fovMax, fieldOfView + change), fovMin);
        applyProjection(gl);
        // find closest level
        float diffMin = 10000;
        int closestLevel = zoomIndex;
        for (int i = 0; i < ZOOM_SCALES.length; i++)
        {
            float diff = Math.abs(fieldOfView - computeFov(i));
            // Strict < keeps the lower level on a tie. The start value of 10000 exceeds any
            // possible difference.
            if (diff < diffMin)
            {
                closestLevel = i;
                diffMin = diff;
            }
        }
        zoomIndex = closestLevel;
    }

    /**
     * zoom in/out and drag
     * @param gl
     * @param delta fov
     * @param fromX start screen x
     * @param fromY start screen y
     */
    public final void dragView(GL10 gl, float delta, float fromX, float fromY)
    {
        // identity model matrix for unprojecting
        float identity[] = new float[16];
        Matrix.setIdentityM(identity, 0);
        // get old box coordinate
        UnitVector oldXYZ = GeoUtils.unproject(fromX, fromY, identity, projectionMatrix, viewport);
        double oldYaw = Math.atan(oldXYZ.getX() / oldXYZ.getZ());
        double oldPitch = Math.atan(oldXYZ.getY() / oldXYZ.getZ());

        // This must sit between the two unprojections, because it rewrites projectionMatrix.
        zoom(gl, delta);

        // get new box coordinate
        UnitVector newXYZ = GeoUtils.unproject(fromX, fromY, identity, projectionMatrix, viewport);
        double newYaw = Math.atan(newXYZ.getX() / newXYZ.getZ());
        double newPitch = Math.atan(newXYZ.getY() / newXYZ.getZ());
        double dYaw = Math.toDegrees(newYaw - oldYaw);
        double dPitch = Math.toDegrees(newPitch - oldPitch);
        // Pitch is negated and yaw is not; changing either sign makes the drag run the wrong way
        // on that axis.
        addPitch(-(float) dPitch);
        addYaw((float) dYaw);
    }

    public final void resetZoom(GL10 gl)
    {
        zoomIndex = 0;
        updateFieldOfView();
        applyProjection(gl);
    }

    public final boolean isAtMaxZoom()
    {
        return zoomIndex >= ZOOM_SCALES.length - 1;
    }

    private void applyProjection(GL10 gl)
    {
        // The event is sent before the projection is rebuilt with the new field of view.
        EventDispatcher.getInstance().dispatchEvent(11);
        setPerspective(gl, aspect, nearPlane, farPlane);
    }

    public final float getFieldOfView()
    {
        return fieldOfView;
    }

    public final float getZoomRatio()
    {
        // With the example above this is 94 / 28.2 ≈ 3.33 at the last level.
        return (computeFov(0) / fieldOfView);
    }

    public final float getAspect()
    {
        return aspect;
    }

    /**
     * 透视裁剪投影矩阵
     */
    public final void setPerspective(GL10 gl, float aspect, float nearPlane, float farPlane)
    {
        this.aspect = aspect;
        this.nearPlane = nearPlane;
        this.farPlane = farPlane;
        // The projection is rebuilt from the stored field of view, so zoom changes it first and
        // then calls here.
        float fieldOfView = this.fieldOfView;
        // Sets GL_PROJECTION matrix, setup screen dimension
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        GLU.gluPerspective(gl, fieldOfView, aspect, nearPlane, farPlane);

        // Half the near-plane height: fov * PI / 360 is half the angle in radians. The frustum is
        // symmetric, so m[8] and m[9] are 0.
        float height = nearPlane * (float) Math.tan(fieldOfView * (Math.PI / 360));
        float bottom = -height;
        float left = bottom * aspect;
        float right = height * aspect;
        float top = height;

        // This mirrors gluPerspective in column-major order into the copy that unproject,
        // projectToWindow and getFrustumPlanes read. The GL matrix mode is left as GL_PROJECTION.
        float m[] = projectionMatrix;
        m[ 0] = 2 * nearPlane / (right - left);
        m[ 4] = 0;
        m[ 8] = (right + left) / (right - left);
        m[ 1] = m[12] = 0;
        m[ 5] = 2 * nearPlane / (top - bottom);
        m[ 9] = (top + bottom) / (top - bottom);
        m[13] = 0;
        m[ 2] = m[ 3] = 0;
        m[ 6] = m[ 7] = 0;
        m[10] = -(farPlane + nearPlane) / (farPlane - nearPlane);
        m[14] = -2 * farPlane * nearPlane / (farPlane - nearPlane);
        m[11] = -1;
        m[15] = 0;
    }

    /***
     * 计算Y方向FOV, 向上取整到整数度后按缩放级别比例缩放
     * 
     * @param zoomLevel 0~2
     */
    private float computeFov(int zoomLevel)
    {
        // Vertical field of view in degrees for a zoom level: twice the angle subtended by half
        // the view height, in density-independent units, seen from getBaseDistance(), rounded up
        // and then scaled. For example, height 1920 and density 3 give 640 units, atan(320 / 300)
        // * 2 ≈ 93.7, so 94, then 94, 65.8 and 28.2 for the three levels. The viewport and density
        // must be set first.
        return (float) Math.ceil(Math.toDegrees(Math.atan(viewport[3] / density / 2.0f / getBaseDistance()) * 2))
            * ZOOM_SCALES[zoomLevel];
    }

    /**
     * compute view frustum in world space
     * 
     * @param modelMatrix model matrix
     */
    public final float[][] getFrustumPlanes(float[] modelMatrix)//calculate frustum base on current camera's modelViewMatrix and proj. matrix
    {
        float[] clip = new float[16];
        float[] matrix = modelViewMatrix;

        float[] mv = new float[16];
        Matrix.multiplyMM(mv, 0, matrix, 0, modelMatrix, 0);

        Matrix.multiplyMM(clip, 0, projectionMatrix, 0, mv, 0);

        // 提取视锥体的六个边平面
        float a_left[] = new float[4];
        // Each plane is the fourth row of clip plus or minus another row, so a point is inside
        // when a*x + b*y + c*z + d >= 0 for all six.
        a_left[0] = clip[3] - clip[0];
        a_left[1] = clip[7] - clip[4];
        a_left[2] = clip[11] - clip[8];
        a_left[3] = clip[15] - clip[12];
        // Dividing by the normal length makes d a true signed distance.
        double t = Math.sqrt(a_left[0] * a_left[0] + a_left[1] * a_left[1] + a_left[2] * a_left[2]);
        a_left[0] /= t;
        a_left[1] /= t;
        a_left[2] /= t;
        a_left[3] /= t;

        float a_right[] = new float[4];
        a_right[0] = clip[3] + clip[0];
        a_right[1] = clip[7] + clip[4];
        a_right[2] = clip[11] + clip[8];
        a_right[3] = clip[15] + clip[12];
        t = Math.sqrt(a_right[0] * a_right[0] + a_right[1] * a_right[1] + a_right[2] * a_right[2]);
        a_right[0] /= t;
        a_right[1] /= t;
        a_right[2] /= t;
        a_right[3] /= t;

        float a_bottom[] = new float[4];
        a_bottom[0] = clip[3] + clip[1];
        a_bottom[1] = clip[7] + clip[5];
        a_bottom[2] = clip[11] + clip[9];
        a_bottom[3] = clip[15] + clip[13];
        t = Math.sqrt(a_bottom[0] * a_bottom[0] + a_bottom[1] * a_bottom[1] + a_bottom[2] * a_bottom[2]);
        a_bottom[0] /= t;
        a_bottom[1] /= t;
        a_bottom[2] /= t;
        a_bottom[3] /= t;

        float a_top[] = new float[4];
        a_top[0] = clip[3] - clip[1];
        a_top[1] = clip[7] - clip[5];
        a_top[2] = clip[11] - clip[9];
        a_top[3] = clip[15] - clip[13];
        t = Math.sqrt(a_top[0] * a_top[0] + a_top[1] * a_top[1] + a_top[2] * a_top[2]);
        a_top[0] /= t;
        a_top[1] /= t;
        a_top[2] /= t;
        a_top[3] /= t;

        float a_near[] = new float[4];
        a_near[0] = clip[3] - clip[2];
        a_near[1] = clip[7] - clip[6];
        a_near[2] = clip[11] - clip[10];
        a_near[3] = clip[15] - clip[14];
        t = Math.sqrt(a_near[0] * a_near[0] + a_near[1] * a_near[1] + a_near[2] * a_near[2]);
        a_near[0] /= t;
        a_near[1] /= t;
        a_near[2] /= t;
        a_near[3] /= t;

        float a_far[] = new float[4];
        a_far[0] = clip[3] + clip[2];
        a_far[1] = clip[7] + clip[6];
        a_far[2] = clip[11] + clip[10];
        a_far[3] = clip[15] + clip[14];
        t = Math.sqrt(a_far[0] * a_far[0] + a_far[1] * a_far[1] + a_far[2] * a_far[2]);
        a_far[0] /= t;
        a_far[1] /= t;
        a_far[2] /= t;
        a_far[3] /= t;

        float frustum[][] = { a_left, a_right, a_bottom, a_top, a_near, a_far };

        return frustum;
    }

    public final float[] getProjectionMatrix()
    {
        // This is the live array, not a copy; writing to it changes the camera.
        return projectionMatrix;
    }

    /**
     * project to window
     * 
     * @param modelMatrix model matrix
     * @param v model point
     * @return model point coordinate on screen
     */
    public final float[] projectToWindow(float modelMatrix[], Vertex v)
    {
        float win[] = new float[3];
        // The caller passes the full model-view matrix. Window y counts from the bottom of the
        // viewport.
        GLU.gluProject(v.x, v.y, v.z, modelMatrix, 0, projectionMatrix, 0, viewport, 0, win, 0);
        return win;
    }

    public final void setViewport(GL10 gl, int width, int height)
    {
        gl.glViewport(0, 0, width, height);
        viewport[0] = 0;
        viewport[1] = 0;
        viewport[2] = width;
        viewport[3] = height;
        // This resets the field of view to the current level but does not rebuild the projection.
        updateFieldOfView();
        // Clamps the stored pitch again, because the limit depends on the orientation.
        addPitch(0);//update vertical range
    }

    public final int[] getViewport()
    {
        return viewport;
    }
}
