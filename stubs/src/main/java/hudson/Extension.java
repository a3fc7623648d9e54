// Stand-in for the host's extension marker: classes so marked are found through sezpoz's index.
package hudson;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.java.sezpoz.Indexable;

/**
 * Takes types only, unlike the host's marker, which also marks fields and methods and carries an
 * ordinal.
 */
@Indexable
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface Extension {
}
