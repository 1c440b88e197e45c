package com.obnenex.mcruanzinho;

import android.os.AsyncTask;

/** The common type of the track-info tasks, so that a screen holds and cancels any of them through one field. */
public abstract class InfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
