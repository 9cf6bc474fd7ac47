/*
 * Shows one image file full screen with zoom, loaded through Picasso from the path in the "ifp"
 * extra. onCreate applies the theme, builds and fits the layout, hides the options panel and sets
 * the title to the file name. On every start, onStart shows the loading view and, after a short
 * delay, calls loadImage and sets the zoom limit. That final cast requires the image view to be a
 * ZoomImageViewCL.
 */
package gmin.app.lib.modcsappcommon;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import common.IdRes;
import common.LayoutRes;
import common.ScreenUtils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import java.io.File;

public class PhotoView2ActCL extends ComponentActivity {

	ComponentActivity activity = this;

	private String imagePath = null;


	/**
	 * Loads the file as a file URI scaled to fit the view. Both memory-cache policies are off, so
	 * every call decodes from disk. The loading view is hidden on success and on error alike.
	 */
	public static void loadImage(
			Context cx,
			String imagePath, ImageView imgView, View vLoading
	) {

		Picasso.with(cx)
				.load("file:///" + imagePath)
				.fit()
				// no caching
				.memoryPolicy(
						MemoryPolicy.NO_CACHE,
						MemoryPolicy.NO_STORE
				)
				.into(imgView,
						new Callback() {
							@Override
							public void onSuccess() {
								vLoading.setVisibility(View.GONE);
							}

							@Override
							public void onError() {
								vLoading.setVisibility(View.GONE);
							}
						}
				);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The root view is refitted to the screen after a rotation or other configuration change.
		ScreenUtils.fitToScreen(this, IdRes.rootView);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ScreenUtils.applyTheme(activity, getIntent().getIntExtra("thx", -1));

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutRes.photoView);

		ScreenUtils.fitToScreen(this, IdRes.rootView);

		findViewById(IdRes.optionsPanel).setVisibility(View.GONE);

		// The path is taken only when the extra is present and non-empty; otherwise imagePath
		// stays null, and onStart still passes it to loadImage.
		if (getIntent().hasExtra("ifp") &&
				getIntent().getStringExtra("ifp") != null &&
				!getIntent().getStringExtra("ifp").isEmpty()) {
			imagePath = getIntent().getStringExtra("ifp");
			File imgFile = new File(imagePath);
			// An unreadable path or a directory gets no title. imagePath stays assigned, so onStart
			// still passes it to loadImage.
			if (imgFile.canRead() && !imgFile.isDirectory()) {
				((TextView) findViewById(IdRes.titleText)).setText(imgFile.getName());
			}
		}

		findViewById(IdRes.okButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}


	@Override
	protected void onStart() {
		super.onStart();

		findViewById(IdRes.loadingView).setVisibility(View.VISIBLE);

		// The load runs 100 ms after each onStart, so returning to the activity reloads the image,
		// which is consistent with caching being off.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				loadImage(
						activity,
						imagePath, findViewById(IdRes.imageView),
						findViewById(IdRes.loadingView)
				);
				((ZoomImageViewCL) activity.findViewById(IdRes.imageView)).setMaxZoom(10f);
			}
		}, 100);
		
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
