package com.welbefen.kit.mail.k9;

/**
 * What account lists show of an entry: a real mail account or a saved search over accounts.
 */
public interface BaseAccount {
    String getEmail();

    void setEmail(String email);

    String getDescription();

    void setDescription(String description);

    /**
     * Identifies the entry; Account equality and hashing rest on it alone.
     */
    String getUuid();
}
