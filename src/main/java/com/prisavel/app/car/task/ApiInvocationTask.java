/*
 * Wraps one API call in an AsyncTask. onPreExecute may show the loading view, and doInBackground
 * runs the subclass work and records any failure in fields. onPostExecute, back on the main
 * thread, hides the view and calls exactly one of the two hooks. The failure fields are written in
 * the background and read only after it ends, and the loading flag makes every dismissal after the
 * first do nothing.
 */
package com.prisavel.app.car.task;

import android.app.Activity;
import android.os.AsyncTask;

import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.view.LoadingView;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * An AsyncTask for API calls. doInBackgroundInternal runs in the background; on success
 * onPostExecuteInternal gets its result, on failure onInvocationFailed gets the status and
 * message (an ApiInvocationException's own, or "-1" for any other exception). Unless
 * disableLoadingView(false) was called, the loading view is shown while the task runs (not when
 * the activity is null).
 *
 * Subclasses are mostly anonymous classes that use their outer class's members by simple name,
 * so this class keeps its fields and helpers private and declares no other names.
 */
public abstract class ApiInvocationTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/**
	 * Shared pool for background work outside a task.
	 */
	public static ExecutorService asyncApiInvocation = Executors.newCachedThreadPool();

	/**
	 * Pool for submit, apart from the pools that run tasks, so a task may wait for what it
	 * submitted.
	 */
	private static final ExecutorService mSubmitPool = Executors.newCachedThreadPool();

	private final Activity mTaskActivity;

	/**
	 * The default shows the loading view. Only disableLoadingView changes it, and it must be
	 * called before execute, since onPreExecute reads it.
	 */
	private boolean mShowLoading = true;

	private boolean mLoadingShown;

	private boolean mTaskFailed;

	private String mFailStatus;

	private String mFailMessage;

	public ApiInvocationTask(Activity activity) {
		mTaskActivity = activity;
	}

	/**
	 * @param showLoading true shows the loading view while the task runs, false shows none
	 */
	public ApiInvocationTask<Params, Result> disableLoadingView(boolean showLoading) {
		mShowLoading = showLoading;
		return this;
	}

	protected abstract Result doInBackgroundInternal(Params... params);

	protected void onPostExecuteInternal(Result result) {
		dismissLoading();
	}

	protected void onInvocationFailed(String status, String message) {
		dismissLoading();
	}

	protected <T> Future<T> submit(Callable<T> callable) {
		return mSubmitPool.submit(callable);
	}

	@Override
	protected void onPreExecute() {
		// Nothing is shown for a null or finishing activity; mLoadingShown then stays false, so no
		// dismissal follows.
		if (mShowLoading && mTaskActivity != null && !mTaskActivity.isFinishing()) {
			LoadingView.show(mTaskActivity);
			mLoadingShown = true;
		}
	}

	@Override
	protected Result doInBackground(Params... params) {
		try {
			return doInBackgroundInternal(params);
		} catch (ApiInvocationException e) {
			mTaskFailed = true;
			mFailStatus = e.getInvocationStatus().getStatus();
			mFailMessage = e.getInvocationStatus().getMessage();
		} catch (Exception e) {
			e.printStackTrace();
			mTaskFailed = true;
			mFailStatus = "-1";
			mFailMessage = e.getMessage() != null ? e.getMessage() : e.toString();
		}
		// On failure the result is null, but onPostExecute branches on mTaskFailed, so a null
		// result from a successful call still goes to onPostExecuteInternal.
		return null;
	}

	@Override
	protected void onPostExecute(Result result) {
		dismissLoading();
		if (mTaskFailed) {
			onInvocationFailed(mFailStatus, mFailMessage);
		} else {
			onPostExecuteInternal(result);
		}
	}

	@Override
	protected void onCancelled() {
		// A cancelled task gets neither hook, only the view dismissal.
		dismissLoading();
	}

	private void dismissLoading() {
		if (mLoadingShown) {
			mLoadingShown = false;
			LoadingView.dimiss();
		}
	}
}
