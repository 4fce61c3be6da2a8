// Stand-in for MineColonies' Tuple: just what the mod calls (see README).
package com.minecolonies.api.util;

public class Tuple<A, B> {
    private final A a;
    private final B b;

    public Tuple(A a, B b) { this.a = a; this.b = b; }

    public A getA() { return a; }

    public B getB() { return b; }
}
