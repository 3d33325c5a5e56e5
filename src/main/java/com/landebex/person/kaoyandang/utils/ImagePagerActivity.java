/*
 * Full-screen image viewer with swipe paging. onCreate reads the URL array, start index and local
 * flag from the intent. It installs an adapter that builds one ImageView per page and keeps an
 * "n/total" label in step through the page-change listener. Each page is either decoded directly
 * from a local file or loaded through the shared ImageLoader.
 */
package com.landebex.person.kaoyandang.utils;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landebex.person.kaoyandang.R;
import com.landebex.person.kaoyandang.data.Define;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 查看大图：按 extra "image_urls" 逐张翻页，从 "image_index" 那张开始。
 * "isLocal" 为 true 时地址是本机 "file:" 路径，直接从文件解码；否则交给 ImageLoader 下载。
 */
public class ImagePagerActivity extends Activity {
    private ViewPager mPager;
    private TextView mIndicator;

    private String[] urls;
    private boolean isLocal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);
        GlobalConstantHolder.allActivities.add(this);

        // urls must be present, since getCount and the indicator both read its length.
        urls = getIntent().getStringArrayExtra("image_urls");
        int index = getIntent().getIntExtra("image_index", 0);
        isLocal = getIntent().getBooleanExtra("isLocal", false);

        mIndicator = (TextView) findViewById(R.id.indicator);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new ImagePagerAdapter());
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator(position);
            }
        });
        // setCurrentItem clamps an out-of-range index to the valid pages. The label is read back
        // from getCurrentItem so it shows the page actually selected. Staying on page 0 fires no
        // onPageSelected, hence the explicit call.
        mPager.setCurrentItem(index);
        showIndicator(mPager.getCurrentItem());
    }

    private void showIndicator(int position) {
        // Example: position 2 of five images shows "3/5".
        mIndicator.setText((position + 1) + "/" + urls.length);
    }

    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return urls.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page object, so an identity
            // check is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(ImagePagerActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (isLocal) {
                imageView.setImageBitmap(BitmapFactory.decodeFile(Uri.parse(urls[position]).getPath()));
            } else {
                ImageLoader.getInstance().displayImage(urls[position], imageView, Define.getDisplayImageOptions());
            }
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page's view when the pager drops it, so only pages near the current one
            // stay attached.
            container.removeView((View) object);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalConstantHolder.allActivities.remove(this);
    }
}
