/*
 * Carries a read-only snapshot of one license status: product identity, location, owner, seven
 * on/off states, timestamps and a few optional extras. Each value is set once through the
 * constructor and exposed only through Lombok-generated getters, with no setters, so callers
 * cannot change a record once it is made. The nested builder collects values through chained
 * calls, supplies defaults for anything left unset, and passes them all to the constructor in
 * build().
 */
package com.solrirel.ordbootstrapping.ui;

import java.time.LocalDateTime;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.license.model.Node;
import com.solrirel.account.role.Owner;
import lombok.Getter;

public final class SessionRecord implements LicenseStatus {

    @Getter
    private String productId;

    @Getter
    private String productVersion;
    
    @Getter
    private String url;
    
    
    @Getter
    private String path;

    @Getter
    private Node parent;

    @Getter
    private Owner owner;

    /**
     * Lombok names this getter isValid() because the field is a primitive boolean; enabled,
     * locked, active, archived, deleted and pinned follow the same isX() pattern.
     */
    @Getter
    private boolean valid;

    @Getter
	private boolean enabled;

    @Getter
	private boolean locked;

    @Getter
	private boolean active;

    @Getter
	private boolean archived;

    @Getter
	private LocalizedMessage kind;

    @Getter
	private boolean deleted;

    @Getter
	private LocalDateTime createdAt;

    @Getter
	private LocalDateTime updatedAt;

    @Getter
	private LocalDateTime expiresAt;

    @Getter
	private String token;
    
    @Getter
    private boolean pinned;

    @Getter
    private LocalDateTime lastSeenAt;

    /**
     * priority, rank and flag are boxed types, so a record built without setting them holds null
     * rather than 0 or false, and callers must check for null before unboxing.
     */
    @Getter
    private Integer priority;

    @Getter
    private Integer rank;

    /**
     * Because this is a boxed Boolean, Lombok generates getFlag() rather than isFlag().
     */
    @Getter
    private Boolean flag;

    @Getter
    private String note;


    /**
     * Stores each argument exactly as passed, with no null checks or validation; the builder is
     * the shown caller and keeps this long positional list in order.
     */
    public SessionRecord(String productId, String productVersion, String url, String path, Node parent, Owner owner, boolean valid, boolean enabled,
                         boolean locked,
                         boolean active,
                         boolean archived, LocalizedMessage kind,
                         boolean deleted, LocalDateTime createdAt, LocalDateTime updatedAt, LocalDateTime expiresAt, String token,
                         boolean pinned, LocalDateTime lastSeenAt, Integer priority, Integer rank, Boolean flag, String note) {
        this.productId = productId;
        this.productVersion = productVersion;
        this.url=url;
        this.path=path;
        this.parent = parent;
        this.owner = owner;
        this.valid = valid;
        this.enabled = enabled;
        this.locked = locked;
        this.active = active;
        this.archived = archived;
        this.kind = kind;
        this.deleted = deleted;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.expiresAt = expiresAt;
        this.token = token;
        this.pinned = pinned;
        this.lastSeenAt = lastSeenAt;
        this.priority = priority;
        this.rank = rank;
        this.flag = flag;
        this.note = note;
    }

    /**
     * Mutable and reusable: build() may be called more than once, and each call makes a new record
     * from whatever the builder holds at that moment, so changing a field between calls only
     * affects later records.
     */
    public static class SessionRecordBuilder{
        private  String productId;
        private  String productVersion;
        private  String url;
        private  String path;
        private  Node parent;
        private  Owner owner;
    	/**
    	 * Seven primitive flags get explicit defaults here, and all start false except active, so
    	 * new SessionRecordBuilder().build() yields a record that is active but not valid,
    	 * enabled, locked, archived, deleted or pinned.
    	 */
    	private  boolean valid=false;
        private  boolean enabled=false;
        private  boolean locked=false;
        // records are active unless stated otherwise
        private  boolean active=true;
        private  boolean archived=false;
        private  LocalizedMessage kind;
        private  boolean deleted=false;
        private  LocalDateTime createdAt;
        private  LocalDateTime updatedAt;
        private  LocalDateTime expiresAt;
        private  String token;
        private  boolean pinned=false;
        private  LocalDateTime lastSeenAt;
        private  Integer priority;
        private  Integer rank;
        private  Boolean flag;
        private  String note;

        /**
         * Each with-method stores one value and returns this same builder so calls chain; calling
         * the same method twice keeps only the last value.
         */
        public SessionRecordBuilder withProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public SessionRecordBuilder withProductVersion(String productVersion) {
            this.productVersion = productVersion;
            return this;
        }

        public SessionRecordBuilder withUrl(String url) {
            this.url = url;
            return this;
        }

        public SessionRecordBuilder withPath(String path) {
            this.path = path;
            return this;
        }

        public SessionRecordBuilder withParent(Node parent) {
            this.parent = parent;
            return this;
        }

        public SessionRecordBuilder withOwner(Owner owner) {
            this.owner = owner;
            return this;
        }

        public SessionRecordBuilder withValid(boolean valid) {
            this.valid = valid;
            return this;
        }

        public SessionRecordBuilder withEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public SessionRecordBuilder withLocked(boolean locked) {
            this.locked = locked;
            return this;
        }

        public SessionRecordBuilder withActive(boolean active) {
            this.active = active;
            return this;
        }

        public SessionRecordBuilder withArchived(boolean archived) {
            this.archived = archived;
            return this;
        }

        public SessionRecordBuilder withKind(LocalizedMessage kind) {
            this.kind = kind;
            return this;
        }

        public SessionRecordBuilder withDeleted(boolean deleted) {
            this.deleted = deleted;
            return this;
        }

        public SessionRecordBuilder withCreatedAt(LocalDateTime createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public SessionRecordBuilder withUpdatedAt(LocalDateTime updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        public SessionRecordBuilder withExpiresAt(LocalDateTime expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public SessionRecordBuilder withToken(String token) {
            this.token = token;
            return this;
        }

        public SessionRecordBuilder withPinned(boolean pinned) {
            this.pinned = pinned;
            return this;
        }

        public SessionRecordBuilder withLastSeenAt(LocalDateTime lastSeenAt) {
            this.lastSeenAt = lastSeenAt;
            return this;
        }

        public SessionRecordBuilder withPriority(Integer priority) {
            this.priority = priority;
            return this;
        }

        public SessionRecordBuilder withRank(Integer rank) {
            this.rank = rank;
            return this;
        }

        /**
         * null is accepted and gives the same result as never calling this method: the built
         * record's flag is null.
         */
        public SessionRecordBuilder withFlag(Boolean flag) {
            this.flag = flag;
            return this;
        }

        public SessionRecordBuilder withNote(String note) {
            this.note = note;
            return this;
        }

        /**
         * Arguments must follow the constructor's positional order exactly; neighbours such as the
         * four Strings or the five booleans from valid through archived share a type, so a swap
         * would still compile and silently mix values.
         */
        public SessionRecord build() {
            return new SessionRecord(productId, productVersion, url, path, parent, owner, valid, enabled, locked,
                    active, archived, kind, deleted, createdAt, updatedAt, expiresAt, token, pinned, lastSeenAt,
                    priority, rank, flag, note);
        }
    }
}
