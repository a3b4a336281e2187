package com.ralsato.ghostlens.media;

/**
 * The stages of the capture screen, one op controller each.
 */
public final class ControllerType {
    /**
     * NONE is 0, the value of an int field never assigned.
     */
    public static final int NONE = 0;
    public static final int RECORD = 1;
    public static final int PROCESS = 2;
    public static final int FILTER = 3;
}
