/*
 * Serializable holder of a Google Fit flag and a Calendar for Google Fit, with plain accessors;
 * Calendar is itself serializable, so the object can be written with Java serialization.
 */
package com.talvavio.light.light.domain;

import java.io.Serializable;
import java.util.Calendar;

public class User implements Serializable {
    private boolean isGoogleFitActive;
    private Calendar googleFitLastTime;

    public boolean isGoogleFitActive() {
        return isGoogleFitActive;
    }

    public void setGoogleFitActive(boolean googleFitActive) {
        isGoogleFitActive = googleFitActive;
    }

    public Calendar getGoogleFitLastTime() {
        return googleFitLastTime;
    }

    public void setGoogleFitLastTime(Calendar googleFitLastTime) {
        this.googleFitLastTime = googleFitLastTime;
    }
}
