/*
 * Turns a ChartBuilder into pixels. renderImage builds a fresh chart node in its own scene and
 * takes a snapshot of it. renderPng encodes that snapshot as PNG through the Swing bridge and
 * ImageIO. The white-background render overloads return those bytes or write them to a file. A
 * FutureTask carries the drawing: a call made on the FX thread runs it inline, and a call from any
 * other thread queues it with Platform.runLater and blocks in get() until it finishes.
 */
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
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;

/**
 * Draws a report chart into a picture of the given size and background (for the exports and the
 * clipboard). The drawing runs on the JavaFX thread; a caller on another thread waits for it.
 */
public final class ChartImageRenderer {

	private static final String WHITE = "white";

	private ChartImageRenderer() {
	}

	/** The chart as a PNG picture on white. */
	public static byte[] render(ChartBuilder chart, int width, int height) throws IOException {
		return renderPng(chart, width, height, WHITE);
	}

	public static void render(ChartBuilder chart, int width, int height, File file) throws IOException {
		// Files.write with no options creates the file or truncates an existing one, so an earlier
		// picture at that path is replaced.
		Files.write(file.toPath(), render(chart, width, height));
	}

	public static byte[] renderPng(ChartBuilder chart, int width, int height, String backgroundColor) throws IOException {
		Image image = renderImage(chart, width, height, backgroundColor);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", out);
		return out.toByteArray();
	}

	/** The chart drawn on the background colour (a CSS colour). */
	public static Image renderImage(ChartBuilder chart, int width, int height, String backgroundColor) {
		FutureTask<Image> task = new FutureTask<>(() -> draw(chart, width, height, backgroundColor));
		// Running inline here is required: queuing with runLater and then waiting in get() on the
		// FX thread itself would block forever, because the queued task could never start.
		if (Platform.isFxApplicationThread()) {
			task.run();
		} else {
			Platform.runLater(task);
		}
		try {
			return task.get();
		} catch (InterruptedException e) {
			// Restores the interrupt flag so code further up still sees the interruption after the
			// unchecked exception.
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		} catch (ExecutionException e) {
			// Unwraps the failure thrown inside draw, so the caller sees its real cause and not
			// the ExecutionException wrapper.
			throw new IllegalStateException(e.getCause());
		}
	}

	private static WritableImage draw(ChartBuilder chart, int width, int height, String backgroundColor) {
		XYChart<?, ?> node = ChartBuilder.build(chart);
		StackPane root = new StackPane(node);
		// A null colour falls back to white.
		root.setStyle("-fx-background-color: " + (backgroundColor != null ? backgroundColor : WHITE) + ";");
		Scene scene = new Scene(root, width, height);
		// The first CSS and layout pass creates and sizes the chart's nodes before applyStyles
		// works on them. The second pass applies what applyStyles changed, so the snapshot shows
		// it.
		root.applyCss();
		root.layout();
		chart.applyStyles(node);
		root.applyCss();
		root.layout();
		return scene.snapshot(null);
	}
}
