// Stand-in for amplify's app facts used in feedback mails.
package com.github.stkent.amplify;

public interface IApp {
    String getName();

    String getVersionName();

    long getVersionCode();
}
