/*
 * Lists the two export destinations, clipboard and external file, each carrying a localized
 * description exposed through the Lombok getter.
 */
package com.solrirel.api.preferences;

import com.solrirel.Settings;
import com.solrirel.licensing9.LocalizedMessage;
import com.solrirel.licensing9.Translation;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum ExportTarget implements Settings {
  CLIPBOARD(Translation.csv_target_selector_clipboard),
  FILE(Translation.csv_target_selector_external_file);

  private LocalizedMessage description;
}
