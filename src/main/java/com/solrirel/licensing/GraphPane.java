package com.solrirel.licensing;

import com.solrirel.license.floating.ScaledScrollPane;
import com.solrirel.U7pDh4gn4SwUebk.model.ModelDocument;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.EditorContext;

import javafx.beans.binding.Bindings;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

// An interactive scroll pane showing a graph.
// The contained graph can be zoomed with the mouse wheel while the command or control key is pressed.
public final class GraphPane extends ScaledScrollPane
{
	public GraphPane( EditorContext graph )
	{
		super( new GraphContent( graph ) );

		getStyleClass().add( "graph-pane" );

		// Disable pan by standard methods (mouse pressed + moved) and modify the default behavior
		setPannable( false );

		// The canvas covers at least the visible area at any zoom, so clicks and drops on its empty part reach it
		GraphContent content = (GraphContent)graph.getParent();
		content.minWidthProperty().bind( Bindings.createDoubleBinding( () -> getViewportBounds().getWidth() / getScale(), viewportBoundsProperty(), scaleProperty() ) );
		content.minHeightProperty().bind( Bindings.createDoubleBinding( () -> getViewportBounds().getHeight() / getScale(), viewportBoundsProperty(), scaleProperty() ) );
	}

	/**
	 * Internal class to manage graph displaying and modification.
	 */
	static final class GraphContent extends VBox
	{
		private EditorContext graph;

		// Flag to detect when the command or control key is pressed
		private boolean panEnabled;

		// Save the vertical value of scroll pane when the scrolling is started
		private double startVvalue;
		// Save the horizontal value of scroll pane when the scrolling is started
		private double startHvalue;

		// Save the mouse X coordinate when the scrolling is started
		private double startX;
		// Save the mouse Y coordinate when the scrolling is started
		private double startY;

		/**
		 * Create a new graphic pane container with the target graph.
		 */
		public GraphContent( EditorContext graph )
		{
			this.graph = graph;

			getStyleClass().add( "graph-pane" );

			// Request the focus at each click
			addEventFilter( MouseEvent.MOUSE_CLICKED, event -> requestFocus() );

			// Force content to cover all available space in parent. This is needed for panning support.
			// Otherwise scroll pane will display all empty space before.
			VBox.setVgrow( graph, Priority.ALWAYS );

			getChildren().add( graph );

			addEventFilter( KeyEvent.KEY_PRESSED, event -> onKeyPressed( event ) );
			addEventFilter( KeyEvent.KEY_RELEASED, event -> onKeyReleased( event ) );
			addEventFilter( MouseEvent.MOUSE_PRESSED, event -> onMousePressed( event ) );
			addEventFilter( MouseEvent.MOUSE_DRAGGED, event -> onMouseDragged( event ) );
			addEventFilter( ScrollEvent.SCROLL, event -> onScroll( event ) );
		}

		private void onScroll( ScrollEvent event )
		{
			// CONTROL pressed for graph scroll
			if( !panEnabled )
			{
				return;
			}

			// Update the zoom by the scroll amount
			ModelDocument document = graph.getDocument();

			double zoom = document.getZoom();
			if( event.getDeltaY() > 0 )
			{
				zoom += 5.0;
			}
			else
			{
				zoom -= 5.0;
			}

			zoom = Math.min( Math.max( zoom, 10.0 ), 400.0 );

			// Update graph view
			document.setZoom( zoom );

			// Consumes actions
			event.consume();
		}

		private void onKeyPressed( KeyEvent event )
		{
			if( event.getCode() == KeyCode.COMMAND || event.getCode() == KeyCode.CONTROL )
			{
				panEnabled = true;
			}
		}

		private void onKeyReleased( KeyEvent event )
		{
			if( event.getCode() == KeyCode.COMMAND || event.getCode() == KeyCode.CONTROL )
			{
				panEnabled = false;
			}
		}

		private void onMousePressed( MouseEvent event )
		{
			if( panEnabled )
			{
				startX = event.getSceneX();
				startY = event.getSceneY();

				ScrollPane sp = findScrollPane( (GraphContent)event.getSource() );
				startVvalue = sp.getVvalue();
				startHvalue = sp.getHvalue();
			}
		}

		private void onMouseDragged( MouseEvent event )
		{
			if( panEnabled )
			{
				double dx = event.getSceneX() - startX;
				double dy = event.getSceneY() - startY;

				ScrollPane pane = findScrollPane( (GraphContent)event.getSource() );
				if( pane != null )
				{
					pane.setHvalue( startHvalue + dx * 0.002 );
					pane.setVvalue( startVvalue + dy * 0.002 );
				}

				event.consume();
			}
		}

		private ScrollPane findScrollPane( Node source )
		{
			if( source == null )
			{
				return null;
			}

			if( source instanceof ScrollPane )
			{
				return (ScrollPane)source;
			}

			return findScrollPane( source.getParent() );
		}
	}
}
