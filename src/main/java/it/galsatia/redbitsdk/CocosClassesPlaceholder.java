package it.galsatia.redbitsdk;

/**
 * Placeholder for the Cocos2d-x engine classes the framework calls. The engine (and its GL
 * thread) is not part of this project: Cocos2dxHelper.runOnGLThread runs the runnable at once.
 */
public class CocosClassesPlaceholder {

	public static class Cocos2dxHelper {
		public static void runOnGLThread(Runnable runnable) {
			runnable.run();
		}
	}
}
