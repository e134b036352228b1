package com.mivorio.dev842139.app984112;

import android.os.AsyncTask;

/**
 * A track-info lookup run off the main thread. Its result reaches the callback on the main
 * thread, and a cancelled lookup delivers nothing.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
