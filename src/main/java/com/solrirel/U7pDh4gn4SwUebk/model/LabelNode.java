package com.solrirel.U7pDh4gn4SwUebk.model;

import com.solrirel.api.model.ModelElementType;
import com.solrirel.api.model.Point;
import com.solrirel.O3sOAYLwfUS10mr.kT2DYr2JQvx2KC8.mWixmcjmgKcoWrJ.bendpoint.ModelContext;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class LabelNode extends StyledElement implements ModelContext {

  private StringProperty textProperty = new SimpleStringProperty();
  private DoubleProperty xProperty = new SimpleDoubleProperty();
  private DoubleProperty yProperty = new SimpleDoubleProperty();
  private Connection owner;

  public LabelNode(Connection owner) {
    super(ModelElementType.CONNECTION_LABEL);
    this.owner = owner;
  }

  /**
   * Clears the label text
   */
  @Override
  public void clearLabels() {
    textProperty.set(null);
  }

  /**
   * @return the owner
   */
  public Connection getOwner() {
    return owner;
  }

  /**
   * Get offset
   */
  public Point getOffset() {
    return new Point(xProperty.get(), yProperty.get());
  }

  /**
   * @return the x
   */
  public double getX() {
    return xProperty.get();
  }

  /**
   * @return the y
   */
  public double getY() {
    return yProperty.get();
  }

  /**
   * @return the text
   */
  public String getText() {
    return textProperty.get();
  }

  /**
   * @return the xProperty
   */
  public DoubleProperty xProperty() {
    return xProperty;
  }

  /**
   * @return the yProperty
   */
  public DoubleProperty yProperty() {
    return yProperty;
  }

  /**
   * @param x the x to set
   */
  public void setX(double x) {
    this.xProperty.set(x);
  }

  /**
   * @param y the y to set
   */
  public void setY(double y) {
    this.yProperty.set(y);
  }

  /**
   * @param text the text to set
   */
  public void setText(String text) {
    this.textProperty.set(text);
  }

  /**
   * @return the textProperty
   */
  public StringProperty textProperty() {
    return textProperty;
  }

  /**
   * Returns this element
   */
  @Override
  public ModelElement getModelElement() {
    return this;
  }

}
