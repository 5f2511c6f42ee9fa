/*
 * Reads a ZenModuleValidationResult from the "issues" argument and shows one row per issue, with
 * the issue as the name and its suggestion as the value. The rows appear under a fixed title in
 * the shared list layout.
 */
package com.velsavan.core.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velsavan.core.R;
import com.velsavan.core.ZenModuleValidationResult;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the issues and suggestions of the ZenModuleValidationResult passed as "issues".
 */
public class ZenModuleIssuesFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_common_listview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // requireArguments throws when the fragment was created without arguments; a missing
        // "issues" entry only leaves the list empty.
        ZenModuleValidationResult result = requireArguments().getParcelable("issues");
        List<ListItem> items = new ArrayList<>();
        if (result != null) {
            for (int i = 0; i < result.getIssuesCount(); i++) {
                // Relies on the issue and suggestion lists having the same length, which addIssue
                // keeps.
                items.add(new BasicInfoItem(result.getIssues().get(i), result.getSuggestions().get(i)));
            }
        }
        ((TextView) view.findViewById(R.id.title)).setText("Module Issues");
        ((ListView) view.findViewById(R.id.content_list)).setAdapter(new ZenListViewAdapter(items, getContext()));
    }
}
