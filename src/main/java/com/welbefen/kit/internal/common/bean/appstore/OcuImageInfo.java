/*
 * Holds a list of OcuImgItemInfo entries for one ocu_id, together with a last_timestamps string,
 * in a serializable data holder.
 */
package com.welbefen.kit.internal.common.bean.appstore;

import java.io.Serializable;
import java.util.List;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape, and changing its
 * fields changes that id.
 */
public class OcuImageInfo implements Serializable{

	private String last_timestamps;

	private List<OcuImgItemInfo> data;

	private String ocu_id;

	public void setLast_timestamps(String last_timestamps){
		this.last_timestamps = last_timestamps;
	}

	public void setData(List<OcuImgItemInfo> data){
		this.data = data;
	}

	public String getLast_timestamps(){
		return last_timestamps;
	}

	public List<OcuImgItemInfo> getData(){
		return data;
	}

	public String getOcu_id(){
		return ocu_id;
	}

	public void setOcu_id(String ocu_id){
		this.ocu_id = ocu_id;
	}
}
