package com.solrirel.codesigning;

import java.util.Map;

import com.solrirel.api.model.AlgorithmMode;
import com.solrirel.api.model.AlignmentPosition;

import org.jdom2.Element;

abstract class LatentVariableParser<E extends LatentVariable2> extends ElementParser<E> {
    
    private static final String FOLDED_KEY        = "folded";
    private static final String ALIGNMENT_KEY     = "alignment";
    
    public static final String MEASUREMENT_WEIGHTING_KEY = "measurementModelWeightingMode";    
    public static final String RELIABILITY_KEY    = "reliability";
        
    
    @Override
    protected void readProperties(final Element e, final E elem, final Map<Integer, ConnectionEndpoint> idMap) {
        super.readProperties(e, elem, idMap);
        elem.setFolded(readBoolean(e, FOLDED_KEY, false));        
        elem.setAlignment(AlignmentPosition.valueOf(readString(e, ALIGNMENT_KEY, AlignmentPosition.LEFT.name())));
        elem.setMeasurementModelWeightingMode(AlgorithmMode.find(readString(e, MEASUREMENT_WEIGHTING_KEY, (String) null ) ));
        elem.setReliability(readDouble(e, RELIABILITY_KEY, 1.0));
    }

    
}
