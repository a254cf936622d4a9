/*
 * Plain entity for the TEST table with a nullable id key, a name and a password. TestDao uses the
 * three-argument constructor to build entities read from a cursor, and the no-argument one leaves
 * every field null.
 */
package com.welbefen.kit.internal.greendao.bean;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * The sample entity of the encrypted greenDAO database (table TEST): an id, a name and a password.
 */
@Entity
public class Test {

    /**
     * A null id lets the database assign one on insert.
     */
    @Id(autoincrement = true)
    private Long id;
    private String name;
    private String password;

    public Test(Long id, String name, String password) {
        this.id = id;
        this.name = name;
        this.password = password;
    }

    public Test() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
