/*
 * Searches contacts for the condition and turns each hit into a ContactSearchResult. People get an
 * avatar, a highlighted name as title, their department as content and their person id.
 * Departments get only a highlighted short name, and any other IContact kind is dropped. Results
 * go out under REFRESH_SEARCH_DATA_CONTACT, with a null list for a null answer or a failure.
 * Nothing is sent when the condition is no longer active in CommonSearchEngine.
 */
package com.welbefen.kit.internal.common.search.core;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.contact.ContactDepartment;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.search.bean.CommonSearchResult;
import com.welbefen.kit.internal.common.search.bean.ContactSearchResult;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.contact.service.ContactsDataHelper;
import com.welbefen.kit.internal.core.service.SearchCallBack;

import java.util.ArrayList;
import java.util.List;

public class ContactSearchTool extends SearchTool {

    @Override
    void search(final Context context, String condition) {
        // Unlike the other tools, no showResultNum-based limit is passed and no current user is
        // checked first. The context must be an Activity, because every callback path casts it.
        ContactsDataHelper.getInstance().searchContact(condition, -1, true, null, new SearchCallBack(context, condition) {

            @Override
            public void success(Object successData) {
                super.success(successData);
                // Results for a condition cleared from the engine's list are dropped without
                // sending anything.
                if (CommonSearchEngine.getInstance().conditionListContain(getCondition())) {
                    if (successData != null) {
                        List<IContact> list = (List<IContact>) successData;
                        List<CommonSearchResult> datas = new ArrayList<CommonSearchResult>();
                        for (IContact contact : list) {
                            ContactSearchResult csr = new ContactSearchResult();
                            if (contact instanceof ContactPeople) {
                                ContactPeople cp = (ContactPeople) contact;
                                csr.setAvatarUrl(cp.getAvatar_url());
                                StringBuilder builder = new StringBuilder(cp.getPerson_name());
                                String resultStr = StringUtils.buildConditionHighlight(context, builder, getCondition(), 0);
                                // When buildConditionHighlight yields an empty string, the plain
                                // person name becomes the title.
                                if (TextUtils.isEmpty(resultStr)) {
                                    csr.setTitle(cp.getPerson_name());
                                } else {
                                    csr.setTitle(resultStr);
                                }
                                // Content is the department name; departments below get no content
                                // or avatar.
                                csr.setContent(cp.getDept_name());
                                csr.setPerson_id(cp.getPerson_id());
                                csr.setContact(contact);
                                datas.add(csr);
                            } else if (contact instanceof ContactDepartment) {
                                ContactDepartment cd = (ContactDepartment) contact;
                                StringBuilder builder = new StringBuilder(cd.getShort_name());
                                String resultStr = StringUtils.buildConditionHighlight(context, builder, getCondition(), 0);
                                if (TextUtils.isEmpty(resultStr)) {
                                    csr.setTitle(cd.getShort_name());
                                } else {
                                    csr.setTitle(resultStr);
                                }
                                csr.setContact(contact);
                                datas.add(csr);
                            }
                        }

                        sendSearchResult((Activity) context, datas, CommonSearchEngine.REFRESH_SEARCH_DATA_CONTACT);
                    } else {
                        // A null answer sends a null list rather than an empty one.
                        sendSearchResult((Activity) context, null, CommonSearchEngine.REFRESH_SEARCH_DATA_CONTACT);
                    }
                }
            }

            @Override
            public void failure(MXError error) {
                super.failure(error);
                // A failed search also sends a null list, so the receiver still hears back for the
                // contacts type.
                sendSearchResult((Activity) context, null, CommonSearchEngine.REFRESH_SEARCH_DATA_CONTACT);
            }

        });
    }

}
