/*
 * Callbacks for a mouse gesture in the editor; press and drag receive a point along with the
 * event, but release does not.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint;

import javafx.geometry.Point2D;
import javafx.scene.input.MouseEvent;

public interface MouseInteractionHandler {
   void onPress(EditorContext context, MouseEvent event, Point2D point);

   void onRelease(EditorContext context, MouseEvent event);

   void onDrag(EditorContext context, MouseEvent event, Point2D point);
}
