// Stand-in for a folder of the host: an item holding other items.
package hudson.model;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

public class Folder extends AbstractItem implements ItemGroup<Item> {
    private final Map<String, Item> items = new ConcurrentSkipListMap<>();

    public Folder(ItemGroup<Item> parent, String name, Set<String> readers) {
        super(parent, name, readers);
    }

    @Override
    public Map<String, Item> getItemMap() {
        return items;
    }
}
