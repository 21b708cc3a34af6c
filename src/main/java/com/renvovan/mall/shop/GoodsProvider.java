package com.renvovan.mall.shop;

import com.renvovan.mall.shop.dto.Device;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The goods the mall knows, by id.
 */
public class GoodsProvider {
	private final Map<String, Device> devices = new LinkedHashMap<>();

	public void putDevice(Device device) {
		devices.put(device.getDevice_id(), device);
	}

	/** Null when the mall has no such goods. */
	public Device getDeviceById(String deviceId) {
		return devices.get(deviceId);
	}
}
