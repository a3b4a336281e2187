/*
 * Declares an empty interface with no members, usable only as a type to implement and test for.
 */
package com.ralsato.ghostlens.render;

public interface Marker {}
