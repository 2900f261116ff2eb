package com.solrirel.license.floating;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.transform.Scale;

public class ScaledScrollPane extends ScrollPane {

  private DoubleProperty scale = new SimpleDoubleProperty(1.0);

  public ScaledScrollPane(Node child) {
    super();
    Group scrollContent = new Group();
    Group group = new Group();
    scrollContent.getChildren().add(group);
    group.getChildren().add(child);
    setContent(scrollContent);
    Scale scaleTransform = new Scale();
    scaleTransform.xProperty().bind(scale);
    scaleTransform.yProperty().bind(scale);
    group.getTransforms().add(scaleTransform);
  }

  public final double getScale() {
    return scaleProperty().get();
  }

  public final DoubleProperty scaleProperty() {
    return scale;
  }

  public final void setScale(double scale) {
    scaleProperty().set(scale);
  }


}
