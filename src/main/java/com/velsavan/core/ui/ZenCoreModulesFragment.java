/*
 * Builds the core debug screen: a ListView of action buttons, debug items from the config manager
 * and one row per registered module, plus a details button for each module whose validation fails.
 * buildCoreModuleItems assembles the list in onViewCreated. The click listener passes each tap to
 * the item at that position, which runs its own handler. Review testing uses a trampoline: a
 * button starts ZenReviewDebugActivity for result, and onActivityResult then calls ZenApp's review
 * request. Most actions report their outcome through toasts or log errors.
 */
package com.velsavan.core.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.velsavan.core.LogTool;
import com.velsavan.core.R;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenAppSecurityListener;
import com.velsavan.core.ZenHTMLListener;
import com.velsavan.core.ZenModuleValidationResult;
import com.velsavan.core.modules.SDKModule;
import com.velsavan.core.rate.ReviewCallback;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ButtonItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.core.ui.listview.ModuleListItem;
import com.velsavan.core.ui.listview.SectionItem;
import com.velsavan.core.util.AlertDialogUtil;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class ZenCoreModulesFragment extends Fragment {

    private static final String TAG = "tortanix";

    private ListView mCoreModuleListView;
    private List<ListItem> mCoreModuleItems;
    /**
     * Request code that links the review trampoline launch to its result in onActivityResult.
     */
    private final int REQUEST_REVIEW = 1000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_zen_core_modules, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getView() returns the view just passed in, because onCreateView has already returned it.
        mCoreModuleListView = getView().findViewById(R.id.core_modules_list);

        mCoreModuleItems = buildCoreModuleItems();
        mAdapter = new ZenListViewAdapter(mCoreModuleItems, getContext());
        mCoreModuleListView.setAdapter(mAdapter);

        mCoreModuleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map directly onto mCoreModuleItems because the adapter was built from
                // the same list.
                ListItem item = mCoreModuleItems.get(position);
                item.onItemClick(getContext(), view);
            }
        });
    }

    ZenListViewAdapter mAdapter;

    /**
     * Row order is the operation buttons, then the config-supplied debug items, then the
     * registered modules section.
     */
    List<ListItem> buildCoreModuleItems() {
        List<ListItem> list = new ArrayList<>();

        list.add(new SectionItem("Operations"));

        list.add(new ButtonItem("Show HTML Dialog", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads dialog/html_dialog.html; the key the page sends back chooses the action
                // below.
                ZenHTMLActivity.showHTMLDialog(getActivity(),true, "dialog/html_dialog.html", new ZenHTMLListener() {
                    @Override
                    public void onHTMLResult(String key, Activity activity) {
                        // accept closes the HTML activity; exit finishes all activities in the
                        // task affinity and ends the process, so the toast after this chain never
                        // appears for exit; close dismisses the dialog through ZenHTMLActivity.
                        if ("accept".equals(key)) {
                            activity.finish();
                        } else if ("exit".equals(key)) {
                            activity.finishAffinity();
                            System.exit(0);
                        } else if ("close".equals(key)) {
                            ZenHTMLActivity.closeHTMLDialog();
                        }
                        Toast.makeText(getContext(), "JS key callback : " + key, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(String errorMessage){
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onLoadFinish(String url){
                        Toast.makeText(getContext(), url + " load finished", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }));
        list.add(new ButtonItem("Show HTML Dialog Only Once", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow with the once-only page; this listener acts on accept and exit only.
                ZenHTMLActivity.showHTMLDialog(getActivity(),true, "dialog/html_dialog_onlyonce.html", new ZenHTMLListener() {
                    @Override
                    public void onHTMLResult(String key, Activity activity) {
                        if ("accept".equals(key)) {
                            activity.finish();
                        } else if ("exit".equals(key)) {
                            activity.finishAffinity();
                            System.exit(0);
                        }
                        Toast.makeText(getContext(), "JS key callback : " + key, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(String errorMessage){
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }));
        list.add(new ButtonItem("Show HTML Dialog Clear Storage", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZenHTMLActivity.clearHTMLDialogStorage(getActivity());
            }
        }));
        list.add(new ButtonItem("Close HTML Dialog", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZenHTMLActivity.closeHTMLDialog();
            }
        }));
        list.add(new ButtonItem("UserConsent", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(getActivity(), ZenUserConsentActivity.class);
                    // A failed launch is logged instead of crashing the debug screen.
                    ZenCoreModulesFragment.this.startActivity(intent);
                } catch (Exception e) {
                    LogTool.e(TAG, e.getLocalizedMessage());
                }
            }
        }));
        list.add(new ButtonItem("Open a link", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), androidx.appcompat.R.style.Theme_AppCompat_Dialog);
                builder.setTitle("Open url: ");
                final EditText input = new EditText(getActivity());
                input.setInputType(InputType.TYPE_CLASS_TEXT);

                // A sample deep-link URL is filled in, and the user can edit it before pressing
                // OK.
                input.setText("https://app.adjust.com/TRACKER_TOKEN?deep_link=sample-app%3A%2F%2Ftest_deep_link");

                builder.setView(input);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // ACTION_VIEW lets the system choose a handler for the typed URL; if
                            // none exists, startActivity throws and the error is only logged.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(input.getText().toString()));
                            ZenCoreModulesFragment.this.startActivity(intent);
                        } catch (Exception e) {
                            LogTool.e(TAG, e.getLocalizedMessage());
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        }));

        list.add(new ButtonItem("Request Review", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent trampoline = new Intent(getContext(), ZenReviewDebugActivity.class);
                // Starting from the fragment sends the result back to this fragment's
                // onActivityResult with REQUEST_REVIEW.
                startActivityForResult(trampoline, REQUEST_REVIEW);
            }
        }));

        list.add(new ButtonItem("check In China", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback shows the check's result as a toast.
                ZenApp.INSTANCE.checkUserInChinaMainland(getActivity(), new ZenAppSecurityListener() {
                    @Override
                    public void onCheckInChinaMainland(boolean isInChina) {
                        AlertDialogUtil.toastMessage(isInChina ? "Is In China!" : "Not in China!", getContext());
                    }
                });
            }
        }));

        list.add(new ButtonItem("DeviceTool", "Detail", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZenCoreModulesFragment.this.startActivity(new Intent(getContext(), ZenDeviceToolActivity.class));
            }
        }));

        list.add(new ButtonItem("Crypto & Security", "Detail", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Lists the aliases held by the platform's AndroidKeyStore provider.
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    // Before the keystore can be accessed, it must be loaded.
                    keyStore.load(null);
                    Enumeration<String> aliases = keyStore.aliases();
                    // The double-brace initializer runs while the list is being built, so every
                    // alias is read from the enumeration before showFragmentWithContent receives
                    // the list.
                    ZenCommonListFragment.showFragmentWithContent(v, new ArrayList<ListItem>() {{
                        add(new ButtonItem("Import KeyStore", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        }));

                        add(new SectionItem("KeyStore Alias"));
                        // Each alias becomes its own row under the KeyStore Alias section; an
                        // empty keystore leaves that section with no rows.
                        while (aliases.hasMoreElements()) {
                            String alias = aliases.nextElement();
                            add(new BasicInfoItem("Crypto Alias", alias));
                        }
                    }}, "Crypto Tools");
                } catch(Exception e) {
                    // Keystore errors are printed and no screen is shown.
                    e.printStackTrace();
                }
            }
        }));

        // Debug Menu
        List<ListItem> debugItems = ZenApp.INSTANCE.getConfigManager().getDebugItems(getContext());
        list.addAll(debugItems);

        // Registered Modules Debug
        List<SDKModule> modules = ZenApp.INSTANCE.getModuleManager().getRegisteredModules();
        list.add(new SectionItem("Registered Modules"));
        // Each registered module gets a status row, in the manager's HashMap order rather than
        // dependency order.
        for (SDKModule module : modules) {
            list.add(new ModuleListItem(module));

            // Only a non-null, invalid result adds an issues button; null means the module does no
            // validation.
            final ZenModuleValidationResult result = module.validateModule();
            if (result != null && !result.isValid()) {
                // The subtitle shows the issue count, so a count of 3 gives "3 issues exist";
                // tapping Detail navigates to the module issues destination and passes the result
                // as the "issues" parcelable.
                list.add(new ButtonItem(
                        module.getModuleName(),
                        String.format("%d issues exist", result.getIssuesCount()),
                        "Detail",
                        new ZenCallable<View, Activity>() {
                            @Override
                            public Object call(View view, Activity activity) throws Exception {
                                final Bundle bundle = new Bundle();
                                bundle.putParcelable("issues", result);
                                Navigation.findNavController(view)
                                        .navigate(R.id.fragment_module_issues, bundle);
                                return null;
                            }
                        },
                        getActivity(),
                        true
                ));
            }
        }
        return list;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code from the trampoline starts the review request, including a cancelled
        // one.
        if(requestCode == REQUEST_REVIEW) {
            ZenApp.INSTANCE.requestReview(getActivity(), new ReviewCallback() {
                @Override
                public void onComplete() {
                    Toast.makeText(getContext(), "Review Completed, Thank You!", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
