/*
 * Inflates the QR card layout and, once the activity exists, fills it for the logged-in user. The
 * large and small avatars load from the same user icon URL, each with image options built from the
 * user's name for its own ImageView. ScanManager draws the QR code into da_erweima from a string
 * made of ScanManager.app_location, the user code, ScanManager.app_location_name and the name.
 * Without login info the layout stays as inflated.
 */
package com.melmeza.cochat.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmeza.base.BuildConfig;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.cochat.utils.ScanManager;
import com.melmeza.echat.R;
import com.melmeza.function.em.EMSessionManager;
import com.melmeza.function.services.UserLoginInfo;

/**
 * My QR card: avatar, name and department of the logged-in user over the QR code that opens my
 * details when scanned.
 */
public class ShowMeBarcodeFragment extends BaseFragment {

    @Override
    public View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.erweiima_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no login the method returns before touching any view, so the card keeps the
        // layout's defaults.
        UserLoginInfo currUser = EMSessionManager.getLoginInfo();
        if (currUser == null) {
            return;
        }
        // Not null here: onCreateView2 returned the inflated view before onActivityCreated runs.
        View view = getView();
        String uri = ImagebaseUtils.getUserIconUrl(currUser.getCode());
        ImageView myIcon = (ImageView) view.findViewById(R.id.My_icon);
        ImageView smallAvatar = (ImageView) view.findViewById(R.id.iv_small_avater);
        // Both loads use the same URL; the options are built per view because each call is given
        // its own ImageView.
        ImageLoaderService.getInstance().displayImage(uri, myIcon,
                ImagebaseUtils.getUserImageOptions(currUser.getName(), myIcon, BuildConfig.userImageOptionsShowtextNum),
                ImageLoaderParam.getIconImageParam());
        ImageLoaderService.getInstance().displayImage(uri, smallAvatar,
                ImagebaseUtils.getUserImageOptions(currUser.getName(), smallAvatar, BuildConfig.userImageOptionsShowtextNum),
                ImageLoaderParam.getIconImageParam());
        ((TextView) view.findViewById(R.id.my_name_erweima)).setText(currUser.getName());
        ((TextView) view.findViewById(R.id.my_department)).setText(currUser.getDeptName());
        // The QR payload is the concatenation in exactly this order; changing the order or the
        // parts changes what a scanner reads.
        ScanManager.createQRImage(ScanManager.app_location + currUser.getCode() + ScanManager.app_location_name
                + currUser.getName(), (ImageView) view.findViewById(R.id.da_erweima));
    }
}
