/*
 * Shows a page of four buttons; each records a menu click in StatisticsHelper under a fixed label
 * and then calls one HttpHelper action: an update check, feedback, the help page or the about
 * screen.
 */
package cn.garvevex.android.main.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.umeng.analytics.MobclickAgent;

import cn.garvevex.android.R;
import cn.garvevex.android.main.query.HttpHelper;
import cn.garvevex.android.main.query.StatisticsHelper;

public class MoreFragment extends Fragment {

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each findViewById result is cast and used directly, so the layout must contain all four
        // button ids or onCreateView throws.
        rootView = inflater.inflate(R.layout.main_more_fragment, container, false);
        ((Button) rootView.findViewById(R.id.buttonMainMoreCheckupdate)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StatisticsHelper.recordMenuClick(getActivity(), "检查更新");
                HttpHelper.checkUpdate(getActivity(), false);
            }
        });
        ((Button) rootView.findViewById(R.id.buttonMainMoreFeedback)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StatisticsHelper.recordMenuClick(getActivity(), "意见反馈");
                HttpHelper.openFeedback(getActivity());
            }
        });
        ((Button) rootView.findViewById(R.id.buttonMainMoreHelp)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StatisticsHelper.recordMenuClick(getActivity(), "帮助");
                // Called with a null topic, unlike the query error dialogs in the other fragments,
                // which pass a topic key.
                HttpHelper.openHelpPage(getActivity(), null);
            }
        });
        ((Button) rootView.findViewById(R.id.buttonMainMoreAbout)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StatisticsHelper.recordMenuClick(getActivity(), "关于");
                HttpHelper.openAbout(getActivity());
            }
        });
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onPageStart in onResume so analytics records each visit to this page under
        // the class name.
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
    }
}
