/*
 * A Runnable animation step; each subclass supplies apply and clearOwner.
 */
package com.tencent.mapapi.map;

/**
 * 动画的一步, 由MapAnimator的Handler执行.
 */
abstract class AnimationMessage implements Runnable {
	abstract void apply();

	abstract void clearOwner();
}
