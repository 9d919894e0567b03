// Stand-in for an outside library class known only by its shrunk name (com.squareup.a.a), which no
// registry serves: MivorioApplication copies its one static instance into a field it never reads.
package com.squareup.a;

public final class a {
    public static final a a = new a();

    private a() {
    }
}
