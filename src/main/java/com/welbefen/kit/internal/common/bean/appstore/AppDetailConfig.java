/*
 * Answers whether an app should appear at a named location by matching a location key against the
 * flags of a held DisplayLocation. The key constants cover the app center and the footer and more
 * areas, each split into imSingle, imMuti and ocu.
 */
package com.welbefen.kit.internal.common.bean.appstore;

public class AppDetailConfig{

	public static String APP_LOCATION_APPCENTER = "appcenter";

	public static String APP_LOCATION_IMFOOTER_MUTI = "imFooter_imMuti";

	public static String APP_LOCATION_IMFOOTER_OCU = "imFooter_ocu";

	public static String APP_LOCATION_IMFOOTER_SINGLE = "imFooter_imSingle";

	public static String APP_LOCATION_IMMORE_MUTI = "imMore_imMuti";

	public static String APP_LOCATION_IMMORE_OCU = "imMore_ocu";

	public static String APP_LOCATION_IMMORE_SINGLE = "imMore_imSingle";

	private DisplayLocation displayLocation;

	public DisplayLocation getDisplayLocation(){
		return displayLocation;
	}

	public void setDisplayLocation(DisplayLocation displayLocation){
		this.displayLocation = displayLocation;
	}

	/**
	 * The location must be non-null, since equals is called on it. The app-center key needs only
	 * isAppCenter. Each of the other six keys needs its own position object (footer or more) to be
	 * non-null and the matching flag set. For example, "imMore_ocu" is true only when getImMore()
	 * is non-null and its isOcu() is true. Unknown keys and a null DisplayLocation give false.
	 */
	public boolean isAppInLocation(String location){

		if(displayLocation == null){
			return false;
		}

		// 获取是否在“应用中心”显示
		boolean isAppCenter = displayLocation.isAppCenter();

		// 是否展示在应用中心
		if(location.equals(APP_LOCATION_APPCENTER) & isAppCenter){
			return true;
		}

		// 是否展示在Footer条件内
		DisplayLocation.IMPosition imFooterPostion = displayLocation.getImFooter();
		// 是否展示在more条件内
		DisplayLocation.IMPosition imMorePostion = displayLocation.getImMore();

		// With both position objects absent no IM key can match, so the method returns early
		// instead of running the chain below.
		if(imFooterPostion == null && imMorePostion == null){
			return false;
		}

		if(location.equals(APP_LOCATION_IMFOOTER_SINGLE) & imFooterPostion != null && imFooterPostion.isImSingle()){
			return true;
		}else if(location.equals(APP_LOCATION_IMFOOTER_MUTI) & imFooterPostion != null && imFooterPostion.isImMuti()){
			return true;
		}else if(location.equals(APP_LOCATION_IMFOOTER_OCU) & imFooterPostion != null && imFooterPostion.isOcu()){
			return true;
		}else if(location.equals(APP_LOCATION_IMMORE_SINGLE) & imMorePostion != null && imMorePostion.isImSingle()){
			return true;
		}else if(location.equals(APP_LOCATION_IMMORE_MUTI) & imMorePostion != null && imMorePostion.isImMuti()){
			return true;
		}else if(location.equals(APP_LOCATION_IMMORE_OCU) & imMorePostion != null && imMorePostion.isOcu()){
			return true;
		}

		return false;
	}

}
