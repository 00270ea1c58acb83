/*
 * Loads the showcase catalog JSON from the classpath once, when the class is initialised, and
 * serves it as read-only lists of categories and entries. Loading checks that the data is present,
 * copies the lists into unmodifiable ones, and builds a normalised search text for each entry.
 * search filters entries by category id and by every query term, matching against that text.
 */
package com.lannonia.client.showcase;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

final class RenderlibShowcaseCatalog {
	private static final String RESOURCE = "/assets/render-lib/showcase/catalog.json";
	/**
	 * Loaded during class initialisation. If load throws, the class fails to initialise and every
	 * later use of it fails.
	 */
	private static final CatalogData DATA = load();

	private RenderlibShowcaseCatalog() {}

	static List<Category> categories() {
		return DATA.categories;
	}

	static List<Entry> entries() {
		return DATA.items;
	}

	/**
	 * A null category counts as "all". The query is normalised and split on whitespace, and an
	 * entry must contain every term as a substring of its searchText. For example, "Scroll-Bar!"
	 * becomes the terms "scroll" and "bar". An empty or null query normalises to "", which splits
	 * into one empty term that every text contains, so all entries in the category match.
	 */
	static List<Entry> search(String query, String category) {
		String requestedCategory = category == null ? "all" : category;
		List<String> terms = List.of(normalize(query).split("\\s+"));
		return DATA.items.stream()
				.filter(entry -> requestedCategory.equals("all") || entry.category.equals(requestedCategory))
				.filter(entry -> terms.stream().allMatch(entry.searchText()::contains))
				.toList();
	}

	static Category category(String id) {
		return DATA.categories.stream().filter(category -> category.id.equals(id)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Unknown showcase category: " + id));
	}

	static String normalize(String value) {
		// Lower-cases the text, turns each run of characters other than a-z and 0-9 into one
		// space, then trims. For example, "Grid / Flex" becomes "grid flex".
		return Objects.requireNonNullElse(value, "").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
	}

	private static CatalogData load() {
		try (InputStream stream = RenderlibShowcaseCatalog.class.getResourceAsStream(RESOURCE)) {
			if (stream == null) {
				throw new IllegalStateException("Missing showcase catalog resource " + RESOURCE);
			}
			try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
				CatalogData data = new Gson().fromJson(reader, CatalogData.class);
				// Categories must be present and items must be non-empty. List.copyOf below also
				// needs each entry's options list to be non-null with no null elements, or it
				// throws NullPointerException.
				if (data == null || data.categories == null || data.items == null || data.items.isEmpty()) {
					throw new IllegalStateException("Showcase catalog is empty");
				}
				data.categories = List.copyOf(data.categories);
				data.items = List.copyOf(data.items);
				for (Entry entry : data.items) {
					entry.options = List.copyOf(entry.options);
					// Only the name, summary and options are searchable; the id, category and
					// specimen are not.
					entry.searchText = normalize(entry.name + " " + entry.summary + " " + String.join(" ", entry.options));
				}
				return data;
			}
		} catch (IOException exception) {
			throw new IllegalStateException("Unable to read showcase catalog", exception);
		}
	}

	static final class Category {
		String id;
		String label;
		String description;
		String number;

		String id() { return id; }
		String label() { return label; }
		String description() { return description; }
	}

	static final class Entry {
		String id;
		String category;
		String name;
		String summary;
		List<String> options;
		String specimen;
		/**
		 * Transient, so Gson ignores it when reading the JSON; load fills it in after parsing.
		 */
		transient String searchText;

		String id() { return id; }
		String category() { return category; }
		String name() { return name; }
		String summary() { return summary; }
		List<String> options() { return options; }
		String specimen() { return specimen; }
		String searchText() { return searchText; }
	}

	private static final class CatalogData {
		List<Category> categories;
		List<Entry> items;
	}
}
