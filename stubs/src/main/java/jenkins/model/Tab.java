// Stand-in for the host's tabs of a page.
package jenkins.model;

import hudson.model.Action;
import hudson.model.ModelObject;

import jenkins.management.Badge;

public abstract class Tab implements Action {
    private final ModelObject object;

    protected Tab(ModelObject object) {
        this.object = object;
    }

    public ModelObject getObject() {
        return object;
    }

    public Badge getBadge() {
        return null;
    }
}
