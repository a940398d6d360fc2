// Stand-in for amplify's Play Store collector: opens the app's store page.
package com.github.stkent.amplify.feedback;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.github.stkent.amplify.IApp;
import com.github.stkent.amplify.IDevice;
import com.github.stkent.amplify.IEnvironment;

public class GooglePlayStoreFeedbackCollector implements IFeedbackCollector {
    @Override
    public boolean tryCollectingFeedback(Activity currentActivity, IApp app, IEnvironment environment, IDevice device) {
        currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + currentActivity.getPackageName())));
        return true;
    }
}
