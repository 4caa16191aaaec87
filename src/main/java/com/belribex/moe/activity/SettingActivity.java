/*
 * Settings screen with three toggles saved through PrefsHelper, a profile link, an update check, a
 * feedback entry and five share buttons, all routed through onClick by view id. loadData restores
 * the toggle states and shows the version and update badge once, after initViews. Share results
 * come back to one shared listener that shows a toast and reports the outcome. While the screen is
 * resumed it listens for local "download_action" broadcasts, and onDestroy releases the share API.
 */
package com.belribex.moe.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.belribex.moe.Analytics;
import com.belribex.moe.ApiHelper;
import com.belribex.moe.AppPreferences;
import com.belribex.moe.BaseActivity;
import com.belribex.moe.DownloadStateReceiver;
import com.belribex.moe.DrawableBuilder;
import com.belribex.moe.EventReporter;
import com.belribex.moe.IdGenerator;
import com.belribex.moe.JsonUtils;
import com.belribex.moe.MoeApplication;
import com.belribex.moe.PreferenceKeys;
import com.belribex.moe.PrefsHelper;
import com.belribex.moe.R;
import com.belribex.moe.ResultCallback;
import com.belribex.moe.UpdateDialog;
import com.belribex.moe.entity.CommConfig;
import com.belribex.moe.entity.UpdateAppResult;

import java.util.HashMap;
import java.util.Map;

/**
 * 设置
 */

public class SettingActivity extends BaseActivity implements View.OnClickListener {
	private View weiboItem;            // 关注微博
	private View updateItem;        // 检查更新
	private View feedbackItem;        // 意见与反馈

	private ImageView updateBadge;
	private ImageView backButton;     // 返回按钮

	/**
	 * Set in onCreate and reset to null in onDestroy, so other code can reach the open settings
	 * screen through it.
	 */
	public static SettingActivity instance = null;

	/**
	 * A new receiver is created in each onResume and unregistered in onPause, so at most one is
	 * registered at a time.
	 */
	DownloadStateReceiver downloadReceiver;

	private ImageButton hdToggle, watermarkToggle, stickerSaveToggle;

	private ImageView qqButton;
	private ImageView qzoneButton;
	private ImageView wechatButton;
	private ImageView weiboButton;
	private ImageView momentsButton;

	private TextView versionText;

	/**
	 * One listener serves every share button. Each callback shows the platform name followed by a
	 * result string and reports the setting_6 event with a result label. The toast sits inside
	 * try, so the event is still reported if showing it throws.
	 */
	private UMShareListener shareListener = new UMShareListener() {
		/**
		 * @desc 分享开始的回调
		 * @param platform 平台类型
		 */
		@Override
		public void onStart(SHARE_MEDIA platform) {

		}

		/**
		 * @desc 分享成功的回调
		 * @param platform 平台类型
		 */
		@Override
		public void onResult(SHARE_MEDIA platform) {
			try {
				Toast.makeText(SettingActivity.this,
					platform + getResources().getString(R.string.ch),
					Toast.LENGTH_SHORT
				).show();
			} catch (Exception e) {
			}
			EventReporter.reportEvent(SettingActivity.this, "setting_6", "成功");
		}

		/**
		 * @desc 分享失败的回调
		 * @param platform 平台类型
		 * @param t 错误原因
		 */
		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
			try {
				Toast.makeText(SettingActivity.this,
					platform + getResources().getString(R.string.cg),
					Toast.LENGTH_SHORT
				).show();
			} catch (Exception e) {
			}
			EventReporter.reportEvent(SettingActivity.this, "setting_6", "失败");
		}

		/**
		 * @desc 分享取消的回调
		 * @param platform 平台类型
		 */
		@Override
		public void onCancel(SHARE_MEDIA platform) {
			try {
				Toast.makeText(SettingActivity.this,
					platform + getResources().getString(R.string.cf),
					Toast.LENGTH_SHORT
				).show();
			} catch (Exception e) {
			}
			EventReporter.reportEvent(SettingActivity.this, "setting_6", "取消");
		}
	};

	/**
	 * Set to false when an update request starts and back to true only in onFailure. After any reply
	 * it stays false, so further taps do nothing until the screen is recreated.
	 */
	public boolean canCheckUpdate = true;

	/**
	 * Opens settings with the same pair of transition animations the feedback screen uses.
	 */
	public static void startSettings(Activity activity) {
		Intent intent = new Intent(activity, SettingActivity.class);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.a1, R.anim.a9);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a6);
		instance = this;
		initViews();
		loadData();
	}

	@Override
	protected final void initViews() {
		weiboItem = findViewById(R.id.ez);
		updateItem = findViewById(R.id.ex);
		feedbackItem = findViewById(R.id.eo);
		backButton = findViewById(R.id.gz);
		hdToggle = findViewById(R.id.b_);
		watermarkToggle = findViewById(R.id.bb);
		stickerSaveToggle = findViewById(R.id.ba);
		updateBadge = findViewById(R.id.ab);
		weiboItem.setOnClickListener(this);
		updateItem.setOnClickListener(this);
		feedbackItem.setOnClickListener(this);
		backButton.setOnClickListener(this);
		hdToggle.setOnClickListener(this);
		watermarkToggle.setOnClickListener(this);
		stickerSaveToggle.setOnClickListener(this);

		// share button
		qqButton = findViewById(R.id.h6);
		qzoneButton = findViewById(R.id.hb);
		wechatButton = findViewById(R.id.h_);
		weiboButton = findViewById(R.id.ha);
		momentsButton = findViewById(R.id.h5);
		qqButton.setOnClickListener(this);
		qzoneButton.setOnClickListener(this);
		wechatButton.setOnClickListener(this);
		weiboButton.setOnClickListener(this);
		momentsButton.setOnClickListener(this);

		versionText = findViewById(R.id.jy);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected final void loadData() {
		// Each toggle first gets its selector image, then its selected state from the stored
		// preference, and that state picks which image is drawn.
		applyButtonBackground(hdToggle);
		hdToggle.setSelected(PrefsHelper.getInstance(this).isHdEnabled());
		applyButtonBackground(watermarkToggle);
		watermarkToggle.setSelected(PrefsHelper.getInstance(this).isWaterMarkEnabled());
		applyButtonBackground(stickerSaveToggle);
		stickerSaveToggle.setSelected(PrefsHelper.getInstance(this).isStickerSaveEnabled());

		String versionName = MoeApplication.getVersionName();
		versionText.setText("VER." + versionName);
		// The badge is only ever made visible here; nothing on this screen hides it again.
		if (AppPreferences.isNeedUpdateValue) {
			updateBadge.setVisibility(View.VISIBLE);
		}

	}

	@Override
	@SuppressWarnings("deprecation")
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.b_:
				// Each toggle flips its own selected state and then stores the new value, so the
				// view and the preference stay equal. Example: a toggle that was off becomes
				// selected, and true is written under its key.
				hdToggle.setSelected(!hdToggle.isSelected());
				PrefsHelper.getInstance(this).putValue(PreferenceKeys.settingSwitchHdKey, hdToggle.isSelected());
				break;
			case R.id.bb:
				watermarkToggle.setSelected(!watermarkToggle.isSelected());
				PrefsHelper.getInstance(this).putValue(PreferenceKeys.settingSwitchWaterMarkKey, watermarkToggle.isSelected());
				break;
			case R.id.ba:
				stickerSaveToggle.setSelected(!stickerSaveToggle.isSelected());
				PrefsHelper.getInstance(this).putValue(PreferenceKeys.settingSwitchStickerSaveKey, stickerSaveToggle.isSelected());
				break;
			case R.id.ez:// 关注微博
				try {
					Analytics.reportEvent(SettingActivity.this, "setting_1");
				} catch (Exception e) {
				}
				Intent intent;
				Uri uri;
				// When the package check passes, the profile page opens inside that app by
				// explicit component, with the uid extra. Otherwise the same profile opens as a
				// web URL through ACTION_VIEW.
				if (isPackageEnabled(this, "com.sina.weibo")) {
					intent = new Intent();
					ComponentName cn = new ComponentName(
						"com.sina.weibo",
						"com.sina.weibo.page.ProfileInfoActivity"
					);
					intent.setComponent(cn);
					intent.putExtra("uid", "1234567890");
					startActivity(intent);
				} else {
					String url = "https://weibo.com/u/1234567890";
					uri = Uri.parse(url);
					intent = new Intent(Intent.ACTION_VIEW,uri);
					startActivity(intent);
				}
				break;
			case R.id.ex:// 检查更新
				// While canCheckUpdate is false the tap is ignored, with no message and no
				// analytics event.
				if (canCheckUpdate) {
					try {
						Analytics.reportEvent(SettingActivity.this, "setting_3");
					} catch (Exception e) {
					}
					// A request is sent only when the update flag is already set. Without it the
					// user just gets a message, and canCheckUpdate stays true.
					if (AppPreferences.isNeedUpdateValue) {
						canCheckUpdate = false;
						// 获取版本信息
						String url = ApiHelper.BASE_URL + "cameraSeries/update.php";
						// The same generated value goes into ts and to addSign, and every field is
						// in the map before signing.
						String timestamp = IdGenerator.generate();
						String channel = MoeApplication.getChannel();
						Map<String, String> params = new HashMap<>();
						params.put("ts", timestamp);
						params.put("appId", ApiHelper.signPrefix);
						params.put("chn", channel);
						ApiHelper.addSign(params, timestamp);
						ApiHelper.addCommonParams(params);

						ApiHelper.post(url, params, new ResultCallback() {
							@Override
							public void onSuccess(Object o) {
								String responseText = (String) o;
								UpdateAppResult appResult = null;
								// A parse exception is swallowed and leaves appResult null, which
								// skips both steps below.
								try {
									appResult = JsonUtils.parseUpdateAppResult(responseText);
								} catch (Exception e) {
								}
								// 保存更新配置
								if (appResult != null && appResult.getCode() != null && "1".equals(appResult.getCode())) {
									AppPreferences.saveString(SettingActivity.this, AppPreferences.updateConfigKey, responseText);
								}
								if (appResult != null && "1".equals(appResult.getCode()) && appResult.getData() != null) {
									// 有 forceUpdate 时弹出更新对话框
									String forceUpdate = appResult.getData().getForceUpdate();
									// The dialog appears only when data exists and forceUpdate is
									// non-null and non-empty. setCancelable(false) stops back or
									// an outside tap from dismissing it.
									if (forceUpdate != null && !"".equals(forceUpdate)) {
										final UpdateDialog updateDialog = new UpdateDialog(SettingActivity.this);
										updateDialog.setCancelable(false);
										try {
											// An exception from show is swallowed, so no dialog
											// appears and no error is raised.
											updateDialog.show();
										} catch (Exception e) {
										}
									}
								}
							}

							@Override
							public void onFailure(Exception e) {
								canCheckUpdate = true;
							}
						});
					} else {
						Toast.makeText(SettingActivity.this,
							getResources().getString(R.string.cw),
							Toast.LENGTH_SHORT
						).show();
					}
				}
				break;
			case R.id.eo:// 意见与反馈
				// Feedback opens as its own activity, with this screen staying beneath it.
				FeedbackActivity.startFeedback(this);
				break;
			case R.id.gz:// 返回
				onBackPressed();
				break;
			// Every share case follows one pattern: report setting_5 with a platform label, load a
			// title and description from that platform's own string resources, then build the web
			// page and share it through the common listener.
			case R.id.h5:// 朋友圈
			{
				EventReporter.reportEvent(SettingActivity.this, "setting_5", "朋友圈");
				String title = getResources().getString(R.string.co);
				String description = getResources().getString(R.string.ci);
				new ShareAction(this)
					.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
					.withMedia(buildShareMedia(title, description))
					.setCallback(shareListener)
					.share();
				break;
			}
			case R.id.h6:// qq
			{
				EventReporter.reportEvent(SettingActivity.this, "setting_5", "QQ");
				String title = getResources().getString(R.string.cp);
				String description = getResources().getString(R.string.cj);
				new ShareAction(this)
					.setPlatform(SHARE_MEDIA.QQ)
					.withMedia(buildShareMedia(title, description))
					.setCallback(shareListener)
					.share();
				break;
			}
			case R.id.h_:// wechat
			{
				EventReporter.reportEvent(SettingActivity.this, "setting_5", "微信");
				String title = getResources().getString(R.string.cs);
				String description = getResources().getString(R.string.cm);
				new ShareAction(this)
					.setPlatform(SHARE_MEDIA.WEIXIN)
					.withMedia(buildShareMedia(title, description))
					.setCallback(shareListener)
					.share();
				break;
			}
			case R.id.ha:// weibo
			{
				EventReporter.reportEvent(SettingActivity.this, "setting_5", "微博");
				String title = getResources().getString(R.string.cr);
				String description = getResources().getString(R.string.cl);
				// This platform also receives a separate text string besides the web page.
				String text = getResources().getString(R.string.cn);
				new ShareAction(this)
					.setPlatform(SHARE_MEDIA.SINA)
					.withMedia(buildShareMedia(title, description))
					.withText(text)
					.setCallback(shareListener)
					.share();
				break;
			}
			case R.id.hb://qq zone
			{
				EventReporter.reportEvent(SettingActivity.this, "setting_5", "QQ空间");
				String title = getResources().getString(R.string.cq);
				String description = getResources().getString(R.string.ck);
				new ShareAction(this)
					.setPlatform(SHARE_MEDIA.QZONE)
					.withMedia(buildShareMedia(title, description))
					.setCallback(shareListener)
					.share();
				break;
			}
		}
	}

	/**
	 * 开关钮选择器
	 */
	private void applyButtonBackground(ImageView view) {
		// The toggle shows R.drawable.id while pressed or selected (switched on), R.drawable.ie otherwise.
		Drawable background = DrawableBuilder.selector()
			.normal(this, R.drawable.ie)
			.selected(this, R.drawable.id)
			.build();
		// The selector is set as the view's image, not its background.
		view.setImageDrawable(background);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The filter matches the action string with the default category. LocalBroadcastManager
		// delivers only broadcasts sent inside this app's process.
		IntentFilter filter = new IntentFilter("download_action");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		downloadReceiver = new DownloadStateReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters the receiver made in onResume, so one receiver is registered only while the
		// screen is in the foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
	}


	/**
	 * 分享的网页内容
	 */

	private UMWeb buildShareMedia(String title, String description) {
		// Every share points at the same CommConfig.APP_SHARE_URL, and only the title and
		// description differ. The thumbnail is a UMImage built from the activity alone.
		UMWeb shareMedia = new UMWeb(CommConfig.APP_SHARE_URL);
		shareMedia.setTitle(title);
		shareMedia.setDescription(description);
		shareMedia.setThumb(new UMImage(SettingActivity.this));
		return shareMedia;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
		// Releases the share API resources tied to this activity, after the static reference is
		// cleared.
		UMShareAPI.get(this).release();
	}
}
