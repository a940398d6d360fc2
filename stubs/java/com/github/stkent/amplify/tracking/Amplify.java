// Stand-in for amplify's feedback prompt: keeps the collectors and asks, in the prompt view, whether the user enjoys the app,
// then for a rating (positive collectors) or for feedback (critical collectors); once answered or declined it is not shown again.
package com.github.stkent.amplify.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import com.github.stkent.amplify.IApp;
import com.github.stkent.amplify.IDevice;
import com.github.stkent.amplify.IEnvironment;
import com.github.stkent.amplify.feedback.IFeedbackCollector;
import com.github.stkent.amplify.prompt.DefaultLayoutPromptView;

public final class Amplify {
    private static final String PREFERENCES = "amplify", ANSWERED = "answered";
    private static Amplify sharedInstance;
    private final Application app;
    private IFeedbackCollector[] positiveFeedbackCollectors = {};
    private IFeedbackCollector[] criticalFeedbackCollectors = {};

    private Amplify(Application app) {
        this.app = app;
    }

    public static synchronized Amplify initSharedInstance(Application app) {
        if (sharedInstance == null) sharedInstance = new Amplify(app);
        return sharedInstance;
    }

    public static Amplify getSharedInstance() {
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

    /**
     * Adds no rules in this stub, unlike amplify, whose default rules hold the prompt back until
     * they are met; here promptIfReady asks every time until an answer is stored.
     */
    public Amplify applyAllDefaultRules() {
        return this;
    }

    public void promptIfReady(final DefaultLayoutPromptView promptView) {
        if (app.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(ANSWERED, false))
            return;
        final String name = app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
        promptView.ask("Enjoying " + name + "?", "Yes", "No", new Runnable() {
            @Override
            public void run() {
                promptView.ask("Would you rate " + name + " in the store?", "Rate it", "Not now",
                        answer(promptView, positiveFeedbackCollectors), answer(promptView, null));
            }
        }, new Runnable() {
            @Override
            public void run() {
                promptView.ask("Would you tell us what to improve?", "Send feedback", "Not now",
                        answer(promptView, criticalFeedbackCollectors), answer(promptView, null));
            }
        });
    }

    /** Hides the prompt for good, then lets the first collector that can take the feedback do so. */
    private Runnable answer(final DefaultLayoutPromptView promptView, final IFeedbackCollector[] collectors) {
        return new Runnable() {
            @Override
            public void run() {
                app.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(ANSWERED, true).apply();
                promptView.setVisibility(View.GONE);
                if (collectors == null)
                    return;
                Context context = promptView.getContext();
                while (!(context instanceof Activity))
                    context = ((ContextWrapper) context).getBaseContext();
                IApp appFacts = appFacts();
                IEnvironment environment = environment();
                IDevice device = device();
                for (IFeedbackCollector collector : collectors)
                    if (collector.tryCollectingFeedback((Activity) context, appFacts, environment, device))
                        return;
            }
        };
    }

    private IApp appFacts() {
        final PackageManager pm = app.getPackageManager();
        final PackageInfo info;
        try {
            info = pm.getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return new IApp() {
            @Override
            public String getName() {
                return app.getApplicationInfo().loadLabel(pm).toString();
            }

            @Override
            public String getVersionName() {
                return info.versionName;
            }

            @Override
            public long getVersionCode() {
                return info.versionCode;
            }
        };
    }

    private static IEnvironment environment() {
        return new IEnvironment() {
            @Override
            public String getAndroidVersionName() {
                return Build.VERSION.RELEASE;
            }

            @Override
            public int getAndroidVersionCode() {
                return Build.VERSION.SDK_INT;
            }
        };
    }

    private static IDevice device() {
        return new IDevice() {
            @Override
            public String getManufacturer() {
                return Build.MANUFACTURER;
            }

            @Override
            public String getModel() {
                return Build.MODEL;
            }
        };
    }
}
