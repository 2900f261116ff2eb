/*
 * Maps each drawing role to one web colour for the default scheme and one for black-and-white, and
 * names each as a JavaFX looked-up colour. definitions builds CSS declarations for every role and
 * scheme from toCssProperty and getColor. resolve reverses that mapping, from a looked-up name
 * back to its colour. Both scan all roles in declaration order.
 */
package com.solrirel.crypto;

import java.util.Optional;

import com.solrirel.api.model.PathColorScheme;

/**
 * Each constant takes its default colour first and its black-and-white colour second; in
 * black-and-white most backgrounds are white and lines and texts black, while bendpoints, invalid
 * elements and selection use black or grey.
 */
public enum StyleColorRole {
	CONSTRUCT_BACKGROUND_COLOR("#9ECAE9", "#FFFFFF"),
	CONSTRUCT_BORDER_COLOR("#2B6A99", "#000000"),
	CONSTRUCT_LABEL_COLOR("#1F2D3A", "#000000"),
	CONSTRUCT_INNER_TEXT_COLOR("#1F2D3A", "#000000"),
	CONTROL_VARIABLE_BACKGROUND_COLOR("#C7E3BE", "#FFFFFF"),
	CONTROL_VARIABLE_BORDER_COLOR("#4C8A3E", "#000000"),
	CONTROL_VARIABLE_LABEL_COLOR("#1F2D3A", "#000000"),
	CONTROL_VARIABLE_INNER_TEXT_COLOR("#1F2D3A", "#000000"),
	INDICATOR_BACKGROUND_COLOR("#FFE9A8", "#FFFFFF"),
	INDICATOR_BORDER_COLOR("#B58B00", "#000000"),
	INDICATOR_INNER_TEXT_COLOR("#3A2E00", "#000000"),
	REGRESSION_DEPENDENT_BACKGROUND_COLOR("#F4C2A1", "#FFFFFF"),
	REGRESSION_DEPENDENT_BORDER_COLOR("#A8572A", "#000000"),
	REGRESSION_DEPENDENT_INNER_TEXT_COLOR("#3A1E0E", "#000000"),
	REGRESSION_INTERCEPT_BACKGROUND_COLOR("#E0E0E0", "#FFFFFF"),
	REGRESSION_INTERCEPT_BORDER_COLOR("#707070", "#000000"),
	REGRESSION_INTERCEPT_INNER_TEXT_COLOR("#202020", "#000000"),
	QUADRATIC_EFFECT_BACKGROUND_COLOR("#D9C2EC", "#FFFFFF"),
	QUADRATIC_EFFECT_BORDER_COLOR("#6E4A91", "#000000"),
	QUADRATIC_EFFECT_INNER_TEXT_COLOR("#2A1B38", "#000000"),
	GAUSSIAN_COPULA_BACKGROUND_COLOR("#BFE6E3", "#FFFFFF"),
	GAUSSIAN_COPULA_BORDER_COLOR("#2E8079", "#000000"),
	GAUSSIAN_COPULA_INNER_TEXT_COLOR("#123330", "#000000"),
	ERROR_TERM_BACKGROUND_COLOR("#F2F2F2", "#FFFFFF"),
	ERROR_TERM_BORDER_COLOR("#8C8C8C", "#000000"),
	ERROR_TERM_INNER_TEXT_COLOR("#303030", "#000000"),
	POSTIT_BACKGROUND_COLOR("#FFF6A5", "#FFFFFF"),
	POSTIT_TEXT_COLOR("#3A3300", "#000000"),
	CONNECTION_COLOR("#4A4A4A", "#000000"),
	CONNECTIONLABEL_BACKGROUND_COLOR("#FFFFFF", "#FFFFFF"),
	CONNECTIONLABEL_TEXT_COLOR("#1F1F1F", "#000000"),
	CORRELATION_CONNECTION_COLOR("#7A7A7A", "#000000"),
	CORRELATION_CONNECTIONLABEL_BACKGROUND_COLOR("#FFFFFF", "#FFFFFF"),
	CORRELATION_CONNECTIONLABEL_TEXT_COLOR("#1F1F1F", "#000000"),
	MODERATOR_CONNECTION_COLOR("#2E8079", "#000000"),
	MODERATOR_CONNECTIONLABEL_BACKGROUND_COLOR("#FFFFFF", "#FFFFFF"),
	MODERATOR_CONNECTIONLABEL_TEXT_COLOR("#1F1F1F", "#000000"),
	NODE_MARKER_BACKGROUND_COLOR("#2DA44E", "#FFFFFF"),
	NODE_MARKER_BORDER_COLOR("#1A7F37", "#000000"),
	NODE_MARKER_TEXT_COLOR("#FFFFFF", "#000000"),
	EDGE_MARKER_BACKGROUND_COLOR("#2DA44E", "#FFFFFF"),
	EDGE_MARKER_BORDER_COLOR("#1A7F37", "#000000"),
	EDGE_MARKER_TEXT_COLOR("#FFFFFF", "#000000"),
	BENDPOINT_BACKGROUND_COLOR("#0969DA", "#000000"),
	BENDPOINT_CANDIDATE_BACKGROUND_COLOR("#8FC3FF", "#808080"),
	INVALID_ELEMENT_COLOR("#CF222E", "#808080"),
	SELECTION_COLOR("#0969DA", "#808080");

	/**
	 * Colour used for every scheme other than BLACK_AND_WHITE.
	 */
	private final String color;

	/**
	 * Colour used only in the BLACK_AND_WHITE scheme.
	 */
	private final String blackAndWhite;

	StyleColorRole(String color, String blackAndWhite) {
		this.color = color;
		this.blackAndWhite = blackAndWhite;
	}

	/**
	 * @return The web colour the role has in the colour scheme.
	 */
	public String getColor(PathColorScheme colorScheme) {
		// Any scheme that is not BLACK_AND_WHITE gets the default colour, so adding schemes needs
		// no change here.
		return colorScheme == PathColorScheme.BLACK_AND_WHITE ? blackAndWhite : color;
	}

	/**
	 * The looked-up colours of every role in both colour schemes, as CSS declarations: set as the
	 * style of the node a model is drawn in, they give its elements' looked-up colours their values.
	 */
	public static String definitions() {
		// Each role adds one declaration per scheme, so the string grows with roles times schemes.
		// For CONSTRUCT_BORDER_COLOR under a scheme other than BLACK_AND_WHITE, it appends
		// "-fx-construct-border-color-def: #2B6A99;".
		StringBuilder css = new StringBuilder();
		for (StyleColorRole role : values()) {
			for (PathColorScheme scheme : PathColorScheme.values()) {
				css.append(role.toCssProperty(scheme)).append(": ").append(role.getColor(scheme)).append(";");
			}
		}
		return css.toString();
	}

	/**
	 * @return The web colour a looked-up colour of a role ("-fx-construct-border-color-def") stands
	 *         for; empty for other text.
	 */
	public static Optional<String> resolve(String lookup) {
		// A linear scan over every role and scheme pair; the lookup must equal the generated name
		// exactly, including case and the -fx- prefix.
		for (StyleColorRole role : values()) {
			for (PathColorScheme scheme : PathColorScheme.values()) {
				if (role.toCssProperty(scheme).equals(lookup)) {
					return Optional.of(role.getColor(scheme));
				}
			}
		}
		return Optional.empty();
	}

	public String toCssProperty(PathColorScheme colorScheme) {
		// Underscores become hyphens and the name is lowercased, with suffix bw for
		// BLACK_AND_WHITE and def otherwise: NODE_MARKER_TEXT_COLOR gives
		// -fx-node-marker-text-color-def or -fx-node-marker-text-color-bw.
		return String.format("-fx-%s-%s", name().replaceAll("_", "-").toLowerCase(), colorScheme == PathColorScheme.BLACK_AND_WHITE ? "bw" : "def");
	}
}
