/*
 * Gathers one day's figures for one device on a background task: driving behaviour counts, the
 * total deducted score, fuel used and its cost, and then the rank. The figures are written into
 * this activity's own intent as extras, and that is the channel the fragments read from. They must
 * therefore be in place before the fragments are added in onPostExecuteInternal.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.prisavel.app.car.R;
import com.prisavel.app.car.entity.CarDriveInfo;
import com.prisavel.app.car.entity.FuelConsumption;
import com.prisavel.app.car.entity.PetroPrice;
import com.prisavel.app.car.entity.RankInfo;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.CarDriveReportService;
import com.prisavel.app.car.service.DataService;
import com.prisavel.app.car.task.ApiInvocationTask;

import java.util.List;

/**
 * The ranking of one car on one day (extras CDevCde and date, yyyy-MM-dd): a fragment tagged RANK
 * holds the RankInfo, then the driving-behaviour and fuel fragments read the day's figures from
 * this activity's intent.
 */
public class DisgonseResultActivity extends HeaderActivity {

    /**
     * RANK is the tag of the argument-only rank fragment; RANK_INFO is the argument key of its
     * RankInfo.
     */
    public static final String RANK = "rank";
    public static final String RANK_INFO = "rank_info";
    /**
     * Intent extra keys read in onCreate: the device id and the day.
     */
    public static final String DEV_CODE = "CDevCde";
    public static final String DATE = "date";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disgonse_result);
        setTitle(R.string.ranking_title);
        final String devId = getIntent().getStringExtra(DEV_CODE);
        final String date = getIntent().getStringExtra(DATE);
        new ApiInvocationTask<Void, RankInfo>(this) {
            @Override
            protected RankInfo doInBackgroundInternal(Void... params) {
                AndroidApplication app = AndroidApplication.getApplication();
                DataService dataService = app.getService(DataService.class);
                // Extras are put on the activity's own intent, not a new one, so getIntent in the
                // fragments sees them.
                Intent it = getIntent();
                // Sum of reduce_score over all of the day's records, e.g. 2 + 5 = 7, stored under
                // SCORE after the loop.
                int deducted = 0;
                for (CarDriveInfo info : dataService.getCarDrivingInfo(date, devId, null)) {
                    deducted += info.getReduce_score();
                    // Each known behaviour label maps to one DrivingbehaviorFragment key; any
                    // other label gives null and only adds to the score.
                    String key = "急减速".equals(info.getBehavior()) ? DrivingbehaviorFragment.TMP_SPEED
                            : "急加速".equals(info.getBehavior()) ? DrivingbehaviorFragment.OVER_GANGE
                            : "超转速".equals(info.getBehavior()) ? DrivingbehaviorFragment.OVER_ENGINE_SPEED
                            : "超速".equals(info.getBehavior()) ? DrivingbehaviorFragment.OVER_SPEED
                            : "停车未熄火".equals(info.getBehavior()) ? DrivingbehaviorFragment.UNFIRE : null;
                    if (key != null) {
                        // A label seen twice overwrites its earlier frequency rather than adding
                        // to it.
                        it.putExtra(key, info.getFrequency());
                    }
                }
                it.putExtra(DrivingbehaviorFragment.SCORE, deducted);
                List<FuelConsumption> fuel = dataService.getFuelConsumpationByDate(
                        app.getService(AccountService.class).getAccountNumSmartly(), devId, date, date);
                // With no fuel record no fuel extras are put at all; when there are records, only
                // the first one is used.
                if (!fuel.isEmpty()) {
                    // Treats avg_fuel as a rate per 100 of mileage, so avg 8 over mileage 50 gives
                    // 8 * 50 / 100 = 4.0.
                    double litres = fuel.get(0).getAvg_fuel() * fuel.get(0).getMileage() / 100.0;
                    List<PetroPrice> prices = dataService.getPetroPricesCache();
                    it.putExtra(FuelFragment.OIL_FUEL, litres);
                    it.putExtra(FuelFragment.AVERAGE_FUEL, (double) fuel.get(0).getAvg_fuel());
                    // Cost is litres times the first cached price, e.g. 4.0 * 7.5 = 30.0; with a
                    // null or empty price cache it is 0.
                    it.putExtra(FuelFragment.OIL_PRICE,
                            prices == null || prices.isEmpty() ? 0f : (float) (litres * prices.get(0).getPrice()));
                }
                return app.getService(CarDriveReportService.class).getRankInfo(devId, date);
            }

            @Override
            protected void onPostExecuteInternal(RankInfo rankInfo) {
                super.onPostExecuteInternal(rankInfo);
                // A view-less Fragment that only holds the RankInfo in its arguments, so it can be
                // found with findFragmentByTag(RANK).
                Fragment rank = new Fragment();
                Bundle args = new Bundle();
                args.putSerializable(RANK_INFO, rankInfo);
                rank.setArguments(args);
                // commitNow adds all three fragments together, after the background step has set
                // every extra.
                getSupportFragmentManager().beginTransaction().add(rank, RANK)
                        .add(R.id.behavior_container, new DrivingbehaviorFragment())
                        .add(R.id.fuel_container, new FuelFragment()).commitNow();
            }
        }.execute();
    }
}
