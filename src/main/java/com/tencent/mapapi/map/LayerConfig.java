/*
 * Holds the settings every layer shares: name, shown zoom range, visibility and download flags,
 * priority, preview depth and an optional transformation. Field initialisers set the defaults, and
 * copyFrom overwrites them from another config.
 */
package com.tencent.mapapi.map;

/**
 * LayerConfig是Layer的配置类
 */
class LayerConfig {
	/**
	 * layerName： 图层名称.
	 */
	public String layerName = "";
	/**
	 * maxLevel : 最大显示级别,超过此级别不显示瓷砖
	 */
	public int maxLevel = 20;
	/**
	 * minLevel : 最小显示级别,低于此级别不显示瓷砖
	 */
	public int minLevel = 3;
	/**
	 * visible：是否可见
	 */
	public boolean visible = true;
	/**
	 * enable：是否启用
	 */
	public boolean enabled = false;
	/**
	 * deferDownloads：是否延迟下载
	 */
	public boolean deferDownloads = false;
	/**
	 * transparent：true，则层是透明的
	 */
	public boolean transparent = false;
	/**
	 * lastUpdate：最后更新时间
	 */
	public long lastUpdate = 0;
	/**
	 * priority：优先级
	 */
	public int priority = -1;
	/**
	 * tag：标签
	 */
	public String tag = "";
	/*
	 * previewDepth，向上预览级数，默认是3级。
	 */
	public int previewDepth = 3;
	/**
	 * 图层是否隐藏
	 */
	protected boolean hidden = false;
	/**
	 * 图层的变换
	 */
	public Transformation filter = null;
	
	/**
	 * 初始化实例
	 */
	public LayerConfig(){
		
	}
	/**
	 * 从另一个图层复制属性
	 * @param layerInit : 源层
	 */
	final void copyFrom(LayerConfig layerInit) {
		
		// Strings are copied by reference, and all other fields except filter are primitives, so
		// only filter needs special handling.
		this.layerName = layerInit.layerName;
		this.maxLevel = layerInit.maxLevel;
		this.minLevel = layerInit.minLevel;
		this.visible = layerInit.visible;
		this.enabled = layerInit.enabled;
		this.deferDownloads = layerInit.deferDownloads;
		this.transparent = layerInit.transparent;
		this.lastUpdate = layerInit.lastUpdate;
		this.priority = layerInit.priority;
		this.tag = layerInit.tag;
		this.previewDepth = layerInit.previewDepth;
		this.hidden = layerInit.hidden;
		// filter is copied through deepCopy rather than shared. When the source has no filter,
		// this config keeps whatever filter it already had instead of being set to null, so after
		// a copy the two configs can differ in filter.
		if (layerInit.filter != null) {
			this.filter = layerInit.filter.deepCopy();
		}
	}
}
