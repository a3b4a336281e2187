package com.ralsato.ghostlens.payload;

import com.ralsato.ghostlens.texture.image.ImageData;

/**
 * Starts out for the back camera at orientation 0 with no source or title.
 */
public final class Frame {

    public String title;
    public ImageData source;
    public int type;
    public boolean front;
    public int orientation;

    private Frame(int type){
        this.type = type;
        this.source = null;
        this.front = false;
        this.orientation = 0;
        this.title = null;
    }

    /**
     * The byte argument is ignored. It only gives this public constructor a signature different
     * from the private one.
     */
    public Frame(int type, byte unused){
        this(type);
    }
}
