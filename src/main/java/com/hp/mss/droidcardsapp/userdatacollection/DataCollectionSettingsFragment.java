/*
 * Lets the user switch two data collection allowances that are stored in DataUsageSettings. The
 * checkboxes start from the stored values, and each change is written at once. The change is
 * applied through DroidCardApp only after data usage has been accepted; before that, the consent
 * screen's continue step applies the stored values. The calledFromSettings argument (false when
 * absent) chooses the labels: outside app settings, each label gets a turn-off suffix. The
 * learn-more link text is rebuilt on every resume.
 */
package com.hp.mss.droidcardsapp.userdatacollection;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.style.CharacterStyle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.hp.mss.droidcardsapp.DroidCardApp;
import com.hp.mss.droidcardsapp.R;
import com.hp.mss.droidcardsapp.util.TextViewFormattingUtils;

public class DataCollectionSettingsFragment extends Fragment {
    private static final String CALLED_FROM_SETTINGS_ARG_KEY = "CalledFromAppSettings";

    /**
     * The flag travels in the fragment arguments rather than a field, so a fragment the framework
     * recreates still has it.
     */
    public static DataCollectionSettingsFragment newInstance(boolean calledFromSettings) {
        DataCollectionSettingsFragment ret = new DataCollectionSettingsFragment();

        Bundle args = new Bundle();
        args.putBoolean(CALLED_FROM_SETTINGS_ARG_KEY, calledFromSettings);
        ret.setArguments(args);

        return ret;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_data_collection_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = getActivity();
        // Without an activity nothing is wired up, and the checkboxes keep their layout defaults.
        if(context == null) {
            return;
        }

        final CheckBox applicationsCheckBox = view.findViewById(R.id.applications_collection_checkbox);
        final CheckBox deviceAndAppCheckBox = view.findViewById(R.id.device_and_app_collection_checkbox);
        final DataUsageSettings settings = DroidCardApp.getDataUsageSettings(context);

        // Initial states are set before the listeners are attached, so loading them does not
        // trigger a write or an apply.
        applicationsCheckBox.setChecked(settings.isApplicationsAllowed());
        deviceAndAppCheckBox.setChecked(settings.isDeviceAndAppAllowed());

        applicationsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setApplicationsAllowed(isChecked);
                // Before acceptance, the change is only stored.
                if(settings.isDataUsageAccepted()) {
                    // If user already accepted data collection settings, then apply changes instantly.
                    DroidCardApp.applyDataCollectionSettings(context);
                }
            }
        });

        deviceAndAppCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setDeviceAndAppAllowed(isChecked);
                if(settings.isDataUsageAccepted()) {
                    // If user already accepted data collection settings, then apply changes instantly.
                    DroidCardApp.applyDataCollectionSettings(context);
                }
            }
        });

        Bundle arguments = getArguments();
        // Missing arguments count as false and lead to the first-run labels below.
        boolean calledFromSettings = arguments != null ? arguments.getBoolean(CALLED_FROM_SETTINGS_ARG_KEY) : false;

        if(!calledFromSettings) {
            // Show different settings title when these settings is called
            // in not application settings context. For example this can happen on first application run.
            TextView deviceAndAppCheckBoxLabel = view.findViewById(R.id.device_and_app_collection_checkbox_title);
            // Each label becomes the description, a space, and the turn-off title.
            String deviceAndAppCheckBoxLabelValue = String.format("%s %s", getString(R.string.data_collection_settings_device_and_app_description),
                    getString(R.string.turn_data_collection_off_title));
            deviceAndAppCheckBoxLabel.setText(deviceAndAppCheckBoxLabelValue);

            TextView applicationCheckBoxLabel = view.findViewById(R.id.applications_collection_checkbox_title);
            String applicationCheckBoxLabelValue = String.format("%s %s", getString(R.string.google_analytics_allow_title),
                    getString(R.string.turn_data_collection_off_title));
            applicationCheckBoxLabel.setText(applicationCheckBoxLabelValue);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        View view = getView();
        if(view != null) {
            // Skipped when the view is gone.
            setupTextLinks(view);
        }
    }

    private void setupTextLinks(@NonNull View view) {
        TextView learnAnalyticsText = view.findViewById(R.id.learn_analytics_text);

        // Resolves the host activity when the link is used, and may return null after the fragment
        // detaches.
        TextViewFormattingUtils.ContextProvider contextProvider = new TextViewFormattingUtils.ContextProvider() {

            @Nullable
            @Override
            public Context getContext() {
                return getActivity();
            }
        };
        CharacterStyle linkStyle = TextViewFormattingUtils.newWebLinkStyle(getString(R.string.google_analytics_link), contextProvider);
        String fullTitle = getString(R.string.google_analytics_description_format);
        // Only the learn-more part of the description becomes a web link.
        TextViewFormattingUtils.applyStyleFormatting(learnAnalyticsText, fullTitle,
                new TextViewFormattingUtils.StyleInfo(getString(R.string.google_analytics_learn_more), linkStyle));

    }
}
