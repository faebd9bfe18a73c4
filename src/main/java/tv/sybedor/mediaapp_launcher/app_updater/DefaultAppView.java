/*
 * Lets the user pick the default media app from the configured candidates that are installed.
 * show() keeps only candidates that are installed. With none it just closes the choice, and with
 * one it selects that app without asking. With several it shows a dialog of radio buttons sorted
 * by package name. A chosen package that differs from the current one is written to the
 * default-app file and applied through the activity's DefaultAppUpdater. Every path that finishes,
 * including cancel, calls closeDefaultAppChoice. An empty candidate list returns without closing
 * it.
 */
package tv.sybedor.mediaapp_launcher.app_updater;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.R;

import java.util.ArrayList;
import java.util.Collections;

import tv.sybedor.mediaapp_launcher.MainActivity;
import tv.sybedor.mediaapp_launcher.MediaAppPackage;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.common.IFragmentView;

public class DefaultAppView implements IFragmentView {
	private MainActivity			m_activity;
	private ArrayList<AppConfiguration.PackageDefaultAppData>	m_defaultAppsList = new ArrayList<>();

	public DefaultAppView() {
	}

	public void SetActivity(MainActivity activity) { m_activity = activity; }
	public void SetDefaultAppsList(final ArrayList<AppConfiguration.PackageDefaultAppData> defaultAppsList) {
		m_defaultAppsList = defaultAppsList;

	}

	@Override
	public void show() {
		if (m_defaultAppsList.isEmpty())
			return;

		ArrayList<InstalledApplication> apps = new ArrayList<>();
		for (AppConfiguration.PackageDefaultAppData packageDefaultAppData : m_defaultAppsList) {
			final InstalledApplication app = InstalledApplicationsList.app(m_activity, packageDefaultAppData.packageId);
			if (app != null)
				apps.add(app);
		}
		if (apps.isEmpty()) {
			m_activity.closeDefaultAppChoice();
			return;
		}

		// A single installed candidate becomes the default without a dialog, and is written only
		// if it is not already current.
		if (apps.size() == 1) {
			if (!MediaAppPackage.GetPackageName().equals(apps.get(0).packageName())) {
				DefaultAppData.writePackageNameAndLabelToFile(apps.get(0), m_activity);
				m_activity.getDefaultAppUpdater().SetDefaultApp();
			}
			m_activity.closeDefaultAppChoice();
			return;
		}

		Collections.sort(apps, (installedApplication, t1) -> installedApplication.packageName().compareTo(t1.packageName()));
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(m_activity, R.style.Theme_AppCompat_Light_Dialog_Alert));

		View dialogView = m_activity.getLayoutInflater().inflate(tv.sybedor.smotreshka_launcher.R.layout.tv_sybedor_mediaapp_launcher_default_app, null, false);

		RadioGroup    radioGroup = dialogView.findViewById(tv.sybedor.smotreshka_launcher.R.id.radio_group);
		TextView selectMainApp = dialogView.findViewById(tv.sybedor.smotreshka_launcher.R.id.select_main_app);

		ContextThemeWrapper wrapper = new ContextThemeWrapper(m_activity, tv.sybedor.smotreshka_launcher.R.style.DefaultAppRadioButton);

		builder.setView(dialogView);
		final AlertDialog alertDialog = builder.create();
		// The dialog is shown before its buttons are added; its window exists only after show(),
		// and the width is set from it.
		alertDialog.show();

		// Measuring with zero specs (unspecified) gives the heading's natural width, which becomes
		// the dialog width; -2 is WRAP_CONTENT for the height.
		selectMainApp.measure(0, 0);
		if (alertDialog.getWindow() != null)
			alertDialog.getWindow().setLayout(selectMainApp.getMeasuredWidth(), -2);
		alertDialog.setOnCancelListener(dialogInterface -> m_activity.closeDefaultAppChoice());

		for (final InstalledApplication app : apps) {
			RadioButton radioButton = new RadioButton(wrapper);
			// Falls back to the package name when an app has no label, so no button is blank.
			if (TextUtils.isEmpty(app.label()))
				radioButton.setText(app.packageName());
			else
				radioButton.setText(app.label());
			radioButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			radioGroup.addView(radioButton);
			// Pre-selects and focuses the current default so the remote starts on it.
			if (MediaAppPackage.GetPackageName().equals(app.packageName())) {
				radioButton.setChecked(true);
				radioButton.requestFocus();
			}
			radioButton.setBackground(m_activity.getResources().getDrawable(tv.sybedor.smotreshka_launcher.R.drawable.radio_button));
			// Unchecks every other button itself, applies the choice only if it differs from the
			// current default, then closes the choice and dismisses the dialog.
			radioButton.setOnClickListener(view1 -> {
				RadioButton checkedRadioButton = (RadioButton) view1;
				int count = radioGroup.getChildCount();
				for (int i = 0; i < count; i++) {
					View o = radioGroup.getChildAt(i);
					if (o instanceof RadioButton) {
						if (o != checkedRadioButton)
							((RadioButton) o).setChecked(false);
					}
				}
				if (!MediaAppPackage.GetPackageName().equals(app.packageName())) {
					DefaultAppData.writePackageNameAndLabelToFile(app, m_activity);
					m_activity.getDefaultAppUpdater().SetDefaultApp();
				}
				m_activity.closeDefaultAppChoice();
				alertDialog.dismiss();
			});
		}
	}

	@Override
	public void hide() {
	}

	@Override
	public boolean processKeyUp(int keyCode) {
		return false;
	}

	@Override
	public String getTag() {
		// The fully qualified class name serves as this view's tag.
		return this.getClass().getName();
	}
}
