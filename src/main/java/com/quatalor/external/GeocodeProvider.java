package com.quatalor.external;

/**
 * A geocoding service: the service's answer for a free-form address (null when it can't be had).
 * GeocodeRequestHandler loads the class named in the request and asks it.
 */
public interface GeocodeProvider {
    String geocode(String address);
}
