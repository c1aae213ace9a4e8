/*
 * Shows the warehouse list supplied by DataSaver and opens RepositoryInfoActivity, with no id for
 * a new warehouse (right icon) or with the tapped row's Id. When that screen reports RESULT_OK
 * after a save or delete, the list is loaded again so the change appears.
 */
package com.valnevik.yifa.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valnevik.yifa.R;
import com.valnevik.yifa.net.custom.entity.RepositoryListEntity;
import com.valnevik.yifa.ui.adapter.RepositoryListAdapter;
import com.valnevik.yifa.util.DataSaver;
import com.valnevik.yifa.view.TitleView;

public class RepositoryManagementActivity extends BaseActivity {
    ListView lvContent;
    TitleView title;

    /**
     * Only results with this request code and RESULT_OK trigger a reload of the list.
     */
    private static final int REQUEST_REPOSITORY_DETAIL = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repository_management);
        initView();
    }

    private void initView() {
        lvContent = (ListView) findViewById(R.id.lvContent);
        title = (TitleView) findViewById(R.id.titleView);
        title.setLeftIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        title.setRightIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, RepositoryInfoActivity.class);
                mActivity.startActivityForResult(intent, REQUEST_REPOSITORY_DETAIL);
            }
        });
        showRepositoryData();
    }

    /**
     * Asks DataSaver for the list, passing true, and on data builds a fresh adapter and click
     * listener each time. A null result leaves whatever the list was already showing.
     */
    public void showRepositoryData() {
        DataSaver.getRepositoryList(true, new DataSaver.OnGetDataListener<RepositoryListEntity>() {
            @Override
            public void onGetData(final RepositoryListEntity entity) {
                if (entity != null) {
                    RepositoryListAdapter repositoryListAdapter = new RepositoryListAdapter(mContext, entity);
                    lvContent.setAdapter(repositoryListAdapter);
                    lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Intent intent = new Intent(mContext, RepositoryInfoActivity.class);
                            // The click position indexes entity.Value, the same list handed to the
                            // adapter, so each row opens the warehouse it displays.
                            intent.putExtra("id", entity.Value.get(position).Id);
                            mActivity.startActivityForResult(intent, REQUEST_REPOSITORY_DETAIL);
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_REPOSITORY_DETAIL && resultCode == RESULT_OK) {
            showRepositoryData();
        }
    }
}
