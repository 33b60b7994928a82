/*
 * Builds a road ribbon once, in the constructor. Road points become 3D vertices through GeoUtils
 * with the given latitude and longitude and are flattened to the x–z plane. subdivideCurve then
 * rounds each interior point, and buildStripVertices widens the curve into vertex pairs with
 * texture coordinates. buildIndices joins consecutive pairs into triangles, and the results are
 * stored through setVertices, setIndices and setTextureCoordinates. At draw time the model keeps
 * the identity placement, goes through the frustum test, is drawn with clockwise front faces and
 * never takes hit tests.
 */
package com.tencent.street.overlay.model;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.tencent.street.AssetBitmapLoader;
import com.tencent.street.GeoUtils;
import com.tencent.street.TextureCache;
import com.tencent.street.TextureUtils;
import com.tencent.street.Vertex;
import com.tencent.street.VertexList;
import com.tencent.street.data.Point;
import com.tencent.street.overlay.OverlayModel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Flat road strip in the y = 0 plane, STRIPSIZE wide, following a smoothed version of the given
 * points and textured with street_road.png once along its whole length.
 */
public final class RoadModel extends OverlayModel {
    /** Width of the road strip */
    private static final float STRIPSIZE = 0.6f;

    public RoadModel(final ArrayList<Point> roadData, final double latitude,
            final double longitude) {
        // 转换至3D坐标系
        ArrayList<Vertex> roadVertexList = new ArrayList<Vertex>(roadData.size());
        // Each Point's x and y go to toVertex together with the latitude and longitude passed in,
        // and the vertices keep the order of roadData.
        for (Point point : roadData) {
            roadVertexList.add(GeoUtils.toVertex(point.x, point.y, latitude, longitude));
        }

        // 将Vertex集合转换为PointF集合
        ArrayList<PointF> inVList = new ArrayList<PointF>();
        for (Vertex v : roadVertexList) {
            // The strip is built in 2D: vertex x and z become PointF x and y, and createVertex
            // puts them back with y = 0.
            inVList.add(new PointF(v.x, v.z));
        }

        // Only the asset's pixel size is needed here. The bitmap itself is loaded by getTextureBm,
        // and only when the texture cache has no entry under the shared id.
        android.graphics.Point srcSizeI = AssetBitmapLoader.getInstance().getImageSize("street_road.png");
        int srcWidth = srcSizeI.x, srcHeight = srcSizeI.y;
        // These fractions assume that the bitmap padded by TextureUtils.padToPowerOfTwo in
        // getTextureBm comes out at the same powers of two.
        int textureWidth = GeoUtils.nextPowerOfTwo(srcWidth);
        int textureHeight = GeoUtils.nextPowerOfTwo(srcHeight);
        // The texture is padded to powers of two, so coordinates stop at the image's share of it:
        // a 300-pixel width padded to 512 gives 0.586. The horizontal fraction feeds the first
        // texture component.
        float vCoordEnd = (float) srcWidth / textureWidth; // 水平，对应u坐标
        float uCoordEnd = (float) srcHeight / textureHeight; // 竖直，对应v坐标

        // roadData must be non-empty, because subdivideCurve reads the first element
        // unconditionally.
        final LinkedList<PointF> curvePoints = subdivideCurve(inVList);

        // Both lists grow in step, one texture coordinate per vertex, which is what
        // buildTextureCoordinates and glTexCoordPointer need.
        final VertexList outVList = new VertexList();
        final ArrayList<PointF> tmpTextureVerticesList = new ArrayList<PointF>();
        buildStripVertices(curvePoints, outVList, tmpTextureVerticesList, vCoordEnd,
                uCoordEnd);

        setVertices(outVList.toFloatArray());
        // buildIndices relies on buildStripVertices emitting vertices as left/right pairs, one
        // pair per curve point.
        setIndices(buildIndices(outVList.size()));
        setTextureCoordinates(buildTextureCoordinates(tmpTextureVerticesList));
    }

    @Override
    protected boolean onDraw(final GL10 gl) {
        // Nothing is translated or rotated, so mModelMatrix stays identity and the frustum test
        // sees the strip exactly as built.
        return isVisibility();
    }

    @Override
    public void draw(final GL10 gl, final TextureCache globalTextureCache) {
        // 绘制道路时以顺时针为正面
        gl.glFrontFace(GL10.GL_CW);

        super.draw(gl, globalTextureCache);

        // 恢复逆时针为正面
        gl.glFrontFace(GL10.GL_CCW);
    }

    @Override
    protected boolean hasTexture() {
        return true;
    }

    @Override
    protected String getTextureUID() {
        // Fixed id: every RoadModel reports the same texture.
        return "road_texture_id";
    }

    @Override
    protected Bitmap getTextureBm(final int textureSize) {
        // The state argument is ignored. Each miss loads the same asset and pads it, and the
        // unpadded copy is recycled once the padded one exists.
        Bitmap roadBitmap = AssetBitmapLoader.getInstance().loadBitmap("street_road.png");
        Bitmap result = TextureUtils.padToPowerOfTwo(roadBitmap);
        roadBitmap.recycle();
        return result;
    }

    /**
     * 生成索引数据
     */
    private static short[] buildIndices(int size) {
        // 索引
        final short[] indices = new short[size * 3];

        int counter = 0;

        // Each step joins pair (j, j+1) to pair (j+2, j+3) with two triangles. For example, 6
        // vertices give j = 0 and 2, which fills 12 indices.
        for (int j = 0; j < size - 2; j += 2) {
            // a and b are the minus-offset and plus-offset vertices of one pair, and c and d those
            // of the next, in the order buildStripVertices emits them. Triangles (c, a, b) and (b,
            // d, c) share the diagonal b–c and together cover the quad between the pairs. Indices
            // past 32767 wrap to negative shorts, but GL reads them as unsigned.
            short a = (short) (j + 0);
            short b = (short) (j + 1);
            short c = (short) (j + 2);
            short d = (short) (j + 3);
            indices[counter++] = c;
            indices[counter++] = a;
            indices[counter++] = b;

            indices[counter++] = b;
            indices[counter++] = d;
            indices[counter++] = c;
        }

        return indices;
    }

    /**
     * 设置纹理坐标数据
     */
    static private float[] buildTextureCoordinates(ArrayList<PointF> vertices) {
        // Flattened to two floats per vertex in vertex order, as glTexCoordPointer with size 2
        // reads them.
        float[] data = new float[vertices.size() * 2];

        int counter = 0;

        for (int i = 0; i < vertices.size(); i++) {
            PointF point = vertices.get(i);

            data[counter++] = point.x;
            data[counter++] = point.y;
        }

        return data;
    }

    /**
     * 插值Vertex
     */
    static private PointF interpolate(PointF a, PointF b, float t) {
        // t = 0 gives a and t = 1 gives b; subdivideCurve uses 0.9 and 0.1 to land near the middle
        // point from either side.
        float dx = b.x - a.x;
        float dy = b.y - a.y;
        return new PointF(a.x + t * dx, a.y + t * dy);
    }

    /**
     * 平滑曲线
     */
    static private void smoothCurve(ArrayList<PointF> input, ArrayList<PointF> output) {
        // Empty input gives empty output, and one or two points are copied unchanged.
        output.clear();
        if (input.isEmpty()) {
            return;
        }

        PointF p0, p1, p2, pNew; // control points
        p0 = input.get(0);
        output.add(p0);

        int size = input.size();
        if (size == 1) {
            return;
        }
        p1 = input.get(1);
        if (size == 2) {
            output.add(p1);
            return;
        }
        // With three or more points, each edge contributes its midpoint and each interior point
        // becomes (prev + 6*cur + next)/8. Three inputs give five outputs, and the end points are
        // kept.
        output.add(new PointF((p0.x + p1.x) / 2, (p0.y + p1.y) / 2));
        // With three or more inputs the loop runs at least once, so after it p2 holds the last
        // input point, which becomes the final output.
        p2 = null;
        for (int i = 1; i < size - 1; i++) {
            p0 = input.get(i - 1);
            p1 = input.get(i);
            p2 = input.get(i + 1);

            pNew = new PointF((p0.x + 6 * p1.x + p2.x) / 8, (p0.y + 6 * p1.y + p2.y) / 8);
            PointF pNext = new PointF((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
            output.add(pNew);
            output.add(pNext);
        }
        output.add(p2);
    }

    /**
     * 切分曲线
     */
    static private LinkedList<PointF> subdivideCurve(final List<PointF> ptsControl) {
        // To subdivide the curve, we replace each subsequence of three points,
        // P0, P1, P2, by P0, N(P0, P1), N(N(P0, P1), N(P1, P2)), N(P1, P2),
        // where N(Pi, Pj) is the point between Pi and Pj, but closer to Pj.
        // The fractions used are 0.1 and 0.9.
        final float FRACTION = 0.1f;

        LinkedList<PointF> ptsLimit = new LinkedList<PointF>();
        PointF p0, p1, p2, nA0, nA1;
        ptsLimit.add(ptsControl.get(0));
        // Each interior control point is rounded only within 10% of its neighbouring segments. For
        // (0,0),(10,0),(10,10) the corner becomes (9,0),(9.5,0),(9.875,0.125),(10,0.5),(10,1). n
        // points yield 2 + 5(n - 2) points.
        for (int i = 1; i < ptsControl.size() - 1; i++) {
            p0 = ptsControl.get(i - 1);
            p1 = ptsControl.get(i);
            p2 = ptsControl.get(i + 1);

            // nA0 lies 90% of the way from p0 to p1 and nA1 10% of the way from p1 to p2, both
            // close to p1; with p1 they form the corner passed to smoothCurve.
            nA0 = interpolate(p0, p1, 1.0f - FRACTION);
            nA1 = interpolate(p1, p2, FRACTION);

            ArrayList<PointF> nA = new ArrayList<PointF>();
            ArrayList<PointF> smoothedA = new ArrayList<PointF>();
            nA.add(nA0);
            nA.add(p1);
            nA.add(nA1);

            smoothCurve(nA, smoothedA);
            ptsLimit.addAll(smoothedA);
        }

        ptsLimit.add(ptsControl.get(ptsControl.size() - 1));
        return ptsLimit;
    }

    private static Vertex createVertex(float x, float z) {
        return new Vertex(x, 0f, z);
    }

    /**
     * 由插值后的曲线生成顶点和纹理坐标
     * 
     * @param vCoordEnd 水平向
     * @param uCoordEnd 竖直向
     */
    private static void buildStripVertices(final LinkedList<PointF> ptsCurve,
            VertexList outVertices, ArrayList<PointF> outTexture, float vCoordEnd, float uCoordEnd) {
        int size = ptsCurve.size();
        // With fewer than two curve points nothing is emitted, and the overlay ends up with empty
        // vertex, index and texture arrays.
        if (size <= 1) {
            return;
        }
        PointF p0, p1, p2;
        p0 = ptsCurve.getFirst();
        p1 = ptsCurve.get(1);
        // (dx, dy) is the segment direction rotated by 90 degrees, so offsetting by ±STRIPSIZE/2
        // along it gives the two edges of the strip.
        float dx = (p1.y - p0.y);
        float dy = (p0.x - p1.x);

        // Normalising keeps the strip exactly STRIPSIZE wide whatever the direction. For a segment
        // from (0,0) to (10,0), (dx, dy) = (0, -10) becomes (0, -1), so the first vertex lands at
        // (0, 0.3) and the second at (0, -0.3).
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        dx /= len;
        dy /= len;

        // Texture v advances by uCoordEnd/size per curve point, so the image stretches over the
        // whole road whatever its length. For example, 4 points and uCoordEnd 0.5 give steps of
        // 0.125.
        float doffset = (uCoordEnd - 0.0f) / size;

        float x = p0.x - STRIPSIZE / 2 * dx;
        float y = p0.y - STRIPSIZE / 2 * dy;
        Vertex v = createVertex(x, y);
        outVertices.add(v);
        // The first texture component goes from 0 on the minus edge to vCoordEnd on the plus edge,
        // so the image's width spans the road's width and its height runs along the road.
        outTexture.add(new PointF(0.0f, 0.0f));

        x = p0.x + STRIPSIZE / 2 * dx;
        y = p0.y + STRIPSIZE / 2 * dy;
        v = createVertex(x, y);
        outVertices.add(v);
        outTexture.add(new PointF(vCoordEnd, 0.0f));

        // Interior points use the direction from the previous to the next point, so the
        // cross-section bisects the corner instead of following one segment.
        for (int i = 1; i < size - 1; i++) {
            p0 = ptsCurve.get(i - 1);
            p1 = ptsCurve.get(i);
            p2 = ptsCurve.get(i + 1);

            // For a right-angle turn from (0,0) through (10,0) to (10,10), p0→p2 gives (dx, dy) =
            // (0.707, -0.707), a cross-section at 45 degrees.
            dx = (p2.y - p0.y);
            dy = (p0.x - p2.x);

            len = (float) Math.sqrt(dx * dx + dy * dy);
            dx /= len;
            dy /= len;

            float fx, fy;
            float vCoord;
            Vertex v0, v1;

            fx = p1.x - STRIPSIZE / 2 * dx;
            fy = p1.y - STRIPSIZE / 2 * dy;
            // Both vertices of a pair share the same second component, so rows of the texture stay
            // straight across the road.
            vCoord = 0.0f + (i * doffset);
            v0 = createVertex(fx, fy);
            outVertices.add(v0);
            outTexture.add(new PointF(0f, vCoord));

            fx = p1.x + STRIPSIZE / 2 * dx;
            fy = p1.y + STRIPSIZE / 2 * dy;
            vCoord = 0.0f + (i * doffset);
            v1 = createVertex(fx, fy);
            outVertices.add(v1);
            outTexture.add(new PointF(vCoordEnd, vCoord));
        }

        // The last pair uses the final segment's direction and the full uCoordEnd, so the texture
        // ends at the road's end.
        PointF pl0, pl1;
        pl0 = ptsCurve.get(size - 2);
        pl1 = ptsCurve.get(size - 1);
        dx = (pl1.y - pl0.y);
        dy = (pl0.x - pl1.x);

        len = (float) Math.sqrt(dx * dx + dy * dy);
        dx /= len;
        dy /= len;

        float x0, y0;
        Vertex v0, v1;

        x0 = pl1.x - STRIPSIZE / 2 * dx;
        y0 = pl1.y - STRIPSIZE / 2 * dy;
        v0 = createVertex(x0, y0);
        outVertices.add(v0);
        outTexture.add(new PointF(0f, uCoordEnd));

        x0 = pl1.x + STRIPSIZE / 2 * dx;
        y0 = pl1.y + STRIPSIZE / 2 * dy;
        v1 = createVertex(x0, y0);
        outVertices.add(v1);
        outTexture.add(new PointF(vCoordEnd, uCoordEnd));
    }

    @Override
    protected boolean canBeHitTested() {
        // Roads never receive touches or taps, because OverlayGroup skips models that return false
        // here.
        return false;
    }

}
