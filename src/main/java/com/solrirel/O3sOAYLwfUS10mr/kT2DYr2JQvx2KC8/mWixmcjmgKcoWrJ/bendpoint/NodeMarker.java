/*
 * Draws a dashed ellipse around a model element control, styled from the parent's color scheme and
 * bound to the owner so it follows the owner's center and size. It ignores mouse input and layout,
 * shows only while the element's marker-visible property is true, and forwards model context
 * queries to its owner.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.scene.shape.Ellipse;

import com.solrirel.api.model.PathColorScheme;
import com.solrirel.crypto.StyleColorRole;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelElement;

public class NodeMarker extends Ellipse implements ModelContext {
   private ModelElementControl owner;

   public NodeMarker(ModelElementControl owner) {
      this.owner = owner;
      // Unmanaged and mouse-transparent, so the parent layout does not position the marker and
      // clicks pass through to the element beneath.
      this.setPickOnBounds(false);
      this.setManaged(false);
      this.setMouseTransparent(true);
      // The theme is read once here, so a later change of the parent's color scheme does not
      // restyle the marker.
      PathColorScheme themeType = owner.getElement().getParent().getThemeType();
      this.setStyle(
         StyleBuilder.create()
            .dashArray(new Integer[]{10, 5})
            .strokeWidth(3)
            .backgroundColor(StyleColorRole.NODE_MARKER_BACKGROUND_COLOR.toCssProperty(themeType))
            .textColor(StyleColorRole.NODE_MARKER_TEXT_COLOR.toCssProperty(themeType))
            .borderColor(StyleColorRole.NODE_MARKER_BORDER_COLOR.toCssProperty(themeType))
            .build()
            .toString()
      );
      this.visibleProperty().bind(owner.getElement().markerVisibleProperty());
      // Each binding depends only on the owner property listed, so it recomputes when that
      // property changes.
      this.centerXProperty().bind(Bindings.createDoubleBinding(() -> owner.getCenter().getX(), new Observable[]{owner.centerProperty()}));
      this.centerYProperty().bind(Bindings.createDoubleBinding(() -> owner.getCenter().getY(), new Observable[]{owner.centerProperty()}));
      // The marker ellipse extends 15 pixels beyond the owner on each side
      this.radiusXProperty().bind(Bindings.createDoubleBinding(() -> owner.getWidth() / 2.0 + 15.0, new Observable[]{owner.widthProperty()}));
      // Example: an owner 100 by 40 pixels gives radii of 65 and 35.
      this.radiusYProperty().bind(Bindings.createDoubleBinding(() -> owner.getHeight() / 2.0 + 15.0, new Observable[]{owner.heightProperty()}));
   }

   public ModelContext getOwner() {
      return this.owner;
   }

   @Override
   public ModelElement getModelElement() {
      return this.owner.getModelElement();
   }

   @Override
   public boolean isSelectable() {
      // Always selectable, whatever the owner's state.
      return true;
   }
}
