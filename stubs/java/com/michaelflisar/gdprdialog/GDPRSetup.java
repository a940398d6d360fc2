// Stand-in for GDPRDialog's GDPRSetup: the dialog uses the networks, policy link, theme and force-selection; the other options are accepted and not used.
package com.michaelflisar.gdprdialog;

import android.text.TextUtils;

import java.util.LinkedHashSet;
import java.util.Set;

public class GDPRSetup {
    private final GDPRNetwork[] networks;
    String policyLink;
    boolean forceSelection;
    int customDialogTheme;

    public GDPRSetup(GDPRNetwork... networks) {
        this.networks = networks;
    }

    String networkNames() {
        Set<String> names = new LinkedHashSet<>();
        for (GDPRNetwork network : networks) names.add(network.name);
        return TextUtils.join(", ", names);
    }

    public GDPRSetup withPrivacyPolicy(String policyLink) {
        this.policyLink = policyLink;
        return this;
    }

    public GDPRSetup withForceSelection(boolean forceSelection) {
        this.forceSelection = forceSelection;
        return this;
    }

    public GDPRSetup withCustomDialogTheme(int theme) {
        customDialogTheme = theme;
        return this;
    }

    public GDPRSetup withAllowNoConsent(boolean allowNoConsent) {
        return this;
    }

    public GDPRSetup withBottomSheet(boolean useBottomSheet) {
        return this;
    }

    public GDPRSetup withCheckRequestLocation(GDPRLocationCheck... locationChecks) {
        return this;
    }

    public GDPRSetup withCheckRequestLocationTimeouts(int readTimeout, int connectTimeout) {
        return this;
    }

    public GDPRSetup withExplicitAgeConfirmation(boolean explicitAgeConfirmation) {
        return this;
    }

    public GDPRSetup withLoadAdMobNetworks(String... publisherIds) {
        return this;
    }

    public GDPRSetup withShortQuestion(boolean shortQuestion) {
        return this;
    }

    public GDPRSetup withShowPaidOrFreeInfoText(boolean show) {
        return this;
    }
}
