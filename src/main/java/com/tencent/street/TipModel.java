/*
 * Animates a captured screen image flying away on a box-shaped mesh. layoutTip sizes the mesh from
 * the viewport and camera aspect and records its depth. setMove then stores the view angles,
 * derives how far the mesh travels, projects each vertex to the window to get texture coordinates,
 * and resets the animation. Each drawTip captures the framebuffer on its first frame and draws the
 * textured mesh, easing its z offset and alpha over 1500 ms while dispatching events.
 */
package com.tencent.street;

import android.graphics.RectF;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public final class TipModel extends TexturedShape {

    private VertexList vertices;

    /**
     * False until drawTip has captured the screen; setMove resets it so that the next draw
     * captures again.
     */
    private boolean textureLoaded;

    /**
     * Zero means the animation has not started; the first drawTip after setMove stamps the clock.
     */
    private long startTime;

    // 动画过程中z方向移动的总距离
    private float travelDistance;

    /**
     * Angles stored by setMove and applied in the same yaw-then-pitch order both when projecting
     * texture coordinates and when drawing.
     */
    private float pitch;

    private float yaw;

    /**
     * values that restores the absolute depth of the tip
     */
    private float depth;

    // 当前z方向的偏移
    private float translateHigher;

    /**
     * Computed after each draw, so each frame uses the alpha left by the previous frame.
     */
    private float alpha;

    private int textureId;

    private boolean animationDone;

    private static int getTipWidth() {
        return OrbitCamera.getInstance().getViewport()[2];
    }

    private static int getTipHeight() {
        return OrbitCamera.getInstance().getViewport()[3];
    }

    /**
     * Sizes the mesh by scaling a reference rectangle with similar triangles. With aspect 1.5 and
     * a viewport height of 800: h=15, the rectangle spans x -15..15 and y 0..30, chtop=25,
     * chbottom=5, tipdepth=(795-5)*300/5=47400 and dep=159. The mesh then spans x -2385..2385 and
     * y 3970 down to -800, and depth is 47400.
     */
    public final void layoutTip() {
        getTipWidth();
        float h = 22.5F
                / OrbitCamera.getInstance()
                        .getAspect();

        float def_depth = 2.0F * h;
        float def_height = def_depth;
        float def_width = 15.0F;

        RectF refRect = new RectF(-def_width, def_height, def_width, 0.0F);
        new StringBuilder("tip model Height:").append(getTipHeight());

        final float x = 0.0F;
        final float y = getTipHeight();
        final float padding = 5.0F;

        float cwleft = Math.abs(x - refRect.left);
        float cwright = Math.abs(refRect.right - x);
        float chtop = Math.abs(padding - refRect.top);
        // The reference rectangle's bottom is 0, so chbottom always equals the padding 5 and the
        // division below never divides by zero.
        float chbottom = Math.abs(refRect.bottom - padding);
        float cdepth = y - padding;

        OrbitCamera.getInstance().getBaseDistance();
        final float baseDist = 300.0F;

        float tipdepth = (cdepth - chbottom) * baseDist / chbottom;
        // dep is the magnification from the base distance out to the tip's depth; every extent is
        // multiplied by it.
        float dep = (baseDist + tipdepth) / baseDist;
        float top = dep * chtop;
        float height = top + dep * chbottom;
        float left = dep * cwleft;
        float width = left + dep * cwright;

        depth = tipdepth;
        float meshLeft = -left;
        // The mesh bottom, meshTop - height, works out to -tipHeight whenever top exceeds the
        // padding.
        float meshTop = Math.abs(top - padding);
        this.vertices = buildMesh(meshLeft, meshTop, meshLeft + width,
                meshTop - height, depth);
    }

    public final void setMove(float distanceToScreen, float yaw, float pitch) {

        // 距离屏幕的距离决定了其飞到渐远
        this.yaw = yaw;
        this.pitch = pitch;

        // Distances below 50 are raised to 50, so a tip always travels at least
        // 50*depth/baseDistance; with a depth of 47400 and a base distance of 300, that is 7900.
        distanceToScreen = Math.max(50.0F, distanceToScreen);

        float travelDistance = distanceToScreen *
                // 距离屏幕的距离决定其在 z坐标方向上移动的距离
                depth;

        this.travelDistance = travelDistance / OrbitCamera.getInstance()
                .getBaseDistance();

        VertexList vertices = this.vertices;

        float[] uvs = new float[vertices.size() * 2];

        float[] modelMatrix = new float[16];
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.rotateM(modelMatrix, 0, yaw, 0.0F, 1.0F, 0.0F);
        Matrix.rotateM(modelMatrix, 0, pitch, 1.0F, 0.0F, 0.0F);

        final int textureWidth = GeoUtils
                .toTextureSize(getTipWidth());
        final int textureHeight = GeoUtils
                .toTextureSize(getTipHeight());

        // maxX and maxY are the share of the texture that holds screen pixels; for example, a
        // 480-wide viewport in a 512-wide texture gives 0.9375.
        float maxX = (float) getTipWidth() / textureWidth;
        float maxY = (float) getTipHeight() / textureHeight;

        for (int i = 0; i < vertices.size(); i++) {
            float[] win = OrbitCamera.getInstance()
                    .projectToWindow(modelMatrix, vertices.get(i));

            int uvIndex = i * 2;
            float x = win[0];
            float y = win[1];
            // Window coordinates are divided by the texture size and clamped to 0..max, so
            // vertices projected off screen sample the edge of the captured image.
            x /= textureWidth;
            y /= textureHeight;
            if (x > maxX) {
                x = maxX;
            }
            if (x < 0) {
                x = 0;
            }
            if (y > maxY) {
                y = maxY;
            }
            if (y < 0) {
                y = 0;
            }
            uvs[uvIndex] = x;
            uvs[uvIndex + 1] = y;
        }
        setTextureCoordinates(uvs);

        // Resetting these makes the next drawTip recapture the screen and restart the animation
        // from zero.
        translateHigher = 0.0F;
        startTime = 0L;
        this.textureLoaded = false;
        animationDone = false;
    }

    /**
     * Builds five 13-column grids: the back face at z=-depth/2 (13×13 vertices) and four walls
     * along x=left, y=top, x=right and y=bottom (109×13 each), leaving the z=+depth/2 side open.
     * That gives 5837 vertices in total, so the short indices (largest 5836) fit.
     */
    private VertexList

    buildMesh(float left, float top, float right, float bottom, float depth) {

        VertexList vertices = new VertexList();
        ArrayList<Integer> indices = new ArrayList<Integer>();

        final int slices = 12;
        final int stacks = 108;

        float near = depth / 2;
        float far = -depth / 2;

        float sliceWidth = Math.abs(left - right) / (float) slices;
        float stackHeight = Math.abs(top - bottom) / (float) slices;
        float stackDepth = Math.abs(near - far) / (float) stacks;

        // first face
        addIndices(indices, vertices.size(), slices);
        // Indices are added before each grid's vertices, using the current vertex count as offset,
        // so they point into the grid appended next.
        for (int i = 0; i <= slices; ++i) {
            for (int j = 0; j <= slices; ++j) {
                float x = left + sliceWidth * j;
                float y = bottom + stackHeight * i;
                Vertex vertex = new Vertex(x, y, far);
                vertices.add(vertex);
            }
        }

        // second face
        addIndices(indices, vertices.size(), stacks);
        for (int j = 0; j <= stacks; ++j) {
            for (int i = 0; i <= slices; ++i) {
                float y = top - stackHeight * i;
                float z = near - stackDepth * j;
                float x = left;
                Vertex vertex = new Vertex(x, y, z);
                vertices.add(vertex);
            }
        }

        // third face
        addIndices(indices, vertices.size(), stacks);
        for (int i = 0; i <= stacks; ++i) {
            for (int j = 0; j <= slices; ++j) {
                float x = left + sliceWidth * j;
                float y = top;
                float z = far + stackDepth * i;
                Vertex vertex = new Vertex(x, y, z);
                vertices.add(vertex);
            }
        }

        // fourth face
        addIndices(indices, vertices.size(), stacks);
        for (int j = 0; j <= stacks; ++j) {
            for (int i = 0; i <= slices; ++i) {
                float z = far + stackDepth * j;
                float y = top - stackHeight * i;
                float x = right;
                Vertex vertex = new Vertex(x, y, z);
                vertices.add(vertex);
            }
        }

        // fifth face
        addIndices(indices, vertices.size(), stacks);
        for (int i = 0; i <= stacks; ++i) {
            for (int j = 0; j <= slices; ++j) {
                float x = left + sliceWidth * j;
                float y = bottom;
                float z = near - stackDepth * i;
                Vertex vertex = new Vertex(x, y, z);
                vertices.add(vertex);
            }
        }

        setVertices(vertices.toFloatArray());

        short[] finalIndices = new short[indices.size()];
        for (int i = 0; i < finalIndices.length; ++i) {
            int val = indices.get(i);
            finalIndices[i] = (short)val;
        }
        setIndices(finalIndices);

        return vertices;
    }

    /**
     * Emits two triangles per cell for stackNum rows of 12 cells, with a row stride of 13; these
     * constants must stay equal to slices and slices+1 in buildMesh. With offset 0, cell (0,0)
     * gives the triangles 13,0,1 and 1,14,13.
     */
    private static void addIndices(ArrayList<Integer> indices,
            int vertexIndexOffset, int stackNum) {
        for (int stack = 0; stack < stackNum; stack++) {
            for (int slice = 0; slice < 12; slice++) {
                int topLeft = vertexIndexOffset + stack * 13 + slice;
                int topRight = topLeft + 1;
                int bottomLeft = vertexIndexOffset + (stack + 1) * 13 + slice;
                int bottomRight = bottomLeft + 1;

                indices.add(bottomLeft);
                indices.add(topLeft);
                indices.add(topRight);

                indices.add(topRight);
                indices.add(bottomRight);
                indices.add(bottomLeft);
            }
        }
    }

    /**
     * The id is passed through a direct, native-ordered buffer because GL10 reads it from native
     * memory.
     */
    public void deleteTexture(GL10 gl) {
        int tid = textureId;
        ByteBuffer buffer = ByteBuffer.allocateDirect(4);
        buffer.order(ByteOrder.nativeOrder());
        IntBuffer ids = buffer.asIntBuffer();
        ids.put(tid);
        ids.position(0);
        gl.glDeleteTextures(1, ids);
    }

    /**
     * The first call after setMove reads the current framebuffer into a texture sized by
     * toTextureSize, with the screen image filling tipWidth×tipHeight of it.
     */
    public void drawTip(GL10 gl) {
        if (!textureLoaded) {
            textureLoaded = true;
            IntBuffer bfr = GeoUtils
                    .readPixels(gl, getTipWidth(), getTipHeight());
            int tipWidth = getTipWidth();
            int tipHeight = getTipHeight();
            int texWidth = GeoUtils.toTextureSize(tipWidth);
            int texHeight = GeoUtils.toTextureSize(tipHeight);
            textureId = TextureUtils.uploadSubImage(gl, texWidth, texHeight,
                    tipWidth, tipHeight, bfr);
        }

        // The clock starts at the first draw, not at setMove, so the 1500 ms run counts from the
        // first frame shown.
        if (startTime == 0L) {
            startTime = System.currentTimeMillis();
        }

        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glRotatef(yaw, 0.0F, 1.0F, 0.0F);
        gl.glRotatef(pitch, 1.0F, 0.0F, 0.0F);

        // Dividing by 250 matches the 0.004 (=1/250) scale applied to the mesh next, so the offset
        // is in mesh units.
        gl.glTranslatef(0.0F, 0.0F, this.translateHigher / 250.0F);

        final float scaler = 0.004f;
        gl.glScalef(scaler, scaler, scaler);
        setColor(1.0F, 1.0F, 1.0F, alpha);
        super.drawWithTexture(gl, textureId);
        long now = System.currentTimeMillis();
        long timeElapsed = now - startTime;
        // After 1500 ms, event 2 is dispatched once; before that, event 20 is dispatched every
        // frame.
        if (timeElapsed > 1500L) {
            if (!animationDone) {
                EventDispatcher.getInstance().dispatchEvent(2);
                animationDone = true;
            }
        } else {
            // x runs from 0 to 1; the offset is travelDistance*(2x - x²), reaching 0.75 of the
            // distance at x=0.5, and alpha is 1 - x⁴, still 0.9375 at x=0.5.
            float x = timeElapsed / 1500.0F;
            // 二次缓出移动
            translateHigher = -travelDistance * x * (x - 2.0F) + 0.0F;
            // 四次缓入淡出
            alpha = 1.0F - (1.0F * x * x * x * x + 0.0F);
            EventDispatcher.getInstance().dispatchEvent(20);
        }
        gl.glPopMatrix();

    }
}
