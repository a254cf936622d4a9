package com.welbefen.kit.api.callback;

import com.welbefen.kit.api.bean.AddressContact;

import java.util.List;

/**
 * Gets the phone-book contacts the user picked.
 */
public interface AddressContactsCallback extends MXApiCallback {

    void onResult(List<AddressContact> contacts);
}
