/*
 * Renders a street-level panorama with OpenGL and turns touches and dispatcher events into camera
 * motion. Code off the GL thread queues GlTask objects under the glTasks lock, and onDrawFrame
 * drains them on the GL thread before drawing. Camera state lives in OrbitCamera and scenery in
 * StreetManager. Zoom slides and flings advance one step per frame: each frame ends by dispatching
 * event 6, and its handler queues the next step until the animation ends. Walk mode, entered on
 * event 1, draws walkScene instead of overlays and ends once both events 2 and 4 have arrived.
 */
package com.tencent.street;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.nio.IntBuffer;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class MapRenderer
  implements GLSurfaceView.Renderer, View.OnKeyListener, View.OnTouchListener, EventDispatcher.EventListener, GestureInput.GestureCallback
{
  /**
   * Drawn instead of StreetManager overlays while inWalkMode is set.
   */
  private TipModel walkScene = new TipModel();
  private boolean inWalkMode;
  /**
   * Guards footholdReady and footholdRequested, which the event 2 and 4 handlers update together.
   */
  private byte[] footholdLock = new byte[1];
  private boolean footholdReady;
  private boolean footholdRequested;
  private float baseX;//X轴上的基准
  private float baseY;//Y轴上的基准
  
  /**
   * At most one fling and one slide exist at a time. Null means idle, and both are read and
   * replaced under animationLock.
   */
  private Fling flingState;//抛动状态
  private MapRenderer.Slide slideState;//滑动状态
  private byte[] animationLock = new byte[1];
  /**
   * Filled from any thread and emptied at the start of each frame, always under its own monitor.
   */
  private LinkedList<GlTask> glTasks = new LinkedList();//待在GL线程执行的任务
  private GestureDetector gestureDetector;//手势检测

  private GestureInput inputController;//手势输入控制

  /**
   * Pivot for zoom steps, set by a pinch start or a double tap. It is cleared on touch release and
   * when a slide finishes; while null, steps use plain zoom.
   */
  private PointF focusPoint = null;

  /**
   * When non-null, the next frame captures the screen once and then clears it.
   */
  private ScreenshotCallback screenshotCallback;//截屏回调

  public MapRenderer()
  {
    this.gestureDetector = new GestureDetector(new GestureListener());
    this.inputController = new GestureInput(this);
  }

  public final void resume()
  {
    // Registers the same six event ids that pause removes and queues a zoom reset for the next
    // frame. If walk mode was still on, it is ended here.
    EventDispatcher dispatcher = EventDispatcher.getInstance();
    dispatcher.addListener(1, this);
    dispatcher.addListener(2, this);
    dispatcher.addListener(4, this);
    dispatcher.addListener(8, this);
    dispatcher.addListener(13, this);
    EventDispatcher.getInstance().addListener(6, this);
    queueGlTask(new GlTask()
    {
      @Override
      public final void execute(GL10 gl)
      {
        OrbitCamera.getInstance().resetZoom(gl);
      }
    });
    if (this.inWalkMode)
      startFootholdWalk();
  }

  public final void pause()
  {
    EventDispatcher dispatcher = EventDispatcher.getInstance();
    dispatcher.removeListener(1, this);
    dispatcher.removeListener(2, this);
    dispatcher.removeListener(4, this);
    dispatcher.removeListener(8, this);
    EventDispatcher.getInstance().removeListener(6, this);
    EventDispatcher.getInstance().removeListener(13, this);
  }

  private void queueGlTask(GlTask glHandler)
  {
    synchronized (this.glTasks)
    {
      this.glTasks.add(glHandler);
      return;
    }
  }

  public final void zoomIn()
  {
    // A zero delta from the camera starts no animation.
    float total = OrbitCamera.getInstance().getZoomDeltaPrev();
    if (total != 0.0F)
      startZoomAnimation(total);
  }

  public final void zoomOut()
  {
    float total = OrbitCamera.getInstance().getZoomDeltaNext();
    if (total != 0.0F)
      startZoomAnimation(total);
  }

  private void startZoomAnimation(float total)
  {
    synchronized (this.animationLock)
    {
      // A zoom request is ignored while a slide runs. The signed total becomes eased steps of
      // total/10, and progress is tracked by magnitude. For total = -2, distance is -0.2 and the
      // slide ends once movedDistance reaches 2.
      if (this.slideState != null)
        return;

      MapRenderer.Slide slide = new MapRenderer.Slide();
      this.slideState = slide;
      MapRenderer.Slide animator = this.slideState;
      animator.startTime = System.currentTimeMillis();
      this.slideState.distance = (total / 10.0F);
      this.slideState.movedDistance = 0.0F;
      this.slideState.totalDistance = Math.abs(total);
      queueGlTask(createSlideTask(this.slideState));
    }
  }

  private static void requestRender()
  {
    // Dispatches event 20, the same event onSurfaceChanged sends after a resize.
    EventDispatcher.getInstance().dispatchEvent(20);
  }

  private static void clearScreen(GL10 gl)
  {
    gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
  }

  //当一个surface被创建时OpenGL调用，例如当你的应用开始后，锁屏又返回来的时候
  public final void onSurfaceCreated(GL10 gl10, EGLConfig config)
  {
    clearScreen(gl10);

    gl10.glShadeModel(7425);
    gl10.glClearDepthf(1.0F);
    gl10.glEnable(2929);
    gl10.glDepthFunc(515);
    gl10.glEnable(3042);
    gl10.glBlendFunc(770, 771);
    gl10.glHint(3152, 4354);
    gl10.glEnable(2848);
    gl10.glHint(3154, 4354);
    // Runs for each new GL surface, so StreetManager releases its textures here instead of reusing
    // them.
    StreetManager.getInstance().releaseTextures(gl10);
  }

  //当这个GLSurfaceView的大小发生改变时调用，比如从移动设备它将被旋转
  public final void onSurfaceChanged(GL10 gl10, int width, int height)
  {
    gl10.glMatrixMode(5889);
    gl10.glLoadIdentity();

    // The cast keeps the fraction: 1080 by 1920 gives 0.5625. The near plane is 1 and the far
    // plane 1500.
    float aspectRatio = (float) width / height;

    OrbitCamera.getInstance().setViewport(gl10, width, height);
    OrbitCamera.getInstance().setPerspective(gl10, aspectRatio, 1.0F, 1500.0F);

    this.walkScene.layoutTip();
    EventDispatcher.getInstance().dispatchEvent(20);
  }

  public final void onDrawFrame(GL10 gl10)
  {
    // Queued tasks run first, so their camera changes show in this frame. A task that queues
    // another re-enters this monitor, and because size is re-read each pass, the new task also
    // runs before the clear.
    synchronized (this.glTasks)
    {
      for (int i = 0; i < this.glTasks.size(); ++i)
      {
        GlTask glTask = this.glTasks.get(i);
        glTask.execute(gl10);
      }
      this.glTasks.clear();
    }

    gl10.glMatrixMode(5888);
    gl10.glClear(16640);
    clearScreen(gl10);

    gl10.glFrontFace(2305);
    gl10.glEnable(2884);
    gl10.glCullFace(1029);
    gl10.glEnableClientState(32884);

    float yaw = OrbitCamera.getInstance().getYaw();
    float pitch = OrbitCamera.getInstance().getPitch();

    if (this.baseX == 0.0F)
      this.baseX = yaw;

    if (this.baseY == 0.0F)
      this.baseY = pitch;

    // The view is rebuilt each frame: reset, rotated by pitch and then yaw, and finally
    // translated, so the order of these calls matters.
    OrbitCamera.getInstance().resetView(gl10);
    OrbitCamera.getInstance().rotateView(gl10, pitch, 1.0F, 0.0F);
    OrbitCamera.getInstance().rotateView(gl10, yaw, 0.0F, 1.0F);
    OrbitCamera.getInstance().translateView(gl10);

    StreetManager.getInstance().drawStreet(gl10);

    // Capturing here, after the street but before walkScene or overlays, keeps those out of the
    // image. Clearing the callback limits the capture to one frame.
    if (this.screenshotCallback != null)
    {
      captureScreen(gl10);
      this.screenshotCallback = null;
    }

    if (this.inWalkMode)
      this.walkScene.drawTip(gl10);
    else
      StreetManager.getInstance().drawOverlays(gl10);

    gl10.glDisableClientState(32884);
    gl10.glDisable(2884);

    // Event 6 is how this class advances slides and flings once per frame.
    EventDispatcher.getInstance().dispatchEvent(6);
  }

  private void startFootholdWalk()
  {
    // The flags and walk mode are reset at once, while the texture delete, zoom reset and foothold
    // trim wait for the GL thread. The render request makes sure a frame runs to execute them.
    this.footholdReady = false;
    this.footholdRequested = false;
    this.inWalkMode = false;

    queueGlTask(new GlTask()
    {
      @Override
      public final void execute(GL10 gl)
      {
        walkScene.deleteTexture(gl);
        OrbitCamera.getInstance().resetZoom(gl);
        StreetManager.getInstance().trimFootholds();
        StreetView.postMessage(2);
      }
    });
    requestRender();
  }

  public final boolean onTouch(View view, MotionEvent event)
  {
    boolean retVal;

    // In walk mode touches are not consumed and no gesture runs.
    if (this.inWalkMode)
    {
      retVal = false;

      return retVal;
    }

    // Any touch stops a running fling. reset sets both velocities to -1, so a step already queued
    // with this object moves nothing.
    synchronized (this.animationLock)
    {
      if (this.flingState != null)
      {
        this.flingState.reset();
        this.flingState = null;
      }
    }

    // Handlers are tried in order and the first to consume the event wins. The gesture detector
    // only sees events that StreetManager and GestureInput declined.
    boolean onActionDown = StreetManager.getInstance().handleTouch(event);

    if (!onActionDown)
      onActionDown = this.inputController.handleTouch(event);
    if (!onActionDown)
      onActionDown = this.gestureDetector.onTouchEvent(event);

    requestRender();
    return onActionDown;
  }

  public final boolean onKey(View view, int keyCode, KeyEvent event)
  {
    return false;
  }

  public final void fling(float velocityX, float velocityY)
  {
    synchronized (this.animationLock)
    {
      // A new fling is ignored while one runs. Velocities scale with the field of view, and only
      // the larger axis is kept; the other becomes -1, which the fling task skips. Equal
      // magnitudes keep both axes.
      if (this.flingState != null)
        return;

      float fieldOfView = OrbitCamera.getInstance().getFieldOfView();
      velocityX *= fieldOfView;
      velocityY *= fieldOfView;

      if (Math.abs(velocityX) > Math.abs(velocityY))
        velocityY = -1.0F;
      else if (Math.abs(velocityY) > Math.abs(velocityX))
        velocityX = -1.0F;

      long timeNow = System.currentTimeMillis();
      MapRenderer.Fling fling = new MapRenderer.Fling();
      this.flingState = fling;
      MapRenderer.Fling flinger = this.flingState;
      flinger.startTime = timeNow;
      this.flingState.velocityX = velocityX;
      this.flingState.velocityY = velocityY;
      queueGlTask(createFlingTask(this.flingState));
    }
  }

  private static float getPixelScale()
  {
    float fieldOfView = OrbitCamera.getInstance().getFieldOfView();
    float totalHeight = OrbitCamera.getInstance().getViewport()[3];
    // Field of view per pixel of viewport height: 60 over 1200 gives 0.05.
    return fieldOfView / totalHeight;
  }

  //在触屏松开时调用
  @Override
  public final void onTouchReleased()
  {
    this.focusPoint = null;
  }

  //在用户按下时第一根进行缩放的接触点创建时调用
  @Override
  public final void onPinchStart(float center1X, float center1Y, float center2X, float center2Y)
  {
    float pinchCenterX = (center1X + center2X) / 2.0F;
    float pinchCenterY = (center1Y + center2Y) / 2.0F;
    this.focusPoint = new PointF(pinchCenterX, pinchCenterY);
  }

  //双指缩放
  @Override
  public final boolean onZoomStep(double distBetweenPoints)
  {
    // The step is the range over 720, times the pinch distance, negated. With a range of 72 and a
    // distance of 10, the step is -1.
    float zoomPerPixel = OrbitCamera.getInstance().getZoomRange() / 720.0F;

    final float step = (float)(-distBetweenPoints * zoomPerPixel);
    
    queueGlTask(new GlTask()
    {
      @Override
      public final void execute(GL10 gl)
      {
        // focusPoint is read once when the task runs, not when it is queued, so a release in
        // between switches to a plain zoom.
        PointF focus = MapRenderer.this.focusPoint;
        if (focus != null)
          OrbitCamera.getInstance().dragView(gl, step, focus.x, focus.y);
        else
          OrbitCamera.getInstance().zoom(gl, step);
      }
    });
    return true;
  }

  @Override
  public final void onEvent(int eventType, final Object eventData)
  {
    switch (eventType)
    {
    default:
      break;
    case 13:
      // Event 13 carries an Object array of a Foothold and a TextureCache. The thumbnail refresh
      // must run on the GL thread.
      final Object[] datas = (Object[])eventData;
      final Foothold pendingFoothold = (Foothold)datas[0];//内容，虽然声明为object
      final TextureCache textureCache = (TextureCache)datas[1];//内容

      queueGlTask(new GlTask()
      {
        @Override
        public final void execute(GL10 gl)
        {
          pendingFoothold.refreshThumbnail(gl, textureCache);
        }
      });
      requestRender();
      break;
    case 1:
      // Event 1 carries the move distance and direction. It enters walk mode and passes the
      // current pitch to walkScene.
      float[] delta = (float[])eventData;
      float moveDistance = delta[0];
      float moveDir = delta[1];
      StreetManager.getInstance().getScale();
      this.walkScene.setMove(moveDistance, moveDir, OrbitCamera.getInstance().getPitch());
      this.inWalkMode = true;
      requestRender();
      break;
    case 2:
      synchronized (this.footholdLock)
      {
        // Event 2 records the request. If event 4 already marked the foothold ready, walk mode
        // ends now; otherwise message 1 is posted and event 4 ends it later.
        this.footholdRequested = true;

        if (this.footholdReady)
        {
          startFootholdWalk();
          break;
        }
        if ((this.footholdRequested) && (!this.footholdReady))
        {
          StreetView.postMessage(1);
        }
        break;
      }
    case 4:
      StreetView.postMessage(2);
      StreetView.postMessage(17);
      // Event 4 counts only while in walk mode: it marks the foothold ready and ends walk mode if
      // event 2 was already received. So both events are needed, in either order.
      synchronized (this.footholdLock)
      {
        if (this.inWalkMode)
        {
          this.footholdReady = true;
          new StringBuilder("isFootholdReady:").append(this.footholdReady);

          if (this.footholdRequested)
            startFootholdWalk();
        }
      }
      requestRender();
      break;
    case 8:
      zoomOut();
      break;
    case 6:
      synchronized (this.animationLock)
      {
        // A slide stops once its accumulated movement reaches the total, and the pivot is dropped
        // with it. Otherwise the next step is queued and another frame requested. A fling stops
        // 500 ms after it started.
        if (this.slideState != null)
          if (this.slideState.movedDistance >= this.slideState.totalDistance)
          {
            this.slideState = null;
            this.focusPoint = null;
          }
          else
          {
            queueGlTask(createSlideTask(this.slideState));
            requestRender();
          }

        if (this.flingState != null)
        {
          long timeElapsed = System.currentTimeMillis() - this.flingState.startTime;

          if (timeElapsed > 500L)
          {
            this.flingState = null;
          }
          else 
          {
            queueGlTask(createFlingTask(this.flingState));
            requestRender();
          }
        }
      }
    }
  }

  private GlTask createFlingTask(MapRenderer.Fling param)
  {
    return new GlTask()
    {
      @Override
      public final void execute(GL10 gl)
      {
        // Each step rotates by the negated eased value, with the velocity as start and its
        // negation as change over 500 ms. An axis holding -1 is left alone.
        long timeDiff = System.currentTimeMillis() - param.startTime;
        double easeX;
        float rotateY;

        if (param.velocityX != -1.0F)
        {
          easeX = Easing.ease(timeDiff, param.velocityX, -param.velocityX, 500L);
          rotateY = -(float)easeX;
          OrbitCamera.getInstance().addYaw(rotateY);
        }

        if (param.velocityY != -1.0F)
        {
          double easeY = Easing.ease(timeDiff, param.velocityY, -param.velocityY, 500L);
          float rotateX = -(float)easeY;
          OrbitCamera.getInstance().addPitch(rotateX);
        }
      }
    };
  }

  private GlTask createSlideTask(MapRenderer.Slide param)
  {
    return new GlTask()
    {
      @Override
      public final void execute(GL10 gl)
      {
        // Each step moves by an eased part of distance over 300 ms and adds its magnitude to
        // movedDistance, which the event 6 handler compares with totalDistance. focusPoint is read
        // when the step runs.
        long timeDiff = System.currentTimeMillis() - param.startTime;
        double dist = Easing.ease(timeDiff, 0.0F, param.distance, 300L);
        MapRenderer.Slide slide = param;
        double absoluteDist = Math.abs(dist);
        slide.movedDistance = (float)(slide.movedDistance + absoluteDist);

        PointF focus = MapRenderer.this.focusPoint;
        if (focus != null)
          OrbitCamera.getInstance().dragView(gl, (float)dist, focus.x, focus.y);
        else
          OrbitCamera.getInstance().zoom(gl, (float)dist);
      }
    };
  }

  private static Bitmap captureScreen(GL10 gl)
  {
    // Reads the viewport as RGBA bytes, one int per pixel, into two width-by-height arrays.
    // Returns null if bitmap creation throws or runs out of memory.
    int width = OrbitCamera.getInstance().getViewport()[2];
    int height = OrbitCamera.getInstance().getViewport()[3];
    int[] glPixels = new int[width * height];
    int[] bitmapPixels = new int[width * height];
    IntBuffer pixelBuffer = IntBuffer.wrap(glPixels);
    pixelBuffer.position(0);

    gl.glReadPixels(0, 0, width, height, 6408, 5121, pixelBuffer);

    //交换红蓝通道并上下翻转
    for (int row = 0; row < height; ++row)
      for (int col = 0; col < width; ++col)
      {
        // Bits 16-23 and 0-7 trade places and the rest stay, so 0x11223344 becomes 0x11443322. GL
        // row 0 lands in the last bitmap row.
        int color = glPixels[(row * width + col)];
        int blue = color >> 16 & 0xFF;
        int red = color << 16 & 0xFF0000;
        bitmapPixels[((height - row - 1) * width + col)] = (red | blue | color & ~0xFF00FF);
      }

    try
    {
      return Bitmap.createBitmap(bitmapPixels, width, height, Bitmap.Config.RGB_565);
    }
    catch (Exception e)
    {
      return null;
    }
    catch (OutOfMemoryError e)
    {
    }
    return null;
  }

  public static abstract interface ScreenshotCallback
  {
  }

  /**
   * Work that needs the GL thread and its GL10, run and discarded by onDrawFrame.
   */
  private static abstract interface GlTask
  {
    public abstract void execute(GL10 gl);
  }

  private final class Slide
  {
    private long startTime;
    private float distance;//滑动的距离
    private float movedDistance;//已经滑动的距离
    /**
     * Magnitude of the requested zoom change; the slide ends when movedDistance reaches it.
     */
    private float totalDistance;

    private Slide()
    {
    }
  }

  private final class Fling
  {
    private long startTime;
    /**
     * -1 on either axis means that axis does not move.
     */
    private float velocityX;
    private float velocityY;

    private Fling()
    {
    }

    final void reset()
    {
      this.velocityX = -1.0F;
      this.velocityY = -1.0F;
    }
  }

  private final class GestureListener extends GestureDetector.SimpleOnGestureListener
  {
    private GestureListener()
    {
    }

    /**
     * Returning true marks the down event as consumed, so the view keeps receiving the rest of the
     * gesture.
     */
    public final boolean onDown(MotionEvent motionEvent)
    {
      boolean retVal;
      retVal = true;
      return retVal;
    }

    public final boolean onDoubleTap(MotionEvent event)
    {
      float x = event.getX();
      float y = event.getY();

      MapRenderer.this.focusPoint = new PointF(x, y);

      // At maximum zoom the previous zoom delta is used, otherwise the next one. Returning false
      // leaves the tap unconsumed.
      if (OrbitCamera.getInstance().isAtMaxZoom())
      {
        MapRenderer.this.zoomIn();
      }
      else
      {
        MapRenderer.this.zoomOut();
      }
      return false;
    }

    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
      float scale = MapRenderer.getPixelScale();
      // 5000 px/s at a pixel scale of 0.05 gives 0.05, which fling then multiplies by the field of
      // view.
      velocityX = velocityX / 5000.0F * scale;
      velocityY = velocityY / 5000.0F * scale;
      MapRenderer.this.fling(velocityX, velocityY);

      return true;
    }

    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
      if ((e1 == null) || (e2 == null))
        return false;

      float absX = Math.abs(e2.getX() - e1.getX());
      float absY = Math.abs(e2.getY() - e1.getY());
      // Example: a drag of 100 by 10 pixels has a ratio of 10, which is over 5, so only the
      // horizontal part is kept.
      PointF delta = new PointF(distanceX, distanceY);

      //明显偏向某一方向时只保留该方向的滑动
      if ((absY > 0.0F) && (absX / absY > 5.0F))
        delta.y = 0.0F;
      else if ((absX > 0.0F) && (absY / absX > 5.0F))
        delta.x = 0.0F;

      float scale = MapRenderer.getPixelScale();
      delta.x *= scale;
      delta.y *= scale;

      // After scaling, moves of 0.1 or less on an axis are dropped.
      if (Math.abs(delta.x) <= 0.1F)
        delta.x = 0.0F;

      if (Math.abs(delta.y) <= 0.1F)
        delta.y = 0.0F;

      // Unlike zoom, scrolling changes the camera directly on the touch thread instead of through
      // glTasks.
      OrbitCamera.getInstance().addPitch(delta.y);
      OrbitCamera.getInstance().addYaw(delta.x);
      return true;
    }

    public final boolean onSingleTapConfirmed(MotionEvent event)
    {
      float x = event.getX();
      float y = event.getY();
      // StreetManager gets the tap first. If it declines, event 19 is dispatched.
      boolean handled = StreetManager.getInstance().handleTap(x, y);

      if (!handled)
        EventDispatcher.getInstance().dispatchEvent(19);

      return true;
    }
  }
}
