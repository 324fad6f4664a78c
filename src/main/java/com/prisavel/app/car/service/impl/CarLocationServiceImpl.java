/*
 * Turns server replies about a user's vehicles into entities: a summary list of positions, the
 * latest full location of one device, and a track over a time range. getCarLocation and
 * getCarTrack share partiallyParseCarTrack, which fills the position fields common to CarLocation
 * (passed where a CarTrack is expected) and each CarTrack.
 */
package com.prisavel.app.car.service.impl;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.CarLocation;
import com.prisavel.app.car.entity.CarPositionInfo;
import com.prisavel.app.car.entity.CarTrack;
import com.prisavel.app.car.service.CarLocationService;
import com.prisavel.app.car.util.JsonGetUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class CarLocationServiceImpl implements CarLocationService {

  public final ApiInvoker invoker;

  public CarLocationServiceImpl(ApiInvoker invoker) {
    this.invoker = invoker;
  }

  /**
   * A null account returns an empty list without calling the server; missing text fields become
   * "", and simId is set only when CMob is present.
   */
  public List<CarPositionInfo> listCarsPosition(Account account) {
    ArrayList<CarPositionInfo> cpis = new ArrayList<CarPositionInfo>();
    if (account != null) {
      JsonNode carList = invoker.invoke("telematicsBizAction.getCarPositionInfoList", "CUserId", account.getAccountNum());
      if (carList != null) {
        for (int i = 0, max = carList.size(); i < max; i++) {
          JsonNode car = carList.get(i);
          CarPositionInfo cpi = new CarPositionInfo();
          cpi.setDeviceId(JsonGetUtils.getAsString(car, "CDevCde", ""));
          cpi.setLocation(JsonGetUtils.getAsString(car, "map_addr", ""));
          cpi.setPlateNumber(JsonGetUtils.getAsString(car, "CLcnNo", ""));
          if(car.get("CMob")!=null) {
            cpi.setSimId(JsonGetUtils.getAsString(car, "CMob", ""));
          }
          cpi.setUpdateTime(JsonGetUtils.getAsString(car, "gps_time", ""));
          cpis.add(cpi);
        }
      }
    }
    return cpis;
  }

  @Override
  public CarLocation getCarLocation(Account account, String deviceId) {
    JsonNode result = invoker.invoke("telematicsBizAction.getCarPositionInfo", "CUserId", account.getAccountNum(),
        "CDevCde", deviceId);
    CarLocation cl = new CarLocation();
    cl.setPlateNumber(result.get("car_id").asText());
    cl.setBoundMobile(account.getAccountNum());
    partiallyParseCarTrack(result, cl);
    // Status is 1 only when the text equals "在线", otherwise 0.
    cl.setStatus(result.get("status").asText("离线").equals("在线") ? 1 : 0);
    cl.setLocation(result.get("map_addr").asText());
    if(result.get("sim_id")!=null) {
      cl.setSimId(result.get("sim_id").asText());
    }
    return cl;
  }

  @Override
  public List<CarTrack> getCarTrack(Account account, String deviceId, Date from, Date to) {
    // A reply that is not an array gives an empty list.
    JsonNode result = invoker.invoke("telematicsBizAction.getCarTrackInfo", "CUserId", account.getAccountNum(),
        "CDevCde", deviceId, "btime", from, "etime", to);
    List<CarTrack> tracks = new ArrayList<CarTrack>();
    if (result != null && result.isArray()) {
      for (int i = 0, max = result.size(); i < max; i++) {
        JsonNode t = result.get(i);
        CarTrack track = new CarTrack();
        track.setPlateNumber(null);
        track.setBoundMobile(account.getAccountNum());
        partiallyParseCarTrack(t, track);
        // An unparsable gps_time is replaced with the current time, so every returned track has a
        // time.
        if (track.getUpdateTime() == null) {
          track.setUpdateTime(new Date());
        }
        // acc_status "开" gives 1; anything else gives 0.
        track.setStatus(t.get("acc_status").asText("关").equals("开") ? 1 : 0);
        tracks.add(track);
      }
    }
    return tracks;
  }

  @SuppressLint("SimpleDateFormat")
  private void partiallyParseCarTrack(JsonNode result, CarTrack track) {
    track.setDeviceId(result.get("dtu_id").asText());
    track.setLongitude((float) result.get("lon").asDouble());
    track.setLatitude((float) result.get("lat").asDouble());
    track.setAltitude(result.get("altitude").asInt());
    track.setSpeed((float) result.get("speed").asDouble());
    track.setDirection(result.get("direction").asInt());
    String alarmText = result.get("alarm_info").asText();
    track.setAlerts(Arrays.asList(alarmText.split("\\$")));
    String updateTime = result.get("gps_time").asText();
    try {
      track.setUpdateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(updateTime));
    } catch (ParseException e) {
      e.printStackTrace();
      track.setUpdateTime(null);
    }
  }

}
