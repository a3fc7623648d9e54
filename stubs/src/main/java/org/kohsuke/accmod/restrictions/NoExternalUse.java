// Stand-in for the host's access annotations: for use inside the project only.
package org.kohsuke.accmod.restrictions;

public final class NoExternalUse {
    private NoExternalUse() {
    }
}
