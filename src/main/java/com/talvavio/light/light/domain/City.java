package com.talvavio.light.light.domain;

/**
 * A city, as OnCityInfoCompleted delivers it; nothing reads its fields.
 */
public class City {
}
