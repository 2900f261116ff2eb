package com.solrirel.client;

import static com.solrirel.logging.ErrorReporter.report;

import com.solrirel.api.settings.Separator2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
public class CsvExporter 
{
	private Function<Double, String> formatter;
	
	public File exportCsv(List<ZentitleProvider> items, BiConsumer<Long, Long> progress) 
	{
		long count = items.get(0).getValues().size();

		String delimiter = Separator2.SEMICOLON.getSeparator();
		File path;
		try 
		{
			path = File.createTempFile("solrirel", null);
			path.deleteOnExit();
		}
		catch (IOException e)
		{
			report(e);
			throw new IllegalArgumentException(e);
		}
		
		try (FileWriter fw = new FileWriter(path, StandardCharsets.UTF_8))
		{
			try (BufferedWriter writer = new BufferedWriter(fw))
			{
				String header = items.stream()
																.map(ZentitleProvider::getName)
																.map(StringUtils::trim)
																.collect(Collectors.joining(delimiter));
				writer.write(header);
				writer.newLine();
				
				for(int i=0; i<items.get(0).getValues().size(); i++)
				{
					final int pos = i;
					String values = items.stream()
							.map(ZentitleProvider::getValues)
							.map(row -> row.get(pos))
							.map(this::formatCell)
							.collect(Collectors.joining(delimiter));
							
					writer.write(values);
					writer.newLine();
					
					//report progress about 100 times in total
					if(i % Math.max(1, count / 100) == 0)
						progress.accept((long)i, count);
				}
			}
		} 
		catch (IOException e) 
		{
			report(e);
			throw new IllegalArgumentException(e);
		}
		
		return path;
	}
	
	private String formatCell(CellValue cellValue)
	{
		if(cellValue.isMissing()) return "";
		else if(cellValue.isNumeric()) return formatter.apply(cellValue.getNumber());
		else return cellValue.getText();
	}

}
