/*
 * Hosts the template screen layout and turns on Up navigation in the action bar when an action bar
 * is present.
 */
package fi.quabevo.smswizard.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import fi.quabevo.smswizard.R;

public class TemplateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
