/*
 * A panel built entirely in code. The constructor adds a white title and one radio button per
 * aspect ratio, and each button is tagged with the PLVideoTextureView constant at the same index
 * as its label. setVideoView links the player and checks the button whose tag equals the player's
 * current ratio. Until a player is linked, checking an option changes nothing. The group listener
 * sends a newly checked ratio to the player only when it differs from the ratio already set.
 */
package com.dr.culturalglory.activity.monitor.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.widget.CompoundButtonCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pili.pldroid.player.widget.PLVideoTextureView;

/**
 * 视频设置面板: a vertical panel, built in code, whose options set the video view's display
 * aspect ratio.
 */
public class PlayConfigView extends LinearLayout {

    /**
     * Labels pair with RATIOS by index, so both arrays must keep the same order and length. The
     * constructor loop runs over RATIO_NAMES.length and indexes RATIOS with the same counter.
     */
    private static final String[] RATIO_NAMES = {"原始", "适应屏幕", "铺满屏幕", "16:9", "4:3"};
    private static final int[] RATIOS = {
            PLVideoTextureView.ASPECT_RATIO_ORIGIN,
            PLVideoTextureView.ASPECT_RATIO_FIT_PARENT,
            PLVideoTextureView.ASPECT_RATIO_PAVED_PARENT,
            PLVideoTextureView.ASPECT_RATIO_16_9,
            PLVideoTextureView.ASPECT_RATIO_4_3
    };

    /**
     * Null until setVideoView is called; the checked-change listener ignores selections while it
     * is null.
     */
    private PLVideoTextureView videoView;
    private final RadioGroup ratioGroup;

    public PlayConfigView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // dp converts to pixels, for example 16 dp is 32 px at density 2.
        int padding = dp(16);
        setPadding(padding, padding, padding, padding);

        TextView titleView = new TextView(context);
        titleView.setText("画面比例");
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        ratioGroup = new RadioGroup(context);
        ratioGroup.setOrientation(RadioGroup.VERTICAL);
        for (int i = 0; i < RATIO_NAMES.length; i++) {
            RadioButton button = new RadioButton(context);
            // Each button gets a generated id, because RadioGroup tracks the checked button by id
            // and setVideoView passes that id to check().
            button.setId(View.generateViewId());
            // The ratio is stored as a boxed Integer. The listener unboxes it, and setVideoView
            // compares it by value.
            button.setTag(RATIOS[i]);
            button.setText(RATIO_NAMES[i]);
            button.setTextColor(Color.WHITE);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // CompoundButtonCompat applies the white tint to the radio circle across platform
            // versions.
            CompoundButtonCompat.setButtonTintList(button, ColorStateList.valueOf(Color.WHITE));
            ratioGroup.addView(button, new RadioGroup.LayoutParams(LayoutParams.WRAP_CONTENT, dp(40)));
        }
        LayoutParams groupParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        groupParams.topMargin = dp(8);
        addView(ratioGroup, groupParams);

        ratioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // clearCheck calls the listener with id -1, and findViewById(-1) returns null, so
                // that call returns here without touching the player.
                View button = group.findViewById(checkedId);
                if (videoView == null || button == null) {
                    return;
                }
                int ratio = (Integer) button.getTag();
                // Checking the current ratio from setVideoView changes nothing on the player.
                if (videoView.getDisplayAspectRatio() != ratio) {
                    videoView.setDisplayAspectRatio(ratio);
                }
            }
        });
    }

    /**
     * Keeps the video view and checks the option for its current aspect ratio.
     */
    public void setVideoView(PLVideoTextureView videoView) {
        this.videoView = videoView;
        if (videoView == null) {
            return;
        }
        // The player's current ratio decides the starting selection, so the panel reflects the
        // state the player is in now.
        int current = videoView.getDisplayAspectRatio();
        for (int i = 0; i < ratioGroup.getChildCount(); i++) {
            View button = ratioGroup.getChildAt(i);
            // equals compares numeric values, so a boxed tag matches any Integer holding the same
            // ratio.
            if (Integer.valueOf(current).equals(button.getTag())) {
                // check() fires the listener, which sees that the ratio is already set and leaves
                // the player alone.
                ratioGroup.check(button.getId());
                return;
            }
        }
        // A ratio that is not in RATIOS matches no button, so no option is shown as selected.
        ratioGroup.clearCheck();
    }

    private int dp(int value) {
        // The cast truncates the converted value, for example 40 dp at density 2.625 gives 105 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
