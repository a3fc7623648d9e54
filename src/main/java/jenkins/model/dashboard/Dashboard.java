/*
 * Wraps one item group as a dashboard, the root or a folder. The group is kept as owner; isRoot
 * compares it by identity with the running Jenkins instance, and the prefix derived from that
 * decides membership by plain string comparison in contains. getTabs builds fresh tabs bound to
 * this dashboard on every call and keeps only those that the root test and the ShownInItemGroups
 * marker allow.
 */
package jenkins.model.dashboard;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.model.ModelObject;

import java.util.List;
import java.util.stream.Stream;

import jenkins.model.Jenkins;
import jenkins.model.Tab;

/**
 * The dashboard of one item group, the root or a folder, with its tabs.
 */
public class Dashboard implements ModelObject {

    /**
     * Marks a tab that is also shown on a folder's dashboard, not only at the
     * root.
     */
    public interface ShownInItemGroups {
    }

    private final ItemGroup<?> owner;

    public Dashboard(@NonNull ItemGroup<?> owner) {
        this.owner = owner;
    }

    @NonNull
    public ItemGroup<?> getOwner() {
        return owner;
    }

    public boolean isRoot() {
        // Identity, not equality: only the very instance that Jenkins.get() returns counts as the
        // root.
        return owner == Jenkins.get();
    }

    @Override
    public String getDisplayName() {
        return Messages.Dashboard_DisplayName();
    }

    /**
     * The prefix of the full names of the items inside the owner: empty at the
     * root, the folder's full name and a '/' otherwise.
     */
    @NonNull
    public String getItemPrefix() {
        return isRoot() ? "" : owner.getFullName() + "/";
    }

    /**
     * Whether the item lies in the owner, at any depth.
     */
    public boolean contains(@NonNull Item item) {
        // With prefix "f/", both "f/x" and "f/sub/z" match, while a sibling "fx" does not because
        // of the trailing '/'; at the root the empty prefix matches every item.
        return item.getFullName().startsWith(getItemPrefix());
    }

    /**
     * The item, if the current user can see it.
     */
    @CheckForNull
    public static <T extends Item> T visible(@NonNull String fullName, @NonNull Class<T> type) {
        // Null covers a missing item, one of another type and one the user may not read alike, so
        // callers cannot tell these apart.
        return Jenkins.get().getItemByFullName(fullName, type);
    }

    /**
     * The tabs shown here: all at the root, on a folder only those shown in
     * item groups.
     */
    @NonNull
    public List<Tab> getTabs() {
        return Stream.<Tab>of(new RecentTab(this)).filter(tab -> isRoot() || tab instanceof ShownInItemGroups).toList();
    }
}
