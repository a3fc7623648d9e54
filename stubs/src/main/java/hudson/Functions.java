// Stand-in for the host's view helpers; display names equal names here.
package hudson;

import hudson.model.Item;
import hudson.model.ItemGroup;

public final class Functions {

    private Functions() {
    }

    public static String getRelativeDisplayNameFrom(Item item, ItemGroup<?> group) {
        String prefix = group.getFullName().isEmpty() ? "" : group.getFullName() + "/";
        String name = item.getFullName();
        // Gives null for an item outside the group, where the host's helper climbs out with ".."
        // steps instead.
        return name.startsWith(prefix) ? name.substring(prefix.length()).replace("/", " \u00bb ") : null;
    }
}
