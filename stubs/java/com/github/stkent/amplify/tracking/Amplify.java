// Stand-in for amplify's feedback prompt set-up: keeps the collectors; this app shows no prompt view, so nothing asks for feedback.
package com.github.stkent.amplify.tracking;

import android.app.Application;

import com.github.stkent.amplify.feedback.IFeedbackCollector;

public final class Amplify {
    private static Amplify sharedInstance;
    private IFeedbackCollector[] positiveFeedbackCollectors = {};
    private IFeedbackCollector[] criticalFeedbackCollectors = {};

    public static synchronized Amplify initSharedInstance(Application app) {
        if (sharedInstance == null) sharedInstance = new Amplify();
        return sharedInstance;
    }

    public Amplify setPositiveFeedbackCollectors(IFeedbackCollector... collectors) {
        positiveFeedbackCollectors = collectors;
        return this;
    }

    public Amplify setCriticalFeedbackCollectors(IFeedbackCollector... collectors) {
        criticalFeedbackCollectors = collectors;
        return this;
    }

    public Amplify applyAllDefaultRules() {
        return this;
    }
}
