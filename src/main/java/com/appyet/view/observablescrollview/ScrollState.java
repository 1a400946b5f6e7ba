/*
 * STOP means the gesture ended at the Y where it started.
 */
package com.appyet.view.observablescrollview;

/**
 * Direction of the last drag: UP when the finger moved up (the content scrolls on), DOWN when it moved down.
 */
public enum ScrollState {
    STOP, UP, DOWN
}
