package npc.sdk.crasher;

/**
 * A named value sent in the extra array of a record.
 */
public class Breadcrumb {
    final String name;
    final String value;

    public Breadcrumb(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
