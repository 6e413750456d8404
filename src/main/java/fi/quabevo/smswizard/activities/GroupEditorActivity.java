/*
 * Hosts the group editor: shows its layout, enables the up arrow and titles the action bar with
 * the group name from the launching intent, which the fragment reads again.
 */
package fi.quabevo.smswizard.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import fi.quabevo.smswizard.R;

public class GroupEditorActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_editor);
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        String groupName = getIntent().getStringExtra("key_png_name");
        ab.setTitle(groupName);
    }
}
