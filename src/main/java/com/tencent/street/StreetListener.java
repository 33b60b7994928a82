package com.tencent.street;

import com.tencent.street.overlay.OverlayManager;

/**
 * Street事件回调接口
 * 
 */
public interface StreetListener {
    /**
     * 街景加载完成之后触发
     */
    void onStreetLoaded();
    
    /**
     * 街景叠加层加载完成
     * @param overlays overlays的集合
     */
    void onLoadOverlay(OverlayManager overlays);
    
    /**
     * 网络或加载异常时回调
     */
    boolean onNetException();
    
    /**
     * 街景数据解析失败时回调
     */
    boolean onParserException();
    
}
