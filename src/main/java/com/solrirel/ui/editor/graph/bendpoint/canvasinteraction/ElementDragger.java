package com.solrirel.ui.editor.graph.bendpoint.canvasinteraction;

import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.MouseInteractionHandler;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.ElementLabel;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.DragState;
import com.solrirel.U7pDh4gn4SwUebk.licensing.ChangeSet;
import com.solrirel.U7pDh4gn4SwUebk.licensing.PropertyBinding;
import com.solrirel.U7pDh4gn4SwUebk.model.LabelNode;

import javafx.geometry.Point2D;
import javafx.scene.input.MouseEvent;

class ElementDragger implements MouseInteractionHandler {
	
	private ElementLabel target;
	private Double startX = null;
	private Double startY = null;
	private DragState dragState;
	private Point2D offset;       
	private Point2D targetCenter;
		
	public ElementDragger(ElementLabel target) { 
		this.target = target;
		startX = target.getPosX();
		startY = target.getPosY();
	}

	@Override
	public void onDrag(EditorContext context, MouseEvent event, Point2D offset) 
	{   
		Point2D p = computePosition(context, event, offset);
		
		target.setPosX(p.getX());
		target.setPosY(p.getY());
	}

	private Point2D computePosition(EditorContext context, MouseEvent event, Point2D offset) 
	{
		// prefer the snapped position while snapping is enabled
		if (context.getSettings().isSnapEnabled()) {
			Point2D newMousePos = dragState.snap(context, targetCenter, offset, target);
			if (newMousePos != null) {
				return newMousePos.subtract(this.offset);
			} 
		} 
		return new Point2D(startX + offset.getX(), startY + offset.getY());
	}
 
	@Override
	public void onPress(EditorContext context, MouseEvent event, Point2D offset) 
	{
		dragState = new DragState();
		context.addDragState(dragState);
		
		targetCenter = new Point2D(target.getCenterPoint().getX(), target.getCenterPoint().getY());
		this.offset = this.targetCenter.subtract(target.getPosX(), target.getPosY());
	}

	@Override
	public void onRelease(EditorContext context, MouseEvent event) 
	{   
		Point2D p = new Point2D(target.getPosX(), target.getPosY());
		
		ChangeSet changeSet = new ChangeSet();
		changeSet.add(new PropertyBinding<>(target.getModelElement(), p.getX(), LabelNode::getX, LabelNode::setX));
		changeSet.add(new PropertyBinding<>(target.getModelElement(), p.getY(), LabelNode::getY, LabelNode::setY));
		
		context.commands().execute(changeSet);
		context.removeDragState(dragState);
		dragState = null;
	}
}
