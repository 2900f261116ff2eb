package com.solrirel.api.server;

import com.solrirel.Settings;

import lombok.Data;

@Data
public class FileStoreInfo implements Settings {
	private String uuid;
	private String volume;
	private String name;
	private String label;
	private String logicalVolume;
}
