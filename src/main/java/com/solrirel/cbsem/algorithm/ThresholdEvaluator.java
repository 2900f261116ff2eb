package com.solrirel.cbsem.algorithm;

import com.solrirel.O3sOAYLwfUS10mr.graph.Triple;
import com.solrirel.certcheck.RangeContext;
import com.solrirel.certcheck.Reducer;

public final class ThresholdEvaluator implements Reducer<Double>{

	@Override
	public RangeContext reduce(int targetId,int id,Double score, Triple<?,?,Double> triple) {
		if(score==null) return null;
		 if(id==0){
			
			if(targetId==4){
				if(score>=0.050) return RangeContext.GOOD;
				if(score<0.050) return RangeContext.POOR;
			}
			if(targetId==6){
				if(score<=0.050) return RangeContext.GOOD;
				if(score>0.080) return RangeContext.POOR;
			}
			if(targetId==12){
				if(score<=0.080) return RangeContext.GOOD;
				if(score>0.080) return RangeContext.POOR;
			}
			if(targetId==13|| targetId==14 || targetId==15){
				if(score>=0.950) return RangeContext.GOOD;
				if(score<0.900) return RangeContext.POOR;
			}
		}
		return null;
	}

}
