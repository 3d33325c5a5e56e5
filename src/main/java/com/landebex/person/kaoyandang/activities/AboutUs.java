/*
 * Shows the about layout with a back button that only finishes the screen. It registers in the
 * shared open-activity list on create and removes itself on destroy, so a global finish call can
 * also close it.
 */
package com.landebex.person.kaoyandang.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.landebex.person.kaoyandang.R;
import com.landebex.person.kaoyandang.utils.GlobalConstantHolder;

/**
 * 关于我们
 */
public class AboutUs extends Activity {
    private ImageView mLastButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        GlobalConstantHolder.allActivities.add(this);

        mLastButton = (ImageView) findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalConstantHolder.allActivities.remove(this);
    }
}
