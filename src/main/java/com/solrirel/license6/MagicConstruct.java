/*
 * Represents a derived latent variable built for a Gaussian copula, a quadratic effect or an
 * interaction of source constructs under moderation. Each of the three factories fills a different
 * subset of fields through the Lombok builder and leaves the rest null, and getTargets infers the
 * kind from which fields are set. Equality and hash code use only the caption, so two terms with
 * the same caption count as equal in sets. Only the copula and quadratic factories set a node, so
 * comment and label calls do nothing on moderation terms.
 */
package com.solrirel.license6;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.apache.commons.collections.CollectionUtils;

import com.solrirel.api.model.AlgorithmMode;
import com.solrirel.api.settings.ScaleType;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.license.client.Model;
import com.solrirel.license.client.VerificationContext;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;

/**
 * Helper class for creation of LVs with Moderators, quadratic effects or
 * Gaussian copulas.
 */
@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode(of = { "caption" })
public class MagicConstruct implements ConstructBase, Construct3 {
	@Getter
	private UUID id;
	private ModelNode node;
	private VerificationContext gaussianCopula;
	private Hierarchy quadraticEffect;
	private Set<Group2> moderators;
	private Sources.Source<Construct3> sourceLvs;
	@Getter
	private String caption;
	// Returned by isFormative; all three factories set it to true.
	private boolean enhanced;
	private ScaleType scaleType;
	private boolean useForDecoration;
	private ApiException3 errorTerm;

	@Override
	public ScaleType getScaleType() {
		return scaleType;
	}

	@Override
	public Double getReliability() {
		return null;
	}

	@Override
	public AlgorithmMode getMeasurementModelWeightingMode() {
		return null;
	}

	@Override
	public boolean isFormative() {
		return enhanced;
	}

	public boolean isUseForDecoration() {
		return useForDecoration;
	}

	@Override
	public ModelNode getNode() {
		return node;
	}

	@Override
	public void setComment(String comment) {
		if (node != null)
			node.setComment(comment);
	}

	@Override
	public void addLabelOffset(LocalizedMessage label, Double offset) {
		if (node != null)
			node.addLabelOffset(label, offset);
	}

	// The node and caption come from the indicator's anchor, and the scale is fixed to METRIC.
	public static MagicConstruct create(VerificationContext lvIndicator, Construct2 originalLv) {
		return MagicConstruct.builder().id(UUID.randomUUID()).node(lvIndicator.getAnchor())
				.caption(lvIndicator.getAnchor().getCaption()).gaussianCopula(lvIndicator).scaleType(ScaleType.METRIC)
				.useForDecoration(true).enhanced(true).build();
	}

	public static MagicConstruct create(Hierarchy moderatorEffect, Construct2 originalLv) {
		return MagicConstruct.builder().id(UUID.randomUUID()).node(moderatorEffect.getNode())
				.caption(moderatorEffect.getNode().getCaption()).quadraticEffect(moderatorEffect)
				.scaleType(ScaleType.METRIC).useForDecoration(true).enhanced(true).build();
	}

	// The caption joins the source captions with " x ", so sources A and B give "A x B", and the
	// optional error term is then named "e_A x B". The moderators go into a mutable HashSet so
	// that addModerator can add to it later.
	public static MagicConstruct create(Sources.Source<Construct3> sourceLvs, Group2 moderator,
			boolean useForDecoration, boolean includeErrorTerm) {
		assert moderator != null;
		String caption = sourceLvs.getItems().stream().map(Model::getCaption).collect(Collectors.joining(" x "));
		MagicConstructBuilder builder = MagicConstruct.builder().id(UUID.randomUUID()).sourceLvs(sourceLvs)
				.caption(caption).scaleType(commonScaleType(sourceLvs.getItems()))
				.moderators(new HashSet<>(List.of(moderator))).useForDecoration(useForDecoration).enhanced(true);
		if (includeErrorTerm) {
			builder.errorTerm(ApiException3.create(String.format("e_%s", caption)));
		}
		return builder.build();
	}

	// Returns the single shared type if all items agree, otherwise METRIC if any item is metric,
	// otherwise ORDINAL. For example, METRIC and ORDINAL give METRIC, and an empty list gives
	// ORDINAL.
	public static ScaleType commonScaleType(List<Construct3> items) {
		Set<ScaleType> collect = items.stream().map(Model::getScaleType).collect(Collectors.toSet());
		if (collect.size() == 1)
			return collect.iterator().next();
		if (collect.contains(ScaleType.METRIC))
			return ScaleType.METRIC;
		return ScaleType.ORDINAL;// fallback
	}

	/** Gaussian copula this construct was created for. */
	@Override
	public VerificationContext getIndicatorModel() {
		return gaussianCopula;
	}

	/** Quadratic effect this construct was created for. */
	@Override
	public Hierarchy getConstructType() {
		return quadraticEffect;
	}

	/** Moderators of this construct. */
	@Override
	public Set<Group2> getIndicators() {
		return moderators;
	}

	public Sources.Source<Construct3> getSourceLvs() {
		return sourceLvs;
	}

	/** The constructs this term's paths point at: a quadratic effect's operands, a copula's or a moderation's construct. */
	public List<Construct3> getTargets() {
		// The quadratic effect is checked first, then the copula, then the first moderator, which
		// gives an empty list when there are no moderators.
		return quadraticEffect != null ? quadraticEffect.getOperands()
				: gaussianCopula != null ? List.of(gaussianCopula.getTarget())
				: getFirstModerator().map(Group2::getTarget).stream().toList();
	}

	public Optional<Group2> getFirstModerator() {
		// A null or empty set gives an empty Optional; with several moderators, which one comes
		// first follows the set's iteration order.
		return Optional.ofNullable(CollectionUtils.isNotEmpty(moderators) ? moderators.iterator().next() : null);
	}

	public void addModerator(Group2 moderator) {
		// All held moderators must share the new one's group id; this is checked only when
		// assertions are enabled, and only moderation terms have a set to add to.
		assert moderators.stream().allMatch(x -> x.getGroupId() == moderator.getGroupId());
		moderators.add(moderator);
	}

	@Override
	public String toString() {
		return caption;
	}

	@Override
	public boolean isMetric() {
		return getScaleType() == ScaleType.METRIC;
	}

	// Lets a term created with useForDecoration false be switched on later; it is never switched
	// back off.
	public void markUseForDecoration() {
		useForDecoration = true;
	}

	@Override
	public UserRating getErrorTerm() {
		return errorTerm;
	}

}
