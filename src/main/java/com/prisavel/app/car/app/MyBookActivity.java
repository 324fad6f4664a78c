/*
 * Shows the user's bookings in three swipeable pages, one MyBookFragment per status: "NO_ACCEPT",
 * "ACCEPT" and "OVER" at positions 0, 1 and 2. The three header text views act as tabs. A tap
 * moves the pager and tells the page it was chosen. Both taps and swipes recolor the header so the
 * current tab is red. onRefresh asks every page to reload its data.
 */
package com.prisavel.app.car.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prisavel.app.car.R;

public class MyBookActivity extends FragmentActivity implements
		View.OnClickListener {

	private TextView waitingBookTV, completeBookTV, handlingBookTV;
	private ViewPager viewPager;
	/**
	 * Holds the three pages in pager order. The adapter shares this same array, so its slots are
	 * also updated when pages are restored.
	 */
	private MyBookFragment[] fragments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_book);
		waitingBookTV = (TextView) findViewById(R.id.waiting_book);
		waitingBookTV.setOnClickListener(this);
		completeBookTV = (TextView) findViewById(R.id.complete_book);
		completeBookTV.setOnClickListener(this);
		handlingBookTV = (TextView) findViewById(R.id.handling_book);
		handlingBookTV.setOnClickListener(this);
		initViewPager();
	}

	public void initViewPager() {
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		// Array order sets both pager position and tab: waiting 0, handling 1, complete 2,
		// matching the ids in onClick and changeTabColor.
		fragments = new MyBookFragment[3];
		MyBookFragment myWaitingBookFragment = new MyBookFragment();
		myWaitingBookFragment.setType("NO_ACCEPT");
		MyBookFragment myHandlingBookFragment = new MyBookFragment();
		myHandlingBookFragment.setType("ACCEPT");
		MyBookFragment myCompleteBookFragment = new MyBookFragment();
		myCompleteBookFragment.setType("OVER");
		fragments[0] = myWaitingBookFragment;
		fragments[1] = myHandlingBookFragment;
		fragments[2] = myCompleteBookFragment;
		viewPager.setAdapter(new MyFragmentPagerAdapter(
				getSupportFragmentManager(), fragments));
		viewPager.setCurrentItem(0);
		// A limit of 2 keeps every page within two positions of the current one alive, which
		// covers all three pages.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setOnPageChangeListener(onPageChangeListener);
	}

	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int index) {
			// Swipes reach only this callback, so they recolor the tabs but do not call
			// onTabChanged; taps call it themselves in onClick.
			changeTabColor(index);
		}
	};

	public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		Fragment[] fragments;

		public MyFragmentPagerAdapter(FragmentManager fm, Fragment[] fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public int getCount() {
			return fragments.length;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// After a rotation the manager hands back the fragments it restored, not getItem's;
			// the array takes them, so tab taps and onRefresh reach the pages on screen.
			fragments[position] = (Fragment) super.instantiateItem(container, position);
			return fragments[position];
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.waiting_book:
			// Tapping the tab already shown does nothing, so onTabChanged fires only on a real
			// switch.
			if (viewPager.getCurrentItem() != 0) {
				viewPager.setCurrentItem(0);
				fragments[0].onTabChanged();
				changeTabColor(0);
			}
			break;
		case R.id.handling_book:
			if (viewPager.getCurrentItem() != 1) {
				viewPager.setCurrentItem(1);
				fragments[1].onTabChanged();
				changeTabColor(1);
			}
			break;
		case R.id.complete_book:
			if (viewPager.getCurrentItem() != 2) {
				viewPager.setCurrentItem(2);
				fragments[2].onTabChanged();
				changeTabColor(2);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Indexes 0 and 1 are matched directly; any other index highlights the complete tab.
	 */
	private void changeTabColor(int index) {
		if (index == 0) {
			waitingBookTV.setTextColor(getResources().getColor(
					R.color.red_text));
			handlingBookTV.setTextColor(getResources().getColor(
					R.color.dark_grey));
			completeBookTV.setTextColor(getResources().getColor(
					R.color.dark_grey));
		} else if (index == 1) {
			waitingBookTV.setTextColor(getResources().getColor(
					R.color.dark_grey));
			handlingBookTV.setTextColor(getResources().getColor(
					R.color.red_text));
			completeBookTV.setTextColor(getResources().getColor(
					R.color.dark_grey));
		} else {
			waitingBookTV.setTextColor(getResources().getColor(
					R.color.dark_grey));
			handlingBookTV.setTextColor(getResources().getColor(
					R.color.dark_grey));
			completeBookTV.setTextColor(getResources().getColor(
					R.color.red_text));
		}
	}

	/**
	 * Refreshes all three pages, not only the visible one.
	 */
	public void onRefresh() {
		for (MyBookFragment f : fragments) {
			f.refreshData();
		}
	}
}
