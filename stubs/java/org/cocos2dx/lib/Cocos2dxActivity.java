// Stand-in for cocos2d-x's Java side: the engine runs in native code that is not here,
// so what the app hands it is logged instead.
package org.cocos2dx.lib;

import android.app.Activity;
import android.util.Log;

public class Cocos2dxActivity extends Activity {
	static final String TAG = "cocos2d-x";

	public void setPackageName(String packageName){
		Log.d(TAG, "setPackageName " + packageName);
	}

	public static void nativeSetCachePath(String path){
		Log.d(TAG, "nativeSetCachePath " + path);
	}

	public static void nativeSetMedia(String media){
		Log.d(TAG, "nativeSetMedia " + media);
	}
}
