package com.solrirel.jarverify;

import com.solrirel.O3sOAYLwfUS10mr.graph.Matrix;
import com.solrirel.license6.Construct3;
import com.solrirel.integrity6.ConstructResult;

import lombok.Getter;
import lombok.Setter;

public class ScanRule extends ConstructResult {

    @Getter
    @Setter
    public Matrix<Construct3, String> lookup;


   public  boolean isComplete() {
        boolean result = true;

        result &= this.isBaseComplete() && this.model != null && this.dataSet != null
                && this.settings != null && this.constructScores != null && this.indicatorCorrelations != null
                && this.outerWeights != null && this.lookup != null;


        return result;
    }
}
