/*
 * Serves a small in-memory contact list as a content provider. Tests fill it with add and read it
 * back with phoneOf, while the app lists and adds contacts through query and insert. Names are
 * keyed by id and phones are held as id–number pairs, so a phone row joins to its name by id.
 * query returns every row and ignores projection, selection and sort; delete and update change
 * nothing.
 */
package com.welbefen.client;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's phone book as a test hands it in (the host's contacts provider): contacts with a name and
 * phone numbers, listed and added through the ContactsContract URIs the app uses.
 */
public class HostPhoneBook extends ContentProvider {

    /** Names by contact id (raw contacts and contacts are one here). */
    final Map<Long, String> names = new LinkedHashMap<>();

    /** Phone numbers: {contact id, number}. */
    final List<Object[]> phones = new ArrayList<>();

    /**
     * Shared by add and by raw-contact inserts and starting at 1, so ids never repeat across the
     * two.
     */
    private long nextId = 1;

    public void add(String name, String phone) {
        long id = nextId++;
        names.put(id, name);
        phones.add(new Object[]{id, phone});
    }

    public String phoneOf(String name) {
        // Returns the number of the first contact, in insertion order, that has this name and a
        // phone. A contact with several numbers gives its first one; no match gives null.
        for (Map.Entry<Long, String> e : names.entrySet()) {
            for (Object[] p : phones) {
                if (e.getValue().equals(name) && p[0].equals(e.getKey())) {
                    return (String) p[1];
                }
            }
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Paths starting with /data/phones list phone rows; any other path lists contacts. Ids are
        // written as strings in both.
        if (uri.getPath().startsWith("/data/phones")) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (Object[] p : phones) {
                c.addRow(new Object[]{String.valueOf(p[0]), p[1]});
            }
            return c;
        }
        MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
        for (Map.Entry<Long, String> e : names.entrySet()) {
            c.addRow(new Object[]{String.valueOf(e.getKey()), e.getValue()});
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A raw-contact insert only reserves an id with an empty name. The name and numbers arrive
        // in later data inserts that carry this id.
        if (uri.getPath().startsWith("/raw_contacts")) {
            long id = nextId++;
            names.put(id, "");
            return ContentUris.withAppendedId(uri, id);
        }
        // A data insert must carry RAW_CONTACT_ID, since the Long is unboxed here.
        long id = values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
        String kind = values.getAsString(ContactsContract.Data.MIMETYPE);
        // A name row replaces the contact's name, while a phone row appends, so a contact can hold
        // several numbers. Other kinds are dropped, but a URI with the id is still returned.
        if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(kind)) {
            names.put(id, values.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
        } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(kind)) {
            phones.add(new Object[]{id, values.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER)});
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
