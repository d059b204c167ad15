/*
 * Plays a stream from a URL into a stack of TextureViews, driven by one Handler that gets both the
 * player's messages and its own delayed steps. Setting url or playing closes and reopens the
 * stream. Once the player reports the stream open, a transparent TextureView is added; its surface
 * is bound to the player 50 ms after it becomes available, and 450 ms later it is shown while the
 * previous view and texture are dropped. Ends and failures close the stream and retry after three
 * seconds.
 */
package com.mivevik.react.component.rtsp;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Message;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.mivevik.media.MediaPlayer;
import com.facebook.react.uimanager.ThemedReactContext;

public class RtspPlayerView extends FrameLayout {

  private ThemedReactContext context;

  private MediaPlayer player;
  private TextureView textureView;
  private SurfaceTexture surfaceTexture;
  /**
   * Texture of the view being replaced; it stays alive until the new view is shown, then is
   * released.
   */
  private SurfaceTexture oldSurfaceTexture;
  private String url;
  private boolean playing = true;
  private boolean running;
  private static final int CUSTOM_MSG_PLAY = 1;
  private static final int CUSTOM_MSG_SHOW = 2;
  private static final int CUSTOM_MSG_RETRY = 3;

  private final Handler handler = new Handler(new Handler.Callback() {
    public boolean handleMessage(Message message) {
      switch (message.what) {
        case CUSTOM_MSG_PLAY:
          player.setDisplaySurfaceTexture(surfaceTexture);
          handler.sendEmptyMessageDelayed(CUSTOM_MSG_SHOW, 450);
          break;
        case CUSTOM_MSG_SHOW:
          textureView.setAlpha(1.0f);
          // The new view is added last, so index 0 is the oldest child; with a single child
          // nothing is removed.
          if (getChildCount() > 1) {
            removeViewAt(0);
          }
          if (oldSurfaceTexture != null) {
            oldSurfaceTexture.release();
            oldSurfaceTexture = null;
          }
          break;
        case CUSTOM_MSG_RETRY:
          playOrStop();
          break;
        // player opened the stream
        case MediaPlayer.MSG_OPEN:
          player.play();
          updateView();
          break;
        // stream ended or failed, retry later
        case MediaPlayer.MSG_END:
        case MediaPlayer.MSG_FAIL:
          stop();
          // The retry goes through playOrStop, so it uses the current url and playing flag and
          // opens nothing if playback was turned off meanwhile.
          handler.sendEmptyMessageDelayed(CUSTOM_MSG_RETRY, 3000);
          break;
      }


      return true;
    }
  });

  public RtspPlayerView(ThemedReactContext reactContext) {
    super(reactContext);
    context = reactContext;
    player = new MediaPlayer(this.handler);

    // Every instance changes the hosting activity's window: hardware acceleration, which
    // TextureView needs, and keeping the screen on.
    Activity activity = this.context.getCurrentActivity();
    Window window = activity.getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  public void setPlaying(boolean playing) {
    this.playing = playing;
    playOrStop();
  }

  public void setUrl(String url) {
    this.url = url;
    playOrStop();
  }

  public void playOrStop() {
    stop();
    play();
  }

  private void updateView() {
    // Moving the texture aside leaves surfaceTexture null, so the new view's first surface takes
    // the binding path below instead of the reattach path.
    if (surfaceTexture != null) {
      oldSurfaceTexture = surfaceTexture;
      surfaceTexture = null;
    }



    final TextureView videoView = new TextureView(context);
    textureView = videoView;
    textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
      @Override
      public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Callbacks from a view already replaced by a later updateView are ignored.
        if (textureView != videoView) {
          return;
        }
        if (RtspPlayerView.this.surfaceTexture == null) {
          RtspPlayerView.this.surfaceTexture = surfaceTexture;
          handler.sendEmptyMessageDelayed(CUSTOM_MSG_PLAY, 50);
        } else {
          // A kept texture is reattached instead of binding a fresh one to the player, and the
          // stream that its destruction stopped opens again.
          videoView.setSurfaceTexture(RtspPlayerView.this.surfaceTexture);
          play();
        }
      }

      @Override
      public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

      }

      @Override
      public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (textureView == videoView) {
          stop();
          RtspPlayerView.this.surfaceTexture = surfaceTexture;
        }

        // Returning false stops TextureView from releasing the texture; it is saved above so the
        // reattach branch can reuse it when this view's surface becomes available again.
        return false;
      }

      @Override
      public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

      }
    });
    videoView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    videoView.setAlpha(0.0f);
    addView(videoView);
  }

  private final Runnable measureAndLayout = new Runnable() {
    @Override
    public void run() {
      measure(
          MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
      layout(getLeft(), getTop(), getRight(), getBottom());
    }
  };

  @Override
  public void requestLayout() {
    super.requestLayout();
    // A manual measure and layout at the current exact size runs on the next loop turn, so views
    // added by updateView are sized and placed without waiting for the parent.
    post(measureAndLayout);
  }

  private synchronized void play() {
    // Opens only when playback is wanted, a url is set and no stream is open; running stays true
    // until stop, so repeated calls open once.
    if (playing && url != null && !running) {
      running = true;
      player.open(url);
    }
  }

  private synchronized void stop() {
    if (running) {
      player.close();
      running = false;
    }
  }

  public void release() {
    // Pending play, show and retry messages are dropped first, so none of them runs after the
    // player is cleared.
    handler.removeCallbacksAndMessages(null);
    if (player != null) {
      player.close();
      player = null;
    }

    if (surfaceTexture != null) {
      surfaceTexture.release();
      surfaceTexture = null;
    }

    if (oldSurfaceTexture != null) {
      oldSurfaceTexture.release();
      oldSurfaceTexture = null;
    }
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    release();
    System.gc();
  }
}
