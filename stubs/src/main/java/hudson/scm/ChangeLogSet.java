// Stand-in for the host's change sets: the changes of a build.
package hudson.scm;

import hudson.model.User;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Concrete and list-backed here; the host's change set and entry are abstract.
 */
public class ChangeLogSet<T extends ChangeLogSet.Entry> implements Iterable<T> {
    private final List<T> entries;

    public ChangeLogSet(List<T> entries) {
        this.entries = entries;
    }

    @Override
    public Iterator<T> iterator() {
        return entries.iterator();
    }

    public Stream<T> stream() {
        return entries.stream();
    }

    public static class Entry {
        private final User author;

        public Entry(User author) {
            this.author = author;
        }

        public User getAuthor() {
            return author;
        }
    }
}
