package com.solrirel.U7pDh4gn4SwUebk.licensing;

import com.solrirel.api.model.Point;
import com.solrirel.license4.Assertions;
import com.solrirel.U7pDh4gn4SwUebk.model.Connection;

//--- Setzt einen Punkt der Verbindung auf einen neuen Wert.
public final class NetworkException extends AppMain {

	private final Connection owner;

	private final Point oldValue;
	private final Point newValue;
	private final int index;

	public NetworkException(Connection owner, Point newValue, int index) {
		super (true);

		Assertions.assertNotNull(owner);
		Assertions.assertNotNull(newValue);

		this.owner = owner;
		this.newValue = newValue;
		this.index = index;
		this.oldValue = owner.getPoint(index);
	}

	@Override
	protected void onActivate () {
		this.owner.setPoint(this.index, this.newValue);
	}

	@Override
	protected void onUndo () {
		this.owner.setPoint(this.index, this.oldValue);
	}
}
