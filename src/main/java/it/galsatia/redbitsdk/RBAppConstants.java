package it.galsatia.redbitsdk;

public class RBAppConstants {

	public enum FRAMEWORK_TYPE {
		COCOS_2D_X,
		COCOS_2D_X_GAME_CENTER
	}

	// The game runs on Cocos2d-x: its settings live in Cocos2dxPrefsFile
	public static final FRAMEWORK_TYPE kNativeFramework = FRAMEWORK_TYPE.COCOS_2D_X;

	// In-app products: consumable and non-consumable ids
	public static final String[] kIABCItemsIDs = { "it.ixnolix.goatturboattack.coins" };
	/**
	 * Non-consumable ids stay owned once bought, unlike the consumable list above.
	 */
	public static final String[] kIABNCItemsIDs = { "it.ixnolix.goatturboattack.noads" };

	// How long (ms) the cached campaign JSON may be used: one day
	public static final long kJsonCacheLimit = 24 * 60 * 60 * 1000L;
}
