// Stand-in for the host's root: the item tree, the queue, the computers and the loaded extensions.
package jenkins.model;

import hudson.Extension;
import hudson.init.Terminator;
import hudson.model.Computer;
import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.model.Queue;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import net.java.sezpoz.Index;
import net.java.sezpoz.IndexItem;

import org.springframework.security.access.AccessDeniedException;

public class Jenkins implements ItemGroup<Item> {
    private static volatile Jenkins instance;
    /** One instance of each {@link Extension} class. */
    public final List<Object> extensions = new ArrayList<>();
    private final Map<String, Item> items = new ConcurrentSkipListMap<>();
    private final Queue queue = new Queue();
    private final List<Computer> computers = List.of(new Computer());

    /** Starts a fresh host, which replaces any earlier one, loading the extensions. */
    public Jenkins() {
        instance = this;
        // Every extension is made at once, and one that fails to instantiate stops start-up; the
        // host loads extensions lazily and logs such a failure.
        for (IndexItem<Extension, Object> item : Index.load(Extension.class, Object.class, Jenkins.class.getClassLoader())) {
            try {
                extensions.add(item.instance());
            } catch (InstantiationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static Jenkins get() {
        if (instance == null) {
            throw new IllegalStateException("The host is not running");
        }
        return instance;
    }

    @Override
    public String getFullName() {
        return "";
    }

    @Override
    public Map<String, Item> getItemMap() {
        return items;
    }

    /** The items of that type the current user can read, at every level. */
    public <T> List<T> allItems(Class<T> type) {
        List<T> all = new ArrayList<>();
        collect(this, type, all);
        return all;
    }

    private static <T> void collect(ItemGroup<?> group, Class<T> type, List<T> into) {
        for (Item item : group.getItemMap().values()) {
            if (item.hasPermission(Item.READ)) {
                if (type.isInstance(item)) {
                    into.add(type.cast(item));
                }
                if (item instanceof ItemGroup<?> child) {
                    collect(child, type, into);
                }
            }
        }
    }

    /** {@code null} when missing, of another type, or unreadable at any level. */
    public <T extends Item> T getItemByFullName(String fullName, Class<T> type) {
        ItemGroup<?> group = this;
        Item item = null;
        try {
            for (String name : fullName.split("/")) {
                if (group == null) {
                    return null;
                }
                item = group.getItem(name);
                group = item instanceof ItemGroup<?> child ? child : null;
            }
        } catch (AccessDeniedException e) {
            return null;
        }
        return type.isInstance(item) ? type.cast(item) : null;
    }

    public List<Computer> getComputers() {
        return computers;
    }

    public Queue getQueue() {
        return queue;
    }

    /** Shuts down: runs the static {@link Terminator} methods of the extension classes. */
    public void cleanUp() {
        // Only static Terminator methods of loaded extension classes run here, in no set order;
        // the host finds them through its annotation index wherever they are declared and orders
        // them by milestones.
        for (Object extension : extensions) {
            for (Method method : extension.getClass().getDeclaredMethods()) {
                if (method.isAnnotationPresent(Terminator.class) && Modifier.isStatic(method.getModifiers())) {
                    try {
                        method.invoke(null);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
