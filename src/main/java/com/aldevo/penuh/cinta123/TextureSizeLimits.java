/*
 * Static volatile fields, so a size written on one thread is seen by readers on other threads.
 */
package com.aldevo.penuh.cinta123;

/**
 * The largest bitmap a hardware canvas takes, recorded by MaxTextureSizeLinearLayout; 0 until read.
 */
public final class TextureSizeLimits {

    public static volatile int maxWidth;
    public static volatile int maxHeight;

    private TextureSizeLimits() {
    }
}
