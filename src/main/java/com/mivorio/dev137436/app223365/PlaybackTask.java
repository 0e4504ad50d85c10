package com.mivorio.dev137436.app223365;

import android.os.AsyncTask;

/**
 * The common base of the track-info tasks (ExpandTask, MetadataTask, FileInfoLoader), so that a
 * screen keeps whichever one runs in one field and cancels it.
 */
abstract class PlaybackTask<P, R> extends AsyncTask<P, Void, R> {
}
