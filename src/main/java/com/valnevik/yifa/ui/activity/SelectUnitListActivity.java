/*
 * Shows every stored unit record sorted by ascending Ordinal, lets the user search, pin, add, edit
 * or delete units, and returns the picked unit's name to the caller. initView wires two
 * RecyclerViews over two lists: localUnitList feeds the main adapter and searchedLocalUnitList
 * feeds the search adapter, and doSearch switches which view is visible. Pins and deletes write to
 * the database through the model objects. refreshList then reloads and re-sorts from the database,
 * except after a delete from the main list, which removes the row locally. Add and edit open
 * EditLocalUnitActivity for a result, and a successful return reloads the main list.
 */
package com.valnevik.yifa.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raizlabs.android.dbflow.sql.language.Select;
import com.valnevik.yifa.R;
import com.valnevik.yifa.database.model.UnitModel;
import com.valnevik.yifa.database.model.UnitModel_Table;
import com.valnevik.yifa.listener.SimpleTextWatcher;
import com.valnevik.yifa.ui.adapter.LocalUnitListAdapter;
import com.valnevik.yifa.view.CustomDecoration;
import com.valnevik.yifa.view.CzechYuanDialog;
import com.valnevik.yifa.view.TitleView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectUnitListActivity extends BaseActivity {
    /**
     * Request code shared by the add and edit flows, so onActivityResult handles both returns the
     * same way, by reloading the main list.
     */
    private static final int REQUEST_EDIT_LOCAL_UNIT = 9;
    EditText etSearch;
    ImageView mSearchTextClear;
    RecyclerView mRecyclerView;
    RecyclerView recycleViewSearch;
    RelativeLayout searchView;
    RelativeLayout searchViewInit;
    TitleView mTitleView;

    /**
     * Main list in ascending Ordinal order; refreshList(false) replaces it with a fresh query
     * result and hands that new list to the main adapter.
     */
    private List<UnitModel> localUnitList;
    /**
     * Starts empty so the search adapter has a list before any search runs; doSearch replaces it
     * with each query's result.
     */
    private List<UnitModel> searchedLocalUnitList = new ArrayList<>();
    /**
     * True while the expanded search bar is showing; set when the collapsed card is tapped and
     * cleared by the clear button, so the expand steps only run from the collapsed state.
     */
    private boolean isShowing;
    LocalUnitListAdapter mLocalUnitListAdapter;
    LocalUnitListAdapter mSearchLocalUnitListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit_list_select);
        initView();
    }

    private void initView() {
        mTitleView = (TitleView) findViewById(R.id.titleView);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recycleViewSearch = (RecyclerView) findViewById(R.id.recycleViewSearch);
        mSearchTextClear = (ImageView) findViewById(R.id.search_text_clear);
        etSearch = (EditText) findViewById(R.id.etSearch);
        searchViewInit = (RelativeLayout) findViewById(R.id.search_view_card_init);
        searchView = (RelativeLayout) findViewById(R.id.search_view_card);

        searchViewInit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isShowing) {
                    searchView.setVisibility(View.VISIBLE);
                    etSearch.requestFocus();
                    showInputMethod(etSearch);
                    searchViewInit.setVisibility(View.GONE);
                    isShowing = true;
                }
            }
        });

        // Loads every unit row, and the sort below puts them in ascending Ordinal order, which
        // later code relies on: add and edit read the last element as the largest Ordinal, and pin
        // reads the first as the top row.
        localUnitList = new Select().from(UnitModel.class).queryList();
        if (!localUnitList.isEmpty()) {
            Collections.sort(localUnitList, new Comparator<UnitModel>() {
                @Override
                public int compare(UnitModel employeeModel, UnitModel employeeModel2) {
                    // Subtracting gives a negative result when the first Ordinal is smaller, e.g.
                    // 3 and 7 give -4, so lower numbers come first.
                    return employeeModel.Ordinal - employeeModel2.Ordinal;  //按序号排序
                }
            });
        }

        // The right title icon closes the screen without setting a result.
        mTitleView.setRightIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTitleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //新增单位
                Intent intent = new Intent(SelectUnitListActivity.this, EditLocalUnitActivity.class);
                // With the list sorted ascending, the last element holds the largest Ordinal, e.g.
                // [1, 4, 9] sends 9; an empty list sends 0.
                intent.putExtra("maxOrdinal", localUnitList.isEmpty() ? 0 : localUnitList.get(localUnitList.size() - 1).Ordinal);
                intent.putExtra("type", 1); //add
                startActivityForResult(intent, REQUEST_EDIT_LOCAL_UNIT);
            }
        });

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new CustomDecoration(this, 1, R.drawable.divider_love, 0));
        mLocalUnitListAdapter = new LocalUnitListAdapter(SelectUnitListActivity.this, localUnitList);

        mRecyclerView.setAdapter(mLocalUnitListAdapter);
        mLocalUnitListAdapter.setOnClickListener(new LocalUnitListAdapter.OnClickListener() {

            @Override
            public void onMenuTopClick(int position) {
                //置顶此项

                if (localUnitList.get(position).Ordinal > localUnitList.get(0).Ordinal) {//如果当前选中的序号比第一个大，则处理
                    // Only an Ordinal greater than the first row's acts, because the first row
                    // holds the smallest; the clicked row is then re-read from the database by its
                    // Ordinal and the first match is used, so if several rows share that Ordinal
                    // only that one moves.
                    List<UnitModel> unitModels = new Select().from(UnitModel.class)
                            .where(UnitModel_Table.Ordinal.eq(localUnitList.get(position).Ordinal))
                            .queryList();
                    if (!unitModels.isEmpty()) {
                        UnitModel unitModel = unitModels.get(0); //当前选中项
                        UnitModel existUnitModel = localUnitList.get(0); //原来最顶部项
                        if (existUnitModel != null) {
                            //交换序号
                            int temp1 = existUnitModel.Ordinal;
                            // The two rows swap Ordinals: with [1, 4, 9] and the row at 9 pinned,
                            // that row takes 1 and the old top takes 9, so after the reload the
                            // pinned row leads and the old top sits where the pinned one was.
                            int temp2 = unitModel.Ordinal;

                            unitModel.Ordinal = temp1;
                            unitModel.update();

                            existUnitModel.Ordinal = temp2;
                            existUnitModel.update();

                            // Reloads from the database so the list and adapter show the two
                            // updated Ordinals in their new order.
                            refreshList(false);
                        }
                    }
                }
            }

            @Override
            public void onMenuEditClick(int position) {
                //编辑
                Intent intent = new Intent(SelectUnitListActivity.this, EditLocalUnitActivity.class);
                // Reads the largest Ordinal from the last element without an empty check; the
                // clicked row is in this list, so it has at least one element.
                intent.putExtra("maxOrdinal", localUnitList.get(localUnitList.size() - 1).Ordinal);
                intent.putExtra("type", 2); //update
                // Ordinal and Name identify and prefill the unit being edited.
                intent.putExtra("Ordinal", localUnitList.get(position).Ordinal);
                intent.putExtra("Name", localUnitList.get(position).Name);
                startActivityForResult(intent, REQUEST_EDIT_LOCAL_UNIT);
            }

            @Override
            public void onMenuDeleteClick(final int position) {
                //删除
                CzechYuanDialog mDialog = new CzechYuanDialog(mActivity, R.style.CzechYuanDialog);
                mDialog.setContent(getString(R.string.remind_delete) + localUnitList.get(position).Name + "？");
                mDialog.setConfirmClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //点击确定，删除当前项
                        // The row to delete is the one held at this position.
                        UnitModel unitModel = localUnitList.get(position);
                        // Removes the row from the database, then from the in-memory list, and
                        // notifies only that position instead of reloading, so the other rows keep
                        // their Ordinals and order.
                        unitModel.delete();
                        localUnitList.remove(position);
                        mLocalUnitListAdapter.notifyItemRemoved(position);
                    }
                });
            }

            @Override
            public void onContentClick(int position) {
                Intent intent = new Intent();
                intent.putExtra("UnitName", localUnitList.get(position).Name);
                // Hands the chosen unit's name back to the activity that started this one, then
                // closes.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Runs on every scroll state change, so an open swipe menu in the main list is
                // closed when scrolling starts or stops.
                super.onScrollStateChanged(recyclerView, newState);
                // Close scrolling menu
                mLocalUnitListAdapter.setScrollingMenu(null);
            }
        });

        etSearch.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Non-empty text searches on every edit using the trimmed text; empty text brings
                // back the main list and hides the results and the clear icon, but leaves the
                // search bar expanded.
                if (!TextUtils.isEmpty(s)) {
                    mSearchTextClear.setVisibility(View.VISIBLE);
                    doSearch(s.toString().trim());
                } else {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    recycleViewSearch.setVisibility(View.GONE);
                    mSearchTextClear.setVisibility(View.GONE);
                }
            }
        });

        mSearchTextClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged with empty text, which restores the
                // lists; the later steps collapse the bar to its initial card and reset isShowing
                // so it can expand again.
                etSearch.setText("");
                etSearch.clearFocus();
                searchView.setVisibility(View.GONE);
                searchViewInit.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.VISIBLE);
                isShowing = false;
            }
        });

        recycleViewSearch.setLayoutManager(new LinearLayoutManager(this));
        recycleViewSearch.addItemDecoration(new CustomDecoration(this, 1, R.drawable.divider_love, 0));
        // The search adapter starts on the empty list; doSearch points it at each new result
        // through setItems.
        mSearchLocalUnitListAdapter = new LocalUnitListAdapter(SelectUnitListActivity.this, searchedLocalUnitList);
        recycleViewSearch.setAdapter(mSearchLocalUnitListAdapter);

        mSearchLocalUnitListAdapter.setOnClickListener(new LocalUnitListAdapter.OnClickListener() {
            @Override
            public void onMenuTopClick(int position) {
                //置顶此项

                if (searchedLocalUnitList.get(position).Ordinal > localUnitList.get(0).Ordinal) {//如果当前选中的序号比第一个大，则处理
                    // The test uses the main list's first row, not the first search result,
                    // because the pin swaps with the overall top row.
                    List<UnitModel> unitModels = new Select().from(UnitModel.class)
                            .where(UnitModel_Table.Ordinal.eq(searchedLocalUnitList.get(position).Ordinal))
                            .queryList();
                    if (!unitModels.isEmpty()) {
                        UnitModel unitModel = unitModels.get(0); //当前选中项
                        UnitModel existUnitModel = localUnitList.get(0); //原来最顶部项
                        if (existUnitModel != null) {
                            //交换序号
                            int temp1 = existUnitModel.Ordinal;
                            int temp2 = unitModel.Ordinal;

                            unitModel.Ordinal = temp1;
                            unitModel.update();

                            existUnitModel.Ordinal = temp2;
                            existUnitModel.update();

                            // Reloads the full list, runs the search again and re-sorts its
                            // results.
                            refreshList(false);
                            doSearch(etSearch.getText().toString().trim());
                            refreshList(true);
                        }
                    }
                }
            }

            @Override
            public void onMenuEditClick(int position) {
                //编辑
                Intent intent = new Intent(SelectUnitListActivity.this, EditLocalUnitActivity.class);
                // maxOrdinal comes from the main list because the search results may hold only
                // some of the units.
                intent.putExtra("maxOrdinal", localUnitList.get(localUnitList.size() - 1).Ordinal);
                intent.putExtra("type", 2); //update
                intent.putExtra("Ordinal", searchedLocalUnitList.get(position).Ordinal);
                intent.putExtra("Name", searchedLocalUnitList.get(position).Name);
                startActivityForResult(intent, REQUEST_EDIT_LOCAL_UNIT);
            }

            @Override
            public void onMenuDeleteClick(final int position) {
                //删除
                CzechYuanDialog mDialog = new CzechYuanDialog(mActivity, R.style.CzechYuanDialog);
                mDialog.setContent(getString(R.string.remind_delete) + searchedLocalUnitList.get(position).Name + "？");
                mDialog.setConfirmClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //点击确定，删除当前项
                        UnitModel unitModel = searchedLocalUnitList.get(position);
                        unitModel.delete();
                        // Only the search list is edited in place; the main list still holds the
                        // deleted row until the reload below.
                        searchedLocalUnitList.remove(position);
                        mSearchLocalUnitListAdapter.notifyItemRemoved(position);
                        // Reloads the main list from the database so the deleted row is gone from
                        // it when the search is closed.
                        refreshList(false);
                    }
                });
            }

            @Override
            public void onContentClick(int position) {
                Intent intent = new Intent();
                intent.putExtra("UnitName", searchedLocalUnitList.get(position).Name);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        recycleViewSearch.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Close scrolling menu
                mSearchLocalUnitListAdapter.setScrollingMenu(null);
            }
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search and Go keyboard actions run the search again with the current text and
                // consume the event; other actions return false so normal handling goes on.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_GO) {
                    doSearch(etSearch.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Add and edit share this request code; only the main list is reloaded, so an open search
        // keeps its old results until the next search.
        if (resultCode == RESULT_OK && requestCode == REQUEST_EDIT_LOCAL_UNIT) {
            //编辑单位返回
            refreshList(false);
        }
    }

    public void hideInputMethod() {
        // Acts only when some view has focus, because that view's window token is needed to hide
        // the keyboard.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void doSearch(String searchText) {

        // Switches to the results view before querying, so every caller, including the pin and
        // keyboard-action paths, ends up showing search results.
        mRecyclerView.setVisibility(View.GONE);
        recycleViewSearch.setVisibility(View.VISIBLE);

        int prefixNumber = 0;
        try {
            // Text that parses as an integer also matches rows with that exact Ordinal; other text
            // leaves 0, so "kg" matches Ordinal 0 or a Name containing "kg", while "12" matches
            // Ordinal 12 or a Name containing "12".
            prefixNumber = Integer.parseInt(searchText);
        } catch (Exception ex) {
            // 非数字时按序号0查询
        }

        // The query returns a fresh list that replaces the field in database order; it is sorted
        // by Ordinal only when refreshList(true) runs afterwards.
        searchedLocalUnitList = new Select().from(UnitModel.class)
                .where(UnitModel_Table.Ordinal.eq(prefixNumber)).or(UnitModel_Table.Name.like("%" + searchText + "%")).queryList();
        mSearchLocalUnitListAdapter.setItems(searchedLocalUnitList);
        mSearchLocalUnitListAdapter.notifyDataSetChanged();
        // Called at the end of every search, including each keystroke passed on by the text
        // watcher.
        hideInputMethod();
    }

    private void refreshList(boolean isSearch) {
        // false reloads the main list from the database and re-sorts it; true only re-sorts the
        // current search results in place, with no query.
        if (!isSearch) {

            localUnitList = new Select().from(UnitModel.class).queryList();
            if (!localUnitList.isEmpty()) {
                Collections.sort(localUnitList, new Comparator<UnitModel>() {
                    @Override
                    public int compare(UnitModel employeeModel, UnitModel employeeModel2) {
                        return employeeModel.Ordinal - employeeModel2.Ordinal;  //按序号排序
                    }
                });
            }

            // The query replaced the field with a new list object, so the adapter must be handed
            // it before being notified.
            mLocalUnitListAdapter.setItems(localUnitList);
            mLocalUnitListAdapter.notifyDataSetChanged();
        } else {

            if (!searchedLocalUnitList.isEmpty()) {
                Collections.sort(searchedLocalUnitList, new Comparator<UnitModel>() {
                    @Override
                    public int compare(UnitModel employeeModel, UnitModel employeeModel2) {
                        return employeeModel.Ordinal - employeeModel2.Ordinal;  //按序号排序
                    }
                });
            }

            mSearchLocalUnitListAdapter.setItems(searchedLocalUnitList);
            mSearchLocalUnitListAdapter.notifyDataSetChanged();
        }
    }

    private void showInputMethod(EditText editText) {
        InputMethodManager inputMethodManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 asks for the keyboard for this field without forcing it.
        inputMethodManager.showSoftInput(editText, 0);
    }
}
