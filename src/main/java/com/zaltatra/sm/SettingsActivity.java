/*
 * Preference screen for the theme, finger offset and calendar week start, plus import and export
 * and, for unregistered builds, an upgrade entry. Each list is seeded from Settings in onCreate,
 * and all three share one change listener that writes the new value back through Settings and
 * refreshes the list's summary. A theme change also repaints the background at once.
 * Settings.currentContext is set first because the calendar-week getter reads preferences through
 * it.
 */
package com.zaltatra.sm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import com.zaltatra.iap.PaymentIapActivity;
import com.zaltatra.iap.PaymentIapUtils;

public class SettingsActivity extends PreferenceActivity {

    private ListPreference lstTheme;
    private ListPreference lstFingerOffset;
    private ListPreference lstCalendarWeek;
    private Preference importTool;
    private Preference exportTool;

    /**
     * The listener tells the three lists apart by comparing the preference with each one;
     * returning true accepts the change so the preference framework applies it as well.
     */
    private Preference.OnPreferenceChangeListener mListener = new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (preference.equals(lstTheme)) {
                String newTheme = (String)newValue;
                Settings.setTheme(newTheme);
                // The value is set explicitly so that getEntry returns the new label for the
                // summary.
                lstTheme.setValue(newTheme);
                lstTheme.setSummary(lstTheme.getEntry());
                // Repaints the background so the new theme shows without reopening the screen.
                setBackgroundImg();
            }
            else if (preference.equals(lstFingerOffset)) {
                String newFingerOffset = (String)newValue;
                Settings.setFingerOffset(newFingerOffset);
                lstFingerOffset.setValue(newFingerOffset);
                lstFingerOffset.setSummary(lstFingerOffset.getEntry());
            }
            else if (preference.equals(lstCalendarWeek)) {
                String newCalendarWeek = (String)newValue;
                Settings.setCalendarWeek(newCalendarWeek);
                lstCalendarWeek.setValue(newCalendarWeek);
                lstCalendarWeek.setSummary(lstCalendarWeek.getEntry());
            }
            return true;
        }
    };


    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Settings.currentContext = this;
        addPreferencesFromResource(R.layout.settings_layout);
        // The custom content layout supplies root_layout, which setBackgroundImg colours.
        setContentView(R.layout.settings_activity_layout);

        lstTheme = (ListPreference)getPreferenceScreen().findPreference("theme");
        // getTheme also writes the blue default into Settings.data when no theme is set.
        lstTheme.setValue(Settings.getTheme());
        lstTheme.setSummary(lstTheme.getEntry());
        lstTheme.setOnPreferenceChangeListener(mListener);

        lstFingerOffset = (ListPreference)getPreferenceScreen().findPreference("finger_offset");
        // getFingerOffset gives an unset offset its default before it is shown.
        lstFingerOffset.setValue(Settings.getFingerOffset());
        lstFingerOffset.setSummary(lstFingerOffset.getEntry());
        lstFingerOffset.setOnPreferenceChangeListener(mListener);

        lstCalendarWeek = (ListPreference)getPreferenceScreen().findPreference(Settings.CALENDAR_WEEK_SETTING);
        lstCalendarWeek.setValue(Settings.getCalendarWeek());
        lstCalendarWeek.setSummary(lstCalendarWeek.getEntry());
        lstCalendarWeek.setOnPreferenceChangeListener(mListener);

        // import export

        exportTool = getPreferenceScreen().findPreference("export");
        exportTool.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Export and import go straight to DataManager, with this activity as the context.
                Settings.data.exportBoard(SettingsActivity.this);
                    return true;
            }
        });

        importTool = getPreferenceScreen().findPreference("import");
        importTool.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Settings.data.importBoard(SettingsActivity.this);
                return true;
            }
        });

        // This is the same condition that makes HwrNotesActivity start its demo timer, so the
        // upgrade entry appears in the same builds that would close themselves.
        if (Settings.DEMO_MODE || ( (Settings.NOKIA_IAP_MODE || Settings.GOOGLE_IAP_MODE) && !PaymentIapUtils.getReg(this) )) {
            PreferenceCategory inAppCategory = new PreferenceCategory(this);
            inAppCategory.setTitle("Purchase");
            getPreferenceScreen().addPreference(inAppCategory);

            Preference pref = new Preference(this);
            pref.setTitle("Upgrade to Full version");
            pref.setSummary("");
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    onUpgrade();
                    return true;
                }
            });
            getPreferenceScreen().addPreference(pref);
        }

        setBackgroundImg();
    }

    private void onUpgrade() {
        if (Settings.NOKIA_IAP_MODE || Settings.GOOGLE_IAP_MODE) {
            Intent intent = new Intent(this, PaymentIapActivity.class);
            startActivity(intent);
        }
        else
            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.zaltatra.sm")));

        // The settings screen closes once the upgrade screen or store page has been launched.
        finish();
    }


    private void setBackgroundImg() {
        // Only the background colour follows the theme here; the board image is chosen in
        // HwrNotesActivity.
        findViewById(R.id.root_layout).setBackgroundColor(Settings.getThemeBgrColor(this));
    }
}
