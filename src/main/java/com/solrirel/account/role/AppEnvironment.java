/*
 * Wraps one LicensingClient in a lazily created singleton and exposes it through three inner views
 * that all use that client. License reads and writes licence values, Usage reports feature use
 * under the session id, and SessionInfo supplies that id. Writes and usage reports pass the
 * client's int result through check, which throws a LicenseException built from the code whenever
 * the result is not OK. Every read of a licence value first checks the client status.
 */
package com.solrirel.account.role;

import com.solrirel.api.server.Credentials;
import com.solrirel.license.role.ModelType;
import com.zentitle.licensing.LicensingClient;

/**
 * Fronts the outside licence service: the licence store, feature usage and the session of this
 * program run. Every refusal of the service becomes a LicenseException with the service's error
 * code.
 */
public final class AppEnvironment {

    private static AppEnvironment instance;

    private final LicensingClient client = new LicensingClient();
    private final License license = new License();
    private final Usage usage = new Usage();
    private final SessionInfo session = new SessionInfo();

    private AppEnvironment() {
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized AppEnvironment getInstance() {
        if (instance == null) {
            instance = new AppEnvironment();
        }
        return instance;
    }

    /**
     * Licensing is always on: the program runs only with a licence.
     */
    public boolean isLicensingEnabled() {
        return true;
    }

    public Credentials getClientId() {
        return new Credentials(client.getClientId(), client.getClientSecret());
    }

    public License license() {
        return license;
    }

    public Usage usage() {
        return usage;
    }

    public SessionInfo session() {
        return session;
    }

    /**
     * The exception carries the service's code with an empty message text.
     */
    private static void check(int result) {
        if (result != LicensingClient.OK) {
            throw LicenseException.ofCode(result, "");
        }
    }

    /** The licence held at the service for this installation. */
    public final class License {

        public String getStoredKey() {
            return client.getLicenseKey();
        }

        public void saveKey(String licenseKey, String user, String password) {
            // A refused activation throws rather than returning, so callers see either success or
            // a LicenseException.
            check(client.activate(licenseKey));
        }

        public boolean validate(long from, long to) {
            // True only when the client reports OK at the moment of the call.
            return client.getStatus() == LicensingClient.OK;
        }

        public int getStatusCode() {
            return client.getStatus();
        }

        public void putValue(String name, String value) {
            check(client.putValue(name, value));
        }

        public String decrypt(String name, String user, String password) {
            return value(name);
        }

        public void setRecord(String licenseKey) {
            // Stored under the value name "record".
            check(client.putValue("record", licenseKey));
        }

        public ModelType getRecord() {
            // Both flags go through Boolean.parseBoolean, so a missing value, or any value other
            // than "true" in any case, reads as false.
            return new ModelType(Boolean.parseBoolean(value("active")), Boolean.parseBoolean(value("perpetual")));
        }

        public int countFeature(String feature) {
            // A missing value counts as zero uses.
            Integer count = intValue(feature);
            return count == null ? 0 : count;
        }

        public Integer getCounter() {
            return intValue("counter");
        }

        public String getProductName() {
            return value("productName");
        }

        public Owner getLinkedLicense() {
            String linked = value("linkedLicense");
            // Null when the licence holds no linked key.
            return linked == null ? null : new Owner(linked);
        }

        public Integer getGraceEpoch() {
            return intValue("graceEpoch");
        }

        public String getNotes() {
            return value("notes");
        }

        public String getUnlimited() {
            return value("unlimited");
        }

        public Integer getExpiresIn() {
            return intValue("expiresIn");
        }

        public Integer getCheckedIn() {
            return intValue("checkedIn");
        }

        public Integer currentLicense() {
            return intValue("usedSeats");
        }

        public Integer getMaxSeats() {
            return intValue("maxSeats");
        }

        public String getLicenseValue(String name) {
            return value(name);
        }

        /**
         * A value of the licence; refused while the service holds no valid licence.
         */
        private String value(String name) {
            check(client.getStatus());
            return client.getValue(name);
        }

        private Integer intValue(String name) {
            String value = value(name);
            // The value is trimmed before parsing. A missing value gives null; a non-numeric value
            // throws NumberFormatException.
            return value == null ? null : Integer.valueOf(value.trim());
        }
    }

    /** Reports of feature use to the service. */
    public final class Usage {

        /**
         * Prefix of every report made by send; 0 until setLevel is called.
         */
        private int level;

        public void setLevel(int level) {
            this.level = level;
        }

        public void send(ClassAnchor2 anchor) {
            // The feature text is the level, a semicolon and the anchor's string form; level 2
            // gives "2;" followed by that string. It is reported under this run's session id.
            check(client.reportUsage(session.getSessionId(), level + ";" + anchor, false));
        }

        public void recordUsage(String sessionId, String feature, String detail, long[] remaining) {
            check(client.reportUsage(sessionId, feature, false));
        }

        public void releaseUsage(String sessionId, String feature, String detail, long[] remaining) {
            // The same report as recordUsage, but with the release flag set to true.
            check(client.reportUsage(sessionId, feature, true));
        }
    }

    /** This program run at the service. */
    public final class SessionInfo {

        public String getSessionId() {
            return client.getSessionId();
        }
    }
}
