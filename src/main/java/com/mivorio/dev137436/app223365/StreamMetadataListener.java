package com.mivorio.dev137436.app223365;

/**
 * Receives the status of a live stream read by ExpandTask, on the UI thread;
 * StreamMetadata.empty() when there is none.
 */
interface StreamMetadataListener {
    void onMetadata(StreamMetadata metadata);
}
