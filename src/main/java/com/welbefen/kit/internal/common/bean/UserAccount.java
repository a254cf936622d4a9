/*
 * Holds one account's profile, its identities per network and the networks it has joined.
 * addNetworkInfo and removeNetworkInfo keep joined_networks and networkIdentifyMap in step: both
 * are keyed by network id, and the map holds each network's with_user_id as a string.
 * addUserIdentify files each identity under its network id. For a home-user identity it also
 * records the id and fills currentIdentity only if that is still empty. The collection getters
 * return the live containers, so changes made through them skip this pairing.
 */
package com.welbefen.kit.internal.common.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserAccount implements Serializable {

    /**
     * Fixed so serialized instances still read back after compatible changes to the class.
     */
    private static final long serialVersionUID = 7286007667795187070L;

    private int account_id;

    private String email;

    private String login_name;

    private String feedback_channel;

    /**
     * Keyed by String.valueOf of the identity's network id, so each network holds at most one
     * identity and a later add replaces the earlier one.
     */
    private Map<String ,UserIdentity> identityMap = new HashMap<String ,UserIdentity>();

    private List<WBNetworkPO> joined_networks = new ArrayList<WBNetworkPO>();

    /**
     * Maps a network id string to that network's with_user_id string; addNetworkInfo and
     * removeNetworkInfo update it together with joined_networks.
     */
    private Map<String, String> networkIdentifyMap = new HashMap<String, String>();

    /**
     * Id of the most recent home-user identity passed to addUserIdentify; 0 until then.
     */
    private int mainIdentityID;

    private UserIdentity currentIdentity;

    private int push_client_id;

    private String push_channel_id;

    private boolean bind_id_number;

    public int getAccount_id() {
        return account_id;
    }

    public void setAccount_id(int account_id) {
        this.account_id = account_id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLogin_name() {
        return login_name;
    }

    public void setLogin_name(String login_name) {
        this.login_name = login_name;
    }

    public String getFeedback_channel() {
        return feedback_channel;
    }

    public void setFeedback_channel(String feedback_channel) {
        this.feedback_channel = feedback_channel;
    }

    /**
     * Returns the field itself, so edits by the caller change this account directly.
     */
    public Map<String ,UserIdentity> getIdentityMap() {
        return identityMap;
    }

    public void setIdentityMap(Map<String ,UserIdentity> identityMap) {
        this.identityMap = identityMap;
    }

    public List<WBNetworkPO> getJoined_networks() {
        return joined_networks;
    }

    public void setJoined_networks(List<WBNetworkPO> joined_networks) {
        this.joined_networks = joined_networks;
    }

    public Map<String, String> getNetworkIdentifyMap() {
        return networkIdentifyMap;
    }

    public void setNetworkIdentifyMap(Map<String, String> networkIdentifyMap) {
        this.networkIdentifyMap = networkIdentifyMap;
    }

    public int getMainIdentityID() {
        return mainIdentityID;
    }

    public void setMainIdentityID(int mainIdentityID) {
        this.mainIdentityID = mainIdentityID;
    }

    public UserIdentity getCurrentIdentity() {
        return currentIdentity;
    }

    public void setCurrentIdentity(UserIdentity currentIdentity) {
        this.currentIdentity = currentIdentity;
    }

    public int getPush_client_id() {
        return push_client_id;
    }

    public void setPush_client_id(int push_client_id) {
        this.push_client_id = push_client_id;
    }

    public String getPush_channel_id() {
        return push_channel_id;
    }

    public void setPush_channel_id(String push_channel_id) {
        this.push_channel_id = push_channel_id;
    }

    public boolean isBind_id_number() {
        return bind_id_number;
    }

    public void setBind_id_number(boolean bind_id_number) {
        this.bind_id_number = bind_id_number;
    }

    /**
     * Removing first makes this a replace: adding a network with id 7 twice leaves one list
     * element and one map key "7". A null argument is ignored.
     */
    public void addNetworkInfo(WBNetworkPO po) {
        if (po != null) {
            removeNetworkInfo(po.getId());
            joined_networks.add(po);
            networkIdentifyMap.put(String.valueOf(po.getId()), String.valueOf(po.getWith_user_id()));
        }
    }

    public void removeNetworkInfo(int id) {
        // Loops over a copy, since removing from joined_networks while iterating it would throw
        // ConcurrentModificationException; every element with the id is removed, and the map key
        // goes even if none matched.
        List<WBNetworkPO> tmpnetworks = new ArrayList<WBNetworkPO>();
        tmpnetworks.addAll(joined_networks);
        for (WBNetworkPO po : tmpnetworks ) {
            if (po.getId() == id) {
                joined_networks.remove(po);
            }
        }
        networkIdentifyMap.remove(String.valueOf(id));
    }

    public void addUserIdentify(UserIdentity identity) {
        if (identity != null) {
            identityMap.put(String.valueOf(identity.getNetwork_id()) ,identity);
            // Example: a home identity with id 12 on network 3 is stored under "3", sets
            // mainIdentityID to 12 and becomes currentIdentity only if none is set yet.
            if (identity.isHome_user()) {
                mainIdentityID = identity.getId();
                if (currentIdentity == null) {
                    currentIdentity = identity;
                }
            }
        }
    }

    /**
     * Only the map entry goes; mainIdentityID and currentIdentity keep their values even if they
     * pointed at that identity.
     */
    public void removeUserIdentify(int networkID) {
        identityMap.remove(String.valueOf(networkID));
    }

}
