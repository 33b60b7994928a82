/*
 * Holds one panorama location: its tile levels, built from the supplied model sources, and a
 * thumbnail texture that loads asynchronously. Each draw first asks loadThumbnail for a texture.
 * Until one exists, draw starts a single ThumbnailTask and paints the visible tiles as a grey
 * mesh. Once it exists, draw culls the visible tiles against the view frustum, draws them from the
 * cache or the thumbnail, and gives tiles of the topmost visible level that are not already
 * loading to a DownloadThread. The thumbnail arrives through the TileLoadCallback methods, which
 * store the decoded Bitmap under lock and request a redraw so the next draw uploads it.
 */
package com.tencent.street;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.opengl.Matrix;

import com.tencent.street.data.StreetInfo;

import java.io.InputStream;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Street容器,用于加载Street模型数据
 * 
 */
public final class Foothold implements TileLoadCallback {
    /**
     * The svid in here drives equals, hashCode, the thumbnail cache key and the loaders, and dir
     * sets the model rotation.
     */
    private StreetInfo info;

    /**
     * Decoded Bitmap waiting for upload; setThumbnail sets it, and loadThumbnail uploads, recycles
     * and clears it, both under lock.
     */
    private Bitmap thumbnail;

    /**
     * Zero-length array used only as the monitor guarding thumbnail and loading.
     */
    private byte[] lock;

    /**
     * One entry per adapter, in list order; an entry's index equals its level number.
     */
    private ArrayList<TileLevel> levels;

    /**
     * True while a ThumbnailTask is outstanding, so draws made before it finishes start no second
     * task; success, decode failure and error all reset it.
     */
    private boolean loading;
    /**
     * Static, so shared by every foothold; the textured draw path resets it and cullTiles adds one
     * per in-frustum tile.
     */
    public static int drawnTileCount;

    /**
     * The adapter list must be non-empty, because initLevels marks element 0 visible.
     */
    public Foothold(StreetInfo info, ArrayList<PanoramaSource> adapters) {
        this.info = info;
        this.lock = new byte[0];
        this.levels = new ArrayList<TileLevel>();
        initLevels(info.svid, adapters);
    }

    /**
     * Requests a redraw whenever loadThumbnail yields a non-zero texture; a result of 0 means a
     * load may have been started instead.
     */
    public final void refreshThumbnail(GL10 gl, TextureCache cache) {
        if (loadThumbnail(gl, cache) != 0) {
            requestRedraw();
        }
    }

    /**
     * Cancels every pending load on the shared StreetLoader, not only this foothold's, then
     * empties each tile list and the level list, so a later draw iterates nothing.
     */
    public final void release() {
        StreetLoader loader = StreetLoader.getInstance();
        loader.cancelAll();
        synchronized (levels) {
            for (TileLevel level : levels) {
                level.tiles.clear();
            }
            levels.clear();
        }
    }

    /**
     * Makes every level up to and including targetLevel visible and every later one hidden. With
     * levels 0 and 1, selectLevel(1) shows both and selectLevel(0) shows only 0; a target that
     * matches no level leaves all levels visible.
     */
    public final void selectLevel(int targetLevel) {
        synchronized (levels) {
            boolean found = false;
            for (TileLevel level : levels) {
                if (!found) {
                    level.visible = true;
                } else {
                    level.visible = false;
                }
                if (level.level == targetLevel) {
                    found = true;
                }
            }
        }
    }

    private void initLevels(String svid, ArrayList<PanoramaSource> faceInfos) {
        for (int i = 0; i < faceInfos.size(); i++) {
            PanoramaSource faceInfo = faceInfos.get(i);
            TileLevel level = new TileLevel(svid, faceInfo, i);
            levels.add(level);
        }
        // Throws when faceInfos is empty.
        levels.get(0).visible = true;
    }

    private final class TileLevel {
        String svid;

        ModelType projection;

        int level;

        ArrayList<StreetTile> tiles;

        boolean visible;

        private TileLevel(String svid, PanoramaSource faceInfo, int level) {
            this.svid = svid;
            this.projection = faceInfo.getModelType();
            this.level = level;
            this.tiles = createTiles(faceInfo);
        }

        /**
         * Every face receives the same getTexCoords() array; only vertices, indices, thumbnail
         * coordinates and grid point vary per face.
         */
        private ArrayList<StreetTile> createTiles(PanoramaSource faceInfo) {
            int count = faceInfo.getFaceCount();
            ArrayList<StreetTile> list = new ArrayList<StreetTile>(count);
            for (int i = 0; i < count; i++) {
                float[] vertices = faceInfo.getVertices(i);
                short[] indices = faceInfo.getFaceIndices(i);
                float[] thumbTexCoords = faceInfo.getThumbTexCoords(i);
                float[] texCoords = faceInfo.getTexCoords();
                Point gridPoint = faceInfo.getGridPoint(i);
                StreetTile tile = new StreetTile(svid, vertices, indices, thumbTexCoords, texCoords, gridPoint, level);
                list.add(tile);
            }
            return list;
        }

        /**
         * Returns the in-frustum tiles that have no cached texture; on level 0 each of them is
         * first drawn with the thumbnail texture so something shows while full textures load.
         * Tiles drawn from the cache are left out, so only the returned ones become download
         * candidates.
         */
        private ArrayList<StreetTile> cullTiles(GL10 gl, float[][] frustum, TextureCache cache, int thumb) {
            StreetTile tile;
            ArrayList<StreetTile> list = new ArrayList<StreetTile>();
            synchronized (tiles) {
                for (StreetTile candidate : tiles) {
                    tile = candidate;
                    if (tile.isInFrustum(frustum)) {
                        drawnTileCount++;
                        if (tile.drawCached(gl, cache)) {
                        } else {
                            if (level == 0) tile.drawThumb(gl, thumb);
                            list.add(tile);
                        }
                    }
                }
                return list;
            }
        }
    }

    /**
     * Returns the thumbnail's GL texture name, or 0 when none is ready. A cache hit under
     * "thumb:"+svid returns at once; otherwise a pending Bitmap is uploaded, recycled and cached;
     * otherwise, if no load is in flight, a ThumbnailTask is started with this foothold as its
     * callback.
     */
    private int loadThumbnail(GL10 gl, TextureCache cache) {
        String key = "thumb:" + info.svid;
        int texture = cache.get(key);
        if (texture != 0) return texture;
        synchronized (lock) {
            if (thumbnail != null) {
                texture = TextureUtils.uploadBitmap(gl, thumbnail);
                // The Bitmap is recycled right after upload and nulled, so later calls go through
                // the cache instead of touching it again.
                thumbnail.recycle();
                thumbnail = null;
                cache.put(key, texture);
            } else {
                if (!loading) {
                    // Set before the task starts, so a draw that runs before the task finishes
                    // does not start another.
                    loading = true;
                    ModelType projection = StreetManager.projectionOf(info);
                    StreetLoader loader = StreetLoader.getInstance();
                    new ThumbnailTask(loader, info.svid, projection, this).start();
                }
            }
        }
        return texture;
    }

    public final StreetInfo getInfo() {
        return info;
    }

    /**
     * With no thumbnail yet, draws the visible in-frustum tiles as a translucent grey mesh;
     * otherwise draws textured tiles and queues downloads. Both branches rotate by 360 - dir about
     * Y (dir 90 gives 270), the same angle computeFrustum uses, so culling and drawing agree.
     */
    public final void draw(GL10 gl, TextureCache cache) {
        int thumb = loadThumbnail(gl, cache);
        if (thumb == 0) {
            // 缩略图尚未加载时,用半透明灰色绘制可见的网格
            float[] bg_top = {0.5f, 0.5f, 0.5f, 0.8f};
            float[] bg_bottom = {0.5f, 0.5f, 0.5f, 0.8f};
            gl.glPushMatrix();
            gl.glRotatef(360 - info.dir, 0, 1, 0);
            synchronized(levels) {
                float[][] frustum = computeFrustum();
                for (TileLevel level : levels) {
                    if (level.visible) {
                        synchronized(level.tiles){
                            for (StreetTile tile : level.tiles) {
                                if (tile.isInFrustum(frustum)) {
                                    tile.drawMesh(gl, bg_top, bg_bottom);
                                }
                            }
                        }
                        
                    }
                }
            }
            // Restores opaque white so the grey colour does not tint whatever is drawn next.
            gl.glColor4f(1f, 1f, 1f, 1f);
            gl.glPopMatrix();
        } else {
            gl.glPushMatrix();
            gl.glRotatef(360 - info.dir, 0, 1, 0);
            // Reset only on the textured path; the grey-mesh path leaves the previous count.
            drawnTileCount = 0;
            synchronized(levels){
                float[][] frustum = computeFrustum();
                for (TileLevel level : levels) {
                    if (level.visible) {
                        // cullTiles has already drawn the cached tiles and, on level 0, the
                        // thumbnail; the returned list holds the tiles that still need textures.
                        ArrayList<StreetTile> tileList = level.cullTiles(gl, frustum, cache, thumb);
                        // 只加载最高可见图层的tile
                        TileLevel topLevel = null;
                        // Scans from the last level back to the first visible one; with levels 0
                        // and 1 both visible, only level 1 gets downloads, and level 0 relies on
                        // its thumbnail and cache.
                        for (int t = levels.size() - 1; t >= 0; t--) {
                            TileLevel tt = levels.get(t);
                            if (tt.visible) {
                                topLevel = tt;
                                break;
                            }
                        }
                        if (level == topLevel) {
                            // 仅加载尚未在加载中的tile
                            ArrayList<StreetTile> list = new ArrayList<StreetTile>();
                            StreetTile tile;
                            for (StreetTile temp : tileList) {
                                tile = temp;
                                // startLoading marks a tile so later frames skip a tile that is
                                // already queued.
                                if (!tile.isLoading()) {
                                    list.add(tile);
                                    tile.startLoading();
                                }
                            }
                            if (!list.isEmpty()) {
                                StreetLoader loader = StreetLoader.getInstance();
                                // One DownloadThread per frame carries every newly marked tile of
                                // the top level.
                                new DownloadThread(loader, level.svid, level.projection, list).start();
                            }
                        }
                    
                    }
                }
            }
            
            // 统计信息,未输出
            new StringBuilder("绘制了").append(drawnTileCount).append("个tile");
            gl.glPopMatrix();

        }
    }

    /**
     * Rotates an identity model matrix by 360 - dir about Y and asks the shared OrbitCamera for
     * frustum planes in that space. The dir comes from StreetManager's current foothold, not this
     * one, so a current foothold must exist.
     */
    private static float[][] computeFrustum() {
        float[] model = new float[16];
        Matrix.setIdentityM(model, 0);
        // 模型绕Y轴的旋转
        float curDir = StreetManager.getInstance().getCurrentInfo().dir;
        float angle = 360 - curDir;
        Matrix.rotateM(model, 0, angle, 0, 1, 0);
        OrbitCamera camera = OrbitCamera.getInstance();
        return camera.getFrustumPlanes(model);
    }

    @Override
    public final String toString() {
        return "foothold svid:" + info.svid;
    }

    @Override
    public final boolean equals(Object object) {
        // Two footholds are equal when their svids match, consistent with hashCode;
        // footholds.remove in StreetManager relies on this.
        if (object != null && object instanceof Foothold) {
            Foothold another = (Foothold) object;
            return this.info.svid.equals(another.info.svid);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return info.svid.toString().hashCode();
    }

    /**
     * On a thumbnail failure, cancels all pending loads, dispatches event 9 and clears loading so
     * the next draw retries the thumbnail.
     */
    @Override
    public final void onError(Exception e) {
        e.printStackTrace();
        StreetLoader loader = StreetLoader.getInstance();
        loader.cancelAll();
        EventDispatcher.getInstance().dispatchEvent(9);
        synchronized (lock) {
            loading = false;
        }
    }

    @Override
    public final boolean decodeBytes(byte[] data) {
        Bitmap bmp = TextureUtils.decodeBytes(data);
        return setThumbnail(bmp);
    }

    @Override
    public final boolean decodeStream(InputStream in) {
        Bitmap bmp = TextureUtils.decodeStream(in);
        return setThumbnail(bmp);
    }

    /**
     * A null Bitmap dispatches event 9, clears loading so a later draw retries, and returns false.
     * Otherwise the Bitmap is stored for the next loadThumbnail and a redraw is requested.
     */
    private boolean setThumbnail(Bitmap bmp) {
        if (bmp == null) {
            EventDispatcher.getInstance().dispatchEvent(9);
            synchronized (lock) {
                loading = false;
            }
            return false;
        }
        synchronized (lock) {
            thumbnail = bmp;
            loading = false;
        }
        requestRedraw();// 下载完成后请求重绘
        return true;
    }

    /**
     * Sends this foothold as a data event, then event 20, which StreetView turns into a repaint
     * message.
     */
    private void requestRedraw() {
        EventDispatcher.getInstance().dispatchDataEvent(this);
        EventDispatcher.getInstance().dispatchEvent(20);
    }

}
