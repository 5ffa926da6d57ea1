/*
 * Fills the page from stored preferences with the member's avatar and auth date, and passes this
 * activity to the listeners for the back icon and the confirm button. Both preference reads
 * default to an empty string, and each view is filled only when its stored value yields text.
 */
package cn.com.elvodor.omronplus.vivo.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import app.jalvolio.BaseActivity;
import app.store.SharedPrefUtil;
import app.ui.listener.AccountUnAuthBackListener;
import app.ui.listener.AccountUnAuthDialogClick;

import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;

import app.util.ObtarenUtils;

import java.util.Date;

/**
 * 取消授权页面
 */
public class AccountUnAuthActivity extends BaseActivity {

    public TextView authTimeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unauth);
        findViewById(R.id.iv_back).setOnClickListener(new AccountUnAuthBackListener(this));

        ImageView headView = (ImageView) findViewById(R.id.iv_vivo_head);
        String headUrl = (String) SharedPrefUtil.get(this, "MEMBER_IMAGE", "");
        // An empty URL skips Glide, so the layout's own image stays. Otherwise the picture is
        // circle-cropped, and ic_head is shown while it loads and if it fails. The request uses
        // the application context, so it is not tied to this activity's lifecycle.
        if (!TextUtils.isEmpty(headUrl)) {
            Glide.with(WidgetApplication.instance.getApplicationContext())
                    .load(headUrl)
                    .apply(new RequestOptions().transform(new CircleCrop()))
                    .error(R.drawable.ic_head)
                    .placeholder(R.drawable.ic_head)
                    .into(headView);
        }

        findViewById(R.id.tv_sure).setOnClickListener(new AccountUnAuthDialogClick(this));

        authTimeView = (TextView) findViewById(R.id.tv_auth_time);
        String authTime = (String) SharedPrefUtil.get(this, "AUTH_TIME", "");
        // The stored time is parsed with the pattern yyyy-MM-dd HH:mm:ss and shown as yyyy/MM/dd,
        // dropping the time part; the label is set only when the formatted text is non-empty.
        Date date = ObtarenUtils.parseDate(authTime, "yyyy-MM-dd HH:mm:ss");
        authTime = ObtarenUtils.formatDate(date, "yyyy/MM/dd");
        if (!TextUtils.isEmpty(authTime)) {
            authTimeView.setText(authTime);
        }
    }
}
