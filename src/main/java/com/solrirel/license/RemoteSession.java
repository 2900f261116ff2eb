package com.solrirel.license;

import com.solrirel.api.server.OperationResult;

/**
 * Communications channel to the server.
 *
 */
interface RemoteSession {

    /**
     * Open the session with the remote server.
     *
     * @param register true if user status must be registered in a remote server.
     */
    LicenseStatus openSession(boolean register);

    /**
     * To set the session token to be sent to the server.
     *
     * @param token the token to set.
     */
    void storeToken(String token);

    boolean isActive();

    boolean checkFeature(LicenseFeature licenseFeature);

    void requestFeature(LicenseFeature licenseFeature);

    /**
     * Return the config data associated with a session.
     *
     * @return the config data.
     */
    OperationResult getConfig();

    /**
     * Transform the data from the server.
     *
     * @param data the data from the server to be transformed.
     * @return the transformed data.
     */
    String transform(String data);

    void close();

    /**
     * Send a message.
     *
     * @param messageType the message type.
     * @param message     the message to be sent.
     */
    void sendMessage(String messageType, String message) throws SessionException;
}
