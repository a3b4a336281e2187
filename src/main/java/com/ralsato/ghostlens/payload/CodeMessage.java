/*
 * A Message carrying a code, with an optional payload that is null when omitted.
 */
package com.ralsato.ghostlens.payload;

public final class CodeMessage extends Message {

    public CodeMessage(int code) {
        super(code);
    }

    public CodeMessage(int code, Object payload) {
        super(code,payload);
    }
}
