/*
 * FrameLayout that stacks a GL surface, a centred progress bar and a corner logo, and connects the
 * engine to a StreetListener. The constructor builds the views, initializes StreetManager and
 * installs a Handler on the constructing thread's looper. The first changed layout registers for
 * events 3, 9, 10 and 20, starts a frame timer and a poll timer, resumes rendering and loads the
 * last saved svid. onEvent turns events into Handler messages, listener calls or entries in
 * frameMessages and errorMessages, which FrameTask and PollTask receive with this view; detaching
 * undoes all of it and resets the shared singletons.
 */
package com.tencent.street;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.tencent.street.overlay.OverlayManager;

import java.util.LinkedList;
import java.util.Timer;

/**
 * 街景视图,继承自FrameLayout, 主要负责与引擎层的通讯
 * 
 */
public final class StreetView extends FrameLayout
implements View.OnTouchListener, EventDispatcher.EventListener {

    StreetGlView glView;
    private MapRenderer renderer;
    /**
     * Static, so getAppContext returns the context of the most recently constructed view; cleared
     * on detach.
     */
    private static Context appContext;
    private View loadingView;

    /**
     * Repaint messages the handler queues for FrameTask; created in onLayout, so null before the
     * first layout.
     */
    LinkedList<Message> frameMessages;
    /**
     * Static so postMessage works without an instance; null after detach, when postMessage does
     * nothing.
     */
    private static Handler handler;
    /**
     * Payloads of events 9 and 10, wrapped in Messages for PollTask.
     */
    LinkedList<Message> errorMessages;

    /**
     * Non-null from the first changed layout until detach; onLayout uses this to run its setup
     * once.
     */
    private Timer frameTimer;
    private Timer pollTimer;
    
    private ImageView logoView;
    private StreetListener listener;

    /**
     * A non-blank svid is saved here, so the first layout loads it; otherwise the last saved svid
     * is used.
     */
    public StreetView(Context context, String svid, StreetListener listener) {
        super(context);
        appContext = context;
        glView = new StreetGlView(context);
        loadingView = new ProgressBar(context);
        loadingView.setVisibility(View.INVISIBLE);
        logoView = new ImageView(context);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // Only exactly high density gets the hdpi logo; every other density gets the default one.
        if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
            logoView.setImageBitmap(AssetBitmapLoader.getInstance().loadBitmap("street_logo_hdpi.png"));
        } else {
            logoView.setImageBitmap(AssetBitmapLoader.getInstance().loadBitmap("street_logo.png"));
        }

        LayoutParams glParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        glParams.height = FrameLayout.LayoutParams.FILL_PARENT;
        glParams.width = FrameLayout.LayoutParams.FILL_PARENT;
        super.addView(glView, glParams);

        LayoutParams loadingParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        loadingParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        loadingParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        loadingParams.gravity = Gravity.CENTER;
        super.addView(loadingView, loadingParams);

        LayoutParams logoParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.LEFT | Gravity.BOTTOM);
        logoParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        logoParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        logoParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        super.addView(logoView, logoParams);

        StreetManager manager = StreetManager.getInstance();
        manager.init(appContext);
        float scale = getResources().getDisplayMetrics().density;
        OrbitCamera.getInstance().setDensity(scale);
        renderer = new MapRenderer();
        glView.setRenderer(renderer);
        // Frames are drawn only when a render is requested.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        glView.setOnKeyListener(renderer);

        // Message ids: 1 shows the progress bar, 2 hides it, 4 queues a repaint and 17 calls
        // onStreetLoaded.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 1:
                    /* 加载街景时显示进度条 */
                    loadingView.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    loadingView.setVisibility(View.GONE);
                    break;
                case 4:
                    // 重绘请求交由帧定时器处理
                    synchronized (frameMessages) {
                        frameMessages.add(msg);
                    }
                    break;
                case 17:
                    listener.onStreetLoaded();
                    break;
                default:
                    break;
                }
            }
        };
        StatManager.getInstance().init();
        if (!StringUtils.isBlank(svid)) {
            StreetManager.getInstance().saveLastSvid(svid);
        }
        this.listener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs on the first layout after the view is attached; a later resize keeps what it started.
        if (changed && frameTimer == null) {
            EventDispatcher.getInstance().addListener(10, this);
            EventDispatcher.getInstance().addListener(20, this);
            EventDispatcher.getInstance().addListener(9, this);
            EventDispatcher.getInstance().addListener(3, this);
            frameMessages = new LinkedList<Message>();
            frameTimer = new Timer(true);
            // FrameTask first runs after 500 ms, then every 16 ms.
            frameTimer.schedule(new FrameTask(StreetView.this), 500, 16);
            errorMessages = new LinkedList<Message>();
            pollTimer = new Timer(true);
            // PollTask first runs after 100 ms, then every 10 s.
            pollTimer.schedule(new PollTask(StreetView.this), 100, 10000);
            if (renderer != null) {
                renderer.resume();
            }
            glView.onResume();
            // Multi-level tiles are enabled only for screen type 5.
            boolean multiLevel = DeviceUtil.getScreenType(getContext()) == 5;
            StreetManager.getInstance().setMultiLevelSupported(multiLevel);
            // Shows the progress bar before the load begins.
            postMessage(1);
            String svid = StreetManager.getInstance().getLastSvid();
            StreetManager.getInstance().loadStreet(svid);
            // Touch handling is attached only after loading has begun.
            setOnTouchListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops rendering and both timers, hides the progress bar, unregisters this view, then
        // resets the camera, manager, stats and asset loader; StreetManager.release also cancels
        // all pending loads.
        glView.onPause();
        if (renderer != null) {
            renderer.pause();
        }
        if (frameTimer != null) {
            frameTimer.cancel();
            frameTimer = null;
        }
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        loadingView.setVisibility(View.GONE);
        EventDispatcher.getInstance().removeListener(10, this);
        EventDispatcher.getInstance().removeListener(20, this);
        EventDispatcher.getInstance().removeListener(9, this);
        EventDispatcher.getInstance().removeListener(3, this);
        StatManager.getInstance().save();
        if (frameMessages != null) {
            frameMessages.clear();
        }
        if (errorMessages != null) {
            errorMessages.clear();
        }
        EventDispatcher.getInstance().clearListeners();
        OrbitCamera.getInstance().reset();
        StreetManager.getInstance().release();
        StatManager.getInstance().reset();
        AssetBitmapLoader.getInstance().release();
        // From here on postMessage does nothing and getAppContext returns null.
        handler = null;
        appContext = null;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // Touches are not consumed while the progress bar is showing.
        if (loadingView != null && loadingView.isShown()) {
            return false;
        }
        return renderer.onTouch(view, event);
    }

    /**
     * Posts with zero delay to the handler's thread, so loader and GL threads can call it; the
     * message is dropped when no view is live.
     */
    public static void postMessage(int id) {
        Message msg = new Message();
        msg.what = id;
        if (handler != null) {
            handler.sendMessageDelayed(msg, 0);
        }
    }

    @Override
    public void onEvent(int eventId, Object obj) {
        switch (eventId) {
        case 3:
            if(this.listener != null){
                this.listener.onLoadOverlay((OverlayManager) obj);
            }
            break;
        // Events 9 and 10 both hide the progress bar, notify the listener and queue the payload
        // for PollTask; the listener's return value is ignored.
        case 9:
            postMessage(2);
            if(this.listener != null){
                this.listener.onNetException();
            }
            synchronized (errorMessages) {
                Message msg = new Message();
                msg.obj = obj;
                errorMessages.add(msg);
            }
            break;
        case 10:
            postMessage(2);
            if(this.listener != null){
                this.listener.onParserException();
            }
            synchronized (errorMessages) {
                Message msg = new Message();
                msg.obj = obj;
                errorMessages.add(msg);
            }
            break;
        case 20:
            // A redraw request becomes message 4, which the handler queues for the frame timer.
            postMessage(4);
            break;
        default:
            break;
        }
    }
    
    public static String getSavedSvid(){
        return StreetManager.getInstance().getLastSvid();
    }
    
    public static Context getAppContext(){
        return appContext;
    }

    // 显示进度条并重新加载上次保存的街景
    static void reloadLastStreet() {
        postMessage(1);
        String svid = StreetManager.getInstance().getLastSvid();
        // Reuses a cached foothold when one exists; otherwise loads over the network.
        StreetManager.getInstance().restoreStreet(svid);
    }
}
