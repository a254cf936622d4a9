package com.welbefen.kit.mail.k9.search;

import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.search.SearchSpecification.ConditionsTreeNode;
import com.welbefen.kit.mail.k9.search.SearchSpecification.SearchCondition;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns search conditions into an SQL WHERE clause over the local store's messages table, with
 * every value as a "?" parameter.
 */
public class SqlQueryBuilder {

    /**
     * Appends the clause for the conditions to {@code query} and their values to
     * {@code selectionArgs}; appends nothing for null conditions.
     */
    public static void buildWhereClause(Account account, ConditionsTreeNode node, StringBuilder query,
            List<String> selectionArgs) {
        // Null conditions add neither SQL text nor arguments.
        if (node == null) {
            return;
        }
        if (node.operator == ConditionsTreeNode.Operator.CONDITION) {
            appendCondition(node.condition, query, selectionArgs);
            return;
        }
        // Each side gets its own parentheses, so the tree's grouping survives. OR(A, B) ANDed with
        // C becomes "((A) OR (B)) AND (C)".
        query.append('(');
        buildWhereClause(account, node.left, query, selectionArgs);
        query.append(node.operator == ConditionsTreeNode.Operator.AND ? ") AND (" : ") OR (");
        buildWhereClause(account, node.right, query, selectionArgs);
        query.append(')');
    }

    private static void appendCondition(SearchCondition condition, StringBuilder query, List<String> args) {
        // CONTAINS wraps the value in %. A % or _ inside the value still acts as a LIKE wildcard.
        String value = condition.attribute == SearchSpecification.Attribute.CONTAINS
                ? "%" + condition.value + "%" : condition.value;
        String test = condition.attribute == SearchSpecification.Attribute.CONTAINS ? " LIKE ?" : " = ?";
        switch (condition.field) {
            case FOLDER:
                query.append("folder_id IN (SELECT folders.id FROM folders WHERE folders.name").append(test).append(')');
                // Arguments are added in the same order as their "?" in the query.
                args.add(value);
                break;
            case MESSAGE_CONTENTS:
                // Text and HTML bodies are tested with the same value, so it is added twice.
                query.append("(text_content").append(test).append(" OR html_content").append(test).append(')');
                args.add(value);
                args.add(value);
                break;
            default:
                query.append(columnFor(condition.field)).append(test);
                args.add(value);
        }
    }

    private static String columnFor(SearchSpecification.Searchfield field) {
        switch (field) {
            case SUBJECT:
                return "subject";
            case SENDER:
                return "sender_list";
            case TO:
                return "to_list";
            case CC:
                return "cc_list";
            case BCC:
                return "bcc_list";
            case PREVIEW:
                return "preview";
            case READ:
                return "read";
            case FLAGGED:
                return "flagged";
            default:
                // FOLDER and MESSAGE_CONTENTS are handled before this is called.
                throw new IllegalArgumentException("No column for " + field);
        }
    }

    /**
     * Puts the prefix in front of each bare use of the given columns, e.g. "id = ?" becomes
     * "messages.id = ?" while "folders.id" and "folder_id" stay as they are.
     */
    public static String addPrefixToSelection(String[] columnNames, String prefix, String selection) {
        String result = selection;
        for (String column : columnNames) {
            // The lookbehind skips a name preceded by a dot or a word character, as in
            // "folders.id" or "folder_id", and \b skips longer names. quote and quoteReplacement
            // keep special characters literal.
            Matcher m = Pattern.compile("(?<![.\\w])" + Pattern.quote(column) + "\\b").matcher(result);
            result = m.replaceAll(Matcher.quoteReplacement(prefix + column));
        }
        return result;
    }
}
