// Replacement for the NoNonsense file picker (not served): lists folders, lets the user walk into one and returns it as a file Uri.
package com.nononsenseapps.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilePickerActivity extends Activity {

    private static final String EXTRA_START_PATH = "nononsense.intent.START_PATH";

    File dir;
    private TextView pathView;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the start-path extra is read. Extras the library's picker honours, such as the
        // selection mode or multiple selection, are ignored, so this always returns one folder.
        String start = getIntent().getStringExtra(EXTRA_START_PATH);
        dir = start != null ? new File(start) : getFilesDir();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(this);
        root.addView(pathView);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            String name = adapter.getItem(position);
            open("..".equals(name) ? dir.getParentFile() : new File(dir, name));
        });
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button choose = new Button(this);
        choose.setText(android.R.string.ok);
        choose.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(dir)));
            finish();
        });
        root.addView(choose);
        setContentView(root);
        open(dir);
    }

    void open(File folder) {
        dir = folder;
        pathView.setText(folder.getPath());
        List<String> names = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory())
                    names.add(f.getName());
            }
        }
        Collections.sort(names);
        if (folder.getParentFile() != null)
            names.add(0, "..");
        adapter.clear();
        adapter.addAll(names);
    }
}
