/*
 * Shows a driving-behaviour score with a tip and a chart of five event counts. All of it comes
 * from int extras on the host activity's intent. The SCORE extra is used as points to subtract
 * from 100, and the "ahead of" rank line comes from a RankInfo in the arguments of the fragment
 * tagged DisgonseResultActivity.RANK. showData() is another path that loads behaviour rows from
 * DataService and rebuilds the score and chart from their reduce scores.
 */
package com.prisavel.app.car.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.R;
import com.prisavel.app.car.entity.CarDriveInfo;
import com.prisavel.app.car.entity.RankInfo;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.DrivingBehaviorChartView;

import java.util.List;

public class DrivingbehaviorFragment extends Fragment{
	/**
	 * Intent extra keys read in onCreateView; a missing key gives 0. DRIVE_REPORT is not read
	 * here.
	 */
	public static String OVER_ENGINE_SPEED = "overEngineSpeed";
	public static String OVER_SPEED = "overSpeed";
	public static String UNFIRE = "unFire";
	public static String TMP_SPEED = "tmpSpeed";
	public static String OVER_GANGE = "OverGange";
	public static String SCORE = "score";
	public static String DRIVE_REPORT = "driveReport";
	private View view;
	/**
	 * Chart palette. showData cycles it with i % 10, and onCreateView uses indices 0, 1, 2, 3 and
	 * 5.
	 */
	private int [] colors={R.color.chart1,R.color.chart2,R.color.chart3,
			R.color.chart4,R.color.chart5,R.color.chart6,R.color.chart7,R.color.chart8,R.color.chart9,R.color.chart10
	};

	private AndroidApplication app;
	private Activity activity;

	private DrivingBehaviorChartView chart;
	private  TextView bv_tips,bv_score,bvOver;
	private RankInfo rank;
	private int overEngineSpeed=0;
	private int overSpeed=0;
	private int unFire=0;
	private int tmpSpeed=0;	
	private int overGange=0;
	private int score=0;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view=inflater.inflate(R.layout.frag_drivingbehavior, container, false);
		activity=getActivity();
		app = (AndroidApplication) activity.getApplication();
		chart=(DrivingBehaviorChartView)view.findViewById(R.id.chart);
		bv_tips=(TextView)view.findViewById(R.id.bv_tips);
		bv_score=(TextView)view.findViewById(R.id.bv_score);
		bvOver = (TextView)view.findViewById(R.id.bv_over);
		
		Intent intent=activity.getIntent();
		if(intent!=null){
			overEngineSpeed = intent.getIntExtra(OVER_ENGINE_SPEED, 0);
			overSpeed = intent.getIntExtra(OVER_SPEED, 0);
			unFire = intent.getIntExtra(UNFIRE, 0);
			tmpSpeed = intent.getIntExtra(TMP_SPEED, 0);
			overGange = intent.getIntExtra(OVER_GANGE, 0);
			score = intent.getIntExtra(SCORE, 0);
			
			// This runs only when the intent is non-null. It needs a fragment tagged RANK already
			// added, whose arguments hold RANK_INFO.
			rank = (RankInfo) getFragmentManager().findFragmentByTag(DisgonseResultActivity.RANK).getArguments().getSerializable(DisgonseResultActivity.RANK_INFO);
		}
		
		// E.g. an extra of 15 gives 85, the 61–90 tip. The bands are up to 60, 61–90, 91–99 and
		// exactly 100, which a missing extra yields.
		score=100-score;
		String tips=getResources().getString(R.string._99_score_tips);
		if(score<=60)
			tips=getResources().getString(R.string._60_score_tips);
		else if(score<=90)
			tips=getResources().getString(R.string._90_score_tips);
		if (score == 100) {
			tips=getResources().getString(R.string._100_score_tips);
		}
		bv_tips.setText(tips);
		// A negative score shows as 0, e.g. a deduction of 120 gives -20 and displays 0, while the
		// tip stays in the lowest band.
		bv_score.setText(String.format(getResources().getString(R.string.score), score < 0 ? 0 : score));
		if (rank == null || rank.getDriveAhead() == null) {
			bvOver.setVisibility(View.GONE);
		} else {
			bvOver.setVisibility(View.VISIBLE);
			bvOver.setText(activity.getString(R.string.score_over, rank.getDriveAhead()));
		}
		chart.initChart();
		// Each CarDriveInfo only carries a label and a count into the chart. Hard deceleration
		// uses tmpSpeed, hard acceleration overGange, then over engine speed, speeding and idling
		// while parked.
		CarDriveInfo data=new CarDriveInfo();
		data.setBehavior("急减速");
		data.setFrequency(tmpSpeed);
		data.setReduce_score(0);
		chart.addData( data.getBehavior(),data.getFrequency(), getResources().getColor(colors[0]));
		CarDriveInfo data1=new CarDriveInfo();
		data1.setBehavior("急加速");
		data1.setFrequency(overGange);
		data1.setReduce_score(0);
		chart.addData( data1.getBehavior(),data1.getFrequency(), getResources().getColor(colors[1]));
		CarDriveInfo data2=new CarDriveInfo();
		data2.setBehavior("超转速");
		data2.setFrequency(overEngineSpeed);
		data2.setReduce_score(0);
		chart.addData( data2.getBehavior(),data2.getFrequency(), getResources().getColor(colors[2]));
		CarDriveInfo data3=new CarDriveInfo();
		data3.setBehavior("超速驾驶");
		data3.setFrequency(overSpeed);
		data3.setReduce_score(0);
		chart.addData( data3.getBehavior(),data3.getFrequency(), getResources().getColor(colors[3]));
		CarDriveInfo data4=new CarDriveInfo();
		data4.setBehavior("停车未熄火");
		data4.setFrequency(unFire);
		data4.setReduce_score(0);
		chart.addData( data4.getBehavior(),data4.getFrequency(), getResources().getColor(colors[5]));
		return view;
	}

	@SuppressLint("NewApi")
	private void showData() {
  		new ApiInvocationTask<String,List<CarDriveInfo>>(activity){
			@Override
			protected List<CarDriveInfo> doInBackgroundInternal(String... params) 
			{
				return app.getService(DataService.class).getCarDrivingInfo(params[0], params[1], params[2]);
			}

			@SuppressLint("NewApi")
			@Override
            protected void onPostExecuteInternal(List<CarDriveInfo> result) {
    			if(result!=null && result.size()>0)
    			{
    				// The score is 100 minus the sum of the rows' reduce scores, with the same tip
    				// bands as onCreateView.
    				int scores=0;
    				for(CarDriveInfo info:result)
    				{
    					scores+=info.getReduce_score();
    				}
    				scores=100-scores;
    				String tips=getResources().getString(R.string._99_score_tips);
    				if(scores<=60)
    					tips=getResources().getString(R.string._60_score_tips);
    				else if(scores<=90)
    					tips=getResources().getString(R.string._90_score_tips);
    				else if(scores==100)
    					tips=getResources().getString(R.string._100_score_tips);
    				bv_tips.setText(tips);
    				bv_score.setText(String.format(getResources().getString(R.string.score), scores<0?0:scores));
    				// The chart is cleared before the rows are re-added. An empty or null result
    				// leaves the score, tip and chart unchanged.
    				chart.initChart();
    				for(int i=0;i<result.size();i++)
    				{
    					CarDriveInfo data=result.get(i);
    					chart.addData( data.getBehavior(),data.getFrequency(), getResources().getColor(colors[i%colors.length]));
    				}
    			}
                super.onPostExecuteInternal(result);
            }
			
			@Override
			protected void onInvocationFailed(String status, String message) {
				if(status.equals("-1"))
				{
					Toast.makeText(activity,message,Toast.LENGTH_SHORT).show();
				}
			}
		}.execute(null,null,null);
	}
}
