/*
 * Tests MenuTitleMatcher and the MenuActionQueue of an anonymous VirtualMenuSession in this JVM,
 * with no client launched. Every action built by action() adds its name to sent and reports
 * DISPATCHED. tick() clears sent, runs one queue tick against a MenuHostContext and returns a
 * copy, so each assertion lists exactly what one tick dispatched. The session's
 * onQueueStateChanged appends every reported state to states, and the tests read its last entry
 * for running and the last dispatch result. Hosts from menu() differ only in revision, and a new
 * revision stands for a change of the host menu between ticks.
 */
package com.lannonia.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannonia.api.MenuActionDispatchResult;
import com.lannonia.api.MenuActionQueue;
import com.lannonia.api.MenuActionQueueState;
import com.lannonia.api.MenuHostContext;
import com.lannonia.api.MenuQueueAdvanceMode;
import com.lannonia.api.MenuQueueContinuation;
import com.lannonia.api.MenuTitleMatcher;
import com.lannonia.api.MenuTransitionContext;
import com.lannonia.api.QueuedMenuAction;
import com.lannonia.api.VirtualMenuSession;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;
import org.junit.jupiter.api.Test;

/** Rules under the menu jobs: title matcher modes, the queue's advance modes, guards and continuation. */
class MenuRulesTest {
    /**
     * Shared by every action lambda; JUnit builds a new test instance for each test method, so
     * this list, states and the session start empty.
     */
    private final List<String> sent = new ArrayList<>();
    private final List<MenuActionQueueState> states = new ArrayList<>();
    /**
     * build adds nothing, because only the session's queue and its state callbacks are used.
     */
    private final VirtualMenuSession session = new VirtualMenuSession() {
        @Override
        protected void build(MenuHostContext host) {
        }

        @Override
        public void onQueueStateChanged(MenuActionQueueState state) {
            states.add(state);
        }
    };

    /** A chest titled "Shop" with the given revision (no slots). */
    static MenuHostContext menu(int revision) {
        // Only the revision and the title vary; handing a higher revision to a tick is how
        // WAIT_FOR_SYNC sees the menu change.
        return new MenuHostContext(null, null, null, null, 1, revision, null, "Shop", null, null, null, null, List.of());
    }

    /**
     * A null mode or continuation leaves the queue's own setting in force, while a mode given here
     * overrides it for this action.
     */
    QueuedMenuAction action(String name, MenuQueueContinuation continuation, MenuQueueAdvanceMode mode) {
        return new QueuedMenuAction(host -> {
            sent.add(name);
            return MenuActionDispatchResult.DISPATCHED;
        }, null, continuation, mode);
    }

    /**
     * Returns the queue so that callers can chain mode settings, which apply to the queue as a
     * whole and so also to entries already pending.
     */
    MenuActionQueue enqueue(String... names) {
        for (String name : names) {
            session.queue().enqueue(action(name, null, null));
        }
        return session.queue();
    }

    /** What one tick sends. */
    List<String> tick(MenuHostContext host) {
        sent.clear();
        session.queue().tick(host);
        // The copy keeps the returned list intact when the next tick clears sent.
        return List.copyOf(sent);
    }

    @Test
    void titleMatcherModes() {
        assertTrue(MenuTitleMatcher.exact("Shop").matches(null, "Shop"));
        assertFalse(MenuTitleMatcher.exact("Shop").matches(null, "Shop 2"));
        assertTrue(MenuTitleMatcher.contains("op").matches(null, "Shop"));
        // Even an empty search string does not match a missing title.
        assertFalse(MenuTitleMatcher.contains("").matches(null, null));
        // regex finds a part of the title unless anchored, and a bad expression fails at once.
        assertTrue(MenuTitleMatcher.regex("h.p").matches(null, "Shop 2"));
        // Anchored at the start, "^h" fails on "Shop" even though the title contains an h.
        assertFalse(MenuTitleMatcher.regex("^h").matches(null, "Shop"));
        assertThrows(PatternSyntaxException.class, () -> MenuTitleMatcher.regex("["));
        // The predicate receives the title as it is, null included.
        assertTrue(MenuTitleMatcher.predicate(title -> title == null).matches(null, null));
    }

    @Test
    void advanceModesGuardsAndPause() {
        MenuHostContext host = menu(1);
        enqueue("a", "b", "c").mode(MenuQueueAdvanceMode.BURST);
        assertEquals(List.of("a", "b", "c"), tick(host));

        // A two-tick delay counted from each dispatch: d goes at once, the next tick sends
        // nothing, and e goes on the third tick.
        enqueue("d", "e").mode(MenuQueueAdvanceMode.FIXED_DELAY).fixedDelayTicks(2);
        assertEquals(List.of("d"), tick(host));
        assertEquals(List.of(), tick(host));
        assertEquals(List.of("e"), tick(host));

        // A refused guard skips its action and the next one goes out in the same tick; an action's own mode wins.
        session.queue().enqueue(action("refused", null, null).action(), refused -> false);
        session.queue().enqueue(action("f", null, MenuQueueAdvanceMode.BURST));
        enqueue("g");
        // Still inside the two-tick delay after e, so nothing goes; on the next tick refused is
        // skipped and f goes, and because f is BURST, g follows in the same tick.
        assertEquals(List.of(), tick(host));
        assertEquals(List.of("f", "g"), tick(host));
        session.queue().pause();
        enqueue("h");
        assertEquals(List.of(), tick(host));
        assertEquals(List.of(), tick(host));
        assertEquals(List.of(), tick(host));
        // Three paused ticks hold h back; after resume it goes on the very next tick.
        session.queue().resume();
        assertEquals(List.of("h"), tick(host));

        // WAIT_FOR_SYNC waits for the menu to change, and gives up as SKIPPED after 40 ticks.
        session.queue().mode(MenuQueueAdvanceMode.WAIT_FOR_SYNC);
        enqueue("i", "j");
        // i goes out; the next tick has the same revision 1, so j waits until revision 2 arrives.
        assertEquals(List.of("i"), tick(host));
        assertEquals(List.of(), tick(host));
        assertEquals(List.of("j"), tick(menu(2)));
        // The revision stays at 2 after j, so the queue keeps waiting: after these 40 ticks it
        // still reports running, and the 41st tick ends it with SKIPPED.
        for (int tick = 0; tick < 40; tick++) {
            tick(menu(2));
        }
        assertTrue(states.getLast().running());
        tick(menu(2));
        assertFalse(states.getLast().running());
        assertEquals(MenuActionDispatchResult.SKIPPED, states.getLast().lastDispatchResult());
    }

    @Test
    void continuationAcrossMenuChanges() {
        MenuTransitionContext transition = new MenuTransitionContext(menu(1), menu(2));
        MenuActionQueue queue = session.queue().mode(MenuQueueAdvanceMode.FIXED_DELAY);
        // An in-flight CANCEL action cancels everything; FOLLOW_QUEUE follows continueAcrossTransitions.
        for (String expected : List.of("CONTINUE true 1", "FOLLOW_QUEUE true 1", "FOLLOW_QUEUE false 0", "CANCEL true 0")) {
            String[] words = expected.split(" ");
            // clear resets the queue before each case; under FIXED_DELAY the tick below sends only
            // "first", which leaves it in flight and "second" pending.
            queue.clear().continueAcrossTransitions(Boolean.parseBoolean(words[1]))
                    .enqueue(action("first", MenuQueueContinuation.valueOf(words[0]), null));
            enqueue("second");
            tick(menu(1));
            queue.onHostMenuChanged(transition);
            // CONTINUE keeps "second" (1), FOLLOW_QUEUE keeps it only when the flag is true, and
            // CANCEL drops it even with the flag set.
            assertEquals(expected, words[0] + " " + words[1] + " " + queue.pendingCount());
            // In every case the in-flight action is no longer active once the menu has changed.
            assertEquals(null, queue.activeAction());
        }
        // With nothing in flight the queue's own flag decides.
        queue.clear().continueAcrossTransitions(false);
        // With nothing dispatched, the false flag drops "third", and the last reported state says
        // CANCELLED.
        enqueue("third").onHostMenuChanged(transition);
        assertEquals(0, queue.pendingCount());
        assertEquals(MenuActionDispatchResult.CANCELLED, states.getLast().lastDispatchResult());
    }
}
