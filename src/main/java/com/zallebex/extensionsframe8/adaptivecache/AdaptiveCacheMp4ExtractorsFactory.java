/*
 * Builds a single Mp4Extractor on each call and hands that instance to the shared delegate before
 * returning it. As a result, the delegate always holds the extractor created most recently.
 */
package com.zallebex.extensionsframe8.adaptivecache;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor;

public class AdaptiveCacheMp4ExtractorsFactory implements ExtractorsFactory {

    private final AdaptiveCacheDelegate adaptiveCacheDelegate;

    public AdaptiveCacheMp4ExtractorsFactory( AdaptiveCacheDelegate adaptiveCacheDelegate){
        this.adaptiveCacheDelegate = adaptiveCacheDelegate;

    }

    @Override
    public Extractor[] createExtractors() {
        Mp4Extractor mp4Extractor = new Mp4Extractor();

        // A null delegate throws here, after the extractor has already been constructed.
        if(adaptiveCacheDelegate == null){
            throw new IllegalStateException("adaptiveCacheInfo = null");
        }

        adaptiveCacheDelegate.setMp4Extractor(mp4Extractor);

        return new Extractor[]{mp4Extractor};
    }
}
