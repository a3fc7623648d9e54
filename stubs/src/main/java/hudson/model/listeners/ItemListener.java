// Stand-in for the host's item listeners: the host tells every registered one.
package hudson.model.listeners;

import hudson.ExtensionList;
import hudson.model.Item;

public abstract class ItemListener {

    public void onLocationChanged(Item item, String oldFullName, String newFullName) {
    }

    public void onDeleted(Item item) {
    }

    public static void fireLocationChange(Item item, String oldFullName) {
        // Fires for this item alone; the host also fires for its descendants.
        for (ItemListener l : ExtensionList.lookup(ItemListener.class)) {
            l.onLocationChanged(item, oldFullName, item.getFullName());
        }
    }

    public static void fireOnDeleted(Item item) {
        for (ItemListener l : ExtensionList.lookup(ItemListener.class)) {
            l.onDeleted(item);
        }
    }
}
