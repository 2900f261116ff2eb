package com.solrirel.licensing4;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Scene;
import javafx.scene.chart.XYChart;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;

/**
 * Draws a report chart into a PNG picture of the given size (for the exports and the clipboard).
 * The drawing runs on the JavaFX thread; a caller on another thread waits for it.
 */
public final class ChartImageRenderer {

	private ChartImageRenderer() {
	}

	public static byte[] render(ChartBuilder chart, int width, int height) throws IOException {
		FutureTask<byte[]> task = new FutureTask<>(() -> draw(chart, width, height));
		if (Platform.isFxApplicationThread()) {
			task.run();
		} else {
			Platform.runLater(task);
		}
		try {
			return task.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		} catch (ExecutionException e) {
			throw e.getCause() instanceof IOException io ? io : new IOException(e.getCause());
		}
	}

	public static void render(ChartBuilder chart, int width, int height, File file) throws IOException {
		Files.write(file.toPath(), render(chart, width, height));
	}

	private static byte[] draw(ChartBuilder chart, int width, int height) throws IOException {
		XYChart<?, ?> node = ChartBuilder.build(chart);
		StackPane root = new StackPane(node);
		root.setStyle("-fx-background-color: white;");
		Scene scene = new Scene(root, width, height);
		root.applyCss();
		root.layout();
		chart.applyStyles(node);
		root.applyCss();
		root.layout();
		WritableImage image = scene.snapshot(null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", out);
		return out.toByteArray();
	}
}
