/*
 * Builds a debug screen listing tracking state and actions: read-only rows for identifiers, a
 * checkbox that toggles tracking, and buttons that open other debug screens, trigger test events,
 * or read and write the user profile. The rows are assembled once in buildFunctionItems and handed
 * to a list adapter when the view is created. Loading and writing run on the app's shared
 * executor, and results return to the UI thread through runOnUiThread before any dialog, toast or
 * navigation. Navigation uses the NavController found from the clicked view, so the fragment must
 * sit inside a navigation host.
 */
package com.velsavan.tracking.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.gson.JsonObject;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ui.ZenCallable;
import com.velsavan.core.ui.ZenCommonListActivity;
import com.velsavan.core.ui.ZenListViewAdapter;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ButtonItem;
import com.velsavan.core.ui.listview.CheckBoxItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.core.util.AlertDialogUtil;
import com.velsavan.tracking.R;
import com.velsavan.tracking.manager.TKManager;
import com.velsavan.tracking.manager.TKRuntimeProperties;
import com.velsavan.tracking.manager.useract.TKUserActEventsReader;
import com.velsavan.tracking.manager.userprofile.TKUserProfileReader;
import com.velsavan.tracking.manager.userprofile.TKUserProfileWriter;
import com.velsavan.tracking.model.bo.TKProvider;
import com.velsavan.tracking.wrapper.TKWrapper;

import java.util.ArrayList;
import java.util.List;

public class TKDebugFragment extends Fragment {
    ListView mDebugFunctionsView;
    /**
     * Kept after onViewCreated; the rows appear in the order they are added in buildFunctionItems.
     */
    List<ListItem> mFunctionItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tk_debug, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDebugFunctionsView = view.findViewById(R.id.debug_functions);
        this.mFunctionItems = buildFunctionItems();
        // The adapter gets the same list instance that is kept in mFunctionItems.
        mDebugFunctionsView.setAdapter(new ZenListViewAdapter(mFunctionItems, getActivity()));
    }

    List<ListItem> buildFunctionItems() {
        List<ListItem> items = new ArrayList<>();

        // Values are read once when the rows are built, so later changes to these identifiers show
        // only after the view is created again.
        items.add(new BasicInfoItem("UserId", TKRuntimeProperties.getUserId()));

        items.add(new ButtonItem("UAC 2.5 Recorder Debug Info", "View", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZenCommonListActivity.startCommonListActivity(TKManager.getInstance().getUAC25Recorder().getDebugItems(),
                        "UAC 2.5 Recorder Debug Info", getActivity());
            }
        }));

        // The row appears only when a provider named "firebase" exists at build time; the captured
        // provider is used on each click.
        TKProvider fbProvider = TKManager.getInstance().getProvider("firebase");
        if (fbProvider != null) {
            items.add(new ButtonItem("UAC 3.0 Debug Info (by firebase tracking provider)", "View", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fbProvider.showDebugView(v.getContext());
                }
            }));
        }

        items.add(new BasicInfoItem("AdjustId", TKRuntimeProperties.getAdjustId()));
        items.add(new BasicInfoItem("GpsAdid", TKRuntimeProperties.getGpsAdid()));
        // Starts from the current enabled flag; each toggle passes the new checked state straight
        // to TKManager.
        items.add(new CheckBoxItem("Tracking Enabled", TKManager.getInstance().isEnabled(), new ZenCallable<View, Boolean>() {
            @Override
            public Object call(View v, Boolean selected) throws Exception {
                TKManager.getInstance().setEnabled(selected);
                return null;
            }
        }));

        // Shown only on Android 7.0 (API 24) and later; on older versions the row is absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            items.add(new ButtonItem("Test Events", Navigation.createNavigateOnClickListener(R.id.open_trigger_test_event_fragment, null)));
        }

        items.add(createUserProfileButton());
        items.add(createEditUserProfileButton());
        items.add(createDebugUserActEventsButton());
        items.add(createUserActEventsButton());

        items.add(new ButtonItem("Only Once Record", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavController navController = Navigation.findNavController(v);
                navController.navigate(R.id.fragment_tk_only_once_record);
            }
        }));
        items.add(createTriggerEventButton());
        // Runs off the UI thread and sends 1000 events named test_event, whose parameters run from
        // {"index":0} to {"index":999}, in order within that one task.
        items.add(new ButtonItem("Trigger 1000 times Event", v -> {
            ZenApp.INSTANCE.getExecutorService().submit(() -> {
                // fire a burst of test events
                for (int i=0; i<1000; i++) {
                    JsonObject param = new JsonObject();
                    param.addProperty("index", i);
                    TKWrapper.trackEvent("test_event", param.toString());
                }
            });
        }));

        return items;
    }

    ListItem createTriggerEventButton() {
        return new ButtonItem("Trigger Event", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TriggerEventDialog.getDialog(getContext()).show();
            }
        });
    }

    ListItem createDebugUserActEventsButton() {
        return new ButtonItem("Debug User Act Events", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The load and the checks on its result both run on the shared executor;
                // showWithUserActEventsResponse moves to the UI thread only to report an error or
                // navigate.
                ZenApp.INSTANCE.getExecutorService().submit(new Runnable() {
                    @Override
                    public void run() {
                        TKUserActEventsReader reader = new TKUserActEventsReader(getContext());
                        TKUserActEventsReader.TKUserActEventsResponse response = reader.loadUserActDebugEvents();

                        showWithUserActEventsResponse(response, v);
                    }
                });
            }
        });
    }

    ListItem createUserActEventsButton() {
        return new ButtonItem("Trigger User Act Events", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZenApp.INSTANCE.getExecutorService().submit(new Runnable() {
                    @Override
                    public void run() {
                        // Sends for the user id current at click time, read inside the background
                        // task.
                        TKManager.getInstance().sendUserActEventsByUserId(TKRuntimeProperties.getUserId());
                    }
                });
            }
        });
    }

    /**
     * Checks run in order: a null response, then an err_code other than "OK", then a null event
     * list; each reports its own message and stops. A present response must have a non-null
     * err_code, since equals is called on it.
     */
    private void showWithUserActEventsResponse(final TKUserActEventsReader.TKUserActEventsResponse response, final View v) {
        if (response == null) {
            displayError("Failed to get valid response for user act events.");
            return;
        }

        if (!response.err_code.equals("OK")) {
            displayError("User act events response is not OK.");
            return;
        }

        if (response.events == null) {
            displayError("User act events response is empty.");
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                // The event list goes to the next screen under the key "events".
                bundle.putParcelableArrayList("events", response.events);
                NavController navController = Navigation.findNavController(v);
                navController.navigate(R.id.fragment_tk_user_act_events, bundle);
            }
        });
    }

    /**
     * Callable from a background thread: the message is logged at once and the toast is posted to
     * the UI thread.
     */
    void displayError(String err) {
        LogTool.e("ztk", err);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), err, Toast.LENGTH_LONG).show();
            }
        });
    }

    ListItem createEditUserProfileButton() {
        return new ButtonItem("Edit User Profile", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form is built in code: four labelled text fields with sample values, stacked
                // vertically.
                LinearLayout layout = new LinearLayout(getContext());
                layout.setOrientation(LinearLayout.VERTICAL);
                TextView label = new TextView(getContext());
                label.setText("installSource:");
                layout.addView(label);
                final EditText inputInstallSource = new EditText(getContext());
                inputInstallSource.setText("Google UAC");
                layout.addView(inputInstallSource);
                TextView label2 = new TextView(getContext());
                label2.setText("adRevenue:");
                layout.addView(label2);
                final EditText inputAdRevenue = new EditText(getContext());
                inputAdRevenue.setText("1.5");
                layout.addView(inputAdRevenue);
                TextView label3 = new TextView(getContext());
                label3.setText("iapRevenue:");
                layout.addView(label3);
                final EditText inputIAPRevenue = new EditText(getContext());
                inputIAPRevenue.setText("2");
                layout.addView(inputIAPRevenue);
                TextView label4 = new TextView(getContext());
                label4.setText("cpi:");
                layout.addView(label4);
                final EditText inputCpi = new EditText(getContext());
                inputCpi.setText("3.0");
                layout.addView(inputCpi);

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                // By the rule in the message, the sample values give 1.5 + 2 × 0.7 = 2.9, which is
                // not above a cpi of 3.0, so payback would be false.
                builder.setTitle("Edit User Profile")
                        .setMessage("Change user profile property: payback is True when adRevenue + iapRevenue * 0.7 > cpi.")
                        .setView(layout)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The fields are parsed on the UI thread before the task is
                                // submitted. A non-numeric revenue or cpi is reported, and
                                // nothing is written.
                                final String installSource = inputInstallSource.getText().toString();
                                final float adRevenue;
                                final float iapRevenue;
                                final float cpi;
                                try {
                                    // Float.valueOf rejects an empty field or text such as "abc"
                                    // with NumberFormatException; the first bad field stops the
                                    // remaining ones from being parsed.
                                    adRevenue = Float.valueOf(inputAdRevenue.getText().toString());
                                    iapRevenue = Float.valueOf(inputIAPRevenue.getText().toString());
                                    cpi = Float.valueOf(inputCpi.getText().toString());
                                } catch (NumberFormatException e) {
                                    AlertDialogUtil.toastMessage("Failed to setup user profile.", getContext());
                                    return;
                                }
                                // The final locals are captured, so the background task writes
                                // exactly the values read when OK was pressed.
                                ZenApp.INSTANCE.getExecutorService().submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        TKUserProfileWriter writer = new TKUserProfileWriter(getContext());
                                        // Only the boolean result picks which toast is shown.
                                        boolean ok = writer.writeUserProfile(installSource, adRevenue, iapRevenue, cpi);
                                        if (!ok) {
                                            AlertDialogUtil.toastMessage("Failed to setup user profile.", getContext());
                                        }
                                        else {
                                            AlertDialogUtil.toastMessage("Update user profile successfully!", getContext());
                                        }
                                    }
                                });
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel closes the dialog without reading any field.
                                dialog.cancel();
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    ListItem createUserProfileButton() {
        return new ButtonItem("User Profile", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZenApp.INSTANCE.getExecutorService().submit(new Runnable() {
                    @Override
                    public void run() {
                        // Loaded off the UI thread; the text is assembled there too, and only the
                        // dialog is shown on the UI thread.
                        TKUserProfileReader reader = new TKUserProfileReader(getContext());
                        TKUserProfileReader.TKUserProfile userProfile = reader.loadUserProfile();

                        StringBuilder sb = new StringBuilder();
                        // A null profile means the load failed; a profile with no events list
                        // still shows its err_code and payback lines.
                        if (userProfile != null) {
                            sb.append("Got User Profile:\n");
                            sb.append("Server response: " + userProfile.err_code + "\n");
                            sb.append("Is Payback: " + userProfile.payback + "\n\n");
                            if (userProfile.events != null) {
                                sb.append("Events: " + userProfile.events.size() + "\n");
                                // Each trigger adds its name and only_once flag, followed by a
                                // blank line.
                                for (TKUserProfileReader.TKEventTrigger evt : userProfile.events) {
                                    sb.append("Event: " + evt.event_name + "\n");
                                    sb.append("OnlyOnce: " + evt.only_once + "\n\n");
                                }
                            }
                        }
                        else {
                            sb.append("Failed to get server response of user_profile.");
                        }

                        // The screen may have been left while the profile loaded.
                        final Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        // The dialog uses the activity captured above rather than calling
                        // getActivity again on the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(activity)
                                        .setTitle("User Profile Info")
                                        .setMessage(sb.toString())
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            // Empty handler: the button only closes the dialog,
                                            // which an Android alert dialog does on any button
                                            // click.
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .create()
                                        .show();
                            }
                        });
                    }
                });
            }
        });
    }
}
