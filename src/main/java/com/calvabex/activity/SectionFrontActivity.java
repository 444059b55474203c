package com.calvabex.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import com.calvabex.database.Database;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;

/**
 * The launcher: shows the label of the section that its "SectionId" extra names, from the stored
 * sections.
 */
public class SectionFrontActivity extends MFFragmentActivity {

  private TextView sectionLabel;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_section_front);
    sectionLabel = findViewById(R.id.sectionLabel);
    showSection(getIntent().getIntExtra("SectionId", -1));
  }

  @Override
  protected void onStart() {
    super.onStart();
    SectionHandler.setVisibleScreen(this);
  }

  @Override
  protected void onStop() {
    SectionHandler.setVisibleScreen(null);
    super.onStop();
  }

  /** Shows the stored label of the section, or none when no section has that id. */
  public void showSection(int sectionId) {
    String label = null;
    try (Cursor cursor = Database.getDB().rawQuery("SELECT label FROM category WHERE _id=?",
            new String[] { String.valueOf(sectionId) })) {
      if (cursor.moveToFirst()) {
        label = cursor.getString(0);
      }
    }
    sectionLabel.setText(label);
  }
}
