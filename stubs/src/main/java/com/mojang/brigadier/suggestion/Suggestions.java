// Stand-in for Brigadier's suggestion list (a small working replacement).
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<Suggestion> getList) {
}
