/*
 * Click listener that opens the system settings screen by having the given CameraSettingsPanel
 * start an android.settings.SETTINGS intent.
 */
package com.belribex.moe;

import android.content.Intent;
import android.view.View;

public final class CameraSettingsPanelTapListener implements View.OnClickListener {
    final CameraSettingsPanel panel;

    public CameraSettingsPanelTapListener(CameraSettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent("android.settings.SETTINGS");
        panel.startActivity(intent);
    }
}
