package com.solrirel.api.server;

import com.solrirel.Settings;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data @AllArgsConstructor
public class Form implements Settings {
	private String encryptedInfo;
}
