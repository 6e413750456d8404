/*
 * Checks that TemplateStore trims added templates and refuses duplicates, and that a sorted, saved
 * list reads back in order through a new instance.
 */
package fi.quabevo.smswizard.sms;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TemplateStoreTest {

    private static TemplateStore fresh() {
        // Clearing the static instance makes getInstance build a new store, which reads what save
        // wrote instead of reusing the one in memory.
        TemplateStore.instance = null;
        return TemplateStore.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void addTrimsRefusesDuplicatesAndTheFileReadsBack() {
        TemplateStore store = fresh();
        assertEquals(0, store.getCount());
        assertTrue(store.add("  See you "));
        assertFalse(store.add("See you"));
        assertTrue(store.add("Call me"));
        store.sort();
        store.save();
        TemplateStore read = fresh();
        assertEquals(2, read.getCount());
        assertEquals("Call me", read.getTemplates().get(0).getName());
        assertEquals("See you", read.getTemplates().get(1).getName());
    }
}
