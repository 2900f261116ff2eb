/*
 * Rates a score in column 0 of rows 4, 6, 12 and 13 to 15 as GOOD or POOR against fixed cut-offs.
 * It returns null for a null score, for any other cell, or for a score that falls between the
 * cut-offs.
 */
package com.solrirel.cbsem.algorithm;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.certcheck.RangeContext;
import com.solrirel.certcheck.Reducer;

public final class ThresholdEvaluator implements Reducer<Double>{

	@Override
	public RangeContext reduce(int row,int column,Double score, Triple<?,?,Double> table) {
		if(score==null) return null;
		 if(column==0){
			
			if(row==4){
				if(score>=0.050) return RangeContext.GOOD;
				if(score<0.050) return RangeContext.POOR;
			}
			if(row==6){
				if(score<=0.050) return RangeContext.GOOD;
				if(score>0.080) return RangeContext.POOR;
			}
			if(row==12){
				if(score<=0.080) return RangeContext.GOOD;
				if(score>0.080) return RangeContext.POOR;
			}
			// Rows 13 to 15 leave a gap between the two cut-offs. For example, 0.93 is neither at
			// least 0.950 nor below 0.900, so it returns null.
			if(row==13|| row==14 || row==15){
				if(score>=0.950) return RangeContext.GOOD;
				if(score<0.900) return RangeContext.POOR;
			}
		}
		return null;
	}

}
