/*
 * Stand-in for Firebase Cloud Messaging's message (it talks to Google's servers through the Play
 * services app, neither of which this host has): the app only names the type.
 */
package com.google.firebase.messaging;

public final class RemoteMessage {

    private RemoteMessage() {
    }
}
