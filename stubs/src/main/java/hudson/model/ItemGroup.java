// Stand-in for the host's containers of items: the root and folders.
package hudson.model;

import java.util.Map;

import org.springframework.security.access.AccessDeniedException;

public interface ItemGroup<T extends Item> {

    /** "" at the root. */
    String getFullName();

    /** The children by name, unchecked. */
    Map<String, T> getItemMap();

    /** The named child, or {@code null}; throws where the current user may not read it. */
    default T getItem(String name) throws AccessDeniedException {
        T item = getItemMap().get(name);
        if (item != null && !item.hasPermission(Item.READ)) {
            throw new AccessDeniedException("No read access to " + item.getFullName());
        }
        return item;
    }
}
