/*
 * Shows a text field and a search button. A tap on the button puts the field's current text into a
 * fresh intent, sets RESULT_OK and closes the screen, so the caller reads the text from its
 * result. Calligraphy wraps the base context before onCreate runs, so the inflated layout gets its
 * fonts.
 */
package com.quanezo.awazliq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Asks for a search text and returns it to MainActivity (request 200) as the "searchText" extra.
 */
public class SearchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Final so the click listener can read the field. The text is read at tap time, so an
        // untouched field returns an empty string, not null.
        final EditText searchText = findViewById(R.id.searchText);
        Button btnSearch = findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new intent with no action is enough, since only the extra is read by the
                // caller.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("searchText", searchText.getText().toString());
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The wrapped context is what the layout inflater later uses, which is why the wrap
        // happens here rather than in onCreate.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
