/*
 * Lets a caller set and read an integer blend amount.
 */
package com.ralsato.ghostlens.render;

public interface Blendable {
    public void setBlendValue(int value);

    public int getBlendValue();
}
