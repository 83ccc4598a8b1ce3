package com.teltario.f2carmode;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Two-tab screen showing the privacy policy and the terms of use. Each page is downloaded when its
 * view is created and shown as simplified HTML.
 */
public class LegalActivity extends F2Activity {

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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_legal);

		// Create the adapter that will return a fragment for each of the two
		// primary sections of the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.container);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageScrollStateChanged(int state) {
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// Position 0 is the privacy policy and any other position is the terms of use,
			// matching getPageTitle. A new tab needs a branch here too.
			public void onPageSelected(int position) {
				Tracker t = ((MyApplication) getApplication()).getDefaultTracker();
				if (position == 0)
					t.setScreenName("Mobile_About_Legal_Privacy policy");
				else
					t.setScreenName("Mobile_About_Legal_Terms of use");

				t.send(new HitBuilders.ScreenViewBuilder().build());
			}
		});

		((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(mViewPager);

	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			return PlaceholderFragment.newInstance(position);
		}

		/**
		 * Must agree with getPageTitle and with the position checks in onPageSelected and the
		 * fragment. Positions above 1 fall into their else branches.
		 */
		@Override
		public int getCount() {
			// Show 2 total pages.
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0:
				return getResources().getString(R.string.privacy_policy);
			case 1:
				return getResources().getString(R.string.term_of_use);
			}
			// Unreachable while getCount returns 2.
			return null;
		}
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		private static final String userAgent = "Mozilla/5.0 (jsoup)";

		/**
		 * A server slower than this makes the fetch return null, which shows the no-internet view.
		 */
		private static final int timeout = 5000; // 5s

		public int pageId = 0;

		private View no_internet;

		private TextView textView;

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_legal, container, false);
			pageId = getArguments().getInt(ARG_SECTION_NUMBER);

			if (pageId == 0)
				rootView.setBackgroundResource(R.drawable.legal_bg_0);
			else
				rootView.setBackgroundResource(R.drawable.legal_bg_1);

			final View mask_view = rootView.findViewById(R.id.mask);
			// Slides the mask 1920 pixels to the right every 3 seconds at a constant speed,
			// repeating for as long as the view runs the animation.
			TranslateAnimation translateAnimation = new TranslateAnimation(0, 1920, 0, 0);
			translateAnimation.setDuration(3000);
			translateAnimation.setInterpolator(new LinearInterpolator());
			translateAnimation.setRepeatCount(TranslateAnimation.INFINITE);
			translateAnimation.setRepeatMode(TranslateAnimation.INFINITE);
			mask_view.startAnimation(translateAnimation);

			textView = (TextView) rootView.findViewById(R.id.text);

			textView.setMovementMethod(ScrollingMovementMethod.getInstance());

			no_internet = rootView.findViewById(R.id.no_internet);

			// Runs every time the view is created, so a page whose view the pager rebuilds is
			// downloaded again.
			new FetchHttpContentTask().execute(pageId);

			return rootView;
		}

		/**
		 * True only when the locale language ends with "zh". Once the fragment is detached this
		 * returns false, which selects the default-language URL.
		 */
		private boolean isZh() {
			if (getActivity() != null) {
				Locale locale = getResources().getConfiguration().locale;
				String language = locale.getLanguage();
				return language.endsWith("zh");
			} else {
				return false;
			}
		}

		// Downloads the legal page and returns the HTML of its text columns, or null on failure
		class FetchHttpContentTask extends AsyncTask<Integer, Void, String> {
			@Override
			protected String doInBackground(Integer... params) {
				String url;

				// Page 0 is the privacy policy and every other id is the terms of use. Each has a
				// Chinese and a default URL.
				if (params[0] == 0) {
					if (isZh())
						url = "http://www.legal-pages.example/zh-hant/%E9%9A%B1%E7%A7%81%E6%AC%8A%E6%94%BF%E7%AD%96/";
					else
						url = "http://www.legal-pages.example/privacy-policy/";
				} else {
					if (isZh())
						url = "http://www.legal-pages.example/zh-hant/terms-of-use/";
					else
						url = "http://www.legal-pages.example/terms-of-use/";
				}

				StringBuilder needContent = null;

				Document doc = null;
				try {
					doc = Jsoup.connect(url).userAgent(userAgent).timeout(timeout).get();

					// Matches only elements whose class attribute is exactly this string. A
					// different class order or an extra class gives no match, and the result is an
					// empty string, shown as empty text rather than the error view.
					Elements allContent = doc.getElementsByAttributeValue("class",
							"wpb_text_column wpb_content_element");

					needContent = new StringBuilder();

					for (Element content : allContent) {
						needContent.append(content.html());
					}

				} catch (IOException e) {
					// Only IOException turns into null and the error view. Other exceptions are
					// not caught here.
					e.printStackTrace();
					return null;
				}

				return needContent.toString();
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				// null means the download failed. An empty string still counts as success.
				if (result != null) {
					no_internet.setVisibility(View.GONE);
					textView.setVisibility(View.VISIBLE);
					textView.setText(Html.fromHtml(result));
				} else {
					textView.setVisibility(View.GONE);
					no_internet.setVisibility(View.VISIBLE);

					// Reports the failure as an "auto" event named after the page that failed.
					Tracker t = ((MyApplication) no_internet.getContext().getApplicationContext()).getDefaultTracker();
					if (pageId == 0)
						t.send(new HitBuilders.EventBuilder().setCategory("auto")
								.setAction("Mobile_About_Legal_Privacy policy_error").build());
					else
						t.send(new HitBuilders.EventBuilder().setCategory("auto")
								.setAction("Mobile_About_Legal_Terms of use_error").build());
				}
			}
		}
	}

}
