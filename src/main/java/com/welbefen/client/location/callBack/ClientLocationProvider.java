/*
 * Fetches one location fix through LocationHelp and reports it to an MXCommonCallBack. On a
 * successful fix, postResult picks the result: true sends an MXLocationData with address and
 * coordinates, false sends a ScheduleUpLoadPO holding longitude and latitude as name-value
 * parameters. A failed fix sends the AMap error text to mxError.
 */
package com.welbefen.client.location.callBack;

import android.content.Context;
import android.support.annotation.NonNull;

import com.amap.api.location.AMapLocation;
import com.welbefen.client.location.LocationHelp;
import com.welbefen.kit.api.bean.MXLocationData;
import com.welbefen.kit.api.bean.ScheduleUpLoadPO;
import com.welbefen.kit.api.callback.MXCommonCallBack;
import com.welbefen.kit.api.callback.MXLocationProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ClientLocationProvider implements MXLocationProvider {

	private Context context;

	public ClientLocationProvider(Context context) {
		this.context = context;
	}

	@Override
	public void getLocationContent(final MXCommonCallBack mxCommonCallBack, final boolean postResult) {

		LocationHelp.getInstance().getLocationDetailOnce(context, new OnceLocationCallBack() {
			@Override
			public void onLocationChanged(AMapLocation aMapLocation) {
				// A null fix returns silently, so the callback is never invoked.
				if (aMapLocation == null) {
					return;
				} else {
					// AMap uses error code 0 for success; any other code goes to mxError.
					if (aMapLocation.getErrorCode() == 0) {
						if (postResult) {
							postLocation(aMapLocation, mxCommonCallBack);
						} else {
							if (mxCommonCallBack != null) {
								ScheduleUpLoadPO data = new ScheduleUpLoadPO();
								List<NameValuePair> nvps = new ArrayList<NameValuePair>();
								// String.valueOf gives plain decimal text, e.g. 116.4 becomes
								// "116.4".
								nvps.add(new BasicNameValuePair("longitude", String.valueOf(aMapLocation.getLongitude())));
								nvps.add(new BasicNameValuePair("latitude", String.valueOf(aMapLocation.getLatitude())));
								data.setParams(nvps);
								mxCommonCallBack.onSuccess(data);

							}
						}

					} else {
						if (mxCommonCallBack != null) {
							mxCommonCallBack.mxError(aMapLocation.getErrorInfo());
						}
					}
				}
			}
		});

	}


	/**
	 * Builds the success result when postResult is true; with a null callback the data is simply
	 * dropped.
	 */
	private void postLocation(@NonNull AMapLocation aMapLocation, MXCommonCallBack mxCommonCallBack) {
		MXLocationData data = new MXLocationData();
		data.setMXLocationAddress(aMapLocation.getAddress());
		data.setMXLongitide(aMapLocation.getLongitude());
		data.setMXLatitude(aMapLocation.getLatitude());
		if (mxCommonCallBack != null) {
			mxCommonCallBack.onSuccess(data);
		}
	}
}
