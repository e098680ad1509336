/*
 * OnComplete hands over the cities; OnError passes an error text with two integers, code and
 * error_code.
 */
package com.talvavio.light.light.backend.interfaces;

import com.talvavio.light.light.domain.City;

import java.util.ArrayList;

/**
 * Delivers a list of cities.
 */
public interface OnCityInfoCompleted {
    void OnComplete(ArrayList<City> cities);
    void OnError(String error, int code, int error_code);
}
