/*
 * Holds a DataModel between two LocalizedMessage values; the generated constructor takes them in
 * field order, and only getters are generated.
 */
package com.solrirel.Yl0VZYOzAAeDIAA.modelfactory;

import com.solrirel.license6.DataModel;
import com.solrirel.licensing9.LocalizedMessage;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public final class ModelFactories {

  
  private LocalizedMessage primaryFactory;
  private DataModel model;
  private LocalizedMessage secondaryFactory;
}
