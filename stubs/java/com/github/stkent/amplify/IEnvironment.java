// Stand-in for amplify's Android environment facts used in feedback mails.
package com.github.stkent.amplify;

public interface IEnvironment {
    String getAndroidVersionName();

    int getAndroidVersionCode();
}
