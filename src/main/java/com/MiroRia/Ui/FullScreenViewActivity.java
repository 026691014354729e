package com.MiroRia.Ui;

import android.app.Activity;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.MiroRia.Adapters.FullScreenViewImageAdapter;
import com.MiroRia.R;

/**
 * Launcher activity: shows the image whose URL is in the Intent extra "imagePath" full screen.
 */
public class FullScreenViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fullscreen_view);
		AdManager2.createAd(this);
		ViewPager viewPager = findViewById(R.id.pager);
		viewPager.setAdapter(new FullScreenViewImageAdapter(this, getIntent().getStringExtra("imagePath")));
	}
}
