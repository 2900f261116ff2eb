/*
 * A UserRating that holds only a caption and a UUID. Lombok generates equality and hash code over
 * both fields. The constructor is private, so instances come from the nested builder or from
 * create, which gives each one a fresh random id.
 */
package com.solrirel.license6;

import java.util.UUID;

import com.solrirel.api.settings.ScaleType;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

/**
 * Equality covers both caption and id, so two instances with the same caption are equal only if
 * their ids also match.
 */
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ApiException3 implements UserRating {

	private final String caption;
	private final UUID id;
	
	@Override
	public String getCaption() {
		
		return caption;
	}

	@Override
	public ScaleType getScaleType() {
		
		return null;
	}

	@Override
	public boolean isMetric() {
	
		return false;
	}

	@Override
	public UUID getId() {
		
		return id;
	}

	@Override
	public void setParameterValue(LocalizedMessage key, Double number) {
		
	}

	@Override
	public ModelNode getVariable() {
		
		return null;
	}

	@Override
	public void setCaption(String value) {
		
	}

	@Override
	public Double getScore() {
		
		return null;
	}
	
	/**
	 * Each call draws a new random UUID, so calling this twice with the same caption gives two
	 * unequal objects.
	 */
	public static ApiException3 create( String caption) {
		return builder().id(UUID.randomUUID()).caption(caption).build();
	}
	
	public static ApiException3Builder builder() {
		return new ApiException3Builder();
	}
	
	public static class ApiException3Builder {
		private String caption;
		private UUID id;

		/**
		 * The constructor is package-private, so code outside this package must obtain a builder
		 * through the static builder method.
		 */
		ApiException3Builder() {}

		public ApiException3Builder caption(String caption) {
			this.caption = caption;
			return this;
		}

		public ApiException3Builder id(UUID id) {
			this.id = id;
			return this;
		}

		public ApiException3 build() {
			return new ApiException3(caption, id);
		}

		@Override
		public String toString() {
			return "MagicErrorTerm.MagicErrorTermBuilder(caption=" + caption + ", id=" + id + ")";
		}
	}
	
}
