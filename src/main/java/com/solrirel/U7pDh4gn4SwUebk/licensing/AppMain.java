package com.solrirel.U7pDh4gn4SwUebk.licensing;

//--- Basisklasse für Aktionen
public abstract class AppMain extends ToggleAction {

	public AppMain() {
		super (false);
	}

	public AppMain(boolean state) {
		super (state);
	}
}
