package com.solrirel.licensing.core.status.verify;

import java.time.LocalDateTime;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.license.role.Role;
import lombok.Generated;

/**
 * Status of one license entry, created through {@link Builder}.
 */
public final class ApplicationEntry implements LicenseStatus {

    // Identity & versioning
    private String productId;
    private String productVersion;

    // License key & signature
    private String licenseKey;
    private String signature;

    // Role and owner
    private Role role;
    private Owner owner;

    // State flags
    private boolean valid;
    private boolean trial;
    private boolean offline;
    private boolean active;
    private boolean revoked;
    private LocalizedMessage message;
    
    private boolean perpetual;
    private LocalDateTime issuedAt;
    private LocalDateTime expiresAt;
    private LocalDateTime renewsAt;
    private String region;
    private boolean beta;
    private LocalDateTime graceUntil;

    private Integer maxUsers;
    private Integer maxDevices;
    private Boolean unlimited;

    private String notes;

    @Generated
    public ApplicationEntry(String productId, String productVersion, String licenseKey, String signature,
                             Role role, Owner owner, boolean valid,
                             boolean trial, boolean offline, boolean active, boolean revoked,
                             LocalizedMessage message, boolean perpetual,
							LocalDateTime issuedAt, LocalDateTime expiresAt, LocalDateTime renewsAt, String region, boolean beta,
							LocalDateTime graceUntil, Integer maxUsers, Integer maxDevices, Boolean unlimited, String notes) {
        this.productId      = productId;
        this.productVersion = productVersion;

        this.licenseKey     = licenseKey;
        this.signature      = signature;

        this.role           = role;
        this.owner          = owner;

        this.valid          = valid;
        this.trial          = trial;
        this.offline        = offline;
        this.active         = active;
        this.revoked        = revoked;
        this.message        = message;

		this.perpetual = perpetual;
		this.issuedAt       = issuedAt;
        this.expiresAt      = expiresAt;
        this.renewsAt       = renewsAt;
        this.region         = region;
        this.beta           = beta;
        this.graceUntil     = graceUntil;

        this.maxUsers       = maxUsers;
        this.maxDevices     = maxDevices;
        this.unlimited      = unlimited;

        this.notes          = notes;
    }

    // === OBJECT STATE ===

    /**
	 * @return the productId
	 */
    @Override
    @Generated
    public String getProductId() {
        return productId;
    }


    /**
	 * @return the productVersion
	 */
    @Override
    @Generated
    public String getProductVersion() {
        return productVersion;
    }


    /**
	 * @return the licenseKey
	 */
    @Override
    @Generated
    public String getLicenseKey() {
        return licenseKey;
    }


    /**
	 * @return the signature
	 */
    @Override
    @Generated
    public String getSignature() {
        return signature;
    }


    /**
	 * @return the role
	 */
    @Override
    @Generated
    public Role getRole() {
        return role;
    }


    /**
	 * @return the owner
	 */
    @Override
    @Generated
    public Owner getOwner() {
        return owner;
    }

	@Override
	@Generated
	public boolean isValid() {
		return valid;
	}

	@Override
	@Generated
	public boolean isTrial() {
		return trial;
	}

	@Override
	@Generated
	public boolean isOffline() {
		return offline;
	}

	@Override
	@Generated
	public boolean isActive() {
		return active;
	}

	@Override
	@Generated
	public boolean isRevoked() {
		return revoked;
	}

	@Override
	@Generated
	public LocalizedMessage getMessage() {
		return message;
	}

	@Override
	@Generated
	public boolean isPerpetual() {
		return perpetual;
	}

	@Override
	@Generated
	public LocalDateTime getIssuedAt() {
		return issuedAt;
	}


	/**
	 * @return the expiresAt
	 */
    @Override
    @Generated
    public LocalDateTime getExpiresAt() {
        return expiresAt;
    }


    /**
	 * @return the renewsAt
	 */
    @Override
    @Generated
    public LocalDateTime getRenewsAt() {
        return renewsAt;
    }


    /**
	 * @return the region
	 */
    @Override
    @Generated
    public String getRegion() {
        return region;
    }


    /**
	 * @return the beta
	 */
    @Override
    @Generated
    public boolean isBeta() {
        return beta;
    }


    /**
	 * @return the graceUntil
	 */
    @Override
    @Generated
    public LocalDateTime getGraceUntil() {
        return graceUntil;
    }


    /**
	 * @return the maxUsers
	 */
    @Override
    @Generated
    public Integer getMaxUsers() {
        return maxUsers;
    }


    /**
	 * @return the maxDevices
	 */
    @Override
    @Generated
    public Integer getMaxDevices() {
        return maxDevices;
    }


    /**
	 * @return the unlimited
	 */
    @Override
    @Generated
    public Boolean getUnlimited() {
        return unlimited;
    }


    /**
	 * @return the notes
	 */
    @Generated
    public String getNotes() {
		return notes;
	}

    // === BUILDER ===
    public static class Builder {
        private String productId;
        private String productVersion;

        private String licenseKey;
        private String signature;

        private Role role;
        private Owner owner;

        private boolean valid     = false;
        private boolean trial     = false;
        private boolean offline   = false;
        private boolean active    = true;
        private boolean revoked   = false;
        private LocalizedMessage message;
        private boolean perpetual = false;

        private LocalDateTime issuedAt;
        private LocalDateTime expiresAt;
        private LocalDateTime renewsAt;
        private String region;
        private boolean beta = false;
        private LocalDateTime graceUntil;

        private Integer maxUsers;
        private Integer maxDevices;
        private Boolean unlimited;

        private String notes;

        public Builder productId(String pid) { this.productId = pid; return this; }
        public Builder productVersion(String pv) { this.productVersion = pv; return this; }
        public Builder licenseKey(String key) { this.licenseKey = key; return this; }
        public Builder signature(String sig) { this.signature = sig; return this; }
        public Builder role(Role r) { this.role = r; return this; }
        public Builder owner(Owner o) { this.owner = o; return this; }
        public Builder valid(boolean v) { this.valid = v; return this; }
        public Builder trial(boolean t) { this.trial = t; return this; }
        public Builder offline(boolean o) { this.offline = o; return this; }
        public Builder active(boolean a) { this.active = a; return this; }
        public Builder revoked(boolean r) { this.revoked = r; return this; }
        public Builder message(LocalizedMessage m) { this.message = m; return this; }
        public Builder perpetual(boolean p) { this.perpetual = p; return this; }
        public Builder issuedAt(LocalDateTime l) { this.issuedAt = l; return this; }
        public Builder expiresAt(LocalDateTime l) { this.expiresAt = l; return this; }
        public Builder renewsAt(LocalDateTime l) { this.renewsAt = l; return this; }
        public Builder region(String r) { this.region = r; return this; }
        public Builder beta(boolean b) { this.beta = b; return this; }
        public Builder graceUntil(LocalDateTime l) { this.graceUntil = l; return this; }
        public Builder maxUsers(Integer m) { this.maxUsers = m; return this; }
        public Builder maxDevices(Integer m) { this.maxDevices = m; return this; }
        public Builder unlimited(Boolean b) { this.unlimited = b; return this; }
        public Builder notes(String n) { this.notes = n; return this; }

        public ApplicationEntry build() {
            return new ApplicationEntry(productId, productVersion, licenseKey, signature, role, owner,
                    valid, trial, offline, active, revoked,
					message, perpetual,
                    issuedAt, expiresAt, renewsAt, region, beta,
                    graceUntil, maxUsers, maxDevices, unlimited, notes);
        }
    }
}
