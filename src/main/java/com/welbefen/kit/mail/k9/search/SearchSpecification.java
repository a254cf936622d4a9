package com.welbefen.kit.mail.k9.search;

import java.io.Serializable;

/**
 * The parts a message search is made of: conditions on message fields joined by AND and OR.
 */
public interface SearchSpecification extends Serializable {

    /**
     * Stands for every account in place of an account UUID.
     */
    String ALL_ACCOUNTS = "allAccounts";

    /**
     * How a field is compared with the condition's value.
     */
    enum Attribute {
        /** The field holds the value anywhere, ignoring case (for ASCII letters). */
        CONTAINS,
        /**
         * The field must equal the value, compared with SQL "=".
         */
        EQUALS
    }

    /**
     * The message fields a condition can test.
     */
    enum Searchfield {
        /**
         * FOLDER and MESSAGE_CONTENTS get their own SQL. Every other field maps to one column of
         * the messages table.
         */
        SUBJECT, SENDER, TO, CC, BCC, MESSAGE_CONTENTS, PREVIEW, FOLDER, READ, FLAGGED
    }

    /**
     * One test on one field, e.g. SUBJECT CONTAINS "report".
     */
    class SearchCondition implements Serializable {
        /**
         * Fields are final, so a condition cannot change once it is in a search tree.
         */
        public final Searchfield field;
        public final Attribute attribute;
        public final String value;

        public SearchCondition(Searchfield field, Attribute attribute, String value) {
            this.field = field;
            this.attribute = attribute;
            this.value = value;
        }
    }

    /**
     * A tree of conditions: a leaf holds one condition, an inner node joins its two children
     * with AND or OR.
     */
    class ConditionsTreeNode implements Serializable {
        public enum Operator {
            /**
             * CONDITION marks a leaf, which has a condition and no children. AND and OR nodes have
             * two children and no condition.
             */
            AND, OR, CONDITION
        }

        public final Operator operator;
        public final SearchCondition condition;
        public final ConditionsTreeNode left;
        public final ConditionsTreeNode right;

        public ConditionsTreeNode(SearchCondition condition) {
            this.operator = Operator.CONDITION;
            this.condition = condition;
            this.left = null;
            this.right = null;
        }

        public ConditionsTreeNode(Operator operator, ConditionsTreeNode left, ConditionsTreeNode right) {
            this.operator = operator;
            this.condition = null;
            this.left = left;
            this.right = right;
        }
    }
}
