/*
 * Filters, orders and pages the options in garage part pickers. visible optionally keeps only
 * parts that are installed, selected or affordable, then sorts by that rank and by typed ID.
 * pageCount, clampPage, page and pageOf share the same ceiling-division page arithmetic, so a page
 * index from pageOf is meant for page when both get the same sorted list and page size.
 */
package io.github.sylavo.automobility.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

/** Owned-first ordering and paging for garage part pickers. */
public final class GaragePartBrowser {

    private GaragePartBrowser() {
    }

    public record State(
            String typedId,
            boolean installed,
            boolean selected,
            int available,
            int required) {
        public State {
            Objects.requireNonNull(typedId, "Missing typed part ID");
        }

        public boolean hasRequired() {
            // A requirement of zero or less never counts as having the requirement, so such parts
            // rank 3 and are hidden in owned-only mode unless installed or selected.
            return required > 0 && available >= required;
        }

        private int rank() {
            // Lower ranks sort first: installed 0, selected 1, affordable 2, everything else 3.
            return installed ? 0 : selected ? 1 : hasRequired() ? 2 : 3;
        }

        private boolean visibleWhenOwnedOnly() {
            return installed || selected || hasRequired();
        }
    }

    private record Row<T>(T value, State state) {
    }

    /** Deterministic presentation ordering; the typed identity breaks every tie. */
    public static <T> List<T> visible(
            List<T> options,
            boolean ownedOnly,
            Function<T, State> stateOf) {
        ArrayList<Row<T>> rows = new ArrayList<>(options.size());
        for (T option : options) {
            State state = Objects.requireNonNull(
                    stateOf.apply(option), "Missing part presentation state");
            if (ownedOnly && !state.visibleWhenOwnedOnly()) {
                continue;
            }
            rows.add(new Row<>(option, state));
        }
        // Sorts by rank and then by typed ID in string order, which gives a total order whenever
        // typed IDs differ.
        rows.sort(Comparator
                .comparingInt((Row<T> row) -> row.state.rank())
                .thenComparing(row -> row.state.typedId));
        return rows.stream().map(Row::value).toList();
    }

    public static int pageCount(int count, int rowsPerPage) {
        if (rowsPerPage <= 0) {
            throw new IllegalArgumentException("Positive part page size required");
        }
        // Ceiling division done in long so a count near Integer.MAX_VALUE cannot overflow.
        // Negative counts are treated as zero and the result is at least 1, so 0 items give 1 page
        // and 25 items at 10 per page give 3.
        return (int) Math.max(1L, ((long) Math.max(0, count) + rowsPerPage - 1L) / rowsPerPage);
    }

    public static int clampPage(int page, int count, int rowsPerPage) {
        // Keeps the page within 0 to pageCount - 1; an empty list therefore always clamps to page
        // 0.
        return Math.clamp(page, 0, pageCount(count, rowsPerPage) - 1);
    }

    public static <T> List<T> page(List<T> options, int requestedPage, int rowsPerPage) {
        int page = clampPage(requestedPage, options.size(), rowsPerPage);
        int start = page * rowsPerPage;
        int end = (int) Math.min(options.size(), (long) start + rowsPerPage);
        // Returns a copy of the slice, so the result does not track later changes to options.
        return List.copyOf(options.subList(start, end));
    }

    public static <T> int pageOf(
            List<T> options, int rowsPerPage, Predicate<T> chosen) {
        // Called only for its validation, so a non-positive page size throws here as it does
        // elsewhere.
        pageCount(options.size(), rowsPerPage);
        for (int index = 0; index < options.size(); index++) {
            if (chosen.test(options.get(index))) {
                return index / rowsPerPage;
            }
        }
        // When no option matches, the first page is returned.
        return 0;
    }
}
