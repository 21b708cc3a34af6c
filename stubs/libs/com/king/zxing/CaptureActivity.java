// Stand-in for ZXingLite's CaptureActivity: shows the subclass's layout and sets up a CameraScan that
// has no camera preview (see CameraScan.scanFrame).
package com.king.zxing;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public abstract class CaptureActivity extends AppCompatActivity {
    private CameraScan cameraScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initCameraScan();
    }

    public abstract int getLayoutId();

    public void initCameraScan() {
        cameraScan = new CameraScan(this);
    }

    public CameraScan getCameraScan() {
        return cameraScan;
    }
}
