/*
 * Advanced search form with five text inputs for title, author, ISBN, publisher and publication
 * date, plus a search button. Pressing search trims each input and opens SearchListActivity with
 * all five values, including any left empty. The back control closes the screen.
 */
package com.dr.culturalglory.activity.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.EditText;

import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.BaseActivity;

import pl.droidsonroids.gif.GifImageView;

public class HigherSearchActivity extends BaseActivity implements View.OnClickListener{

    GifImageView backButton;
    EditText titleText;
    EditText authorText;
    EditText isbnText;
    EditText publishText;
    EditText pubdateText;
    AppCompatButton searchButton;

    public static void  startHigherSearchActivity(Context context){
        Intent intent = new Intent(context, HigherSearchActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_higher_search);

        // bindView must run before bindEvent, because bindEvent attaches listeners to the views
        // that bindView looks up.
        bindView();
        initData();
        bindEvent();

    }

    private void bindView(){
        backButton = (GifImageView) findViewById(R.id.toolbar_back);
        titleText = (EditText) findViewById(R.id.input_name);
        authorText = (EditText) findViewById(R.id.input_author);
        isbnText = (EditText) findViewById(R.id.input_isbn);
        publishText = (EditText) findViewById(R.id.input_publish);
        pubdateText = (EditText) findViewById(R.id.input_pubdate);
        searchButton = (AppCompatButton) findViewById(R.id.button_search);
    }

    private void bindEvent(){
        backButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
    }

    private void initData(){

    }

    @Override
    public void onClick(View v) {
        // The back view and the search button share this handler and are told apart by view id;
        // any other id does nothing.
        switch (v.getId()){
            case R.id.button_search:
                search();
                break;
            case R.id.toolbar_back:
                finish();
                break;
        }
    }

    private void search(){

        // The argument order must match the parameter order of startSearchListActivity (title,
        // author, isbn, publish, pubdate). All five are plain strings, so a swapped pair would
        // compile and silently search the wrong fields.
        SearchListActivity.startSearchListActivity(
                this,titleText.getText().toString().trim(),
                authorText.getText().toString().trim(),
                isbnText.getText().toString().trim(),
                publishText.getText().toString().trim(),
                pubdateText.getText().toString().trim()
                );
    }
}
