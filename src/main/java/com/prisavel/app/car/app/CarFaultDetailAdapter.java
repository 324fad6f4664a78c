/*
 * Renders the fault rows and keeps the goods selection for CarFaultDetailActivity. Two maps share
 * one key, the row's recommended-goods keyword: goodIdMap holds the chosen goods ids per keyword
 * and is handed to the activity by reference, and viewPositionMap lists the row indices that
 * recommend that keyword. The activity writes selections through putSelectGoodsId, removeGoodsId
 * and changeDataHadSelectGoods, the last copying a count onto each of those rows; getView then
 * shows that count or a prompt per row. Tapping a row's goods area starts the goods search from
 * the hosting activity, so the result arrives in that activity's onActivityResult.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.R;
import com.prisavel.app.car.entity.CatFaultData;
import com.prisavel.app.car.entity.ItemID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CarFaultDetailAdapter extends BaseAdapter {
    private Activity activity;

    /**
     * Null until the activity's query returns; getCount then reports 0 and no row is drawn.
     */
    private List<CatFaultData> catFaultDataList;

    /**
     * 用于存储选择的配件商品,用于加入购物车
     */
    private Map<String, List<String>> goodIdMap = new HashMap<>();

    /**
     * 用于存储该keyword在集合中的位置<br>
     * key:keyword value:该keyword在集合中的位置
     */
    private Map<String, List<Integer>> viewPositionMap = new HashMap<>();

    public CarFaultDetailAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Indexes each row under its keyword; a null or empty keyword is indexed as well. The
     * positions of an earlier list are dropped first.
     */
    public void setCatFaultDataList(List<CatFaultData> catFaultDataList) {
        this.catFaultDataList = catFaultDataList;
        viewPositionMap.clear();

        if (catFaultDataList == null) {
            return;
        }

        for (int i = 0; i < catFaultDataList.size(); i++) {
            String keyword = catFaultDataList.get(i).getRecomGood();

            // Example: keywords X, Y, X give X to [0, 2] and Y to [1], so one selection for X
            // later updates rows 0 and 2.
            if (!viewPositionMap.containsKey(keyword)) {
                viewPositionMap.put(keyword, new ArrayList<Integer>());
            }

            viewPositionMap.get(keyword).add(i);
        }
    }

    /**
     * Resets the count on every indexed row, which is every row because setCatFaultDataList
     * indexes all of them; goodIdMap is left as is, so callers clear it themselves.
     */
    public void cleanAllSelectGoods() {
        for (Map.Entry<String, List<Integer>> entry : viewPositionMap.entrySet()) {

            List<Integer> list = entry.getValue();

            for (Integer i : list) {
                catFaultDataList.get(i).setSelectGoodsNum(0);
            }
        }
    }

    public void putSelectGoodsId(String key, List<String> goodsId) {
        goodIdMap.put(key, goodsId);
    }

    /**
     * Returns null when nothing has been stored for the key.
     */
    public List<String> getSelectGoodsId(String key) {
        return goodIdMap.get(key);
    }

    /**
     * Keywords with no rows are ignored; the count is only stored on the row data, so the caller
     * must call notifyDataSetChanged to redraw.
     */
    public void changeDataHadSelectGoods(String keyword, int goodsNum) {
        if (viewPositionMap.containsKey(keyword)) {

            List<Integer> list = viewPositionMap.get(keyword);

            for (Integer i : list) {
                catFaultDataList.get(i).setSelectGoodsNum(goodsNum);
            }
        }
    }

    public void removeGoodsId(String keyword) {
        goodIdMap.remove(keyword);
    }

    /**
     * Returns the live map, so the activity's clear after a successful cart add empties the
     * selection held here.
     */
    public Map<String, List<String>> getGoodIdMap() {
        return goodIdMap;
    }


    @Override
    public int getCount() {
        return catFaultDataList != null ? catFaultDataList.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return catFaultDataList != null ? catFaultDataList.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id.
        return i;
    }

    /**
     * A recycled row brings its ViewHolder in the tag, so initViewData sets every text and both
     * visibility cases on each call, or values from another row would show.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_carfaultdetail,
                    parent, false);
            viewHolder = new ViewHolder(convertView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Only called for positions below getCount, so the list is non-null here.
        initViewData(viewHolder, position, catFaultDataList.get(position));

        return convertView;
    }

    private void initViewData(ViewHolder viewHolder, int position, CatFaultData data) {
        if (data != null) {
            // Row numbers shown to the user start at 1.
            viewHolder.tvPosition.setText(String.valueOf(position + 1));
            viewHolder.tvFaultCode.setText(String.format("故障代码 : %s", dataIsEmpty(data.getFaultCode())));
            viewHolder.tvFlashCode.setText(String.format("故障闪码 : %s", dataIsEmpty(data.getFlashCode())));
            viewHolder.tvFaultDescribe.setText(String.format("故障描述 : %s", dataIsEmpty(data.getFaultDesc())));
            viewHolder.tvFaultAppearance.setText(String.format("故障现象 : %s", dataIsEmpty(data.getFaultPhenom())));
            viewHolder.tvFaultCause.setText(String.format("故障原因 : %s", dataIsEmpty(data.getFaultReason())));
            viewHolder.tvFaultResolve.setText(String.format("解决建议 : %s", dataIsEmpty(data.getRepairAdvise())));

            //推荐商品为空
            if (TextUtils.isEmpty(data.getRecomGood())) {
                setViewVisibility(View.GONE, viewHolder.vLine, viewHolder.llFaultGoodsContent);
            } else {

                // Captured for the click listener, which reads goodIdMap at click time rather than
                // when the row is bound.
                final String recomGood = data.getRecomGood(); // 推荐商品

                setViewVisibility(View.VISIBLE, viewHolder.vLine, viewHolder.llFaultGoodsContent);
                viewHolder.tvFaultGoods.setText(String.format("推荐商品 : %s", dataIsEmpty(data.getRecomGood())));

                viewHolder.llFaultGoodsContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, ItemSearchactivity.class);
                        intent.putExtra(Const.KEYWORD, recomGood);

                        ItemID item = new ItemID();
                        List<String> list = goodIdMap.get(recomGood);

                        // The earlier selection is sent only when non-empty, under the keyword as
                        // extra key, the same key the activity reads the result back by.
                        if (list != null && list.size() > 0) {
                            item.setItemId(list);
                            intent.putExtra(recomGood, item);
                        }

                        // Started from the host activity, not from this adapter, so the result
                        // reaches that activity's onActivityResult with this request code.
                        activity.startActivityForResult(intent, Const.ITEM_REQIEST);
                    }
                });
            }

            // A positive count swaps the choose prompt for the count layout; zero or less shows
            // the prompt again.
            if (data.getSelectGoodsNum() > 0) {
                setViewVisibility(View.GONE, viewHolder.tvFaultGoodCheck);
                setViewVisibility(View.VISIBLE, viewHolder.llFaultCoodsSelect);
                viewHolder.tvFaultGoodSelectNum.setText(String.valueOf(data.getSelectGoodsNum()));
            } else {
                setViewVisibility(View.VISIBLE, viewHolder.tvFaultGoodCheck);
                setViewVisibility(View.GONE, viewHolder.llFaultCoodsSelect);
            }
        }
    }

    private void setViewVisibility(int visable, View... viewGroups) {
        for (View v : viewGroups) {
            v.setVisibility(visable);
        }
    }

    private String dataIsEmpty(String text) {
        return TextUtils.isEmpty(text) ? "" : text;
    }

    /**
     * Caches a row's child views, looked up once when the row is inflated and reused while the row
     * is recycled.
     */
    private static class ViewHolder {
        TextView tvFlashCode;
        TextView tvPosition;
        TextView tvFaultCode;
        TextView tvFaultDescribe;
        TextView tvFaultAppearance;
        TextView tvFaultCause;
        TextView tvFaultResolve;
        TextView tvFaultGoods;
        TextView tvFaultGoodCheck;
        TextView tvFaultGoodSelectNum;

        LinearLayout llFaultCoodsSelect;

        View vLine;
        LinearLayout llFaultGoodsContent;


        ViewHolder(View view) {
            tvFlashCode = (TextView) view.findViewById(R.id.tv_flash_code);
            tvPosition = (TextView) view.findViewById(R.id.tv_position);
            tvFaultCode = (TextView) view.findViewById(R.id.tv_fault_code);
            tvFaultDescribe = (TextView) view.findViewById(R.id.tv_fault_describe);
            tvFaultAppearance = (TextView) view.findViewById(R.id.tv_fault_appearance);
            tvFaultCause = (TextView) view.findViewById(R.id.tv_fault_cause);
            tvFaultResolve = (TextView) view.findViewById(R.id.tv_fault_resolve);
            tvFaultGoods = (TextView) view.findViewById(R.id.tv_fault_goods);
            tvFaultGoodCheck = (TextView) view.findViewById(R.id.tv_fault_goods_check);
            tvFaultGoodSelectNum = (TextView) view.findViewById(R.id.tv_fault_num);

            llFaultCoodsSelect = (LinearLayout) view.findViewById(R.id.ll_fault_goods_select);

            vLine = view.findViewById(R.id.view_line);
            llFaultGoodsContent = (LinearLayout) view.findViewById(R.id.ll_fault_goods_content);
        }
    }
}
