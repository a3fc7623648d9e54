// Stand-in for the host's comparison of user ids: case-insensitive.
package jenkins.model;

public class IdStrategy {

    public boolean equals(String a, String b) {
        return a.equalsIgnoreCase(b);
    }
}
