/*
 * Lets the user pick one or more PC printers from a list fetched from the server, and stores the
 * choice as a comma-separated name string. onCreate chooses the server base URL by account type,
 * reads the saved names and starts the fetch. The request callback fills mPrinterNameList, and
 * once the request finishes it builds the list view with the saved printers ticked. Ticks change
 * the isSelected flag on the shared list entries. onSave, run from the title button or the Enter
 * key, joins the ticked names, writes them to preferences and DataSaver, and closes the screen.
 */
package com.valnevik.yifa.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.valnevik.yifa.R;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.loadview.LoadingDialog;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.net.custom.entity.PrinterListEntity;
import com.valnevik.yifa.ui.adapter.PrinterListAdapter;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.util.LogUtil;
import com.valnevik.yifa.util.PreferencesUtil;
import com.valnevik.yifa.util.StringUtil;
import com.valnevik.yifa.util.ToastUtil;
import com.valnevik.yifa.view.DividerItemDecoration;
import com.valnevik.yifa.view.TitleView;

import java.util.ArrayList;
import java.util.List;

public class PcPrintSettingActivity extends BaseActivity {
    TextView tvPrinterName;
    RecyclerView printerContent;

    /**
     * Printer entries returned by the server. Each entry's isSelected flag is the only record of
     * whether it is ticked, and it is shared by the adapter, the click listener and onSave.
     */
    private List<PrinterListEntity.ValueEntity> mPrinterNameList;
    /**
     * The saved choice as comma-separated printer names, e.g. "A,B"; read at start and rewritten
     * by onSave.
     */
    private String mPrinterName;
    private PrinterListAdapter mPrinterListAdapter;
    TitleView titleView;
    private String mainUrl;
    /**
     * Scratch list rebuilt by each onSave. It is created only once the fetch returns a non-empty
     * list, which is also the only case in which onSave uses it.
     */
    private List<String> selectedPrinter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pc_print_setting);

        // The flag from DataSaver selects between the two server addresses, and every request on
        // this screen uses the chosen one.
        if (DataSaver.getCurrentAccount()) {
            mainUrl = Constants.CUrl.EXPERIENCE_URL;
        } else {
            mainUrl = Constants.CUrl.BASE_URL;
        }

        mPrinterName = PreferencesUtil.getString("printer_name");

        getPrinterNameList(mainUrl);


        initView();
    }

    private void initView() {
        printerContent = (RecyclerView) findViewById(R.id.printerContent);
        titleView = (TitleView) findViewById(R.id.titleView);
        tvPrinterName = (TextView) findViewById(R.id.tvPrinterName);
        titleView.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setRightTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onSave();
            }
        });
    }

    private void onSave() {
        // With no list loaded (fetch unfinished, failed or empty), the screen closes without
        // touching the saved printer names.
        if (null == mPrinterNameList || mPrinterNameList.size() == 0) {
            finish();
        } else {
            // Cleared first so that a repeated save does not carry over names from an earlier
            // call.
            selectedPrinter.clear();
            for (PrinterListEntity.ValueEntity printItem : mPrinterNameList) {
                if (printItem.isSelected) {
                    selectedPrinter.add(printItem.Name);
                }
            }
            if (null != selectedPrinter && selectedPrinter.size() > 0) {
                String tempString = null;
                // Worked example: ticking A and B gives tempString "nullA,B,", which is 8
                // characters long, so substring(4, 7) yields "A,B".
                for (String selectedPrinterName : selectedPrinter) {
                    tempString += (selectedPrinterName + ",");
                }
                // drop the leading "null" and the trailing comma
                mPrinterName = tempString.substring(4, tempString.length() - 1);

                LogUtil.e("mPrinterName===========", mPrinterName);

                PreferencesUtil.putString("printer_name", mPrinterName);
                DataSaver.setCurrentPrinter(mPrinterName);
            } else {
                PreferencesUtil.putString("printer_name", null);
                DataSaver.setCurrentPrinter(null);
                ToastUtil.showToastShort(getString(R.string.select_pc_printer_none));
            }

            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean dd;

        // Treats the release of the Enter key as a save and returns true so the event goes no
        // further. All other keys, and the Enter press itself, go to the default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            onSave();
            dd = true;
        } else {
            dd = super.dispatchKeyEvent(event);
        }
        return dd;
    }

    /**
     * Posts a FetchList request for the printer name list with the stored token, sending Body,
     * Param and PageInfo empty. Exceptions raised while building or sending the request are only
     * logged.
     */
    private void getPrinterNameList(String url) {
        try {
            RequestParams params = new RequestParams();
            params.put("DataTypeName", "PrinterNameList");
            params.put("Token", AppInfoUtil.getToken());
            params.put("Body", "");
            params.put("Param", "");
            params.put("PageInfo", "");

            Requester.post(url + "/FetchList", params, PrinterListEntity.class, new RequestListener<PrinterListEntity>() {
                // Created and shown in onStart and dismissed in onFinish, so it covers the whole
                // request.
                private LoadingDialog loadingDialog;

                @Override
                public void onStart() {
                    super.onStart();
                    loadingDialog = new LoadingDialog(PcPrintSettingActivity.this, getString(R.string.get_priner_list));
                    loadingDialog.show();
                }

                @Override
                public void onSuccess(PrinterListEntity entity) {
                    super.onSuccess(entity);
                    // A reply without an error always replaces the list, even when the list is
                    // empty. A reply with an error keeps any earlier list and shows the server's
                    // message.
                    if (!entity.HasError) {
                        mPrinterNameList = new ArrayList<>();
                        if (null != entity.Value && entity.Value.size() > 0) {
                            for (PrinterListEntity.ValueEntity entityItem : entity.Value) {
                                mPrinterNameList.add(entityItem);
                            }
                        } else {
                            ToastUtil.showToastShort(getString(R.string.nothing_printer));
                        }
                    } else {
                        ToastUtil.showToastShort(entity.Information);
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorMsg, Throwable exception) {
                    super.onFailure(errorCode, errorMsg, exception);
                    ToastUtil.showToastShort(getString(R.string.nothing_printer));
                }

                @Override
                public void onFinish(boolean isSucceed) {
                    super.onFinish(isSucceed);
                    loadingDialog.dismiss();


                    // Only a non-empty list builds the view; otherwise the RecyclerView is left
                    // without an adapter.
                    if (null != mPrinterNameList && mPrinterNameList.size() > 0) {

                        selectedPrinter = new ArrayList<>();

                        printerContent.setLayoutManager(new LinearLayoutManager(PcPrintSettingActivity.this));
                        // Marks entries whose Name exactly matches a saved name, and ignores saved
                        // names the server no longer lists. For example, a saved value of "A,C"
                        // against a list of A and B ticks only A.
                        if (!StringUtil.isEmpty(mPrinterName)) {
                            if (mPrinterName.contains(",")) {
                                String[] printerName = mPrinterName.split(",");
                                for (String pi : printerName) {
                                    for (PrinterListEntity.ValueEntity vi : mPrinterNameList) {
                                        if (pi.equals(vi.Name)) {
                                            vi.isSelected = true;
                                        }
                                    }
                                }
                            } else {
                                for (PrinterListEntity.ValueEntity vi : mPrinterNameList) {
                                    if (mPrinterName.equals(vi.Name)) {
                                        vi.isSelected = true;
                                    }
                                }
                            }
                        }
                        printerContent.addItemDecoration(new DividerItemDecoration(PcPrintSettingActivity.this, 1));
                        mPrinterListAdapter = new PrinterListAdapter(PcPrintSettingActivity.this, mPrinterNameList);
                        printerContent.setAdapter(mPrinterListAdapter);

                        // The adapter reports each row's new check state. Writing that state into
                        // the shared entry is what onSave later reads.
                        mPrinterListAdapter.setOnItemClickListener(new PrinterListAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(View v, int position, boolean isCheck) {
                                PrinterListEntity.ValueEntity printItem = mPrinterNameList.get(position);
                                printItem.isSelected = isCheck;
                            }
                        });

                    }
                }
            });
        } catch (Exception e) {
            LogUtil.e("Exception", e.toString());
        }
    }
}
