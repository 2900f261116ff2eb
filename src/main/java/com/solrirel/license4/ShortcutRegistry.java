package com.solrirel.license4;

import com.solrirel.OperatingSystems;
import com.solrirel.SolriRelApplication;
import com.solrirel.ThDut9Ze6MafaTV.MenuAction;
import com.solrirel.ui.Accelerator;
import com.solrirel.ui.KeyboardLayout;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

public class ShortcutRegistry {
	private Map<KeyCodeCombination, Runnable> bindings;
	private KeyboardLayout keyboardLayout;

	public ShortcutRegistry(KeyboardLayout keyboardLayout) {
		this.keyboardLayout = keyboardLayout;
		this.bindings = new HashMap<>();
	}

	public ShortcutRegistry bindPlain(KeyCode key, MenuAction action) {
		return bindPlain(key, action::execute);
	}

	public ShortcutRegistry bindPlain(KeyCode key, Runnable action) {
		register(action, key);
		return this;
	}

	public ShortcutRegistry bindAlt(KeyCode key, MenuAction action) {
		return bindAlt(key, action::execute);
	}

	public ShortcutRegistry bindAlt(KeyCode key, Runnable action) {
		register(action, key, KeyCombination.ALT_DOWN);
		return this;
	}

	public ShortcutRegistry bindShortcut(KeyCode key, MenuAction action) {
		return bindShortcut(key, action::execute);
	}

	public ShortcutRegistry bindShortcut(KeyCode key, Runnable action) {
		register(action, key, OperatingSystems.isMacOs() ? KeyCombination.META_DOWN : KeyCombination.CONTROL_DOWN);
		return this;
	}

	void applyToScene() {
		var accelerators = SolriRelApplication.getScene().getAccelerators();
		accelerators.putAll(bindings);
		for (var key : accelerators.keySet()) {
			if (bindings.containsKey(key)) {
				accelerators.put(key, bindings.get(key));
			} else if (!(key instanceof Accelerator)) {
				// the menus' accelerators stay: the menu bar adds and removes them with its entries
				accelerators.put(key, null);
			}
		}
	}

	private void register(Runnable action, KeyCode key, KeyCombination.Modifier... modifiers) {
		var normalizedKey = keyboardLayout.translate(key);
		var keyCombination = new KeyCodeCombination(normalizedKey, modifiers);
		bindings.put(keyCombination, action);
	}
}
