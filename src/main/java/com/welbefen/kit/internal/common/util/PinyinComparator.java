/*
 * Orders contacts by their short pinyin, compared in lower case, for sorting. Every IContact
 * passed in must be a ContactPeople, or the cast throws ClassCastException.
 */
package com.welbefen.kit.internal.common.util;

import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.IContact;

import java.util.Comparator;

public class PinyinComparator implements Comparator<IContact> {

   @Override
   public int compare(IContact t01, IContact t02) {
      String pinyin = ((ContactPeople) t01).getShort_pinyin();
      String otherPinyin = ((ContactPeople) t02).getShort_pinyin();

      // Null values are ranked after all non-null values.
      if (pinyin == null || otherPinyin == null) {
         return pinyin == null ? (otherPinyin == null ? 0 : 1) : -1;
      }

      pinyin = pinyin.toLowerCase();
      otherPinyin = otherPinyin.toLowerCase();

      // Blank values that are not null, such as "  ", sort before every non-blank value, unlike
      // nulls.
      if (isEmpty(pinyin) && isEmpty(otherPinyin)) {
         return 0;
      } else if (isEmpty(pinyin)) {
         return -1;
      } else if (isEmpty(otherPinyin)) {
         return 1;
      } else {
         // Compares by UTF-16 code unit after lower-casing, so "ZS" sorts after "ls".
         return pinyin.compareTo(otherPinyin);
      }

   }

   /**
    * Only called with non-null strings, because nulls return earlier.
    */
   private boolean isEmpty(String aString) {
      if ("".equals(aString.trim())) {
         return true;
      }
      return false;
   }
}
