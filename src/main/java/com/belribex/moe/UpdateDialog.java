/*
 * Shows an app update prompt built from the update response cached in AppPreferences. Depending on
 * the server's update option, it starts the APK download or closes the app's screens. onCreate
 * styles the views, parses the cached JSON and writes the version, download size and description,
 * then hands the option to setupButtons, which attaches the click handlers. The Context passed to
 * the constructor must be an Activity, because both handlers cast it. extraText must be set before
 * the dialog is first shown, because onCreate reads it only once.
 */
package com.belribex.moe;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belribex.moe.activity.CutpasteActivity;
import com.belribex.moe.activity.MainActivity;
import com.belribex.moe.activity.SettingActivity;
import com.belribex.moe.entity.CommConfig;
import com.belribex.moe.entity.UpdateAppResult;
import com.belribex.moe.service.DownLoadService;

import java.io.File;
import java.text.DecimalFormat;

public final class UpdateDialog extends Dialog {
    private Context context;
    Button okButton;
    Button cancelButton;
    TextView titleView;
    /**
     * When not null, this replaces the server description in the body text.
     */
    public String extraText = null;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bl);
        LinearLayout content = findViewById(R.id.f8);
        okButton = findViewById(R.id.umeng_update_id_ok);
        cancelButton = findViewById(R.id.umeng_update_id_cancel);
        DrawableBuilder.gradientBuilder().solidColor(context, R.color.b7).cornerRadius(context, context.getResources().getInteger(R.integer.n)).applyTo(content);
        DrawableBuilder.gradientBuilder().gradient(GradientDrawable.Orientation.TL_BR, context.getResources().getColor(R.color.ao), context.getResources().getColor(R.color.an)).cornerRadius(context, context.getResources().getInteger(R.integer.m)).stroke(context, context.getResources().getInteger(R.integer.ak), context.getResources().getColor(R.color.ei)).applyTo(okButton);
        DrawableBuilder.gradientBuilder().solidColor("").cornerRadius(context, context.getResources().getInteger(R.integer.m)).stroke(context, context.getResources().getInteger(R.integer.aj), context.getResources().getColor(R.color.eh)).applyTo(cancelButton);
        titleView = findViewById(R.id.jw);
        TextView contentView = findViewById(R.id.umeng_update_content);
        AppPreferences.loadPreferences(context);
        // Only a stored value that contains the text code is parsed; otherwise the layout is shown
        // with no text filled in and no button listeners.
        if (AppPreferences.updateConfigValue != null && !"".equals(AppPreferences.updateConfigValue) && AppPreferences.updateConfigValue.contains("code")) {
            UpdateAppResult result = JsonUtils.parseUpdateAppResult(AppPreferences.updateConfigValue);
            String updateOption = result.getData().getForceUpdate();
            // With no update option the method returns after only styling the views, so neither
            // button responds to clicks.
            if (updateOption == null || "".equals(updateOption)) {
                return;
            }
            String newContent = context.getResources().getString(R.string.e0) + result.getData().getVersion() + "\n";
            titleView.setText(context.getResources().getString(R.string.e2) + "(" + result.getData().getVersion() + ")");
            String solutionStr = context.getString(R.string.dw);
            // The size line replaces the dw text when no APK exists at this path, or when the
            // stored APK's MD5 differs from the advertised MD5; a matching file keeps the dw text.
            String path = CommConfig.getApkPath();
            if (!new File(path).exists()) {
                // getSize must be a decimal integer string counting bytes, or Integer.valueOf
                // throws; it is shown in MiB with two decimals, so 5242880 gives 5.00.
                double size = Integer.valueOf(result.getData().getSize()).intValue() / 1024.0 / 1024.0;
                DecimalFormat df = new DecimalFormat("0.00");
                String length = df.format(size);
                StringBuilder solution = new StringBuilder(context.getResources().getString(R.string.dx)).append(length).append("");
                solutionStr = solution.toString();
            } else if (new File(path).exists() && !AesUtil.getFileMd5(new File(path)).equals(result.getData().getMd5())) {
                double size = Integer.valueOf(result.getData().getSize()).intValue() / 1024.0 / 1024.0;
                DecimalFormat df = new DecimalFormat("0.00");
                String length = df.format(size);
                StringBuilder solution = new StringBuilder(context.getResources().getString(R.string.dx)).append(length).append("");
                solutionStr = solution.toString();
            }
            String description = "\n" + result.getData().getDescription();
            // extraText replaces the server description completely rather than adding to it.
            if (extraText != null) {
                description = "\n" + extraText;
            }
            contentView.setText(newContent + solutionStr + "\n" + description);
            // Options 0 and 2 get the same handlers; option 1 also relabels the cancel button and
            // makes it finish the app's main screens; any other value leaves the buttons without
            // listeners.
            if ("0".equals(updateOption)) {
                setupButtons(result, updateOption);
            } else if ("1".equals(updateOption)) {
                cancelButton.setText(context.getResources().getString(R.string.dz));
                setupButtons(result, updateOption);
            } else if ("2".equals(updateOption)) {
                setupButtons(result, updateOption);
            }
        }
    }

    /**
     * Both handlers report the same event, re-enable the update check when the dialog was opened
     * from SettingActivity, and dismiss; they differ only in starting a download or closing
     * screens.
     */
    private void setupButtons(UpdateAppResult result, String updateOption) {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Activity activity = (Activity) context;
                EventReporter.reportEvent(context, "main_version_2", "");
                // The match is by simple class name, so the flag is set only when the dialog's
                // context is a SettingActivity.
                if (activity.getClass().getSimpleName().equals(SettingActivity.class.getSimpleName())) {
                    if (SettingActivity.instance != null) {
                        SettingActivity.instance.canCheckUpdate = true;
                    }
                }
                dismiss();
                // A download already marked as in progress on the application instance is not
                // started again; a null instance counts as not downloading.
                if (MoeApplication.instance == null || !MoeApplication.instance.downloading) {
                    DownLoadService.startDownload(context, result.getData().getUrl(), result.getData().getMd5());
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                EventReporter.reportEvent(context, "main_version_2", "");
                // Under option 1, declining finishes whichever of the three activities have a live
                // static instance.
                if (updateOption.equals("1")) {
                    if (MainActivity.instance != null) {
                        MainActivity.instance.finish();
                    }
                    if (SettingActivity.instance != null) {
                        SettingActivity.instance.finish();
                    }
                    if (CutpasteActivity.instance != null) {
                        CutpasteActivity.instance.finish();
                    }
                }
                Activity activity = (Activity) context;
                if (activity.getClass().getSimpleName().equals(SettingActivity.class.getSimpleName())) {
                    if (SettingActivity.instance != null) {
                        SettingActivity.instance.canCheckUpdate = true;
                    }
                }
                dismiss();
            }
        });
    }

    /**
     * The dn theme is applied here; the views are created later, in onCreate.
     */
    public UpdateDialog(Context context) {
        super(context, R.style.dn);
        this.context = context;
    }
}
