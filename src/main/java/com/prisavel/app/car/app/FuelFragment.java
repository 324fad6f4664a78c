/*
 * Fills three square text views with values from the host activity's intent extras, plus oil rank
 * lines taken from the arguments of another fragment. All sizes derive from 90% of the screen
 * width, so the layout scales with the display.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisavel.app.car.R;
import com.prisavel.app.car.entity.RankInfo;

public class FuelFragment extends Fragment{
	private View view;
	private Activity activity;
	private TextView fuelOne,fuelTwo,fuelThree,oil,ranking,over;
	/**
	 * Start at zero so the texts still format when the activity has no intent.
	 */
	private Double oilFuel,averageFuel;
	private Float oilPrice;
	private RankInfo rank;
	
	public static String OIL_FUEL = "oilFuel";
	public static String AVERAGE_FUEL = "averageFuel";
	public static String OIL_PRICE = "oilPrice";
	
	
	
	public FuelFragment(){
		oilFuel = Double.valueOf(0);
		averageFuel = Double.valueOf(0);
		oilPrice = Float.valueOf(0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.frag_fuel, container, false);
		activity = getActivity();
		
		fuelOne = (TextView)view.findViewById(R.id.fuel_one);
		fuelTwo = (TextView)view.findViewById(R.id.fuel_two);
		fuelThree = (TextView)view.findViewById(R.id.fuel_three);
		oil = (TextView)view.findViewById(R.id.oil_consumption);
		ranking = (TextView)view.findViewById(R.id.ranking);
		over = (TextView)view.findViewById(R.id.over_car);
		
		Intent it = activity.getIntent();
		if(it != null){
			oilFuel = it.getDoubleExtra(OIL_FUEL, 0);
			averageFuel = it.getDoubleExtra(AVERAGE_FUEL, 0);
			oilPrice = it.getFloatExtra(OIL_PRICE, 0);
			// Requires a fragment tagged DisgonseResultActivity.RANK in the same manager, with
			// arguments set, or this chained call throws; if its RANK_INFO entry is absent, rank
			// stays null.
			rank = (RankInfo)getFragmentManager().findFragmentByTag(DisgonseResultActivity.RANK).getArguments().getSerializable(DisgonseResultActivity.RANK_INFO);
		}
		
		
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Example: a 1080 px wide screen gives 972, and minus 32 leaves 940, so the outer views
		// are 235 px square with a 117 px top margin and the middle one is 470 px square.
		int screenWidth = dm.widthPixels*90/100;
		
		LinearLayout.LayoutParams paramsOne = (LinearLayout.LayoutParams)fuelOne.getLayoutParams();
		paramsOne.height = (screenWidth - 32)/4;
		paramsOne.width = (screenWidth - 32)/4;
		paramsOne.topMargin = (screenWidth - 32)/8;
		fuelOne.setLayoutParams(paramsOne);
		fuelOne.setText(getString(R.string.fuel_l_1, oilFuel));
		
		LinearLayout.LayoutParams paramsTwo = (LinearLayout.LayoutParams)fuelTwo.getLayoutParams();
		paramsTwo.height = (screenWidth - 32)/2;
		paramsTwo.width = (screenWidth - 32)/2;
		fuelTwo.setLayoutParams(paramsTwo);
		fuelTwo.setText(getString(R.string.fuel_l_2, averageFuel));
		
		LinearLayout.LayoutParams paramsThree = (LinearLayout.LayoutParams)fuelThree.getLayoutParams();
		paramsThree.height = (screenWidth - 32)/4;
		paramsThree.width = (screenWidth - 32)/4;
		paramsThree.topMargin = (screenWidth - 32)/8;
		fuelThree.setLayoutParams(paramsThree);
		fuelThree.setText(getString(R.string.fuel_l_3, oilPrice));
		
		oil.setText(getString(R.string.oil_consumption, 100));
		
		if(rank != null && rank.getOilRank() != null){
			String rankingText = getString(R.string.ranking, rank.getOilRank());
			SpannableString styledText = new SpannableString(rankingText);
			// The span covers from the third character up to but not including the last, so these
			// fixed offsets depend on the text that R.string.ranking places around the rank.
			styledText.setSpan(new TextAppearanceSpan(activity,R.style.fuel_ranking),2, rankingText.length()-1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ranking.setText(styledText, TextView.BufferType.SPANNABLE);
		}
		
		// Each rank line is set only when its value is present; otherwise the layout's own text
		// stays.
		if(rank != null && rank.getOilAhead() != null){
			over.setText(getString(R.string.over_car, rank.getOilAhead()));
		}
		
		return view;
	}
}
