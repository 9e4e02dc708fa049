/*
 * Shows the stored search history and lets the user re-run or delete entries. onCreateView loads
 * all records through SearchHistoryTool.searchAll and hands that list to a SearchHistoryAdapter.
 * Tapping a record's text swaps in a SearchLocationResultFragment for that text through the host
 * SearchLocationActivity, and tapping its delete icon removes that one record. A separate icon
 * asks for confirmation before removing every record. After each deletion the list is read again
 * from SearchHistoryTool and given to the adapter, so adapter positions index the same list the
 * click handler reads.
 */
package com.dr.culturalglory.activity.search.fragement;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.dr.culturalglory.R;
import com.dr.culturalglory.activity.search.SearchLocationActivity;
import com.dr.culturalglory.activity.search.adapter.SearchHistoryAdapter;
import com.dr.culturalglory.model.SearchHistory;
import com.dr.culturalglory.util.SearchHistoryTool;

import java.util.ArrayList;
import java.util.List;

/**
 * 文化遗产检索
 */
public class SearchLocationFragment extends Fragment {

    /**
     * 历史记录
     */
    RecyclerView historyRecyclerView;
    /**
     * 清除历史
     */
    ImageView deleteHistory;

    SearchHistoryAdapter searchHistoryAdapter;
    /**
     * Reassigned on every reload. The click handler reads this field rather than a captured copy,
     * so it always indexes the latest list.
     */
    List<SearchHistory> searchHistories = new ArrayList<>();

    public static SearchLocationFragment newInstance() {
        return new SearchLocationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_index, container, false);


        historyRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_history);
        deleteHistory = (ImageView) view.findViewById(R.id.delete_history);

        // The adapter receives this same list object, so a position it reports indexes
        // searchHistories directly.
        searchHistories = SearchHistoryTool.searchAll();
        searchHistoryAdapter =
                new SearchHistoryAdapter(getActivity(), searchHistories);
        searchHistoryAdapter.setOnItemClickListener(new SearchHistoryAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onClick(View view, SearchHistoryAdapter.ViewName viewName, int position) {
                // The position comes from the tag set when the row was bound.
                SearchHistory searchHistory = searchHistories.get(position);
                switch (viewName) {
                    case TEXT:
                        String text = searchHistory.getText();
                        ((SearchLocationActivity) getActivity()).changeFragment(SearchLocationResultFragment.newInstance(text));
                        break;
                    case DELETE:
                        // Deletes in storage by id and then reloads, instead of removing from the
                        // in-memory list, so the rows always mirror what SearchHistoryTool
                        // returns.
                        SearchHistoryTool.delete(searchHistory.getId());
                        searchHistories = SearchHistoryTool.searchAll();
                        searchHistoryAdapter.setData(searchHistories);
                        break;
                    default:
                        break;
                }
            }
        });
        historyRecyclerView.setAdapter(searchHistoryAdapter);


        deleteHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog();
            }
        });
        return view;
    }

    /**
     * 展示提示
     */
    private void showDialog() {
        // A new dialog is built each time the clear icon is tapped.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("确定清除历史记录吗？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //删除所有
                SearchHistoryTool.deleteAll();
                // Reloads instead of clearing locally, so the adapter shows whatever storage holds
                // after deleteAll.
                searchHistories = SearchHistoryTool.searchAll();
                searchHistoryAdapter.setData(searchHistories);
                Toast.makeText(getActivity(), "已完成清理！",
                        Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling only closes the dialog, and no records are touched.
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

}
