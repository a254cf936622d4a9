package com.welbefen.kit.internal.common.bean;

import java.text.Collator;
import java.util.Locale;

/**
 * A contact of the phone's address book. Contacts sort by name the way Chinese names sort (by
 * pinyin), so those with the same first letter stand together.
 */
public class LocalContact implements Comparable<LocalContact> {

    private String id;
    private String name;
    private String phone;
    private int phoneType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getPhoneType() {
        return phoneType;
    }

    public void setPhoneType(int phoneType) {
        this.phoneType = phoneType;
    }

    @Override
    public int compareTo(LocalContact other) {
        // A null name counts as empty text, which sorts before any name.
        String a = name == null ? "" : name;
        String b = other.name == null ? "" : other.name;
        // The Locale.CHINA collator orders Chinese names by pinyin; equal names compare as 0.
        return Collator.getInstance(Locale.CHINA).compare(a, b);
    }
}
