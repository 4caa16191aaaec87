/*
 * Collects free-text feedback and posts it to the server. A tap on submit runs its checks in order
 * (network, empty text, blank text), then disables the button and encrypts the text. It then
 * builds a hand-written JSON string of device details, signs the parameter map and posts it. The
 * response callback either closes the screen on code "0" or enables the button again, and jsonText
 * escapes each string value that goes into that JSON. The static instance points at the screen
 * from onCreate until onDestroy.
 */
package com.belribex.moe.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.belribex.moe.Analytics;
import com.belribex.moe.ApiHelper;
import com.belribex.moe.BaseActivity;
import com.belribex.moe.CryptoUtils;
import com.belribex.moe.DensityUtil;
import com.belribex.moe.DrawableBuilder;
import com.belribex.moe.IdGenerator;
import com.belribex.moe.MoeApplication;
import com.belribex.moe.R;
import com.belribex.moe.ResultCallback;
import com.belribex.moe.entity.DeviceInfo;
import com.belribex.moe.entity.ErrorResult;
import com.belribex.moe.entity.FeedbackInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * 意见与反馈
 */

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Set in onCreate and set back to null in onDestroy, so outside code can reach the open
	 * feedback screen through it.
	 */
	public static FeedbackActivity instance = null;
	private EditText contentInput;
	private ImageView backButton;
	private Button submitButton;

	/**
	 * Opens this screen from the given activity and replaces the default transition with the two
	 * animation resources; overridePendingTransition has to follow startActivity to apply to that
	 * launch.
	 */
	public static void startFeedback(Activity activity) {
		Intent intent = new Intent(activity, FeedbackActivity.class);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.a1, R.anim.a9);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a4);
		instance = this;
		initViews();
	}

	@Override
	protected final void initViews() {
		// 内容
		contentInput = findViewById(R.id.cl);
		DrawableBuilder.GradientBuilder editBuilder = DrawableBuilder.gradientBuilder();
		// The corner radius is an integer resource read as dp and converted to pixels for the
		// current screen density.
		editBuilder.cornerRadius = DensityUtil.dpToPx(this, getResources().getInteger(R.integer.p));
		editBuilder.solidColor(this, R.color.bh).applyTo(contentInput);

		// 返回
		backButton = findViewById(R.id.cj);
		// 提交
		submitButton = findViewById(R.id.ck);
		// Submit button background: a gradient from top-left to bottom-right between the two color
		// resources, rounded by a second integer dp resource.
		DrawableBuilder.GradientBuilder buttonBuilder = DrawableBuilder.gradientBuilder()
			.gradient(GradientDrawable.Orientation.TL_BR,
					getResources().getColor(R.color.bg),
					getResources().getColor(R.color.bf));
		buttonBuilder.cornerRadius = DensityUtil.dpToPx(this, getResources().getInteger(R.integer.o));
		buttonBuilder.applyTo(submitButton);

		backButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
	}

	/**
	 * Nothing to load, and onCreate in this class does not call it.
	 */
	@Override
	protected final void loadData() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.cj:// 返回
				onBackPressed();
				break;
			case R.id.ck:// 提交
				// The network check comes first, so an offline tap shows a message and leaves the
				// button and the text as they were.
				if (!MoeApplication.isNetworkAvailable()) {
					Toast.makeText(FeedbackActivity.this,
						getResources().getString(R.string.bm), Toast.LENGTH_SHORT).show();
					break;
				}
				// Concatenating with an empty string turns the Editable into a plain String.
				String content = "" + contentInput.getText() ;
				// Empty text and whitespace-only text get different messages: "" stops here, while
				// "   " has length 3 and passes, then trims to length 0 in the next check.
				if (content.length() == 0) {
					Toast.makeText(FeedbackActivity.this,
						getResources().getString(R.string.ax), Toast.LENGTH_SHORT).show();
					break;
				}
				if (content.trim().length() == 0) {
					Toast.makeText(FeedbackActivity.this,
						getResources().getString(R.string.ay), Toast.LENGTH_SHORT).show();
					break;
				}
				// The button is disabled before the request is built, so a second tap cannot send
				// the same feedback twice. A failure or an error code enables it again.
				submitButton.setEnabled(false);
				FeedbackInfo feedBackInfo = new FeedbackInfo();
				feedBackInfo.setContent(content);

				// Only the content is encrypted; ts and appId are sent as plain values.
				String feedBackUrl = ApiHelper.BASE_URL + "cameraSeries/feedback.php";
				// The same generated value is sent as ts and passed to addSign, so both must use
				// this one variable.
				String timestamp = IdGenerator.generate();
				String feedbackContent = CryptoUtils.encrypt(feedBackInfo.getContent());

				Map<String, String> paramMap = new HashMap<>();
				paramMap.put("ts", timestamp);
				paramMap.put("appId", ApiHelper.signPrefix);
				paramMap.put("content", feedbackContent);

				// device
				DeviceInfo device = MoeApplication.getDeviceInfo();
				// String fields are escaped and wrapped in quotes; apiLevel, maxMemory, largeMemory,
				// width, height, density, densityDpi, the flags, memory and cpuCores are appended
				// bare. A new field must follow whichever pattern matches its JSON type.
				StringBuilder sbInfo = new StringBuilder();
				sbInfo.append("{\"userDeviceId\":\"")
					.append(jsonText(device.uuid))
					.append("\",\"brand\":\"")
					.append(jsonText(device.brand))
					.append("\",\"model\":\"")
					.append(jsonText(device.model))
					.append("\",\"manufacturer\":\"")
					.append(jsonText(device.manufacturer))
					.append("\",\"platformVersion\":\"")
					.append(jsonText(device.platformVersion))
					.append("\",\"apiLevel\":")
					.append(device.apiLevel)
					.append(",\"abi\":\"")
					.append(jsonText(device.abi))
					.append("\",\"supportedAbis\":\"")
					.append(jsonText(device.supportedAbis))
					.append("\",\"glesVersion\":\"")
					.append(jsonText(device.glesVersion))
					.append("\",\"maxMemory\":")
					.append(device.maxMemory)
					.append(",\"largeMemory\":")
					.append(device.largeMemory)
					.append(",\"width\":")
					.append(device.width)
					.append(",\"height\":")
					.append(device.height)
					.append(",\"wxh\":\"")
					.append(jsonText(device.wxh))
					.append("\",\"density\":")
					.append(device.density)
					.append(",\"densityDpi\":")
					.append(device.densityDpi)
					.append(",\"screenSizeFlag\":")
					.append(device.screenSizeFlag)
					.append(",\"screenSizeDesc\":\"")
					.append(jsonText(device.screenSizeDesc))
					.append("\",\"screenAspectFlag\":")
					.append(device.screenAspectFlag)
					.append(",\"screenAspectDesc\":\"")
					.append(jsonText(device.screenAspectDesc))
					.append("\",\"memory\":")
					.append(device.memory)
					.append(",\"cpuCores\":")
					.append(device.cpuCores)
					.append(",\"language\":\"")
					.append(jsonText(device.language))
					.append("\",\"region\":\"")
					.append(jsonText(device.region))
					.append("\",\"appVersion\":\"")
					.append(jsonText(device.appVersion))
					.append("\",\"appChannel\":\"")
					.append(jsonText(device.appChannel))
					.append("\",\"userId\":\"")
					.append(jsonText(device.uid))
					.append("\",\"userName\":\"")
					.append(jsonText(device.uname))
					.append("\"}");

				// Every request field is in the map before addSign is called, and addCommonParams
				// runs after signing.
				paramMap.put("deviceInfo", sbInfo.toString());
				ApiHelper.addSign(paramMap, timestamp);
				ApiHelper.addCommonParams(paramMap);

				// The callbacks run later and reach back into this activity through submitButton
				// and FeedbackActivity.this.
				ApiHelper.post(feedBackUrl, paramMap, new ResultCallback() {
					@Override
					public void onSuccess(Object o) {
						// The cast assumes ApiHelper.post delivers the reply body as a String; any
						// other type throws ClassCastException here.
						String responseText = (String) o;
						ErrorResult result = new Gson().fromJson(responseText, ErrorResult.class);
						// Only code "0" counts as success. Any other code, or an empty reply,
						// leaves the screen open with no message and the button enabled again.
						if (result != null && result.getCode() != null && result.getCode().equals("0")) {
							// The server message is shown only when it is non-empty. The toast and
							// the analytics call each sit in their own try block, so an exception
							// in either still lets the screen close.
							if (result.getMsg() != null && !result.getMsg().equals("")) {
								try {
									Toast.makeText(FeedbackActivity.this, result.getMsg(), Toast.LENGTH_SHORT).show();
								} catch (Exception e) {
								}
							}
							try {
								Analytics.reportEvent(FeedbackActivity.this, "setting_4");
							} catch (Exception e) {
							}
							// Closing goes through onBackPressed, the same path as the back
							// button.
							onBackPressed();
						} else {
							submitButton.setEnabled(true);
						}
					}

					@Override
					public void onFailure(Exception e) {
						// On a request failure the button is enabled again and a generic error
						// message is shown, unlike the silent error-code branch.
						submitButton.setEnabled(true);
						Toast.makeText(FeedbackActivity.this,
							getResources().getString(R.string.b1),
							Toast.LENGTH_SHORT)
							.show();
					}
				});
				break;
		}
	}

	/**
	 * The value as it goes between the quotes of a JSON string: quotes, backslashes and control
	 * characters escaped. A null value gives null, as appending it did.
	 */
	private static String jsonText(String value) {
		// Gson writes the string as a quoted JSON literal, with HTML escaping off so characters
		// such as < and & stay as they are. For a"b it returns "a\"b" with its quotes, and the
		// substring drops the first and last character to leave a\"b.
		String quoted = new GsonBuilder().disableHtmlEscaping().create().toJson(String.valueOf(value));
		return quoted.substring(1, quoted.length() - 1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static reference so it does not keep pointing at this destroyed screen.
		instance = null;
	}

}
