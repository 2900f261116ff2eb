/*
 * A serializable record of an mv name, an lv name and a weight, mapped to the XML attributes mv,
 * lv and weight through the Simple XML annotations.
 */
package com.solrirel.api.settings.pls;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;

import com.solrirel.Settings;

public class IndicatorWeight implements Settings, Serializable {

    private static final long serialVersionUID = -5103463407989734235L;

    @Attribute(name = "mv")
    private String mv;

    @Attribute(name = "lv")
    private String lv;

    @Attribute(name = "weight")
    private double weight;

    /**
     * The names stay null and the weight 0.0 until setters or the mapper fill them in.
     */
    public IndicatorWeight() {
        // for Mapper
    }

    /**
     * The weight is stored as given, with no check of its range or sign.
     */
    public IndicatorWeight(String mv, String lv, double weight) {
        this.mv = mv;
        this.lv = lv;
        this.weight = weight;
    }

    public void setMv(String mv) {
        this.mv = mv;
    }

    public void setLv(String lv) {
        this.lv = lv;
    }

    public String getMv() {
        return mv;
    }

    public String getLv() {
        return lv;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }
}
