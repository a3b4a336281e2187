package com.ralsato.ghostlens.filters;

/**
 * The edge effect's settings, held by the effect painter.
 */
public class Effect {
    /** How far the edge reaches in, 0.01..1. */
    public float strength = 0.5f;
}
