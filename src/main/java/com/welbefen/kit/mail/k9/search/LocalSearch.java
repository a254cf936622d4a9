package com.welbefen.kit.mail.k9.search;

import java.util.ArrayList;
import java.util.List;

/**
 * A search over the messages stored on the device: which accounts, and which conditions the
 * messages must meet. Each {@link #and}/{@link #or} joins the new condition with everything
 * added before, so or(A), or(B), and(C) means (A OR B) AND C.
 */
public class LocalSearch implements SearchSpecification {
    private final String mName;
    private boolean mManualSearch;
    /**
     * Accounts keep the order they were added in, without duplicates.
     */
    private final List<String> mAccountUuids = new ArrayList<String>();
    private ConditionsTreeNode mConditions;

    public LocalSearch(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public boolean isManualSearch() {
        return mManualSearch;
    }

    /**
     * Marks a search the user typed, as opposed to one opening a folder.
     */
    public void setManualSearch(boolean manualSearch) {
        mManualSearch = manualSearch;
    }

    /**
     * Limits the search to this account (more calls allow more accounts); {@link #ALL_ACCOUNTS}
     * allows every account.
     */
    public void addAccountUuid(String uuid) {
        if (!mAccountUuids.contains(uuid)) {
            mAccountUuids.add(uuid);
        }
    }

    /**
     * The accounts searched; empty or holding {@link #ALL_ACCOUNTS} means all.
     */
    public List<String> getAccountUuids() {
        // This is the live list, so changes made through it change the search.
        return mAccountUuids;
    }

    public boolean searchAllAccounts() {
        return mAccountUuids.isEmpty() || mAccountUuids.contains(ALL_ACCOUNTS);
    }

    /**
     * Limits the search to messages in the folder with this name.
     */
    public void addAllowedFolder(String name) {
        // The folder condition is ANDed with everything added before it.
        and(new SearchCondition(Searchfield.FOLDER, Attribute.EQUALS, name));
    }

    /**
     * The name of the one folder the search is limited to, or null.
     */
    public String getFolderName() {
        // This is the first FOLDER condition in the tree, left before right, whatever operators
        // join it. After or(FOLDER a), or(FOLDER b) it returns "a".
        return findFolder(mConditions);
    }

    private static String findFolder(ConditionsTreeNode node) {
        if (node == null) {
            return null;
        }
        if (node.operator == ConditionsTreeNode.Operator.CONDITION) {
            return node.condition.field == Searchfield.FOLDER ? node.condition.value : null;
        }
        String left = findFolder(node.left);
        return left != null ? left : findFolder(node.right);
    }

    public void and(SearchCondition condition) {
        ConditionsTreeNode leaf = new ConditionsTreeNode(condition);
        // The tree built so far becomes the left child and the new leaf the right one. and(A),
        // and(B), or(C) gives OR(AND(A, B), C).
        mConditions = mConditions == null ? leaf
                : new ConditionsTreeNode(ConditionsTreeNode.Operator.AND, mConditions, leaf);
    }

    public void or(SearchCondition condition) {
        ConditionsTreeNode leaf = new ConditionsTreeNode(condition);
        mConditions = mConditions == null ? leaf
                : new ConditionsTreeNode(ConditionsTreeNode.Operator.OR, mConditions, leaf);
    }

    /**
     * The conditions, or null when every message matches.
     */
    public ConditionsTreeNode getConditions() {
        return mConditions;
    }
}
