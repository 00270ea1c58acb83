/*
 * Tests the library explorer's catalog class, which is package-private in another package, by
 * loading it by name and invoking its methods through reflection. search turns each returned Entry
 * into its id so that results compare as plain lists. The last part reloads the class in a
 * separate URLClassLoader whose first URL is a temporary directory holding an empty catalog.json.
 * Initializing the class there must fail, while the copy in the test's own loader is left as it
 * was.
 */
package com.lannonia.showcase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.Gson;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Rules under the library explorer: the explorer catalog's search and its refusal of an empty catalog. */
class ShowcaseRulesTest {
    static final String CATALOG = "com.lannonia.client.showcase.RenderlibShowcaseCatalog";

    /** Calls a static method of the (package-private) catalog, unwrapping what it throws. */
    static Object call(Class<?> type, Object target, String name, Object... args) throws Throwable {
        // Matches on name and argument count only, among the type's own declared methods, so
        // parameter types are not checked and inherited methods are never found.
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                // Needed because the catalog and its Entry are not accessible from this package.
                method.setAccessible(true);
                try {
                    return method.invoke(target, args);
                } catch (InvocationTargetException exception) {
                    // Rethrowing the cause lets assertThrows see the method's own exception, such
                    // as the IllegalArgumentException for an unknown category, rather than the
                    // reflective wrapper.
                    throw exception.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static List<String> search(String query, String category) throws Throwable {
        Class<?> catalog = Class.forName(CATALOG);
        Class<?> entry = Class.forName(CATALOG + "$Entry");
        List<String> ids = new ArrayList<>();
        // A null target invokes the static search, and a null category is passed through as one of
        // the two arguments.
        for (Object found : (List<?>) call(catalog, null, "search", query, category)) {
            ids.add((String) call(entry, found, "id"));
        }
        return ids;
    }

    @Test
    void searchMatchesEveryTermAndAnEmptyCatalogIsRefused() throws Throwable {
        // Surrounding spaces, letter case and the punctuation do not stop the match, and a null
        // category searches everywhere, so both entries matching dashed come back.
        assertEquals(List.of("dashed-button", "borders"), search("  Dashed!", null));
        assertEquals(List.of("dashed-button"), search("BUTTON dashed", "all"));
        assertEquals(List.of("borders"), search("dashed", "paint"));
        // Every term must match: zzz matches nothing, so the list is empty even though dashed
        // alone has two hits.
        assertEquals(List.of(), search("dashed zzz", null));
        assertEquals("Unknown showcase category: nosuch", assertThrows(IllegalArgumentException.class,
                () -> call(Class.forName(CATALOG), null, "category", "nosuch")).getMessage());

        // A catalog without items fails the class's start, in a loader that sees that catalog first.
        Path resources = Files.createTempDirectory("catalog");
        Path file = resources.resolve("assets/render-lib/showcase/catalog.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"categories\":[],\"items\":[]}");
        URL classes = Class.forName(CATALOG).getProtectionDomain().getCodeSource().getLocation();
        URL gson = Gson.class.getProtectionDomain().getCodeSource().getLocation();
        // Using the platform class loader as parent keeps the test classpath out of view. Listing
        // the resources directory first makes its empty catalog.json the one found, ahead of any
        // copy beside the compiled classes.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {resources.toUri().toURL(), classes, gson},
                ClassLoader.getPlatformClassLoader())) {
            // Class.forName with true initializes the class, so the failure is raised inside
            // forName, before call is reached.
            Throwable failed = assertThrows(ExceptionInInitializerError.class,
                    () -> call(Class.forName(CATALOG, true, loader), null, "entries")).getCause();
            assertEquals("Showcase catalog is empty", failed.getMessage());
        }
    }
}
