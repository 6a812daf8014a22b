/*
 * shareText sends a subject and a body, adding the url on its own line when there is one.
 * shareWithImage puts the title in front of the message and hands the result to send. send chooses
 * an e-mail or a generic intent and appends the url. Every path opens the system chooser rather
 * than one fixed app.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Shares texts and images through the system's share sheet (channel 0: any app; 1: e-mail).
 */
public class ShareUtils {
    public static void shareText(Context context, String title, String message, String url) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, StringUtils.isEmpty(url) ? message : message + "\n" + url);
        context.startActivity(Intent.createChooser(send, title));
    }

    /** Shares the image's address with the message. */
    public static void shareWithImage(int channel, Context context, String title, String message, String imageUrl, CompositeDisposable disposables) {
        send(channel, context, StringUtils.isEmpty(title) ? message : title + "\n" + message, imageUrl, disposables);
    }

    public static void send(int channel, Context context, String message, String url, CompositeDisposable disposables) {
        // Any channel other than 1 takes the generic plain-text send.
        Intent send = channel == 1 ? new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")) : new Intent(Intent.ACTION_SEND).setType("text/plain");
        // A null message sends only the url.
        send.putExtra(Intent.EXTRA_TEXT, message == null ? url : message + "\n" + url);
        context.startActivity(Intent.createChooser(send, null));
    }
}
