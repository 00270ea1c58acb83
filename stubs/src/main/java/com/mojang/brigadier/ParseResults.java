// Stand-in for Brigadier's parse result (a small working replacement): the input and source to execute or
// complete; the walk over the tree happens in CommandDispatcher.
package com.mojang.brigadier;

public record ParseResults<S>(String input, S source) {
}
