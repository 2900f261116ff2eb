package com.solrirel.license4;

import java.io.File;
import java.io.IOException;

import javafx.scene.image.Image;

import org.apache.commons.io.FileUtils;

import com.solrirel.logging.ErrorReporter;

public class ImageLoader {
	public static Image loadImage(File file) {
		try (var is = FileUtils.openInputStream(file)) {
			return new Image(is);
		} catch (IOException e) {
			ErrorReporter.report(e);
			return null;
		}
	}

	private ImageLoader() {
	}
}
