package com.solrirel.ui.dialog;

/** An interface for getting the <code>String</code> title of an instance*/
public interface Titled {
  public String getTitle();
}
