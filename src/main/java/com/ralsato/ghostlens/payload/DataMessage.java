/*
 * A Message built from a code and a data object, which becomes its payload.
 */
package com.ralsato.ghostlens.payload;

public final class DataMessage extends Message {

    public DataMessage(int code, Object data) {
        super(code,data);
    }
}
