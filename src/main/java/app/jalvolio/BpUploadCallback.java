/*
 * Subscriber for the upload step of BpDataManager.syncAll. A successful or failed upload sets
 * BpDataManager.uploadDone and asks BpDataManager to start the download once the update and delete
 * steps are also done.
 */
package app.jalvolio;

import android.content.Context;
import android.widget.Toast;

import app.jalvolio.BpDataManager.SyncDoneCallback;
import app.network.api.BaseSubscriber;
import app.network.api.ObservableSubscriber;
import app.store.SharedPrefUtil;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.dao.BpDbData;
import cn.com.elvodor.omronplus.vivo.model.BpUploadBean;
import rx.subjects.PublishSubject;
import app.card.animation.AppLog;

public class BpUploadCallback extends BaseSubscriber {
    public final Context context2;
    public final SyncDoneCallback done;

    public BpUploadCallback(Context context, Context context2, SyncDoneCallback done) {
        super(context);
        this.context2 = context2;
        this.done = done;
    }

    @Override
    public void handleData(Object data) {
        AppLog.debug("BpDataManager","上传血压数据成功"+(String) data);
        BpDataManager.uploadDone = true;
        BpDataManager.onStepDone(this.context2, done);
    }

    @Override
    public void retryRequest() {
        // A retry re-reads the rows not yet uploaded from the database instead of reusing the
        // first list. It then subscribes a fresh callback with the same contexts and done
        // callback.
        ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.saveBps(BpUploadBean.bpDaoToUpload(BpDbData.getNotUploaded((String) SharedPrefUtil.get(context2, "MEMBER_ID", "")))),
                new BpUploadCallback(context, context2, done), PublishSubject.create());
    }

    @Override
    public void showError(String code, String message) {
        Toast.makeText(context2, message, Toast.LENGTH_SHORT).show();
        AppLog.debug("BpDataManager","上传血压数据失败："+message);
        // A failure still marks the upload done, so the download phase can run.
        BpDataManager.uploadDone = true;
        BpDataManager.startDownloadWhenReady(context2,done);
    }
}
