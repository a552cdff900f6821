/*
 * Runs one JSON scenario through Runner and joins the recorded lines with newlines, so tests can
 * match multi-line text.
 */
package kd.imc.bdm.formplugin;

import java.util.List;

import host.Runner;

/**
 * Test helper: runs a scenario through the runner and returns what was seen as one text.
 */
public final class Scenarios {
    private Scenarios() {
    }

    public static String run(String scenarioJson) {
        try {
            List<String> lines = Runner.run(scenarioJson);
            return String.join("\n", lines);
        } catch (Exception e) {
            // Checked exceptions are wrapped, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
