package com.solrirel.license.ui2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.Units;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.solrirel.licensing9.Translation;
import com.solrirel.licensing4.ChartBuilder;
import com.solrirel.licensing4.ChartImageRenderer;
import com.solrirel.logging.ErrorReporter;

class ExcelPictureWriter {
	public static void writePictures(File file, List<byte[]> images, Map<String, List<ChartBuilder>> charts) {
		if (images == null && (charts == null || charts.isEmpty()))
			return;
		try {
				FileInputStream fileStream = new FileInputStream(file);
				XSSFWorkbook workbook = new XSSFWorkbook(fileStream);
				
				List<Picture> pictures = new ArrayList<>();
				XSSFSheet s = workbook.getSheet(Translation.Export_navigation.translation());
				if (CollectionUtils.isNotEmpty(images)) {
					int i = 3;
					for (byte[] imageBytes : images) {
						if (imageBytes.length > 0) {
							Picture pic = addPicture2(s, imageBytes, i, 5, false);
							pictures.add(pic);
						}
						i += 20;
					}				
				}
				if (charts != null) {
					for (String sheetName : charts.keySet()) {
						Sheet sheet = workbook.getSheet(sheetName);
						sheet.setDisplayGridlines(false);
						List<Picture> sheetPics = addPictures(sheet, charts.get(sheetName));
						pictures.addAll(sheetPics);
					}
				}

				pictures.forEach(Picture::resize);
				fileStream.close();
				
		        try (FileOutputStream fileOut = new FileOutputStream(file)) {
		        	SXSSFWorkbook export = new SXSSFWorkbook(workbook);
		        	export.write(fileOut);
		        	fileOut.flush();
		        	export.dispose();
		        	export.close();
		        	workbook.close();
		        }
		} catch (Exception e) {
			ErrorReporter.report("EXCEL_GRAPHIC_PROBLE", e,
					"File size: " + file.length());
		}
	}

	private static List<Picture> addPictures(Sheet sheet, List<ChartBuilder> charts) {
		int rowBase = 5;
		List<Picture> pictures = new ArrayList<>();
		for (ChartBuilder chart : charts) {
			try {
				byte[] chartBytes = ChartImageRenderer.render(chart, 1024, 768);

				Picture pic = addPicture2(sheet, chartBytes, rowBase, 1, true);
				pictures.add(pic);
				rowBase += 2;
			} catch (Throwable t) {
				ErrorReporter.logError(t);
			}
		}
		return pictures;
	}
	
	private static Picture addPicture2(Sheet s, byte[] png, int r, int c, boolean area) {
		Row r1 = s.createRow(r);
		float h = r1.getHeightInPoints();
		int i = s.getWorkbook().addPicture(png, Workbook.PICTURE_TYPE_PNG);
		
		ClientAnchor anchor = s.getWorkbook().getCreationHelper().createClientAnchor();
		anchor.setCol1(c);
		anchor.setRow1(r);
		anchor.setAnchorType(ClientAnchor.AnchorType.DONT_MOVE_AND_RESIZE);
		
		Drawing<?> drawing = s.createDrawingPatriarch();
		Picture pic = drawing.createPicture(anchor, i);
		
		if (area) {
			r1.setHeightInPoints((float) Units.pixelToPoints(768.0));
		} else {
			r1.setHeightInPoints(h);
		}
		
		return pic;
	}
	
	private ExcelPictureWriter() {
	}
}
