/*
 * Runs a goods search through ProductService whenever the search button is pressed, and once on
 * open with the incoming keyword, then fills a multiple-choice list. The keyword string also
 * serves as the intent extra key, both for the ItemID of ids already ticked and for the result.
 * goods stays index-aligned with the list rows, which is how ticks map back to ids.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.prisavel.app.car.Const;
import com.prisavel.app.car.R;
import com.prisavel.app.car.entity.ItemID;
import com.prisavel.app.car.entity.ValueText;
import com.prisavel.app.car.service.ProductService;
import com.prisavel.app.car.task.ApiInvocationTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the shop's goods by keyword and lets the user tick several; the ids passed in under the
 * keyword start ticked. Confirming returns result 20 with the ticked ids under the keyword.
 */
public class ItemSearchactivity extends HeaderActivity {

    /**
     * Latest search results; position i here is row i of the list.
     */
    private final List<ValueText> goods = new ArrayList<ValueText>();
    private String keyword;
    private EditText edit;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_search);
        setTitle(R.string.item_search_title);
        // Also the extra key for the incoming and outgoing ItemID.
        keyword = getIntent().getStringExtra(Const.KEYWORD);
        edit = (EditText) findViewById(R.id.search_edit);
        edit.setText(keyword);
        list = (ListView) findViewById(R.id.list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(edit.getText().toString());
            }
        });
        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> ids = new ArrayList<String>();
                // Collects the value of every ticked row; for example, rows 0 and 2 ticked give
                // the values of goods 0 and 2.
                for (int i = 0; i < goods.size(); i++) {
                    if (list.isItemChecked(i)) {
                        ids.add(goods.get(i).getValue());
                    }
                }
                ItemID item = new ItemID();
                item.setItemId(ids);
                // The result uses the original keyword as its key, even if the user searched for
                // other text.
                setResult(Const.ITEM_RESULT, new Intent().putExtra(keyword, item));
                finish();
            }
        });
        // The first search uses the incoming keyword, before the user types anything.
        search(keyword);
    }

    private void search(final String text) {
        new ApiInvocationTask<Void, List<ValueText>>(this) {
            @Override
            protected List<ValueText> doInBackgroundInternal(Void... params) {
                return AndroidApplication.getApplication().getService(ProductService.class).searchGoods(text);
            }

            @Override
            protected void onPostExecuteInternal(List<ValueText> result) {
                super.onPostExecuteInternal(result);
                // Replaced, not appended, so the indexes match the new adapter.
                goods.clear();
                goods.addAll(result);
                List<String> names = new ArrayList<String>();
                for (ValueText g : goods) {
                    names.add(g.getText());
                }
                list.setAdapter(new ArrayAdapter<String>(ItemSearchactivity.this,
                        android.R.layout.simple_list_item_multiple_choice, names));
                // Ticks come only from the ids passed in, so rows ticked before a new search are
                // not carried over. If no ItemID was passed, every row starts unticked.
                ItemID picked = (ItemID) getIntent().getSerializableExtra(keyword);
                for (int i = 0; i < goods.size(); i++) {
                    list.setItemChecked(i, picked != null && picked.getItemId().contains(goods.get(i).getValue()));
                }
            }
        }.execute();
    }
}
