/*
 * Holds a code and an optional payload, both fixed after construction. The one-argument
 * constructor leaves the payload null. CodeMessage, DataMessage and FrameMessage extend it.
 */
package com.ralsato.ghostlens.payload;

class Message {

    private int code = -1;
    private Object payload;

    public Message(int code){
        this(code,null);
    }

    public Message(int code, Object payload){
        this.code = code;
        this.payload = payload;
    }

    public Object getPayload(){
        return payload;
    }

    public int getCode(){
        return code;
    }
}
