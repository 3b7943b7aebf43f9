/*
 * Evaluates the saved trigger script in a fresh Nashorn engine that is given log and print
 * functions writing to the application log. Each init replaces the engine, so globals from earlier
 * code are dropped, and blank code leaves no engine at all.
 */
package sk.dorvedor.slideshow.triggers;

import java.io.IOException;
import java.util.function.Consumer;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the saved trigger code (JavaScript); {@code log(text)} and {@code print} write to the log.
 */
public final class TriggerProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(TriggerProcessor.class);

    /**
     * Null while no code is loaded.
     */
    static ScriptEngine engine;

    private TriggerProcessor() {
    }

    public static void init() {
        try {
            init(TriggersUtils.loadCode());
        } catch (IOException ex) {
            LOG.error("Can't load the triggers", ex);
        }
    }

    /** Drops the code that runs and runs this one (none when null). */
    public static synchronized void init(String code) {
        // Cleared before the blank check, so init(null) also stops the previous code.
        engine = null;
        if (code == null || code.isBlank()) {
            return;
        }
        engine = new NashornScriptEngineFactory().getScriptEngine();
        Consumer<Object> log = text -> LOG.info("Trigger: {}", text);
        engine.put("log", log);
        engine.put("print", log);
        try {
            // A failed eval is only logged; the engine stays set and keeps whatever the script
            // defined before the error.
            engine.eval(code);
        } catch (ScriptException | RuntimeException ex) {
            LOG.error("Trigger code failed", ex);
        }
    }
}
