// Stand-in for amplify's email feedback collector: opens a mail to the recipients whose body holds the app, Android and device facts.
package com.github.stkent.amplify.feedback;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.github.stkent.amplify.IApp;
import com.github.stkent.amplify.IDevice;
import com.github.stkent.amplify.IEnvironment;

public class DefaultEmailFeedbackCollector implements IFeedbackCollector {
    private final String[] recipients;

    public DefaultEmailFeedbackCollector(String... recipients) {
        this.recipients = recipients.clone();
    }

    protected String getBody(IApp app, IEnvironment environment, IDevice device) {
        return "App Version: " + app.getVersionName() + " (" + app.getVersionCode() + ")\n"
                + "Android Version: " + environment.getAndroidVersionName() + " (" + environment.getAndroidVersionCode() + ")\n"
                + "Device: " + device.getManufacturer() + " " + device.getModel() + "\n"
                + "---------------------\n\n";
    }

    @Override
    public boolean tryCollectingFeedback(Activity currentActivity, IApp app, IEnvironment environment, IDevice device) {
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, recipients)
                .putExtra(Intent.EXTRA_SUBJECT, app.getName() + " Android App Feedback")
                .putExtra(Intent.EXTRA_TEXT, getBody(app, environment, device));
        currentActivity.startActivity(Intent.createChooser(email, "Choose an email provider:"));
        return true;
    }
}
