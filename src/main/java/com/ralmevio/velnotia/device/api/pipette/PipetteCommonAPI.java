package com.ralmevio.velnotia.device.api.pipette;

/**
 * Common part of every pipette API: the connection it holds is released by {@link #close()}.
 */
public interface PipetteCommonAPI {

    void close();
}
