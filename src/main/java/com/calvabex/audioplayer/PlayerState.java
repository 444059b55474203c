/*
 * Integer states of the live audio player as source-only constants; createNotification relies on
 * IDLE, 0, being the lowest.
 */
package com.calvabex.audioplayer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface PlayerState {
  int IDLE = 0;
  int INITIALIZED = 1;
  int PREPARING = 2;
  int PREPARED = 3;
  int PLAYING = 4;
  int PAUSED = 5;
  int STOPPED = 6;
  int PLAYBACK_COMPLETE = 7;
  int ERROR = 8;
}
