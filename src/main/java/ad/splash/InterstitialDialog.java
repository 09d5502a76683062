/*
 * Shows a full-width, non-focusable dialog built from a layout resource, with chained setters for
 * its window and for views inside its content. The platform runs onCreate on the first show(), and
 * setupWindow then overwrites any size, background and animation set before that; preMeasure()
 * forces this first creation early. Size setters keep width and height in fields and push both
 * through applySize. Background setters keep radius and color and rebuild the drawable through
 * applyBackground, so each call keeps the other value. Content views are looked up once per id and
 * cached.
 */
package ad.splash;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.aldevan.cantaloupe.R;

public class InterstitialDialog extends Dialog {

	private Context context;
	/**
	 * Id-to-view cache filled by getView. A lookup that finds nothing stores null, and
	 * SparseArray.get also returns null for a missing key, so that id is looked up again next
	 * time.
	 */
	private SparseArray<View> viewCache = new SparseArray<>();

	private int layoutId = 0;

	/**
	 * Window size in pixels, or a LayoutParams constant such as MATCH_PARENT. setupWindow sets
	 * both on creation, and every size setter writes both fields into the window.
	 */
	private int width = 0;
	private int height = 0;
	/**
	 * Radius in pixels and color, used together by applyBackground. setupWindow does not read
	 * them, so they take effect only through the background setters.
	 */
	private int cornerRadius = 0;
	private int backgroundColor = Color.WHITE;

	public InterstitialDialog(@NonNull Context context) {
		this(context, R.layout.jasmine_interstitial_ad);
	}

	public InterstitialDialog(@NonNull Context context, int layoutId) {
		this(context, layoutId, R.style.UniversalInter);
	}

	public InterstitialDialog(@NonNull Context context, int layoutId, int styleId) {
		super(context, styleId);
		this.context = context;
		this.layoutId = layoutId;
	}

    private void setupWindow() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // This is an assignment, not an OR, so every other flag held in params at this point is
        // dropped.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;//对话框弹出后,不获取焦点
        window.setAttributes(params);

        window.setDimAmount(0);//不要黑色阴影 -- Removes the grey overlay
        setCanceledOnTouchOutside(false);

        // Transparent fill, since Color.alpha(0) is 0, with 5dp corners. This ignores the
        // cornerRadius and backgroundColor fields until a background setter runs.
        window.setBackgroundDrawable(
                createRoundedDrawable(DimenUtils.dpToPx(context, 5.0F), Color.alpha(0)));
        // Stored in the fields, so a later setter that changes only one dimension keeps this full
        // screen width and match-parent height.
        width = ScreenUtils.getScreenWidth(context);
        height = WindowManager.LayoutParams.MATCH_PARENT;
        applySize();
        // Set last, so it replaces any animation passed to setAnimation before the first show.
        window.setWindowAnimations(R.style.inter_alpha);
    }

	private InterstitialDialog applyBackground() {
		getWindow().setBackgroundDrawable(
				createRoundedDrawable(cornerRadius, backgroundColor));
		return this;
	}

	private InterstitialDialog applySize() {
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = width;
		params.height = height;
		window.setAttributes(params);
		return this;
	}

    public static GradientDrawable createRoundedDrawable(int cornerRadius, int backgroundColor) {
		// Eight values, an x and a y radius for each of the four corners, all equal, so every
		// corner is rounded alike.
		float[] cornerRadiiArr = new float[]{
				cornerRadius, cornerRadius,
				cornerRadius, cornerRadius,
				cornerRadius, cornerRadius,
				cornerRadius, cornerRadius};
		GradientDrawable bg = new GradientDrawable();
		bg.setCornerRadii(cornerRadiiArr);
		bg.setColor(backgroundColor == 0 ? 0 : backgroundColor);
        return bg;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content must be set before setupWindow and before any getView call, because
		// findViewById returns null until then.
		setContentView(layoutId);
        setupWindow();
	}

	/**
	 * Showing and at once dismissing runs onCreate, so the layout is inflated and the window
	 * defaults are applied. Setters called afterwards are kept and can reach views.
	 */
	public InterstitialDialog preMeasure() {
		show();
		dismiss();
		return this;
	}

	public InterstitialDialog setAnimation(int animStyleId) {
		getWindow().setWindowAnimations(animStyleId);
		return this;
	}

	/**
	 * x and y are pixel offsets measured from the edge that the gravity selects, which is why
	 * gravity is set first.
	 */
	public InterstitialDialog setPosition(int gravity, int x, int y) {
		setGravity(gravity);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.x = x;
		params.y = y;
		getWindow().setAttributes(params);

		return this;
	}

	public InterstitialDialog setGravity(int gravity) {
		getWindow().setGravity(gravity);
		return this;
	}

	public InterstitialDialog setDimAmount(float amount) {
		getWindow().setDimAmount(amount);
		return this;
	}

	public InterstitialDialog setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
		return applyBackground();
	}

	public InterstitialDialog setBackgroundColorRes(int colorResId) {
		backgroundColor = context.getResources().getColor(colorResId);
		return applyBackground();
	}

	public InterstitialDialog setCornerRadiusDp(int dp) {
		cornerRadius = DimenUtils.dpToPx(context, dp);
		return applyBackground();
	}

	public InterstitialDialog setCornerRadius(int cornerRadius) {
		this.cornerRadius = cornerRadius;
		return applyBackground();
	}

	/**
	 * 宽度, 单位dp
	 */
	public InterstitialDialog setWidthDp(int dp) {
		width = DimenUtils.dpToPx(context, dp);
		return applySize();
	}

	/**
	 * 直接设置宽度
	 */
	public InterstitialDialog setWidth(int width) {
		this.width = width;
		return applySize();
	}

	public InterstitialDialog setHeightDp(int dp) {
		height = DimenUtils.dpToPx(context, dp);
		return applySize();
	}

	public InterstitialDialog setHeight(int height) {
		this.height = height;
		return applySize();
	}

	public InterstitialDialog setWidthRatio(double ratio) {
		// Fraction of the current screen width, truncated: a 1080px screen with ratio 0.8 gives
		// 864px.
		width = (int) (ScreenUtils.getScreenWidth(context) * ratio);
		return applySize();
	}

	public InterstitialDialog setHeightRatio(double ratio) {
		height = (int) (ScreenUtils.getScreenHeight(context) * ratio);
		return applySize();
	}

	public interface ClickListener {
		void onClick(View v, InterstitialDialog dialog);
	}

	/**
	 * Each id gets its own wrapper that passes the view and this dialog to the shared listener,
	 * replacing any click listener the view already had.
	 */
	public InterstitialDialog setClickListeners(final ClickListener listener, int... ids) {
		for (int i = 0; i < ids.length; i++) {
			getView(ids[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onClick(v, InterstitialDialog.this);
				}
			});
		}
		return this;
	}

	public InterstitialDialog setDismissOnClick(int id) {
		// Replaces any click listener on that view, including one set by setClickListeners.
		getView(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return this;
	}

	/**
	 * The cast is unchecked, so the type is chosen by the caller's assignment. A wrong type fails
	 * with ClassCastException there, and an id not in the layout yields null.
	 */
	public <T extends View> T getView(@IdRes int id) {
		View view = viewCache.get(id);
		if (view == null) {
			view = findViewById(id);
			viewCache.put(id, view);
		}
		return (T) view;
	}

	public InterstitialDialog setText(@IdRes int id, CharSequence text) {
		TextView view = getView(id);
		view.setText(text);
		return this;
	}

	public InterstitialDialog setTextRes(@IdRes int id, @StringRes int strId) {
		TextView view = getView(id);
		view.setText(strId);
		return this;
	}

	public InterstitialDialog setImageRes(@IdRes int id, @DrawableRes int drawableResId) {
		ImageView view = getView(id);
		view.setImageResource(drawableResId);
		return this;
	}

	public InterstitialDialog setViewBackgroundColor(@IdRes int id, @ColorInt int color) {
		View view = getView(id);
		view.setBackgroundColor(color);
		return this;
	}

	public InterstitialDialog setViewBackgroundRes(@IdRes int id, @DrawableRes int drawableResId) {
		View view = getView(id);
		view.setBackgroundResource(drawableResId);
		return this;
	}

	public InterstitialDialog setTextColor(@IdRes int id, @ColorInt int color) {
		TextView view = getView(id);
		view.setTextColor(color);
		return this;
	}

	public InterstitialDialog setImageDrawable(@IdRes int id, Drawable drawable) {
		ImageView view = getView(id);
		view.setImageDrawable(drawable);
		return this;
	}

	public InterstitialDialog setImageBitmap(@IdRes int id, Bitmap bitmap) {
		ImageView view = getView(id);
		view.setImageBitmap(bitmap);
		return this;
	}

	public InterstitialDialog setViewAlpha(@IdRes int id, float alpha) {
		// View.setAlpha is missing below Honeycomb, so there a zero-length AlphaAnimation with
		// fill-after holds the view at that alpha instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getView(id).setAlpha(alpha);
		} else {
			AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, alpha);
			alphaAnimation.setDuration(0);
			alphaAnimation.setFillAfter(true);
			getView(id).startAnimation(alphaAnimation);
		}
		return this;
	}

	public InterstitialDialog setVisible(@IdRes int id, boolean visible) {
		View view = getView(id);
		// GONE frees the view's layout space, while setInvisible uses INVISIBLE, which keeps it.
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
		return this;
	}

	public InterstitialDialog setInvisible(@IdRes int id, boolean visible) {
		View view = getView(id);
		view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		return this;
	}

}
