/*
 * Renders a shared-location chat message from its JSON content as a card with a snapshot image, a
 * place name and an optional address. Tapping the card opens LocationShowActivity with the same
 * fields. Content that fails to parse is logged and yields a null view.
 */
package com.welbefen.kit.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.R;
import com.welbefen.kit.utils.logutils.MXLog;

public class MapLocationPlugin extends MXChatPlugin {

	@Override
	public View getPluginView(final Context context, String content, final int messageId) {
		JSONObject json = null;
		try {
			json = JSONObject.parseObject(content);
		} catch (Exception e) {
			MXLog.e("mx_app_warning", e);
		}
		if (json != null) {
			// A new view is inflated for each call, without a parent.
			View view = LayoutInflater.from(context).inflate(R.layout.mx_chat_map_view, null);

			final TextView title = (TextView) view.findViewById(R.id.locaton_title);
			final TextView small_title = (TextView) view.findViewById(R.id.small_title);
			final ImageView location_image = (ImageView) view.findViewById(R.id.location_image);

			final String titleLocation = json.getString("MXLocationName");
			final String smallTitleLocation = json.getString("MXLocationAddress");
			// Base64 snapshot. When it is absent, a failure drawable is shown instead.
			final String imageString = json.getString("MXLocationImage");
			final double latitude = json.getDouble("MXLatitude");
			final double longitude = json.getDouble("MXLongitude");

			if (imageString == null) {
				location_image.setImageDrawable(context.getResources().getDrawable(
						R.drawable.mx_msg_state_fail_resend));
			} else {
				Bitmap bitmap = base64ToBitmap(imageString);
				location_image.setImageBitmap(bitmap);
			}
			// With an address, both lines show and the title uses the has-small bottom padding.
			// Without one, the address line is gone and mx_map_bottom pads the title on the left
			// and at the bottom.
			if (smallTitleLocation != null) {

				title.setVisibility(View.VISIBLE);
				title.setPadding((int) context.getResources().getDimension(R.dimen.mx_map_left_padding), 0, 0,
						(int) context.getResources().getDimension(R.dimen.mx_map_has_small_bottom));
				small_title.setVisibility(View.VISIBLE);
				title.setText(titleLocation);
				small_title.setText(smallTitleLocation);
			} else {
				title.setVisibility(View.VISIBLE);
				title.setPadding((int) context.getResources().getDimension(R.dimen.mx_map_bottom), 0, 0,
						(int) context.getResources().getDimension(R.dimen.mx_map_bottom));
				small_title.setVisibility(View.GONE);
				title.setText(titleLocation);
			}

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The message is marked read before the location screen opens. Latitude and
					// longitude travel under the keys v and v1.
					markReadMessage(context, messageId);
					Intent i = new Intent(context, LocationShowActivity.class);
					i.putExtra("v", latitude);
					i.putExtra("v1", longitude);
					i.putExtra("messageId", messageId);
					i.putExtra("locationName", titleLocation);
					i.putExtra("locationAddress", smallTitleLocation);
					i.putExtra("locationImage", imageString);
					context.startActivity(i);
				}
			});
			return view;
		}

		return null;

	}

	@Override
	public void createPluginMessage(Context context, MXChatPluginMessageSender messageSender) {
	}

	/**
	 * Decodes with Base64.DEFAULT. BitmapFactory returns null for bytes it cannot decode, which
	 * leaves the image view empty.
	 */
	public static Bitmap base64ToBitmap(String base64Data) {
		byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
