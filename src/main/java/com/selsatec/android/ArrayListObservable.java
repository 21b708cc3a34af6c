package com.selsatec.android;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * A list whose changes notify its observers with an {@link UpdateDataToObserver}. The list object
 * returned by {@link #getDataList()} stays the same for the life of this instance, so adapters may
 * hold it.
 */
public class ArrayListObservable<T> extends Observable {
	private final ArrayList<T> dataList = new ArrayList<>();

	public ArrayList<T> getDataList() {
		return dataList;
	}

	public T get(int index) {
		return dataList.get(index);
	}

	/** Replaces the content with that of the given list (null empties it). */
	public void putDataList(ArrayList<T> newData, boolean notifyObservers) {
		if (newData != dataList) {
			dataList.clear();
			if (newData != null)
				dataList.addAll(newData);
		}
		if (notifyObservers)
			notifyObservers(UpdateTypeToObserver.set, null);
	}

	/** Appends the element; observers get it as the extra data of an add. */
	public void add(T element, boolean notifyObservers) {
		dataList.add(element);
		if (notifyObservers)
			notifyObservers(UpdateTypeToObserver.add, element);
	}

	/** Removes the element at index; observers get it as the extra data of a remove. */
	public T remove(int index, boolean notifyObservers) {
		T removed = dataList.remove(index);
		if (notifyObservers)
			notifyObservers(UpdateTypeToObserver.remove, removed);
		return removed;
	}

	public void removeObserver(Observer observer) {
		deleteObserver(observer);
	}

	private void notifyObservers(UpdateTypeToObserver type, Object extraData) {
		setChanged();
		notifyObservers(new UpdateDataToObserver(type, extraData));
	}

	public enum UpdateTypeToObserver {
		add, remove, set
	}

	public static class UpdateDataToObserver {
		private final UpdateTypeToObserver updateType;
		private final Object extraData;

		public UpdateDataToObserver(UpdateTypeToObserver updateType, Object extraData) {
			this.updateType = updateType;
			this.extraData = extraData;
		}

		public UpdateTypeToObserver getUpdateType() {
			return updateType;
		}

		public Object getExtraData() {
			return extraData;
		}
	}
}
