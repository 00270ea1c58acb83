// Stand-in for authlib's profile property (a small working replacement): name, value and optional signature.
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
    public Property(String name, String value) {
        this(name, value, null);
    }
}
