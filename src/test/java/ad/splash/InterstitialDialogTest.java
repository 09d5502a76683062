/*
 * Robolectric test that drives InterstitialDialog end to end. It builds the dialog on a real
 * activity, applies every kind of setter in one chain and shows it. It then reads back the window
 * attributes, the decor background and the child views. It ends by clicking views to check that
 * listeners get the clicked view and the dialog, and that the dismiss view closes it.
 */
package ad.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevan.cantaloupe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InterstitialDialogTest {

    @Test
    public void showsLayoutWithSettersActingOnWindowAndViews() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View[] clicked = new View[1];
        InterstitialDialog dialog = new InterstitialDialog(activity).preMeasure();
        // preMeasure alone does not show the dialog.
        assertFalse(dialog.isShowing());

        dialog.setWidthDp(300).setHeightRatio(0.5).setPosition(Gravity.TOP, 10, 20).setDimAmount(0.4f)
                .setCornerRadius(12).setBackgroundColor(Color.RED)
                .setText(R.id.inter_title, "Title").setTextColor(R.id.inter_title, Color.BLUE)
                .setImageRes(R.id.inter_image, R.drawable.jasmine_express_close_icon)
                .setViewAlpha(R.id.inter_image, 0.5f)
                .setVisible(R.id.inter_desc, false).setInvisible(R.id.inter_action, false)
                .setClickListeners((v, d) -> {
                    assertSame(dialog, d);
                    clicked[0] = v;
                }, R.id.inter_action, R.id.inter_image)
                .setDismissOnClick(R.id.inter_close)
                .show();

        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.inter_content));
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
        // Width is converted from dp with DimenUtils, and height is half the screen height
        // truncated to int, so both are compared with the same helpers rather than with fixed
        // numbers.
        assertEquals(DimenUtils.dpToPx(activity, 300), p.width);
        assertEquals((int) (ScreenUtils.getScreenHeight(activity) * 0.5), p.height);
        assertEquals(Gravity.TOP, p.gravity);
        assertEquals(10, p.x);
        assertEquals(20, p.y);
        assertEquals(0.4f, p.dimAmount, 0f);
        // The corner radius and color land on a GradientDrawable set as the window's decor
        // background.
        GradientDrawable bg = (GradientDrawable) dialog.getWindow().getDecorView().getBackground();
        assertEquals(Color.RED, bg.getColor().getDefaultColor());
        // getCornerRadii holds x,y pairs for top-left, top-right, bottom-right and bottom-left, so
        // index 4 is the bottom-right x radius.
        assertEquals(12f, bg.getCornerRadii()[4], 0f);

        TextView title = dialog.getView(R.id.inter_title);
        assertEquals("Title", title.getText().toString());
        assertEquals(Color.BLUE, title.getCurrentTextColor());
        ImageView image = dialog.getView(R.id.inter_image);
        assertNotNull(image.getDrawable());
        assertEquals(0.5f, image.getAlpha(), 0f);
        // setVisible with false gives GONE, while setInvisible with false gives INVISIBLE.
        assertEquals(View.GONE, dialog.findViewById(R.id.inter_desc).getVisibility());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.inter_action).getVisibility());

        dialog.findViewById(R.id.inter_action).performClick();
        assertSame(dialog.findViewById(R.id.inter_action), clicked[0]);
        image.performClick();
        assertSame(image, clicked[0]);
        // Clicks on listened views leave the dialog open; only the view given to setDismissOnClick
        // closes it.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.inter_close).performClick();
        assertFalse(dialog.isShowing());
    }
}
