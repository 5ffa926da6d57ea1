/*
 * Synchronises blood-pressure records for the member stored under MEMBER_ID in two phases. syncAll
 * first pushes local changes (rows not yet uploaded, rows with isUploaded = 2 and rows with
 * isUploaded = 3) as three separate requests. Each request sets its static done flag on success or
 * on error and calls startDownloadWhenReady. When the last flag turns true, downloadPage fetches
 * pages from page 1, stores the decoded records and recurses until the last page (capped at 20),
 * then calls the callback. All state is static, so overlapping syncs share the flags and page
 * counters.
 */
package app.jalvolio;

import android.content.Context;
import android.widget.Toast;

import app.store.SharedPrefUtil;
import app.network.api.BaseSubscriber;
import app.network.api.ObservableSubscriber;
import app.card.animation.AppLog;
import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.dao.BpDbData;
import cn.com.elvodor.omronplus.vivo.model.BpListIndex;
import cn.com.elvodor.omronplus.vivo.model.BpSeverData;
import cn.com.elvodor.omronplus.vivo.model.BpUploadBean;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.litepal.crud.DataSupport;

import rx.subjects.PublishSubject;

public class BpDataManager {
    /**
     * syncAll sets these to false, and each push step sets its flag to true whether it succeeded
     * or failed; the download waits for all three.
     */
    public static boolean uploadDone;
    public static boolean updateDone;
    public static boolean deleteDone;
    /**
     * Overwritten from each downloaded page and capped at 20; currentPage is reset to 1 before
     * each download run.
     */
    public static int totalPages = 1;
    public static int currentPage = 1;
    public static String latestUploadTime;

    public interface SyncDoneCallback{
        void onDone();
    }

    public static void syncAll(Context context, SyncDoneCallback callback){
        // With no member id nothing is synced and the callback fires at once.
        if (!"".equals(SharedPrefUtil.get(context, "MEMBER_ID",""))) {
            // downloadPage passes latestUploadTime as the second argument of getBpIndex.
            latestUploadTime = BpDbData.getLatestUploadTime((String) SharedPrefUtil.get(context, "MEMBER_ID",""));
            deleteDone = false;
            updateDone = false;
            uploadDone = false;
            // BpDbData.getNotUploaded selects the rows for this step; the update and delete steps
            // query isUploaded = 2 and 3 directly.
            List<BpDbData> addedBPDatas = BpDbData.getNotUploaded((String) SharedPrefUtil.get(context, "MEMBER_ID",""));
            AppLog.debug("BpDataManager", "addedBPDatas ：" + addedBPDatas.size());
            if (addedBPDatas.size() > 0) {
                List<Map<String, String>> uploadBPData = BpUploadBean.bpDaoToUpload(addedBPDatas);
                // context is passed twice: BpUploadCallback gives the first to BaseSubscriber and
                // uses the second for preferences, toasts and continuing the sync.
                ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.saveBps(uploadBPData), new BpUploadCallback(context, context, callback), PublishSubject.create());
            } else {
                // An empty step is marked done at once. startDownloadWhenReady only proceeds when
                // the other two flags are also set, so earlier calls are no-ops. With no local
                // changes at all, only the call after the delete check starts the download.
                uploadDone = true;
                startDownloadWhenReady(context, callback);
            }
            List<BpDbData> updatedBPDatas = DataSupport.where("isUploaded = 2 and memberId = ?", (String) SharedPrefUtil.get(context, "MEMBER_ID",""))
                    .find(BpDbData.class);
            AppLog.debug("BpDataManager", "updatedBPDatas ：" + updatedBPDatas.size());
            if (updatedBPDatas.size() > 0) {
                updateRecords(context, callback, updatedBPDatas);
            } else {
                updateDone = true;
                startDownloadWhenReady(context, callback);
            }
            List<BpDbData> deletedBPDatas = DataSupport.where("isUploaded = 3 and memberId = ?", (String) SharedPrefUtil.get(context, "MEMBER_ID",""))
                    .find(BpDbData.class);
            AppLog.debug("BpDataManager", "deletedBPDatas ：" + deletedBPDatas.size());
            if (deletedBPDatas.size() > 0) {
                deleteRecords(context, callback, deletedBPDatas);
            } else {
                deleteDone = true;
                startDownloadWhenReady(context,callback);
            }

        }else {
            callback.onDone();
        }
    }

    /**
     * Called after a successful push step; it has the same effect as calling
     * startDownloadWhenReady directly.
     */
    public static void onStepDone(Context context, SyncDoneCallback callback) {

        startDownloadWhenReady(context, callback);
    }

    public static void downloadPage(Context context, SyncDoneCallback callback) {
        // Fetches the page numbered currentPage; each successful page advances the counter and
        // calls this method again.
        ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService
                        .getBpIndex((String) SharedPrefUtil.get(context, "MEMBER_ID",""), latestUploadTime, "1", "" + currentPage, "50")
                , new BaseSubscriber(context) {
                    @Override
                    public void handleData(Object data) {
                        String serverData = (String) data;
                        AppLog.debug("BpDataManager", "获取血压数据成功 : " + serverData);
                        String result = null;
                        // The response is Base64 text of a GZIP stream. It is decoded, then
                        // inflated 256 bytes at a time into a UTF-8 string before JSON parsing.
                        Base64.Decoder decoder = Base64.getDecoder();
                        byte[] compresseds = decoder.decode(serverData);
                        if(compresseds != null && compresseds.length != 0){
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            ByteArrayInputStream in = new ByteArrayInputStream(compresseds);
                            try {
                                GZIPInputStream ginzip = new GZIPInputStream(in);
                                byte[] buffer = new byte[256];
                                int offset = -1;
                                while((offset = ginzip.read(buffer)) >= 0){
                                    out.write(buffer, 0, offset);
                                }
                                result = out.toString("utf-8");
                            } catch (IOException e) {
                                e.printStackTrace();
                                result = "Error in Decompressing !!";
                            }
                        }
                        serverData = result;
                        AppLog.verbose("BpDataManager", "解析血压数据 : " + serverData);
                        Gson gson = new GsonBuilder().create();
                        BpListIndex bpListIndex = gson.fromJson(serverData, BpListIndex.class);
                        // Read from each page's response, so the most recent page's count decides
                        // when to stop.
                        totalPages = bpListIndex.getTotalPage();
                        List<BpSeverData> list = bpListIndex.getList();
                        for (int i = 0; i < list.size(); i++) {
                            BpSeverData bpSeverData = list.get(i);
                            BpDbData bpDbData = bpSeverData.bpSeverToDb(bpSeverData);
                            // A null MAC becomes an empty string before the duplicate check and
                            // the save.
                            if (bpDbData.getDeviceMac() == null) {
                                bpDbData.setDeviceMac("");
                            }
                            // A matching local row is deleted first, and only records with status
                            // "1" are saved. A duplicate with any other status is therefore
                            // removed locally and not replaced.
                            if (BpDbData.isDuplicate(bpDbData)){
                                BpDbData.deleteDuplicates(bpDbData);
                            }
                            if (bpSeverData.getStatus().equals("1"))
                                bpDbData.save();
                        }

                        // Example: the server reports 3 pages. Page 1 gives 3 > 1, so currentPage
                        // becomes 2 and page 2 is fetched, then page 3, where 3 <= 3 calls onDone.
                        // A count of 35 is cut to 20, so at most 20 pages are fetched per run.
                        totalPages = Math.min(20,totalPages);
                        if (totalPages <= currentPage){
                            callback.onDone();
                        }else {
                            currentPage++;
                            downloadPage(context,callback);
                        }
                    }

                    @Override
                    public void retryRequest() {
                        // Retries the same page, because currentPage has not advanced.
                        downloadPage(context,callback);
                    }

                    @Override
                    public void showError(String code, String message) {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        AppLog.debug("BpDataManager", "获取血压数据失败：" + message);
                        // A failed page ends the download: the callback fires and rows saved from
                        // earlier pages stay.
                        callback.onDone();
                    }
                }
                , PublishSubject.create());
    }

    public static void updateRecords(Context context, SyncDoneCallback callback, List<BpDbData> updatedBPDatas) {
        // Sends the isUploaded = 2 rows converted by BpUploadBean.bpDaoToUpdate; the list is
        // captured, so a retry resends the same rows.
        ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.uploadBp(BpUploadBean.bpDaoToUpdate(updatedBPDatas))
                , new BaseSubscriber(context) {
                    @Override
                    public void handleData(Object data) {
                        List list2 = (List) data;
                        AppLog.debug("BpDataManager", "更新血压数据成功" + list2.size());
                        updateDone = true;
                        onStepDone(context,callback);
                    }

                    @Override
                    public void retryRequest() {
                        updateRecords(context,callback,updatedBPDatas);
                    }

                    @Override
                    public void showError(String code, String message) {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        AppLog.debug("BpDataManager", "更新血压数据失败：" + message);
                        // A failure still marks the step done, so the download phase is not
                        // blocked.
                        updateDone = true;
                        startDownloadWhenReady(context, callback);
                    }
                }
                , PublishSubject.create());
    }

    public static void deleteRecords(Context context, SyncDoneCallback callback, List<BpDbData> deletedBPDatas) {
        HashMap<String, String> requestData = new HashMap<>();
        // The converted delete payload is sent as the single "data" entry of the request map.
        requestData.put("data", BpUploadBean.bpDaoToDelete(deletedBPDatas));
        ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService
                        .deleteBp(requestData)
                , new BaseSubscriber(context) {
                    @Override
                    public void handleData(Object data) {
                        AppLog.debug("BpDataManager", "删除血压数据成功" + (String) data);
                        deleteDone = true;
                        onStepDone(context,callback);
                    }

                    @Override
                    public void retryRequest() {
                        deleteRecords(context,callback,deletedBPDatas);
                    }

                    @Override
                    public void showError(String code, String message) {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        AppLog.debug("BpDataManager", "删除血压数据失败：" + message);
                        // Same rule as the update step: a failure counts as done.
                        deleteDone = true;
                        startDownloadWhenReady(context, callback);
                    }
                }
                , PublishSubject.create());
    }


    public static void startDownloadWhenReady(Context context, SyncDoneCallback callback) {
        if (uploadDone && deleteDone && updateDone)
        {
            // Each download run restarts from page 1, regardless of where a previous run stopped.
            currentPage = 1;
            downloadPage(context, callback);
        }
    }
}
