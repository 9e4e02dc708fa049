/*
 * Shows a fixed explanation layout; the static starter launches it from any Context with an
 * explicit intent.
 */
package com.dr.culturalglory.activity.money;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.BaseActivity;

public class ExplainActivity extends BaseActivity{
    public static void startExplainActivity(Context context) {
        Intent intent = new Intent(context , ExplainActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explain);
    }
}
