// Part of the host stand-in: records, in order, what a user of the host would see during a run.
package host;

import java.util.ArrayList;
import java.util.List;

public final class Seen {
    private static final List<String> LINES = new ArrayList<>();

    private Seen() {
    }

    public static synchronized void add(String line) {
        LINES.add(line);
    }

    public static synchronized List<String> take() {
        List<String> copy = new ArrayList<>(LINES);
        LINES.clear();
        return copy;
    }
}
