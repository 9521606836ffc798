/*
 * Binds a caller-supplied list of app-store entries to list rows and lets the user add an app to,
 * or remove it from, the workbench with a per-row switch. getView inflates or recycles a row,
 * keeps its child views in a ViewHodler stored as the row's tag, and fills them from the entity. A
 * switch tap sends an add or del request; on success it updates the local store, flips CHANGED,
 * redraws the list and posts AppCenterRefresh on EventBus. When adding, a second request bumps the
 * server's download count, and tempId and isDown then make the next bind of that row show one more
 * download.
 */
package com.melmeza.cochat.shopcenter.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lidroid.xutils.BitmapUtils;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.cochat.newsinfo.BitMapHelp;
import com.melmeza.cochat.shopcenter.entity.ShopInfoEntity;
import com.melmeza.cochat.shopcenter.manager.AppCenterManager;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.echat.R;
import com.melmeza.function.app.service.AppDefMgr;
import com.melmeza.function.em.EMSessionManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ShopCenterAdapter extends BaseAdapter {

    /**
     * Also used to run redraws on the UI thread, to skip a redraw once the activity is finishing,
     * and to cancel its loading dialog.
     */
    protected BaseActivity mContext;
    /**
     * Holds the caller's own list, not a copy, so changes the caller makes show up after
     * notifyDataSetChanged.
     */
    private List<ShopInfoEntity> mShopInfos = new ArrayList<ShopInfoEntity>();
    private LayoutInflater mLayoutInflater;
    private BitmapUtils bitmapUtils;
    /**
     * Holder of the row bound most recently; subclasses read it right after calling super.getView
     * to adjust that same row.
     */
    protected ViewHodler viewHodler = null;
    private String downCount = "";
    private String thumbCount = "";
    private ListView mListView;
    /**
     * Id of the entity whose download request last succeeded, matched against each row in getView.
     */
    private String tempId = "";
    /**
     * Set to "down" after a download request succeeds and reset to "" once the matching row has
     * shown its raised count.
     */
    private String isDown = "";

    public ShopCenterAdapter(BaseActivity context, List<ShopInfoEntity> shopInfos, ListView listview) {
        this.mContext = context;
        this.mShopInfos = shopInfos;
        this.mLayoutInflater = LayoutInflater.from(mContext);
        this.bitmapUtils = BitMapHelp.getBitmapUtils(mContext);
        this.mListView = listview;
    }


    @Override
    public int getCount() {
        return mShopInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return mShopInfos.get(position);
    }

    /**
     * Ids are just positions, so they are not stable when items are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ShopInfoEntity shopInfoEntity = mShopInfos.get(position);
        if (convertView == null) {
            // Inflating with a null parent means the layout's root layout parameters are not
            // applied.
            convertView = mLayoutInflater.inflate(R.layout.shop_item_infos, null);
            viewHodler = new ViewHodler();
            viewHodler.appicon = (CircleImageView) convertView.findViewById(R.id.app_icon);
            viewHodler.appname = (TextView) convertView.findViewById(R.id.app_name);
            viewHodler.appdescribe = (TextView) convertView.findViewById(R.id.app_describe);
            viewHodler.appopen = (TextView) convertView.findViewById(R.id.tv_open);
            viewHodler.appdownnum = (TextView) convertView.findViewById(R.id.download_num);
            viewHodler.ll_thubm_down = (LinearLayout) convertView.findViewById(R.id.ll_thubm_down);
            viewHodler.tv_thumb = (TextView) convertView.findViewById(R.id.tv_thumb);
            viewHodler.tv_download = (TextView) convertView.findViewById(R.id.tv_download);
            viewHodler.shop_model = (LinearLayout) convertView.findViewById(R.id.shop_model);
            viewHodler.iv_open_state = (ImageView) convertView.findViewById(R.id.iv_open_state);
            viewHodler.mSwitch = (ImageView) convertView.findViewById(R.id.switch_select);
            convertView.setTag(viewHodler);
        } else {
            viewHodler = (ViewHodler) convertView.getTag();
        }
        viewHodler.mSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	mListView.setFocusable(false);
            	mListView.setClickable(false);
                Bean bean = new Bean();
                bean.set("USERCODE", EMSessionManager.getUserCode());
                bean.set("APP_ID",shopInfoEntity.getID());
                // CHANGED "1" means the app is already on the workbench, so a tap removes it; any
                // other value adds it.
                if (shopInfoEntity.getCHANGED().equals("1")) {
                    bean.set("TYPE", "del");
                } else {
                    bean.set("TYPE", "add");
                }
                ShortConnection.doAct("CC_APP_APPSTORE", "addChanged", bean, new ShortConnHandler() {
                    @Override
                    public void onSuccess(OutBean outBean) {
                        if (shopInfoEntity.getCHANGED().equals("1")) {
                            AppDefMgr.instance().delete(shopInfoEntity.getID());
                        } else {
                            AppCenterManager.insert(shopInfoEntity);
                        }
                        // Flips the local flag only after the server accepts: "1" becomes "0" and
                        // any other value becomes "1".
                        shopInfoEntity.setCHANGED(shopInfoEntity.getCHANGED().equals("1") ? "0" : "1");
                        // The redraw runs only while the activity is alive, but the EventBus
                        // refresh below is posted either way.
                        if(!mContext.isFinishing()){
                        	mContext.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									isDown="";
									notifyDataSetChanged();
								}
							});
                        }
                      //刷新工作台
             	       EventBus.getDefault().post(new AppCenterRefresh());
                    }

                    @Override
                    public void onError(OutBean outBean) {
                    	
                    }
                });
                // Read right after the add/del request is sent, so only entities that still read
                // as not added bump the server's download count.
                if(!shopInfoEntity.getCHANGED().equals("1")){
	                Bean downBean = new Bean();
	                downBean.set("id", shopInfoEntity.getID());
	                ShortConnection.doAct("CC_APP_APPSTORE", "addDownNum", downBean, new ShortConnHandler(){
	
	                    @Override
	                    public void onSuccess(OutBean outBean) {
	                        mContext.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Recording the id and the "down" flag before redrawing lets
									// getView raise exactly this row's shown count once.
									tempId=shopInfoEntity.getID();
									isDown = "down";
									notifyDataSetChanged();
								}
							});
	                    }
	
	                    @Override
	                    public void onError(OutBean outBean) {
	                    	// On failure the loading dialog is cancelled and the shown count stays
	                    	// as it is.
	                    	mContext.cancelLoadingDlg();
	                    }
	                });
                }
            }
        });
        Glide.with(mContext).load(shopInfoEntity.getAPP_IMG()).into(viewHodler.appicon);

        viewHodler.appname.setText(shopInfoEntity.getAPP_NAME());
        viewHodler.appdescribe.setText(shopInfoEntity.getDESCRIBE());
        // "1" shows open_icon; any other value, including "0", shows close_icon.
        if (shopInfoEntity.getCHANGED().equals("1")) {
            viewHodler.mSwitch.setImageDrawable(mContext.getResources().getDrawable(R.drawable.open_icon));
        } else {
            viewHodler.mSwitch.setImageDrawable(mContext.getResources().getDrawable(R.drawable.close_icon));
        }
        viewHodler.ll_thubm_down.setVisibility(View.VISIBLE);
        viewHodler.tv_thumb.setText(shopInfoEntity.getUPVOTE_TOTAL());
        // The entity's DOWN_TOTAL is used while the view shows no text or was last bound to
        // another entity. Otherwise the text already shown is kept and may be raised by one.
        if(viewHodler.tv_download.getText().equals("")
                || !String.valueOf(shopInfoEntity.getID()).equals(String.valueOf(viewHodler.tv_download.getTag()))) {
            // The tag records which entity this text belongs to, so a recycled view can tell stale
            // text from its own.
            viewHodler.tv_download.setText(shopInfoEntity.getDOWN_TOTAL());
            viewHodler.tv_download.setTag(shopInfoEntity.getID());
        } else {
            downCount = viewHodler.tv_download.getText().toString();
            // Example: the row shows "12", isDown is "down" and tempId equals this entity's id, so
            // the text becomes "13" and isDown is cleared so later binds do not add again.
            if(isDown.equals("down")){
            	if(tempId.equals(shopInfoEntity.getID())){
            		int dCount = Integer.parseInt(downCount) + 1;
                    viewHodler.tv_download.setText(dCount + "");
                    isDown = "";
            	}else{
            		viewHodler.tv_download.setText(downCount);
            	}
            }else{
            	viewHodler.tv_download.setText(downCount);
            }
        }
        // This label is always built from the entity's DOWN_TOTAL, so it does not include the
        // local one-step increase shown in tv_download.
        viewHodler.appdownnum.setText("下载" + shopInfoEntity.getDOWN_TOTAL() + "次");
        return convertView;
    }

    private void setListenMode(String HEAD_PHONE_MODEL) {

    }


    /**
     * Keeps a row's child views so a recycled row is rebound without repeated findViewById
     * lookups.
     */
    public class ViewHodler {
        private CircleImageView appicon;
        public TextView appname;
        public TextView appdescribe;
        public TextView appopen;
        public TextView appdownnum;
        public ImageView mSwitch;

        public LinearLayout ll_thubm_down;
        public TextView tv_thumb;
        public TextView tv_download;
        public LinearLayout shop_model;
        private ImageView iv_open_state;
        private ImageView iv_open_headphone;
        private Boolean isopen = true;
    }
}
