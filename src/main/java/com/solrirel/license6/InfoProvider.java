package com.solrirel.license6;

import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.LicenseStateHolder;
import java.util.ArrayList;
import java.util.List;

/**
 * A scenario configuration: constructs, each with a label and a value
 */
public class InfoProvider extends LicenseStateHolder {
	private List<Construct3> constructs;
	private List<String> names;
	private List<Double> values;
	private String name;

	public InfoProvider() {
		this.constructs = new ArrayList<>();
		this.names = new ArrayList<>();
		this.values = new ArrayList<>();
	}

	public InfoProvider(List<Construct3> constructs, List<String> names, List<Double> values) {
		this.constructs = constructs;
		this.names = names;
		this.values = values;
	}

	public InfoProvider(Construct3 c, String name, double value) {
		this.constructs = new ArrayList<>();
		this.names = new ArrayList<>();
		this.values = new ArrayList<>();

		addEntry(c, name, value);
	}

	private void addEntry(Construct3 c, String name, double value) {
		constructs.add(c);
		names.add(name);
		values.add(value);
	}

	public InfoProvider withEntry(Construct3 c, String name, double value) {
		InfoProvider next = this.copy();
		next.addEntry(c, name, value);

		return next;
	}

	public InfoProvider union(InfoProvider other) {
		InfoProvider next = this.copy();

		for (int i = 0; i < other.getConstructs().size(); i++) {
			if (!containsConstruct(other.getConstructs().get(i))) {
				next.addEntry(other.getConstructs().get(i), other.getNames().get(i), other.getValues().get(i));
			}
		}

		return next;
	}

	public List<Construct3> getConstructs() {
		return constructs;
	}

	public List<String> getNames() {
		return names;
	}

	public List<Double> getValues() {
		return values;
	}

	public boolean containsEntry(Construct3 construct, double value) {
		for (int i = 0; i < constructs.size(); i++) {
			if (constructs.get(i).equals(construct) && values.get(i).equals(value)) {
				return true;
			}
		}

		return false;
	}

	public boolean matches(List<Construct3> listOfConstructs, List<Double> listOfValues) {
		if (constructs.size() == 0) {
			return false;
		}

		if (listOfConstructs.size() == 0) {
			return false;
		}

		for (int i = 0; i < listOfConstructs.size(); i++) {
			Construct3 construct = listOfConstructs.get(i);
			double value = listOfValues.get(i);

			if (constructs.contains(construct) && !containsEntry(construct, value)) {
				return false;
			}
		}

		return true;
	}

	public boolean containsConstruct(Construct3 construct) {
		return constructs.contains(construct);
	}

	public boolean containsAllConstructs(List<Construct3> listOfConstructs) {
		return constructs.containsAll(listOfConstructs);
	}

	public double productOfValues() {
		return values.stream().reduce(1.0, (a, b) -> (a * b));
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	protected String getName() {
		if (this.constructs.size() == 0 && name == null) {
			this.name = "";
		} else {
			if (this.constructs.size() == 1) {
				this.name = constructs.get(0).toString() + " " + names.get(0);

			} else if (this.constructs.size() > 1) {
				this.name = constructs.get(0).toString() + " " + names.get(0);
				for (int i = 1; i < this.constructs.size(); i++) {
					this.name = this.name + " " + com.solrirel.licensing9.Translation.common_and.translation() + " "
							+ constructs.get(i).toString() + " " + names.get(i);
				}
			}
		}
		return this.name;
	}

	protected InfoProvider copy() {
		return new InfoProvider(new ArrayList<>(this.constructs),
				new ArrayList<>(this.names),
				new ArrayList<>(this.values));
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return copy();
	}

}
