/*
 * Stand-in for ExoPlayer's DrmSessionManager, written for this project: callers pass null.
 */
package com.google.android.exoplayer2.drm;

public interface DrmSessionManager<T> {
}
