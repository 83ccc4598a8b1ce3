package com.teltario.f2carmode;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends F2Activity {
	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections. We use a
	 * {@link FragmentPagerAdapter} derivative, which will keep every
	 * loaded fragment in memory. If this becomes too memory intensive, it
	 * may be best to switch to a
	 * {@link android.support.v4.app.FragmentStatePagerAdapter}.
	 */
	private SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	private ViewPager mViewPager;

	/**
	 * One dot per page, in page order, so a dot's index equals the pager position passed to
	 * onPageSelected.
	 */
	List<View> dots = new ArrayList<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_turorial);

		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.container);
		// With three pages, a limit of 1 keeps both neighbours of the middle page alive, so every
		// page stays loaded while the middle one shows.
		mViewPager.setOffscreenPageLimit(1);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int selected) {
				// Exactly one dot, the selected one, gets the focus drawable; all others are reset
				// on every selection.
				for (int i = 0; i < dots.size(); i ++) {
					if (i == selected) {
						dots.get(i).setBackgroundResource(R.drawable.tutorial_dot_focus);
					} else {
						dots.get(i).setBackgroundResource(R.drawable.tutorial_dot);
					}
				}
			}

		});

		ViewGroup dotsContainer = (ViewGroup)findViewById(R.id.dots);
		// The 3 here must match getCount(); otherwise dots and pages drift out of step.
		for (int i = 0; i < 3; i++) {
			LinearLayout.LayoutParams lpView = new LinearLayout.LayoutParams(
					HelperClass.dip2px(TutorialActivity.this, 10),
					HelperClass.dip2px(TutorialActivity.this, 10));
			lpView.leftMargin = HelperClass.dip2px(TutorialActivity.this, 7);
			lpView.rightMargin = HelperClass.dip2px(TutorialActivity.this, 7);

			View v = new View(TutorialActivity.this) ;
			// The first dot starts focused because the pager opens on page 0 and no selection
			// event marks it.
			if (i == 0) {
				v.setBackgroundResource(R.drawable.tutorial_dot_focus);
			} else {
				v.setBackgroundResource(R.drawable.tutorial_dot);
			}

			dotsContainer.addView(v, lpView);
			dots.add(v);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A screen view hit is sent on every resume, not only on first creation.
		Tracker tracker = ((MyApplication) getApplication()).getDefaultTracker();
		tracker.setScreenName("Mobile_About_Tutorial");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * The position, 0 to 2, becomes the fragment's index and picks its layout in onCreateView.
		 */
		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			// Return a PlaceholderFragment (defined as a static inner class
			// below).
			return PlaceholderFragment.newInstance(position);
		}

		@Override
		public int getCount() {
			// Show 3 total pages.
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are built from the 0-based position, e.g. "SECTION 0" for the first page.
			return "SECTION " + position;
		}
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a
		 * fragment.
		 */
		private static final String ARG_PAGE_INDEX = "layout_id";

		/**
		 * Returns a new instance of this fragment for the given section
		 * number.
		 */
		public static PlaceholderFragment newInstance(int index) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_PAGE_INDEX, index);
			fragment.setArguments(args);
			return fragment;
		}

		/**
		 * An empty public constructor lets the framework re-create the fragment; the page index
		 * survives only through its arguments.
		 */
		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			int pageIndex = getArguments().getInt(ARG_PAGE_INDEX);
			View rootView = null;
			// Any index outside 0 to 2 leaves rootView null; getCount() keeps positions inside
			// that range.
			switch (pageIndex) {
			case 0:
				rootView = inflater.inflate(R.layout.frag_tutorial_1, container,
						false);
				break;
			case 1:
				rootView = inflater.inflate(R.layout.frag_tutorial_2, container,
						false);
				break;
			case 2:
				rootView = inflater.inflate(R.layout.frag_tutorial_3, container,
						false);
				// Only the last page has the start button, and it closes the whole tutorial.
				View v = rootView.findViewById(R.id.start);
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getActivity().finish();
					}
				});
				break;
			}

			return rootView;
		}
	}

}
