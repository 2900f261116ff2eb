/*
 * Scrollable Markdown view that renders a string and routes link clicks. Web links open in the
 * external browser, and any other link goes to an optional handler. An optional corner pointer
 * icon runs a supplied action. Loading an item renders its display name and then runs the
 * integrity checks.
 */
package com.solrirel.integrity2;

import com.sandec.mdfx.MarkdownView;
import com.solrirel.SolriRelApplication;
import com.solrirel.integrity5.DisplayNamed;
import com.solrirel.licensing.FilterColumn;
import com.solrirel.licensing.icons.Icon;

import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Border;
import javafx.scene.layout.StackPane;
import com.solrirel.api.client.IntegrityChecker;

public class DocumentViewer extends ScrollPane {
    private Consumer<String> linkHandler;
    private MarkdownView viewer;
    private Runnable pointerAction;
    
    public DocumentViewer() {
        this(null, null);
    }
    
    /**
     * Both arguments may be null: a null handler drops non-web links, and a null action leaves out
     * the pointer icon.
     */
    public DocumentViewer(Consumer<String> linkHandler, Runnable pointerAction) {
        getStyleClass().add("documentation-viewer");
        setFitToWidth(true);
        setPadding(Insets.EMPTY);
        setBorder(Border.EMPTY);
        this.linkHandler = linkHandler;
        this.pointerAction = pointerAction;        
    }
    
    public void reset() {
    	
    }
    
    /**
     * Each load renders first and then runs integrity checks, so the checks repeat every time an
     * item is shown.
     */
    public void load(DisplayNamed p) {
        String displayName = p.getDisplayName();
        render(displayName);
        IntegrityChecker.getInstance().runChecks();
    }
    
    /**
     * A new view replaces the previous content on every call, so earlier link wiring is discarded.
     */
    public void render(String s) {
        viewer = new FilterColumn(s) {
        	public void setLink(Node node, String link, String title) {
                node.setCursor(Cursor.HAND);
                node.setOnMouseClicked(event -> openLink(link, event));
            }     
        	
        	private void openLink(String link, MouseEvent event) {        
              	// The prefix test matches both http and https, so a relative link such as
              	// "guide.md" falls through to the handler instead.
              	if (link.startsWith("http")) {
              		SolriRelApplication.openUrlInExternalBrowser(link);
              	}
              	else if (linkHandler != null) {
              		linkHandler.accept(link);
              	}
            } 	
        };
        // The pointer is stacked over the view at the top right, so it stays visible above the
        // rendered text.
        if (pointerAction != null) {
            Node pointer = Icon.POINTER.createNode();
            pointer.getStyleClass().add("pointer");
            pointer.setOnMouseClicked(event -> onPointerClicked(event));            
            StackPane stack= new StackPane(viewer, pointer);
            StackPane.setAlignment(pointer, Pos.TOP_RIGHT);
            setContent(stack);
        }
        else
        	setContent(viewer);
    }
    
    /**
     * This is registered only when pointerAction is non-null, so no null check is needed here.
     */
    private void onPointerClicked(MouseEvent event) {
        pointerAction.run();
    }

}
