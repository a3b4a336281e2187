/*
 * A Message built from a code and a payload; it adds no behaviour of its own.
 */
package com.ralsato.ghostlens.payload;

public final class FrameMessage extends Message {

    public FrameMessage(int code, Object payload) {
        super(code,payload);
    }
}
