/*
 * Forwards each helper to the static method of the same name in com.lannonia.gui.GuiHost. The
 * method is found by name and parameter types through reflection and made accessible before the
 * call. An exception thrown inside the host method is unwrapped from InvocationTargetException and
 * rethrown as it is, so an assertion failing in a hosted body fails the calling test with its own
 * message.
 */
package com.lannonia.gui.rules;

import com.lannonia.api.gui.ContainerComponent;
import com.lannonia.api.gui.GuiView;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Consumer;

/** Reaches the GUI test host of com.lannonia.gui (package-private there): runs a body in the host's class loader, opens a view, draws a frame, clicks. */
final class Host {
    private Host() {
    }

    static void run(Class<?> test, String method) throws Throwable {
        // The host receives the test class and a method name and calls that method, which is why
        // hosted bodies carry no @Test.
        call("run", new Class<?>[] {Class.class, String.class}, test, method);
    }

    static GuiView open(Consumer<ContainerComponent> build) throws Throwable {
        return (GuiView) call("open", new Class<?>[] {Consumer.class}, build);
    }

    @SuppressWarnings("unchecked")
    static List<String> frame() throws Throwable {
        return (List<String>) call("frame", new Class<?>[0]);
    }

    static void click(double x, double y) throws Throwable {
        call("click", new Class<?>[] {double.class, double.class}, x, y);
    }

    static void close() throws Throwable {
        // Maps to the host's closeScreen.
        call("closeScreen", new Class<?>[0]);
    }

    private static Object call(String name, Class<?>[] types, Object... args) throws Throwable {
        // The host class is looked up by name on every call.
        Method method = Class.forName("com.lannonia.gui.GuiHost").getDeclaredMethod(name, types);
        method.setAccessible(true);
        try {
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
