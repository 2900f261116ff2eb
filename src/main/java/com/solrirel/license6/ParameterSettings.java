/*
 * Keeps settings for model elements in two lists searched linearly: node settings keyed by one
 * UUID, and connection settings keyed by an ordered UUID pair plus an element type. The find
 * methods only look up and never add. The getOrCreate methods append a holder with an empty
 * Setting on first request and return that same mutable Setting afterwards, so callers edit it in
 * place. The four lookup methods are synchronized on the instance.
 */
package com.solrirel.license6;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.ConfigValue;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class ParameterSettings {
	private List<NodeSettingHolder> nodeSettingHolders = new ArrayList<>();
	private List<ConnectionSettingHolder> connectionSettingHolders = new ArrayList<>();

	/**
	 * A holder matches when its type is any of the given types and its ids equal id1 and id2 in
	 * that order, so (a, b) does not find a holder stored as (b, a). Passing no types matches
	 * nothing and gives empty, as does a null id.
	 */
	public synchronized Optional<Setting> findConnectionSetting(final UUID id1, final UUID id2,
			final ModelElementType... types) {
		if (id1 == null || id2 == null) {
			return Optional.empty();
		}
		return connectionSettingHolders.stream()
				.filter(h -> Arrays.stream(types).anyMatch(type -> type == h.getType()))
				.filter(h -> id1.equals(h.getFirstId())).filter(h -> id2.equals(h.getSecondId()))
				.map(ConnectionSettingHolder::getSetting).findFirst();
	}

	/**
	 * The first matching holder in insertion order wins, and a null uuid gives empty instead of an
	 * exception.
	 */
	public synchronized Optional<Setting> findNodeSetting(final UUID uuid) {
		if (uuid == null) {
			return Optional.empty();
		}
		return nodeSettingHolders.stream().filter(h -> uuid.equals(h.getUuid())).map(NodeSettingHolder::getSetting)
				.findFirst();
	}

	/**
	 * When no holder matches, a new one is appended, so later calls, including findNodeSetting,
	 * return this same Setting object.
	 */
	public synchronized Setting getOrCreateNodeSetting(final UUID uuid) {
		NodeSettingHolder s = nodeSettingHolders.stream().filter(e -> uuid.equals(e.getUuid())).findFirst()
				.orElse(null);
		if (s == null) {
			s = new NodeSettingHolder(uuid);
			nodeSettingHolders.add(s);
		}
		return s.getSetting();
	}

	/**
	 * The key is the exact triple (id1, id2, type), compared with equals and in id order, so a
	 * reversed pair creates a separate Setting.
	 */
	public synchronized Setting getOrCreateConnectionSetting(final UUID id1, final UUID id2,
			final ModelElementType type) {
		ConnectionSettingHolder s = connectionSettingHolders.stream().filter(e -> type.equals(e.getType()))
				.filter(e -> id1.equals(e.getFirstId())).filter(e -> id2.equals(e.getSecondId())).findFirst()
				.orElse(null);
		if (s == null) {
			s = new ConnectionSettingHolder(id1, id2, type);
			connectionSettingHolders.add(s);
		}
		return s.getSetting();
	}

	@Data
	public static class Setting {
		private ConfigValue variance;
		private Double startValue;
		private ConfigValue errorTermVariance;
		private ConfigValue errorTermConstraint;
		private ConfigValue mean;
		private Double meanStartValue;
		private ConfigValue contraint;

		/** The constraint of a connection (the field keeps its stored name). */
		public ConfigValue getConstraint() {
			return contraint;
		}

		public void setConstraint(ConfigValue constraint) {
			this.contraint = constraint;
		}
	}

	@AllArgsConstructor
	@Getter
	public static class NodeSettingHolder {
		private UUID uuid;
		/**
		 * Being final and initialized, this field is left out of the generated constructor, so it
		 * takes only uuid and each holder starts with its own empty Setting.
		 */
		private final Setting setting = new Setting();
	}

	@AllArgsConstructor
	@Getter
	public static class ConnectionSettingHolder {
		private UUID firstId;
		private UUID secondId;
		private ModelElementType type;
		/**
		 * As with node holders, the generated constructor takes only the two ids and the type.
		 */
		private final Setting setting = new Setting();
	}
}
