/*
 * A scroll pane that rebuilds its column of tables whenever the result's position property moves
 * to a new slot, showing the tables of the group the slot targets. Zoom is applied as a font-size
 * percentage on the content box. It is read from, and written back to, the shared preferences
 * under this panel's key, so a new table for the same panel starts at the stored zoom. A scene
 * listener detaches the position listener once the pane leaves its scene.
 */
package com.solrirel.compare.integrity;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.VBox;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.api.preferences.LicensePreferences.ComparePreferences;
import com.solrirel.crypto.LicenseManager2;
import com.solrirel.integrity.TripleTableView;
import com.solrirel.license.core.ActionRef;
import com.solrirel.license.core.BookingGroup;
import com.solrirel.license.core.BookingSlot;
import com.solrirel.license.core.ResultViewModel;

/**
 * One side of the comparison of two reports: the tables of the section the result shows, at the
 * zoom this panel keeps in the preferences (ctrl + mouse wheel changes it).
 */
public class DiffTable extends ScrollPane {

	private static final double MIN_ZOOM = 0.5;
	private static final double MAX_ZOOM = 3.0;

	private final ComparePreferences panel;
	private final ResultViewModel item;
	private final boolean showTitles;
	private final VBox content = new VBox(10);
	/**
	 * Kept as a field so that exactly this instance can later be removed. A second lambda with the
	 * same body would be a different object and would not match on removal.
	 */
	private final ChangeListener<BookingSlot> positionListener = (o, old, slot) -> show(slot);

	public DiffTable(ComparePreferences panel, ResultViewModel item, boolean showTitles) {
		this.panel = panel;
		this.item = item;
		this.showTitles = showTitles;
		content.setPadding(new Insets(10));
		setContent(content);
		setFitToWidth(true);
		applyZoom(LicenseManager2.getInstance().getPreferences().getZoomLevel(panel));
		addEventFilter(ScrollEvent.SCROLL, event -> {
			if (event.isControlDown() && event.getDeltaY() != 0) {
				double zoom = LicenseManager2.getInstance().getPreferences().getZoomLevel(panel);
				// Each wheel notch multiplies by 1.1 or divides by 1.1, clamped to [0.5, 3.0].
				// From 1.0 one notch up gives 1.1; from 2.9 it gives 3.0 rather than 3.19.
				double next = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * (event.getDeltaY() > 0 ? 1.1 : 1 / 1.1)));
				LicenseManager2.getInstance().applyPreferences(p -> p.setZoomLevel(panel, next));
				applyZoom(next);
				// Consuming the event in the filter keeps the ScrollPane from also scrolling on
				// the same ctrl+wheel gesture.
				event.consume();
			}
		});
		// Without a result view model the pane stays empty and registers no listeners, so show
		// never runs against a null item.
		if (item != null) {
			item.positionProperty().addListener(positionListener);
			show(item.positionProperty().get());
			// the panel is rebuilt with a new table, so this one stops listening once it is gone
			sceneProperty().addListener((o, old, scene) -> {
				if (scene == null) {
					item.positionProperty().removeListener(positionListener);
				}
			});
		}
	}

	private void applyZoom(double zoom) {
		// The ROOT locale keeps the digits ASCII for CSS; %.0f rounds, so a zoom of 1.1 becomes
		// "-fx-font-size: 110%;".
		content.setStyle(String.format(java.util.Locale.ROOT, "-fx-font-size: %.0f%%;", zoom * 100));
	}

	private void show(BookingSlot slot) {
		// Clearing comes first so that a null slot or an out-of-range group index leaves the pane
		// empty rather than still showing the previous section.
		content.getChildren().clear();
		if (slot == null) {
			return;
		}
		ActionRef ref = slot.getTarget();
		// The selected group is read on every call, so the tables follow whichever group is
		// selected when the position changes. The target's type picks the list, and its index
		// picks the group within it.
		List<BookingGroup> groups = item.getSelectedGroup().getItems(ref.getType());
		if (ref.getGroupIndex() >= groups.size()) {
			return;
		}
		BookingGroup group = groups.get(ref.getGroupIndex());
		if (showTitles) {
			Label title = new Label(group.getParent().translation());
			title.getStyleClass().add("title-3");
			content.getChildren().add(title);
		}
		for (Triple<?, ?, ?> table : group.listTables()) {
			if (showTitles && table.getTitle() != null) {
				Label caption = new Label(table.getTitle().translation());
				caption.getStyleClass().add("text-bold");
				content.getChildren().add(caption);
			}
			content.getChildren().add(new TripleTableView(table));
		}
	}
}
