package com.melvovio.app.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class IntentUtils {
    /** Opens the web address in the browser. */
    public static void openUrl(android.content.Context activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            AppLogger.LogWriter.log("IntentUtils", "no browser for " + url);
        }
    }

    /** Opens the web address from the screen; the title is not shown by the browser. */
    public static void openUrl(androidx.fragment.app.Fragment fragment, String url, String title) {
        openUrl(fragment.requireContext(), url);
    }

    /** A new e-mail to the address. */
    public static void sendEmail(android.app.Activity activity, String address) {
        start(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
    }

    /** Dials the number (the user places the call). */
    public static void callPhone(android.app.Activity activity, String number, androidx.fragment.app.Fragment fragment) {
        start(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number))));
    }

    /** The address book's new contact, filled in. */
    public static void addContact(android.app.Activity activity, String name, String phone, String email, String address) {
        start(activity, new Intent(android.provider.ContactsContract.Intents.Insert.ACTION).setType(android.provider.ContactsContract.RawContacts.CONTENT_TYPE)
                .putExtra(android.provider.ContactsContract.Intents.Insert.NAME, name).putExtra(android.provider.ContactsContract.Intents.Insert.PHONE, phone)
                .putExtra(android.provider.ContactsContract.Intents.Insert.EMAIL, email)
                .putExtra(android.provider.ContactsContract.Intents.Insert.POSTAL, address));
    }

    /** The address on a map. */
    public static void showAddress(android.app.Activity activity, String address) {
        start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address))));
    }

    /** The document (its web address) in an app that shows it. */
    public static void openDocument(android.app.Activity activity, String link) {
        openUrl(activity, link);
    }

    private static void start(android.app.Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.LogWriter.log("IntentUtils", "no app for " + intent);
        }
    }
}
