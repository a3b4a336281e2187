/*
 * Timer choices with their delay in seconds; OFF is zero.
 */
package com.ralsato.ghostlens.media;

public enum TimerDuration {
    OFF(0),
    SECOND_5(5),
    SECOND_10(10),
    SECOND_15(15),
    SECOND_30(30);

    public int seconds;

    TimerDuration(int seconds) {
        this.seconds = seconds;
    }
}
