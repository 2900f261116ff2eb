/*
 * Holds one license status as a final data class with Lombok getters and an all-args constructor;
 * it has no setters, so its fields are only set when the object is built.
 */
package com.solrirel.core.graph.graph;

import java.time.LocalDateTime;

import com.solrirel.license.LicenseStatus;
import com.solrirel.account.role.Owner;
import com.solrirel.license.role.Role;
import com.solrirel.licensing9.LocalizedMessage;
import lombok.AllArgsConstructor;
import com.solrirel.O3sOAYLwfUS10mr.graph.Builder;
import lombok.Getter;

@Builder
@Getter
@AllArgsConstructor
public final class AppMain implements LicenseStatus {

  private String productId;
  private String productVersion;
  private String edition;
  private String region;
  private Role role;
  private Owner owner;
  private boolean valid;
  private boolean trial;
  private boolean offline;
  // Builder starts with this flag switched on.
  @Builder.Default
  private boolean autoRenew = true;
  private boolean suspended;
  private LocalizedMessage message;
  private boolean gracePeriod;
  private LocalDateTime issuedAt;
  private LocalDateTime expiresAt;
  private LocalDateTime renewAt;
  private String checksum;
  private boolean locked;
  private LocalDateTime lastCheckedAt;
  /**
   * Boxed, so a seat count may be null when not supplied, unlike the primitive flags, which
   * default to false.
   */
  private Integer maxSeats;
  private Integer usedSeats;
  /**
   * Also boxed, so it can be null as well as true or false, unlike valid or locked.
   */
  private Boolean enabled;
  private String signature;

}
