/*
 * Lets the user pick a customer-service agent through four dependent choices: seat type, province,
 * city and agent. The user then either transfers the current agent or adds the chosen one to a
 * chat group. ItemAdapter shows the four rows from itemList and the picks from selectList. Tapping
 * a row opens one of four BaseListPopupWindows, whose queryData runs an ApiInvocationTask against
 * ChangeService. Choosing a new value in an earlier popup clears the later picks, and a row opens
 * only when every earlier pick is set. The button checks all four picks and, by the add flag from
 * the intent, calls addService or changeService; each finishes with RESULT_OK on success.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.R;
import com.prisavel.app.car.entity.IMSessuinGroup;
import com.prisavel.app.car.entity.ServiceCrm;
import com.prisavel.app.car.service.ChangeService;
import com.prisavel.app.car.task.ApiInvocationTask;
import com.prisavel.app.car.view.BaseListPopupWindow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChangeServiceActivity extends HeaderActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String PARAM_ADMIN_ID = "id";
    public static final String PARAM_ENTERPRISE_CODE = "code";
    public static final String PARAM_USER_JID = "JID";
    public static final String PARAM_ADD = "add_service";
    public static final String PARAM__MEMBER_ALL = " all_service";
    private ListView listView;
    private BaseListPopupWindow<String> seatTypePopup;
    private BaseListPopupWindow<String> provincePopup;
    private BaseListPopupWindow<String> cityPopup;
    private BaseListPopupWindow<ServiceCrm> servicePopup;
    /**
     * Row labels keyed 0 to 3 (seat type, province, city, agent), filled by ItemAdapter's
     * constructor.
     */
    private SparseArray<String> itemList;
    /**
     * Current pick per row, with the same keys as itemList; an empty string means not chosen. It
     * is built in ItemAdapter's constructor, so the adapter must exist before anything reads it.
     */
    private SparseArray<String> selectList;
    private ChangeService changeService;
    /**
     * Agent object picked in servicePopup; row 3 of selectList holds only its name.
     */
    private ServiceCrm selectService;
    private ItemAdapter adapter;
    private String mAdminId;
    private String mEnterpriseCode;
    private String mUserJid;
    /**
     * Read from PARAM_ADD; it switches the title, the button text and which call the button makes.
     */
    private boolean isAddService;
    /**
     * Current chat members from the intent, possibly null; addService uses it to reject an agent
     * who is already present.
     */
    private List<Parcelable> chatMemberList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_service);
        isAddService = getIntent().getBooleanExtra(PARAM_ADD, false);
        setTitle(isAddService ? "添加客服" : "客服转移");
        changeService = AndroidApplication.getApplication().getService(ChangeService.class);
        mAdminId = getIntent().getStringExtra(PARAM_ADMIN_ID);
        mEnterpriseCode = getIntent().getStringExtra(PARAM_ENTERPRISE_CODE);
        mUserJid = getIntent().getStringExtra(PARAM_USER_JID);
        chatMemberList = getIntent().getParcelableArrayListExtra(PARAM__MEMBER_ALL);
        // initView creates the adapter, which creates itemList and selectList, before the popups
        // and their listeners are set up.
        initView();
        initPopup();
    }

    private void initView() {
        Button btn = (Button) findViewById(R.id.bt_change);
        btn.setText(isAddService ? "添加" : "转移");
        btn.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.list);
        adapter = new ItemAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    private void initPopup() {
        seatTypePopup = new BaseListPopupWindow<String>(this) {
            @Override
            protected void formTextShow(TextView tvContent, String s) {
                tvContent.setText(TextUtils.isEmpty(s) ? "" : s);
            }

            @Override
            protected void queryData() {
                // Seat types depend on no earlier pick, so the query takes no arguments.
                queryList(0, this);
            }
        };
        seatTypePopup.setTitle("客服类型");
        seatTypePopup.setOnSelectedListener(new BaseListPopupWindow.OnSelectedListener<String>() {
            @Override
            public void onSelected(String info) {
                // Only a changed value resets row 3, because the agent list depends on the seat
                // type.
                if (info != null && !info.equals(selectList.get(0))) {
                    selectList.put(0, info);
                    selectList.put(3, "");
                    adapter.notifyDataSetChanged();
                }
            }
        });

        provincePopup = new BaseListPopupWindow<String>(this) {
            @Override
            protected void formTextShow(TextView tvContent, String s) {
                tvContent.setText(TextUtils.isEmpty(s) ? "" : s);
            }

            @Override
            protected void queryData() {
                queryList(1, this);
            }
        };
        provincePopup.setTitle("省份");
        provincePopup.setOnSelectedListener(new BaseListPopupWindow.OnSelectedListener<String>() {
            @Override
            public void onSelected(String info) {
                // A new province invalidates both the city and the agent.
                if (info != null && !info.equals(selectList.get(1))) {
                    selectList.put(1, info);
                    selectList.put(2, "");
                    selectList.put(3, "");
                    adapter.notifyDataSetChanged();
                }
            }
        });

        cityPopup = new BaseListPopupWindow<String>(this) {
            @Override
            protected void formTextShow(TextView tvContent, String s) {
                tvContent.setText(TextUtils.isEmpty(s) ? "" : s);
            }

            @Override
            protected void queryData() {
                // Passes the chosen province; onItemClick has already ensured that it is set.
                queryList(2, this, selectList.get(1));
            }
        };
        cityPopup.setTitle("城市");
        cityPopup.setOnSelectedListener(new BaseListPopupWindow.OnSelectedListener<String>() {
            @Override
            public void onSelected(String info) {
                if (info != null && !info.equals(selectList.get(2))) {
                    selectList.put(2, info);
                    selectList.put(3, "");
                    adapter.notifyDataSetChanged();
                }
            }
        });

        servicePopup = new BaseListPopupWindow<ServiceCrm>(this) {
            @Override
            protected void formTextShow(TextView tvContent, ServiceCrm serviceCrm) {
                tvContent.setText(serviceCrm.getName());
            }

            @Override
            protected void queryData() {
                // Argument order matters: seat type, province, city, then the current admin id,
                // matching args[0] to args[3] in queryService.
                queryService(this, selectList.get(0), selectList.get(1), selectList.get(2), mAdminId);
            }
        };
        servicePopup.setTitle("客服名称");
        servicePopup.setOnSelectedListener(new BaseListPopupWindow.OnSelectedListener<ServiceCrm>() {
            @Override
            public void onSelected(ServiceCrm info) {
                // Stored and shown on every pick, even when the same agent is picked again.
                selectService = info;
                selectList.put(3, info.getName());
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Rows 2 and 3 reload on every open because their lists depend on earlier picks that may have
     * changed. Rows 0 and 1 load only while the popup is still empty, so their first result is
     * reused.
     */
    private void showPopup(int index, BaseListPopupWindow popup){
        switch (index) {
            case 2:
            case 3:
                popup.refreshLoad();
                break;
            default:
                if (popup.isEmpty()) {
                    popup.startLoad();
                }
                break;
        }
        popup.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        // Each earlier row must hold a pick. Example: tapping city (2) with the seat type set and
        // the province empty stops at i = 1 and shows the province label.
        if (position > 0) {
            for (int i = 0; i < position; i++) {
                if (TextUtils.isEmpty(selectList.get(i))) {
                    Toast.makeText(this, String.format("请选择 %s", itemList.get(i)), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        switch (position) {
            case 0:
                showPopup(position, seatTypePopup);
                break;
            case 1:
                showPopup(position, provincePopup);
                break;
            case 2:
                showPopup(position, cityPopup);
                break;
            case 3:
                showPopup(position, servicePopup);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_change:
                // Checks all four rows in order and names the first empty one.
                for (int i = 0; i < selectList.size(); i++) {
                    if (TextUtils.isEmpty(selectList.get(i))) {
                        Toast.makeText(this, String.format("请选择 %s", itemList.get(i)), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // When all four rows are filled but no agent object is held, the click does
                // nothing.
                if (selectService != null) {
                    if (isAddService) {
                        addService(selectService.getAdminid(), mUserJid);
                    } else {
                        // The arguments are the current admin id, the chosen admin id as text, the
                        // current enterprise code, the chosen agent's enterprise code and the user
                        // JID. changeService reads them back by position.
                        changeService(mAdminId,
                                String.valueOf(selectService.getAdminid()),
                                mEnterpriseCode,
                                selectService.getEnterpriseCode(), mUserJid);
                    }
                }
                break;
            default:
                break;
        }
    }

    private class ItemAdapter extends BaseAdapter {

        /**
         * Sets up both lists; the four empty picks make getView show the placeholder on every row.
         */
        ItemAdapter(){
            itemList = new SparseArray<>();
            itemList.put(0, "客服类型");
            itemList.put(1, "省份");
            itemList.put(2, "城市");
            itemList.put(3, "客服名称");

            selectList = new SparseArray<>();
            for (int i = 0; i < 4; i++) {
                selectList.put(i, "");
            }
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public String getItem(int position) {
            return itemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_change_service, parent, false);
                holder = new Holder();
                holder.line = convertView.findViewById(R.id.line);
                holder.tvItem = (TextView) convertView.findViewById(R.id.tv_item);
                holder.tvSelectItem = (TextView) convertView.findViewById(R.id.tv_select_item);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // Hides the divider only under the last row.
            if (position == (itemList.size() -1)) {
                holder.line.setVisibility(View.GONE);
            } else {
                holder.line.setVisibility(View.VISIBLE);
            }
            holder.tvItem.setText(itemList.get(position));
            String select = selectList.get(position);
            holder.tvSelectItem.setText(TextUtils.isEmpty(select) ? "请选择" : select);
            return convertView;
        }
    }

    private static class Holder {
        View line;
        TextView tvItem;
        TextView tvSelectItem;
    }

    /**
     * type picks the query: 0 gives seat types, 1 gives provinces, 2 gives the cities of args[0].
     * Any other type returns null from the background step.
     */
    private void queryList(int type, final BaseListPopupWindow<String> popupWindow, final String... args){
        new ApiInvocationTask<Void, List<String>>(this) {

            @Override
            protected List<String> doInBackgroundInternal(Void... params) {
                switch (type) {
                    case 0:
                        return changeService.querySeatType();
                    case 1:
                        return changeService.queryProvinceList();
                    case 2:
                        return changeService.queryCityList(args[0]);
                }
                return null;
            }

            @Override
            protected void onPostExecuteInternal(List<String> strings) {
                super.onPostExecuteInternal(strings);
                // The fetched list replaces the popup's contents when the task completes; a
                // failure only shows the message.
                popupWindow.setDataList(strings);
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                Toast.makeText(ChangeServiceActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }.disableLoadingView(false).execute();
    }

    private void queryService(final BaseListPopupWindow<ServiceCrm> popupWindow, final String... args) {
        new ApiInvocationTask<Void, List<ServiceCrm>>(this) {
            @Override
            protected List<ServiceCrm> doInBackgroundInternal(Void... params) {
                // args must hold four values, in the order built by servicePopup's queryData.
                return changeService.queryChangeService(args[0], args[1], args[2], args[3]);
            }

            @Override
            protected void onPostExecuteInternal(List<ServiceCrm> services) {
                super.onPostExecuteInternal(services);
                popupWindow.setDataList(services);
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                Toast.makeText(ChangeServiceActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }.disableLoadingView(false).execute();
    }

    private void changeService(final String... args) {
        new ApiInvocationTask<Void, Void>(this) {
            @Override
            protected Void doInBackgroundInternal(Void... params) {
                changeService.changeService(args[0], args[1], args[2], args[3], args[4]);
                return null;
            }

            @Override
            protected void onPostExecuteInternal(Void ss) {
                super.onPostExecuteInternal(ss);
                // On success it shows a toast, reports RESULT_OK with no data and closes the
                // screen.
                Toast.makeText(ChangeServiceActivity.this, "已经成功转移客服。", Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                Toast.makeText(ChangeServiceActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }.disableLoadingView(false).execute();
    }

    private void addService(final long adminId, final String customerId) {
        // An admin id of 0 aborts without any message.
        if (adminId == 0) {
            return;
        }
        // Only ServiceCrm members are compared, by admin id, so the same agent is not added twice
        // to the group.
        if (chatMemberList != null && chatMemberList.size() > 0) {
            for (Parcelable sc : chatMemberList) {
                if (sc instanceof ServiceCrm
                        && ((ServiceCrm) sc).getAdminid() == adminId) {
                    Toast.makeText(this, "该客服已在该群组内", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        new ApiInvocationTask<Void, List<IMSessuinGroup>>(this) {
            @Override
            protected List<IMSessuinGroup> doInBackgroundInternal(Void... params) {
                return changeService.addChatService(String.valueOf(adminId), customerId);
            }

            @Override
            protected void onPostExecuteInternal(List<IMSessuinGroup> imSessuinGroups) {
                super.onPostExecuteInternal(imSessuinGroups);
                Toast.makeText(ChangeServiceActivity.this, "添加客服成功", Toast.LENGTH_SHORT).show();
                Intent data = new Intent();
                ArrayList<Parcelable> members = new ArrayList<>();
                // The first returned group, if any, is attached to the chosen agent before the
                // agent is returned.
                if (imSessuinGroups != null && imSessuinGroups.size() > 0) {
                    selectService.setImSessuinGroup(imSessuinGroups.get(0));
                }
                // The caller receives a one-element list holding the new agent under
                // OPEN_ADD_SERVICE.
                members.add(selectService);
                data.putExtra("OPEN_ADD_SERVICE", members);
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                Toast.makeText(ChangeServiceActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }.disableLoadingView(false).execute();
    }
}
