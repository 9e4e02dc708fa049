/*
 * Search screen with a keyword box, a link to HigherSearchActivity and a fragment area below them.
 * It starts on SearchLocationFragment. Pressing the keyboard's search action with an empty box
 * swaps that fragment back in; with text, it records the text through SearchHistoryTool and swaps
 * in SearchLocationResultFragment for it. Touch dispatch is overridden so that pressing outside a
 * focused text box clears its focus and hides the soft keyboard.
 */
package com.dr.culturalglory.activity.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.BaseActivity;
import com.dr.culturalglory.activity.search.fragement.SearchLocationFragment;
import com.dr.culturalglory.activity.search.fragement.SearchLocationResultFragment;
import com.dr.culturalglory.model.SearchHistory;
import com.dr.culturalglory.util.SearchHistoryTool;

import pl.droidsonroids.gif.GifImageView;

public class SearchLocationActivity extends BaseActivity {

    GifImageView backButton;
    AppCompatTextView higherSearch;
    EditText inputText;


    public static void  startSearchLocationActivity(Context context){
        Intent intent = new Intent(context, SearchLocationActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_location);

        backButton = (GifImageView) findViewById(R.id.toolbar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        higherSearch = (AppCompatTextView) findViewById(R.id.higher_search);
        higherSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                HigherSearchActivity.startHigherSearchActivity(SearchLocationActivity.this);
            }
        });
        inputText = (EditText) findViewById(R.id.input_search);
        inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is handled and consumed; other actions return false
                // so the default editor behaviour still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH){
                    // The text is used untrimmed, so a box holding only spaces counts as non-empty
                    // and is searched.
                    String text = inputText.getText().toString();
                    if(TextUtils.isEmpty(text)){
                        Fragment fragment = new SearchLocationFragment();
                        changeFragment(fragment);
                    }else {
                        SearchHistory searchHistory = new SearchHistory();
                        searchHistory.setText(text);
                        // replaceHistory is called with the text before the new SearchHistory
                        // entry is added, in that order.
                        SearchHistoryTool.replaceHistory(text);
                        SearchHistoryTool.add(searchHistory);
                        inputText.clearFocus();
                        Fragment fragment = SearchLocationResultFragment.newInstance(text);
                        changeFragment(fragment);
                    }

                    return true;
                }
                return false;
            }
        });

        // The first fragment is added with the same fade animation and container that
        // changeFragment uses.
        SearchLocationFragment homeFragment = new SearchLocationFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // 设置fragment动画 实现对应效果
        fragmentTransaction.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);
        fragmentTransaction.replace(R.id.frame_main_container, homeFragment);
        fragmentTransaction.commit();


    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only a press starts the check, so the keyboard is hidden at most once per touch and not
        // on every move event.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                v.clearFocus();
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            // The press is still dispatched normally after the keyboard is hidden, so the view
            // under the finger receives it.
            return super.dispatchTouchEvent(ev);
        }
        // Other touch actions go to the window first and fall back to onTouchEvent when no view
        // consumed them.
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    /**
     * Returns true only when v is an EditText and the touch lies outside its bounds; for a null or
     * any other view it returns false.
     */
    public  boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = { 0, 0 };
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // For example, a box at window position (40, 100) sized 200 by 50 covers x 40–240 and
            // y 100–150, so a press at (300, 120) returns true and one at (50, 120) returns false.
            // The comparisons are strict, so a press exactly on an edge counts as outside.
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces whatever is in frame_main_container without adding to the back stack, so the back
     * key leaves the activity instead of returning to the previous fragment. setCustomAnimations
     * is called before replace so the fades apply to this change.
     */
    public void changeFragment(Fragment fragment){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // 设置fragment动画 实现对应效果
        fragmentTransaction.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);
        fragmentTransaction.replace(R.id.frame_main_container, fragment);
        fragmentTransaction.commit();
    }
}
