package com.solrirel.integrity.verify;

public interface SecretStore extends KeyStoreBase {

	String getKeyAlias();

	String getKeyStorePassword();

	String getKeyPassword();

	String getFallbackKey();

	void setKeyData(byte[] buf);

}
