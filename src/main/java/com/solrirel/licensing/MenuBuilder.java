/*
 * Wraps one ContextMenu and fills it with captions, entries and submenus in call order. setTitle
 * is the exception: it inserts its caption at the top whenever it is called. Captions are disabled
 * CustomMenuItems that cannot be chosen. Entries run their action when clicked. The overload with
 * observables binds text, disabled state and visibility, so the menu follows them while it is
 * open. show places the finished menu at the mouse.
 */
package com.solrirel.licensing;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringExpression;
import javafx.beans.value.ObservableBooleanValue;
import javafx.geometry.Point2D;
import javafx.scene.Scene;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.robot.Robot;

import com.solrirel.licensing.icons.Icon;
import com.solrirel.licensing9.LocalizedMessage;

/**
 * Builds a pop-up menu item by item (title, headers, entries, submenus) and shows it where the
 * mouse is. A builder is filled once; build a new one to show the menu again.
 */
public class MenuBuilder {

	/**
	 * Every add method writes into this one menu, and show displays it.
	 */
	private final ContextMenu menu = new ContextMenu();

	public MenuBuilder() {
		menu.getStyleClass().add("menu-builder");
	}

	/**
	 * A caption on top of the menu.
	 */
	public void setTitle(LocalizedMessage title) {
		MenuItem item = caption(title.translation(), "title");
		// Index 0 keeps the title above the items even when setTitle is called after they were
		// added.
		menu.getItems().add(0, item);
	}

	/**
	 * A caption that starts a group of entries; a separator goes before it unless it is the
	 * first item.
	 */
	public void addHeader(LocalizedMessage text) {
		// A separator goes in only when something is already in the menu; after a title there is
		// one, so the first header is set apart from the title.
		if (!menu.getItems().isEmpty()) {
			menu.getItems().add(new SeparatorMenuItem());
		}
		menu.getItems().add(caption(text.translation(), "header"));
	}

	/**
	 * A header with a small badge beside its text (a String or a LocalizedMessage).
	 */
	public void addHeaderWithBadge(LocalizedMessage text, Object badge) {
		addHeader(text);
		// The header just added is the last item, so the badge becomes its graphic.
		MenuItem header = menu.getItems().get(menu.getItems().size() - 1);
		// Any other badge is shown through String.valueOf; a null badge shows as "null".
		Label badgeLabel = new Label(badge instanceof LocalizedMessage m ? m.translation() : String.valueOf(badge));
		badgeLabel.getStyleClass().add("badge");
		header.setGraphic(badgeLabel);
	}

	/**
	 * An entry; selected marks the current choice with a check.
	 */
	public MenuItem addItem(Icon icon, LocalizedMessage text, boolean selected, Runnable action) {
		MenuItem item = entry(icon, text.translation(), selected, action);
		menu.getItems().add(item);
		return item;
	}

	/**
	 * An entry of two lines: a title and a smaller subtitle under it.
	 */
	public MenuItem addItem(String title, String subtitle, boolean selected, Runnable action) {
		Label titleLabel = new Label(title);
		Label subtitleLabel = new Label(subtitle);
		subtitleLabel.getStyleClass().add("text-small");
		CustomMenuItem item = new CustomMenuItem(new VBox(2, titleLabel, subtitleLabel));
		// A two-line entry is marked by a style class, not by a check mark as in entry().
		if (selected) {
			item.getStyleClass().add("selected");
		}
		// Unlike entry(), this runs action without a null check, so action must not be null.
		item.setOnAction(e -> action.run());
		menu.getItems().add(item);
		return item;
	}

	/**
	 * An entry that can be disabled, hidden and marked as not licensed: notLicensedMessage, when
	 * not blank, follows the text; the entry is disabled while disabled holds and shown only while
	 * licensed holds. Each condition may be null.
	 */
	public MenuItem addItem(Icon icon, LocalizedMessage text, boolean selected, StringExpression notLicensedMessage,
			ObservableBooleanValue disabled, ObservableBooleanValue licensed, Runnable action) {
		MenuItem item = entry(icon, text.translation(), selected, action);
		if (notLicensedMessage != null) {
			String plain = text.translation();
			// The text is recomputed on every change of the message. For example, "Export" with
			// message "trial" gives "Export -- trial --", and a blank or null message gives plain
			// "Export".
			item.textProperty().bind(Bindings.createStringBinding(() -> {
				String message = notLicensedMessage.get();
				return message == null || message.isBlank() ? plain : String.format("%s -- %s --", plain, message);
			}, notLicensedMessage));
		}
		if (disabled != null) {
			item.disableProperty().bind(Bindings.createBooleanBinding(disabled::get, disabled));
		}
		if (licensed != null) {
			// Only visibility is bound; the disabled binding above works independently of it.
			item.visibleProperty().bind(Bindings.createBooleanBinding(licensed::get, licensed));
		}
		menu.getItems().add(item);
		return item;
	}

	/**
	 * An entry in a submenu made by {@link #addMenu} (or a Menu of the caller's), disabled while
	 * disabled holds (may be null).
	 */
	public MenuItem addItem(Menu parent, Icon icon, LocalizedMessage text, ObservableBooleanValue disabled,
			Runnable action) {
		MenuItem item = entry(icon, text.translation(), false, action);
		if (disabled != null) {
			item.disableProperty().bind(Bindings.createBooleanBinding(disabled::get, disabled));
		}
		parent.getItems().add(item);
		return item;
	}

	/**
	 * A submenu; fill it with {@link #addItem(Menu, Icon, LocalizedMessage, ObservableBooleanValue, Runnable)}.
	 */
	public Menu addMenu(Icon icon, LocalizedMessage text) {
		Menu submenu = new Menu(text.translation());
		if (icon != null) {
			submenu.setGraphic(icon.createNode());
		}
		menu.getItems().add(submenu);
		return submenu;
	}

	/**
	 * A line of information, e.g. that there is nothing to choose.
	 */
	public MenuItem addInfoItem(LocalizedMessage text, Runnable action) {
		MenuItem item = new MenuItem(text.translation());
		item.getStyleClass().add("info");
		// action is run without a null check, so it must not be null.
		item.setOnAction(e -> action.run());
		menu.getItems().add(item);
		return item;
	}

	public ContextMenu getContextMenu() {
		return menu;
	}

	/**
	 * Shows the menu in the scene's window where the mouse is.
	 */
	public void show(Scene scene) {
		// Robot returns screen coordinates, which is what ContextMenu.show takes. A JavaFX Robot
		// is created on the JavaFX application thread, so show must be called there.
		Point2D mouse = new Robot().getMousePosition();
		menu.show(scene.getWindow(), mouse.getX(), mouse.getY());
	}

	private static MenuItem entry(Icon icon, String text, boolean selected, Runnable action) {
		MenuItem item;
		// A selected entry becomes a CheckMenuItem that is already checked; an unselected one is a
		// plain MenuItem.
		if (selected) {
			CheckMenuItem check = new CheckMenuItem(text);
			check.setSelected(true);
			item = check;
		} else {
			item = new MenuItem(text);
		}
		if (icon != null) {
			item.setGraphic(icon.createNode());
		}
		// A null action leaves the entry without a handler, so clicking it only closes the menu.
		if (action != null) {
			item.setOnAction(e -> action.run());
		}
		return item;
	}

	private static MenuItem caption(String text, String styleClass) {
		Label label = new Label(text);
		label.getStyleClass().add("text-bold");
		// false keeps the menu open when the caption is clicked, and disabling it keeps the
		// caption from being chosen.
		CustomMenuItem item = new CustomMenuItem(new HBox(label), false);
		item.getStyleClass().add(styleClass);
		item.setDisable(true);
		return item;
	}
}
