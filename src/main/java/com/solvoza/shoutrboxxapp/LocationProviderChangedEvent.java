/*
 * Event posted on the bus whenever the location provider broadcast arrives.
 */
package com.solvoza.shoutrboxxapp;

public class LocationProviderChangedEvent {
}
