/*
 * Rubber-band selection: a press records the anchor point and adds a hidden rectangle to the
 * editor, each drag resizes the rectangle and reselects the elements it touches, and release
 * removes the rectangle. The selection is recomputed on every drag, so shrinking the rectangle
 * deselects elements it no longer covers, and whatever is selected at release stays selected.
 */
package com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.ibNuZ12CJTZOKgL.canvasinteraction;

import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.SelectionRectangle;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.MouseInteractionHandler;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.ModelContext;

import javafx.geometry.Point2D;
import javafx.scene.input.MouseEvent;

import lombok.NoArgsConstructor;

@NoArgsConstructor
class SelectionRectTool implements MouseInteractionHandler {
	/**
	 * One rectangle reused across gestures; it is added on press and removed on release.
	 */
	private SelectionRectangle selectionRect = new SelectionRectangle();
	private double startX;
	private double startY;
	private double currentX;
	private double currentY;

	@Override
	public void onDrag(EditorContext editor, MouseEvent e, Point2D mousemodel) {
		// The pointer coordinates are clamped to at least 1.
		currentX = max(1, e.getX());
		currentY = max(1, e.getY());
		// Normalises so the rectangle can grow in any direction: start (50, 40) and pointer (20,
		// 90) give x 20, y 40, width 30, height 50.
		double x, y, w, h;
		x = min(startX, currentX);
		y = min(startY, currentY);
		w = abs(currentX - startX);
		h = abs(currentY - startY);
		selectionRect.relocate(x, y);
		selectionRect.resize(w, h);
		selectionRect.setVisible(true);
		// Only selectable node elements count, excluding the root and both label types; each is
		// selected when its node's bounds in the parent intersect the rectangle and deselected
		// otherwise.
		editor.getElementList().stream()
		.filter(ModelContext::isSelectable)
		.filter(x1 -> x1.getModelElement() != null)
		.filter(x1->x1.getModelElement().getModelType().isNodeType())
		.filter(x1 -> x1.getModelElement().getModelType() != ModelElementType.ROOT)
		.filter(x1 -> x1.getModelElement().getModelType() != ModelElementType.CONNECTION_LABEL)
		.filter(x1 -> x1.getModelElement().getModelType() != ModelElementType.NODE_EXTERNAL_LABEL)
		.forEach(x1 -> {
			if (x1.getNode().getBoundsInParent().intersects(selectionRect.getBoundsInParent())) {
				editor.getSelectionModel().select(x1);
			} else {
				editor.getSelectionModel().deselect(x1);
			}
		});
	}

	@Override
	public void onPress(EditorContext editor, MouseEvent e, Point2D mousemodel) {
		startX = e.getX();
		startY = e.getY();
		// Kept hidden until the first drag gives it a size, so a plain click shows nothing.
		selectionRect.setVisible(false);
		editor.add(selectionRect);
		editor.getSelectionModel().deselect(editor);// deselect root
	}

	@Override
	public void onRelease(EditorContext editor, MouseEvent dragEvent) {
		// Only the rectangle is removed; the selection made while dragging is kept.
		editor.remove(selectionRect);
	}

}
