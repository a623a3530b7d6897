/*
 * Extends MediaPlayer8Params with two factors for sizing the disk and RAM caches. The two-argument
 * constructor uses defaults of 0.5 and 0.9. init sets both fields and can be called again later to
 * replace the values.
 */
package com.zallebex.extensionsframe8.adaptivecache;

import android.view.Surface;

import com.zallebex.extensionsframe8.ControlListener;
import com.zallebex.extensionsframe8.MediaPlayer8Params;

public class AdaptiveCacheMediaPlayer8Params  extends MediaPlayer8Params {

    public double
        maxDiskCacheSizeFactorOfFree,
        maxRAMCacheSizeFactorOfAllowed;

    public AdaptiveCacheMediaPlayer8Params(ControlListener controlListener, Surface surface) {
        this(controlListener, surface, 0.5, 0.9);
    }

    public AdaptiveCacheMediaPlayer8Params(ControlListener controlListener, Surface surface, double maxDiskCacheSizeFactorOfFree, double maxRAMCacheSizeFactorOfAllowed) {
        super(controlListener, surface);
        init(maxDiskCacheSizeFactorOfFree, maxRAMCacheSizeFactorOfAllowed);
    }

    public void init(double maxDiskCacheSizeFactorOfFree, double maxRAMCacheSizeFactorOfAllowed){
        this.maxDiskCacheSizeFactorOfFree = maxDiskCacheSizeFactorOfFree;
        this.maxRAMCacheSizeFactorOfAllowed = maxRAMCacheSizeFactorOfAllowed;
    }

}
