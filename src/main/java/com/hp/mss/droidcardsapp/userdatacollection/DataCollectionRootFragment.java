/*
 * Runs the data collection consent screen: a checkbox enables the continue button, and two
 * formatted texts carry links to the license page, the privacy statement and the in-app data
 * collection settings screen. When continue is pressed with the box ticked, it marks data usage as
 * accepted in DataUsageSettings, applies the settings through DroidCardApp, starts
 * CategoriesActivity and finishes the host activity. The link texts are rebuilt on every resume,
 * so the description can switch between its default and custom title after the user returns from
 * the settings screen.
 */
package com.hp.mss.droidcardsapp.userdatacollection;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.hp.mss.droidcardsapp.DroidCardApp;
import com.hp.mss.droidcardsapp.R;
import com.hp.mss.droidcardsapp.activity.CategoriesActivity;
import com.hp.mss.droidcardsapp.util.TextViewFormattingUtils;

/**
 * Fragment to render UI related with data collection consent process.
 */
public class DataCollectionRootFragment extends Fragment {
    /**
     * Kept as a field because goForward reads its state again at click time; null until
     * onViewCreated runs.
     */
    private CheckBox mAgreementCheck;

    public DataCollectionRootFragment() {
    }

    /**
     * Creates new instance of DataCollectionRootFragment.
     *
     * @return New instance of DataCollectionRootFragment.
     */
    public static DataCollectionRootFragment newInstance() {
        return new DataCollectionRootFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_data_collection, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAgreementCheck = view.findViewById(R.id.agreement_checkbox);
        final Button confirmButton = view.findViewById(R.id.continue_button);
        // Sets the starting state before any change event arrives, so the button is disabled while
        // the box is unchecked.
        confirmButton.setEnabled(mAgreementCheck.isChecked());

        mAgreementCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps the button enabled only while the box is ticked.
                confirmButton.setEnabled(isChecked);
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goForward();
            }
        });

        final View rootScrollView = view.findViewById(R.id.root_scroll_view);
        final View layout = view.findViewById(R.id.content_layout);
        // Runs only on the first layout pass and stretches the content to at least the scroll
        // view's own height. For example, top 0 and bottom 1200 set a minimum height of 1200. A
        // height of 0 leaves the minimum unchanged, and because the listener has already removed
        // itself, later layouts do not try again.
        rootScrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Remove listener to avoid infinite layout operations.
                rootScrollView.removeOnLayoutChangeListener(this);
                int height = bottom - top;
                if(height > 0) {
                    layout.setMinimumHeight(height);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        View view = getView();
        Activity activity = getActivity();
        // The fragment may have no view or activity at this point, and in that case the texts are
        // left as they are.
        if(view != null && activity != null) {
            // Rebuilt on each resume so the description title reflects any change made in the
            // settings screen.
            setupTextLinks(activity, view);
        }
    }

    private void setupTextLinks(@NonNull Context context, @NonNull View view) {
        TextView titleText = view.findViewById(R.id.aggreement_continue);

        // Returns the host activity at the moment a link is used, which is null once the fragment
        // is detached.
        TextViewFormattingUtils.ContextProvider contextProvider = new TextViewFormattingUtils.ContextProvider() {

            @Nullable
            @Override
            public Context getContext() {
                return getActivity();
            }
        };
        CharacterStyle linkStyle = TextViewFormattingUtils.newWebLinkStyle(getString(R.string.end_user_license_link), contextProvider);
        CharacterStyle boldStyle = TextViewFormattingUtils.newBoldStyle();
        String fullTitle = getString(R.string.continue_agreement_title);
        // Uses the full title with two StyleInfo pairs: the continue word in bold and the license
        // text as a web link.
        TextViewFormattingUtils.applyStyleFormatting(titleText, fullTitle,
                new TextViewFormattingUtils.StyleInfo(getString(R.string.continue_agreement_go), boldStyle),
                new TextViewFormattingUtils.StyleInfo(getString(R.string.continue_agreement_eula), linkStyle));

        TextView descriptionText = view.findViewById(R.id.agreement_checkbox_description);

        // Unlike the web links, this span opens the in-app settings screen.
        CharacterStyle clickableStyle = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showDataCollectionSettings();
            }
        };
        CharacterStyle webLinkStyle = TextViewFormattingUtils.newWebLinkStyle(getString(R.string.hp_privacy_statement_url), contextProvider);
        DataUsageSettings dataUsageSettings = DroidCardApp.getDataUsageSettings(context);
        // Uses the default title only when both allowances are on. For example, turning off
        // application data makes isDefaultSettingValues false and selects the custom title.
        int titleRes = dataUsageSettings.isDefaultSettingValues() ? R.string.reviewed_agreement_title : R.string.reviewed_agreement_custom_title;
        fullTitle = getString(titleRes);
        TextViewFormattingUtils.applyStyleFormatting(descriptionText, fullTitle,
                new TextViewFormattingUtils.StyleInfo(getString(R.string.reviewed_agreement_data_collection), clickableStyle),
                new TextViewFormattingUtils.StyleInfo(getString(R.string.reviewed_agreement_hp_privacy), webLinkStyle));
    }

    private void showDataCollectionSettings() {
        Activity activity = getActivity();
        if(activity != null) {
            // The intent carries no CALLED_FROM_SETTINGS extra, so the settings fragment receives
            // false and shows its first-run labels.
            Intent startIntent = new Intent(activity, DataCollectionSettingsActivity.class);
            startActivity(startIntent);
        }
    }

    private void goForward() {
        Context context = getActivity();
        // Does nothing unless the fragment is attached and the box is ticked. The checkbox is
        // checked here as well as through the disabled button.
        if(context != null && mAgreementCheck != null && mAgreementCheck.isChecked()) {
            DataUsageSettings dataUsageSettings = DroidCardApp.getDataUsageSettings(context);
            dataUsageSettings.setDataUsageAccepted(true);

            // Acceptance is stored first, then the current allowances are applied.
            DroidCardApp.applyDataCollectionSettings(context);

            Intent startIntent = new Intent(context, CategoriesActivity.class);
            context.startActivity(startIntent);

            Activity activity = getActivity();
            if(activity != null) {
                // Finishing removes the consent screen from the back stack, so Back from the
                // categories screen does not return to it.
                activity.finish();
            }
        }
    }
}
