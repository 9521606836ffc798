/*
 * Fetches the document list through DocMgr.queryDoc and shows each entry's FILE_NAME in a plain
 * ListView. Tapping an entry opens DocViewActivity with that entry's FILE_ID and FILE_NAME as
 * extras. A failed query is only logged, so the list stays empty.
 */
package com.melmeza.cochat.docview.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melmeza.base.bean.Bean;

import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.log.EMLog;
import com.melmeza.cochat.docview.fragment.DocViewFragment;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.docview.service.DocMgr;

import java.util.ArrayList;
import java.util.List;

public class DocListActivity extends BaseActivity {

    private Handler handler = new Handler();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_list);
        setBarTitle("文档列表");

        final ListView list = (ListView) findViewById(R.id.list);

        DocMgr.queryDoc(new ShortConnHandler() {

            @Override
            public void onSuccess(OutBean out) {
                // Both the adapter and the click listener read this same list, so list rows and
                // documents stay in the same order.
                final List<Bean> docs = out.getDataList();
                // The Handler is built with the activity, so it is bound to the main looper and
                // the posted Runnable runs on the UI thread: the documents are listed by name and open in the reader.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        List<String> names = new ArrayList<>();
                        for (Bean doc : docs) {
                            // Names are added in the order of docs, so adapter position i is
                            // docs.get(i); the click handler relies on this to look up the file.
                            names.add(doc.getStr("FILE_NAME"));
                        }
                        list.setAdapter(new ArrayAdapter<>(DocListActivity.this, android.R.layout.simple_list_item_1, names));
                        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // For example, tapping the third row passes docs.get(2)'s FILE_ID
                                // and FILE_NAME to the viewer under the DocViewFragment keys.
                                startActivity(new Intent(DocListActivity.this, DocViewActivity.class)
                                        .putExtra(DocViewFragment.DOC_FILE_ID, docs.get(position).getStr("FILE_ID"))
                                        .putExtra(DocViewFragment.DOC_FILE_NAME, docs.get(position).getStr("FILE_NAME")));
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(OutBean out) {
                // Nothing is shown to the user here; the screen keeps its empty list.
                EMLog.e("ERROR,", out.getRealErrorMsg());
            }
        });
    }


}
