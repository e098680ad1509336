/*
 * Immutable value holder for three double amounts, liights, liightsExp and co2, set only by a
 * constructor and read through getters. Serializable, so instances can be stored or passed as
 * serialized objects.
 */
package com.talvavio.light.light.domain;

import java.io.Serializable;

public class Coins implements Serializable{

    private double liights;
    private double liightsExp;
    private double co2;

    public Coins(){
        this.liights = 0;
        this.liightsExp = 0;
        this.co2 = 0;
    }

    public Coins(double liights, double liightsExp, double co2){
        this.liights = liights;
        this.liightsExp = liightsExp;
        this.co2 = co2;
    }

    public double getLiights() {
        return liights;
    }

    public double getLiightsExp() {
        return liightsExp;
    }

    public double getCO2() {
        return co2;
    }
}
