/*
 * Runs RtspPlayerView on Robolectric's ShadowMediaPlayer, where a URL opens only once media info
 * is registered for it, and advances the main looper by hand to reach each delayed step. The tests
 * check several things. A stream starts on a new TextureView that stays transparent until its
 * surface exists. Losing the surface resets the player, and a new surface reopens it. Dropping the
 * view resets the player. A failed open is retried about three seconds later.
 */
package com.mivevik.react.component.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.TextureView;
import android.view.WindowManager;

import com.mivevik.react.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RtspPlayerViewTest {
  /**
   * Never contacted over the network; it only keys the shadow's media info.
   */
  private static final String URL = "rtsp://localhost:8554/live";
  private final Host host = new Host();
  private final RtspPlayerViewManager manager = (RtspPlayerViewManager) host.views.get("RtspPlayer");
  private MediaPlayer player;
  private RtspPlayerView view;

  @Before
  public void setUp() {
    // Keeps the most recently created android.media.MediaPlayer, so assertions after a reopen look
    // at the current player.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> this.player = player);
    view = (RtspPlayerView) host.view("RtspPlayer");
  }

  /**
   * Moves the paused main looper's clock forward, running any messages posted for that span.
   */
  private static void idleFor(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test
  public void playsTheStreamOnANewTextureView() {
    // Registers a 60000 ms stream; without this entry the shadow fails the open.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new MediaInfo(60000, 0));
    // Creating the view in setUp is enough to set this flag.
    assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

    manager.setUrl(view, URL);
    idleFor(10);
    assertEquals(State.STARTED, shadowOf(player).getState());
    TextureView textureView = (TextureView) view.getChildAt(0);
    // Still transparent, since no surface is available yet.
    assertEquals(0f, textureView.getAlpha(), 0);

    textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
    idleFor(600);
    // Fully opaque within 600 ms of the surface arriving.
    assertEquals(1f, textureView.getAlpha(), 0);
  }

  @Test
  public void opensAgainWhenTheTextureComesBackAndStopsWhenDropped() {
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new MediaInfo(60000, 0));
    manager.setUrl(view, URL);
    idleFor(10);
    TextureView.SurfaceTextureListener listener = ((TextureView) view.getChildAt(0)).getSurfaceTextureListener();
    SurfaceTexture texture = new SurfaceTexture(0);
    listener.onSurfaceTextureAvailable(texture, 640, 480);
    idleFor(600);

    // Detached and attached again, as on navigating away and back.
    listener.onSurfaceTextureDestroyed(texture);
    // Reset at once, before the looper runs.
    assertEquals(State.IDLE, shadowOf(player).getState());
    listener.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
    idleFor(10);
    assertEquals(State.STARTED, shadowOf(player).getState());

    ((TextureView) view.getChildAt(1)).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
    // The reopen added a second TextureView at index 1, and it gets a surface before the view is
    // dropped. The player is back to IDLE within 3100 ms.
    manager.onDropViewInstance(view);
    idleFor(3100);
    assertEquals(State.IDLE, shadowOf(player).getState());
  }

  @Test
  public void stopsOnFailureAndOpensAgainThreeSecondsLater() {
    manager.setUrl(view, URL);
    manager.setPlaying(view, true);
    idleFor(10);
    // No media info is registered yet, so the open fails and no TextureView is added.
    assertEquals(0, view.getChildCount());

    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new MediaInfo(60000, 0));
    // Still idle at 2910 ms from the start, yet started with a single TextureView by 3110 ms,
    // which places the retry between the two.
    idleFor(2900);
    assertEquals(State.IDLE, shadowOf(player).getState());
    idleFor(200);
    assertEquals(State.STARTED, shadowOf(player).getState());
    assertEquals(1, view.getChildCount());
  }
}
