/*
 * Holds one group of scales: an observable case count, a list of entries, and a matrix of limits
 * that decides whether the group is in range. Each entry carries a fixed name, an editable display
 * name, a selection flag, a mean and a standard deviation as JavaFX properties, so UI controls can
 * bind to them. The list and matrix are stored as the references passed in.
 */
package com.solrirel.client;

import java.util.List;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

class ScaleGroup {

	/**
	 * getCases unboxes this value, so it must not be set to null through casesProperty.
	 */
	private ObjectProperty<Integer> cases = new SimpleObjectProperty<Integer>();
	
	private List<ScaleEntry> entries;
	
	private Matrix<String, String> limits;

	public ScaleGroup(int cases, List<ScaleEntry> entries, Matrix<String, String> limits) {
		this.cases.set(cases);
		this.entries = entries;
		this.limits = limits;
	}

	public int getCases() {
		return cases.get();
	}

	public ObjectProperty<Integer> casesProperty() {
		return cases;
	}

	public List<ScaleEntry> getEntries() {
		return entries;
	}
	
	public Matrix<String, String> getLimits() {
		return limits;
	}
	
	public boolean isOutOfRange() {
		return !isInRange();
	}
	
	/**
	 * Range status is not cached; each call asks the limits matrix anew with 1.0, and isOutOfRange
	 * is its negation.
	 */
	public boolean isInRange() {
		return limits.isWithin(1.0);
	}

	/**
	 * The name is final, while selection, display name, mean and deviation are mutable properties.
	 */
	public static class ScaleEntry {

		private final String name;
		
		/**
		 * New entries start selected, so every scale counts until one is deselected.
		 */
		private final BooleanProperty selected = new SimpleBooleanProperty(true);
		private final StringProperty displayName = new SimpleStringProperty("");

		private final ObjectProperty<Double> mean = new SimpleObjectProperty<Double>();
		
		private final ObjectProperty<Double> stdDev = new SimpleObjectProperty<Double>();
		
		public ScaleEntry(String name, Double mean, Double stdDev) {
			this.name = name;
			// The display name begins as a copy of name; renaming changes only displayName, and
			// getName keeps the value passed in.
			this.displayName.set(name);
			// Mean and deviation are boxed and may be null, since the constructor accepts null.
			this.mean.setValue(mean);
			this.stdDev.setValue(stdDev);
		}

		public String getName() {
			return name;
		}

		public boolean isSelected() {
			return selected.get();
		}

		public BooleanProperty selectedProperty() {
			return selected;
		}

		public void setDisplayName(String displayName) {
			this.displayName.set(displayName);
		}
		
		public void setSelected(boolean selected) {
			this.selected.set(selected);
		}

		public String getDisplayName() {
			return displayName.get();
		}

		public StringProperty displayNameProperty() {
			return displayName;
		}

		public Double getMean() {
			return mean.get();
		}
		
		public ObjectProperty<Double> meanProperty() {
			return mean;
		}
		
		public Double getStdDev() {
			return stdDev.get();
		}
		
		public ObjectProperty<Double> stdDevProperty() {
			return stdDev;
		}
		
	}
	
}
