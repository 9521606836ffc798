/*
 * Shows the details of one calendar entry from a Bean passed in through setData: reminder text,
 * location and the participants listed in DONE_USERS. All view setup happens in onActivityCreated,
 * so setData must run before then; with a null bean the first getStr throws and the outer catch
 * ends the whole setup. Participant ids and names are split into parallel lists that feed both the
 * count label and a child UserListShowFragment. The raw comma strings are handed to
 * CalendarPeopleListActivity when the people row is tapped.
 */
package com.melmeza.cochat.calendar.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.cochat.calendar.activity.CalendarPeopleListActivity;
import com.melmeza.cochat.gaodemap.helper.GaoDeMapHelper;
import com.melmeza.cochat.ui.fragment.BaseFragment;
import com.melmeza.echat.R;
import com.melmeza.function.calendar.manager.CalendarManager;

import java.util.ArrayList;

public class CalShowFragment extends BaseFragment {
    /**
     * Parallel to names: index i of each list holds one participant's id and display name, filled
     * in onActivityCreated.
     */
    private ArrayList<String> ids = new ArrayList<>();
    private ArrayList<String> names = new ArrayList<>();
    private Bean bean = null;
    private TextView zhongyao;
    private TextView tixing;
    private TextView tv_position;
    private TextView tv_number;
    private UserListShowFragment fragment;
    private RelativeLayout rl_people;

    public void setData(Bean ca) {
        bean = ca;
    }


    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_cal_detail_item, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        tixing = (TextView) getView().findViewById(R.id.tv_if_remind);
        tv_number = (TextView) getView().findViewById(R.id.supervisor_mode);
        RelativeLayout rl_position = (RelativeLayout) getView().findViewById(R.id.rl_position);
        tv_position = (TextView) getView().findViewById(R.id.tv_position);

        // Any exception in this block, such as a non-numeric CAL_REMIND or an unparsable
        // coordinate, silently ends the rest of the setup and leaves the later views at their
        // layout defaults.
        try {

            tixing.setText(CalendarManager.getRemindTimeStr2(Integer.parseInt(bean.getStr("CAL_REMIND")), getActivity()));
            //日程位置
            Bean calBean = JsonUtils.toBean(bean.getStr("CAL_LOCATION"));
            // An empty JSON object means no place was set, so a generic label is shown and the row
            // gets no click listener.
            if (calBean.size() == 0) {
                tv_position.setText("位置");
            } else {

                final String address = calBean.getStr("address");
                final String addressTitle = calBean.getStr("name");
                String laStr = calBean.getStr("latitude"); //纬度
                String longStr = calBean.getStr("longitude"); //经度
                tv_position.setText(address);
                // The map opens only when both coordinates are present; otherwise the address is
                // still shown but tapping the row does nothing.
                if (StringUtils.isEmpty(laStr) || StringUtils.isEmpty(longStr)) {
                } else {
                    final double latitude = Double.parseDouble(laStr);
                    final double longitude = Double.parseDouble(longStr);
                    //跳转到地位界面
                    rl_position.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GaoDeMapHelper.openLocation(getActivity(), latitude, longitude, address, addressTitle);
                        }
                    });
                }
            }

            final String namesStr = bean.getStr("DONE_USERS_NAME");
            final String idsstr = bean.getStr("DONE_USERS");
            // Ids and names are matched by position. For example, DONE_USERS "a,,b" with
            // DONE_USERS_NAME "A,,B" gives ids [a, b] and names [A, B], because the empty middle
            // slot is skipped.
            String[] namess = namesStr.split(",");
            String shuzu[] = idsstr.split(",");

            for (int i = 0; i < shuzu.length; i++) {
                if (StringUtils.isEmpty(shuzu[i])) {

                } else {
                    // A names string with fewer entries than the ids throws here; the error is
                    // logged and the loop goes on with the next index.
                    try {
                        ids.add(shuzu[i]);
                        names.add(namess[i]);
                    } catch (Exception e) {
                        EMLog.e(this.getClass().getName(), e.toString());
                    }
                }
            }
            // The count is the number of non-empty ids collected above, not the raw split length.
            tv_number.setText(ids.size() + "人");
            rl_people = (RelativeLayout) getView().findViewById(R.id.rl_people);
            // Tapping opens the people list only when the id string is non-empty, and the unsplit
            // comma strings are passed as extras.
            if (!StringUtils.isEmpty(idsstr)) {
                rl_people.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), CalendarPeopleListActivity.class);
                        intent.putExtra("Idsstr", idsstr);
                        intent.putExtra("NamesStr", namesStr);
                        startActivity(intent);
                    }
                });
            }
            ((ViewGroup) getView().findViewById(R.id.child_fragment_container)).removeAllViews();
            fragment = new UserListShowFragment();
            fragment.setCircleImageView(true);
            // commit() only schedules the transaction; the calls below configure the fragment
            // object itself.
            getChildFragmentManager().beginTransaction().add(R.id.child_fragment_container, fragment).show(fragment).commit();
            fragment.setData(ids, names);

            fragment.setEditable(false);//不可编辑
            fragment.showUserListView();
        } catch (Exception e) {

        }
    }
}
