/*
 * Lazily created singleton that owns the texture caches, the overlay manager, the loaded footholds
 * and a cache of panorama models. loadStreet reuses a foothold with the same svid or starts a
 * StreetInfoTask whose callback inflates and parses the response, builds a Foothold from one or
 * two model levels and publishes it with event 13. When event 14 delivers a foothold, it becomes
 * current and the overlays and title are rebuilt. drawStreet and drawOverlays render through the
 * current foothold and the OverlayManager. init must run first, since it creates every collection
 * and registers for events 11 and 14.
 */
package com.tencent.street;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;

import com.tencent.street.data.Point;
import com.tencent.street.data.StreetInfo;
import com.tencent.street.overlay.OverlayManager;
import com.tencent.street.overlay.RoadNameOverlay;
import com.tencent.street.overlay.RoadOverlay;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.InflaterInputStream;

import javax.microedition.khronos.opengles.GL10;

/**
 * Street管理器,负责Street数据加载,缓存,绘制进度调度
 * 
 */
public final class StreetManager implements EventDispatcher.EventListener {

    /**
     * Cleared and refilled under its own monitor.
     */
    private OverlayManager overlays;

    /**
     * Holds tile and thumbnail textures; it is passed to Foothold.draw and sent with event 13.
     */
    private TextureCache textureCache;
    private TextureCache overlayTextureCache;
    /**
     * Oldest first: createFoothold appends, findFoothold moves a hit to the end, and trimFootholds
     * drops index 0.
     */
    private ArrayList<Foothold> footholds;
    /**
     * Models keyed by projectionId*10+levelId, shared by every foothold with the same projection
     * and level.
     */
    private HashMap<Integer, PanoramaSource> modelCache;
    
    /**
     * Foothold being drawn; null until event 14 arrives and again after release.
     */
    private Foothold current;
    /**
     * When true, each new foothold gets a second level, and event 11 picks between the levels by
     * zoom.
     */
    private boolean multiLevel;

    private Context context;
    
    /**
     * Image sizes for level 0 and level 1, indexed by levelId in createFoothold.
     */
    public static final int[] levelSizes = { 1000, 900 };
    private static StreetManager instance;
    

    private StreetManager() {
        // Singleton Constructor
    }

    public static StreetManager getInstance() {
        if (instance == null) {
            instance = new StreetManager();
        }
        return instance;
    }
    
    /**
     * Replaces every collection, so calling it again drops earlier footholds and cached models.
     */
    public final void init(Context context) {
        this.context = context;
        overlays = new OverlayManager();
        textureCache = new TextureCache();
        overlayTextureCache = new TextureCache();
        modelCache = new HashMap<Integer, PanoramaSource>();
        footholds = new ArrayList<Foothold>();
        EventDispatcher.getInstance().addListener(11, this);
        EventDispatcher.getInstance().addListener(14, this);
    }
    
    /**
     * Cancels all loads, unregisters from events 11 and 14 and empties the footholds, overlays and
     * model cache; the texture caches are left alone, and releaseTextures frees them with a GL
     * context. The null checks let it run before init.
     */
    public final void release() {
        StreetLoader.getInstance().cancelAll();
        EventDispatcher.getInstance().removeListener(11, this);
        EventDispatcher.getInstance().removeListener(14, this);
        current = null;
        if(footholds != null){
            synchronized (footholds) {
                for (Foothold fh : footholds) {
                    fh.release();
                }
            }
            footholds.clear();
        }
        if(overlays != null){
            synchronized (overlays) {
                overlays.clear();
            }
        }
        if(modelCache != null){
            modelCache.clear();
        }
    }

    public final void setMultiLevelSupported(boolean multiLevel) {
        this.multiLevel = multiLevel;
    }
    
    /**
     * Any non-blank mclevel0 selects the cube model; everything else is a sphere.
     */
    public static ModelType projectionOf(StreetInfo info) {
        if (!StringUtils.isBlank(info.mclevel0)) {
            return ModelType.CUBE;
        } else {
            return ModelType.SPHERE;
        }
    }

    final void drawStreet(GL10 gl) {
        if (current != null) {
            current.draw(gl, textureCache);
        }
        // Called every frame, even when no foothold is current.
        textureCache.deleteTextures(gl);
    }
    
    final void drawOverlays(GL10 gl) {
        overlays.draw(gl, overlayTextureCache);
        overlayTextureCache.deleteTextures(gl);
    }
    
    final boolean handleTouch(MotionEvent event) {
        if (overlays != null) {
            return overlays.onTouch(event);
        } else {
            return false;
        }
    }
    final boolean handleTap(float x, float y) {
        if(overlays != null){
            return overlays.onTap(x, y);
        }
        return false;
    }

    /**
     * Evicts the oldest foothold but always keeps at least one; each call removes at most one.
     */
    final void trimFootholds() {
        synchronized (footholds) {
            if (footholds.size() <= 1) {
                return;
            }
            footholds.remove(0).release();
        }
    }

    public final void releaseTextures(GL10 gl) {
        textureCache.flush(gl);
        overlayTextureCache.flush(gl);
    }

    public final float getScale() {
        if (current != null) {
            return current.getInfo().getScale();
        } else {
            // 5.0 is the scale reported before any foothold is current.
            return 5.0f;
        }
    }

    private void setActiveLevel(int target) {
        if(current != null){
            current.selectLevel(target);
        }
    }
    public final StreetInfo getCurrentInfo() {
        if(current != null){
            return current.getInfo();
        } else {
            return null;
        }
    }
    
    /**
     * Ignores blank svids. The svid is saved and event 11 dispatched before the lookup, so level
     * selection runs on every load. A cached foothold is republished at once; otherwise a network
     * task is started and its callback builds the foothold.
     */
    public final void loadStreet(String svid) {
        if(svid == null || svid.trim().length() == 0){
            return ;
        }
        StatManager.getInstance().increment("A_SV_E_S_F");
        saveLastSvid(svid);
        
        EventDispatcher.getInstance().dispatchEvent(11);
        
        Foothold existing = findFoothold(svid);
        if(existing != null){
            notifyFootholdReady(existing);
        } else {
            StreetLoader loader = StreetLoader.getInstance();
            
            TileLoadCallback callback = new TileLoadCallback() {
                @Override
                public boolean decodeStream(InputStream in) {
                    // The response body is zlib-compressed and inflated before parsing.
                    InflaterInputStream inflaterIn = new InflaterInputStream(in);
                    StreetInfo info = (StreetInfo) StreetInfoParser.parse(inflaterIn);
                    if (info == null) {
                        // A null parse result dispatches event 10, which StreetView reports
                        // through onParserException.
                        EventDispatcher.getInstance().dispatchEvent(10);
                        return false;
                    } else {
                        Foothold foothold = createFoothold(info);
                        notifyFootholdReady(foothold);
                        return true;
                    }
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    // Only a NetException produces an event, carrying its error type with event 9;
                    // other exceptions are only printed.
                    if (e instanceof NetException) {
                        NetException ne = (NetException) e;
                        int errorType = ne.getErrorType();
                        EventDispatcher.getInstance().dispatchEventData(9, errorType);
                    }
                }

                @Override
                public boolean decodeBytes(byte[] data) {
                    ByteArrayInputStream in = new ByteArrayInputStream(data);
                    // Byte payloads go through the same inflate-and-parse path as streams.
                    return this.decodeStream(in);
                }
            };
            
            StreetInfoTask task = new StreetInfoTask(loader, svid, callback);
            task.start();
        }
    }

    private void notifyFootholdReady(Foothold foothold){
        // Receivers get a two-element array holding the foothold and the tile texture cache.
        Object[] result = new Object[]{foothold, textureCache};
        EventDispatcher.getInstance().dispatchEventData(13, result);
    }

    /**
     * Requires a current foothold. Moves only when the target's bearing is within 60 degrees of
     * the camera yaw: it then sends distance and compass with event 1 and loads the target svid;
     * otherwise it dispatches event 8 and stays put.
     */
    public final void moveTo(Point target) {
        // step1: 计算目标方位角
        StreetInfo orig = getCurrentInfo();
        double oriX = orig.orix;
        double oriY = orig.oriy;
        double targetX = target.x;
        double targetY = target.y;
        double targetAngle = GeoUtils.bearing(oriX, oriY, targetX, targetY);

        // step2: 判断夹角
        float orbitAngle = OrbitCamera.getInstance().getYaw();
        double angle = GeoUtils.angleDiff(targetAngle - orbitAngle);
        if (angle <= 60) {
        	// step3: 计算移动距离
            float distance = (float) GeoUtils.distance(targetX, targetY, oriX, oriY);
            // Uses the raw difference, not the normalized angle: bearing 100 and yaw 80 give 360 -
            // 20 = 340.
            float compass = (float) (360 - (targetAngle - orbitAngle));
            float[] moveInfo = new float[] { distance, compass };
            EventDispatcher.getInstance().dispatchEventData(1, moveInfo);
            loadStreet(target.svid);
        } else {
			EventDispatcher.getInstance().dispatchEvent(8);
        }
    }

    /**
     * Returns the last entry whose svid matches, or null. A hit is moved to the end, so
     * trimFootholds, which removes index 0, takes it last.
     */
    private Foothold findFoothold(String svid) {
        synchronized (footholds) {
            Foothold cached = null;
            for (Foothold foothold : footholds) {
                if (svid.equals(foothold.getInfo().svid)) {
                    cached = foothold;
                }
            }
            if (cached != null) {
                footholds.remove(cached);
                footholds.add(cached);
            }
            return cached;
        }
    }

    /**
     * Always builds level 0 at 1000 px; with multiLevel, a level 1 at 900 px is added, so the
     * Foothold gets one or two levels.
     */
    private Foothold createFoothold(StreetInfo info) {
        synchronized(footholds){
            Foothold foothold;
            int projectionId = info.proj_type;
            ArrayList<PanoramaSource> faceInfos = new ArrayList<PanoramaSource>();
            PanoramaSource levelA = getModelAdapter(projectionId, 0, levelSizes[0], info);
            faceInfos.add(levelA);
            if (multiLevel) {
                PanoramaSource levelB = getModelAdapter(projectionId, 1, levelSizes[1], info);
                faceInfos.add(levelB);
            }
            foothold = new Foothold(info, faceInfos);
            footholds.add(foothold);   
            return foothold;
        }
    }

    /**
     * On a miss, builds the model from this info's specs and caches it; later infos with the same
     * key reuse it whatever their own specs. Projection 2, level 1 gives key 21, and levelId 0 or
     * 1 keeps keys distinct.
     */
    private PanoramaSource getModelAdapter(int projectionId, int levelId, int imageSize, StreetInfo info) {
        int cachedId = projectionId * 10 + levelId;
        PanoramaSource cached = null;
        if (!modelCache.containsKey(cachedId)) {
            ModelType projectionType = projectionOf(info);
            String level0Spec = null;
            String level1Spec = null;
            int mmsize = 0;
            int level = 0;
            int step = 0;
            // Defaults for mmsize, level and step: cube 12, 2, 1; sphere 8, 4, 2.
            switch (projectionType) {
                case CUBE:
                    level0Spec = info.mclevel0;
                    level1Spec = info.mclevel1;
                    mmsize = 12;
                    level = 2;
                    step = 1;
                    break;
                case SPHERE:
                    level0Spec = info.mlevel0;
                    level1Spec = info.mlevel1;
                    mmsize = 8;
                    level = 4;
                    step = 2;
                    break;
                default:
                    // never into here
            }
            String textureSize = null;
            // Level 0 triples step and level 1 doubles it, so sphere level 0 gets 6 and cube level
            // 1 gets 2.
            switch (levelId) {
                case 0:
                    step *= 3;
                    textureSize = level0Spec;
                    break;
                case 1:
                    step *= 2;
                    textureSize = level1Spec;
                    break;
                default:
                    // never into here
            }
            // A spec such as "3*16" overrides the defaults: the part before * becomes level (3)
            // and the part after becomes mmsize (16). A blank spec keeps the defaults; a spec
            // without * throws.
            if (!StringUtils.isBlank(textureSize)) {
                String nums[] = textureSize.split("\\*");
                mmsize = Integer.parseInt(nums[1]);
                level = Integer.parseInt(nums[0]);
            }
            // The same step is passed for both trailing arguments.
            cached = ModelFactory.create(projectionType, imageSize, mmsize, level, step, step);
            modelCache.put(cachedId, cached);
        } else {
            cached = modelCache.get(cachedId);
        }
        return cached;
    }


    @Override
    public void onEvent(int eventId, Object obj) {
        switch (eventId) {
        // Makes the delivered foothold current and replaces the overlays with a road-name overlay
        // and a road overlay for it, publishing them with event 3. It then sends the title with
        // event 18 and dispatches event 4.
        case 14:
            Foothold foothold = (Foothold) obj;
            if (footholds != null) {
                synchronized (footholds) {
                    current = foothold;
                    StreetInfo info = current.getInfo();
                    synchronized (overlays) {
                        overlays.clear();
                        overlays.addOverlay(new RoadNameOverlay(info));
						RoadOverlay roadOverlay = new RoadOverlay(info.svid,
								info.forward_step, info.roadList,
								info.vpointList);
						overlays.addOverlay(roadOverlay);
                        EventDispatcher.getInstance().dispatchEventData(3, overlays);
                    }
                    // 更新标题
					String title = "";
					if (current == null) {
						title = "";
					} else {
						StreetInfo streetInfo = current.getInfo();
						if (streetInfo == null) {
							title = "";
						} else {
							String roadName = streetInfo.getDisplayName();
							// A display name of "na", in any case, counts as no name; any blank
							// title falls back to the default title below.
							if (roadName.equalsIgnoreCase("na")) {
								title = "";
							} else {
								title = roadName;
							}
						}
					}
					if (StringUtils.isBlank(title)) {
						title = "Acme街景地图";
					}
                    
					EventDispatcher.getInstance().dispatchEventData(18, title);
                }
                EventDispatcher.getInstance().dispatchEvent(4);
            }
            break;

        // On each load start in multi-level mode, shows both levels at maximum zoom and only level
        // 0 otherwise, then requests a redraw with event 20.
        case 11:
            if (multiLevel) {
                if (OrbitCamera.getInstance().isAtMaxZoom()) {
                    setActiveLevel(1);
                } else {
                    setActiveLevel(0);
                }
                EventDispatcher.getInstance().dispatchEvent(20);
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Unlike loadStreet, a cached foothold is republished without saving the svid or dispatching
     * event 11.
     */
    final void restoreStreet(String svid){
        Foothold foothold = findFoothold(svid);
        if(foothold != null){
            notifyFootholdReady(foothold);
        } else {
            loadStreet(svid);
        }
    }
    
    public final void saveLastSvid(String svid){
        // commit writes synchronously before returning.
        getPrefs().edit().putString("svid", svid).commit();
    }
    
    public final String getLastSvid(){
        String fallback = "";
        // An empty string comes back when nothing was saved; loadStreet ignores it.
        return getPrefs().getString("svid", fallback);
    }
    
    private SharedPreferences getPrefs(){
        // Needs the context set by init.
        return context.getSharedPreferences("soso_street_sp", Context.MODE_PRIVATE);
    }
}
