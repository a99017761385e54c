/*
 * Stand-in for the push-messaging plug-in's service object, which the game receives and calls.
 */
package com.androidnative.gcm;

public class ANCloudMessageService {
    private static ANCloudMessageService instance;

    public static ANCloudMessageService GetInstance() {
        if (instance == null) {
            instance = new ANCloudMessageService();
        }
        return instance;
    }
}
