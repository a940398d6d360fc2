// Stand-in for amplify's device facts used in feedback mails.
package com.github.stkent.amplify;

public interface IDevice {
    String getManufacturer();

    String getModel();
}
