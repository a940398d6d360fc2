// Stand-in for GDPRDialog's GDPRNetwork: a service named in the consent dialog.
package com.michaelflisar.gdprdialog;

public class GDPRNetwork {
    final String name;

    public GDPRNetwork(String name) {
        this.name = name;
    }
}
