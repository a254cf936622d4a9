/*
 * Holds one domain's server fields through plain setters and getters, with no logic of its own. A
 * field the answer omits keeps its default of null, 0 or false. Being Serializable, a domain can
 * be passed whole between components.
 */
package com.welbefen.kit.internal.common.bean;

import java.io.Serializable;

/**
 * A domain (sub-network) the user belongs to or may join.
 */
public class Domain implements Serializable {

    /**
     * id is this domain's key. network_id and parent_id are separate ints, and each reads 0 when
     * not set.
     */
    private int id;
    private String name;
    private int network_id;
    private int parent_id;
    private String domain_type;
    /**
     * serial_number and custom_number are text, so leading zeros and non-digit characters survive
     * as sent.
     */
    private String serial_number;
    private String custom_number;
    private String description;
    private String photo_url;
    /**
     * created_at and updated_at stay server text; no date parsing happens here.
     */
    private String created_at;
    private String updated_at;
    /**
     * Independent flags defaulting to false, so a domain whose answer lacks them reads as neither
     * leavable nor joinable.
     */
    private boolean can_exit;
    private boolean domainCanJoined;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNetwork_id(int network_id) {
        this.network_id = network_id;
    }

    public void setParent_id(int parent_id) {
        this.parent_id = parent_id;
    }

    public void setDomain_type(String domain_type) {
        this.domain_type = domain_type;
    }

    public void setSerial_number(String serial_number) {
        this.serial_number = serial_number;
    }

    public void setCustom_number(String custom_number) {
        this.custom_number = custom_number;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPhoto_url() {
        return photo_url;
    }

    public void setPhoto_url(String photo_url) {
        this.photo_url = photo_url;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public boolean isCan_exit() {
        return can_exit;
    }

    public void setCan_exit(boolean can_exit) {
        this.can_exit = can_exit;
    }

    public boolean isDomainCanJoined() {
        return domainCanJoined;
    }

    public void setDomainCanJoined(boolean domainCanJoined) {
        this.domainCanJoined = domainCanJoined;
    }
}
