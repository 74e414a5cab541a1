// Stand-in for the host platform's database route.
package kd.bos.db;

public final class DBRoute {
    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute botp = new DBRoute("botp");
    public static final DBRoute basedata = new DBRoute("basedata");

    private final String name;

    private DBRoute(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
