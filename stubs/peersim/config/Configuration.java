/*
 * Stand-in for the PeerSim engine, which no package registry serves here: only the members that
 * this project calls, written from those callers. It is not PeerSim itself.
 */
package peersim.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The config file's `key value` lines, in file order; `#` starts a comment. A key that is
 * asked for without a default and is missing stops the run with a message naming it.
 */
public class Configuration {
    private static final Map<String, String> props = new LinkedHashMap<>();

    public static void load(String file) throws IOException {
        props.clear();
        for (String line : Files.readAllLines(Path.of(file))) {
            String[] kv = line.replaceFirst("#.*", "").trim().split("\\s+", 2);
            if (!kv[0].isEmpty())
                props.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
    }

    /** The keys KIND.NAME with no further dot, in file order: protocols or controls. */
    public static List<String> names(String kind) {
        List<String> names = new ArrayList<>();
        for (String key : props.keySet())
            if (key.matches(kind + "\\.[^.]+"))
                names.add(key);
        return names;
    }

    public static String getString(String name) {
        String value = props.get(name);
        if (value == null)
            throw new IllegalArgumentException("Missing config key: " + name);
        return value;
    }

    public static int getInt(String name) {
        return Integer.parseInt(getString(name));
    }

    public static int getInt(String name, int def) {
        return props.containsKey(name) ? getInt(name) : def;
    }

    public static long getLong(String name, long def) {
        return props.containsKey(name) ? Long.parseLong(getString(name)) : def;
    }

    public static double getDouble(String name, double def) {
        return props.containsKey(name) ? Double.parseDouble(getString(name)) : def;
    }

    /** The id of the protocol that the key's value names. */
    public static int getPid(String name) {
        return lookupPid(getString(name));
    }

    public static int getPid(String name, int def) {
        return props.containsKey(name) ? getPid(name) : def;
    }

    /** The id of the protocol declared as protocol.NAME: its place among the protocols. */
    public static int lookupPid(String protocol) {
        int pid = names("protocol").indexOf("protocol." + protocol);
        if (pid < 0)
            throw new IllegalArgumentException("No protocol named " + protocol);
        return pid;
    }
}
