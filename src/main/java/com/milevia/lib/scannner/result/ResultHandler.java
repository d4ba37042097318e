/*
 * Builds one insert Intent from the parsed contact fields and starts it from the held activity.
 * Single-value fields go through putExtra, which drops null and empty strings. List fields are
 * read through at and first, which turn a null array or a missing index into null. Type labels are
 * mapped to ContactsContract type constants before they are stored beside their values.
 */
package com.milevia.lib.scannner.result;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;

import java.util.ArrayList;

/**
 * Hands a scanned contact card to the platform's contact editor (ACTION_INSERT with the
 * ContactsContract.Intents.Insert extras), where the user confirms and saves it.
 */
public class ResultHandler {

    /**
     * PHONE_KEYS and PHONE_TYPE_KEYS are parallel: index i of one pairs with index i of the other,
     * and their length of three caps how many phones are stored. The e-mail pair below works the
     * same way.
     */
    private static final String[] PHONE_KEYS = {ContactsContract.Intents.Insert.PHONE,
            ContactsContract.Intents.Insert.SECONDARY_PHONE, ContactsContract.Intents.Insert.TERTIARY_PHONE};
    private static final String[] PHONE_TYPE_KEYS = {ContactsContract.Intents.Insert.PHONE_TYPE,
            ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE};
    private static final String[] EMAIL_KEYS = {ContactsContract.Intents.Insert.EMAIL,
            ContactsContract.Intents.Insert.SECONDARY_EMAIL, ContactsContract.Intents.Insert.TERTIARY_EMAIL};
    private static final String[] EMAIL_TYPE_KEYS = {ContactsContract.Intents.Insert.EMAIL_TYPE,
            ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE, ContactsContract.Intents.Insert.TERTIARY_EMAIL_TYPE};

    private final Activity activity;

    public ResultHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * Any argument may be null. The first name, the first address and up to three phones and e-mails
     * go into the named extras, urls in as website rows; nicknames, birthday and geo have no extra.
     */
    public void addContact(String[] names, String[] nicknames, String pronunciation, String[] phoneNumbers, String[] phoneTypes,
                           String[] emails, String[] emailTypes, String note, String instantMessenger, String[] addresses,
                           String[] addressTypes, String org, String title, String[] urls, String birthday, String[] geo) {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        putExtra(intent, ContactsContract.Intents.Insert.NAME, first(names));
        putExtra(intent, ContactsContract.Intents.Insert.PHONETIC_NAME, pronunciation);
        if (phoneNumbers != null) {
            // Phones past the third are dropped. Numbers are put as given, even null or empty, and
            // a missing type label maps to TYPE_OTHER.
            for (int i = 0; i < phoneNumbers.length && i < PHONE_KEYS.length; i++) {
                intent.putExtra(PHONE_KEYS[i], phoneNumbers[i]);
                intent.putExtra(PHONE_TYPE_KEYS[i], phoneType(at(phoneTypes, i)));
            }
        }
        if (emails != null) {
            for (int i = 0; i < emails.length && i < EMAIL_KEYS.length; i++) {
                intent.putExtra(EMAIL_KEYS[i], emails[i]);
                intent.putExtra(EMAIL_TYPE_KEYS[i], emailType(at(emailTypes, i)));
            }
        }
        putExtra(intent, ContactsContract.Intents.Insert.NOTES, note);
        putExtra(intent, ContactsContract.Intents.Insert.IM_HANDLE, instantMessenger);
        // Only the first address and the first address type are used, and the type is added only
        // when an address exists.
        String address = first(addresses);
        if (address != null) {
            intent.putExtra(ContactsContract.Intents.Insert.POSTAL, address);
            intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, addressType(first(addressTypes)));
        }
        putExtra(intent, ContactsContract.Intents.Insert.COMPANY, org);
        putExtra(intent, ContactsContract.Intents.Insert.JOB_TITLE, title);
        // Each url becomes its own Website row in the DATA list, so all of them reach the editor,
        // unlike phones and e-mails.
        if (urls != null && urls.length > 0) {
            ArrayList<ContentValues> data = new ArrayList<>();
            for (String url : urls) {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Website.URL, url);
                data.add(values);
            }
            intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
        }
        activity.startActivity(intent);
    }

    private static void putExtra(Intent intent, String key, String value) {
        if (value != null && !value.isEmpty()) {
            intent.putExtra(key, value);
        }
    }

    private static String first(String[] values) {
        return at(values, 0);
    }

    private static String at(String[] values, int index) {
        // Negative indexes are not checked; callers only pass 0 or a loop index.
        return values == null || index >= values.length ? null : values[index];
    }

    /**
     * Maps a vCard-style type label ("WORK", "HOME", "CELL", "FAX", ...) to a Phone type.
     */
    private static int phoneType(String label) {
        // Matching is by substring on the upper-cased label, so test order decides mixed labels.
        // "WORK,FAX" hits FAX first and gives TYPE_FAX_WORK, "HOME;FAX" gives TYPE_FAX_HOME, and
        // "WORK CELL" gives TYPE_MOBILE because CELL is tested before WORK.
        String type = label == null ? "" : label.toUpperCase();
        if (type.contains("FAX")) {
            return type.contains("HOME") ? ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME : ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
        } else if (type.contains("CELL") || type.contains("MOBILE")) {
            return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        } else if (type.contains("PAGER")) {
            return ContactsContract.CommonDataKinds.Phone.TYPE_PAGER;
        } else if (type.contains("WORK")) {
            return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        } else if (type.contains("HOME")) {
            return ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
        } else if (type.contains("MAIN")) {
            return ContactsContract.CommonDataKinds.Phone.TYPE_MAIN;
        }
        return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
    }

    private static int emailType(String label) {
        // Same substring matching: WORK wins when both WORK and HOME appear, so "HOME,WORK" gives
        // TYPE_WORK. Anything else, including null, is TYPE_OTHER.
        String type = label == null ? "" : label.toUpperCase();
        if (type.contains("WORK")) {
            return ContactsContract.CommonDataKinds.Email.TYPE_WORK;
        } else if (type.contains("HOME")) {
            return ContactsContract.CommonDataKinds.Email.TYPE_HOME;
        } else if (type.contains("CELL") || type.contains("MOBILE")) {
            return ContactsContract.CommonDataKinds.Email.TYPE_MOBILE;
        }
        return ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
    }

    private static int addressType(String label) {
        // Only WORK and HOME are told apart; null or any other label is TYPE_OTHER.
        String type = label == null ? "" : label.toUpperCase();
        if (type.contains("WORK")) {
            return ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
        } else if (type.contains("HOME")) {
            return ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
        }
        return ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
    }
}
