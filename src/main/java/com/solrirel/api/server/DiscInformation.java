package com.solrirel.api.server;

import java.util.List;

import lombok.Data;

import com.solrirel.Settings;

@Data
public class DiscInformation implements Settings  {
	private String name;
	private String model;
	private String serial;
	private List<FileStoreInfo> partitions;
}
