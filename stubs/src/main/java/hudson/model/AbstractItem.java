// Stand-in for the host's base of items: a name in a parent group, readable by some users or by all.
package hudson.model;

import hudson.model.listeners.ItemListener;
import hudson.security.ACL;
import hudson.security.Permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.security.core.context.SecurityContextHolder;

public abstract class AbstractItem implements Item {
    private ItemGroup<Item> parent;
    private String name;
    /** Who may read this item; {@code null}: anyone. */
    private final Set<String> readers;

    protected AbstractItem(ItemGroup<Item> parent, String name, Set<String> readers) {
        this.parent = parent;
        this.name = name;
        this.readers = readers;
        parent.getItemMap().put(name, this);
    }

    @Override
    public String getFullName() {
        return parent.getFullName().isEmpty() ? name : parent.getFullName() + "/" + name;
    }

    @Override
    public String getFullDisplayName() {
        return getFullName().replace("/", " \u00bb ");
    }

    @Override
    public boolean hasPermission(Permission permission) {
        // Reading is decided here by the readers set and SYSTEM2 alone, and the permission
        // argument is ignored, unlike the host, where the item's ACL decides.
        if (readers == null || SecurityContextHolder.getContext().getAuthentication() == ACL.SYSTEM2) {
            return true;
        }
        User user = User.current();
        return user != null && readers.stream().anyMatch(id -> User.idStrategy().equals(id, user.getId()));
    }

    /** Renames or moves the item, telling every ItemListener of it and of each item inside it. */
    public void move(ItemGroup<Item> newParent, String newName) {
        List<Item> moved = new ArrayList<>();
        collect(this, moved);
        List<String> oldNames = moved.stream().map(Item::getFullName).toList();
        parent.getItemMap().remove(name);
        parent = newParent;
        name = newName;
        newParent.getItemMap().put(newName, this);
        for (int i = 0; i < moved.size(); i++) {
            ItemListener.fireLocationChange(moved.get(i), oldNames.get(i));
        }
    }

    private static void collect(Item item, List<Item> into) {
        into.add(item);
        if (item instanceof ItemGroup<?> group) {
            group.getItemMap().values().forEach(child -> collect(child, into));
        }
    }

    /** Deletes the item, telling every ItemListener. */
    public void delete() {
        // No permission is checked here, unlike the host, whose delete first checks the DELETE
        // permission.
        parent.getItemMap().remove(name);
        ItemListener.fireOnDeleted(this);
    }
}
