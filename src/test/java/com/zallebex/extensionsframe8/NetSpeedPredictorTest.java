package com.zallebex.extensionsframe8;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class NetSpeedPredictorTest {

    // Slots are 102400 B wide and each stands for its upper bound: 250_000 B is slot 2, 307200 B.
    @Test
    public void estimatesFromTheSamples() {
        NetSpeedPredictor p = new NetSpeedPredictor();
        // Integer.MAX_VALUE bytes lies past the last slot and is dropped, leaving no estimate.
        p.registerDataSampleManually(Integer.MAX_VALUE, 10); // past the last slot: dropped
        assertEquals(-1, p.getEstimatedDownloadTimeMS(1000));
        assertEquals(-1, p.getEstimatedDownloadTimeMS(3_000_000_000L));

        p.registerDataSampleManually(250_000, 1000);
        // 153_600 is half of 307_200, so half of 1000 ms.
        assertEquals(500, p.getEstimatedDownloadTimeMS(153_600)); // below the first: scaled down
        // 614_400 is twice 307_200, so twice 1000 ms.
        assertEquals(2000, p.getEstimatedDownloadTimeMS(614_400)); // above the last: scaled up
        // 3_072_000_000 = 10_000 * 307_200, which only works because sizes are long.
        assertEquals(10_000_000, p.getEstimatedDownloadTimeMS(3_072_000_000L)); // past Integer.MAX_VALUE

        p.registerDataSampleManually(260_000, 2000); // same slot: 0.2 * 1000 + 0.8 * 2000
        // 300_000 falls in slot 2 and gets its blended 1800.
        assertEquals(1800, p.getEstimatedDownloadTimeMS(300_000));
        p.registerDataSampleManually(450_000, 500); // more bytes never take less time
        assertEquals(1800, p.getEstimatedDownloadTimeMS(460_000));
        p.registerDataSampleManually(50_000, 3000); // fewer bytes never take more: raises those above
        assertEquals(3000, p.getEstimatedDownloadTimeMS(300_000));
        assertEquals(3000, p.getEstimatedDownloadTimeMS(460_000));
    }

    @Test
    public void interpolatesBetweenSlotsAndAveragesTheSpeed() {
        NetSpeedPredictor p = new NetSpeedPredictor();
        p.registerDataSampleManually(50_000, 1000); // 102400 B in 1000 ms
        // 450_000 lands in slot 4 (512000 B). Speeds are 102.4 and 200 B/ms, and the quarter point
        // is 1000 + 1560 / 4 = 1390 ms.
        p.registerDataSampleManually(450_000, 2560); // 512000 B in 2560 ms
        // 204800 B is a quarter of the way from 102400 to 512000
        assertEquals(1390, p.getEstimatedDownloadTimeMS(204_800));
        // each filled slot counts once: (102.4 + 200) / 2 B/ms
        assertEquals(151_200, p.getAvgBytesPerSecond(), 1e-6);
    }

    @Test
    public void rejectsBadSamplesAndSamplingOutOfOrder() {
        NetSpeedPredictor p = new NetSpeedPredictor();
        // Zero or negative bytes or times are rejected.
        assertThrows(IllegalArgumentException.class, () -> p.registerDataSampleManually(0, 10));
        assertThrows(IllegalArgumentException.class, () -> p.registerDataSampleManually(-5, 10));
        assertThrows(IllegalArgumentException.class, () -> p.registerDataSampleManually(10, 0));
        assertThrows(IllegalArgumentException.class, () -> p.registerDataSampleManually(10, -5));
        // Stopping or registering before startSampling is an error, as is starting twice.
        assertThrows(IllegalStateException.class, p::stopSampling);
        assertThrows(IllegalStateException.class, () -> p.registerSample(1000)); // not started
        p.startSampling();
        assertThrows(IllegalStateException.class, p::startSampling);
        p.stopSampling();
        assertThrows(IllegalStateException.class, p::stopSampling);
        // Starting and stopping with no bytes registered adds no sample.
        assertEquals(-1, p.getEstimatedDownloadTimeMS(1000));
    }
}
