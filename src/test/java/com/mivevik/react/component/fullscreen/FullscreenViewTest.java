/*
 * Drives FullscreenViewManager's fullscreen prop on a view from Host and checks the host
 * activity's window after each change. true sets the immersive system UI flags, the no-limits
 * layout flag and short-edges cutout mode. false restores visible UI, clears that flag and returns
 * to the default cutout mode.
 */
package com.mivevik.react.component.fullscreen;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.mivevik.react.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FullscreenViewTest {
  @Test
  public void setsAndClearsTheActivityWindowsFullscreenFlags() {
    Host host = new Host();
    FullscreenViewManager manager = (FullscreenViewManager) host.views.get("Fullscreen");
    FullscreenView view = (FullscreenView) host.view("Fullscreen");
    Window window = host.activity.getWindow();
    // Both the sticky and the plain immersive flag are included, so the equality checks the exact
    // set of flags, not a subset.
    int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_IMMERSIVE
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    manager.setFullscreen(view, true);
    assertEquals(immersive, window.getDecorView().getSystemUiVisibility());
    // The mask is needed because the window carries other flags; only FLAG_LAYOUT_NO_LIMITS is
    // compared.
    assertEquals(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        window.getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
        window.getAttributes().layoutInDisplayCutoutMode);

    manager.setFullscreen(view, false);
    // SYSTEM_UI_FLAG_VISIBLE is 0, so every flag set above must be cleared.
    assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, window.getDecorView().getSystemUiVisibility());
    assertEquals(0, window.getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT,
        window.getAttributes().layoutInDisplayCutoutMode);
  }
}
