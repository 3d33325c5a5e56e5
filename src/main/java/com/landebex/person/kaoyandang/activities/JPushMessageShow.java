/*
 * Displays one message whose title and content come straight from the launching intent's extras,
 * with a back button that finishes the screen. While alive, it is kept in the shared open-activity
 * list.
 */
package com.landebex.person.kaoyandang.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.landebex.person.kaoyandang.R;
import com.landebex.person.kaoyandang.utils.GlobalConstantHolder;

/**
 * 显示一条消息：extras 里的 "title" 和 "content"。
 */
public class JPushMessageShow extends Activity {
    private ImageView mLastButton;
    private TextView mMessageTitle;
    private TextView mMessageContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jpush_message_show);
        GlobalConstantHolder.allActivities.add(this);

        mLastButton = (ImageView) findViewById(R.id.lastButton);
        mLastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mMessageTitle = (TextView) findViewById(R.id.messageTitle);
        mMessageContent = (TextView) findViewById(R.id.messageContent);

        // A missing extra gives null, which TextView.setText shows as empty text.
        mMessageTitle.setText(getIntent().getStringExtra("title"));
        mMessageContent.setText(getIntent().getStringExtra("content"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalConstantHolder.allActivities.remove(this);
    }
}
