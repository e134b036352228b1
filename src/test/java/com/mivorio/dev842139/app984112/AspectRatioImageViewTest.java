/*
 * Builds an AspectRatioImageView from an attribute set with aspectMode and an optional widthRatio
 * plus ratioParent, and gives it a 400×200 drawable, which is a 2:1 ratio. It then measures the
 * view with AT_MOST specs and checks the sizes it picks. The second test places the view under a
 * parent that carries the named id, and also under one that does not.
 */
package com.mivorio.dev842139.app984112;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private static AspectRatioImageView view(String mode, String widthRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, mode);
        if (widthRatio != null) {
            // The ratio is taken against the ancestor whose id is toolbar; without a ratio no
            // ancestor is named.
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.ratioParent, "@id/toolbar");
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), set);
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(400);
        d.setIntrinsicHeight(200);
        view.setImageDrawable(d);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        // Both dimensions are upper limits, so the view chooses its own size within them.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void sizesFromTheDrawableInEachMode() {
        // Mode 1 keeps the width of 300 and derives the height: 300 × 200 / 400 = 150. Mode 2
        // keeps the height of 100 and derives the width: 200. Mode 3 fits both limits: 300 wide
        // and 150 high inside 300×300.
        AspectRatioImageView heightFromWidth = view("1", null);
        measure(heightFromWidth, 300, 1000);
        assertEquals(150, heightFromWidth.getMeasuredHeight());

        AspectRatioImageView widthFromHeight = view("2", null);
        measure(widthFromHeight, 1000, 100);
        assertEquals(200, widthFromHeight.getMeasuredWidth());

        AspectRatioImageView fitBoth = view("3", null);
        measure(fitBoth, 300, 300);
        assertEquals(300, fitBoth.getMeasuredWidth());
        assertEquals(150, fitBoth.getMeasuredHeight());
    }

    @Test
    public void ratioCapsByTheNamedAncestorAndToleratesNone() {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.toolbar);
        // The ancestor is 200 wide by its layout params, and it sits two levels up, above inner. A
        // ratio of 0.5 caps the width at 100, which gives a height of 50.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(200, 1000));
        FrameLayout inner = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(inner);
        AspectRatioImageView capped = view("3", "0.5");
        inner.addView(capped);
        measure(capped, 300, 300);
        assertEquals(100, capped.getMeasuredWidth());
        assertEquals(50, capped.getMeasuredHeight());

        // Height from width: the capped width is kept, not the wider spec.
        AspectRatioImageView cappedWidth = view("1", "0.5");
        inner.addView(cappedWidth);
        measure(cappedWidth, 300, 1000);
        assertEquals(100, cappedWidth.getMeasuredWidth());
        assertEquals(50, cappedWidth.getMeasuredHeight());

        // No ancestor has the id: the walk ends at the root instead of failing there.
        AspectRatioImageView alone = view("3", "0.5");
        // The parent lacks the id and has no parent of its own, so no cap applies and the width
        // stays at the 300 limit.
        new FrameLayout(RuntimeEnvironment.getApplication()).addView(alone);
        measure(alone, 300, 300);
        assertEquals(300, alone.getMeasuredWidth());
    }
}
