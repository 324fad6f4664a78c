/*
 * Implements the car-management service by sending each operation to the server as a named action
 * through the ApiInvoker with keyed parameters, then mapping the JSON replies into entities. Bind
 * applications are also kept in a local database through a DAO. getBindApply reconciles the
 * server's list with that cache, and the unread count, readApply and handleBindApply then work
 * from the cached rows. bindDevice, unbindCar and save set a static flag on Main2Activity after
 * the server call returns. getBindCar also hands a per-device role map to the AccountService when
 * one was supplied.
 */
package com.prisavel.app.car.service.impl;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.api.CheckBindResult;
import com.prisavel.app.car.app.Main2Activity;
import com.prisavel.app.car.dao.BindApplyDao;
import com.prisavel.app.car.dao.impl.BindApplyDaoImpl;
import com.prisavel.app.car.db.DataBaseHelperUtil;
import com.prisavel.app.car.db.table.BindApplyTable;
import com.prisavel.app.car.entity.Account;
import com.prisavel.app.car.entity.ApplyState;
import com.prisavel.app.car.entity.BindApply;
import com.prisavel.app.car.entity.Car;
import com.prisavel.app.car.entity.CarInfo;
import com.prisavel.app.car.entity.CarUserInfo;
import com.prisavel.app.car.entity.Device;
import com.prisavel.app.car.entity.ManageRole;
import com.prisavel.app.car.entity.SubmitCarInfo;
import com.prisavel.app.car.entity.ValueText;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.service.CarManageService;
import com.prisavel.app.car.util.JsonGetUtils;
import com.prisaren.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CarManagerServiceImpl implements CarManageService {
  
  private static final String TAG = CarManagerServiceImpl.class.getSimpleName();
  
  /**
   * Created in the constructor for the fixed bind-apply table, and used only for the local cache
   * of applications.
   */
  private BindApplyDao bindApplyDao;
  
  private ApiInvoker api;
  
  private AccountService accountService;
  
  /**
   * accountService may be null; getBindCar checks for that before pushing roles.
   */
  public CarManagerServiceImpl(ApiInvoker api, AccountService accountService) {
    this.api = api;
    this.accountService = accountService;
    bindApplyDao = new BindApplyDaoImpl(BindApplyTable.TABLE_NAME);
  }

  @Override
  public CheckBindResult checkBindingDevice(String account, String devId, String password) {
    HashMap<String, Object> params = new HashMap<String, Object>();
    params.put("CUserId", account);
    params.put("password", password);
    params.put("CDevCde", devId);
    CheckBindResult result = new CheckBindResult();
    try {
      // The reply body is ignored, so success means only that invoke returned without throwing.
      api.invoke("telematicsBizAction.isCanBindCar", params);
      result.isMonitor = true;
      result.message = "success";
    } catch (ApiInvocationException e) {
      String status = e.getInvocationStatus().getStatus();
      if ("2008".equals(status)) {
        result.isMonitor = false;
        result.message = e.getInvocationStatus().getMessage();
      } else {
        throw e;
      }
    }
    return result;
  }

  @Override
  public void bindDevice(String account, String devId, String password) {
    HashMap<String, Object> params = new HashMap<String, Object>();
    params.put("CUserId", account);
    params.put("password", password);
    params.put("CDevCde", devId);
    api.invoke("telematicsBizAction.bindCar", params);
    // The static flag is set only after invoke returns, so a failed call leaves it untouched.
    Main2Activity.isCarInfoChanged = true;
  }

  @Override
  public Car updateCar(String account, Car car) {
    HashMap<String, Object> params = new HashMap<String, Object>();
    if (account != null) {
      params.put("CUserId", account);
    }
    if (car != null) {
      params.put("CDevCde", car.getDeviceNum());
      params.put("CLcnNo", car.getWholeBrand());
      params.put("CType", car.getType().getValue());
      // A missing length is sent as an empty string, while the other car fields are passed as they
      // are, nulls included.
      params.put("CLength", car.getLength() == null ? "" : car.getLength().getValue());
      params.put("totalMileage", car.getTotalMileage());
      params.put("lastbyMileage", car.getLastbyMileage());
      params.put("lastbyTime", car.getLastbyTime());
      params.put("CRmk", car.getRemark());
      params.put("password", car.getDevicePassword());
      params.put("buyTime", car.getBuyTime());
    }
    // On a non-null reply, the passed car is changed in place with the role from the reply's value
    // and text and then returned. A null reply returns null.
    JsonNode jn = api.invoke("telematicsBizAction.bindCar", params);
    if (jn != null) {
      car.setRole(new ManageRole(JsonGetUtils.getAsString(jn, "value", ""), 
          JsonGetUtils.getAsString(jn, "text", "")));
    } else {
      car = null;
    }
    return car;
  }

  @Override
  public Car updateDeviceInfo(String account, Car car) {
    return null;
  }

  @Override
  public void applyBindDevice(String account, String deviceNum, String devicePassword) {
    HashMap<String, Object> params = new HashMap<String, Object>();
    params.put("CUserId", account);
    params.put("password", devicePassword);
    params.put("CDevCde", deviceNum);
    api.invoke("telematicsBizAction.applyBind", params);
  }

  @Override
  public List<Car> getBindCar(String account) {
    JsonNode jn = api.invoke("telematicsBizAction.getUserCarInfo", "CUserId", account);
    List<Car> result = new ArrayList<Car>();
    HashMap<Device, Account.Role> roles = new HashMap<Device, Account.Role>();
    if (jn != null && jn.isArray()) {
      int max = jn.size();
      for (int i=0; i<max; i++) {
        JsonNode child = jn.get(i);
        Car car = new Car();
        car.setDeviceNum(JsonGetUtils.getAsString(child, "CDevCde", ""));
        car.setWholeBrand(JsonGetUtils.getAsString(child, "CLcnNo", ""));
        car.setDriversNum(JsonGetUtils.getAsInt(child, "NBindCount", 0));
        JsonNode role = child.get("CRole");
        // Each element is read as though it carries a CRole object with value and text fields.
        // Unlike the other fields, these have no defaults.
        car.setRole(new ManageRole(role.get("value").asText(), role.get("text").asText()));
        result.add(car);
        
        Device device = new Device();
        device.setDeviceId(JsonGetUtils.getAsString(child, "CDevCde", ""));
        device.setPlateNumber(JsonGetUtils.getAsString(child, "CLcnNo", ""));
        device.setDeviceType(JsonGetUtils.getAsString(child, "CDevType", ""));
        device.setCarOpenService(JsonGetUtils.getAsString(child, "COpenService", ""));
        JsonNode carTypeNode = child.get("CType");
        if (carTypeNode != null) {
          ValueText carType = new ValueText();
          carType.setText(JsonGetUtils.getAsString(carTypeNode, "text", null));
          carType.setValue(JsonGetUtils.getAsString(carTypeNode, "value", null));
          device.setCarType(carType);
        }
        // The same role value is read again as an int to get the Account.Role.
        roles.put(device, Account.Role.fromValue(role.get("value").asInt()));
      }
    }
    // The update runs even when the reply was null or not an array, and then passes an empty map.
    if (accountService != null) {
      accountService.updateAccountRole(roles);
    }
    return result;
  }

  @Override
  public void unbindCar(String account, String device) {
    // The parameters are given as alternating key and value entries.
    api.invoke("telematicsBizAction.unbindCar", new Object[]{"CUserId", account, "CDevCde", device});
    Main2Activity.isCarInfoChanged = true;
  }

  @Override
  public List<BindApply> getBindApply(String account) {
    JsonNode jn = api.invoke("telematicsBizAction.getApplyBindInfo", "CUserId", account);
    List<BindApply> result = new ArrayList<BindApply>();
    List<BindApply> dbCache = bindApplyDao.getAccountBindApply(
        DataBaseHelperUtil.getReadableDatabase(), account);
    if (jn != null && jn.isArray()) {
      int max = jn.size();
      for (int i=0; i<max; i++) {
        JsonNode child = jn.get(i);
        BindApply ba = new BindApply();
        ba.setCUserId(child.get("CUserId").asText());
        ba.setCDevCde(child.get("CDevCde").asText());
        ba.setCLcnNo(child.get("CLcnNo").asText());
        ba.setCCnm(child.get("CCnm").asText());
        ba.setCNickName(child.get("CNickName").asText());
        ba.setNBindCount(child.get("NBindCount").asInt());
        ba.setOwner(account);
        // applies still on the server are not stale cache entries
        if (dbCache.contains(ba)) {
          int index = dbCache.indexOf(ba);
          if (index >=0) {
            dbCache.remove(index);
          }
        }
        // The cached row is looked up by applicant, device and owning account.
        BindApply dbData = bindApplyDao.getBindApply(DataBaseHelperUtil.getReadableDatabase(),
            ba.getCUserId(), ba.getCDevCde(), account);
        if (dbData == null) {
          ba.setState(ApplyState.Applying);
          bindApplyDao.insert(DataBaseHelperUtil.getWritableDatabase(), ba); // insert
        } else {
          // Taking the cached id and state keeps a locally set Read state across refreshes.
          ba.setDbId(dbData.getDbId()); //update
          ba.setState(dbData.getState()); //keep local state
        }
        result.add(ba);
      }
    }
    // Leftover rows are deleted even when the reply was null, so an empty reply clears every
    // cached application for the account.
    if (dbCache != null && dbCache.size() > 0) {
      for (BindApply ba : dbCache) {
        int delete = bindApplyDao.delete(DataBaseHelperUtil.getWritableDatabase(), ba.getDbId());
        LogUtils.d(TAG, "delete older cache bind apply " + delete);
      }
    }
    return result;
  }

  @Override
  public long getUnhandleApplyCount(String account) {
    return bindApplyDao.getUnReadApplyCount(DataBaseHelperUtil.getReadableDatabase(), account);
  }
  
  @Override
  public void readApply(BindApply apply) {
    // Only the local row changes; the server is not told.
    bindApplyDao.updateState(DataBaseHelperUtil.getWritableDatabase(), apply.getDbId(), ApplyState.Read);
  }

  @Override
  public void handleBindApply(BindApply apply, boolean agree) {
    HashMap<String, Object> data = new HashMap<String, Object>();
    data.put("CUserId", apply.getCUserId());
    data.put("CDevCde", apply.getCDevCde());
    // COpt is 1 for agree and 0 for reject.
    data.put("COpt", agree ? 1 : 0);
    api.invoke("telematicsBizAction.verifyApplyBind", data);
    // The cached row is deleted only after invoke returns. If invoke throws, the row stays.
    bindApplyDao.delete(DataBaseHelperUtil.getWritableDatabase(), apply.getDbId());
  }

	@Override
	public void save(SubmitCarInfo data) {
		Map<String, Object> prod = new HashMap<String, Object>();
		prod.put("CUserId", data.getCUserId());
		prod.put("CDevCde", data.getCDevCde());
    // The plate is sent only when it is non-empty. Every other field is always sent, even when it
    // is null.
    if (!TextUtils.isEmpty(data.getCLcnNo())) {
      prod.put("CLcnNo", data.getCLcnNo());
    }
		prod.put("CType", data.getCType());
		prod.put("CLength", data.getCLength());
		prod.put("NWeight", data.getNWeight());
		prod.put("CRmk", data.getCRmk());
		api.invoke("telematicsBizAction.changeCarInfo", prod);
		Main2Activity.isCarInfoChanged = true;
	}

	@Override
	public CarInfo getCarInfo(String CUserId, String CDevCde) {
		JsonNode node = api.invoke("telematicsBizAction.getCarInfo", new Object[]{"CUserId", CUserId ,"CDevCde" ,CDevCde});
		CarInfo info;
		if (node != null) {
			info = new CarInfo();
			info.setCLcnNo(node.get("CLcnNo").asText());
			
			JsonNode carType = node.get("CType");
			ValueText cType = new ValueText();
			cType.setText(carType.get("text").asText());
			cType.setValue(carType.get("value").asText());
			info.setCType(cType);
			
			JsonNode carLenth = node.get("CLength");
			ValueText cLenth = new ValueText();
			cLenth.setText(carLenth.get("text").asText());
			cLenth.setValue(carLenth.get("value").asText());
			info.setCLength(cLenth);
			
			info.setNWeight((float)node.get("NWeight").asDouble());
			info.setCRmk(node.get("CRmk").asText());
		} else {
			info = null;
		}
		return info;
	}

	@Override
	public List<CarUserInfo> getCarUserInfo(String CDevCde, String account) {
		JsonNode node = api.invoke("telematicsBizAction.getCarUserInfo", "CDevCde", CDevCde);
		List<CarUserInfo> list = new ArrayList<CarUserInfo>();
		if (node != null && node.isArray()) {
			for (int i = 0; i < node.size(); i++) {
				CarUserInfo info = new CarUserInfo();
				info.setCCnm(node.get(i).get("CCnm").asText());
				info.setCNickName(node.get(i).get("CNickName").asText());
				info.setCUserId(node.get(i).get("CUserId").asText());
				
				JsonNode json = node.get(i).get("CRole");
				ValueText role = new ValueText();
				role.setValue(json.get("value").asText());
				role.setText(json.get("text").asText());
				info.setCRole(role);
				// A failed image lookup only clears that user's portrait. The loop goes on with
				// the remaining users.
				try {
					JsonNode result = api.invoke("telematicsBizAction.getUserImg", "CUserId", node.get(i).get("CUserId").asText());
					// The portrait is set only when the reply has a CImgUrl field.
					if (result.get("CImgUrl") != null) {
						String url = result.get("CImgUrl").asText();
						info.setPortrait(url);
					}
				} catch(ApiInvocationException e) {
					e.printStackTrace();
					info.setPortrait(null);
				}
				list.add(info);
			}
		} else {
			// A null or non-array reply returns null, not an empty list. When an account is given,
			// it first reloads that account's cars and roles through getBindCar.
			if (account != null) {
				// refreshes the bound cars and the account roles
				getBindCar(account);
			}
			list = null;
		}
		return list;
	}
  
}
