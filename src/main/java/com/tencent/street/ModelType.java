/*
 * Reordering or inserting constants changes the ordinals and therefore the cache file names.
 */
package com.tencent.street;

/**
 * Panorama projection; the ordinal goes into cache file names.
 */
public enum ModelType {
	SPHERE, CUBE
}
