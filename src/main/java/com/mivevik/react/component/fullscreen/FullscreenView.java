/*
 * A view that draws nothing and exists for a side effect: each fullscreen prop value rewrites the
 * system UI flags and cutout mode of the hosting activity's window. Turning it on hides the
 * navigation bar in sticky immersive mode and, from API 28, lets content extend into the display
 * cutout; turning it off restores both.
 */
package com.mivevik.react.component.fullscreen;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.react.uimanager.ThemedReactContext;

public class FullscreenView extends View {
  private ThemedReactContext context;

  public FullscreenView(ThemedReactContext context) {
    super(context);
    this.context = context;
  }

  public void setFullscreen(boolean fullscreen) {
    // The context must have a current activity when the prop is applied, because its window is
    // used directly.
    Activity activity = context.getCurrentActivity();
    Window window = activity.getWindow();

    if (fullscreen) {
      // SDK版本高于或者等于23
      if (Build.VERSION.SDK_INT >= 23) {
        // 使用低版本全屏方式
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_IMMERSIVE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        window.getDecorView().setSystemUiVisibility(uiOptions);
      }
      // SDK版本高于或者等于28
      if (Build.VERSION.SDK_INT >= 28) {
        // 使用高版本全屏方式
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        WindowManager.LayoutParams params = window.getAttributes();
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        // Changing the field alone does not reach the window; setAttributes pushes the updated
        // layout params.
        window.setAttributes(params);
      }

    } else {
      if (Build.VERSION.SDK_INT >= 23) {
        // SYSTEM_UI_FLAG_VISIBLE is zero, so this one call clears every flag set in the branch
        // above.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
      }
      if (Build.VERSION.SDK_INT >= 28) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        WindowManager.LayoutParams params = window.getAttributes();
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
        window.setAttributes(params);
      }
    }
  }
}
