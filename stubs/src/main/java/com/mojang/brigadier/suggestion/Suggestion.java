// Stand-in for Brigadier's suggestion (a small working replacement): one completion text.
package com.mojang.brigadier.suggestion;

public record Suggestion(String getText) {
}
