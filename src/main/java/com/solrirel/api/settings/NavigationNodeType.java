/*
 * Lists the kinds of nodes in a result navigation view, each carrying six fixed flags that tell
 * which connections, variables or tooltips it decorates, plus a localized label. Constants convert
 * to and from a plain transport string built from the enum name, which is matched ignoring case on
 * the way back, and stream() yields them in declaration order.
 */
package com.solrirel.api.settings;

import java.util.Arrays;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

@Getter
@AllArgsConstructor
public enum NavigationNodeType implements Settings {
    /**
     * Flags are passed in field declaration order (directed, undirected, correlation, special
     * effect, variables, variable tooltips), so INNER_MODEL decorates directed and special effect
     * connections, while OUTER_MODEL decorates undirected and special effect ones.
     */
    INNER_MODEL(true, false, false, true, false, false),
    OUTER_MODEL(false, true, false, true, false, false),
    CONSTRUCT(false, false, false, false, true, true),
    INDICATOR(false, false, false, false, true, true),
    DEPENDENT(false, false, false, false, true, true),
    INDEPENDENT(false, false, false, false, true, true),
    CORRELATIONS(false, false, true, false, false, false),
    ERROR_TERM(false, false, false, false, true, true),
    ;

    /** flags whether this node type decorates directed connections */
    private final boolean decoratesDirectedConnections;

    /**
     * flags whether this node type decorates undirected connections.
     */
    private final boolean decoratesUndirectedConnections;

    /**
     * flags whether this node type decorates correlation connections.
     */
    private final boolean decoratesCorrelationConnections;

    /**
     * flags whether this node type decorates special effect connections.
     */
    private final boolean decoratesSpecialEffectConnections;

    /**
     * flags whether this node type decorates variables.
     */
    private final boolean decoratesVariables;

    /**
     * flags whether this node type decorates variable tooltips.
     */
    private final boolean decoratesVariablesTooltips;

    /**
     * Maps each constant to its own translation key; the switch expression has no default, so
     * adding a constant without a case here fails to compile.
     */
    public LocalizedMessage getTranslationKey() {
        return switch (this) {
          case INNER_MODEL -> Translation.ResultNavigationView_inner_model;
          case OUTER_MODEL -> Translation.ResultNavigationView_outer_model;
          case CONSTRUCT -> Translation.ResultNavigationView_constructs;
          case INDICATOR -> Translation.ResultNavigationView_indicators;
          case DEPENDENT -> Translation.ResultNavigationView_dependent;
          case INDEPENDENT -> Translation.ResultNavigationView_independent;
          case CORRELATIONS -> Translation.ResultNavigationView_correlations;
          case ERROR_TERM -> Translation.ResultNavigationView_error_terms;
        };
    }

    public static Stream<NavigationNodeType> stream() {
        return Arrays.stream(values());
    }

    public String toTransportableString() {
        return name();
    }

    /**
     * Reverses toTransportableString: null or blank input gives null, otherwise the constant whose
     * name matches ignoring case, e.g. "error_term" yields ERROR_TERM; an unknown name also gives
     * null, so callers must handle null.
     */
    public static NavigationNodeType fromTransportableString(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }

        for(NavigationNodeType type : values()) {
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }

        return null;
    }

}
