// Stand-in for GDPRDialog's GDPRPreperationData: what the consent check found out before asking (the location).
package com.michaelflisar.gdprdialog.helper;

import com.michaelflisar.gdprdialog.GDPRLocation;

public class GDPRPreperationData {
    private GDPRLocation location = GDPRLocation.UNDEFINED;

    public GDPRLocation getLocation() {
        return location;
    }

    public void updateLocation(GDPRLocation location) {
        this.location = location;
    }
}
