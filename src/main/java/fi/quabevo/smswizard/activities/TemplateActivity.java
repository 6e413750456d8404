package fi.quabevo.smswizard.activities;

import android.os.Bundle;
import android.support.v7.app.c;

import fi.quabevo.smswizard.R;

/**
 * Hosts the template list fragment, with Up navigation turned on in the action bar.
 */
public class TemplateActivity extends c {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template);
        android.support.v7.app.a actionBar = g();
        if (actionBar != null) {
            actionBar.c(true);
        }
    }
}
