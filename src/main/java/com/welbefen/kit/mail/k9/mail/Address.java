package com.welbefen.kit.mail.k9.mail;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * One e-mail address with an optional display name ("personal"). Lists of addresses are kept in
 * the local store as one header-style text, e.g. {@code "Ann <ann@a.com>, bob@b.com"}.
 */
public class Address {
    private final String mAddress;
    private final String mPersonal;

    public Address(String address, String personal) {
        mAddress = address;
        // An empty display name is stored as null, so toString and callers only need to test for
        // null.
        mPersonal = TextUtils.isEmpty(personal) ? null : personal;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getPersonal() {
        return mPersonal;
    }

    /**
     * Parses a list of addresses typed by a user or read from a header that is already decoded;
     * what cannot be parsed is left out. Never null.
     */
    public static Address[] parseUnencoded(String addressList) {
        List<Address> addresses = new ArrayList<Address>();
        if (!TextUtils.isEmpty(addressList)) {
            try {
                // Passing false selects non-strict parsing, which tolerates how users type lists.
                // Entries with no address part are skipped.
                for (InternetAddress a : InternetAddress.parseHeader(addressList, false)) {
                    if (!TextUtils.isEmpty(a.getAddress())) {
                        addresses.add(new Address(a.getAddress(), a.getPersonal()));
                    }
                }
            } catch (AddressException e) {
                // nothing usable in the text
            }
        }
        // If parsing throws, nothing has been added, so bad text gives an empty array, not a
        // partial one.
        return addresses.toArray(new Address[addresses.size()]);
    }

    /**
     * Reads a list written by {@link #pack}.
     */
    public static Address[] unpack(String packedList) {
        // Packed lists are plain header text, so reading them back uses the same lenient parser as
        // user input.
        return parseUnencoded(packedList);
    }

    /**
     * Null gives null and an empty array gives "". Entries are joined with ", " in their toString
     * form.
     */
    public static String pack(Address[] addresses) {
        if (addresses == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Address address : addresses) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(address.toString());
        }
        return sb.toString();
    }

    public InternetAddress toInternetAddress() throws UnsupportedEncodingException {
        return new InternetAddress(mAddress, mPersonal, "UTF-8");
    }

    /**
     * The address, with the display name in front when there is one: {@code "Ann <ann@a.com>"}.
     */
    @Override
    public String toString() {
        if (mPersonal == null) {
            return mAddress;
        }
        try {
            // InternetAddress quotes a display name that holds commas or other special characters,
            // so a packed list still splits in the right places when read back.
            return new InternetAddress(mAddress, mPersonal, "UTF-8").toUnicodeString();
        } catch (UnsupportedEncodingException e) {
            return mPersonal + " <" + mAddress + ">";
        }
    }
}
