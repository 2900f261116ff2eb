package com.solrirel.licensecheck2;

import java.time.LocalDateTime;

import com.solrirel.license.role.Kind;
import com.solrirel.account.role.Owner;
import com.solrirel.license.LicenseStatus;
import com.solrirel.licensing9.LocalizedMessage;
import lombok.Generated;

public final class InfoProvider implements LicenseStatus {
    private String name;
    private String description;
    private String region;
    private String address;
    private Kind kind;
    private Owner owner;
    private boolean active;
    private boolean hidden;
    private boolean locked;
    private boolean visible;
    private boolean deleted;
    private LocalizedMessage state;
    private boolean archived;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
private LocalDateTime expiresAt;
    private String note;
    private boolean pinned;
    private LocalDateTime deadline;
    private Integer priority;
    private Integer rank;
    private Boolean flag;
    private String label;

    @Generated
    public InfoProvider(String name, String description, String region, String address, Kind kind, Owner owner,
    boolean active, boolean hidden, boolean locked, boolean visible, boolean deleted, LocalizedMessage state, boolean archived,
    LocalDateTime createdAt, LocalDateTime updatedAt, LocalDateTime expiresAt,
    String note, boolean pinned, LocalDateTime deadline,
    Integer priority, Integer rank, Boolean flag, String label) {
        this.name = name;
        this.description = description;
        this.region = region;
        this.address = address;
        this.kind = kind;
        this.owner = owner;
        this.active = active;
        this.hidden = hidden;
        this.locked = locked;
        this.visible = visible;
        this.deleted = deleted;
        this.state = state;
        this.archived = archived;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.expiresAt = expiresAt;
        this.note = note;
        this.pinned = pinned;
        this.deadline = deadline;
        this.priority = priority;
        this.rank = rank;
        this.flag = flag;
        this.label = label;
    }

    @Override
    @Generated
    public String getProductId() {
        return name;
    }

    @Override
    @Generated
    public String getProductVersion() {
        return description;
    }

    @Override
    @Generated
    public String getRegion() {
        return region;
    }

    @Override
    @Generated
    public String getAddress() {
        return address;
    }

    @Override
    @Generated
    public Kind getKind() {
        return kind;
    }

    @Override
    @Generated
    public Owner getOwner() {
        return owner;
    }

    @Override
    @Generated
    public boolean isValid() {
        return active;
    }

    @Override
    @Generated
    public boolean isHidden() {
        return hidden;
    }

    @Override
    @Generated
    public boolean isLocked() {
        return locked;
    }

    @Override
    @Generated
    public boolean isVisible() {
        return visible;
    }

    @Override
    @Generated
    public boolean isDeleted() {
        return deleted;
    }

    @Override
    @Generated
    public LocalizedMessage getState() {
        return state;
    }

    @Override
    @Generated
    public boolean isArchived() {
        return archived;
    }

    @Override
    @Generated
    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    @Override
    @Generated
    public LocalDateTime getUpdatedAt() {
        return updatedAt;
    }

    @Override
    @Generated
    public LocalDateTime getExpiresAt() {
        return expiresAt;
    }

    @Override
    @Generated
    public String getNote() {
        return note;
    }

    @Override
    @Generated
    public boolean isPinned() {
        return pinned;
    }

    @Override
    @Generated
    public LocalDateTime getDeadline() {
        return deadline;
    }

    @Override
    @Generated
    public Integer getPriority() {
        return priority;
    }

    @Override
    @Generated
    public Integer getRank() {
        return rank;
    }

    @Override
    @Generated
    public Boolean getFlag() {
        return flag;
    }

    @Generated
    public String getLabel() {
        return label;
    }

public static class Builder {
        private String name;
private String description;
private String region;
private String address;
private Kind kind;
private Owner owner;
private boolean active = false;
private boolean hidden = false;
private boolean locked = false;
private boolean visible = true;
private boolean deleted = false;
private LocalizedMessage state;
private boolean archived = false;
private LocalDateTime createdAt;
private LocalDateTime updatedAt;
private LocalDateTime expiresAt;
private String note;
private boolean pinned = false;
private LocalDateTime deadline;
private Integer priority;
private Integer rank;
private Boolean flag;
private String label;

        public Builder withName(String s) {
this.name = s;
return this;
}

public Builder withDescription(String s) {
this.description = s;
return this;
}

public Builder withRegion(String s) {
this.region = s;
return this;
}

public Builder withAddress(String s) {
this.address = s;
return this;
}

public Builder withKind(Kind kind) {
this.kind = kind;
return this;
}

public Builder withOwner(Owner owner) {
this.owner = owner;
return this;
}

public Builder withActive(boolean z) {
this.active = z;
return this;
}

public Builder withHidden(boolean hidden) {
this.hidden = hidden;
return this;
}

public Builder withLocked(boolean locked) {
this.locked = locked;
return this;
}

public Builder withVisible(boolean z) {
this.visible = z;
return this;
}

public Builder withDeleted(boolean z) {
this.deleted = z;
return this;
}

public Builder withState(LocalizedMessage state) {
this.state = state;
return this;
}

public Builder withArchived(boolean archived) {
this.archived = archived;
return this;
}

public Builder withCreatedAt(LocalDateTime createdAt) {
this.createdAt = createdAt;
return this;
}

public Builder withUpdatedAt(LocalDateTime time) {
this.updatedAt = time;
return this;
}

public Builder withExpiresAt(LocalDateTime expiresAt) {
this.expiresAt = expiresAt;
return this;
}

public Builder withNote(String note) {
this.note = note;
return this;
}

public Builder withPinned(boolean z) {
this.pinned = z;
return this;
}

public Builder withDeadline(LocalDateTime time) {
this.deadline = time;
return this;
}

public Builder withPriority(Integer priority) {
this.priority = priority;
return this;
}

public Builder withRank(Integer integer) {
this.rank = integer;
return this;
}

public Builder withFlag(Boolean b) {
this.flag = b;
return this;
}

public Builder withLabel(String label) {
this.label = label;
return this;
}

        public InfoProvider build() {
return new InfoProvider(name, description, region, address, kind, owner, active, hidden, locked, visible, deleted, state, archived, createdAt, updatedAt, expiresAt, note, pinned, deadline, priority, rank, flag, label);
}
}
}
