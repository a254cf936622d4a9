/*
 * Reads the device's contacts into LocalContact objects, checks whether a phone number is already
 * stored, and writes new contacts through the contacts provider. Callers share one instance from
 * getInstance. Loading runs two queries: one over all contacts keyed by id, then one over phone
 * rows for those ids. Writing goes from addContact through saveContactsToMobile, which cuts the
 * list into groups of 200 and sends each group as one batch, or through saveContactWithTwoPhones
 * when both numbers are given. Provider errors on both paths are printed and not thrown to the
 * caller.
 */
package com.welbefen.kit.internal.core.service;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.welbefen.kit.internal.common.bean.LocalContact;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LocalContactService {

    private static LocalContactService instance;

    private ArrayList<LocalContact> localMBContactList = new ArrayList<LocalContact>();

    private Object mLock = new Object();// 通信录获取锁

    private String TAG = LocalContactService.class.getSimpleName();

    private LocalContactService() {

    }

    /**
     * Creates the instance lazily on first call, then returns that same object on every later
     * call.
     */
    public static LocalContactService getInstance() {
        if (instance == null) {
            instance = new LocalContactService();
        }
        return instance;
    }

    /**
     * The method is synchronized on the instance and also takes mLock, so only one load runs at a
     * time. The result is built fresh from the map on each call.
     */
    public synchronized List<LocalContact> loadLocalSimpleMBContactsList(Context context) {
        synchronized (mLock) {
            localMBContactList.clear();
            // Maps contact id to its LocalContact so phone rows from the second query can be
            // matched back to their contact.
            Map<String, LocalContact> maps = new ArrayMap<String, LocalContact>();
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(Contacts.CONTENT_URI, null, null, null, null);
            Cursor phonesCursor = null;
            try {
                if (cursor.isBeforeFirst()) {
                    // Collects the contact ids as a comma-joined list, for example "3,7,12," for
                    // the IN clause of the phone query.
                    StringBuffer sb = new StringBuffer();
                    while (cursor.moveToNext()) {
                        LocalContact contact = new LocalContact();
                        String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
                        contact.setName(name);
                        String id = cursor.getString(cursor.getColumnIndex(Contacts._ID));
                        contact.setId(id);
                        maps.put(id, contact);
                        sb.append(id);
                        sb.append(",");
                    }
                    // The substring drops the trailing comma, so "3,7,12," becomes "in(3,7,12)".
                    phonesCursor = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID
                            + " in(" + sb.substring(0, sb.length() - 1) + ")", null, null);

                    while (phonesCursor.moveToNext()) {
                        String contactId = phonesCursor.getString(phonesCursor
                                .getColumnIndex(Phone.CONTACT_ID));
                        String number = phonesCursor.getString(phonesCursor
                                .getColumnIndex(Phone.NUMBER));
                        // Each phone row replaces the contact's phone, so a contact with several
                        // numbers keeps the last one the cursor returns. Numbers are stored after
                        // trimPhoneNumber has removed their spaces.
                        maps.get(contactId).setPhone(trimPhoneNumber(number));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Both cursors are closed here whether the queries succeed or throw.
                if (cursor != null) {
                    cursor.close();
                }
                if (phonesCursor != null) {
                    phonesCursor.close();
                }
            }

            // The list's order follows the map's values, not the order of the contacts query.
            return new ArrayList<LocalContact>(maps.values());
        }
    }

    /**
     * Queries the phone filter URI for the given number and returns true if at least one row
     * matches.
     */
    public boolean checkContactExists(Context context, String name, String phone) {
        Uri uri = Uri.parse("content://com.android.contacts/data/phones/filter/" + phone);
        Cursor c = context.getContentResolver().query(uri, new String[] {
                "display_name"
        }, null, null, null);
        // The cursor is closed before returning on both the match path and the no-match path.
        if (c != null && c.moveToFirst()) {
            c.close();
            return true;
        }
        if (c != null) {
            c.close();
        }
        return false;
    }

    private void saveContactsSubListToMobile(Context context, List<LocalContact> sublist) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (LocalContact contact : sublist) {
            // Records where this contact's raw-contact insert will sit in the batch. Each contact
            // adds three operations, so the second contact in a batch gets index 3, and its name
            // and phone rows point back to that result.
            int rawContactInsertIndex = operations.size();

            // Inserts a raw contact with no account type or name. The yield flag lets the provider
            // pause between operations during a large batch.
            operations.add(ContentProviderOperation.newInsert(
                    ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .withYieldAllowed(true).build());
            // The back reference puts the id created by the insert at rawContactInsertIndex into
            // RAW_CONTACT_ID, tying the name row to its raw contact.
            operations.add(ContentProviderOperation
                    .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                            rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                            contact.getName())
                    .withYieldAllowed(true).build());
            // Adds the phone row using the contact's own number and the phone type chosen in
            // addContact.
            operations.add(ContentProviderOperation
                    .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                            rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.getPhone())
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                            contact.getPhoneType())
                    .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, "").withYieldAllowed(
                            true).build());
        }
        ContentProviderResult[] results = null;
        try {
            // All of the sublist's operations are applied in a single applyBatch call.
            results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
                    operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        // results stays null when applyBatch threw, and then nothing is logged.
        if (results != null) {
            for (ContentProviderResult contentProviderResult : results) {
                Log.i("UpdateToDB", contentProviderResult.toString());
            }
        }

    }

    /**
     * add contact to mobile
     * 
     * @param context
     * @param dataList
     */
    private void saveContactsToMobile(Context context, List<LocalContact> dataList) {
        // Groups of at most 200 keep each batch bounded. An empty input gives no groups, so
        // nothing is written.
        List<List<LocalContact>> groupList = generateFileGriditemList(dataList, 200);
        for (List<LocalContact> localContacts : groupList) {
            saveContactsSubListToMobile(context, localContacts);
        }
    }

    /**
     * Splits list into chunks of size number. For example, 450 items with number 200 give
     * itemCount 2 and remainCount 50, which yields chunks of 200, 200 and 50.
     */
    private List<List<LocalContact>> generateFileGriditemList(List<LocalContact> list, int number) {
        List<List<LocalContact>> gridList = new ArrayList<List<LocalContact>>();
        int itemCount = list.size() / number;
        int remainCount = list.size() % number;
        for (int i = 0; i < itemCount; i++) {
            List<LocalContact> item = new ArrayList<LocalContact>();
            for (int j = 0; j < number; j++) {
                item.add(list.get(i * number + j));
            }
            gridList.add(item);
        }
        List<LocalContact> item = new ArrayList<LocalContact>();
        for (int i = 0; i < remainCount; i++) {
            item.add(list.get(number * itemCount + i));
        }
        // The remainder chunk is only added when it is non-empty, so a list whose size is an exact
        // multiple of number gets no empty final chunk.
        if (!item.isEmpty()) {
            gridList.add(item);
        }
        return gridList;
    }

    /**
     * Writes one contact. If only the mobile number or only the home number is given, it is saved
     * with that type. If neither is given, the contact is saved with the name and the phone fields
     * LocalContact already holds.
     */
    public void addContact(Context context, String name, String phone, String homePhone) {
        LocalContact localContact = new LocalContact();
        localContact.setName(name);
        if (phone != null && !"".equals(phone)) {
            localContact.setPhoneType(Phone.TYPE_MOBILE);
            localContact.setPhone(phone);
        }
        // When both numbers are given, one contact is written holding both the mobile and the
        // home number.
        if (homePhone != null && !"".equals(homePhone)) {
            if (phone != null && !"".equals(phone)) {
                saveContactWithTwoPhones(context, name, phone, homePhone);
                return;
            }
            localContact.setPhoneType(Phone.TYPE_HOME);
            localContact.setPhone(homePhone);
        }
        List<LocalContact> list = new ArrayList<LocalContact>();
        list.add(localContact);
        saveContactsToMobile(context, list);
    }

    /**
     * Builds one raw contact that holds a name row and two phone rows. Every data row
     * back-references index 0, which is the raw-contact insert at the head of this batch.
     */
    private void saveContactWithTwoPhones(Context context, String name, String phone,
            String homePhone) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        operations.add(ContentProviderOperation.newInsert(
                ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                .build());
        // numbers and types line up by position, so the mobile number is stored as TYPE_MOBILE and
        // the home number as TYPE_HOME.
        String[] numbers = { phone, homePhone };
        int[] types = { Phone.TYPE_MOBILE, Phone.TYPE_HOME };
        for (int i = 0; i < numbers.length; i++) {
            operations.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, numbers[i])
                    .withValue(Phone.TYPE, types[i])
                    .withValue(Phone.LABEL, "").build());
        }
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" for null or whitespace-only input. Otherwise it trims the ends and removes every
     * space, so " 138 0013 " becomes "1380013". Other whitespace inside the number, such as tabs,
     * is kept.
     */
    private String trimPhoneNumber(String phoneNumber) {
        if (phoneNumber == null) {
            return "";
        }
        if (TextUtils.isEmpty(phoneNumber.trim())) {
            return phoneNumber.trim();
        }

        return phoneNumber.trim().replaceAll(" ", "");
    }
}
