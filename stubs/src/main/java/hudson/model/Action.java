// Stand-in for the host's type of things shown with an icon and a URL.
package hudson.model;

public interface Action extends ModelObject {
    String getIconFileName();

    String getUrlName();
}
