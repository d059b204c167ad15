package com.mivevik.media;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.Surface;

/**
 * Opens and plays a stream for RtspPlayerView by handing the real work on to Android's own
 * android.media.MediaPlayer, and tells the given handler how the stream fares.
 */
public class MediaPlayer {
  /** The stream is open ("OPEN"). */
  public static final int MSG_OPEN = 1330660686;
  /** The stream ended ("END "). */
  public static final int MSG_END = 1162757152;
  /** The stream failed ("FAIL"). */
  public static final int MSG_FAIL = 1178683724;

  private final Handler handler;
  /**
   * One Android player serves every open; close only resets it, so the same instance and its
   * listeners are reused.
   */
  private final android.media.MediaPlayer player = new android.media.MediaPlayer();

  public MediaPlayer(Handler handler) {
    this.handler = handler;
    player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(android.media.MediaPlayer mp) {
        MediaPlayer.this.handler.sendEmptyMessage(MSG_OPEN);
      }
    });
    player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(android.media.MediaPlayer mp) {
        MediaPlayer.this.handler.sendEmptyMessage(MSG_END);
      }
    });
    player.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
        // Handled here, so Android's player does not report completion as well.
        MediaPlayer.this.handler.sendEmptyMessage(MSG_FAIL);
        return true;
      }
    });
  }

  /**
   * Android's setDataSource needs the idle state, so close before opening again. Any failure here
   * reaches the handler as MSG_FAIL instead of being thrown to the caller.
   */
  public void open(String url) {
    try {
      player.setDataSource(url);
      // This returns at once; MSG_OPEN follows from onPrepared.
      player.prepareAsync();
    } catch (Throwable error) {
      error.printStackTrace();
      handler.sendEmptyMessage(MSG_FAIL);
    }
  }

  /**
   * Android's start is valid only once the stream is prepared, that is, after MSG_OPEN.
   */
  public void play() {
    player.start();
  }

  /**
   * Resets the player from whatever state it is in, so that it can be opened again.
   */
  public void close() {
    player.reset();
  }

  public void setDisplaySurfaceTexture(SurfaceTexture surfaceTexture) {
    player.setSurface(new Surface(surfaceTexture));
  }
}
