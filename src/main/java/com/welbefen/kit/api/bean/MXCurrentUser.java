package com.welbefen.kit.api.bean;

import java.util.List;

/**
 * The signed-in user as the kit hands it to the host app: the person, the account and the network
 * of the current identity, and the domains it belongs to.
 */
public class MXCurrentUser extends MXUser {

    private int accountId;
    private String dept_ref_id;
    private String id_number;
    private int networkID;
    private String networkName;
    private String network_unique_name;
    private List<MXDomain> domains;

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getDept_ref_id() {
        return dept_ref_id;
    }

    public void setDept_ref_id(String dept_ref_id) {
        this.dept_ref_id = dept_ref_id;
    }

    public String getId_number() {
        return id_number;
    }

    public void setId_number(String id_number) {
        this.id_number = id_number;
    }

    public int getNetworkID() {
        return networkID;
    }

    public void setNetworkID(int networkID) {
        this.networkID = networkID;
    }

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public String getNetwork_unique_name() {
        return network_unique_name;
    }

    public void setNetwork_unique_name(String network_unique_name) {
        this.network_unique_name = network_unique_name;
    }

    public List<MXDomain> getDomains() {
        return domains;
    }

    public void setDomains(List<MXDomain> domains) {
        this.domains = domains;
    }
}
