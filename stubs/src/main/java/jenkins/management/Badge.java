// Stand-in for the host's badges: a short text shown on a tab.
package jenkins.management;

public class Badge {
    private final String text;
    private final String tooltip;

    /**
     * The severity is ignored, though the host's Badge keeps it.
     */
    public Badge(String text, String tooltip, Severity severity) {
        this.text = text;
        this.tooltip = tooltip;
    }

    public String getText() {
        return text;
    }

    public String getTooltip() {
        return tooltip;
    }

    public enum Severity {
        INFO
    }
}
