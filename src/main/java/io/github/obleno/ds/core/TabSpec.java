/*
 * Holds a tab's id, icon and the options that were visible when it was built, in their given
 * order. Visibility is checked once, so later changes to an option do not add or remove it.
 */
package io.github.obleno.ds.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A tab shown in the options page. */
public final class TabSpec {
    public final String id;
    public final String icon;
    public final List<OptionSpec> options; // visible ones only

    public TabSpec(String id, String icon, List<OptionSpec> options) {
        this.id = id;
        this.icon = icon;
        List<OptionSpec> kept = new ArrayList<>();
        for (OptionSpec o : options) if (o.isVisible()) kept.add(o);
        this.options = Collections.unmodifiableList(kept);
    }
}
