/*
 * Hosts the notes list. On first creation it puts a MyNotesRecyclerFragment into the container,
 * with the intent's extras as its arguments. After a recreation the restored fragment is kept, so
 * it is not added twice.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.view.activity;

import android.os.Bundle;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.mynotes.view.fragment.MyNotesRecyclerFragment;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * The user's notes (nx://notes): the notes list in the guide's frame.
 */
public class MyNotesActivity extends GuideActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            MyNotesRecyclerFragment fragment = new MyNotesRecyclerFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }
}
