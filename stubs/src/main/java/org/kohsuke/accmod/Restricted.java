// Stand-in for the host's access annotations: a marker only.
package org.kohsuke.accmod;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Restricted {
    Class<?>[] value();
}
