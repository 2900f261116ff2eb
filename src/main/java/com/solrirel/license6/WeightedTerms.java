/*
 * Keeps a map from InfoProvider keys to accumulated products for one model and reports it as a
 * single column. A scale call on an empty map seeds it with one default key. Later calls multiply
 * every entry by the given value. Each combineWith call merges a simulation's keyed values into
 * the map. toReport sorts the keys into rows, with the model as the only column.
 */
package com.solrirel.license6;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Path2;
import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;

/**
 * Holds products of scenario values keyed by InfoProvider, reported as one column for the model.
 */
public class WeightedTerms {
	
	protected Path2<Construct3> model;
	private HashMap<InfoProvider, Double> terms;
	/**
	 * Set by combineWith; before that the map holds at most the one entry made by scale.
	 */
	private boolean combined;
	
	public WeightedTerms(Path2<Construct3> model) {
		this.model = model;
		this.terms = new HashMap<>();
		this.combined = false;
	}
	
	public void scale(double value) {
		if(terms.isEmpty()) {
			// The first factor goes under a new default key; it later serves as a common
			// multiplier in combineWith.
			terms.put(new InfoProvider(), value);
		}
		else {
			for(InfoProvider key : terms.keySet()) {
				terms.replace(key, value * terms.get(key));
			}
		}
	}
	
	
	public void combineWith(FimixResults simulation) {
		if(this.terms.isEmpty()) {
			this.terms = simulation.copyValues();
			this.combined = true;
		}
		else if(!combined) {
			// Only scale can fill the map before it is combined, and scale adds one entry at most.
			assert terms.size() == 1;
			InfoProvider termKey = terms.keySet().iterator().next();
			HashMap<InfoProvider, Double> map = new HashMap<>();
			for(InfoProvider key : simulation.getKeys()) {
				map.put(key, simulation.getValue(key) * terms.get(termKey));
			}
			terms = map;
			combined = true;
		}
		else {
			assert combined;
			// Cross product: each existing key is paired with each simulation key. Pairs whose
			// entries conflict are dropped. For example, existing {A=1: 0.5} with simulation key
			// B=2 valued 0.4 gives {A=1,B=2: 0.2}. With key A=1 valued 0.3 it gives {A=1: 0.15},
			// and with A=2 the pair is dropped.
			HashMap<InfoProvider, Double> newTerms = new HashMap<>();
			for(InfoProvider toAdd : simulation.getKeys()) {
				if(toAdd.getConstructs().size() == 1) {
					Construct3 construct = toAdd.getConstructs().get(0);
					String name = toAdd.getNames().get(0);
					double value = toAdd.getValues().get(0);
					for(InfoProvider existing : terms.keySet()) {
						if(!existing.containsConstruct(construct)) {
							newTerms.put(existing.withEntry(construct, name, value), terms.get(existing) * simulation.getValue(toAdd));
						}
						else if(existing.containsEntry(construct, value)){
							newTerms.put(existing, terms.get(existing) * simulation.getValue(toAdd));
						}
					}
				}
				else if(toAdd.getConstructs().size() > 1) {
					List<Construct3> constructs = toAdd.getConstructs();
					for(InfoProvider existing : terms.keySet()) {
						if(Collections.disjoint(existing.getConstructs(), constructs)) {
							newTerms.put(existing.union(toAdd), terms.get(existing) * simulation.getValue(toAdd));
						}
						else if(existing.matches(toAdd.getConstructs(), toAdd.getValues())) {
							newTerms.put(existing.union(toAdd), terms.get(existing) * simulation.getValue(toAdd));
						}
					}
				}		
			}
			this.terms = newTerms;
		}
	}

	public boolean isCombined() {
		return combined;
	}
	
	
	public Matrix<InfoProvider, Path2<Construct3>> toReport(){
		ArrayList<InfoProvider> rows = new ArrayList<>(terms.keySet());
		// Sorting gives the report a fixed row order whatever the hash map's order.
		Collections.sort(rows);
		Matrix<InfoProvider, Path2<Construct3>> matrix = new Matrix<>(rows, List.of(model));
		for(InfoProvider key : rows) {
			matrix.set(matrix.rowIndex(key), 0, terms.get(key));
		}
		matrix.setName(model.toString());
		return matrix;
	}

	public Path2<Construct3> getModel() {
		return model;
	}
	
	
	

}
