/*
 * Immutable description of a menu sheet: title, subtitle, ordered items, a footer and an optional
 * pill, with no behaviour of its own.
 */
package io.github.obleno.ds.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Спецификация листа меню: чистые данные. */
public final class MenuSheetSpec {

    /**
     * entries is copied into an unmodifiable list, as HomeSpec does with its lists. It must not be
     * empty and footer must not be null (MenuSheet relies on both); pill may be null.
     */
    public MenuSheetSpec(
            final String title,
            final String subtitle,
            final List<MenuEntry> entries,
            final String footer,
            final String pill) {
        this.title = title;
        this.subtitle = subtitle;
        // Copying first means later changes to the caller's list never reach the spec, and the
        // wrapper makes entries reject add or remove with UnsupportedOperationException; a null
        // list throws NullPointerException here.
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
        this.footer = footer;
        this.pill = pill;
    }

    public final String title;
    public final String subtitle;
    /** Пункты по порядку. */
    public final List<MenuEntry> entries;
    /** Нижняя строка; пустая строка не показывается. */
    public final String footer;
    /** Метка в правом нижнем углу, может быть null. */
    public final String pill;
}
