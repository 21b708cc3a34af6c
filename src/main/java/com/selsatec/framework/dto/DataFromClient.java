/*
 * A request holder with three int ids and one data string, built with n() and chained setters that
 * each return the same object; ids not set stay 0 and the string stays null.
 */
package com.selsatec.framework.dto;

public class DataFromClient {
	private int processorId;
	private int jobDispatchId;
	private int actionId;
	private String newData;

	public static DataFromClient n() {
		return new DataFromClient();
	}

	public DataFromClient setProcessorId(int processorId) {
		this.processorId = processorId;
		return this;
	}

	public DataFromClient setJobDispatchId(int jobDispatchId) {
		this.jobDispatchId = jobDispatchId;
		return this;
	}

	public DataFromClient setActionId(int actionId) {
		this.actionId = actionId;
		return this;
	}

	public DataFromClient setNewData(String newData) {
		this.newData = newData;
		return this;
	}
}
