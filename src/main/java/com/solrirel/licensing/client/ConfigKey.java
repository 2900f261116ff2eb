package com.solrirel.licensing.client;

import org.apache.commons.lang3.StringUtils;

public enum ConfigKey {
	NO_UPDATE("noUpdate"), 
	WORKSPACE_DIRECTORY("workspaceDirectory"), 
	LICENSE_KEY("licenseKey"), 
	LICENSE_SERVER("licenseServer"), 
	LOCAL_ADMIN("localAdminEmail"), 
	HOME_DIRECTORY("homeDirectory"),
	PROXY_HOST("proxyHost"),
	PROXY_PORT("proxyPort"),
	PROXY_USER("proxyUser"),
	PROXY_PASSWORD("proxyPassword");
	
	private final String propertyName;
	
	ConfigKey(String v) {
		this.propertyName = v;
	}
	
	public String getValue() {
		return System.getProperty(this.propertyName);
	}
	
	public boolean isSet() {
		String v = System.getProperty(this.propertyName);
		return (StringUtils.isNotBlank(v) && !"-".equals(v));
	}
	
	public boolean isEnabled() {
		String v = System.getProperty(this.propertyName);
		if (StringUtils.isNotBlank(v))
			try {
				return Boolean.TRUE.equals(Boolean.parseBoolean(v));
			} catch (Throwable e) {
				return false;
			}
		return false;
	}
}
