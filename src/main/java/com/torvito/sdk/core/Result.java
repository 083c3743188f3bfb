/*
 * Outcome of a background task: a null error means success, and the caller casts the payload
 * object.
 */
package com.torvito.sdk.core;

public class Result {
	private Error mError;
	private Object mResult;

	public Result(Error error) {
		this(error, null);
	}

	public Result(Error error, Object result) {
		mError = error;
		mResult = result;
	}

	public boolean isSuccess() {
		return mError == null;
	}

	public Object getResult() {
		return mResult;
	}

	public Error getError() {
		return mError;
	}

	public String getErrorMessage() {
		return mError != null ? mError.getMessage() : null;
	}
}
