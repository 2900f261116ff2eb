package com.solrirel.U7pDh4gn4SwUebk.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import com.solrirel.api.model.ModelElementType;

public abstract class StyledElement extends ModelElement
{
	private StringProperty backgroundColor = new SimpleStringProperty();
	
	private StringProperty innerTextColor = new SimpleStringProperty();
	
	private StringProperty borderColor = new SimpleStringProperty();
	
	private IntegerProperty fontSize = new SimpleIntegerProperty();
	
	private IntegerProperty borderWidth = new SimpleIntegerProperty(0);
	
	private BooleanProperty fontItalic = new SimpleBooleanProperty();
	
	private BooleanProperty fontBold = new SimpleBooleanProperty();
	
	private BooleanProperty fontUnderlined = new SimpleBooleanProperty();
	
	public StyledElement(final ModelElementType type)
	{
		super(type);
	}
	
	public String getBackgroundColor()
	{
		return backgroundColor.get();
	}
	
	public StringProperty backgroundColorProperty()
	{
		return backgroundColor;
	}
	
	public String getBorderColor()
	{
		return borderColor.get();
	}
	
	public StringProperty borderColorProperty()
	{
		return borderColor;
	}
	
	public Integer getBorderWidth()
	{
		return borderWidth.get();
	}
	
	public IntegerProperty borderWidthProperty()
	{
		return borderWidth;
	}
	
	public Boolean getFontBold()
	{
		return fontBold.get();
	}
	
	public BooleanProperty fontBoldProperty()
	{
		return fontBold;
	}
	
	public Boolean getFontItalic()
	{
		return fontItalic.get();
	}
	
	public BooleanProperty fontItalicProperty()
	{
		return fontItalic;
	}
	
	public Integer getFontSize()
	{
		return fontSize.get();
	}
	
	public IntegerProperty fontSizeProperty()
	{
		return fontSize;
	}
	
	public Boolean getFontUnderlined()
	{
		return fontUnderlined.get();
	}
	
	public BooleanProperty fontUnderlinedProperty()
	{
		return fontUnderlined;
	}
	
	public String getInnerTextColor()
	{
		return innerTextColor.get();
	}
	
	public StringProperty innerTextColorProperty()
	{
		return innerTextColor;
	}
	
	public void setBackgroundColor(final String backgroundColor)
	{
		this.backgroundColor.set(backgroundColor);
	}
	
	public void setBorderColor(final String borderColor)
	{
		this.borderColor.set(borderColor);
	}
	
	public void setBorderWidth(final Integer borderWidth)
	{
		this.borderWidth.set(borderWidth);
	}
	
	public void setFontBold(final Boolean fontBold)
	{
		this.fontBold.set(fontBold);
	}
	
	public void setFontItalic(final Boolean fontItalic)
	{
		this.fontItalic.set(fontItalic);
	}
	
	public void setFontSize(final Integer fontSize)
	{
		this.fontSize.set(fontSize);
	}
	
	public void setFontUnderlined(final Boolean fontUnderlined)
	{
		this.fontUnderlined.set(fontUnderlined);
	}
	
	public void setInnerTextColor(final String innerTextColor)
	{
		this.innerTextColor.set(innerTextColor);
	}
}
