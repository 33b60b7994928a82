/*
 * Shows a road name as a label lying flat on the ground. The name is drawn one character per row
 * into a bitmap, and the bitmap's height sets the quad's length. Each frame, onDraw turns the
 * label about the y axis by 360 − angle and moves it 1.5 units out and 0.1 up. The bitmap is
 * rendered in the constructor only to be measured and rendered again in getTextureBm on a cache
 * miss, so both renders must give the same size for the texture coordinates to fit.
 */
package com.tencent.street.overlay.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.Matrix;

import com.tencent.street.GeoUtils;
import com.tencent.street.TextureCache;
import com.tencent.street.TextureUtils;
import com.tencent.street.overlay.OverlayModel;

import javax.microedition.khronos.opengles.GL10;

/**
 * 路名文字标题
 * 
 */
public final class RoadNameModel extends OverlayModel {
    /**
     * Four corners of a 0.4-wide quad in the y = 0 plane. The constructor moves corners 0 and 1 to
     * z = -height, and the texture's top row maps to them.
     */
    final private float[] vertices = new float[] {//
    -0.2f, 0, 0, //
            0.2f, 0, 0, //
            -0.2f, 0, 0, //
            0.2f, 0, 0 //
    };

    /**
     * Triangles (1, 0, 2) and (2, 3, 1) share the diagonal from corner 1 to corner 2.
     */
    final private short[] indices = new short[] {//
    1, 0, 2, //
            2, 3, 1 //
    };

    final private String roadName;

    public RoadNameModel(final String name, final float angle) {
        super();

        this.angle = angle;
        this.roadName = name;

        // 按路名位图的高度设置顶点
        final Bitmap b = renderRoadName(roadName);
        // The scale is 0.002 units per bitmap pixel, so a 500-pixel-tall label is 1.0 unit long
        // while the width stays 0.4.
        final float vheightD2 = b.getHeight() * 0.002f;
        vertices[2] = vertices[5] = -vheightD2;

        setVertices(vertices);
        setIndices(indices);

        final int xSize = b.getWidth();
        final int ySize = b.getHeight();

        final int sT_xSize = GeoUtils.nextPowerOfTwo(xSize);
        final int sT_ySize = GeoUtils.nextPowerOfTwo(ySize);

        // Coordinates cover only the label's part of the power-of-two texture; for example, width
        // 140 in 256 gives 0.547.
        final float u = (float) b.getWidth() / sT_xSize;
        final float v = (float) b.getHeight() / sT_ySize;
        b.recycle();

        // Corners 0 and 1 at z = -height get the bitmap's top row and corners 2 and 3 its bottom
        // row, so the first character ends up farthest from the point the label turns about.
        setTextureCoordinates(new float[] { 0, 0, u, 0, 0, v, u, v, });
    }

    /**
     * 将路名逐字竖排绘制成位图
     */
    private static Bitmap renderRoadName(final String name) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        // The text size is 100 dip in pixels, so the bitmap, and through the 0.002 scale the
        // quad's length, depend on screen density.
        paint.setTextSize(TextureUtils.dipToPx(100.0f));
        Paint strokePaint = new Paint(paint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.BLACK);
        // A fresh Paint has stroke width 0, so the outline is drawn 2 pixels wide.
        strokePaint.setStrokeWidth(paint.getStrokeWidth() + 2);
        Paint.FontMetrics metrics = strokePaint.getFontMetrics();
        // charH is the font's full line height, top to bottom. Rows step by charH alone, so the
        // extra 4 + 2 per character leave spare rows at the bottom: 3 characters with charH 120
        // give a height of 370, 10 of it unused.
        final float charH = (metrics.bottom - metrics.top);
        final int totalH = (int) Math.ceil(4 + name.length() * (charH + 2));
        // name must be non-empty. The width is taken from the first character alone and used for
        // every row.
        final int w = (int) Math.ceil(4 + strokePaint.measureText(name.substring(0, 1)));
        // Starting the baseline at -top puts the tallest glyph's top on row 0.
        float y = 0 - metrics.top;
        Bitmap label = Bitmap.createBitmap(w, totalH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(label);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Each character is drawn in black with a stroke 2 pixels wider, then in white on top,
            // which leaves a dark outline.
            canvas.drawText(String.valueOf(c), 2, y, strokePaint);
            canvas.drawText(String.valueOf(c), 2, y, paint);
            y += charH;
        }
        return label;
    }

    /**
     * Degrees about the y axis. onDraw turns by 360 − angle, so a larger angle turns the label
     * against glRotatef's positive sense.
     */
    private float angle;

    @Override
    protected boolean onDraw(final GL10 gl) {
        // The model matrix is reset every frame so the rotation and translation don't accumulate.
        // Rotating first makes the 1.5-unit offset point along angle.
        Matrix.setIdentityM(mModelMatrix, 0);
        rotatef(gl, 360 - angle, 0, 1, 0);
        translatef(gl, 0, 0.1f, -1.5f);
        return isVisibility();
    }

    @Override
    public void draw(final GL10 gl, final TextureCache globalTextureCache) {
        // This label gets a half-grey, half-transparent tint, which is reset to opaque white
        // afterwards.
        setColor(0.5f, 0.5f, 0.5f, 0.5f);
        super.draw(gl, globalTextureCache);
        setColor(1f, 1f, 1f, 1f);
    }

    @Override
    protected boolean hasTexture() {
        return true;
    }

    @Override
    protected String getTextureUID() {
        // The road name doubles as the texture id, so labels with equal names report the same
        // texture.
        return roadName;
    }

    @Override
    protected Bitmap getTextureBm(final int textureSize) {
        // Renders the name just as the constructor does and pads it to power-of-two sides; the
        // state argument is ignored.
        final Bitmap b = renderRoadName(roadName);
        Bitmap result = TextureUtils.padToPowerOfTwo(b);
        b.recycle();
        return result;
    }

    @Override
    protected boolean canBeHitTested() {
        return false;
    }
}
