package com.squareup.a;

/**
 * Stand-in for an obfuscated class of an outside library that can't be had. The application
 * reads its one static field and nothing else.
 */
public class a {
    public static final a a = new a();
}
