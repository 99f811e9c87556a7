/*
 * Immutable menu item data; the three-argument constructor passes a null hint to the full one, so
 * both paths set every field exactly once.
 */
package io.github.obleno.ds.core;

/** Пункт меню: id, иконка, подпись и необязательная подсказка. */
public final class MenuEntry {

    public MenuEntry(final String id, final String icon, final String label) {
        this(id, icon, label, null);
    }

    /** hint may be null; the menu item then shows no hint. */
    public MenuEntry(final String id, final String icon, final String label, final String hint) {
        this.id = id;
        this.icon = icon;
        this.label = label;
        this.hint = hint;
    }

    /**
     * Identifier of the item; nothing here checks it for null or uniqueness.
     */
    public final String id;
    /** Имя иконки. */
    public final String icon;
    /** Подпись. */
    public final String label;
    /** Подсказка, может быть null. */
    public final String hint;
}
