/*
 * Drives the intro pager through its four pages, checking the indicator dots, Back stepping one
 * page back, and the begin button. That button opens login, stores the skip-intro flag and
 * finishes the intro.
 */
package com.minodex.mkbvaktools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

	@Test
	public void pagesDotsBackAndBegin() {
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		ViewPager pager = (ViewPager) intro.findViewById(R.id.vpIntroPager);
		View dot1 = intro.findViewById(R.id.vIndicator1);
		View dot3 = intro.findViewById(R.id.vIndicator3);
		assertEquals(4, pager.getAdapter().getCount());
		// On page 0 the first dot is the active one, so its background differs from that of the
		// inactive third dot.
		assertNotSame(dot1.getBackground(), dot3.getBackground());

		pager.setCurrentItem(3);
		// Lets the page change reach the dot updates before they are checked.
		shadowOf(Looper.getMainLooper()).idle();
		View dot4 = intro.findViewById(R.id.vIndicator4);
		// Inactive dots are expected to share one drawable instance, so comparing identity tells
		// active from inactive.
		assertSame(dot1.getBackground(), dot3.getBackground());
		assertNotSame(dot1.getBackground(), dot4.getBackground());
		// The pager's last child is taken as the page now shown, and its image must come from
		// intro4.
		ImageView image = (ImageView) pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.ivIntro);
		assertEquals(R.drawable.intro4, shadowOf(image.getDrawable()).getCreatedFromResId());

		intro.onBackPressed();
		// Back from page index 3 goes to index 2 instead of leaving, and the dot of page 4 becomes
		// inactive again.
		assertEquals(2, pager.getCurrentItem());
		assertSame(dot4.getBackground(), dot1.getBackground());

		intro.findViewById(R.id.btnBegin).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Utils.getSharedPrefs(intro).getBoolean(Utils.PREFS_KEY_SKIP_INTRO, false));
		assertTrue(intro.isFinishing());
	}
}
