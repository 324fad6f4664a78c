/*
 * Shows one fault message's details in a list: the intent supplies the message id, device code and
 * plate, queryFaultDetail loads the faults on a background task, and the result fills
 * CarFaultDetailAdapter and the header row. Each fault row may carry a recommended-goods keyword,
 * and tapping it opens a goods search whose result returns to onActivityResult. That method
 * records the chosen goods ids per keyword in the adapter and turns the footer buy button blue or
 * grey. The buy button hands the adapter's map to joinShopCar, which adds each chosen id to the
 * cart with one call per id and then clears the selection. goodsKeyword, filled by the query, is
 * the list of keywords onActivityResult walks.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.R;
import com.prisavel.app.car.entity.CarFaultDetailsApi;
import com.prisavel.app.car.entity.CatFaultData;
import com.prisavel.app.car.entity.ItemID;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.GetMsgDetailsService;
import com.prisavel.app.car.service.ProductService;
import com.prisavel.app.car.task.ApiInvocationTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 故障详情
 */
public class CarFaultDetailActivity extends HeaderActivity {

    /**
     * 故障消息唯一标志
     */
    public static final String BUSINESS_ID = "business_Id";
    /**
     * Intent extra keys read in onCreate; the device code fills the header's pos field and the
     * plate is the fallback when the server sends none.
     */
    public static final String DEV_CODE = "dec_code";
    public static final String CAR_CODE = "car_code";
    private CarFaultDetailAdapter adapter;
    /**
     * One entry per fault row in row order, added by the query's background step; a keyword can
     * appear more than once and empty values are kept, and a repeat in onActivityResult just
     * redoes the same update.
     */
    private List<String> goodsKeyword = new ArrayList<>();
    private Button btnBuyGoods;
    private Button btnSearchService;
    private ListView listView;
    private ProductService productService;
    private AccountService accountService;
    /**
     * Stays null when the intent has no non-empty BUSINESS_ID, and the query is then still run
     * with null.
     */
    private String businessId;
    private TextView tvHeadCarCode;
    private TextView tvHeadSpm;
    private TextView tvHeadPos;
    private TextView tvHeadFmi;
    private TextView tvHeadFaultType;

    private String devCode;
    private String carCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_fault_detail);
        productService = AndroidApplication.getApplication().getService(ProductService.class);
        accountService = AndroidApplication.getApplication().getService(AccountService.class);

        // 故障唯一标识
        Intent i = getIntent();
        // All three extras are read only when the message id is present; otherwise devCode and
        // carCode stay null as well, even if the intent carries them.
        if (!TextUtils.isEmpty(i.getStringExtra(BUSINESS_ID))) {
            businessId = i.getStringExtra(BUSINESS_ID);
            devCode = i.getStringExtra(DEV_CODE);
            carCode = i.getStringExtra(CAR_CODE);
        }

        // Views and the adapter must exist before the query starts, because its result callback
        // writes into them.
        initView();
        queryFaultDetail(businessId);
    }

    private void initView() {
        setTitle("故障详情");
        setRightButton(R.drawable.service_list);
        listView = (ListView) findViewById(R.id.list);
        adapter = new CarFaultDetailAdapter(this);
        // Header and footer are added before setAdapter; on older platform versions a ListView
        // rejects headers added after an adapter is set.
        initListHeadAndFoot(listView); // 设置头和尾
        listView.setAdapter(adapter);
    }

    @Override
    protected void onRightClicked(View v) {
        ServiceChatActivity.startActivityAfterCheckLogin(this);
    }

    private void initListHeadAndFoot(ListView mListView) {
        //添加listHead
        View headView = LayoutInflater.from(CarFaultDetailActivity.this).inflate(R.layout.item_carfaultdetail_head, null);

        tvHeadCarCode = ((TextView) headView.findViewById(R.id.tv_code_car));
        tvHeadSpm = ((TextView) headView.findViewById(R.id.tv_code_spm));
        tvHeadPos = ((TextView) headView.findViewById(R.id.tv_code_pos));
        tvHeadFmi = ((TextView) headView.findViewById(R.id.tv_code_fmi));
        tvHeadFaultType = ((TextView) headView.findViewById(R.id.tv_code_fault_type));

        // Passing false makes the header non-selectable, so tapping it triggers no item click; the
        // footer below is added the same way.
        mListView.addHeaderView(headView, null, false);

        //添加listFoot
        View footView = LayoutInflater.from(CarFaultDetailActivity.this).inflate(R.layout.item_carfaultdetail_foot, null);

        btnBuyGoods = ((Button) footView.findViewById(R.id.dr_btn));
        btnSearchService = ((Button) footView.findViewById(R.id.dr_btn2));

        mListView.addFooterView(footView, null, false);

        btnSearchService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CarFaultDetailActivity.this, ServiceSearchingActivity.class));
            }
        });

        // The tag holds the current background drawable id and doubles as the selection state:
        // grey means no goods are chosen, blue means at least one keyword has ids, and
        // onActivityResult and joinShopCar keep tag and background in step.
        btnBuyGoods.setTag(R.drawable.s_codegrey);
        btnBuyGoods.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While grey a click only shows a hint; otherwise the adapter's own map, the same
                // instance and not a copy, is handed to joinShopCar.
                if (R.drawable.s_codegrey == (int) v.getTag()) {
                    Toast.makeText(CarFaultDetailActivity.this, "请先在推荐商品中选择需要购买的配件商品", Toast.LENGTH_SHORT).show();
                    return;
                }

                joinShopCar(adapter.getGoodIdMap());
            }
        });
    }

    private void setListHeadForData(String carCode,
                                    String spm,
                                    String pos,
                                    String fmi,
                                    String faultType) {
        tvHeadCarCode.setText(dataIsEmpty(carCode));
        tvHeadSpm.setText(dataIsEmpty(spm));
        tvHeadPos.setText(dataIsEmpty(pos));
        tvHeadFmi.setText(dataIsEmpty(fmi));
        tvHeadFaultType.setText(dataIsEmpty(faultType));
    }

    /**
     * Turns null into an empty string so setText never receives null; non-empty text is returned
     * unchanged.
     */
    private String dataIsEmpty(String text) {
        return TextUtils.isEmpty(text) ? "" : text;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results of the goods search started from an adapter row are handled; the chosen ids
        // come back as an ItemID stored under the keyword itself as the extra key.
        if (requestCode == Const.ITEM_REQIEST && resultCode == Const.ITEM_RESULT) {
            // Stays true only if no keyword ends up with any selection, and then the button goes
            // grey.
            boolean frag = true; // 默认都没有选择

            for (String keyword : goodsKeyword) {
                ItemID item = (ItemID) data.getSerializableExtra(keyword);
                List<String> datas = adapter.getSelectGoodsId(keyword);

                int goodsNum = 0;

                // Three cases per keyword: a fresh non-empty selection replaces the stored ids;
                // else an earlier selection is kept and its size reused; else the entry is dropped
                // and the count becomes 0. Example: keywords A and B, the result gives A two ids
                // and B had one earlier but none now, so A stores 2, B keeps 1, every row of each
                // shows that count and the button turns blue.
                if (null != item && item.getItemId() != null && item.getItemId().size() > 0) {
                    adapter.putSelectGoodsId(keyword, item.getItemId());
                    goodsNum = item.getItemId().size();
                    frag = false;
                } else if (datas != null && datas.size() > 0) {
                    goodsNum = datas.size();
                    frag = false;
                } else {
                    adapter.removeGoodsId(keyword);
                }
                adapter.changeDataHadSelectGoods(keyword, goodsNum);
            }

            // One refresh after all keywords, so every affected row redraws its count.
            adapter.notifyDataSetChanged();

            if (frag) {
                btnBuyGoods.setBackgroundResource(R.drawable.s_codegrey);
                btnBuyGoods.setTag(R.drawable.s_codegrey);
            } else {
                btnBuyGoods.setBackgroundResource(R.drawable.s_blue);
                btnBuyGoods.setTag(R.drawable.s_blue);
            }
        }
    }

    /**
     * Adds each selected id to the cart in turn on a background task. The loop stops at the first
     * code other than 200 and returns it, so ids added before it stay in the cart; if the map
     * holds no ids at all the result is 0. On success the map is cleared, which empties the
     * adapter's selection because it is the same instance, and every row count is reset.
     */
    private void joinShopCar(final Map<String, List<String>> ids) {
        new ApiInvocationTask<Void, Integer>(this) {
            @Override
            protected Integer doInBackgroundInternal(Void... params) {

                Iterator<Map.Entry<String, List<String>>> iter = ids.entrySet().iterator();

                Boolean frag = false; // 是否有商品加入成功

                while (iter.hasNext()) {
                    List<String> val = iter.next().getValue();

                    if (val != null && val.size() > 0) {
                        for (String goodsId : val) {
                            int errCode = productService.joinCar(goodsId,
                                    accountService.getSessionIdOfCurrentUser(),
                                    "1",
                                    "0");

                            if (errCode != 200) {
                                return errCode;
                            }

                            frag = true;
                        }
                    }
                }

                return frag ? 200 : 0;
            }

            @Override
            protected void onPostExecuteInternal(Integer data) {
                // After success a logged-out user is sent to login, otherwise the button goes grey
                // and the cart page opens; 2618 gets its own stock message, and any other code,
                // including 0 for nothing added, gets the generic failure toast.
                if (data == 200) {
                    Toast.makeText(CarFaultDetailActivity.this, R.string.join_car_ok, Toast.LENGTH_SHORT).show();

                    ids.clear(); // 本次加入成功的商品全部清空
                    adapter.cleanAllSelectGoods();
                    adapter.notifyDataSetChanged();

                    if (accountService.currentUser() == null)
                        startActivity(new Intent(CarFaultDetailActivity.this, LoginActivity.class));
                    else {
                        btnBuyGoods.setBackgroundResource(R.drawable.s_codegrey);
                        btnBuyGoods.setTag(R.drawable.s_codegrey);
                        gotoWeb(R.string.my_buy_car, Const.getMyShoppingCarUrl());
                    }

                } else if (data == 2618) {
                    Toast.makeText(CarFaultDetailActivity.this, "库存不足，加入购物车失败", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(CarFaultDetailActivity.this, R.string.join_car_fail, Toast.LENGTH_SHORT).show();
                }
            }
        }.disableLoadingView(false).execute();
    }

    /**
     * Loads the fault message for key off the main thread; the background step also records each
     * row's recommended-goods value into goodsKeyword before the result is handed back. A null
     * result leaves the list and header untouched, while a result without fault info still fills
     * the header and gives the adapter a null list.
     */
    private void queryFaultDetail(final String key) {
        new ApiInvocationTask<Void, CarFaultDetailsApi>(this) {
            @Override
            protected CarFaultDetailsApi doInBackgroundInternal(Void... voids) {
                CarFaultDetailsApi c = AndroidApplication.getApplication().getService(GetMsgDetailsService.class)
                        .queryCarFaultMsgDetailById(key);

                if (c != null && c.getFaultInfo() != null) {
                    for (CatFaultData info : c.getFaultInfo()) {
                        goodsKeyword.add(info.getRecomGood());
                    }
                }
                return c;
            }

            @Override
            protected void onPostExecuteInternal(CarFaultDetailsApi catFaultDatas) {
                super.onPostExecuteInternal(catFaultDatas);

                if (catFaultDatas != null) {
                    adapter.setCatFaultDataList(catFaultDatas.getFaultInfo());
                    // 取得服务端给的车牌号码
                    String headCarCode = "";
                    if (catFaultDatas.getLicenseNo() != null && catFaultDatas.getLicenseNo().size() > 0) {
                        headCarCode = catFaultDatas.getLicenseNo().get(0);
                    }
                    // 服务端给的为空,就用传入的车牌
                    headCarCode = TextUtils.isEmpty(headCarCode) ? carCode : headCarCode;
                    // The header's pos field shows devCode from the intent, not a value from the
                    // response.
                    setListHeadForData(headCarCode,
                            catFaultDatas.getSpnCoode(),
                            devCode,
                            catFaultDatas.getFmiCode(),
                            catFaultDatas.getFaultType());

                    adapter.notifyDataSetChanged();
                }
            }

            // Failure handling is left entirely to the base task.
            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
            }
        }.disableLoadingView(true).execute();
    }
}
