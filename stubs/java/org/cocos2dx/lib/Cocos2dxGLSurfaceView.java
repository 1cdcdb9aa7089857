// Stand-in for cocos2d-x's GL view: it renders nothing, and logs what the app asks of it.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	/**
	 * The text field is only logged here, while cocos2d-x keeps it for keyboard input.
	 */
	public void setTextField(EditText textField){
		Log.d(Cocos2dxActivity.TAG, "setTextField");
	}

	@Override
	public void onPause(){
		Log.d(Cocos2dxActivity.TAG, "GL view onPause");
	}

	@Override
	public void onResume(){
		Log.d(Cocos2dxActivity.TAG, "GL view onResume");
	}
}
