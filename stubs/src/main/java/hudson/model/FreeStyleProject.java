// Stand-in for a plain job of the host.
package hudson.model;

import java.util.Set;

public class FreeStyleProject extends Job<FreeStyleProject, FreeStyleBuild> {

    public FreeStyleProject(ItemGroup<Item> parent, String name, Set<String> readers) {
        super(parent, name, readers);
    }
}
