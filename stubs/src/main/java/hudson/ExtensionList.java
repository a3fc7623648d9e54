// Stand-in for the host's extension lookup, over the extensions the running host has loaded.
package hudson;

import java.util.List;

import jenkins.model.Jenkins;

public final class ExtensionList {

    private ExtensionList() {
    }

    /**
     * Returns a plain list in the order the host loaded the extensions, whereas the host's lookup
     * gives an ExtensionList sorted by ordinal.
     */
    public static <T> List<T> lookup(Class<T> type) {
        return Jenkins.get().extensions.stream().filter(type::isInstance).map(type::cast).toList();
    }

    public static <T> T lookupSingleton(Class<T> type) {
        List<T> all = lookup(type);
        if (all.size() != 1) {
            throw new IllegalStateException(all.size() + " instances of " + type.getName());
        }
        return all.get(0);
    }
}
