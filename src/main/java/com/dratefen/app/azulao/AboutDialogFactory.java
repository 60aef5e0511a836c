package com.dratefen.app.azulao;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.Spanned;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogFactory {

    static AlertDialog createAboutDialog(Context context) {
        String title = context.getString(
                R.string.about_dialog_title, context.getString(R.string.app_name));

        // The same themed context inflates the view and builds the dialog, so the style applies to
        // both.
        ContextThemeWrapper themed = new ContextThemeWrapper(
                context, R.style.AboutDialog);
        View aboutView = View.inflate(themed, R.layout.about_dialog, null);

        TextView versionView = (TextView) aboutView.findViewById(R.id.app_version);
        if (versionView != null) {
            String version = getAppVersion(context);
            // fromHtml renders markup in the format string; if the package lookup failed, the
            // version argument is an empty string.
            Spanned versionText = Html.fromHtml(
                    context.getString(R.string.about_dialog_app_version, version));
            versionView.setText(versionText);
        }

        TextView developerView = (TextView) aboutView.findViewById(R.id.app_developer);
        if (developerView != null) {
            Spanned developerText = Html.fromHtml(
                    context.getString(R.string.about_dialog_developed_by, "<b>Example Developer</b>"));
            developerView.setText(developerText);
            developerView.setVisibility(View.VISIBLE);
        }

        TextView buildView = (TextView) aboutView.findViewById(R.id.build_version);
        if (buildView != null) {
            buildView.setText(context.getString(
                    R.string.about_dialog_build_version, "4.6.2/336"));
        }

        TextView copyrightView = (TextView) aboutView.findViewById(R.id.copyright);
        if (copyrightView != null) {
            copyrightView.setText(context.getString(
                    R.string.about_dialog_copyright, String.valueOf(2016)));
        }

        View infoSeparator = aboutView.findViewById(R.id.about_separator);
        if (infoSeparator != null) {
            infoSeparator.setVisibility(View.VISIBLE);
        }

        // This view and the three after it are set to GONE so they take no space, while the
        // separator above is forced visible.
        View aboutAndromo = aboutView.findViewById(R.id.about_andromo);
        if (aboutAndromo != null) {
            aboutAndromo.setVisibility(View.GONE);
        }

        View andromoLogo = aboutView.findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }

        View andromoBanner = aboutView.findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }

        TextView customText = (TextView) aboutView.findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }

        // Analytics is initialised before the notice is hidden; the notice never shows in this
        // dialog.
        Analytics.initAnalytics();
        View analyticsNotice = aboutView.findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            analyticsNotice.setVisibility(View.GONE);
        }

        // The OK button has a null listener; AlertDialog dismisses itself on a button click, so
        // nothing else runs.
        return new AlertDialog.Builder(themed)
                .setTitle(title)
                .setView(aboutView)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher_icon)
                .create();
    }

    /**
     * On NameNotFoundException it returns an empty string rather than failing dialog creation.
     */
    private static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
