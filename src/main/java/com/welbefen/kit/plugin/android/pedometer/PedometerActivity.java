/*
 * Shows today's stored step count for the current user, lets the user start or stop counting from
 * accelerometer readings, and saves a typed count. Sensor events go to the shared HandleALMTData,
 * which reports steps back through the StepListener set on register. onDestroy unregisters the
 * sensor and clears that listener.
 */
package com.welbefen.kit.plugin.android.pedometer;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.health.sensor.HandleALMTData;
import com.welbefen.kit.health.utils.DateUtils;
import com.welbefen.kit.health.utils.SpUtils;
import com.welbefen.kit.health.utils.StringUtils;
import com.welbefen.kit.internal.BaseActivity;

public class PedometerActivity extends BaseActivity implements SensorEventListener {

	private TextView mx_pedometer_count;
	private Button register;
	private Button unRegister;
	private SensorManager sensorManager;
	private Button confirm;
	private EditText edit_view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_pedometer_layout);
		mx_pedometer_count = (TextView) findViewById(R.id.mx_pedometer_count);
		 register = (Button) findViewById(R.id.register);
		 unRegister = (Button) findViewById(R.id.unRegister);
		 edit_view = (EditText) findViewById(R.id.edit_view);
		 confirm = (Button) findViewById(R.id.confirm);
		final MXCurrentUser currentUser = MXAPI.getInstance(this).currentUser();
		// With no logged-in user the count is read under id 0, so all logged-out use shares one
		// key.
		int id = 0;
		if (currentUser != null) {
			id = currentUser.getId();
		}
		final SpUtils sp = new SpUtils(this);
		// A fixed fallback string is used when nothing is stored. Element 1 of the processed value
		// is shown as the count, matching the day,count form that confirm saves.
		String[] split = StringUtils.handleSpValue(sp.getString("health_sp_today_step" + id , "\u54c8\u54c8\u54c8,\u83b7\u53d6\u5931\u8d25"));
		mx_pedometer_count.setText(split[1]);
		register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				registerSensor();
				// The display is reset to 0 before new steps arrive from the listener.
				mx_pedometer_count.setText(String.valueOf(0));
			}
		});

		unRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unRegisterSensor();
			}
		});

		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String trim = edit_view.getText().toString().trim();
				if (TextUtils.isEmpty(trim)){
					trim="0";
				}
				// Uses id 0 when no user is logged in, as above. An empty field is saved as a
				// count of 0 for today.
				sp.saveString("health_sp_today_step" + (currentUser != null ? currentUser.getId() : 0) , DateUtils.getcurrentDay()+","+trim);
			}
		});
	}

	private void registerSensor() {
		// The manager is kept in a field so unRegisterSensor and onDestroy can detach this
		// listener.
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		Sensor defaultSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(this, defaultSensor, SensorManager.SENSOR_DELAY_UI);
		HandleALMTData.getInstance().setListener(new StepListener() {
			@Override
			public void stepChange(int steps) {
				mx_pedometer_count.setText(String.valueOf(steps));
			}
		});
	}

	private void unRegisterSensor() {
		// sensorManager stays null until register is pressed, so unregistering before that does
		// nothing.
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	protected void onDestroy() {
		unRegisterSensor();
		// Clearing the singleton's listener stops it from updating this activity's view after the
		// activity is gone.
		HandleALMTData.getInstance().setListener(null);
		super.onDestroy();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] values = event.values;
		// Each accelerometer sample is handed to HandleALMTData together with this activity; step
		// detection and counting happen there.
		HandleALMTData.getInstance().judgeStep(values,this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	public interface StepListener {
		void stepChange(int steps);
	}
}
