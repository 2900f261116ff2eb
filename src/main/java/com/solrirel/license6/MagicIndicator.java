/*
 * Builds made metric indicators that stand for a verification context, a hierarchy node, or a
 * product of constructs. Each gets a fresh random UUID and a caption taken from its sources.
 * Equality and hash codes use only the caption, so two indicators with the same caption are equal
 * even though their ids differ. Lombok makes the all-args constructor private and generates a
 * builder with set-prefixed setters, so the static factories build every instance. Fields a
 * factory does not set stay null, and the interface setters change nothing.
 */
package com.solrirel.license6;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.api.settings.ScaleType;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelNode;
import com.solrirel.license.client.Model;
import com.solrirel.license.client.VerificationContext;
import com.solrirel.licensing9.LocalizedMessage;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Builder(setterPrefix = "set")
public class MagicIndicator implements Indicator, Construct2 {
    /**
     * The id is not part of equality, so it does not tell equal indicators apart.
     */
    private UUID        id;
    @EqualsAndHashCode.Include
    private final String          caption;
    private final ScaleInformation scaleInformation;
    /**
     * Only ofPair sets this, and only when asked to.
     */
    private       ApiException3 errorTerm;
    /**
     * Only the VerificationContext factory sets this.
     */
    private VerificationContext gaussianCopula;

    @Override
    public UUID getId() {
        return id;
    }

    public VerificationContext getGaussianCopula() {
        return gaussianCopula;
    }

    @Override
    public String getCaption() {
        return caption;
    }

    @Override
    public ScaleInformation getScaleInformation() {
        return scaleInformation;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    /**
     * The caption comes from the context's anchor, and the context itself is kept. The scale's
     * lower bound is Double.MIN_VALUE, the smallest positive double.
     */
    public static MagicIndicator create(final VerificationContext context) {
        return MagicIndicator
            .builder()
            .setId(UUID.randomUUID())
            .setCaption(context.getAnchor().getCaption())
            .setGaussianCopula(context)
            .setScaleInformation(new ScaleInformation(ScaleType.METRIC, Double.MIN_VALUE, Double.MAX_VALUE))
            .build();
    }

    /**
     * This factory works like the context factory, but it takes its caption from the hierarchy's
     * node and sets no context, so getGaussianCopula returns null.
     */
    public static MagicIndicator create(final Hierarchy hierarchy) {
        return MagicIndicator
            .builder()
            .setId(UUID.randomUUID())
            .setCaption(hierarchy.getNode().getCaption())
            .setScaleInformation(new ScaleInformation(ScaleType.METRIC, Double.MIN_VALUE, Double.MAX_VALUE))
            .build();
    }

    /**
     * The factory joins the constructs' captions in list order with " x ", e.g. A, B and C give "A
     * x B x C". The scale comes from the caller.
     */
    public static MagicIndicator ofList(final List<Construct3> constructs, final ScaleInformation scaleInformation) {
        return MagicIndicator
            .builder()
            .setId(UUID.randomUUID())
            .setCaption(constructs.stream().map(Model::getCaption).collect(Collectors.joining(" x ")))
            .setScaleInformation(scaleInformation)
            .build();
    }

    /**
     * The two captions are joined as in ofList, e.g. "A x B". With createMagicErrorTerm true, the
     * error term is created under the name "e_A x B"; otherwise getErrorTerm returns null.
     */
    public static MagicIndicator ofPair(final Construct2 product, final Construct2 linearBiasCorrection, final ScaleInformation scaleInformation, boolean createMagicErrorTerm) {
        final var caption = String.format("%s x %s", product.getCaption(), linearBiasCorrection.getCaption());
        final var builder = MagicIndicator.builder();
        builder.setId(UUID.randomUUID());
        builder.setCaption(caption);
        builder.setScaleInformation(scaleInformation);
        if (createMagicErrorTerm) {
            // the error term is named after the indicator, prefixed with "e_"
            builder.setErrorTerm(ApiException3.create(String.format("e_%s", caption)));
        }
        return builder.build();
    }

    @Override
    public String toString() {
        return caption;
    }

    @Override
    public ModelNode getSource() {
        return null;
    }

    @Override
    public void setSubtitle(String subtitle) {
    }

    @Override
    public void setValueAt(LocalizedMessage message, Double value) {
    }

    @Override
    public ScaleType getScaleType() {
        // The type is read from scaleInformation, which every factory sets; ofList and ofPair pass
        // on whatever the caller gives.
        return getScaleInformation().getType();
    }

    @Override
    public boolean isMetric() {
        // This is true for create, and false only when a caller passes a non-metric scale to
        // ofList or ofPair.
        return getScaleType() == ScaleType.METRIC;
    }

    @Override
    public UserRating getErrorTerm() {
        // Returns the ApiException3 stored by ofPair, typed here as UserRating.
        return errorTerm;
    }

    /** A made indicator is no column of the data. */
    @Override
    public boolean isManifest() {
        return false;
    }
}
