// Stand-in for amplify's feedback collector: called when the user chose to give feedback.
package com.github.stkent.amplify.feedback;

import android.app.Activity;

import com.github.stkent.amplify.IApp;
import com.github.stkent.amplify.IDevice;
import com.github.stkent.amplify.IEnvironment;

public interface IFeedbackCollector {
    boolean tryCollectingFeedback(Activity currentActivity, IApp app, IEnvironment environment, IDevice device);
}
