package com.solrirel.license.core;

import java.util.List;
import java.util.UUID;

import com.solrirel.api.settings.NavigationNodeType;
import com.solrirel.licensing9.LocalizedMessage;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Singular;
import lombok.ToString;

@Getter
@Builder
public class Decoration {
	private int modelIndex;
	private String id;
	private NavigationNodeType type;
	private LocalizedMessage name;
	@Singular("data")
	private List<DecorationData> datas;

	public static class DecorationBuilder {
		public String toString() {
			return "Decoration.DecorationBuilder(modelIndex=" + modelIndex + ", id=" + id + ", type=" + type
					+ ", name=" + name + ", datas=" + datas + ")";
		}
	}

	@Getter
	@ToString
	@AllArgsConstructor
	public static class DecorationData {
		private UUID nodeOrConnectionId;
		private Double[] primaryValues;
		private Double[] secondaryValues;
	}

	@Override
	public String toString() {
		return name.translation();
	}
}
