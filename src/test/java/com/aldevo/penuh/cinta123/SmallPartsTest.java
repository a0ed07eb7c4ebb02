/*
 * Robolectric tests that each build their own AppHost, use its app as the Context for one small
 * piece of the app, and check that piece only through what it exposes or changes. Sizes and limits
 * are chosen so every expected number can be traced by hand. The interstitial tests record the
 * order of calls in a list instead of inspecting the class.
 */
package com.aldevo.penuh.cinta123;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {

    @Test
    public void glideStartsWithTheModuleOfTheManifest() throws Exception {
        // The field is read by reflection because the test has only the built Glide instance; a
        // renamed field makes getDeclaredField throw NoSuchFieldException, so the test fails
        // rather than passing silently.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertSame(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(new AppHost().app)));
    }

    /**
     * Every view here wraps a 200 by 100 drawable, so with adjust set its height comes out as half
     * its content width.
     */
    private static AspectRatioImageView imageView(AttributeSet attributes) {
        AspectRatioImageView view = new AspectRatioImageView(new AppHost().app, attributes);
        ShapeDrawable picture = new ShapeDrawable();
        picture.setIntrinsicWidth(200);
        picture.setIntrinsicHeight(100);
        view.setImageDrawable(picture);
        return view;
    }

    @Test
    public void aspectRatioImageViewScalesToFitAndToItsAncestorsCap() {
        // Both dimensions may grow to at most 300, so the view fills the 300 width and derives its
        // height: 300 / 2 = 150.
        int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);
        AspectRatioImageView both = imageView(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height").build());
        both.measure(spec, spec);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // Sized from the ancestor with the recycler id: widthRatio 0.5 of its 400 width gives 200,
        // and after 10 + 10 padding the 180 content width gives a height of 180 / 2 = 90.
        AspectRatioImageView capped = imageView(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height").addAttribute(R.attr.parentId, "@+id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        capped.setPadding(10, 0, 10, 0);
        LinearLayout parent = new LinearLayout(capped.getContext());
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        parent.addView(capped);
        capped.measure(spec, spec);
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(90, capped.getMeasuredHeight());

        // Once no ancestor has the recycler id, even with the parent placed in an activity's
        // content, the cap stops applying: the width returns to the 300 bound and the height is
        // (300 - 20) / 2 = 140.
        parent.setId(R.id.seekbar);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(parent);
        capped.measure(spec, spec);
        assertEquals(300, capped.getMeasuredWidth());
        assertEquals(140, capped.getMeasuredHeight());
    }

    @Test
    public void maxTextureSizeLayoutReadsTheAcceleratedCanvasOnce() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(new AppHost().app, null);
        // Drawing starts enabled so that the first draw reaches the layout; afterwards willNotDraw
        // is true, so onDraw is not called again.
        assertFalse(layout.willNotDraw());
        // Robolectric's bitmap canvas is not hardware accelerated, so this subclass claims to be,
        // and it reports different width and height limits so that a swap of the two would fail
        // the asserts.
        layout.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        assertEquals(4096, TextureSizeLimits.maxWidth);
        assertEquals(2048, TextureSizeLimits.maxHeight);
        assertTrue(layout.willNotDraw());
    }

    /** An interstitial whose ad is shown or fails as told, and that logs when things happen. */
    private static final class Interstitial extends InterstitialHelperBase {
        /**
         * One of the InterstitialState constants; it decides when the completion passed to show
         * runs.
         */
        final int state;
        final boolean shows;
        final List<String> log = new ArrayList<>();

        Interstitial(int state, boolean shows) {
            this.state = state;
            this.shows = shows;
        }

        boolean show() {
            // No activity is passed, and the overrides here ignore it; the completion logs done,
            // so its place relative to shown gives the order.
            return show(null, () -> log.add("done"));
        }

        @Override
        protected boolean canShow(Activity activity) {
            return true;
        }

        @Override
        protected int getState() {
            return state;
        }

        @Override
        protected boolean tryShow(Activity activity) {
            log.add("shown");
            return shows;
        }

        @Override
        protected boolean isLoaded() {
            return true;
        }

        @Override
        protected void load() {
        }
    }

    @Test
    public void showRunsTheCompletionOnceWhenItsStateSays() {
        // RUN_BEFORE_SHOW runs the completion ahead of tryShow, even though the show then fails.
        Interstitial before = new Interstitial(InterstitialState.RUN_BEFORE_SHOW, false);
        before.show();
        assertEquals(List.of("done", "shown"), before.log);

        // With RUN_AFTER_SHOW, done follows shown once completeAndRelease is called.
        Interstitial after = new Interstitial(InterstitialState.RUN_AFTER_SHOW, true);
        after.show();
        after.completeAndRelease();
        assertEquals(List.of("shown", "done"), after.log);

        // RUN_ON_CLOSE ignores completeOnDismiss, and two completeAndRelease calls still log done
        // only once.
        Interstitial onClose = new Interstitial(InterstitialState.RUN_ON_CLOSE, true);
        onClose.show();
        onClose.completeOnDismiss();
        assertEquals(List.of("shown"), onClose.log);
        onClose.completeAndRelease();
        onClose.completeAndRelease();
        assertEquals(List.of("shown", "done"), onClose.log);

        // RUN_ON_CLOSE_OR_FAILURE completes on completeOnDismiss after a failed show.
        Interstitial failed = new Interstitial(InterstitialState.RUN_ON_CLOSE_OR_FAILURE, false);
        failed.show();
        failed.completeOnDismiss();
        assertEquals(List.of("shown", "done"), failed.log);
    }

    /**
     * The action and extra keys are literal strings, so they must match exactly the ones the
     * receiver reads.
     */
    private static Intent state(String name, AudioItem item) {
        return new Intent("com.aldevo.penuh.cinta123.broadcast.STATE_CHANGED")
                .putExtra("com.aldevo.penuh.cinta123.extra.STATE", name)
                .putExtra("com.aldevo.penuh.cinta123.extra.CURRENT_ITEM", item);
    }

    @Test
    public void theReceiverKeepsTheItemOfTheFirstPause() {
        AppHost host = new AppHost();
        AudioItem first = new AudioItem("a.wav", "A", "", AudioItem.TrackType.ASSET);
        // Both fields are static and outlive a test, so they are set here instead of relying on
        // what an earlier test left.
        InterstitialHelperBase.pausedItem = null;
        InterstitialHelperBase.awaitingPausedItem = true;
        InterstitialHelperBase.registerReceiver(host.app);
        // Playing is ignored, the first Paused stores item A and clears the waiting flag, and the
        // later Paused for B must not replace A.
        host.app.sendBroadcast(state("Playing", first));
        host.app.sendBroadcast(state("Paused", first));
        host.app.sendBroadcast(state("Paused", new AudioItem("b.wav", "B", "", AudioItem.TrackType.ASSET)));
        host.settle();
        assertTrue(first.matches(InterstitialHelperBase.pausedItem));
        assertFalse(InterstitialHelperBase.awaitingPausedItem);

        // After unregistering, a Paused broadcast no longer clears the flag, which shows the
        // receiver is gone.
        InterstitialHelperBase.unregisterReceiver(host.app);
        InterstitialHelperBase.awaitingPausedItem = true;
        host.app.sendBroadcast(state("Paused", first));
        host.settle();
        assertTrue(InterstitialHelperBase.awaitingPausedItem);
    }

    @Test
    public void upLeadsFromAudio262925ToItsParentOnly() {
        AppHost host = new AppHost();
        Audio262925 child = host.launch(Audio262925.class).get();
        // Up on Audio262925 must be handled, must start Audio262818 and must finish the child; the
        // same item on Audio262818 starts nothing.
        assertTrue(child.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(child).getNextStartedActivity();
        assertEquals(Audio262818.class.getName(), up.getComponent().getClassName());
        assertTrue(child.isFinishing());

        Audio262818 parent = host.launch(Audio262818.class).get();
        parent.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertNull(shadowOf(parent).getNextStartedActivity());
    }
}
