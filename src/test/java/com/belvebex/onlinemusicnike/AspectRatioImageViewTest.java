/*
 * Checks how AspectRatioImageView sizes itself from its drawable's 4:3 shape, either from one
 * fixed side or capped by a fraction of a named ancestor's width.
 */
package com.belvebex.onlinemusicnike;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * Builds the view from its aspect attribute, adds parentId and widthRatio only when a parent
     * id is given, and gives it a 400 by 300 drawable.
     */
    private AspectRatioImageView view(String aspect, String parentId, String widthRatio) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.aspect, aspect);
        if (parentId != null) {
            builder.addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(400);
        drawable.setIntrinsicHeight(300);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void keepsTheDrawablesAspectAgainstTheWidthOrTheHeight() {
        AspectRatioImageView toWidth = view("width", null, null);
        // Exact width 200 with a free height: 200 × 300 / 400 = 150.
        toWidth.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(200, toWidth.getMeasuredWidth());
        assertEquals(150, toWidth.getMeasuredHeight());

        AspectRatioImageView toHeight = view("height", null, null);
        // Exact height 150 with a free width: 150 × 400 / 300 = 200.
        toHeight.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY));
        assertEquals(200, toHeight.getMeasuredWidth());
        assertEquals(150, toHeight.getMeasuredHeight());
    }

    @Test
    public void aRatioOfTheAncestorCapsBothSides() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
        FrameLayout middle = new FrameLayout(activity);
        // The view sits one level below the ancestor, so the id has to be found past its direct
        // parent.
        ancestor.addView(middle);
        AspectRatioImageView view = view("width|height", "@id/recycler", "0.5");
        middle.addView(view);

        // Width may reach 300 and height 600, yet the expected width is the ancestor's 400 layout
        // width times 0.5, which is 200, and 200 at 4:3 gives a height of 150.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(600, MeasureSpec.AT_MOST));

        assertEquals(200, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
