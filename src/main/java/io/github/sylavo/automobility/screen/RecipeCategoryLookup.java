package io.github.sylavo.automobility.screen;

import java.util.List;
import java.util.Map;

/// Defensive category lookup: an out-of-range or unknown category yields an empty list.
final class RecipeCategoryLookup {
    private RecipeCategoryLookup() {}

    /**
     * Returns the map's own list, not a copy. An out-of-range index, a missing key or a null
     * mapping all give an immutable empty list.
     */
    static <K, T> List<T> entries(Map<K, List<T>> recipes, List<K> categories, int category) {
        if (category < 0 || category >= categories.size()) return List.of();
        List<T> entries = recipes.get(categories.get(category));
        return entries == null ? List.of() : entries;
    }
}
