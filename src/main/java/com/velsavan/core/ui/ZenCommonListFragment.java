/*
 * Shows a titled ListView of ListItem entries and forwards each tap to the tapped item. A Bundle
 * can't carry the list, so the list is parked in a static map keyed by its hashCode, and only that
 * key and the title go into the arguments. showFragmentWithContent navigates through the
 * navigation component, while the two-argument constructor sets the arguments itself. The view
 * reads the list back from the map when none was given directly. onDestroy drops the entry except
 * during a configuration change.
 */
package com.velsavan.core.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.velsavan.core.LogTool;
import com.velsavan.core.R;
import com.velsavan.core.ui.listview.ListItem;

import java.util.HashMap;
import java.util.List;

public class ZenCommonListFragment extends Fragment {

    /**
     * Static, so entries outlive fragment instances. List.hashCode depends on the contents, so two
     * lists with equal items share one key and the later put replaces the earlier.
     */
    private static HashMap<Integer, List<ListItem>> sParamMap = new HashMap();

    public static void showFragmentWithContent(View v, List<ListItem> contentList) {
        showFragmentWithContent(v, contentList, "Default List");
    }

    public static void showFragmentWithContent(View v, List<ListItem> contentList, String title) {
        int key = contentList.hashCode();
        sParamMap.put(key, contentList);
        Bundle bundle = new Bundle();
        bundle.putInt("index", key);
        bundle.putString("title", title);
        // The bundle becomes the destination fragment's arguments, and navigate throws if the
        // view's controller has no such destination.
        Navigation.findNavController(v).navigate(R.id.fragment_common_listview, bundle);
    }

    private List<ListItem> mContentList;
    private String mTitle;

    public ZenCommonListFragment() {
    }

    public ZenCommonListFragment(List<ListItem> contentList, String title) {
        mContentList = contentList;
        mTitle = title;
        // Also kept as arguments, so the fragment the system restores with the no-arg constructor
        // finds its list.
        sParamMap.put(contentList.hashCode(), contentList);
        Bundle bundle = new Bundle();
        bundle.putInt("index", contentList.hashCode());
        bundle.putString("title", title);
        setArguments(bundle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // On a configuration change the recreated fragment still needs the entry.
        if (getArguments() == null || getActivity() != null && getActivity().isChangingConfigurations()) {
            return;
        }
        int index = getArguments().getInt("index");
        if (sParamMap.containsKey(index)) {
            sParamMap.remove(index);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the key is missing, e.g. an earlier instance's onDestroy already removed it,
        // returning null leaves the fragment without a view, so onViewCreated is not called.
        if (mContentList == null) {
            int index = getArguments().getInt("index");
            if (!sParamMap.containsKey(index)) {
                LogTool.e("ZEN:", "ZenCommonListFragment, failed to createView for index not exist in argument.");
                return null;
            }
        }
        return inflater.inflate(R.layout.fragment_common_listview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContentList == null) {
            int index = getArguments().getInt("index");
            // Once filled from the map, the list stays in this field, so later view recreations of
            // this instance no longer need the map entry.
            mContentList = sParamMap.get(index);
        }
        String title = mTitle;
        if (title == null) {
            title = getArguments().getString("title");
        }
        if (title != null) {
            TextView textView = getView().findViewById(R.id.title);
            textView.setText(title);
        }
        mContentListView = getView().findViewById(R.id.content_list);
        mAdapter = new ZenListViewAdapter(mContentList, getContext());
        mContentListView.setAdapter(mAdapter);
        mContentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes mContentList directly, the same list the adapter was built
                // from.
                mContentList.get(i).onItemClick(getContext(), view);
            }
        });
    }

    private ListView mContentListView;

    ZenListViewAdapter mAdapter;
}
