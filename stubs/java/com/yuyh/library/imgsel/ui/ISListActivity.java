// Stand-in for ImageSelector 2.x's ISListActivity: lists the device's images (MediaStore) and returns the chosen paths.
package com.yuyh.library.imgsel.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.yuyh.library.imgsel.ISNav;
import com.yuyh.library.imgsel.config.ISListConfig;

import java.util.ArrayList;

/**
 * Unlike the library's picker, this shows a plain list of image paths with small thumbnails. There
 * are no folders, camera, crop or selection limit. In multi-select mode a "确定" text confirms the
 * choice. With rememberSelected on, the last result is kept in a static list, so it lasts only
 * while the process lives.
 */
public class ISListActivity extends Activity {
    public static final String CONFIG = "config";
    private static final ArrayList<String> sLastResult = new ArrayList<>();
    private final ArrayList<String> mSelected = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ISListConfig config = (ISListConfig) getIntent().getSerializableExtra(CONFIG);
        final ArrayList<String> paths = new ArrayList<>();
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) paths.add(cursor.getString(0));
        }
        if (config.multiSelect && config.rememberSelected) mSelected.addAll(sLastResult);
        final int size = (int) (64 * getResources().getDisplayMetrics().density);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 0, paths) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout row = (LinearLayout) convertView;
                if (row == null) {
                    row = new LinearLayout(getContext());
                    row.addView(new ImageView(getContext()), size, size);
                    row.addView(new TextView(getContext()));
                }
                String path = getItem(position);
                ISNav.getInstance().displayImage(getContext(), path, (ImageView) row.getChildAt(0));
                ((TextView) row.getChildAt(1)).setText(path);
                row.setBackgroundColor(mSelected.contains(path) ? 0xFFBBDEFB : 0);
                return row;
            }
        };
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            String path = paths.get(position);
            if (!config.multiSelect) {
                mSelected.clear();
                mSelected.add(path);
                finishWithResult();
            } else if (!mSelected.remove(path)) {
                mSelected.add(path);
            }
            adapter.notifyDataSetChanged();
        });
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        if (config.multiSelect) {
            TextView confirm = new TextView(this);
            confirm.setText("确定");
            confirm.setPadding(size / 4, size / 4, size / 4, size / 4);
            confirm.setOnClickListener(v -> finishWithResult());
            root.addView(confirm);
        }
        root.addView(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(root);
    }

    private void finishWithResult() {
        sLastResult.clear();
        sLastResult.addAll(mSelected);
        setResult(RESULT_OK, new Intent().putStringArrayListExtra("result", new ArrayList<>(mSelected)));
        finish();
    }
}
