package com.m123.chat.android.library.application;

import com.google.firebase.FirebaseApp;

/**
 * The manifest's ChatApplication as Robolectric runs it (it picks this Test-prefixed class). On a
 * device, Firebase's own content provider initializes the default FirebaseApp before the
 * application starts; Robolectric does not run that provider, so this does what it does.
 */
public class TestChatApplication extends ChatApplication {

    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
