/*
 * Lists PNG and SVG image formats; each description is built by Translation.UNTRANSLATED from the
 * format name and read through getDescription.
 */
package com.solrirel.api.preferences;

import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum ImageFormat implements Settings {
  PNG(Translation.UNTRANSLATED("PNG")),
  SVG(Translation.UNTRANSLATED("SVG"));

  private LocalizedMessage description;
}
