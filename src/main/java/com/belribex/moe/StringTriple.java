/*
 * Mutable holder for three strings; the constructor stores them as given, and any field can be
 * reassigned later.
 */
package com.belribex.moe;

public final class StringTriple {
    public String first;
    public String second;
    public String third;

    public StringTriple(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
