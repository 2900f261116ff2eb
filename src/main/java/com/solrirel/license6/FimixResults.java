package com.solrirel.license6;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.CYMYRmEjb5JGH0i.BxrWYo7NPw0jSeh.signing.Link;
import com.solrirel.licensing9.Translation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * A class storing the scenario values of FIMIX results
 *
 */
public class FimixResults {

	private Link<Construct3,Construct3> dataset;
	private HashMap<InfoProvider, Double> scenarioValues;
	private double offset;
	private boolean initialized;
	
	public FimixResults(Link<Construct3,Construct3> dataset, double offset) {
		this.dataset = dataset;
		this.offset = offset;
		this.scenarioValues = new HashMap<>();		
		this.initialized = false;
	}
	
	public void addSdScenarios(Construct3 construct, 
								double mean, double sd, double weight) {
		double low = weight*(mean-sd);
		double middle = weight*mean;
		double high = weight*(mean+sd);
		
		if(!initialized) {
			scenarioValues.put(
					new InfoProvider(construct, Translation.PlsAlgorithm_at_minus_1_sd.translation(), mean-sd), 
					low+offset);
			scenarioValues.put(
					new InfoProvider(construct, Translation.PlsAlgorithm_at_mean.translation(), mean), 
					middle+offset);
			scenarioValues.put(
					new InfoProvider(construct, Translation.PlsAlgorithm_at_plus_1_sd.translation(), mean+sd), 
					high+offset);
			
			initialized = true;
		}
		else {
			HashMap<InfoProvider, Double> newValues = new HashMap<>();
			
			for(InfoProvider s: scenarioValues.keySet()) {
				newValues.put(s.withEntry(construct, Translation.PlsAlgorithm_at_minus_1_sd.translation(), mean-sd), low+scenarioValues.get(s));
				newValues.put(s.withEntry(construct, Translation.PlsAlgorithm_at_mean.translation(), mean), middle+scenarioValues.get(s));
				newValues.put(s.withEntry(construct, Translation.PlsAlgorithm_at_plus_1_sd.translation(), mean+sd), high+scenarioValues.get(s));
			}

			scenarioValues = newValues;
			initialized = true;
		}
	}
	
	/**
	 * Applies weighted shift with regard to scenarios that contain
	 * all given constructs
	 * @param constructs Constructs to check for
	 * @param shift shift: positive to increase the value
	 * 				shift <0.0: to decrease it
	 */
	public void applyWeightedShift(List<Construct3> constructs, double shift) {
		assert((!scenarioValues.isEmpty()));
		assert(initialized);
		
		for(InfoProvider s: scenarioValues.keySet()) {
			if(s.containsAllConstructs(constructs)) {
				//compute the weighted shift
				scenarioValues.replace(s, scenarioValues.get(s)+ s.productOfValues()*shift );				
			}
		}
	}
	
	public void addZeroOneScenarios(Construct3 construct, double weight) {
		double low = weight*0.0;
		double high = weight*1.0;
		
		if(!initialized) {
			scenarioValues.put(
					new InfoProvider(construct, Translation.ProcessAlgorithm_at_zero.translation(), 0.0), 
					low+offset);
			
			scenarioValues.put(
					new InfoProvider(construct, Translation.ProcessAlgorithm_at_one.translation(), 1.0), 
					high+offset);
			initialized = true;
		}
		else {
			HashMap<InfoProvider, Double> newValues = new HashMap<>();
			
			for(InfoProvider s: scenarioValues.keySet()) {
				newValues.put(s.withEntry(construct, Translation.ProcessAlgorithm_at_zero.translation(),0.0), low+scenarioValues.get(s));
				newValues.put(s.withEntry(construct, Translation.ProcessAlgorithm_at_one.translation(),1.0), high+scenarioValues.get(s));
			}
			
			scenarioValues = newValues;
			initialized = true;
		}
	}
	
	
	/**
	 * Converts this class to a dataset
	 * @return a Matrix with one row per scenario (sorted) and
	 * 			the dataset as its single column
	 */
	public Matrix<InfoProvider, Link<Construct3,Construct3>> toDataset() {
		Matrix<InfoProvider, Link<Construct3,Construct3>> newDS
			= new Matrix<>(
					new ArrayList<>(scenarioValues.keySet()), 
					List.of(dataset));		
		
		ArrayList<InfoProvider> sortedKeys = new ArrayList<>(scenarioValues.keySet());
		Collections.sort(sortedKeys);
		
		for(InfoProvider s: sortedKeys) {
			newDS.set(newDS.rowIndex(s), 0,scenarioValues.get(s));
		}		
		newDS.setName(dataset.toString());
		
		return newDS;
	}
	
	public Link<Construct3,Construct3> getDataset(){
		return this.dataset;
	}
	
	public Set<InfoProvider> getKeys(){
		return scenarioValues.keySet();
	}
	
	public double getValue(InfoProvider keys) {
		return scenarioValues.get(keys);
	}
	
	public HashMap<InfoProvider, Double> copyValues(){
		
		var returns = new HashMap<InfoProvider, Double>();
		
		for(Map.Entry<InfoProvider, Double> entry: scenarioValues.entrySet()) {
			returns.put(entry.getKey(), entry.getValue());
		}
		
		return returns;
		
	}
}
