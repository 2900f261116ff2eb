/*
 * JavaFX label showing the translated not-licensed text, styled with bg-danger-muted and padded 3
 * units left and right.
 */
package com.solrirel.license3;

import javafx.geometry.Insets;
import javafx.scene.control.Label;

import com.solrirel.licensing9.Translation;

public class UnlicensedLabel extends Label
{
  public UnlicensedLabel()
  {
    setText(Translation.common_not_licensed.translation());
    getStyleClass().add("bg-danger-muted");
    setPadding(new Insets(0, 3, 0, 3));
  }

}
