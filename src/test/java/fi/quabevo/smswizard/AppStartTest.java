/*
 * Checks the first screen after a normal start: the group list holds one row, the example group,
 * with three contacts.
 */
package fi.quabevo.smswizard;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import fi.quabevo.smswizard.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsSeededExampleGroup() {
        // Permissions are granted and the unpaid store bound before launch, so the permission gate
        // does not show.
        MainActivity activity = Device.start();
        ListView list = (ListView) activity.findViewById(R.id.grouplist);
        assertEquals(1, list.getCount());
        // With no view to reuse, getView builds a fresh row.
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Example group", ((TextView) row.findViewById(R.id.listitem_title)).getText().toString());
        assertEquals("3 contacts", ((TextView) row.findViewById(R.id.listitem_group_info)).getText().toString());
    }
}
