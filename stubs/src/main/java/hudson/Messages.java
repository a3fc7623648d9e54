// Stand-in for the host's messages: the time words.
package hudson;

public final class Messages {

    private Messages() {
    }

    public static String Util_minute(Object count) {
        return plural(count, "minute");
    }

    public static String Util_hour(Object count) {
        return plural(count, "hour");
    }

    public static String Util_day(Object count) {
        return plural(count, "day");
    }

    /**
     * English only; the host's messages are localized.
     */
    private static String plural(Object count, String unit) {
        return count + " " + unit + ("1".equals(count.toString()) ? "" : "s");
    }
}
