/*
 * Shows the extract record layout; nothing is set up beyond BaseActivity and the layout.
 */
package com.priratra.mozhao.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.priratra.mozhao.R;

public class ExtractRecordActivity extends BaseActivity {

    private static final String TAG = ExtractRecordActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_extract_record_layout);
    }
}
