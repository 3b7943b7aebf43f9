/*
 * Checks that init with no argument runs the code saved by TriggersUtils, and that init with code
 * leaves no variables from the earlier run.
 */
package sk.dorvedor.slideshow.triggers;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TriggerProcessorTest {

    @Test
    void initRunsTheSavedCodeAndInitCodeReplacesIt() throws Exception {
        TriggersUtils.saveCode("log('saved'); var a = 1;");
        TriggerProcessor.init();
        assertEquals(1, ((Number) TriggerProcessor.engine.get("a")).intValue());
        TriggerProcessor.init("print('new'); var b = 2;");
        // a is null now, so nothing defined by the saved code remains in the engine.
        assertNull(TriggerProcessor.engine.get("a"));
        assertEquals(2, ((Number) TriggerProcessor.engine.get("b")).intValue());
    }
}
