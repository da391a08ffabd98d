package com.quatalor.model;

/**
 * A field read through a link to another field (link type 7: a sub select on it): the link
 * field itself under the name the report query reads it by.
 */
public class LinkedField extends LinkFieldEntry {
}
