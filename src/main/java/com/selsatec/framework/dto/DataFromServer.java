/*
 * A server reply made of a success flag and a return value of any type; DataLoadingAsyncTask
 * passes on the value only when success is true.
 */
package com.selsatec.framework.dto;

public class DataFromServer {
	private boolean success;
	private Object returnValue;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public Object getReturnValue() {
		return returnValue;
	}

	public void setReturnValue(Object returnValue) {
		this.returnValue = returnValue;
	}
}
