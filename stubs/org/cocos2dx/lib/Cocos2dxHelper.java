package org.cocos2dx.lib;

/**
 * Stand-in for the Cocos2d-x engine's helper the framework calls. The engine (and its GL thread)
 * is not part of this project: runOnGLThread runs the runnable at once.
 */
public class Cocos2dxHelper {
	public static void runOnGLThread(Runnable runnable) {
		// The real helper queues it for the GL thread instead.
		runnable.run();
	}
}
