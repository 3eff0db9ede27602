package com.velvibex.mitre.argentina;

import android.os.AsyncTask;

/**
 * The common type of the background tasks that read a track's info (its tags, or a live
 * stream's status), so that a screen can hold and cancel either one in a single field.
 */
public abstract class InfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
