package com.jalnero.lovebird.ngetik.nekek;

import android.os.AsyncTask;

/**
 * A background read of a track's metadata; screens keep the running one to cancel it.
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
}
