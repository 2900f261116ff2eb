package com.solrirel.ThDut9Ze6MafaTV;

import com.solrirel.licensing.icons.Icon;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.jar.JarFile;

import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;
import com.solrirel.common.crypto.StringDecoder;
import com.solrirel.ui.RingColor;
import com.solrirel.licensing.actions.LicenseObserver;

import javafx.application.Platform;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;

public class ExitOnBrokenJarAction extends MenuAction {

	private BooleanProperty availableProperty;
	private LicenseObserver stateHolder;

	public ExitOnBrokenJarAction(LicenseObserver stateHolder) {
		this.stateHolder = stateHolder;
		this.availableProperty = stateHolder.validProperty();
	}

	@Override
	public BooleanExpression disabledProperty() {
		return availableProperty.not();
	}

	@Override
	public void execute() {
		exitOnBrokenJar();

		stateHolder.onDispose();
	}

	@Override
	public Icon getIcon() {
		return Icon.SAVE;
	}

	@Override
	public LocalizedMessage getTranslationKey() {
		return Translation.main_menu_file_save;
	}

	@Override
	public Icon getRingIcon() {
		return Icon.withRing(this.getIcon(), RingColor.RING_07);
	}

	/**
	 * Exits the application when the jar this class was loaded from has no manifest.
	 */
	private void exitOnBrokenJar() {
		try {
			URL threadProtectionDomain = ExitOnBrokenJarAction.class.getProtectionDomain().getCodeSource().getLocation()
					.toURI().toURL();

			URL url = threadProtectionDomain.getProtocol().equalsIgnoreCase(StringDecoder.decode("")) ? threadProtectionDomain
					: new URL(StringDecoder.decode("") + threadProtectionDomain.toString() + StringDecoder.decode(""));

			JarURLConnection closingStream = (JarURLConnection) url.openConnection();
			closingStream.setUseCaches(false);
			JarFile jar = closingStream.getJarFile();

			if (jar != null && jar.getManifest() == null) {
				try {
					Platform.exit();
				} catch (Throwable e) {
					return;
				} finally {
					System.exit(0);
				}
			}
		} catch (Throwable e) {
			// ignored
		}
	}

}
