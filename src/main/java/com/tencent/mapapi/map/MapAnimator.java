/*
 * Drives map zoom and pan animations by filling msgQueue with step messages and posting them one
 * at a time on a Handler. Each step applies itself to the MapEngine's controller and then calls
 * runNext(false), which posts the next step after animDelay milliseconds, so the steps of a run
 * execute in sequence. When the queue is empty, runNext calls setAnimating(false). setMapContext
 * must be called before any zoom or pan method, because they all read mapContext. destroy nulls
 * the queue, which makes every later public call return at once.
 */
package com.tencent.mapapi.map;

import android.graphics.Point;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

final class MapAnimator {
    
    private Handler handler = null;
    private List<AnimationMessage> msgQueue = null;
    private MapEngine mapContext = null;
    /**
     * Upper bound on steps per animation: a zoom always queues exactly this many steps, and a pan
     * queues at most this many.
     */
    private final int maxSteps = 16;
    /**
     * Milliseconds between posted steps. The zoom builders also pass i * animDelay as the second
     * argument to LoadStatus.computeStep.
     */
    private final int animDelay = 10;
    /**
     * Screen pixels covered by one pan step before the maxSteps cap applies.
     */
    private final int stepDivisor = 15;
    
    public MapAnimator() {
        if (handler == null) {
            // new Handler() binds to the Looper of the thread that builds the animator, so all
            // steps run on that thread.
            handler = new Handler();
        }
        if (msgQueue == null) {
        	msgQueue = new ArrayList<AnimationMessage>();
        }
    }
    
    /**
     * Queues maxSteps ZoomAnimation values whose product telescopes to 2^iLevel: params[15] =
     * s0/s1, down to params[1] = s14/s15, and params[0] = s15, so for iLevel 1 they multiply to 2.
     * The first value computed is applied last. Nothing is posted here; the caller starts the run.
     */
    private void animateZoomIn(final int iLevel) {
        double[] params = new double[maxSteps];

        double s = Math.pow(2, iLevel);
        double newS = 1.0;
        for (int i = 1; i < maxSteps; ++i) {
        	newS = LoadStatus.computeStep(s, i * animDelay);
        	params[maxSteps - i] = s / newS;
            s = newS;
        }
        params[0] = s;
        
        ZoomAnimation z = null;
        for (int i = 0; i < maxSteps; ++i) {
            z = new ZoomAnimation(this);
            z.zoomLevel = params[i];
            msgQueue.add(z);
        }
    }
    
    /**
     * Uses the same telescoping as animateZoomIn, but starts from 0.5^iLevel, so a one-level zoom
     * out queues values that multiply to 1/2.
     */
    private void animateZoomOut(final int iLevel) {
        double[] params = new double[maxSteps];
       
        double s = Math.pow(0.5, iLevel);
        double newS = 1.0;
        for (int i = 1; i < maxSteps; ++i) {
        	newS = LoadStatus.computeStep(s, i * animDelay);
        	params[maxSteps - i] = s / newS;
            s = newS;
        }
        params[0] = s;
        
        ZoomAnimation    z        = null;
        for (int i = 0; i < maxSteps; ++i) {
            z = new ZoomAnimation(this);
            z.zoomLevel = params[i];
            msgQueue.add(z);
        }
    }
    
    /**
     * Returns false only when the map is already at getMaxZoom. Otherwise it queues iLevelCount
     * levels of zoom-in steps and posts the first one immediately.
     */
    public final boolean zoomBy(final int iLevelCount) {
    	if (this.msgQueue == null) {
    		return false;
    	}
    	
        int iCurLevel = this.mapContext.mapController.getZoomLevel();
        if (this.mapContext.mapController.getMaxZoom() == iCurLevel) {
            return false;
        }
        
        this.animateZoomIn(iLevelCount);
        this.runNext(true);
        return true;
    }
    
    /**
     * Zooms in one level around a screen pixel. A leading ZoomFixingAnimation moves the view
     * center to (iX, iY) so the zoom steps apply there. A trailing one puts the view center back
     * in the middle of the view.
     */
    public final boolean zoomToPoint(final int iX, final int iY) {
    	if (this.msgQueue == null) {
    		return false;
    	}
    	
        int iCurLevel = this.mapContext.mapController.getZoomLevel();
        if (this.mapContext.mapController.getMaxZoom() == iCurLevel) {
            return false;
        }
        
        ZoomFixingAnimation zMsgStart = new ZoomFixingAnimation(this);
        zMsgStart.setPixel(iX, iY);
        this.msgQueue.add(zMsgStart);
        
        this.animateZoomIn(1);
        
        int iOriginalX = this.mapContext.mapController.getWidth() / 2;
        int iOriginalY = this.mapContext.mapController.getHeight() / 2;
        ZoomFixingAnimation zMsgEnd = new ZoomFixingAnimation(this);
        zMsgEnd.setPixel(iOriginalX, iOriginalY);
        this.msgQueue.add(zMsgEnd);
        
        this.runNext(true);
        return true;
    }
    
    /**
     * Mirror of zoomToPoint that uses animateZoomOut(1) and is refused at getMinZoom.
     */
    public final boolean zoomOutToPoint(final int iX, final int iY) {
    	if (this.msgQueue == null) {
    		return false;
    	}
    	
        int iCurLevel = this.mapContext.mapController.getZoomLevel();
        if (this.mapContext.mapController.getMinZoom() == iCurLevel) {
            return false;
        }

        ZoomFixingAnimation zMsgStart = new ZoomFixingAnimation(this);
        zMsgStart.setPixel(iX, iY);
        this.msgQueue.add(zMsgStart);
        
        this.animateZoomOut(1);
        
        int iOriginalX = this.mapContext.mapController.getWidth() / 2;
        int iOriginalY = this.mapContext.mapController.getHeight() / 2;
        ZoomFixingAnimation zMsgEnd = new ZoomFixingAnimation(this);
        zMsgEnd.setPixel(iOriginalX, iOriginalY);
        this.msgQueue.add(zMsgEnd);
        
        this.runNext(true);
        return true;
    }
    
    public final boolean zoomOutBy(final int iLevelCount) {
    	if (this.msgQueue == null) {
    		return false;
    	}
    	
    	int iCurLevel = this.mapContext.mapController.getZoomLevel();
        if (this.mapContext.mapController.getMinZoom() == iCurLevel) {
            return false;
        }
        
        this.animateZoomOut(iLevelCount);
        this.runNext(true);
        return true;
    }
    
    /**
     * Replaces any queued or posted animation with a pan. The step count is one per stepDivisor
     * pixels of the larger axis distance between the destination and the view center, capped at
     * maxSteps. A 100 by 40 px offset gives ceil(100/15) = 7 steps; 400 px gives 27, capped to 16.
     */
    public final void animateTo(final GeoPoint geoDesti, final Message msgSend, final Runnable runSend) {
    	if (this.msgQueue == null) {
    		return;
    	}
    	
    	if (geoDesti == null) {
    		return;
    	}
    	
    	
    	if (this.msgQueue.size() > 0) {
    		this.msgQueue.clear();
    	}
    	this.handler.removeCallbacksAndMessages(null);
    	
        GeoPoint geoCenter = this.mapContext.mapController.getCenter();
        
        Point ptDesti = this.mapContext.mapController.getMapView().getProjection().toPixels(geoDesti, null);
    	Point ptHot = this.mapContext.projection.getViewCenter();
    	
    	int iPixelDistX = ptDesti.x - ptHot.x;
    	int iPixelDistY = ptDesti.y - ptHot.y;
    	iPixelDistX = Math.abs(iPixelDistX);
    	iPixelDistY = Math.abs(iPixelDistY);
    	int iPixelDist = (iPixelDistX > iPixelDistY) ? iPixelDistX : iPixelDistY;
    	
    	// A destination already at the view center gives 0 steps. The per-step values computed
    	// below are then never used: the loop is skipped and only the exact final step is queued.
    	int iAnimSteps = (int)Math.ceil((float)iPixelDist / (float)this.stepDivisor);
    	if (iAnimSteps > this.maxSteps) {
    		iAnimSteps = this.maxSteps;
    	}
    	// Despite the X/Y names, these are latitude and longitude deltas in E6 units, divided
    	// evenly per step with rounding. The final step targets geoDesti exactly, so the rounding
    	// never shifts the end position.
    	int iStepX = geoDesti.getLatitudeE6() - geoCenter.getLatitudeE6();
    	int iStepY = geoDesti.getLongitudeE6() - geoCenter.getLongitudeE6();
    	iStepX = Math.round((float)iStepX / iAnimSteps);
    	iStepY = Math.round((float)iStepY / iAnimSteps);
    	
        TransAnimation tMsg = null;
        // Intermediate centers for steps 1 to iAnimSteps-1; step iAnimSteps is added separately
        // below.
        for (int i = 1; i < iAnimSteps; ++i) {
        	int iLatNew = geoCenter.getLatitudeE6() + (iStepX * i);
        	int iLngNew = geoCenter.getLongitudeE6() + (iStepY * i);
        	
        	tMsg = new TransAnimation(this);
        	tMsg.setTarget(iLatNew, iLngNew);
            this.msgQueue.add(tMsg);
        }
        
        tMsg = new TransAnimation(this);
        tMsg.setTarget(geoDesti.getLatitudeE6(), geoDesti.getLongitudeE6());
        // Only the last step carries the completion Message and Runnable, so they fire once the
        // pan reaches the destination.
        if (msgSend != null) {
        	tMsg.setDoneMessage(msgSend);
        }
        if (runSend != null) {
        	tMsg.setDoneRunnable(runSend);
        }
        this.msgQueue.add(tMsg);
        
        this.runNext(true);
    }
    
    public final void setMapContext(final MapEngine mContext) {
        this.mapContext = mContext;
    }
    
    /**
     * Dequeues the head step. boFirstTime posts it immediately, and later steps wait animDelay ms.
     * An empty queue clears the controller's animating flag, which ends every run.
     */
    public final void runNext(final boolean boFirstTime) {
    	if (this.msgQueue == null) {
    		return;
    	}
    	
    	if (this.msgQueue.size() <= 0) {
    		this.mapContext.mapController.setAnimating(false);
    		return;
    	}
    	
        AnimationMessage msg = this.msgQueue.remove(0);
        if (msg == null) {
        	return;
        }
        if (boFirstTime) {
            this.handler.post(msg);
        } else {
            this.handler.postDelayed(msg, this.animDelay);
        }
    }

    /**
     * Removes every pending callback and message from the handler, then drains the queue and
     * detaches each step from this animator.
     */
    public final void cancel() {
    	if (this.msgQueue == null) {
    		return;
    	}
    	this.handler.removeCallbacksAndMessages(null);
    	int iMsgNum = this.msgQueue.size();
    	AnimationMessage aniMsg = null;
    	for (int m = 0; m < iMsgNum; ++m) {
    		aniMsg = this.msgQueue.remove(0);
    		if (aniMsg == null) {
    			continue;
    		}
    		
    		aniMsg.clearOwner();
    	}
    }
    
    /**
     * cancel needs handler and msgQueue, so they are nulled only after it returns.
     */
    public final void destroy() {
    	this.cancel();
    	this.msgQueue = null;
    	this.handler = null;
    	this.mapContext = null;
    }

    /**
     * One zoom step: it passes its value to setZoomLevel, then chains to the next queued step.
     */
    static class ZoomAnimation extends AnimationMessage {
        private double zoomLevel = 0.0;

        protected MapAnimator owner = null;
        
        public ZoomAnimation(final MapAnimator owner) {
            this.owner = owner;
        }
        
        @Override
        public void run() {
        	this.apply();
        }
        
        @Override
        void apply() {
        	// With no MapEngine set, the step returns without chaining, so the run stops here.
        	if (owner.mapContext == null) {
        		return;
        	}
            owner.mapContext.mapController.setZoomLevel(this.zoomLevel);
            // runNext is called before owner is dropped, because owner is the step's only link
            // back to the queue.
            owner.runNext(false);
            // clear owner
            this.owner = null;
        }
        
        @Override
        final void clearOwner() {
        	this.owner = null;
        }
    }
    
    
    /**
     * A step that changes no zoom. It moves the projection's view center to a pixel and centers
     * the map on the geo point that was under that pixel.
     */
    final static class ZoomFixingAnimation extends ZoomAnimation {
        private int pixelX = 0;
        private int pixelY = 0;
        
        public ZoomFixingAnimation(final MapAnimator owner) {
            super(owner);
        }
        
        @Override
        final void apply() {
        	Point ptHot = new Point(this.pixelX, this.pixelY);
            // The geo point is read before setViewCenter changes the projection, so it is the
            // point shown at that pixel right now.
            GeoPoint geoCenter = this.owner.mapContext.mapController.getMapView().getProjection().fromPixels(this.pixelX, this.pixelY);
            
            this.owner.mapContext.projection.setViewCenter(ptHot);
            this.owner.mapContext.mapController.setCenter(geoCenter);

            this.owner.runNext(false);
            // clear owner
            this.clearOwner();
        }

        public final void setPixel(final int iX, final int iY) {
            pixelX = iX;
            pixelY = iY;
        }
    }


    /**
     * One pan step that centers the map on targetGeo; on the last step of a pan it also fires the
     * completion callbacks.
     */
    final static class TransAnimation extends AnimationMessage {
        private GeoPoint targetGeo = null;
        
        protected MapAnimator owner = null;
        
        private Message doneMessage = null;
        private Runnable doneRunnable = null;
        
        public TransAnimation(final MapAnimator owner) {
            this.owner = owner;
        }
        
        public final void setDoneMessage(final Message msg) {
        	this.doneMessage = msg;
        }
        public final void setDoneRunnable(final Runnable run) {
        	this.doneRunnable = run;
        }
        
        public final void setTarget(final int ilat, final int ilng) {
            // Reuses the existing GeoPoint instead of allocating a new one.
            if (this.targetGeo == null) {
                this.targetGeo = new GeoPoint(ilat, ilng);
            } else { 
                this.targetGeo.setLatitudeE6(ilat);
                this.targetGeo.setLongitudeE6(ilng);
            }
        }
        
        @Override
        public final void run() {
        	this.apply();
        }

        @Override
        final void apply() {
        	if (this.owner.mapContext == null) {
        		return;
        	}
        	this.owner.mapContext.mapController.getMapView().getController().setCenter(this.targetGeo);
            
            // On the last step, runNext finds the queue empty and clears the animating flag before
            // the callbacks below run.
            this.owner.runNext(false);
            
            if (this.doneRunnable != null) {
            	this.doneRunnable.run();
            	this.doneRunnable = null;
            }
            
            if (this.doneMessage != null) {
            	// The Message is delivered to its own target Handler, so it must have been
            	// obtained with a target set.
            	this.doneMessage.getTarget().sendMessage(this.doneMessage);
            	this.doneMessage = null;
            }
            
            this.clearOwner();
        }
        
        @Override
        final void clearOwner() {
        	this.targetGeo = null;
        	this.owner = null;
        }
    }

}
