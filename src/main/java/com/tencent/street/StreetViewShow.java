/*
 * Shows a street view for a caller-supplied listener. showStreetView stores the context, key,
 * device id and listener, then checks the API key asynchronously; on success it either searches
 * for a panorama near a point or opens one by id. Search results and loading events come back
 * through the StreetListener and ResultCallback methods, and each one forwards to the listener
 * under this object's lock. A null listener means the instance was destroyed or not yet shown, so
 * every callback checks it first.
 */
package com.tencent.street;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.tencent.street.data.StreetInfo;
import com.tencent.mapapi.map.GeoPoint;
import com.tencent.street.overlay.OverlayGroup;
import com.tencent.street.overlay.OverlayManager;

import java.io.InputStream;

/**
 * 街景显示类
 */
public class StreetViewShow implements StreetListener,
		StreetRequestManager.ResultCallback {

	/**
	 * 版本号
	 */
	private static final String VER = "1.0.3";

	/**
	 * 数据加载成功
	 */
	private static final int DATA_OK = 0;
	
	/**
	 * 网络出错
	 */
	private static final int DATA_NET_ERROR = 1;

	/**
	 * 数据解析出错
	 */
	private static final int DATA_PARSE_ERROR = 2;
	
	private StreetViewListener mListener;
	
    /**
     * Built lazily by getInstance and cleared by destory, so a later getInstance returns a new
     * instance.
     */
    private static StreetViewShow mSelf;
    
    private Context mContext;
	
	
	/**
	 * 设备ID
	 */
	private String mDeviceId;
	
	/**
	 * 程序名字
	 */
	private String mAppName;
	
	/**
	 * 开发者的mapapikey
	 */
	private String mKey;
	
	public static StreetViewShow getInstance() {
		if ( mSelf == null) {
			mSelf = new StreetViewShow();
		}
		
		return mSelf;
	}
	
	/**
	 * Each parameter is prefixed with '&', so the url must already carry a query string; the
	 * values come from the last showStreetView call, giving e.g.
	 * u?a=1&pf=Android_SDK&from=<package>&key=<key>&suid=<device id>&ver=1.0.3&nt=<net type>.
	 */
	public String packageUrl(String url) {
		String param = "pf=Android_SDK";
		StringBuilder sb = new StringBuilder(url);
		String from = "from=" + mAppName;
		String key = "key="+mKey;
		String svid = "suid=" + mDeviceId;
		String net = "nt="+DeviceUtil.getNetType(mContext);
		sb.append("&").append(param);
		sb.append("&").append(from);
		sb.append("&").append(key);
		sb.append("&").append(svid);
		sb.append("&ver=").append(VER);
		sb.append("&").append(net);
		
		return sb.toString();
	}

	@Override
	public synchronized void onStreetViewSearchResult(int result, PlaceInfo svPoi) {
		if (mListener == null) { // 已经被销毁
			return;
		}
		
		// Only the three data codes are handled and any other code is ignored; on success the
		// found place's name goes into the same argument slot that the id overload uses for the
		// svid.
		switch (result) {
		case DATA_OK:
			mListener.onViewReturn(new StreetView(mContext,
					svPoi.name, this));
			break;
			
		case DATA_NET_ERROR:
			mListener.onNetError();
			break;

		case DATA_PARSE_ERROR:
			mListener.onDataError();
			break;

		default:
			break;
		}
	}

	/**
	 * 
	 * @param context
	 *            上下文
	 * @param geoPoint
	 *            地理位置
	 * @param radius
	 *            距离地点的半径
	 * @param listener
	 *            StreetViewListener，街景数据回调
	 * @param yaw
	 *            视图的yaw角
	 * @param pitch
	 *            视图的pitch角
	 * @param key
	 *            开发者的key
	 */
	public synchronized void showStreetView(Context context,
			final GeoPoint geoPoint, final int radius, final StreetViewListener listener, final float yaw,
			final float pitch, String key) {
		// Each call overwrites the shared state, so the listener and key of the most recent call
		// are the ones used.
		this.mContext = context;
		mAppName = context.getPackageName();
		mDeviceId = getDeviceId(context);
		this.mListener = listener;
		mKey = key;
		
		final Poi poi = new Poi();
		poi.point = geoPoint;
		poi.searchParam.radius = radius;
		ApiKeyChecker checker = new ApiKeyChecker();
		Handler.Callback callback = new Handler.Callback() {
			
			@Override
			public final boolean handleMessage(Message msg) {
				// The search starts only after authorization succeeds, and its outcome returns
				// through onStreetViewSearchResult rather than here; the camera angles are set
				// right after the request is issued.
				switch (msg.arg1) {
				case 0: // 授权成功
					StreetRequestManager.getInstance().searchStreetView(context, poi, StreetViewShow.this);
					// 设置角度
					OrbitCamera.getInstance().setYaw(yaw);
					OrbitCamera.getInstance().setPitch(pitch);
					break;
					
				case 1: // 授权失败
					// The callback runs outside the synchronized showStreetView, so it takes the
					// lock again and rechecks the listener, which destory may have cleared in the
					// meantime.
					synchronized (StreetViewShow.this) {
						if (mListener != null) {
							mListener.onAuthFail();
						}
					}
					break;

				default:
					break;
				}
				// Returning false lets the Handler also run its own handleMessage.
				return false;
			}
		};
		checker.checkApiKey(context, key, callback);
	
	}
	
	/**
	 * Any failure, such as a missing telephony service, is swallowed and leaves the empty string;
	 * the platform call may also return null.
	 */
	private String getDeviceId(Context context) {
		String deviceId = "";
		TelephonyManager tm = null;
		
		try {
			tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
		} catch (Exception e) {
		}
		
		return deviceId;
	}
	
	public synchronized void showStreetView(Context context, String svid, 
			StreetViewListener listener, final float yaw, final float pitch, String key) {
		this.mContext = context;
		mAppName = context.getPackageName();
		mDeviceId = getDeviceId(context);
		this.mListener = listener;
		mKey = key;
		
		final String id = svid;
		Handler.Callback callback = new Handler.Callback() {
			
			@Override
			public final boolean handleMessage(Message msg) {
				switch (msg.arg1) {
				case 0: // 授权成功
					// 设置角度
					OrbitCamera.getInstance().setYaw(yaw);
					OrbitCamera.getInstance().setPitch(pitch);
					// Angles are set before the view is created, and no search is made because the
					// id already names the panorama; the lock guards against a destory between
					// authorization and this point.
					synchronized (StreetViewShow.this) {
						if (mListener != null) {
							mListener.onViewReturn(new StreetView(mContext, id, StreetViewShow.this));
						}
					}
					break;
					
				case 1: // 授权失败
					synchronized (StreetViewShow.this) {
						if (mListener != null) {
							mListener.onAuthFail();
						}
					}
					break;

				default:
					break;
				}
				return false;
			}
		};
		ApiKeyChecker checker = new ApiKeyChecker();
		checker.checkApiKey(context, key, callback);
	}
	
	/**
	 * 请求街景缩略图
	 * @param svid
	 * @param listener 结果回调
	 */
	public void requestStreetThumb(final String svid, final StreetThumbListener listener) {
		// The thumbnail load starts on a new thread rather than the caller's, so the listener
		// methods may run off the main thread.
		new Thread() {
			@Override
			public void run() {
				StreetLoader.getInstance().loadThumbnail(svid, new TileLoadCallback() {
					
					@Override
					public boolean decodeBytes(byte[] bytes) {
						Bitmap bmp = TextureUtils.decodeBytes(bytes);
						if (bmp == null) {
							listener.onGetThumbFail();
						} else {
							listener.onGetThumb(bmp);
						}
						// True is returned whether or not decoding succeeded; a failed decode is
						// reported through onGetThumbFail instead.
						return true;
					}
					
					@Override
					public boolean decodeStream(InputStream input) {
						// Only the byte-array path produces a thumbnail; the stream form is
						// declined.
						return false;
					}
					
					@Override
					public void onError(Exception e) {
						listener.onGetThumbFail();
					}
				});
			}
		}.start();
	}
	
	public StreetViewStatus getStreetStatus() {
		StreetViewStatus status = new StreetViewStatus();
		status.yawAngle = OrbitCamera.getInstance().getYaw();
		status.pitchAngle = OrbitCamera.getInstance().getPitch();

		StreetInfo current = StreetManager.getInstance().getCurrentInfo();
		// Position is filled only when a current panorama exists; otherwise latitude and longitude
		// stay 0. The Mercator origin is truncated to int before conversion.
		if (current != null) {
			GeoPoint point = CoordinateUtil.mercatorToGeo((int) current.orix,
					(int) current.oriy);
			status.latitudeE6 = point.getLatitudeE6();
			status.longitudeE6 = point.getLongitudeE6();
		}
		status.svid = StreetView.getSavedSvid();
		
		return status;
	}

	@Override
	public synchronized boolean onNetException() {
		if (mListener != null) {
			mListener.onNetError();
		}
		return false;
	}

	@Override
	public synchronized boolean onParserException() {
		if (mListener != null) {
			mListener.onDataError();
		}
		return false;
	}

	@Override
	public synchronized void onLoadOverlay(OverlayManager overlayMgr) {
		if (mListener == null) {
			return;
		}
		OverlayGroup overlay = mListener.getOverlay();
		if (overlay == null) {
			return;
		}
		overlayMgr.addOverlay(overlay);
	}

	@Override
	public synchronized void onStreetLoaded() {
		if (mListener != null) {
			mListener.onLoaded();
		}
	}
	
	/**
	 * Clearing the listener turns any pending callback on this instance into a no-op, and clearing
	 * mSelf makes the next getInstance build a fresh object.
	 */
	public synchronized void destory() {
		mListener = null;
		mContext = null;
		mSelf = null;
	}

}
