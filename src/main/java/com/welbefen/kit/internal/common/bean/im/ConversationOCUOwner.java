/*
 * Serializable, cloneable profile record with numeric ids, a name, a role code, a signature, an
 * avatar path, display orders, a catalog notify flag, follow flags and a placeholder flag. The
 * avatar path is stored raw. getAvatar_url resolves it against the server host from MXKit's kit
 * configuration each time it is read. getAvatar_urlForDB hands back the stored value unchanged.
 * clone copies fields shallowly.
 */
package com.welbefen.kit.internal.common.bean.im;

import com.welbefen.kit.MXKit;

import java.io.File;
import java.io.Serializable;

public class ConversationOCUOwner implements Serializable, Cloneable {
	/**
	 * A fixed serialVersionUID lets serialized instances still deserialize after compatible edits
	 * to the class.
	 */
	private static final long serialVersionUID = -8578771957672718652L;
	private int id;
	private int current_user_id;
	private int public_person_id;
	private int catalog_id;
	private String person_name;
	private int role_code;
	private String signature;
	private String avatar_url;
	/**
	 * Kept as a String, unlike top_display_order, which is an int.
	 */
	private String displayOrder;
	private String ocuType;
	private int top_display_order;
	private boolean catalog_notify;
	private String ocuID;
	private boolean following;
	private boolean followed_by_current;

	/**
	 * Set only through setPlaceHolder. Nothing here derives it from other fields.
	 */
	private boolean placeHolder;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCurrent_user_id() {
		return current_user_id;
	}

	public void setCurrent_user_id(int current_user_id) {
		this.current_user_id = current_user_id;
	}

	public int getPublic_person_id() {
		return public_person_id;
	}

	public void setPublic_person_id(int public_person_id) {
		this.public_person_id = public_person_id;
	}

	public String getPerson_name() {
		return person_name;
	}

	public void setPerson_name(String person_name) {
		this.person_name = person_name;
	}

	public int getRole_code() {
		return role_code;
	}

	public void setRole_code(int role_code) {
		this.role_code = role_code;
	}

	public String getAvatar_url() {
		if(avatar_url != null && !"".equals(avatar_url)){
			if(!avatar_url.startsWith(File.separator)){
				return MXKit.getInstance().getKitConfiguration().getServerHost() + File.separator + avatar_url;
			}
			return MXKit.getInstance().getKitConfiguration().getServerHost() + avatar_url;
		}
		return null;
	}

	public void setAvatar_url(String avatar_url) {
		this.avatar_url = avatar_url;
	}

	/**
	 * Use this getter when persisting. Storing getAvatar_url's result would make the next read
	 * prefix the host a second time.
	 */
	public String getAvatar_urlForDB() {
		return avatar_url;
	}

	public String getOcuID() {
		return ocuID;
	}

	public void setOcuID(String ocuID) {
		this.ocuID = ocuID;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(String displayOrder) {
		this.displayOrder = displayOrder;
	}

	public String getOcuType() {
		return ocuType;
	}

	public void setOcuType(String ocuType) {
		this.ocuType = ocuType;
	}

	public int getTop_display_order() {
		return top_display_order;
	}

	public void setTop_display_order(int top_display_order) {
		this.top_display_order = top_display_order;
	}

	public int getCatalog_id() {
		return catalog_id;
	}

	public void setCatalog_id(int catalog_id) {
		this.catalog_id = catalog_id;
	}

	public boolean isCatalog_notify() {
		return catalog_notify;
	}

	public void setCatalog_notify(boolean catalog_notify) {
		this.catalog_notify = catalog_notify;
	}

	/**
	 * Shallow copy; Serializable alone does not make super.clone legal, so the class also
	 * implements Cloneable.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public boolean isFollowing() {
		return following;
	}

	public void setFollowing(boolean following) {
		this.following = following;
	}

	public void setPlaceHolder(boolean placeHolder) {
		this.placeHolder = placeHolder;
	}

	/**
	 * 是否为占位符
	 */
	public boolean isPlaceHolder() {
		return placeHolder;
	}

	public boolean isFollowed_by_current() {
		return followed_by_current;
	}

	public void setFollowed_by_current(boolean followed_by_current) {
		this.followed_by_current = followed_by_current;
	}

}
